/*
 * Writes RoutePoint rows into ObjectBox in collect calls and sets the returned key back on the entity.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * put writes a RoutePoint in two collect313311 calls, because it has two doubles, lat and lng.
 */
public final class RoutePointCursor extends Cursor<RoutePoint> {
    private static final RoutePointEntityInfo.RoutePointIdGetter idGetter = RoutePointEntityInfo.idGetter;

    /**
     * Model property ids: routeId 2, sortKey 3, seqno 4, lat 5, lng 6, distanceToNext 7.
     */
    private static final int routeIdColumn = RoutePointEntityInfo.routeId.id;
    private static final int sortKeyColumn = RoutePointEntityInfo.sortKey.id;
    private static final int seqnoColumn = RoutePointEntityInfo.seqno.id;
    private static final int latColumn = RoutePointEntityInfo.lat.id;
    private static final int lngColumn = RoutePointEntityInfo.lng.id;
    private static final int distanceToNextColumn = RoutePointEntityInfo.distanceToNext.id;

    public RoutePointCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, RoutePointEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(RoutePoint entity) {
        return idGetter.getId(entity);
    }

    @Override
    public long put(RoutePoint entity) {
        // This call carries PUT_FLAG_FIRST only and key 0: routeId goes in a long slot, sortKey
        // and seqno in two int slots, distanceToNext in the float slot and lat in the double slot.
        // The row is only finished by the next call, which passes entity.id with
        // PUT_FLAG_COMPLETE, so the two calls must stay in this order.
        collect313311(cursor, 0, PUT_FLAG_FIRST,
                0, null, 0, null, 0, null, 0, null,
                routeIdColumn, entity.routeId, 0, 0, 0, 0,
                sortKeyColumn, entity.sortKey, seqnoColumn, entity.seqno, 0, 0,
                distanceToNextColumn, entity.distanceToNext, latColumn, entity.lat);
        // The signature has one double slot, so the second double goes in the completing call.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE, 0, null, 0, null,
                0, null, 0, null, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, lngColumn, entity.lng);
        // The key from the completing call is set on the entity, so a later put updates this
        // point.
        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements io.objectbox.internal.CursorFactory<RoutePoint> {
        @Override
        public Cursor<RoutePoint> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new RoutePointCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
