/*
 * Writes ExternalParameter rows into ObjectBox. The localization map is turned into bytes by this
 * cursor's own StringMapConverter, and the key returned by the last collect call goes back into
 * localId.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.converter.StringMapConverter;
import java.util.Map;

/**
 * Cursor implementation for {@link ExternalParameter}. Generated code.
 */
public final class ExternalParameterCursor extends Cursor<ExternalParameter> {
    private final StringMapConverter localizationConverter = new StringMapConverter();
    private static final ExternalParameterEntityInfo.ExternalParameterIdGetter idGetter = ExternalParameterEntityInfo.idGetter;

    private static final int serverIdColumn = ExternalParameterEntityInfo.serverIdProperty.id;
    private static final int keyColumn = ExternalParameterEntityInfo.keyProperty.id;
    private static final int valueColumn = ExternalParameterEntityInfo.valueProperty.id;
    private static final int typeColumn = ExternalParameterEntityInfo.typeProperty.id;
    private static final int localizationMapColumn = ExternalParameterEntityInfo.localizationMapProperty.id;

    public ExternalParameterCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ExternalParameterEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(ExternalParameter entity) {
        return idGetter.getId(entity);
    }

    /**
     * Puts the given ExternalParameter in the database and returns its id. A null value is sent with
     * property id 0 and so is left out of the record; only the last collect call carries the key
     * and stores the record.
     */
    @Override
    public long put(ExternalParameter entity) {
        String __v1 = entity.serverId;
        int __id1 = __v1 != null ? serverIdColumn : 0;
        String __v2 = entity.key;
        int __id2 = __v2 != null ? keyColumn : 0;
        String __v3 = entity.value;
        int __id3 = __v3 != null ? valueColumn : 0;
        String __v4 = entity.type;
        int __id4 = __v4 != null ? typeColumn : 0;
        Map<String, String> __v5 = entity.localizationMap;
        int __id5 = __v5 != null ? localizationMapColumn : 0;
        collect430000(cursor, 0, PUT_FLAG_FIRST,
                __id1, __v1, __id2, __v2, __id3, __v3, __id4, __v4,
                __id5, __id5 != 0 ? localizationConverter.convertToDatabaseValue(__v5) : null, 0, null, 0, null);
        long __assignedId = collect313311(cursor, entity.localId, PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0);
        entity.localId = __assignedId;
        return __assignedId;
    }

    static final class Factory implements io.objectbox.internal.CursorFactory<ExternalParameter> {
        @Override
        public Cursor<ExternalParameter> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new ExternalParameterCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
