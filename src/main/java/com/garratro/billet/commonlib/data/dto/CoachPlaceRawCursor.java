/*
 * Writes CoachPlaceRaw rows into ObjectBox: number and type in string slots, the coach id in a
 * long slot and the plan position in int slots of one collect call, which carries the key.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link CoachPlaceRaw}. Generated code.
 */
public final class CoachPlaceRawCursor extends Cursor<CoachPlaceRaw> {
    /**
     * Shares the id getter from DashEntityInfo's sibling, CoachPlaceRawEntityInfo, so reading the
     * key works the same in the cursor and in the entity info.
     */
    private static final CoachPlaceRawEntityInfo.CoachPlaceRawIdGetter idGetter = CoachPlaceRawEntityInfo.idGetter;

    /**
     * Column ids are copied once, at class load, from the property ids (2 to 6) that
     * CoachPlaceRawEntityInfo assigns.
     */
    private static final int coachIdColumn = CoachPlaceRawEntityInfo.coachIdProperty.id;
    private static final int numberColumn = CoachPlaceRawEntityInfo.numberProperty.id;
    private static final int typeColumn = CoachPlaceRawEntityInfo.typeProperty.id;
    private static final int xColumn = CoachPlaceRawEntityInfo.xProperty.id;
    private static final int yColumn = CoachPlaceRawEntityInfo.yProperty.id;

    public CoachPlaceRawCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, CoachPlaceRawEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(CoachPlaceRaw entity) {
        return idGetter.getId(entity);
    }

    @Override
    public long put(CoachPlaceRaw entity) {
        String number = entity.number;
        // A null string is sent with property id 0, so ObjectBox leaves that property out of the
        // record; the same applies to type.
        int __id1 = number != null ? numberColumn : 0;
        String type = entity.type;
        int __id2 = type != null ? typeColumn : 0;
        // One call both starts and completes the put: number and type fill two of the string
        // slots, coachId a long slot and x, y two int slots, and every unused slot is padded with
        // 0 or null. entity.id goes in as the key because ids are assignable, so a server id is
        // kept as given.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __id1, number, __id2, type, 0, null, 0, null,
                coachIdColumn, entity.coachId, 0, 0, 0, 0,
                xColumn, entity.x, yColumn, entity.y, 0, 0,
                0, 0, 0, 0);
        // The key the store used is written back, so the entity and the row share one id.
        entity.id = __assignedId;
        return __assignedId;
    }

    /**
     * CoachPlaceRawEntityInfo hands this factory to ObjectBox, which calls it whenever it needs a
     * cursor for this entity in a transaction.
     */
    static final class Factory implements io.objectbox.internal.CursorFactory<CoachPlaceRaw> {
        @Override
        public Cursor<CoachPlaceRaw> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new CoachPlaceRawCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
