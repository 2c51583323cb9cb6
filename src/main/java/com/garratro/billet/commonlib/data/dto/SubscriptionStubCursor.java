/*
 * Writes SubscriptionStub entities into the ObjectBox store through three chained native collect
 * calls. Column ids are taken once from SubscriptionStubEntityInfo. Each nullable String, and the
 * nullable percentValue, is paired with a property id of 0 when null so the store leaves it out.
 * The first call opens the record with four strings, the second adds the remaining strings and the
 * numeric fields, and the last adds the two millisecond dates, closes the put and yields the id
 * copied back into the entity.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link SubscriptionStub}. Generated code.
 */
public final class SubscriptionStubCursor extends Cursor<SubscriptionStub> {
    private static final SubscriptionStubEntityInfo.SubscriptionStubIdGetter factory = SubscriptionStubEntityInfo.idGetter;

    private static final int ticketIdColumn = SubscriptionStubEntityInfo.ticketIdProperty.id;
    private static final int fareIdColumn = SubscriptionStubEntityInfo.fareIdProperty.id;
    private static final int tagIdColumn = SubscriptionStubEntityInfo.tagIdProperty.id;
    private static final int nameColumn = SubscriptionStubEntityInfo.nameProperty.id;
    private static final int tagNameColumn = SubscriptionStubEntityInfo.tagNameProperty.id;
    private static final int tagTypeColumn = SubscriptionStubEntityInfo.tagTypeProperty.id;
    private static final int startDateColumn = SubscriptionStubEntityInfo.startDateProperty.id;
    private static final int startDateLongColumn = SubscriptionStubEntityInfo.startDateLongProperty.id;
    private static final int expiryDateColumn = SubscriptionStubEntityInfo.expiryDateProperty.id;
    private static final int expiryDateLongColumn = SubscriptionStubEntityInfo.expiryDateLongProperty.id;
    private static final int createdDateColumn = SubscriptionStubEntityInfo.createdDateProperty.id;
    private static final int percentDisplayColumn = SubscriptionStubEntityInfo.percentDisplayProperty.id;
    private static final int percentValueColumn = SubscriptionStubEntityInfo.percentValueProperty.id;
    private static final int fareUnitsColumn = SubscriptionStubEntityInfo.fareUnitsProperty.id;
    private static final int unitsColumn = SubscriptionStubEntityInfo.unitsProperty.id;

    public SubscriptionStubCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, SubscriptionStubEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(SubscriptionStub entity) {
        return factory.getId(entity);
    }

    /**
     * Puts the given SubscriptionStub in the database and returns its id.
     */
    @Override
    public long put(SubscriptionStub entity) {
        String name = entity.name;
        // A null name gives id 0, so the matching string slot is ignored.
        int __id4 = name != null ? nameColumn : 0;
        String tagName = entity.tagName;
        int __id5 = tagName != null ? tagNameColumn : 0;
        String tagType = entity.tagType;
        int __id6 = tagType != null ? tagTypeColumn : 0;
        String startDate = entity.startDate;
        int __id7 = startDate != null ? startDateColumn : 0;
        // PUT_FLAG_FIRST with key 0 starts the record. This signature has four string slots,
        // filled by name, tagName, tagType and startDate.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id4, name, __id5, tagName, __id6, tagType, __id7, startDate);
        String expiryDate = entity.expiryDate;
        int __id8 = expiryDate != null ? expiryDateColumn : 0;
        String createdDate = entity.createdDate;
        int __id9 = createdDate != null ? createdDateColumn : 0;
        String percentDisplay = entity.percentDisplay;
        int __id10 = percentDisplay != null ? percentDisplayColumn : 0;
        Integer percentValue = entity.percentValue;
        // An Integer has no spare int value to mean null, so null is expressed through id 0 and a
        // dummy 0 is passed in its place.
        int __id11 = percentValue != null ? percentValueColumn : 0;
        // Middle call with flags 0, so it neither opens nor closes the put. It sends three
        // strings, then ticketId, fareId and tagId as the three longs, and percentValue, fareUnits
        // and units as the three ints.
        collect313311(cursor, 0, 0,
                __id8, expiryDate, __id9, createdDate, __id10, percentDisplay, 0, null,
                ticketIdColumn, entity.ticketId, fareIdColumn, entity.fareId, tagIdColumn, entity.tagId,
                __id11, __id11 != 0 ? percentValue.intValue() : 0, fareUnitsColumn, entity.fareUnits,
                unitsColumn, entity.units, 0, 0, 0, 0);
        // The two epoch-millisecond dates go into this four-long call. PUT_FLAG_COMPLETE with
        // entity.id as key finishes the put, and an id of 0 lets the store assign one.
        long __assignedId = collect004000(cursor, entity.id, PUT_FLAG_COMPLETE,
                startDateLongColumn, entity.startDateLong, expiryDateLongColumn, entity.expiryDateLong,
                0, 0, 0, 0);
        // Writing the id back ties the object to its record for later puts.
        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements io.objectbox.internal.CursorFactory<SubscriptionStub> {
        @Override
        public Cursor<SubscriptionStub> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new SubscriptionStubCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
