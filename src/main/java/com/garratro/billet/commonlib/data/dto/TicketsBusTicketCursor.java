/*
 * Writes TicketsBusTicket rows into ObjectBox through the entity getters, over several collect
 * calls. Dates travel as epoch milliseconds, and the key returned by the last call is set back
 * through setId.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link TicketsBusTicket}. Generated code.
 */
public final class TicketsBusTicketCursor extends Cursor<TicketsBusTicket> {
    /**
     * Shared static key reader taken from the entity info; getId delegates to it.
     */
    private static final TicketsBusTicketEntityInfo.TicketsBusTicketIdGetter idGetter = TicketsBusTicketEntityInfo.idGetter;

    /**
     * Property ids are copied once at class load; put sends each one as the tag of its value, and
     * sends 0 instead when the value is null.
     */
    private static final int departureNameColumn = TicketsBusTicketEntityInfo.departureNameProperty.id;
    private static final int destinationNameColumn = TicketsBusTicketEntityInfo.destinationNameProperty.id;
    private static final int amountColumn = TicketsBusTicketEntityInfo.amountProperty.id;
    private static final int currencyColumn = TicketsBusTicketEntityInfo.currencyProperty.id;
    private static final int departureDateColumn = TicketsBusTicketEntityInfo.departureDateProperty.id;
    private static final int destinationDateColumn = TicketsBusTicketEntityInfo.destinationDateProperty.id;
    private static final int coachClassColumn = TicketsBusTicketEntityInfo.coachClassProperty.id;
    private static final int seatClassColumn = TicketsBusTicketEntityInfo.seatClassProperty.id;
    private static final int purchaseDateColumn = TicketsBusTicketEntityInfo.purchaseDateProperty.id;
    private static final int returnedColumn = TicketsBusTicketEntityInfo.returnedProperty.id;
    private static final int personNameFullColumn = TicketsBusTicketEntityInfo.personNameFullProperty.id;
    private static final int personIdAndNumberColumn = TicketsBusTicketEntityInfo.personIdAndNumberProperty.id;
    private static final int ticketNumberColumn = TicketsBusTicketEntityInfo.ticketNumberProperty.id;
    private static final int busNumberColumn = TicketsBusTicketEntityInfo.busNumberProperty.id;
    private static final int seatNumberColumn = TicketsBusTicketEntityInfo.seatNumberProperty.id;
    private static final int departureDelayColumn = TicketsBusTicketEntityInfo.departureDelayProperty.id;
    private static final int arrivalDelayColumn = TicketsBusTicketEntityInfo.arrivalDelayProperty.id;

    public TicketsBusTicketCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, TicketsBusTicketEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(TicketsBusTicket entity) {
        return idGetter.getId(entity);
    }

    /**
     * Puts the given TicketsBusTicket in the database and returns its id. A null value is sent with
     * property id 0 and so is left out of the record; only the last collect call carries the key
     * and stores the record.
     */
    @Override
    public long put(TicketsBusTicket entity) {
        // Each object field is read once into a local next to its tag, so the getter runs once and
        // the tag and value agree; amount and returned are primitives and are read straight into
        // the last call.
        String __v1 = entity.getDepartureName();
        int __id1 = __v1 != null ? departureNameColumn : 0;
        String __v2 = entity.getDestinationName();
        int __id2 = __v2 != null ? destinationNameColumn : 0;
        String __v4 = entity.getCurrency();
        int __id4 = __v4 != null ? currencyColumn : 0;
        // Dates stay Date objects here; the conversion to milliseconds waits for the final call,
        // where a 0 tag stands for null.
        java.util.Date __v5 = entity.getDepartureDate();
        int __id5 = __v5 != null ? departureDateColumn : 0;
        java.util.Date __v6 = entity.getDestinationDate();
        int __id6 = __v6 != null ? destinationDateColumn : 0;
        String __v7 = entity.getCoachClass();
        int __id7 = __v7 != null ? coachClassColumn : 0;
        String __v8 = entity.getSeatClass();
        int __id8 = __v8 != null ? seatClassColumn : 0;
        java.util.Date __v9 = entity.getPurchaseDate();
        int __id9 = __v9 != null ? purchaseDateColumn : 0;
        String __v11 = entity.getPersonNameFull();
        int __id11 = __v11 != null ? personNameFullColumn : 0;
        String __v12 = entity.getPersonIdAndNumber();
        int __id12 = __v12 != null ? personIdAndNumberColumn : 0;
        String __v13 = entity.getTicketNumber();
        int __id13 = __v13 != null ? ticketNumberColumn : 0;
        String __v14 = entity.getBusNumber();
        int __id14 = __v14 != null ? busNumberColumn : 0;
        String __v15 = entity.getSeatNumber();
        int __id15 = __v15 != null ? seatNumberColumn : 0;
        // The twelve strings are spread four, four and two over the three calls; this first one is
        // flagged PUT_FLAG_FIRST.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, __v1, __id2, __v2, __id4, __v4, __id7, __v7);
        // The middle call has flag 0 and carries the next four strings; each tag must stay beside
        // its own value, since a swapped pair writes a value under the wrong property.
        collect400000(cursor, 0, 0,
                __id8, __v8, __id11, __v11, __id12, __v12, __id13, __v13);
        // getTime() runs only when the tag is nonzero, so a null date is never dereferenced; a
        // date one second after the epoch goes as 1000. Unused string and number slots are padded
        // with 0 tags. The key is entity.getId(), so a put of a ticket that is already stored
        // passes its existing key.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                __id14, __v14, __id15, __v15, 0, null, 0, null,
                __id5, __id5 != 0 ? __v5.getTime() : 0, __id6, __id6 != 0 ? __v6.getTime() : 0, __id9, __id9 != 0 ? __v9.getTime() : 0, returnedColumn, entity.isReturned() ? 1 : 0,
                departureDelayColumn, entity.getDepartureDelay(), arrivalDelayColumn, entity.getArrivalDelay(), 0, 0, amountColumn, entity.getAmount());
        // Writing the key back means a second put of the same object reuses that key instead of
        // passing 0 again.
        entity.setId(__assignedId);
        return __assignedId;
    }

    /**
     * Builds one ticket cursor per call, bound to the transaction and the native handle passed in.
     */
    static final class TicketsBusTicketCursorFactory implements io.objectbox.internal.CursorFactory<TicketsBusTicket> {
        @Override
        public Cursor<TicketsBusTicket> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new TicketsBusTicketCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
