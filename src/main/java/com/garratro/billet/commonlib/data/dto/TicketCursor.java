/*
 * Writes Ticket entities into the ObjectBox store through two native collect calls, reading every
 * value through Ticket's getters because its fields are private. Column ids are taken once from
 * TicketEntityInfo. Each Date is stored as epoch milliseconds in a long slot, and null strings or
 * dates are sent with a property id of 0 so they are left out. The second call completes the put,
 * and its returned key is handed to setId.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import java.util.Date;

/**
 * Cursor implementation for {@link Ticket}. Generated code.
 */
public final class TicketCursor extends Cursor<Ticket> {
    private static final TicketEntityInfo.TicketIdGetter factory = TicketEntityInfo.idGetter;

    private static final int fareIdColumn = TicketEntityInfo.fareIdProperty.id;
    private static final int tagIdColumn = TicketEntityInfo.tagIdProperty.id;
    private static final int unitsColumn = TicketEntityInfo.unitsProperty.id;
    private static final int startDateColumn = TicketEntityInfo.startDateProperty.id;
    private static final int expiryDateColumn = TicketEntityInfo.expiryDateProperty.id;
    private static final int nameLocalColumn = TicketEntityInfo.nameLocalProperty.id;
    private static final int tagNameColumn = TicketEntityInfo.tagNameProperty.id;
    private static final int statusColumn = TicketEntityInfo.statusProperty.id;
    private static final int purchaseDateColumn = TicketEntityInfo.purchaseDateProperty.id;

    public TicketCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, TicketEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(Ticket entity) {
        return factory.getId(entity);
    }

    /**
     * Puts the given Ticket in the database and returns its id.
     */
    @Override
    public long put(Ticket entity) {
        String nameLocal = entity.getNameLocal();
        int __id1 = nameLocal != null ? nameLocalColumn : 0;
        String tagName = entity.getTagName();
        int __id2 = tagName != null ? tagNameColumn : 0;
        Date startDate = entity.getStartDate();
        // For a null startDate the id is 0 and a placeholder 0 is passed, so getTime is never
        // called on null.
        int __id3 = startDate != null ? startDateColumn : 0;
        // Opening call with key 0. nameLocal and tagName fill two string slots, fareId, tagId and
        // the start date's milliseconds fill the three longs, and units and status fill the ints.
        collect313311(cursor, 0, PUT_FLAG_FIRST,
                __id1, nameLocal, __id2, tagName, 0, null, 0, null,
                fareIdColumn, entity.getFareId(), tagIdColumn, entity.getTagId(), __id3,
                __id3 != 0 ? startDate.getTime() : 0, unitsColumn, entity.getUnits(), statusColumn,
                entity.getStatus(), 0, 0, 0, 0, 0, 0);
        Date expiryDate = entity.getExpiryDate();
        int __id4 = expiryDate != null ? expiryDateColumn : 0;
        Date purchaseDate = entity.getPurchaseDate();
        int __id5 = purchaseDate != null ? purchaseDateColumn : 0;
        // The closing call's long slots hold the expiry and purchase dates. getId() is the key, so
        // an unsaved ticket with id 0 gets a newly assigned one.
        long __assignedId = collect004000(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                __id4, __id4 != 0 ? expiryDate.getTime() : 0, __id5, __id5 != 0 ? purchaseDate.getTime() : 0, 0,
                0, 0, 0);
        // Without this setId the in-memory ticket would keep id 0, and a later put would create
        // another record.
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements io.objectbox.internal.CursorFactory<Ticket> {
        @Override
        public Cursor<Ticket> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new TicketCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
