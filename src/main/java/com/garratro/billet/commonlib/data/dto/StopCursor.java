/*
 * Writes Stop entities into the ObjectBox store by flattening their fields into the library's
 * collect calls. Column ids are read once from StopEntityInfo. The nullable description and
 * localization map are sent only when present, and a StringMapConverter turns the map into bytes.
 * The Factory lets the store build one cursor per transaction. A put is split into two native
 * calls: the first opens the record, and the second closes it and returns the id that is written
 * back into internalId.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.converter.StringMapConverter;

import java.util.Map;

/**
 * Cursor implementation for {@link Stop}. Generated code.
 */
public final class StopCursor extends Cursor<Stop> {
    /**
     * Instance field, so each cursor owns its own converter for the localization map.
     */
    private final StringMapConverter localizationConverter = new StringMapConverter();
    private static final StopEntityInfo.StopIdGetter factory = StopEntityInfo.idGetter;

    private static final int routeIdColumn = StopEntityInfo.routeIdProperty.id;
    private static final int latColumn = StopEntityInfo.latProperty.id;
    private static final int lngColumn = StopEntityInfo.lngProperty.id;
    private static final int serverIdColumn = StopEntityInfo.serverIdProperty.id;
    private static final int descriptionColumn = StopEntityInfo.descriptionProperty.id;
    private static final int routePointIdColumn = StopEntityInfo.routePointIdProperty.id;
    private static final int seqnoColumn = StopEntityInfo.seqnoProperty.id;
    private static final int distanceToNextColumn = StopEntityInfo.distanceToNextProperty.id;
    private static final int localizationMapColumn = StopEntityInfo.localizationMapProperty.id;

    public StopCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, StopEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(Stop entity) {
        return factory.getId(entity);
    }

    /**
     * Puts the given Stop in the database and returns its id.
     */
    @Override
    public long put(Stop entity) {
        String description = entity.description;
        // A property id of 0 marks the slot as unused, so a null description is left out of the
        // record.
        int __id5 = description != null ? descriptionColumn : 0;
        Map<String, String> localizationMap = entity.localizationMap;
        int __id9 = localizationMap != null ? localizationMapColumn : 0;
        byte[] __localizationMap = __id9 != 0 ? localizationConverter.convertToDatabaseValue(localizationMap) : null;
        // First call of a two-step put, with key 0 and PUT_FLAG_FIRST to open the record. It
        // carries the description and the map bytes, routeId, serverId and routePointId as longs,
        // seqno as an int, and distanceToNext and lat in the float and double slots.
        collect313311(cursor, 0, PUT_FLAG_FIRST,
                __id5, description, 0, null, 0, null,
                __id9, __localizationMap,
                routeIdColumn, entity.routeId, serverIdColumn, entity.serverId,
                routePointIdColumn, entity.routePointId, seqnoColumn, entity.seqno, 0, 0, 0, 0,
                distanceToNextColumn, entity.distanceToNext, latColumn, entity.lat);
        // This signature has a single double slot, already used by lat, so lng needs this second
        // call. PUT_FLAG_COMPLETE ends the put with the entity's internalId as key, where 0 asks
        // the store for a new id.
        long __assignedId = collect313311(cursor, entity.internalId, PUT_FLAG_COMPLETE, 0, null, 0, null,
                0, null, 0, null, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, lngColumn, entity.lng);
        // Storing the returned id back on the entity makes a later put of the same object target
        // the same record.
        entity.internalId = __assignedId;
        return __assignedId;
    }

    static final class Factory implements io.objectbox.internal.CursorFactory<Stop> {
        @Override
        public Cursor<Stop> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new StopCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
