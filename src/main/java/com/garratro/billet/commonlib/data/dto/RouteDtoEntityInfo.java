/*
 * Maps the RouteDto entity for ObjectBox: entity id 66. Properties are named as in the entity
 * (id, name, sortKey, transportType), so queries read RouteDtoEntityInfo.<field>.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * The store reads RouteDto's layout through the one shared instance: each getter returns a static
 * field that the static block fills once.
 */
public final class RouteDtoEntityInfo implements EntityInfo<RouteDto> {
    public static final Class<RouteDto> entityClass;
    public static final CursorFactory<RouteDto> cursorFactory;
    static final RouteDtoIdGetter idGetter;
    public static final RouteDtoEntityInfo instance;
    public static final Property<RouteDto> id;
    public static final Property<RouteDto> name;
    public static final Property<RouteDto> sortKey;
    public static final Property<RouteDto> transportType;
    public static final Property<RouteDto>[] allProperties;
    public static final Property<RouteDto> primaryIdProperty;

    @Override
    public Property<RouteDto>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<RouteDto> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        // getEntityName and getDbName return the same string, so the entity and its table share
        // the name RouteDto.
        return "RouteDto";
    }

    @Override
    public CursorFactory<RouteDto> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "RouteDto";
    }

    @Override
    public int getEntityId() {
        // Each entity in this package has its own id: Stop 63, ServerCity 65, RouteDto 66,
        // RoutePoint 67, RouteDtoFav 68, ServiceStopRaw 70.
        return 66;
    }

    @Override
    public IdGetter<RouteDto> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<RouteDto> getIdProperty() {
        return primaryIdProperty;
    }

    public RouteDtoEntityInfo() {
    }

    // Property arguments: entity info, ordinal, model property id, type, name[, isId, db name]
    static {
        entityClass = RouteDto.class;
        // Factory is a nested class, so creating it here does not start RouteDtoCursor's static
        // setup, which reads idGetter and the properties from this class.
        cursorFactory = new RouteDtoCursor.Factory();
        idGetter = new RouteDtoIdGetter();
        // instance must exist before the Property objects, since each takes it as its first
        // argument; created later, they would hold null.
        instance = new RouteDtoEntityInfo();
        // Only the key uses the longer constructor with isId set to true.
        id = new Property(instance, 0, 1, Long.TYPE, "id", true, "id");
        name = new Property<>(instance, 1, 2, String.class, "name");
        sortKey = new Property<>(instance, 2, 3, Integer.TYPE, "sortKey");
        transportType = new Property<>(instance, 3, 4, String.class, "transportType");
        // Kept in ordinal order, so allProperties[i] has ordinal i; a new column needs the next
        // ordinal, a new model id here and a slot in RouteDtoCursor.put.
        allProperties = new Property[]{id, name, sortKey, transportType};
        primaryIdProperty = id;
    }

    static final class RouteDtoIdGetter implements IdGetter<RouteDto> {
        RouteDtoIdGetter() {
        }

        @Override
        public long getId(RouteDto object) {
            // Reads the key straight from the field; 0 means the row has not been put yet.
            return object.id;
        }
    }
}
