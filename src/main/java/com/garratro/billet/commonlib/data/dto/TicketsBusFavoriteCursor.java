/*
 * Writes TicketsBusFavorite entities into the ObjectBox store in one native collect call. Column
 * ids are taken once from TicketsBusFavoriteEntityInfo. The three nullable strings are left out
 * with a property id of 0 when null, and the returned key is written back through setId.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link TicketsBusFavorite}. Generated code.
 */
public final class TicketsBusFavoriteCursor extends Cursor<TicketsBusFavorite> {
    private static final TicketsBusFavoriteEntityInfo.TicketsBusFavoriteIdGetter factory = TicketsBusFavoriteEntityInfo.idGetter;

    /**
     * The constant names differ from the properties they hold: nameColumn is the departure name,
     * labelColumn the destination name, noteColumn the coach class and busIdColumn the use count.
     */
    private static final int nameColumn = TicketsBusFavoriteEntityInfo.departureNameProperty.id;
    private static final int labelColumn = TicketsBusFavoriteEntityInfo.destinationNameProperty.id;
    private static final int noteColumn = TicketsBusFavoriteEntityInfo.coachClassProperty.id;
    private static final int busIdColumn = TicketsBusFavoriteEntityInfo.useCountProperty.id;

    public TicketsBusFavoriteCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, TicketsBusFavoriteEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(TicketsBusFavorite entity) {
        return factory.getId(entity);
    }

    /**
     * Puts the given TicketsBusFavorite in the database and returns its id.
     */
    @Override
    public long put(TicketsBusFavorite entity) {
        // These locals hold the departure and destination names returned by the getters.
        String routeDeparturePointId = entity.getDepartureName();
        int __id1 = routeDeparturePointId != null ? nameColumn : 0;
        String routeDestinationDeparturePointId = entity.getDestinationName();
        int __id2 = routeDestinationDeparturePointId != null ? labelColumn : 0;
        String coachClass = entity.getCoachClass();
        int __id3 = coachClass != null ? noteColumn : 0;
        // Combining PUT_FLAG_FIRST and PUT_FLAG_COMPLETE makes this the only call. Three string
        // slots are used, useCount takes the first long slot and every other slot is 0. getId() is
        // the key, with 0 meaning a new record.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id1, routeDeparturePointId, __id2, routeDestinationDeparturePointId, __id3, coachClass, 0, null,
                busIdColumn, entity.getUseCount(), 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0);
        // The assigned key goes back onto the entity so a later put of it targets the same record.
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements io.objectbox.internal.CursorFactory<TicketsBusFavorite> {
        @Override
        public Cursor<TicketsBusFavorite> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new TicketsBusFavoriteCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
