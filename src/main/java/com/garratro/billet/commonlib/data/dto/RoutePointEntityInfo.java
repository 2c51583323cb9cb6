/*
 * Maps the RoutePoint entity for ObjectBox: entity id 67. Properties are named as in the entity
 * (id, routeId, sortKey, seqno, lat, lng, distanceToNext), so queries read RoutePointEntityInfo.<field>.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Describes RoutePoint to the store through the shared instance; the getters return static fields
 * the static block fills once, and RoutePointCursor reads its column ids from them.
 */
public final class RoutePointEntityInfo implements EntityInfo<RoutePoint> {
    public static final Class<RoutePoint> entityClass;
    public static final CursorFactory<RoutePoint> cursorFactory;
    static final RoutePointIdGetter idGetter;
    public static final RoutePointEntityInfo instance;
    public static final Property<RoutePoint> id;
    public static final Property<RoutePoint> routeId;
    public static final Property<RoutePoint> sortKey;
    public static final Property<RoutePoint> seqno;
    public static final Property<RoutePoint> lat;
    public static final Property<RoutePoint> lng;
    public static final Property<RoutePoint> distanceToNext;
    public static final Property<RoutePoint>[] allProperties;
    public static final Property<RoutePoint> primaryIdProperty;

    @Override
    public Property<RoutePoint>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<RoutePoint> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "RoutePoint";
    }

    @Override
    public CursorFactory<RoutePoint> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        // The entity name and the table name are the same string.
        return "RoutePoint";
    }

    @Override
    public int getEntityId() {
        return 67;
    }

    @Override
    public IdGetter<RoutePoint> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<RoutePoint> getIdProperty() {
        return primaryIdProperty;
    }

    public RoutePointEntityInfo() {
    }

    // Property arguments: entity info, ordinal, model property id, type, name[, isId, db name]
    static {
        entityClass = RoutePoint.class;
        // Creating the nested Factory does not start RoutePointCursor's static setup, which reads
        // idGetter and the six column properties from here.
        cursorFactory = new RoutePointCursor.Factory();
        idGetter = new RoutePointIdGetter();
        // instance must come before the seven properties, since each takes it as its entity info.
        instance = new RoutePointEntityInfo();
        id = new Property(instance, 0, 1, Long.TYPE, "id", true, "id");
        routeId = new Property<>(instance, 1, 2, Long.TYPE, "routeId");
        // sortKey and seqno are both Integer.TYPE, matching the two int slots RoutePointCursor
        // fills in its first collect call.
        sortKey = new Property<>(instance, 2, 3, Integer.TYPE, "sortKey");
        seqno = new Property<>(instance, 3, 4, Integer.TYPE, "seqno");
        // lat and lng are Double.TYPE; collect313311 has one double slot, so this pair is why
        // RoutePointCursor.put needs two calls.
        lat = new Property<>(instance, 4, 5, Double.TYPE, "lat");
        lng = new Property<>(instance, 5, 6, Double.TYPE, "lng");
        // Float.TYPE, written through the float slot of the first call.
        distanceToNext = new Property<>(instance, 6, 7, Float.TYPE, "distanceToNext");
        // Ordinals 0 to 6 in this order, so allProperties[4] is lat and allProperties[5] is lng.
        allProperties = new Property[]{id, routeId, sortKey, seqno, lat, lng, distanceToNext};
        primaryIdProperty = id;
    }

    static final class RoutePointIdGetter implements IdGetter<RoutePoint> {
        RoutePointIdGetter() {
        }

        @Override
        public long getId(RoutePoint object) {
            // Returns the key straight from the field; 0 marks a point not yet put.
            return object.id;
        }
    }
}
