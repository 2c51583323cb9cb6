/*
 * Writes DummyRoute rows into ObjectBox; related objects not yet stored are put first, and the backlinked lists are applied after the row.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link DummyRoute}. Generated code.
 */
public final class DummyRouteCursor extends Cursor<DummyRoute> {
    /**
     * Shared id reader from the entity info; getId delegates to it.
     */
    private static final DummyRouteEntityInfo.DummyRouteIdGetter idGetter = DummyRouteEntityInfo.idGetter;

    /**
     * Column id 2 for name, taken from the entity info.
     */
    private static final int nameColumn = DummyRouteEntityInfo.nameProperty.id;

    public DummyRouteCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, DummyRouteEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(DummyRoute entity) {
        return idGetter.getId(entity);
    }

    /**
     * Gives the saved route its store, so the buses list can load its DummyBus objects through it.
     */
    private void attachEntity(DummyRoute entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    @Override
    public long put(DummyRoute entity) {
        String name = entity.name;
        // A column id of 0 marks the slot unused, so a null name is not written.
        int __id_name = name != null ? nameColumn : 0;
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id_name, name, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // The id the store assigned is written back before the list is applied.
        entity.id = __assignedId;
        attachEntity(entity);
        // This must run after the id is written back. Changes to the buses list are stored in each
        // bus's routeId column (see busesRelation), and a new route only has its id after the put
        // above.
        checkApplyToManyToDb(entity.buses, DummyBus.class);
        return __assignedId;
    }

    /**
     * The cursor factory that ObjectBox reaches through DummyRouteEntityInfo.cursorFactory.
     */
    static final class Factory implements io.objectbox.internal.CursorFactory<DummyRoute> {
        @Override
        public Cursor<DummyRoute> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new DummyRouteCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
