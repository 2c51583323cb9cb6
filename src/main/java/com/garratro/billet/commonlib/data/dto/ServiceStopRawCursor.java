/*
 * Writes ServiceStopRaw rows into ObjectBox: name and short name in string slots of one collect
 * call, which carries the key.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link ServiceStopRaw}. Generated code.
 */
public final class ServiceStopRawCursor extends Cursor<ServiceStopRaw> {
    /**
     * Taken from ServiceStopRawEntityInfo, whose getter reads the id field.
     */
    private static final ServiceStopRawEntityInfo.ServiceStopRawIdGetter idGetter = ServiceStopRawEntityInfo.idGetter;

    /**
     * Model ids 2 and 3, from nameProperty and shortNameProperty.
     */
    private static final int nameColumn = ServiceStopRawEntityInfo.nameProperty.id;
    private static final int shortNameColumn = ServiceStopRawEntityInfo.shortNameProperty.id;

    public ServiceStopRawCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ServiceStopRawEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(ServiceStopRaw entity) {
        return idGetter.getId(entity);
    }

    @Override
    public long put(ServiceStopRaw entity) {
        String name = entity.name;
        // A null name is passed with column id 0 so its slot stays empty; shortName works the same
        // way, and either can be null on its own.
        int __id1 = name != null ? nameColumn : 0;
        String shortName = entity.shortName;
        int __id2 = shortName != null ? shortNameColumn : 0;
        // Both strings take the first two string slots; the entity has no number columns, so every
        // other slot is 0. entity.id is passed as given, since ServiceStopRaw's id is assignable.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id1, name, __id2, shortName, 0, null, 0, null,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0);
        // The key the call returns is written back onto the entity and returned.
        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements io.objectbox.internal.CursorFactory<ServiceStopRaw> {
        @Override
        public Cursor<ServiceStopRaw> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new ServiceStopRawCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
