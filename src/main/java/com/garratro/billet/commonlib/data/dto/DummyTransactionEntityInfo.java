/*
 * Maps the DummyTransaction entity for ObjectBox: entity id 76, with its relations.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToMany;
import io.objectbox.relation.ToOne;

/**
 * Metadata ObjectBox reads to map DummyTransaction to the store. The static fields initialize in
 * order, so instance must exist before the properties and relations that take it. The relations
 * also need the relation id properties declared above them.
 */
public final class DummyTransactionEntityInfo implements EntityInfo<DummyTransaction> {
    public static final Class<DummyTransaction> entityClass = DummyTransaction.class;
    public static final CursorFactory<DummyTransaction> cursorFactory = new DummyTransactionCursor.Factory();
    static final DummyTransactionIdGetter idGetter = new DummyTransactionIdGetter();
    public static final DummyTransactionEntityInfo instance = new DummyTransactionEntityInfo();
    /**
     * Ordinals 0 to 7 pair with property ids 1 to 8. The cursor uses the ids as column ids; for
     * example, amount has ordinal 2 and id 3.
     */
    public static final Property<DummyTransaction> idProperty = new Property<>(instance, 0, 1, Long.TYPE, "id", true, "id");
    /**
     * Declared as Date, while the cursor writes it as a long of epoch milliseconds.
     */
    public static final Property<DummyTransaction> dateProperty = new Property<>(instance, 1, 2, java.util.Date.class, "date");
    /**
     * A primitive int, written by the cursor in an int slot; cash beside it is written as 1 or 0.
     */
    public static final Property<DummyTransaction> amountProperty = new Property<>(instance, 2, 3, Integer.TYPE, "amount");
    public static final Property<DummyTransaction> cashProperty = new Property<>(instance, 3, 4, Boolean.TYPE, "cash");
    /**
     * The four relation id properties have no field on DummyTransaction. DummyTransactionCursor
     * fills them from each ToOne's target id.
     */
    public static final Property<DummyTransaction> clippieIdProperty = new Property<>(instance, 4, 5, Long.TYPE, "clippieId", true);
    public static final Property<DummyTransaction> busIdProperty = new Property<>(instance, 5, 6, Long.TYPE, "busId", true);
    public static final Property<DummyTransaction> merchantIdProperty = new Property<>(instance, 6, 7, Long.TYPE, "merchantId", true);
    public static final Property<DummyTransaction> routeIdProperty = new Property<>(instance, 7, 8, Long.TYPE, "routeId", true);
    @SuppressWarnings("unchecked")
    public static final Property<DummyTransaction>[] allProperties = new Property[]{idProperty, dateProperty, amountProperty, cashProperty, clippieIdProperty, busIdProperty, merchantIdProperty, routeIdProperty};
    /**
     * Links clippieId to DummyClippie rows, and the getter returns an object's clippie ToOne.
     * DummyTransaction builds that field from this constant, so the constant must be set before
     * any transaction is created.
     */
    public static final RelationInfo<DummyTransaction, DummyClippie> clippieRelation = new RelationInfo<>(instance, DummyClippieEntityInfo.instance, clippieIdProperty,
            new ToOneGetter<DummyTransaction, DummyClippie>() {
                @Override
                public ToOne<DummyClippie> getToOne(DummyTransaction entity) {
                    return entity.clippie;
                }
            });
    /**
     * Links busId to DummyBus rows through the object's bus ToOne.
     */
    public static final RelationInfo<DummyTransaction, DummyBus> busRelation = new RelationInfo<>(instance, DummyBusEntityInfo.instance, busIdProperty,
            new ToOneGetter<DummyTransaction, DummyBus>() {
                @Override
                public ToOne<DummyBus> getToOne(DummyTransaction entity) {
                    return entity.bus;
                }
            });
    /**
     * Links merchantId to DummyMerchant rows through the object's merchant ToOne.
     */
    public static final RelationInfo<DummyTransaction, DummyMerchant> merchantRelation = new RelationInfo<>(instance, DummyMerchantEntityInfo.instance, merchantIdProperty,
            new ToOneGetter<DummyTransaction, DummyMerchant>() {
                @Override
                public ToOne<DummyMerchant> getToOne(DummyTransaction entity) {
                    return entity.merchant;
                }
            });
    /**
     * Links routeId to DummyRoute rows through the object's route ToOne. This is a plain one-way
     * link, so DummyRoute's buses backlink does not list transactions.
     */
    public static final RelationInfo<DummyTransaction, DummyRoute> routeRelation = new RelationInfo<>(instance, DummyRouteEntityInfo.instance, routeIdProperty,
            new ToOneGetter<DummyTransaction, DummyRoute>() {
                @Override
                public ToOne<DummyRoute> getToOne(DummyTransaction entity) {
                    return entity.route;
                }
            });

    @Override
    public Property<DummyTransaction>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<DummyTransaction> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "DummyTransaction";
    }

    @Override
    public CursorFactory<DummyTransaction> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        // The stored name, the same as the entity name.
        return "DummyTransaction";
    }

    @Override
    public int getEntityId() {
        return 76;
    }

    @Override
    public IdGetter<DummyTransaction> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<DummyTransaction> getIdProperty() {
        return idProperty;
    }

    /**
     * Reads the id field directly, so a transaction that was never put reports 0.
     */
    static final class DummyTransactionIdGetter implements IdGetter<DummyTransaction> {
        @Override
        public long getId(DummyTransaction object) {
            return object.id;
        }
    }
}
