/*
 * Describes how ObjectBox stores Ticket: one shared instance, a Property per stored field, the
 * cursor factory that reads and writes Ticket rows, and an id getter. The static fields form a
 * chain that runs in textual order. The instance is built first, each Property is bound to it,
 * allProperties gathers them, and primaryProperty points at the id. The interface methods only
 * return these shared constants or fixed values, so every caller sees the same objects.
 */
package com.garratro.billet.commonlib.data.dto;

import java.util.Date;

/**
 * Properties for entity "Ticket".
 */
public final class TicketEntityInfo implements io.objectbox.EntityInfo<Ticket> {

    public static final Class<Ticket> entityClass = Ticket.class;

    /**
     * Every call to getCursorFactory hands out this one factory, which the store uses to create
     * cursors for Ticket rows.
     */
    public static final io.objectbox.internal.CursorFactory<Ticket> cursorFactory = new TicketCursor.Factory();

    static final TicketIdGetter idGetter = new TicketIdGetter();

    /**
     * Must stay above the Property fields: static fields initialize top to bottom, so a Property
     * declared earlier would be bound to a null entity.
     */
    public static final TicketEntityInfo instance = new TicketEntityInfo();

    /**
     * Ordinal 0 and model id 1; the extra true and "id" arguments mark it as the id property and
     * give its column name, which is why primaryProperty can alias it.
     */
    public static final io.objectbox.Property<Ticket> idProperty = new io.objectbox.Property<>(instance, 0, 1, long.class, "id", true, "id");

    public static final io.objectbox.Property<Ticket> fareIdProperty = new io.objectbox.Property<>(instance, 1, 2, long.class, "fareId");

    public static final io.objectbox.Property<Ticket> tagIdProperty = new io.objectbox.Property<>(instance, 2, 3, long.class, "tagId");

    /**
     * The second argument is the ordinal and matches the position in allProperties; the third is
     * the model property id. Here they differ (3 versus 8), so neither can be derived from the
     * other and they must not be renumbered together.
     */
    public static final io.objectbox.Property<Ticket> unitsProperty = new io.objectbox.Property<>(instance, 3, 8, int.class, "units");

    public static final io.objectbox.Property<Ticket> startDateProperty = new io.objectbox.Property<>(instance, 4, 6, Date.class, "startDate");

    public static final io.objectbox.Property<Ticket> expiryDateProperty = new io.objectbox.Property<>(instance, 5, 7, Date.class, "expiryDate");

    public static final io.objectbox.Property<Ticket> nameLocalProperty = new io.objectbox.Property<>(instance, 6, 10, String.class, "nameLocal");

    public static final io.objectbox.Property<Ticket> tagNameProperty = new io.objectbox.Property<>(instance, 7, 11, String.class, "tagName");

    public static final io.objectbox.Property<Ticket> statusProperty = new io.objectbox.Property<>(instance, 8, 12, int.class, "status");

    public static final io.objectbox.Property<Ticket> purchaseDateProperty = new io.objectbox.Property<>(instance, 9, 13, Date.class, "purchaseDate");

    /**
     * Element i is the property built with ordinal i; the array is declared after every Property
     * so no slot is read before it is set.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<Ticket>[] allProperties = new io.objectbox.Property[]{
            idProperty,
            fareIdProperty,
            tagIdProperty,
            unitsProperty,
            startDateProperty,
            expiryDateProperty,
            nameLocalProperty,
            tagNameProperty,
            statusProperty,
            purchaseDateProperty
    };

    public static final io.objectbox.Property<Ticket> primaryProperty = idProperty;

    @Override
    public io.objectbox.Property<Ticket>[] getAllProperties() {
        // Returns the shared static array itself, not a copy, so a change made by one caller is
        // seen by all later callers.
        return allProperties;
    }

    @Override
    public Class<Ticket> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "Ticket";
    }

    @Override
    public io.objectbox.internal.CursorFactory<Ticket> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "Ticket";
    }

    @Override
    public int getEntityId() {
        // Returns the constant 14 on every call, separate from the property model ids above.
        return 14;
    }

    @Override
    public io.objectbox.internal.IdGetter<Ticket> getIdGetter() {
        return idGetter;
    }

    @Override
    public io.objectbox.Property<Ticket> getIdProperty() {
        return primaryProperty;
    }

    static final class TicketIdGetter implements io.objectbox.internal.IdGetter<Ticket> {
        @Override
        public long getId(Ticket object) {
            // Reads the id through the entity's getter; a null object throws NullPointerException
            // here.
            return object.getId();
        }
    }

}
