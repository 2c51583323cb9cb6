/*
 * Maps TicketsBusTicket for ObjectBox. Its eighteen properties cover route names, price and
 * currency, departure, arrival and purchase dates, class, passenger, ticket, bus and seat labels,
 * a returned flag and two int delay values. Static initialization builds the shared instance first
 * and then binds each Property to it. allProperties then collects them in ordinal order, and
 * primaryProperty aliases the id. The cursor factory and id getter are single shared objects, and
 * every interface method returns a constant.
 */
package com.garratro.billet.commonlib.data.dto;

import java.util.Date;

/**
 * Properties for entity "TicketsBusTicket".
 */
public final class TicketsBusTicketEntityInfo implements io.objectbox.EntityInfo<TicketsBusTicket> {

    public static final Class<TicketsBusTicket> entityClass = TicketsBusTicket.class;

    public static final io.objectbox.internal.CursorFactory<TicketsBusTicket> cursorFactory = new TicketsBusTicketCursor.TicketsBusTicketCursorFactory();

    static final TicketsBusTicketIdGetter idGetter = new TicketsBusTicketIdGetter();

    /**
     * Must stay above the Property declarations: static fields run in textual order, and each
     * Property constructor is passed this reference.
     */
    public static final TicketsBusTicketEntityInfo instance = new TicketsBusTicketEntityInfo();

    /**
     * Ordinal 0, model id 1, and the only property with the isId flag.
     */
    public static final io.objectbox.Property<TicketsBusTicket> idProperty = new io.objectbox.Property<>(instance, 0, 1, long.class, "id", true, "id");

    public static final io.objectbox.Property<TicketsBusTicket> departureNameProperty = new io.objectbox.Property<>(instance, 1, 2, String.class, "departureName");

    public static final io.objectbox.Property<TicketsBusTicket> destinationNameProperty = new io.objectbox.Property<>(instance, 2, 3, String.class, "destinationName");

    /**
     * The price is a double and its currency a separate String column, so the two are stored and
     * read independently.
     */
    public static final io.objectbox.Property<TicketsBusTicket> amountProperty = new io.objectbox.Property<>(instance, 3, 4, double.class, "amount");

    public static final io.objectbox.Property<TicketsBusTicket> currencyProperty = new io.objectbox.Property<>(instance, 4, 5, String.class, "currency");

    /**
     * departureDate, destinationDate and purchaseDate use java.util.Date, imported above for these
     * three properties.
     */
    public static final io.objectbox.Property<TicketsBusTicket> departureDateProperty = new io.objectbox.Property<>(instance, 5, 6, Date.class, "departureDate");

    public static final io.objectbox.Property<TicketsBusTicket> destinationDateProperty = new io.objectbox.Property<>(instance, 6, 7, Date.class, "destinationDate");

    public static final io.objectbox.Property<TicketsBusTicket> coachClassProperty = new io.objectbox.Property<>(instance, 7, 8, String.class, "coachClass");

    public static final io.objectbox.Property<TicketsBusTicket> seatClassProperty = new io.objectbox.Property<>(instance, 8, 9, String.class, "seatClass");

    public static final io.objectbox.Property<TicketsBusTicket> purchaseDateProperty = new io.objectbox.Property<>(instance, 9, 10, Date.class, "purchaseDate");

    /**
     * The only boolean column.
     */
    public static final io.objectbox.Property<TicketsBusTicket> returnedProperty = new io.objectbox.Property<>(instance, 10, 11, boolean.class, "returned");

    /**
     * Passenger data is kept here as ready-made Strings rather than as a link to another entity.
     */
    public static final io.objectbox.Property<TicketsBusTicket> personNameFullProperty = new io.objectbox.Property<>(instance, 11, 12, String.class, "personNameFull");

    public static final io.objectbox.Property<TicketsBusTicket> personIdAndNumberProperty = new io.objectbox.Property<>(instance, 12, 13, String.class, "personIdAndNumber");

    public static final io.objectbox.Property<TicketsBusTicket> ticketNumberProperty = new io.objectbox.Property<>(instance, 13, 14, String.class, "ticketNumber");

    public static final io.objectbox.Property<TicketsBusTicket> busNumberProperty = new io.objectbox.Property<>(instance, 14, 15, String.class, "busNumber");

    public static final io.objectbox.Property<TicketsBusTicket> seatNumberProperty = new io.objectbox.Property<>(instance, 15, 16, String.class, "seatNumber");

    /**
     * Both delays are int columns. Model ids run ordinal plus one throughout this class, so
     * departureDelay (ordinal 16) has id 17.
     */
    public static final io.objectbox.Property<TicketsBusTicket> departureDelayProperty = new io.objectbox.Property<>(instance, 16, 17, int.class, "departureDelay");

    public static final io.objectbox.Property<TicketsBusTicket> arrivalDelayProperty = new io.objectbox.Property<>(instance, 17, 18, int.class, "arrivalDelay");

    /**
     * Eighteen entries in ordinal order 0 to 17, built after all properties so none is null.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<TicketsBusTicket>[] allProperties = new io.objectbox.Property[]{
            idProperty,
            departureNameProperty,
            destinationNameProperty,
            amountProperty,
            currencyProperty,
            departureDateProperty,
            destinationDateProperty,
            coachClassProperty,
            seatClassProperty,
            purchaseDateProperty,
            returnedProperty,
            personNameFullProperty,
            personIdAndNumberProperty,
            ticketNumberProperty,
            busNumberProperty,
            seatNumberProperty,
            departureDelayProperty,
            arrivalDelayProperty
    };

    /**
     * Same object as idProperty, not a copy.
     */
    public static final io.objectbox.Property<TicketsBusTicket> primaryProperty = idProperty;

    @Override
    public io.objectbox.Property<TicketsBusTicket>[] getAllProperties() {
        // Returns the shared array itself, so a change made through it affects every caller.
        return allProperties;
    }

    @Override
    public Class<TicketsBusTicket> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "TicketsBusTicket";
    }

    @Override
    public io.objectbox.internal.CursorFactory<TicketsBusTicket> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "TicketsBusTicket";
    }

    @Override
    public int getEntityId() {
        // Returns the constant 40 on every call.
        return 40;
    }

    @Override
    public io.objectbox.internal.IdGetter<TicketsBusTicket> getIdGetter() {
        return idGetter;
    }

    @Override
    public io.objectbox.Property<TicketsBusTicket> getIdProperty() {
        return primaryProperty;
    }

    static final class TicketsBusTicketIdGetter implements io.objectbox.internal.IdGetter<TicketsBusTicket> {
        @Override
        public long getId(TicketsBusTicket object) {
            // Uses the entity's getter; a null object throws NullPointerException.
            return object.getId();
        }
    }

}
