/*
 * Writes AccountLimit rows into ObjectBox in a single collect call that both starts and completes
 * the put. Property ids are read once from AccountLimitEntityInfo, and the returned key is stored
 * back in id.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link AccountLimit}. Generated code.
 */
public final class AccountLimitCursor extends Cursor<AccountLimit> {
    private static final AccountLimitEntityInfo.IdGetter idGetter = AccountLimitEntityInfo.idGetter;

    private static final int accountIdColumn = AccountLimitEntityInfo.accountIdProperty.id;
    private static final int limitColumn = AccountLimitEntityInfo.limitProperty.id;
    private static final int notifiedColumn = AccountLimitEntityInfo.notifiedProperty.id;

    public AccountLimitCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, AccountLimitEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(AccountLimit entity) {
        return idGetter.getId(entity);
    }

    /**
     * Puts the given AccountLimit in the database and returns its id. A null value is sent with
     * property id 0 and so is left out of the record; only the last collect call carries the key
     * and stores the record.
     */
    @Override
    public long put(AccountLimit entity) {
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null,
                accountIdColumn, entity.accountId, 0, 0, 0, 0, notifiedColumn, entity.notified ? 1 : 0,
                0, 0, 0, 0, 0, 0, limitColumn, entity.limit);
        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements io.objectbox.internal.CursorFactory<AccountLimit> {
        @Override
        public Cursor<AccountLimit> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new AccountLimitCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
