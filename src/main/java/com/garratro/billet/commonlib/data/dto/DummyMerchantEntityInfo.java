/*
 * Maps the DummyMerchant entity for ObjectBox: entity id 72.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Metadata ObjectBox reads to map DummyMerchant to the store. The static fields initialize in
 * order, so instance must exist before the properties that take it.
 */
public final class DummyMerchantEntityInfo implements EntityInfo<DummyMerchant> {
    public static final Class<DummyMerchant> entityClass = DummyMerchant.class;
    public static final CursorFactory<DummyMerchant> cursorFactory = new DummyMerchantCursor.Factory();
    static final DummyMerchantIdGetter idGetter = new DummyMerchantIdGetter();
    public static final DummyMerchantEntityInfo instance = new DummyMerchantEntityInfo();
    /**
     * Ordinal 0 with property id 1, marked as the id property. The name property that follows has
     * ordinal 1 and id 2, and the cursor uses that id as its column.
     */
    public static final Property<DummyMerchant> idProperty = new Property<>(instance, 0, 1, Long.TYPE, "id", true, "id");
    public static final Property<DummyMerchant> nameProperty = new Property<>(instance, 1, 2, String.class, "name");
    /**
     * Only id and name are stored, listed in ordinal order.
     */
    @SuppressWarnings("unchecked")
    public static final Property<DummyMerchant>[] allProperties = new Property[]{idProperty, nameProperty};

    @Override
    public Property<DummyMerchant>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<DummyMerchant> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "DummyMerchant";
    }

    @Override
    public CursorFactory<DummyMerchant> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        // The stored name, which is the same as the entity name.
        return "DummyMerchant";
    }

    @Override
    public int getEntityId() {
        return 72;
    }

    @Override
    public IdGetter<DummyMerchant> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<DummyMerchant> getIdProperty() {
        return idProperty;
    }

    /**
     * Reads the id field directly, so an unsaved merchant reports 0.
     */
    static final class DummyMerchantIdGetter implements IdGetter<DummyMerchant> {
        @Override
        public long getId(DummyMerchant object) {
            return object.id;
        }
    }
}
