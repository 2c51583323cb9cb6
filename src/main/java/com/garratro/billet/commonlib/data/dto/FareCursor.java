/*
 * Writes Fare rows into ObjectBox over several collect calls: strings first, then the dates,
 * numbers and flags. Dates travel as epoch milliseconds, and the key returned by the last call is
 * set back through setId.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Cursor implementation for {@link Fare}. Generated code.
 */
public final class FareCursor extends Cursor<Fare> {
    /**
     * Supplies the entity's key for getId, taken from FareEntityInfo.
     */
    private static final FareEntityInfo.FareIdGetter idGetter = FareEntityInfo.idGetter;

    /**
     * Each column holds a property id from FareEntityInfo, and put passes it next to its value so
     * the store knows which property the value fills; an id of 0 in a slot means nothing is
     * written there.
     */
    private static final int nameColumn = FareEntityInfo.nameProperty.id;
    private static final int shortNameColumn = FareEntityInfo.shortNameProperty.id;
    private static final int descriptionColumn = FareEntityInfo.descriptionProperty.id;
    private static final int activeColumn = FareEntityInfo.activeProperty.id;
    private static final int feeRateCurrencyColumn = FareEntityInfo.feeRateCurrencyProperty.id;
    private static final int feeRateColumn = FareEntityInfo.feeRateProperty.id;
    private static final int prepaidUnitsColumn = FareEntityInfo.prepaidUnitsProperty.id;
    private static final int priceColumn = FareEntityInfo.priceProperty.id;
    private static final int priceCurrencyColumn = FareEntityInfo.priceCurrencyProperty.id;
    private static final int priceDisplayColumn = FareEntityInfo.priceDisplayProperty.id;
    private static final int itemDisplayColumn = FareEntityInfo.itemDisplayProperty.id;
    private static final int periodTypeColumn = FareEntityInfo.periodTypeProperty.id;
    private static final int startDateColumn = FareEntityInfo.startDateProperty.id;
    private static final int endDateColumn = FareEntityInfo.endDateProperty.id;
    private static final int currentPeriodColumn = FareEntityInfo.currentPeriodProperty.id;
    private static final int nextPeriodColumn = FareEntityInfo.nextPeriodProperty.id;
    private static final int periodRuleIdColumn = FareEntityInfo.periodRuleIdProperty.id;
    private static final int periodRuleIdNameColumn = FareEntityInfo.periodRuleIdNameProperty.id;
    private static final int fareTypeColumn = FareEntityInfo.fareTypeProperty.id;
    private static final int dateAmountValueColumn = FareEntityInfo.dateAmountValueProperty.id;

    /**
     * Takes the native cursor handle opened inside tx; the Factory below builds cursors through
     * this constructor.
     */
    public FareCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FareEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(Fare entity) {
        return idGetter.getId(entity);
    }

    /**
     * Puts the given Fare in the database and returns its id. A null value is sent with
     * property id 0 and so is left out of the record; only the last collect call carries the key
     * and stores the record.
     */
    @Override
    public long put(Fare entity) {
        // Only object-typed fields can be null, so only they get a null check: a null description,
        // for example, gives __id3 = 0 and that property is skipped, while primitive fields such
        // as prepaidUnits, active or price are always sent with their own column.
        String __v1 = entity.name;
        int __id1 = __v1 != null ? nameColumn : 0;
        String __v2 = entity.shortName;
        int __id2 = __v2 != null ? shortNameColumn : 0;
        String __v3 = entity.description;
        int __id3 = __v3 != null ? descriptionColumn : 0;
        String __v5 = entity.feeRateCurrency;
        int __id5 = __v5 != null ? feeRateCurrencyColumn : 0;
        String __v9 = entity.priceCurrency;
        int __id9 = __v9 != null ? priceCurrencyColumn : 0;
        String __v10 = entity.priceDisplay;
        int __id10 = __v10 != null ? priceDisplayColumn : 0;
        String __v11 = entity.itemDisplay;
        int __id11 = __v11 != null ? itemDisplayColumn : 0;
        String __v12 = entity.periodType;
        int __id12 = __v12 != null ? periodTypeColumn : 0;
        // A date is only converted with getTime when its id is non-zero, so a null startDate sends
        // id 0 with value 0 instead of failing.
        java.util.Date __v13 = entity.startDate;
        int __id13 = __v13 != null ? startDateColumn : 0;
        java.util.Date __v14 = entity.endDate;
        int __id14 = __v14 != null ? endDateColumn : 0;
        String __v18 = entity.periodRuleIdName;
        int __id18 = __v18 != null ? periodRuleIdNameColumn : 0;
        String __v19 = entity.fareType;
        int __id19 = __v19 != null ? fareTypeColumn : 0;
        String __v20 = entity.dateAmountValue;
        int __id20 = __v20 != null ? dateAmountValueColumn : 0;
        // The eleven string fields are spread over three calls: four here, four in the next call
        // and three in the third. PUT_FLAG_FIRST must go on this first call, and the id passed
        // stays 0 until the final call.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, __v1, __id2, __v2, __id3, __v3, __id5, __v5);
        collect400000(cursor, 0, 0,
                __id9, __v9, __id10, __v10, __id11, __v11, __id12, __v12);
        // Besides the last three strings, this call carries prepaidUnits, both dates as epoch
        // milliseconds, the three booleans as 1 or 0, and feeRate; each unused slot is filled with
        // 0 and null or 0 and 0.
        collect313311(cursor, 0, 0,
                __id18, __v18, __id19, __v19, __id20, __v20, 0, null,
                prepaidUnitsColumn, entity.prepaidUnits, __id13, __id13 != 0 ? __v13.getTime() : 0, __id14, __id14 != 0 ? __v14.getTime() : 0, activeColumn, entity.active ? 1 : 0,
                currentPeriodColumn, entity.currentPeriod ? 1 : 0, nextPeriodColumn, entity.nextPeriod ? 1 : 0, 0, 0, feeRateColumn, entity.feeRate);
        // Only this call passes the entity's current id together with PUT_FLAG_COMPLETE, adds
        // periodRuleId and price, and receives the key under which the record was stored.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null,
                periodRuleIdColumn, entity.periodRuleId, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, priceColumn, entity.price);
        // Writing the key back lets a later put of the same object update this record rather than
        // add a new one.
        entity.setId(__assignedId);
        return __assignedId;
    }

    /**
     * Lets ObjectBox build a FareCursor for each transaction handle it opens.
     */
    static final class Factory implements io.objectbox.internal.CursorFactory<Fare> {
        @Override
        public Cursor<Fare> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new FareCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
