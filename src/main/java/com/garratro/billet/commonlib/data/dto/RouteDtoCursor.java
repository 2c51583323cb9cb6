/*
 * Writes RouteDto rows into ObjectBox in collect calls and sets the returned key back on the entity.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Each put writes all three RouteDto columns and the key in one native collect313311 call and
 * returns the key the store used.
 */
public final class RouteDtoCursor extends Cursor<RouteDto> {
    private static final RouteDtoEntityInfo.RouteDtoIdGetter idGetter = RouteDtoEntityInfo.idGetter;

    /**
     * These are model property ids, not ordinals: nameColumn is 2, sortKeyColumn 3 and
     * transportTypeColumn 4, read from the Property objects so the slots follow the model.
     */
    private static final int nameColumn = RouteDtoEntityInfo.name.id;
    private static final int sortKeyColumn = RouteDtoEntityInfo.sortKey.id;
    private static final int transportTypeColumn = RouteDtoEntityInfo.transportType.id;

    public RouteDtoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, RouteDtoEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(RouteDto entity) {
        return idGetter.getId(entity);
    }

    @Override
    public long put(RouteDto entity) {
        String name = entity.name;
        // A null name is sent with column id 0, which leaves that string slot empty instead of
        // writing a value; transportType is handled the same way.
        int __nameId = name != null ? nameColumn : 0;
        String transportType = entity.transportType;
        int __transportTypeId = transportType != null ? transportTypeColumn : 0;
        // Slots run three strings, one byte array, three longs, three ints, one float, one double;
        // name and transportType fill the first two string slots and sortKey the first int slot.
        // FIRST with COMPLETE makes this single call write the whole row, keyed by entity.id.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __nameId, name, __transportTypeId, transportType, 0, null, 0, null,
                0, 0, 0, 0, 0, 0,
                sortKeyColumn, entity.sortKey, 0, 0, 0, 0,
                0, 0, 0, 0);
        // Written back so a later put of the same object reuses this key instead of adding a row.
        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements io.objectbox.internal.CursorFactory<RouteDto> {
        @Override
        public Cursor<RouteDto> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new RouteDtoCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
