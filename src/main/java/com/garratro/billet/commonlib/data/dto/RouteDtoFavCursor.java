/*
 * Writes RouteDtoFav rows into ObjectBox in collect calls and sets the returned key back on the entity.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * put stores a favorite's one data column, routeId, together with its key in a single
 * collect313311 call.
 */
public final class RouteDtoFavCursor extends Cursor<RouteDtoFav> {
    private static final RouteDtoFavEntityInfo.RouteDtoFavIdGetter idGetter = RouteDtoFavEntityInfo.idGetter;

    /**
     * routeId's model property id, 2.
     */
    private static final int routeIdColumn = RouteDtoFavEntityInfo.routeId.id;

    public RouteDtoFavCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, RouteDtoFavEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(RouteDtoFav entity) {
        return idGetter.getId(entity);
    }

    @Override
    public long put(RouteDtoFav entity) {
        // No string or byte-array slot is used; routeId takes the first of the three long slots,
        // and FIRST with COMPLETE finishes the row in this one call, keyed by entity.id.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null,
                routeIdColumn, entity.routeId, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0);
        // The key the store used is copied back, so a second put of the same favorite updates its
        // row.
        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements io.objectbox.internal.CursorFactory<RouteDtoFav> {
        @Override
        public Cursor<RouteDtoFav> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new RouteDtoFavCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
