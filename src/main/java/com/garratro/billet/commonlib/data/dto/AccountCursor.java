/*
 * Writes Account rows into ObjectBox through the account getters in one collect call that both
 * starts and completes the put; the returned key is set back through setId.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link Account}. Generated code.
 */
public final class AccountCursor extends Cursor<Account> {
    private static final AccountFields.IdGetter idGetter = AccountFields.idGetter;

    private static final int nameColumn = AccountFields.nameProperty.id;
    private static final int numberColumn = AccountFields.numberProperty.id;
    private static final int currencyColumn = AccountFields.currencyProperty.id;
    private static final int balanceColumn = AccountFields.balanceProperty.id;
    private static final int statusColumn = AccountFields.statusProperty.id;
    private static final int activeColumn = AccountFields.activeProperty.id;

    public AccountCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, AccountFields.instance, boxStore);
    }

    @Override
    public long getId(Account entity) {
        return idGetter.getId(entity);
    }

    /**
     * Puts the given Account in the database and returns its id. A null value is sent with
     * property id 0 and so is left out of the record; only the last collect call carries the key
     * and stores the record.
     */
    @Override
    public long put(Account entity) {
        String __v1 = entity.getName();
        int __id1 = __v1 != null ? nameColumn : 0;
        String __v2 = entity.getNumber();
        int __id2 = __v2 != null ? numberColumn : 0;
        String __v3 = entity.getCurrency();
        int __id3 = __v3 != null ? currencyColumn : 0;
        String __v5 = entity.getStatus();
        int __id5 = __v5 != null ? statusColumn : 0;
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, __v1, __id2, __v2, __id3, __v3, __id5, __v5);
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null,
                0, 0, 0, 0, 0, 0, activeColumn, entity.isActive() ? 1 : 0,
                0, 0, 0, 0, 0, 0, balanceColumn, entity.getBalance());
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements io.objectbox.internal.CursorFactory<Account> {
        @Override
        public Cursor<Account> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new AccountCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
