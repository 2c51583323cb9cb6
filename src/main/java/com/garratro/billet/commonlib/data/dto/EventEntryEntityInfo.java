/*
 * Describes the EventEntry entity to ObjectBox. It covers the entity id and names, the cursor
 * factory that reads and writes rows, the getter that pulls an object's id, and one Property per
 * stored field. Everything is built once, in the static initializer, when the class loads. The
 * singleton instance comes first because every Property is bound to it. The properties follow in
 * ordinal order, then the allProperties array and the primary id alias. The public Property
 * constants can also be passed to ObjectBox queries to name a column, such as amountProperty or
 * sortDateProperty.
 */
package com.garratro.billet.commonlib.data.dto;

import com.google.android.gms.maps.model.LatLng;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.converter.StringMapConverter;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;
import java.util.Map;

/**
 * Every getter returns the shared static value rather than a new one, so callers of
 * getAllProperties all receive the same array object.
 */
public final class EventEntryEntityInfo implements EntityInfo<EventEntry> {
    public static final Class<EventEntry> entityClass;
    public static final CursorFactory<EventEntry> cursorFactory;
    static final EventEntryIdGetter idGetter;
    public static final EventEntryEntityInfo instance;
    public static final Property<EventEntry> eventDateProperty;
    public static final Property<EventEntry> amountProperty;
    public static final Property<EventEntry> paymentDateProperty;
    public static final Property<EventEntry> terminalDateProperty;
    public static final Property<EventEntry> amountCurrencyProperty;
    public static final Property<EventEntry> actionProperty;
    public static final Property<EventEntry> statusProperty;
    public static final Property<EventEntry> panHashProperty;
    public static final Property<EventEntry> ticketNumberProperty;
    public static final Property<EventEntry> serviceNameProperty;
    public static final Property<EventEntry> fareNameProperty;
    public static final Property<EventEntry> fareShortNameProperty;
    public static final Property<EventEntry> idTagNameProperty;
    public static final Property<EventEntry> serviceIdProperty;
    public static final Property<EventEntry> transportTypeIdProperty;
    public static final Property<EventEntry> idTagIdProperty;
    public static final Property<EventEntry> idtagTypeProperty;
    public static final Property<EventEntry> parametersQrProperty;
    /**
     * Primary key descriptor: ordinal 0, model id 1, flagged as the id with db name "id". The same
     * object is also stored in primaryIdProperty.
     */
    public static final Property<EventEntry> id;
    public static final Property<EventEntry> position2Property;
    /**
     * Describes the property named "position", not "location". The entity holds a LatLng, and
     * EventEntry.LocationConverter turns it into a String in the database.
     */
    public static final Property<EventEntry> locationProperty;
    public static final Property<EventEntry> merchantLoginProperty;
    public static final Property<EventEntry> merchantNameProperty;
    public static final Property<EventEntry> regIdProperty;
    public static final Property<EventEntry> depIdProperty;
    public static final Property<EventEntry> transportTypeProperty;
    public static final Property<EventEntry> accountIdProperty;
    public static final Property<EventEntry> sortDateProperty;
    public static final Property<EventEntry> orderNumberProperty;
    public static final Property<EventEntry> deviceNumberProperty;
    public static final Property<EventEntry> stpId1Property;
    public static final Property<EventEntry> stpId2Property;
    public static final Property<EventEntry> parentIdProperty;
    public static final Property<EventEntry> paramsProperty;
    /**
     * Describes the "parameters" property: a Map that StringMapConverter stores as byte[]. Queries
     * on that column go through this constant.
     */
    public static final Property<EventEntry> typeProperty;
    /**
     * Typed with boxed Long rather than Long.TYPE, so the value may be null, unlike primitive
     * properties such as accountId.
     */
    public static final Property<EventEntry> sourceAmountProperty;
    public static final Property<EventEntry> deviceAmountProperty;
    public static final Property<EventEntry> lastNameProperty;
    public static final Property<EventEntry> firstNameProperty;
    public static final Property<EventEntry> transportNameProperty;
    public static final Property<EventEntry> actionTypeProperty;
    /**
     * Entry i holds the property whose ordinal is i: id at 0 through firstName at 40, 41 entries
     * in all. The field declaration order above differs and plays no part.
     */
    public static final Property<EventEntry>[] allProperties;
    public static final Property<EventEntry> primaryIdProperty;

