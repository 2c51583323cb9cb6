/*
 * Maps TicketsBusFavorite for ObjectBox with five properties: the id, three String columns and an
 * int counter. All of them hang off one shared instance. The instance is created before the
 * properties, which are collected into allProperties after they exist. The cursor factory and id
 * getter are single shared objects returned by the interface methods. Every method returns a
 * constant, so calls may happen in any order.
 */
package com.garratro.billet.commonlib.data.dto;

/**
 * Properties for entity "TicketsBusFavorite".
 */
public final class TicketsBusFavoriteEntityInfo implements io.objectbox.EntityInfo<TicketsBusFavorite> {

    public static final Class<TicketsBusFavorite> entityClass = TicketsBusFavorite.class;

    public static final io.objectbox.internal.CursorFactory<TicketsBusFavorite> cursorFactory = new TicketsBusFavoriteCursor.Factory();

    static final TicketsBusFavoriteIdGetter idGetter = new TicketsBusFavoriteIdGetter();

    /**
     * Must precede the Property fields, because static initialization runs top to bottom and each
     * Property stores this reference.
     */
    public static final TicketsBusFavoriteEntityInfo instance = new TicketsBusFavoriteEntityInfo();

    public static final io.objectbox.Property<TicketsBusFavorite> idProperty = new io.objectbox.Property<>(instance, 0, 1, long.class, "id", true, "id");

    public static final io.objectbox.Property<TicketsBusFavorite> departureNameProperty = new io.objectbox.Property<>(instance, 1, 2, String.class, "departureName");

    public static final io.objectbox.Property<TicketsBusFavorite> destinationNameProperty = new io.objectbox.Property<>(instance, 2, 3, String.class, "destinationName");

    public static final io.objectbox.Property<TicketsBusFavorite> coachClassProperty = new io.objectbox.Property<>(instance, 3, 4, String.class, "coachClass");

    /**
     * useCount has ordinal 4 but model id 6; no property in this class uses model id 5.
     */
    public static final io.objectbox.Property<TicketsBusFavorite> useCountProperty = new io.objectbox.Property<>(instance, 4, 6, int.class, "useCount");

    /**
     * Element i is the property with ordinal i, 0 to 4.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<TicketsBusFavorite>[] allProperties = new io.objectbox.Property[]{
            idProperty,
            departureNameProperty,
            destinationNameProperty,
            coachClassProperty,
            useCountProperty
    };

    public static final io.objectbox.Property<TicketsBusFavorite> primaryProperty = idProperty;

    @Override
    public io.objectbox.Property<TicketsBusFavorite>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<TicketsBusFavorite> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "TicketsBusFavorite";
    }

    @Override
    public io.objectbox.internal.CursorFactory<TicketsBusFavorite> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "TicketsBusFavorite";
    }

    @Override
    public int getEntityId() {
        // Returns the constant 38 on every call.
        return 38;
    }

    @Override
    public io.objectbox.internal.IdGetter<TicketsBusFavorite> getIdGetter() {
        return idGetter;
    }

    @Override
    public io.objectbox.Property<TicketsBusFavorite> getIdProperty() {
        return primaryProperty;
    }

    static final class TicketsBusFavoriteIdGetter implements io.objectbox.internal.IdGetter<TicketsBusFavorite> {
        @Override
        public long getId(TicketsBusFavorite object) {
            // Uses the entity's getter; a null object throws NullPointerException.
            return object.getId();
        }
    }

}
