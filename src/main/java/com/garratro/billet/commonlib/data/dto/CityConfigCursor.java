/*
 * Writes CityConfig rows into ObjectBox: the four strings fill the string slots of one
 * collect400000 call, which also carries the key, and the returned key is set back on the entity.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link CityConfig}. Generated code.
 */
public final class CityConfigCursor extends Cursor<CityConfig> {
    private static final CityConfigEntityInfo.CityConfigIdGetter idGetter = CityConfigEntityInfo.idGetter;

    private static final int countryCodeColumn = CityConfigEntityInfo.countryCodeProperty.id;
    private static final int cityNameEnColumn = CityConfigEntityInfo.cityNameEnProperty.id;
    private static final int cityNameSelectColumn = CityConfigEntityInfo.cityNameSelectProperty.id;
    private static final int configJsonColumn = CityConfigEntityInfo.configJsonProperty.id;

    public CityConfigCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, CityConfigEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(CityConfig entity) {
        return idGetter.getId(entity);
    }

    /**
     * Puts the given CityConfig in the database and returns its id. A null string is sent with
     * property id 0 and so is left out of the record.
     */
    @Override
    public long put(CityConfig entity) {
        String countryCode = entity.countryCode;
        int __id1 = countryCode != null ? countryCodeColumn : 0;
        String cityNameEn = entity.cityNameEn;
        int __id2 = cityNameEn != null ? cityNameEnColumn : 0;
        String cityNameSelect = entity.cityNameSelect;
        int __id3 = cityNameSelect != null ? cityNameSelectColumn : 0;
        String configJson = entity.configJson;
        int __id4 = configJson != null ? configJsonColumn : 0;
        long __assignedId = collect400000(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id1, countryCode, __id2, cityNameEn, __id3, cityNameSelect, __id4, configJson);
        entity.id = __assignedId;
        return __assignedId;
    }

    static final class Factory implements io.objectbox.internal.CursorFactory<CityConfig> {
        @Override
        public Cursor<CityConfig> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new CityConfigCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