    @Override
    public Property<EventEntry>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<EventEntry> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "EventEntry";
    }

    @Override
    public CursorFactory<EventEntry> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        // Same string as getEntityName, so the stored name matches the class name.
        return "EventEntry";
    }

    /**
     * Model entity id 1. The other shown entity infos use 60, 57, 10, 13 and 61, so each value
     * marks one entity type and stays distinct.
     */
    @Override
    public int getEntityId() {
        return 1;
    }

    @Override
    public IdGetter<EventEntry> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<EventEntry> getIdProperty() {
        return primaryIdProperty;
    }

    public EventEntryEntityInfo() {
    }

    // Property arguments: entity info, ordinal, model property id, type, name[, isId, db name[, converter, custom type]]
    static {
        Class eventEntryClass = EventEntry.class;
        entityClass = eventEntryClass;
        cursorFactory = new EventEntryCursor.Factory();
        idGetter = new EventEntryIdGetter();
        // Must be assigned before any Property is created, since each one takes instance as its
        // first argument. Java also rejects reading this static final before it is assigned.
        instance = new EventEntryEntityInfo();
        id = new Property(instance, 0, 1, Long.TYPE, "id", true, "id");
        accountIdProperty = new Property<>(instance, 1, 2, Long.TYPE, "accountId");
        eventDateProperty = new Property<>(instance, 2, 3, Date.class, "eventDate");
        paymentDateProperty = new Property<>(instance, 3, 4, Date.class, "paymentDate");
        terminalDateProperty = new Property<>(instance, 4, 5, Date.class, "terminalDate");
        amountProperty = new Property<>(instance, 5, 6, Double.TYPE, "amount");
        // Ordinal and model id diverge here: amountCurrency is ordinal 6 but model id 19, and
        // ticketNumber is ordinal 16 but model id 18. Reordering ordinals must therefore leave the
        // model ids unchanged.
        amountCurrencyProperty = new Property<>(instance, 6, 19, String.class, "amountCurrency");
        actionProperty = new Property<>(instance, 7, 8, String.class, "action");
        statusProperty = new Property<>(instance, 8, 9, String.class, "status");
        serviceIdProperty = new Property<>(instance, 9, 10, Long.TYPE, "serviceId");
        serviceNameProperty = new Property<>(instance, 10, 11, String.class, "serviceName");
        fareNameProperty = new Property<>(instance, 11, 12, String.class, "fareName");
        transportTypeIdProperty = new Property<>(instance, 12, 13, Long.TYPE, "transportTypeId");
        transportNameProperty = new Property<>(instance, 13, 14, String.class, "transportName");
        idTagNameProperty = new Property<>(instance, 14, 15, String.class, "idTagName");
        idTagIdProperty = new Property<>(instance, 15, 16, Long.TYPE, "idTagId");
        ticketNumberProperty = new Property<>(instance, 16, 18, String.class, "ticketNumber");
        sortDateProperty = new Property<>(instance, 17, 24, Date.class, "sortDate");
        paramsProperty = new Property<>(instance, 18, 25, String.class, "params");
        actionTypeProperty = new Property<>(instance, 19, 26, Integer.TYPE, "actionType");
        panHashProperty = new Property<>(instance, 20, 27, String.class, "panHash");
        locationProperty = new Property<>(instance, 21, 28, String.class, "position", false, "position", EventEntry.LocationConverter.class, LatLng.class);
        // A second converted LatLng, stored as a String under "position2" with the same converter
        // as the "position" property. Its model id is 31 even though its ordinal is 22.
        position2Property = new Property<>(instance, 22, 31, String.class, "position2", false, "position2", EventEntry.LocationConverter.class, LatLng.class);
        orderNumberProperty = new Property<>(instance, 23, 29, String.class, "orderNumber");
        deviceNumberProperty = new Property<>(instance, 24, 30, String.class, "deviceNumber");
        parentIdProperty = new Property<>(instance, 25, 32, Long.TYPE, "parentId");
        parametersQrProperty = new Property<>(instance, 26, 43, String.class, "parametersQr");
        transportTypeProperty = new Property<>(instance, 27, 34, String.class, "transportType");
        fareShortNameProperty = new Property<>(instance, 28, 35, String.class, "fareShortName");
        depIdProperty = new Property<>(instance, 29, 36, String.class, "depId");
        regIdProperty = new Property<>(instance, 30, 37, String.class, "regId");
        merchantNameProperty = new Property<>(instance, 31, 38, String.class, "merchantName");
        merchantLoginProperty = new Property<>(instance, 32, 39, String.class, "merchantLogin");
        stpId1Property = new Property<>(instance, 33, 40, Long.TYPE, "stpId1");
        stpId2Property = new Property<>(instance, 34, 41, Long.TYPE, "stpId2");
        idtagTypeProperty = new Property<>(instance, 35, 45, String.class, "idtagType");
        typeProperty = new Property<>(instance, 36, 46, byte[].class, "parameters", false, "parameters", StringMapConverter.class, Map.class);
        sourceAmountProperty = new Property<>(instance, 37, 47, Long.class, "sourceAmount");
        deviceAmountProperty = new Property<>(instance, 38, 48, Long.class, "deviceAmount");
        lastNameProperty = new Property<>(instance, 39, 49, String.class, "lastName");
        firstNameProperty = new Property<>(instance, 40, 50, String.class, "firstName");
        allProperties = new Property[]{id, accountIdProperty, eventDateProperty, paymentDateProperty, terminalDateProperty, amountProperty, amountCurrencyProperty, actionProperty, statusProperty, serviceIdProperty, serviceNameProperty, fareNameProperty, transportTypeIdProperty, transportNameProperty, idTagNameProperty, idTagIdProperty, ticketNumberProperty, sortDateProperty, paramsProperty, actionTypeProperty, panHashProperty, locationProperty, position2Property, orderNumberProperty, deviceNumberProperty, parentIdProperty, parametersQrProperty, transportTypeProperty, fareShortNameProperty, depIdProperty, regIdProperty, merchantNameProperty, merchantLoginProperty, stpId1Property, stpId2Property, idtagTypeProperty, typeProperty, sourceAmountProperty, deviceAmountProperty, lastNameProperty, firstNameProperty};
        // Set last, as an alias of id; getIdProperty hands out this reference.
        primaryIdProperty = id;
    }

    static final class EventEntryIdGetter implements IdGetter<EventEntry> {
        EventEntryIdGetter() {
        }

        @Override
        public long getId(EventEntry object) {
            // Reads the public field directly. ObjectBox uses this value to choose between insert
            // and update, and an id of 0 counts as not yet stored.
            return object.id;
        }
    }
}
