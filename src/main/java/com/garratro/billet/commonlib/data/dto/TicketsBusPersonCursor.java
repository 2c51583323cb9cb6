/*
 * Writes TicketsBusPerson rows into ObjectBox through the entity getters. The ten strings fill the
 * string slots of several collect calls, and the ownership flag rides with the key in the last
 * one.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link TicketsBusPerson}. Generated code.
 */
public final class TicketsBusPersonCursor extends Cursor<TicketsBusPerson> {
    private static final TicketsBusPersonEntityInfo.TicketsBusPersonIdGetter idGetter = TicketsBusPersonEntityInfo.idGetter;

    private static final int nameFirstColumn = TicketsBusPersonEntityInfo.nameFirstProperty.id;
    private static final int nameMiddleColumn = TicketsBusPersonEntityInfo.nameMiddleProperty.id;
    private static final int nameLastColumn = TicketsBusPersonEntityInfo.nameLastProperty.id;
    private static final int genderColumn = TicketsBusPersonEntityInfo.genderProperty.id;
    private static final int idTypeColumn = TicketsBusPersonEntityInfo.idTypeProperty.id;
    private static final int idNumberColumn = TicketsBusPersonEntityInfo.idNumberProperty.id;
    private static final int phoneMobileColumn = TicketsBusPersonEntityInfo.phoneMobileProperty.id;
    private static final int emailColumn = TicketsBusPersonEntityInfo.emailProperty.id;
    private static final int addressColumn = TicketsBusPersonEntityInfo.addressProperty.id;
    private static final int birthdayColumn = TicketsBusPersonEntityInfo.birthdayProperty.id;
    private static final int ownerPersonColumn = TicketsBusPersonEntityInfo.ownerPersonProperty.id;

    public TicketsBusPersonCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, TicketsBusPersonEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(TicketsBusPerson entity) {
        return idGetter.getId(entity);
    }

    /**
     * Puts the given TicketsBusPerson in the database and returns its id. A null value is sent with
     * property id 0 and so is left out of the record; only the last collect call carries the key
     * and stores the record.
     */
    @Override
    public long put(TicketsBusPerson entity) {
        String __v1 = entity.getNameFirst();
        int __id1 = __v1 != null ? nameFirstColumn : 0;
        String __v2 = entity.getNameMiddle();
        int __id2 = __v2 != null ? nameMiddleColumn : 0;
        String __v3 = entity.getNameLast();
        int __id3 = __v3 != null ? nameLastColumn : 0;
        String __v4 = entity.getGender();
        int __id4 = __v4 != null ? genderColumn : 0;
        String __v5 = entity.getIdType();
        int __id5 = __v5 != null ? idTypeColumn : 0;
        String __v6 = entity.getIdNumber();
        int __id6 = __v6 != null ? idNumberColumn : 0;
        String __v7 = entity.getPhoneMobile();
        int __id7 = __v7 != null ? phoneMobileColumn : 0;
        String __v8 = entity.getEmail();
        int __id8 = __v8 != null ? emailColumn : 0;
        String __v9 = entity.getAddress();
        int __id9 = __v9 != null ? addressColumn : 0;
        String __v10 = entity.getBirthday();
        int __id10 = __v10 != null ? birthdayColumn : 0;
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, __v1, __id2, __v2, __id3, __v3, __id4, __v4);
        collect400000(cursor, 0, 0,
                __id5, __v5, __id6, __v6, __id7, __v7, __id8, __v8);
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                __id9, __v9, __id10, __v10, 0, null, 0, null,
                0, 0, 0, 0, 0, 0, ownerPersonColumn, entity.isOwnerPerson() ? 1 : 0,
                0, 0, 0, 0, 0, 0, 0, 0);
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class TicketsBusPersonCursorFactory implements io.objectbox.internal.CursorFactory<TicketsBusPerson> {
        @Override
        public Cursor<TicketsBusPerson> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new TicketsBusPersonCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
