/*
 * Writes TrainTicket rows into ObjectBox: the plain strings and the converted nested parts in
 * string slots over three collect calls, the status in an int slot and the amount in a double slot
 * of the last call, which carries the key.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Maps one TrainTicket onto the store's slot calls; the column ids come from
 * TrainTicketEntityInfo, and put writes the key the store assigns back into localId.
 */
public final class TrainTicketCursor extends Cursor<TrainTicket> {
    /**
     * Reads localId, so getId reports the local key and never the server's ticket id.
     */
    private static final TrainTicketEntityInfo.TrainTicketIdGetter idGetter = TrainTicketEntityInfo.idGetter;

    /**
     * One converter per nested field, and each one creates its own Gson on every call; from and to
     * share the converter class but not the instance.
     */
    private final TrainTicket.StationConverter fromConverter = new TrainTicket.StationConverter();
    private final TrainTicket.StationConverter toConverter = new TrainTicket.StationConverter();
    private final TrainTicket.TrainConverter trainConverter = new TrainTicket.TrainConverter();
    private final TrainTicket.CoachConverter coachConverter = new TrainTicket.CoachConverter();
    private final TrainTicket.PlaceConverter seatConverter = new TrainTicket.PlaceConverter();
    private final TrainTicket.PersonConverter personConverter = new TrainTicket.PersonConverter();
    private final TrainTicket.ParamsConverter paramsConverter = new TrainTicket.ParamsConverter();

    /**
     * These are property ids, not ordinals: localId holds id 1 and has no column here, so the ids
     * start at 2.
     */
    private static final int idColumn = TrainTicketEntityInfo.idProperty.id;
    private static final int createdDateColumn = TrainTicketEntityInfo.createdDateProperty.id;
    private static final int actStatusColumn = TrainTicketEntityInfo.actStatusProperty.id;
    private static final int fromColumn = TrainTicketEntityInfo.fromProperty.id;
    private static final int toColumn = TrainTicketEntityInfo.toProperty.id;
    private static final int timeStartColumn = TrainTicketEntityInfo.timeStartProperty.id;
    private static final int timeFinishColumn = TrainTicketEntityInfo.timeFinishProperty.id;
    private static final int trainColumn = TrainTicketEntityInfo.trainProperty.id;
    private static final int coachColumn = TrainTicketEntityInfo.coachProperty.id;
    private static final int seatColumn = TrainTicketEntityInfo.seatProperty.id;
    private static final int personColumn = TrainTicketEntityInfo.personProperty.id;
    private static final int amountColumn = TrainTicketEntityInfo.amountProperty.id;
    private static final int paramsColumn = TrainTicketEntityInfo.paramsProperty.id;

    public TrainTicketCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, TrainTicketEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(TrainTicket entity) {
        return idGetter.getId(entity);
    }

    @Override
    public long put(TrainTicket entity) {
        // Each value is paired with its column id, or with 0 when it is null; a 0 id makes the
        // store skip that slot, so a null field is left out of the record rather than stored as
        // empty.
        String id = entity.id;
        int __id1 = id != null ? idColumn : 0;
        String created = entity.createdDate;
        int __id2 = created != null ? createdDateColumn : 0;
        // The converters return null for a null part, so a ticket without a from station gets id 0
        // here, just as a null string does.
        String from = fromConverter.convertToDatabaseValue(entity.from);
        int __id4 = from != null ? fromColumn : 0;
        String to = toConverter.convertToDatabaseValue(entity.to);
        int __id5 = to != null ? toColumn : 0;
        String start = entity.timeStart;
        int __id6 = start != null ? timeStartColumn : 0;
        String finish = entity.timeFinish;
        int __id7 = finish != null ? timeFinishColumn : 0;
        String train = trainConverter.convertToDatabaseValue(entity.train);
        int __id8 = train != null ? trainColumn : 0;
        String coach = coachConverter.convertToDatabaseValue(entity.coach);
        int __id9 = coach != null ? coachColumn : 0;
        String seat = seatConverter.convertToDatabaseValue(entity.seat);
        int __id10 = seat != null ? seatColumn : 0;
        String person = personConverter.convertToDatabaseValue(entity.person);
        int __id11 = person != null ? personColumn : 0;
        // amount is the only boxed number, and its null check decides whether the double slot is
        // sent at all.
        Double amount = entity.amount;
        int __id12 = amount != null ? amountColumn : 0;
        String params = paramsConverter.convertToDatabaseValue(entity.params);
        int __id13 = params != null ? paramsColumn : 0;
        // PUT_FLAG_FIRST opens the record; the first two calls fill four string slots each with
        // key 0, and only the third call carries the key and completes the record.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, id, __id2, created, __id4, from, __id5, to);
        collect400000(cursor, 0, 0,
                __id6, start, __id7, finish, __id8, train, __id9, coach);
        // Slots of this call are three strings, one byte array, three longs, three ints, one float
        // and one double: seat, person and params take the strings, act_status the first int and
        // amount the double. act_status is always sent with its column, so 0 is stored as 0. For a
        // null amount the call sends id 0 and value 0; the conditional unboxes amount only when
        // its id is set, so it never unboxes null.
        long __assignedId = collect313311(cursor, entity.localId, PUT_FLAG_COMPLETE,
                __id10, seat, __id11, person, __id13, params, 0, null,
                0, 0, 0, 0, 0, 0,
                actStatusColumn, entity.act_status, 0, 0, 0, 0,
                0, 0, __id12, __id12 != 0 ? amount : 0);
        // Keeping the key on the entity lets a later put of the same ticket update that row
        // instead of adding a new one.
        entity.localId = __assignedId;
        return __assignedId;
    }

    /**
     * cursorFactory in TrainTicketEntityInfo holds one of these, and the store uses it to open a
     * cursor for a transaction.
     */
    static final class Factory implements io.objectbox.internal.CursorFactory<TrainTicket> {
        @Override
        public Cursor<TrainTicket> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new TrainTicketCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
