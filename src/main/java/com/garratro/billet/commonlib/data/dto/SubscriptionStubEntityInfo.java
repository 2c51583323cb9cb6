/*
 * Registers SubscriptionStub with ObjectBox as entity 57. Its sixteen Property descriptors, cursor
 * factory and id getter are all created once in the static initializer. The long id is the primary
 * key, and ticketId, fareId and tagId are plain long columns rather than ObjectBox relations. Each
 * date appears twice, once as a String property and once as a long one. Only the long copies have
 * a numeric type, so conditions that compare dates as numbers have to use the Long properties.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class SubscriptionStubEntityInfo implements EntityInfo<SubscriptionStub> {
    public static final Class<SubscriptionStub> entityClass;
    public static final CursorFactory<SubscriptionStub> cursorFactory;
    static final SubscriptionStubIdGetter idGetter;
    public static final SubscriptionStubEntityInfo instance;
    public static final Property<SubscriptionStub> idProperty;
    public static final Property<SubscriptionStub> ticketIdProperty;
    public static final Property<SubscriptionStub> fareIdProperty;
    public static final Property<SubscriptionStub> tagIdProperty;
    public static final Property<SubscriptionStub> nameProperty;
    public static final Property<SubscriptionStub> tagNameProperty;
    public static final Property<SubscriptionStub> tagTypeProperty;
    /**
     * String copy of the start date; startDateLongProperty is the long-typed companion.
     */
    public static final Property<SubscriptionStub> startDateProperty;
    public static final Property<SubscriptionStub> startDateLongProperty;
    public static final Property<SubscriptionStub> expiryDateProperty;
    public static final Property<SubscriptionStub> expiryDateLongProperty;
    public static final Property<SubscriptionStub> createdDateProperty;
    public static final Property<SubscriptionStub> percentDisplayProperty;
    /**
     * Boxed Integer, so it may be null. fareUnits and units use Integer.TYPE, which cannot be null
     * and defaults to 0.
     */
    public static final Property<SubscriptionStub> percentValueProperty;
    public static final Property<SubscriptionStub> fareUnitsProperty;
    public static final Property<SubscriptionStub> unitsProperty;
    public static final Property<SubscriptionStub>[] allProperties;
    public static final Property<SubscriptionStub> primaryIdProperty;

    @Override
    public Property<SubscriptionStub>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<SubscriptionStub> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "SubscriptionStub";
    }

    @Override
    public CursorFactory<SubscriptionStub> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "SubscriptionStub";
    }

    @Override
    public int getEntityId() {
        return 57;
    }

    @Override
    public IdGetter<SubscriptionStub> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<SubscriptionStub> getIdProperty() {
        return primaryIdProperty;
    }

    public SubscriptionStubEntityInfo() {
    }

    // Property arguments: entity info, ordinal, model property id, type, name[, isId, db name]
    static {
        Class subscriptionStubClass = SubscriptionStub.class;
        entityClass = subscriptionStubClass;
        cursorFactory = new SubscriptionStubCursor.Factory();
        idGetter = new SubscriptionStubIdGetter();
        // Must exist before the properties below are built, since each receives instance as its
        // owner.
        instance = new SubscriptionStubEntityInfo();
        idProperty = new Property(instance, 0, 1, Long.TYPE, "id", true, "id");
        ticketIdProperty = new Property<>(instance, 1, 2, Long.TYPE, "ticketId");
        fareIdProperty = new Property<>(instance, 2, 3, Long.TYPE, "fareId");
        tagIdProperty = new Property<>(instance, 3, 4, Long.TYPE, "tagId");
        nameProperty = new Property<>(instance, 4, 5, String.class, "name");
        tagNameProperty = new Property<>(instance, 5, 6, String.class, "tagName");
        tagTypeProperty = new Property<>(instance, 6, 7, String.class, "tagType");
        startDateProperty = new Property<>(instance, 7, 8, String.class, "startDate");
        startDateLongProperty = new Property<>(instance, 8, 9, Long.TYPE, "startDateLong");
        expiryDateProperty = new Property<>(instance, 9, 10, String.class, "expiryDate");
        expiryDateLongProperty = new Property<>(instance, 10, 11, Long.TYPE, "expiryDateLong");
        createdDateProperty = new Property<>(instance, 11, 12, String.class, "createdDate");
        percentDisplayProperty = new Property<>(instance, 12, 13, String.class, "percentDisplay");
        // The only nullable numeric property in this entity.
        percentValueProperty = new Property<>(instance, 13, 14, Integer.class, "percentValue");
        fareUnitsProperty = new Property<>(instance, 14, 15, Integer.TYPE, "fareUnits");
        unitsProperty = new Property<>(instance, 15, 16, Integer.TYPE, "units");
        // Listed in ordinal order. Here every model id is the ordinal plus one: id is ordinal 0
        // with model id 1, and units is ordinal 15 with model id 16.
        allProperties = new Property[]{idProperty, ticketIdProperty, fareIdProperty, tagIdProperty, nameProperty, tagNameProperty, tagTypeProperty, startDateProperty, startDateLongProperty, expiryDateProperty, expiryDateLongProperty, createdDateProperty, percentDisplayProperty, percentValueProperty, fareUnitsProperty, unitsProperty};
        primaryIdProperty = idProperty;
    }

    static final class SubscriptionStubIdGetter implements IdGetter<SubscriptionStub> {
        SubscriptionStubIdGetter() {
        }

        @Override
        public long getId(SubscriptionStub object) {
            // Reads the public id field directly; 0 means the object has not been put yet.
            return object.id;
        }
    }
}
