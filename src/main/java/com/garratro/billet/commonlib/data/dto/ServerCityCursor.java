/*
 * Writes ServerCity rows into ObjectBox: the name fills one string slot of a collect400000 call,
 * which also carries the key, and the returned key is set back on the entity.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link ServerCity}. Generated code.
 */
public final class ServerCityCursor extends Cursor<ServerCity> {
    private static final ServerCity_.ServerCityIdGetter idGetter = ServerCity_.idGetter;

    private static final int nameEnColumn = ServerCity_.nameEn.id;

    public ServerCityCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ServerCity_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(ServerCity entity) {
        return idGetter.getId(entity);
    }

    @Override
    public long put(ServerCity entity) {
        String nameEn = entity.nameEn;
        int __id1 = nameEn != null ? nameEnColumn : 0;
        long __assignedId = collect400000(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id1, nameEn, 0, null, 0, null, 0, null);
        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements io.objectbox.internal.CursorFactory<ServerCity> {
        @Override
        public Cursor<ServerCity> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new ServerCityCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
