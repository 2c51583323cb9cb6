/*
 * Describes the Fare entity to ObjectBox as entity 10 with twenty-one properties. The static
 * initializer builds the cursor factory, the id getter and the singleton before the properties
 * that reference it, then collects them in ordinal order. Price, fee and period data are stored as
 * primitive doubles, booleans and longs. Dates such as startDate and endDate use java.util.Date.
 * Unlike several sibling entity infos, the id getter reads the key through a getter method instead
 * of a field.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class FareEntityInfo implements EntityInfo<Fare> {
    public static final Class<Fare> entityClass;
    public static final CursorFactory<Fare> cursorFactory;
    static final FareIdGetter idGetter;
    public static final FareEntityInfo instance;
    public static final Property<Fare> idProperty;
    /**
     * Backed by Boolean.TYPE, so a stored row always has true or false, with false as the default.
     */
    public static final Property<Fare> activeProperty;
    public static final Property<Fare> shortNameProperty;
    public static final Property<Fare> feeRateProperty;
    public static final Property<Fare> descriptionProperty;
    public static final Property<Fare> nameProperty;
    public static final Property<Fare> feeRateCurrencyProperty;
    public static final Property<Fare> priceProperty;
    public static final Property<Fare> priceDisplayProperty;
    public static final Property<Fare> itemDisplayProperty;
    public static final Property<Fare> endDateProperty;
    public static final Property<Fare> currentPeriodProperty;
    public static final Property<Fare> periodTypeProperty;
    public static final Property<Fare> nextPeriodProperty;
    public static final Property<Fare> startDateProperty;
    public static final Property<Fare> priceCurrencyProperty;
    public static final Property<Fare> periodRuleIdProperty;
    public static final Property<Fare> periodRuleIdNameProperty;
    public static final Property<Fare> prepaidUnitsProperty;
    public static final Property<Fare> fareTypeProperty;
    public static final Property<Fare> dateAmountValueProperty;
    public static final Property<Fare>[] allProperties;
    public static final Property<Fare> primaryIdProperty;

    @Override
    public Property<Fare>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<Fare> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "Fare";
    }

    @Override
    public CursorFactory<Fare> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "Fare";
    }

    @Override
    public int getEntityId() {
        return 10;
    }

    @Override
    public IdGetter<Fare> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<Fare> getIdProperty() {
        return primaryIdProperty;
    }

    public FareEntityInfo() {
    }

    // Property arguments: entity info, ordinal, model property id, type, name[, isId, db name]
    static {
        Class fareClass = Fare.class;
        entityClass = fareClass;
        cursorFactory = new FareCursor.Factory();
        idGetter = new FareIdGetter();
        // Created first so the Property constructors below receive a non-null owner.
        instance = new FareEntityInfo();
        idProperty = new Property(instance, 0, 1, Long.TYPE, "id", true, "id");
        // Uses the raw Property constructor, so the generic type is unchecked. The Property<Fare>
        // fields still hold the result.
        nameProperty = new Property(instance, 1, 2, String.class, "name");
        shortNameProperty = new Property(instance, 2, 3, String.class, "shortName");
        descriptionProperty = new Property(instance, 3, 4, String.class, "description");
        activeProperty = new Property(instance, 4, 5, Boolean.TYPE, "active");
        feeRateCurrencyProperty = new Property(instance, 5, 6, String.class, "feeRateCurrency");
        feeRateProperty = new Property(instance, 6, 7, Double.TYPE, "feeRate");
        // Ordinal 7 but model id 35. Ordinals follow this list while model ids do not, so
        // inserting a property means shifting ordinals and leaving model ids untouched.
        prepaidUnitsProperty = new Property(instance, 7, 35, Long.TYPE, "prepaidUnits");
        // Primitive double: a missing price is read back as 0.0 rather than null.
        priceProperty = new Property(instance, 8, 21, Double.TYPE, "price");
        priceCurrencyProperty = new Property(instance, 9, 22, String.class, "priceCurrency");
        priceDisplayProperty = new Property(instance, 10, 24, String.class, "priceDisplay");
        itemDisplayProperty = new Property(instance, 11, 25, String.class, "itemDisplay");
        periodTypeProperty = new Property(instance, 12, 34, String.class, "periodType");
        startDateProperty = new Property(instance, 13, 27, Date.class, "startDate");
        endDateProperty = new Property(instance, 14, 28, Date.class, "endDate");
        // currentPeriod and nextPeriod are separate primitive booleans, so both default to false.
        currentPeriodProperty = new Property(instance, 15, 29, Boolean.TYPE, "currentPeriod");
        nextPeriodProperty = new Property(instance, 16, 30, Boolean.TYPE, "nextPeriod");
        periodRuleIdProperty = new Property(instance, 17, 32, Long.TYPE, "periodRuleId");
        periodRuleIdNameProperty = new Property(instance, 18, 33, String.class, "periodRuleIdName");
        fareTypeProperty = new Property(instance, 19, 36, String.class, "fareType");
        dateAmountValueProperty = new Property(instance, 20, 37, String.class, "dateAmountValue");
        // Entry i holds the property with ordinal i, from idProperty at 0 to
        // dateAmountValueProperty at 20.
        allProperties = new Property[]{idProperty, nameProperty, shortNameProperty, descriptionProperty, activeProperty, feeRateCurrencyProperty, feeRateProperty, prepaidUnitsProperty, priceProperty, priceCurrencyProperty, priceDisplayProperty, itemDisplayProperty, periodTypeProperty, startDateProperty, endDateProperty, currentPeriodProperty, nextPeriodProperty, periodRuleIdProperty, periodRuleIdNameProperty, fareTypeProperty, dateAmountValueProperty};
        primaryIdProperty = idProperty;
    }

    static final class FareIdGetter implements IdGetter<Fare> {
        FareIdGetter() {
        }

        @Override
        public long getId(Fare object) {
            // Goes through Fare.getId() rather than a field, so that method determines the id
            // ObjectBox sees.
            return object.getId();
        }
    }
}
