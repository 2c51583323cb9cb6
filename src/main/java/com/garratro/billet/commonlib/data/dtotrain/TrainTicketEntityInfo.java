/*
 * Maps the TrainTicket entity for ObjectBox: entity id 77 with a local key assigned by the store,
 * the server's ticket id, dates, status and amount, and the stations, train, coach, seat, passenger
 * and params as JSON text through TrainTicket's converters.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Tells the store how TrainTicket is laid out: its class, names, fourteen properties, the key
 * property, how to build a cursor and how to read the key.
 */
public final class TrainTicketEntityInfo implements EntityInfo<TrainTicket> {
    public static final Class<TrainTicket> entityClass = TrainTicket.class;
    public static final CursorFactory<TrainTicket> cursorFactory = new TrainTicketCursor.Factory();
    static final TrainTicketIdGetter idGetter = new TrainTicketIdGetter();
    /**
     * Must stay above the Property fields, which pass it to their constructors; moved below them,
     * static initialization would hand them null.
     */
    public static final TrainTicketEntityInfo instance = new TrainTicketEntityInfo();
    /**
     * Arguments are ordinal, property id, Java type, name, then the key flag and column name; true
     * marks localId as the key. localId is transient in TrainTicket, so Gson leaves it out of JSON
     * while the store keeps it as the key.
     */
    public static final Property<TrainTicket> localIdProperty = new Property<>(instance, 0, 1, Long.TYPE, "localId", true, "localId");
    public static final Property<TrainTicket> idProperty = new Property<>(instance, 1, 2, String.class, "id");
    public static final Property<TrainTicket> createdDateProperty = new Property<>(instance, 2, 3, String.class, "createdDate");
    public static final Property<TrainTicket> actStatusProperty = new Property<>(instance, 3, 4, Integer.TYPE, "act_status");
    /**
     * A converted property also names its converter and its Java type; the column itself holds
     * String, so a station is stored as the JSON text that StationConverter produces.
     */
    public static final Property<TrainTicket> fromProperty = new Property<>(instance, 4, 5, String.class, "from", false, "from", TrainTicket.StationConverter.class, Station.class);
    public static final Property<TrainTicket> toProperty = new Property<>(instance, 5, 6, String.class, "to", false, "to", TrainTicket.StationConverter.class, Station.class);
    public static final Property<TrainTicket> timeStartProperty = new Property<>(instance, 6, 7, String.class, "timeStart");
    public static final Property<TrainTicket> timeFinishProperty = new Property<>(instance, 7, 8, String.class, "timeFinish");
    public static final Property<TrainTicket> trainProperty = new Property<>(instance, 8, 9, String.class, "train", false, "train", TrainTicket.TrainConverter.class, Train.class);
    public static final Property<TrainTicket> coachProperty = new Property<>(instance, 9, 10, String.class, "coach", false, "coach", TrainTicket.CoachConverter.class, LockedTicket.Coach.class);
    public static final Property<TrainTicket> seatProperty = new Property<>(instance, 10, 11, String.class, "seat", false, "seat", TrainTicket.PlaceConverter.class, Place.class);
    public static final Property<TrainTicket> personProperty = new Property<>(instance, 11, 12, String.class, "person", false, "person", TrainTicket.PersonConverter.class, TrainPerson.class);
    /**
     * Double.class rather than Double.TYPE matches the nullable amount, which the cursor leaves
     * out of the record when it is null.
     */
    public static final Property<TrainTicket> amountProperty = new Property<>(instance, 12, 13, Double.class, "amount");
    public static final Property<TrainTicket> paramsProperty = new Property<>(instance, 13, 14, String.class, "params", false, "params", TrainTicket.ParamsConverter.class, TrainTicket.Params.class);
    /**
     * Listed in ordinal order, 0 through 13, matching the first constructor argument of each
     * property.
     */
    @SuppressWarnings("unchecked")
    public static final Property<TrainTicket>[] allProperties = new Property[]{localIdProperty, idProperty, createdDateProperty,
            actStatusProperty, fromProperty, toProperty, timeStartProperty, timeFinishProperty, trainProperty, coachProperty,
            seatProperty, personProperty, amountProperty, paramsProperty};

    @Override
    public Property<TrainTicket>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<TrainTicket> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "TrainTicket";
    }

    @Override
    public CursorFactory<TrainTicket> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "TrainTicket";
    }

    @Override
    public int getEntityId() {
        return 77;
    }

    @Override
    public IdGetter<TrainTicket> getIdGetter() {
        return idGetter;
    }

    /**
     * The key is the store-assigned localId; the server's ticket id is a plain string column and
     * is not the key.
     */
    @Override
    public Property<TrainTicket> getIdProperty() {
        return localIdProperty;
    }

    /**
     * Both the cursor's getId and getIdGetter go through this getter, and it returns localId as it
     * stands on the object.
     */
    static final class TrainTicketIdGetter implements IdGetter<TrainTicket> {
        @Override
        public long getId(TrainTicket object) {
            return object.localId;
        }
    }
}
