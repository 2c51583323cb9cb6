/*
 * Maps the RouteDtoFav entity for ObjectBox: entity id 68. Properties are named as in the entity
 * (id, routeId), so queries read RouteDtoFavEntityInfo.<field>.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Describes RouteDtoFav to the store through the shared instance; every getter returns a static
 * field set once in the static block.
 */
public final class RouteDtoFavEntityInfo implements EntityInfo<RouteDtoFav> {
    public static final Class<RouteDtoFav> entityClass;
    public static final CursorFactory<RouteDtoFav> cursorFactory;
    static final RouteDtoFavIdGetter idGetter;
    public static final RouteDtoFavEntityInfo instance;
    public static final Property<RouteDtoFav> id;
    public static final Property<RouteDtoFav> routeId;
    public static final Property<RouteDtoFav>[] allProperties;
    public static final Property<RouteDtoFav> primaryIdProperty;

    @Override
    public Property<RouteDtoFav>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<RouteDtoFav> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        // The entity name and the database name are the same string.
        return "RouteDtoFav";
    }

    @Override
    public CursorFactory<RouteDtoFav> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "RouteDtoFav";
    }

    @Override
    public int getEntityId() {
        return 68;
    }

    @Override
    public IdGetter<RouteDtoFav> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<RouteDtoFav> getIdProperty() {
        return primaryIdProperty;
    }

    public RouteDtoFavEntityInfo() {
    }

    // Property arguments: entity info, ordinal, model property id, type, name[, isId, db name]
    static {
        entityClass = RouteDtoFav.class;
        // Creating the nested Factory does not initialize RouteDtoFavCursor, whose static fields
        // later read idGetter and routeId from this class.
        cursorFactory = new RouteDtoFavCursor.Factory();
        idGetter = new RouteDtoFavIdGetter();
        // Created before the properties, which each take instance as their entity info.
        instance = new RouteDtoFavEntityInfo();
        id = new Property(instance, 0, 1, Long.TYPE, "id", true, "id");
        // routeId is a plain long column with model id 2, not a relation property.
        routeId = new Property<>(instance, 1, 2, Long.TYPE, "routeId");
        // Ordinal order, so allProperties[0] is the key and allProperties[1] is routeId.
        allProperties = new Property[]{id, routeId};
        primaryIdProperty = id;
    }

    static final class RouteDtoFavIdGetter implements IdGetter<RouteDtoFav> {
        RouteDtoFavIdGetter() {
        }

        @Override
        public long getId(RouteDtoFav object) {
            // Returns the key straight from the field; 0 marks a favorite that has not been put.
            return object.id;
        }
    }
}
