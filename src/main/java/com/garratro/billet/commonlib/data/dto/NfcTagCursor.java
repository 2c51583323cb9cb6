/*
 * Writes NfcTag rows into ObjectBox through the tag getters, since its fields are private. The
 * strings are spread over several collect calls; the last one carries the id and the two block
 * flags and returns the key, which is set back through setId.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link NfcTag}. Generated code.
 */
public final class NfcTagCursor extends Cursor<NfcTag> {
    private static final NfcTagEntityInfo.NfcTagIdGetter idGetter = NfcTagEntityInfo.idGetter;

    private static final int uidColumn = NfcTagEntityInfo.uidProperty.id;
    private static final int nameColumn = NfcTagEntityInfo.nameProperty.id;
    private static final int accountIdColumn = NfcTagEntityInfo.accountIdProperty.id;
    private static final int typeColumn = NfcTagEntityInfo.typeProperty.id;
    private static final int aliasColumn = NfcTagEntityInfo.aliasProperty.id;
    private static final int codeColumn = NfcTagEntityInfo.codeProperty.id;
    private static final int systemBlockedColumn = NfcTagEntityInfo.systemBlockedProperty.id;
    private static final int userBlockedColumn = NfcTagEntityInfo.userBlockedProperty.id;
    private static final int dataColumn = NfcTagEntityInfo.dataProperty.id;
    private static final int keyHashColumn = NfcTagEntityInfo.keyHashProperty.id;

    public NfcTagCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, NfcTagEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(NfcTag entity) {
        return idGetter.getId(entity);
    }

    /**
     * Puts the given NfcTag in the database and returns its id. A null value is sent with
     * property id 0 and so is left out of the record; only the last collect call carries the key
     * and stores the record.
     */
    @Override
    public long put(NfcTag entity) {
        String __v1 = entity.getUid();
        int __id1 = __v1 != null ? uidColumn : 0;
        String __v2 = entity.getName();
        int __id2 = __v2 != null ? nameColumn : 0;
        String __v4 = entity.getType();
        int __id4 = __v4 != null ? typeColumn : 0;
        String __v5 = entity.getAlias();
        int __id5 = __v5 != null ? aliasColumn : 0;
        String __v6 = entity.getCode();
        int __id6 = __v6 != null ? codeColumn : 0;
        String __v9 = entity.getData();
        int __id9 = __v9 != null ? dataColumn : 0;
        String __v10 = entity.getKeyHash();
        int __id10 = __v10 != null ? keyHashColumn : 0;
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, __v1, __id2, __v2, __id4, __v4, __id5, __v5);
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                __id6, __v6, __id9, __v9, __id10, __v10, 0, null,
                accountIdColumn, entity.getAccountId(), 0, 0, 0, 0, systemBlockedColumn, entity.isSystemBlocked() ? 1 : 0,
                userBlockedColumn, entity.isUserBlocked() ? 1 : 0, 0, 0, 0, 0, 0, 0);
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class NfcTagCursorFactory implements io.objectbox.internal.CursorFactory<NfcTag> {
        @Override
        public Cursor<NfcTag> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new NfcTagCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
