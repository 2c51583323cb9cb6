/*
 * Writes DummyMerchant rows into ObjectBox.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link DummyMerchant}. Generated code.
 */
public final class DummyMerchantCursor extends Cursor<DummyMerchant> {
    /**
     * Shared id reader from the entity info, used by getId below.
     */
    private static final DummyMerchantEntityInfo.DummyMerchantIdGetter idGetter = DummyMerchantEntityInfo.idGetter;

    /**
     * Column id 2, taken from nameProperty so the cursor follows the entity info's mapping.
     */
    private static final int nameColumn = DummyMerchantEntityInfo.nameProperty.id;

    public DummyMerchantCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DummyMerchantEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(DummyMerchant entity) {
        return idGetter.getId(entity);
    }

    @Override
    public long put(DummyMerchant entity) {
        // DummyMerchant has no relations, so no targets are put first and no store is attached to
        // the object.
        String name = entity.name;
        // A column id of 0 leaves the slot unused, so a null name is not written.
        int __id_name = name != null ? nameColumn : 0;
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id_name, name, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // A new object arrives with id 0 and leaves with the id the store assigned, so putting it
        // again updates the same row.
        entity.id = __assignedId;
        return __assignedId;
    }

    /**
     * The cursor factory that ObjectBox reaches through DummyMerchantEntityInfo.cursorFactory.
     */
    static final class Factory implements io.objectbox.internal.CursorFactory<DummyMerchant> {
        @Override
        public Cursor<DummyMerchant> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DummyMerchantCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
