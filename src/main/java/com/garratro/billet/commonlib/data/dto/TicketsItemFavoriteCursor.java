/*
 * Writes TicketsItemFavorite rows into ObjectBox through the entity getters. The six strings take
 * two collect calls; the use counter rides with the key in the last one, whose returned key is set
 * back through setId.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link TicketsItemFavorite}. Generated code.
 */
public final class TicketsItemFavoriteCursor extends Cursor<TicketsItemFavorite> {
    private static final TicketsItemFavoriteEntityInfo.IdGetter idGetter = TicketsItemFavoriteEntityInfo.idGetter;

    private static final int departureNameColumn = TicketsItemFavoriteEntityInfo.departureNameProperty.id;
    private static final int destinationNameColumn = TicketsItemFavoriteEntityInfo.destinationNameProperty.id;
    private static final int coachClassColumn = TicketsItemFavoriteEntityInfo.coachClassProperty.id;
    private static final int trainTypeColumn = TicketsItemFavoriteEntityInfo.trainTypeProperty.id;
    private static final int profileColumn = TicketsItemFavoriteEntityInfo.profileProperty.id;
    private static final int seatClassColumn = TicketsItemFavoriteEntityInfo.seatClassProperty.id;
    private static final int useCountColumn = TicketsItemFavoriteEntityInfo.useCountProperty.id;

    public TicketsItemFavoriteCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, TicketsItemFavoriteEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(TicketsItemFavorite entity) {
        return idGetter.getId(entity);
    }

    /**
     * Puts the given TicketsItemFavorite in the database and returns its id. A null value is sent with
     * property id 0 and so is left out of the record; only the last collect call carries the key
     * and stores the record.
     */
    @Override
    public long put(TicketsItemFavorite entity) {
        String __v1 = entity.getDepartureStation();
        int __id1 = __v1 != null ? departureNameColumn : 0;
        String __v2 = entity.getDestinationStation();
        int __id2 = __v2 != null ? destinationNameColumn : 0;
        String __v3 = entity.getCoach();
        int __id3 = __v3 != null ? coachClassColumn : 0;
        String __v4 = entity.getTrain();
        int __id4 = __v4 != null ? trainTypeColumn : 0;
        String __v5 = entity.getProfile();
        int __id5 = __v5 != null ? profileColumn : 0;
        String __v6 = entity.getSeat();
        int __id6 = __v6 != null ? seatClassColumn : 0;
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, __v1, __id2, __v2, __id3, __v3, __id4, __v4);
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                __id5, __v5, __id6, __v6, 0, null, 0, null,
                0, 0, 0, 0, 0, 0, useCountColumn, entity.getUseCount(),
                0, 0, 0, 0, 0, 0, 0, 0);
        entity.setId(__assignedId);
        return __assignedId;
    }

    static final class Factory implements io.objectbox.internal.CursorFactory<TicketsItemFavorite> {
        @Override
        public Cursor<TicketsItemFavorite> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new TicketsItemFavoriteCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
