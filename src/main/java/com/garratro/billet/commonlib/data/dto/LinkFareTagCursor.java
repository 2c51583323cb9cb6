/*
 * Writes LinkFareTag rows into ObjectBox: the two linked ids go into long slots of one collect
 * call, and the returned key is set back through setId.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link LinkFareTag}. Generated code.
 */
public final class LinkFareTagCursor extends Cursor<LinkFareTag> {
    private static final LinkFareTagEntityInfo.LinkFareTagIdGetter idGetter = LinkFareTagEntityInfo.idGetter;

    private static final int fareIdColumn = LinkFareTagEntityInfo.fareIdProperty.id;
    private static final int tagIdColumn = LinkFareTagEntityInfo.tagIdProperty.id;

    public LinkFareTagCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, LinkFareTagEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(LinkFareTag entity) {
        return idGetter.getId(entity);
    }

    /**
     * Puts the given LinkFareTag in the database and returns its id. A null value is sent with
     * property id 0 and so is left out of the record; only the last collect call carries the key
     * and stores the record.
     */
    @Override
    public long put(LinkFareTag entity) {
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null,
                fareIdColumn, entity.getFareId(), tagIdColumn, entity.getTagId(), 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0);
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements io.objectbox.internal.CursorFactory<LinkFareTag> {
        @Override
        public Cursor<LinkFareTag> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new LinkFareTagCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
