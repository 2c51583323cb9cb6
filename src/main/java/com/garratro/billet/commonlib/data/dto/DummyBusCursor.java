/*
 * Writes DummyBus rows into ObjectBox; related objects not yet stored are put first, and the backlinked lists are applied after the row.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link DummyBus}. Generated code.
 */
public final class DummyBusCursor extends Cursor<DummyBus> {
    /**
     * Single shared id reader; getId below delegates to it, so the id always comes straight from
     * the entity's id field.
     */
    private static final DummyBusEntityInfo.DummyBusIdGetter idGetter = DummyBusEntityInfo.idGetter;

    /**
     * Column ids are the property ids from DummyBusEntityInfo; DummyBus has no merchantId or
     * routeId fields, so those two columns are filled from the ToOne target ids in put.
     */
    private static final int nameColumn = DummyBusEntityInfo.nameProperty.id;
    private static final int merchantIdColumn = DummyBusEntityInfo.merchantIdProperty.id;
    private static final int routeIdColumn = DummyBusEntityInfo.routeIdProperty.id;

    public DummyBusCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DummyBusEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(DummyBus entity) {
        return idGetter.getId(entity);
    }

    private void attachEntity(DummyBus entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    @Override
    public long put(DummyBus entity) {
        // Targets that still need storing are put first so that getTargetId below returns their
        // assigned id; the target cursor is closed in finally even when that put throws.
        if (entity.merchant.internalRequiresPutTarget()) {
            Cursor<DummyMerchant> targetCursor = getRelationTargetCursor(DummyMerchant.class);
            try {
                entity.merchant.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }
        if (entity.route.internalRequiresPutTarget()) {
            Cursor<DummyRoute> targetCursor = getRelationTargetCursor(DummyRoute.class);
            try {
                entity.route.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }
        String name = entity.name;
        // A column id of 0 makes the collect call skip that slot, so a null name is left
        // unwritten.
        int __id_name = name != null ? nameColumn : 0;
        // The bus's current id is passed in and the id the row was stored under comes back; a new
        // bus with id 0 gets a fresh id, which the next line writes back.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id_name, name, 0, null, 0, null, 0, null, merchantIdColumn, entity.merchant.getTargetId(), routeIdColumn, entity.route.getTargetId(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        entity.id = __assignedId;
        attachEntity(entity);
        // The clippies are applied only after the bus has its id, since each clippie's bus
        // reference must point at that id.
        checkApplyToManyToDb(entity.clippies, DummyClippie.class);
        return __assignedId;
    }

    /**
     * Referenced by DummyBusEntityInfo.cursorFactory to build one cursor per transaction handle.
     */
    static final class Factory implements io.objectbox.internal.CursorFactory<DummyBus> {
        @Override
        public Cursor<DummyBus> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DummyBusCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
