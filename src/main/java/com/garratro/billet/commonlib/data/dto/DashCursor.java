/*
 * Writes Dash rows into ObjectBox.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link Dash}. Generated code.
 */
public final class DashCursor extends Cursor<Dash> {
    /**
     * The id getter is taken from DashEntityInfo, so the key is read in one place only.
     */
    private static final DashEntityInfo.DashIdGetter idGetter = DashEntityInfo.idGetter;

    /**
     * Column ids are fixed at class load from DashEntityInfo: model ids 2 to 8 for the strings and
     * 9 for order.
     */
    private static final int descriptionColumn = DashEntityInfo.descriptionProperty.id;
    private static final int aggregationColumn = DashEntityInfo.aggregationProperty.id;
    private static final int diagramTypeColumn = DashEntityInfo.diagramTypeProperty.id;
    private static final int groupingColumn = DashEntityInfo.groupingProperty.id;
    private static final int lastPeriodColumn = DashEntityInfo.lastPeriodProperty.id;
    private static final int axisXColumn = DashEntityInfo.axisXProperty.id;
    private static final int axisYColumn = DashEntityInfo.axisYProperty.id;
    private static final int orderColumn = DashEntityInfo.orderProperty.id;

    public DashCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DashEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(Dash entity) {
        return idGetter.getId(entity);
    }

    @Override
    public long put(Dash entity) {
        String description = entity.description;
        // A null string is sent with property id 0 and is then left out of the record; the
        // defaults Dash sets keep aggregation, diagramType, grouping and lastPeriod non-null
        // unless they are cleared.
        int __id_description = description != null ? descriptionColumn : 0;
        String aggregation = entity.aggregation;
        int __id_aggregation = aggregation != null ? aggregationColumn : 0;
        String diagramType = entity.diagramType;
        int __id_diagramType = diagramType != null ? diagramTypeColumn : 0;
        String grouping = entity.grouping;
        int __id_grouping = grouping != null ? groupingColumn : 0;
        String lastPeriod = entity.lastPeriod;
        int __id_lastPeriod = lastPeriod != null ? lastPeriodColumn : 0;
        String axisX = entity.axisX;
        int __id_axisX = axisX != null ? axisXColumn : 0;
        String axisY = entity.axisY;
        int __id_axisY = axisY != null ? axisYColumn : 0;
        // Seven strings are more than one collect call takes, so the put is split into two calls.
        // This first call, flagged PUT_FLAG_FIRST with key 0, carries description, aggregation,
        // diagramType and grouping.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id_description, description, __id_aggregation, aggregation, __id_diagramType, diagramType, __id_grouping, grouping);
        // The second call, flagged PUT_FLAG_COMPLETE, carries the real key, lastPeriod, axisX,
        // axisY and the order int, then stores the record. The FIRST-then-COMPLETE order is
        // required, and only this call returns the assigned id.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                __id_lastPeriod, lastPeriod, __id_axisX, axisX, __id_axisY, axisY, 0, null, 0, 0, 0, 0, 0, 0, orderColumn, entity.order, 0, 0, 0, 0, 0, 0, 0, 0);
        // For a new Dash (id 0) the store assigns a key here. Dash.equals treats only a non-zero
        // id as identity, so this write-back is what makes two copies of a stored dash compare
        // equal.
        entity.id = __assignedId;
        return __assignedId;
    }

    /**
     * DashEntityInfo exposes this factory so that ObjectBox can create a DashCursor for each
     * transaction.
     */
    static final class Factory implements io.objectbox.internal.CursorFactory<Dash> {
        @Override
        public Cursor<Dash> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DashCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
