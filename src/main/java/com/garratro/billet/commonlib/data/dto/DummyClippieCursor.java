/*
 * Writes DummyClippie rows into ObjectBox; related objects not yet stored are put first, and the backlinked lists are applied after the row.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link DummyClippie}. Generated code.
 */
public final class DummyClippieCursor extends Cursor<DummyClippie> {
    /**
     * Shared id reader taken from the entity info; getId below delegates to it, so the cursor and
     * the entity info read the same public id field.
     */
    private static final DummyClippieEntityInfo.DummyClippieIdGetter idGetter = DummyClippieEntityInfo.idGetter;

    /**
     * Column ids for the native put come from the entity info: 2 for name and 3 for busId.
     * Deriving them from the Property objects keeps the cursor in step with that mapping.
     */
    private static final int nameColumn = DummyClippieEntityInfo.nameProperty.id;
    private static final int busIdColumn = DummyClippieEntityInfo.busIdProperty.id;

    public DummyClippieCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DummyClippieEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(DummyClippie entity) {
        return idGetter.getId(entity);
    }

    /**
     * Hands the saved object the store, so its bus relation can later load the DummyBus through
     * it.
     */
    private void attachEntity(DummyClippie entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    @Override
    public long put(DummyClippie entity) {
        // A bus object set on the relation but not yet stored has no id to write. It is put first
        // through a DummyBus cursor, and the finally closes that cursor even when the put throws.
        // This way getTargetId below returns the bus's new id.
        if (entity.bus.internalRequiresPutTarget()) {
            Cursor<DummyBus> targetCursor = getRelationTargetCursor(DummyBus.class);
            try {
                entity.bus.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }
        String name = entity.name;
        // A column id of 0 marks the slot as unused, so a null name is simply not written.
        int __id_name = name != null ? nameColumn : 0;
        // One call, flagged both first and complete, writes the whole row. It returns the id the
        // row was stored under.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id_name, name, 0, null, 0, null, 0, null, busIdColumn, entity.bus.getTargetId(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // An object with id 0 comes back with a fresh id. Writing it into the object makes a later
        // put update the same row instead of adding one.
        entity.id = __assignedId;
        attachEntity(entity);
        return __assignedId;
    }

    /**
     * ObjectBox builds the cursors for this entity through this factory, which it reaches via
     * DummyClippieEntityInfo.cursorFactory.
     */
    static final class Factory implements io.objectbox.internal.CursorFactory<DummyClippie> {
        @Override
        public Cursor<DummyClippie> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DummyClippieCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
