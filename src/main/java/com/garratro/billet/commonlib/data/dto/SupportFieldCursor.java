/*
 * Writes SupportField entities into the ObjectBox store in a single native collect call. Column
 * ids are read once from SupportFieldEntityInfo. The id and name strings are sent as they are,
 * while two StringMapConverter instances turn the params and localization maps into byte arrays.
 * Any null field is sent with a property id of 0 so it is left out of the record.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.converter.StringMapConverter;

import java.util.Map;

/**
 * Cursor implementation for {@link SupportField}. Generated code.
 */
public final class SupportFieldCursor extends Cursor<SupportField> {
    /**
     * One converter per map column, each owned by this cursor instance.
     */
    private final StringMapConverter paramsConverter = new StringMapConverter();

    private final StringMapConverter localizationConverter = new StringMapConverter();
    private static final SupportFieldEntityInfo.SupportFieldIdGetter factory = SupportFieldEntityInfo.idGetter;

    private static final int idColumn = SupportFieldEntityInfo.idProperty.id;
    private static final int nameColumn = SupportFieldEntityInfo.nameProperty.id;
    private static final int paramsColumn = SupportFieldEntityInfo.paramsProperty.id;
    private static final int localizationMapColumn = SupportFieldEntityInfo.localizationMapProperty.id;

    public SupportFieldCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, SupportFieldEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(SupportField entity) {
        return factory.getId(entity);
    }

    /**
     * Puts the given SupportField in the database and returns its id.
     */
    @Override
    public long put(SupportField entity) {
        String id = entity.id;
        int __id1 = id != null ? idColumn : 0;
        String name = entity.name;
        int __id2 = name != null ? nameColumn : 0;
        Map<String, String> params = entity.params;
        int __id3 = params != null ? paramsColumn : 0;
        // Conversion runs only for a non-null map; a null map stays null and its id stays 0.
        byte[] __params = __id3 != 0 ? paramsConverter.convertToDatabaseValue(params) : null;
        Map<String, String> localizationMap = entity.localizationMap;
        int __id4 = localizationMap != null ? localizationMapColumn : 0;
        byte[] __localizationMap = __id4 != 0 ? localizationConverter.convertToDatabaseValue(localizationMap) : null;
        // All fields fit in one call, so PUT_FLAG_FIRST and PUT_FLAG_COMPLETE are combined. id and
        // name fill two of the four string slots, and the two maps fill two of the three
        // byte-array slots. internalId is the key, with 0 meaning a new record.
        long __assignedId = collect430000(cursor, entity.internalId, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id1, id, __id2, name, 0, null, 0, null, __id3, __params,
                __id4, __localizationMap, 0, null);
        // The returned key goes to internalId, not to the string id column.
        entity.internalId = __assignedId;
        return __assignedId;
    }

    static final class Factory implements io.objectbox.internal.CursorFactory<SupportField> {
        @Override
        public Cursor<SupportField> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new SupportFieldCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
