/*
 * Writes DummyTransaction rows into ObjectBox; related objects not yet stored are put first, and the backlinked lists are applied after the row.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link DummyTransaction}. Generated code.
 */
public final class DummyTransactionCursor extends Cursor<DummyTransaction> {
    /**
     * Shared id reader from the entity info; getId delegates to it.
     */
    private static final DummyTransactionEntityInfo.DummyTransactionIdGetter idGetter = DummyTransactionEntityInfo.idGetter;

    /**
     * Column ids come from the entity info's properties: date 2, amount 3, cash 4.
     */
    private static final int dateColumn = DummyTransactionEntityInfo.dateProperty.id;
    private static final int amountColumn = DummyTransactionEntityInfo.amountProperty.id;
    private static final int cashColumn = DummyTransactionEntityInfo.cashProperty.id;
    /**
     * Relation columns: clippieId 5, busId 6, merchantId 7, routeId 8. Their values come from each
     * ToOne's target id, not from fields.
     */
    private static final int clippieIdColumn = DummyTransactionEntityInfo.clippieIdProperty.id;
    private static final int busIdColumn = DummyTransactionEntityInfo.busIdProperty.id;
    private static final int merchantIdColumn = DummyTransactionEntityInfo.merchantIdProperty.id;
    private static final int routeIdColumn = DummyTransactionEntityInfo.routeIdProperty.id;

    public DummyTransactionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DummyTransactionEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(DummyTransaction entity) {
        return idGetter.getId(entity);
    }

    /**
     * Gives the saved transaction its store, so its four relations can load their targets through
     * it.
     */
    private void attachEntity(DummyTransaction entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    @Override
    public long put(DummyTransaction entity) {
        // The four relations are checked in turn: clippie, bus, merchant, route. A target set but
        // not yet stored is put through its own cursor, which the finally closes even on failure.
        // This lets the getTargetId calls below read the targets' new ids.
        if (entity.clippie.internalRequiresPutTarget()) {
            Cursor<DummyClippie> targetCursor = getRelationTargetCursor(DummyClippie.class);
            try {
                entity.clippie.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }
        if (entity.bus.internalRequiresPutTarget()) {
            Cursor<DummyBus> targetCursor = getRelationTargetCursor(DummyBus.class);
            try {
                entity.bus.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }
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
        java.util.Date date = entity.date;
        // A column id of 0 leaves the slot unused, so a null date is not written.
        int __id_date = date != null ? dateColumn : 0;
        // The four relation ids go in a first call, flagged FIRST and passed key 0. The row is
        // only finished by the COMPLETE call below, which carries the object's id, so the two
        // calls must stay in this order.
        collect004000(cursor, 0, PUT_FLAG_FIRST,
                clippieIdColumn, entity.clippie.getTargetId(), busIdColumn, entity.bus.getTargetId(), merchantIdColumn, entity.merchant.getTargetId(), routeIdColumn, entity.route.getTargetId());
        // The date is stored as epoch milliseconds from getTime, so a date 1.5 seconds after the
        // epoch stores 1500. Cash is stored as 1 for true and 0 for false. The id the store
        // assigned is returned here.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null, __id_date, entity.date != null ? entity.date.getTime() : 0, 0, 0, 0, 0, amountColumn, entity.amount, cashColumn, entity.cash ? 1 : 0, 0, 0, 0, 0, 0, 0);
        // A new transaction arrives with id 0 and leaves with its assigned id, so putting it again
        // updates the same row.
        entity.id = __assignedId;
        attachEntity(entity);
        return __assignedId;
    }

    /**
     * The cursor factory that ObjectBox reaches through DummyTransactionEntityInfo.cursorFactory.
     */
    static final class Factory implements io.objectbox.internal.CursorFactory<DummyTransaction> {
        @Override
        public Cursor<DummyTransaction> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DummyTransactionCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
