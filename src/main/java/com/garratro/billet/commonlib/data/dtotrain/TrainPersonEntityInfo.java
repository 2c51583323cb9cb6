/*
 * Describes the TrainPerson entity to ObjectBox: its class, cursor factory, id getter and one
 * Property per stored field, which queries use to refer to columns. Each Property pairs an ordinal
 * position with a model property id, a Java type and a database name. The ordinals 0 to 10 follow
 * the order of allProperties.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.converter.StringMapConverter;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.ArrayList;
import java.util.Map;

/**
 * Properties for entity "TrainPerson". Can be used for QueryBuilder and for referencing DB names.
 */
public final class TrainPersonEntityInfo implements EntityInfo<TrainPerson> {

    public static final Class<TrainPerson> entityClass = TrainPerson.class;

    public static final CursorFactory<TrainPerson> cursorFactory = new TrainPersonCursor.Factory();

    /**
     * Gives ObjectBox an object's key by reading internalId directly.
     */
    static final InternalIdGetter ID_GETTER = new InternalIdGetter();

    /**
     * Must stay above the Property fields. Static fields initialise in textual order, so moving it
     * below them would hand each Property a null owner.
     */
    public final static TrainPersonEntityInfo INSTANCE = new TrainPersonEntityInfo();

    /**
     * id
     */
    public static final Property<TrainPerson> internalId =
            new Property<>(INSTANCE, 0, 20, long.class,
                    "internalId",
                    true, "internalId");


    /**
     * A plain string column, separate from internalId, which is the database key.
     */
    public static final Property<TrainPerson> id =
            new Property<>(INSTANCE, 1, 1, String.class,
                    "id");

    public static final Property<TrainPerson> firstName =
            new Property<>(INSTANCE, 2, 13, String.class, "firstName");

    public static final Property<TrainPerson> patronymicName =
            new Property<>(INSTANCE, 3, 14, String.class, "patronymicName");

    public static final Property<TrainPerson> lastName =
            new Property<>(INSTANCE, 4, 15, String.class, "lastName");

    public static final Property<TrainPerson> gender =
            new Property<>(INSTANCE, 5, 5, int.class, "gender");

    public static final Property<TrainPerson> address =
            new Property<>(INSTANCE, 6, 18, String.class, "address");

    public static final Property<TrainPerson> email =
            new Property<>(INSTANCE, 7, 19, String.class, "email");

    public static final Property<TrainPerson> phone =
            new Property<>(INSTANCE, 8, 21, String.class, "phone");

    /**
     * Stored as a String through TrainPerson.PersonDataConverter and exposed on the entity as an
     * ArrayList.
     */
    public static final Property<TrainPerson> personDatas =
            new Property<>(INSTANCE, 9, 16, String.class, "personDatas",
                    false, "personDatas", TrainPerson.PersonDataConverter.class, ArrayList.class);

    /**
     * The Map on the entity is turned into byte[] by StringMapConverter for storage.
     */
    public static final Property<TrainPerson> params =
            new Property<>(INSTANCE, 10, 22, byte[].class,
                    "params", false, "params", StringMapConverter.class, Map.class);

    /**
     * Array order must match the ordinal given to each Property above.
     */
    public static final Property<TrainPerson>[] allProperties = new Property[]{
            internalId,
            id,
            firstName,
            patronymicName,
            lastName,
            gender,
            address,
            email,
            phone,
            personDatas,
            params
    };

    /**
     * The key column is internalId, not the string id.
     */
    public static final Property<TrainPerson> idProperty = internalId;

    @Override
    public Property<TrainPerson>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public IdGetter<TrainPerson> getIdGetter() {
        return ID_GETTER;
    }

    @Override
    public Property<TrainPerson> getIdProperty() {
        return idProperty;
    }

    @Override
    public CursorFactory<TrainPerson> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getEntityName() {
        return "TrainPerson";
    }

    @Override
    public int getEntityId() {
        // A fixed entity id from the model, returned as is.
        return 47;
    }

    @Override
    public String getDbName() {
        return "TrainPerson";
    }

    @Override
    public Class<TrainPerson> getEntityClass() {
        return entityClass;
    }

    /**
     * ID GETTER
     */
    static final class InternalIdGetter implements IdGetter<TrainPerson> {

        @Override
        public long getId(TrainPerson entity) {
            // Reads the field directly, with no null check or conversion.
            return entity.internalId;
        }
    }


}
