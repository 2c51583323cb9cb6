/*
 * Maps the CoachPlaceRaw entity for ObjectBox: entity id 69 with the place's id (the server's, so
 * assignable), its coach id, number, type and plan position x, y.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Field initializers run top to bottom, so the order of the static fields below matters.
 */
public final class CoachPlaceRawEntityInfo implements EntityInfo<CoachPlaceRaw> {
    public static final Class<CoachPlaceRaw> entityClass = CoachPlaceRaw.class;
    public static final CursorFactory<CoachPlaceRaw> cursorFactory = new CoachPlaceRawCursor.Factory();
    static final CoachPlaceRawIdGetter idGetter = new CoachPlaceRawIdGetter();
    /**
     * This must be created before the Property fields below, which pass it as their owner and
     * would otherwise get null.
     */
    public static final CoachPlaceRawEntityInfo instance = new CoachPlaceRawEntityInfo();
    /**
     * Ordinal 0 and model id 1, flagged as the id with db name "id"; because CoachPlaceRaw marks
     * it assignable, the server's place id is stored as the key.
     */
    public static final Property<CoachPlaceRaw> idProperty = new Property<>(instance, 0, 1, Long.TYPE, "id", true, "id");
    public static final Property<CoachPlaceRaw> coachIdProperty = new Property<>(instance, 1, 2, Long.TYPE, "coachId");
    public static final Property<CoachPlaceRaw> numberProperty = new Property<>(instance, 2, 3, String.class, "number");
    public static final Property<CoachPlaceRaw> typeProperty = new Property<>(instance, 3, 4, String.class, "type");
    /**
     * x and y are int properties (model ids 5 and 6), matching the int slots the cursor fills from
     * entity.x and entity.y.
     */
    public static final Property<CoachPlaceRaw> xProperty = new Property<>(instance, 4, 5, Integer.TYPE, "x");
    public static final Property<CoachPlaceRaw> yProperty = new Property<>(instance, 5, 6, Integer.TYPE, "y");
    /**
     * The array lists the properties in ordinal order, 0 to 5; building an array of a generic type
     * is what needs the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    public static final Property<CoachPlaceRaw>[] allProperties = new Property[]{idProperty, coachIdProperty, numberProperty, typeProperty, xProperty, yProperty};

    @Override
    public Property<CoachPlaceRaw>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<CoachPlaceRaw> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "CoachPlaceRaw";
    }

    @Override
    public CursorFactory<CoachPlaceRaw> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "CoachPlaceRaw";
    }

    @Override
    public int getEntityId() {
        return 69;
    }

    @Override
    public IdGetter<CoachPlaceRaw> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<CoachPlaceRaw> getIdProperty() {
        // The primary key that ObjectBox uses for this entity is this id property.
        return idProperty;
    }

    static final class CoachPlaceRawIdGetter implements IdGetter<CoachPlaceRaw> {
        @Override
        public long getId(CoachPlaceRaw object) {
            // Returns the stored id as it is, with no assignment here.
            return object.id;
        }
    }
}
