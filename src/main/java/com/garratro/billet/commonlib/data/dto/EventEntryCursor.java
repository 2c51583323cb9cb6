/*
 * Writes EventEntry rows into ObjectBox over several collect calls. The two positions are turned
 * into Strings by EventEntry.LocationConverter and the parameters map into bytes by
 * StringMapConverter, each converter owned by this cursor. Dates travel as epoch milliseconds; the
 * key returned by the last call goes back into id.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import com.google.android.gms.maps.model.LatLng;
import io.objectbox.converter.StringMapConverter;
import java.util.Map;

/**
 * Cursor implementation for {@link EventEntry}. Generated code.
 */
public final class EventEntryCursor extends Cursor<EventEntry> {
    /**
     * Each LatLng position has its own converter instance, and this cursor holds both, so the
     * conversions in put never share converter state between the two fields.
     */
    private final EventEntry.LocationConverter positionConverter = new EventEntry.LocationConverter();
    private final EventEntry.LocationConverter position2Converter = new EventEntry.LocationConverter();
    private final StringMapConverter parametersConverter = new StringMapConverter();
    /**
     * getId delegates to this getter rather than reading the field itself, so the entity info
     * decides which field is the key.
     */
    private static final EventEntryEntityInfo.EventEntryIdGetter idGetter = EventEntryEntityInfo.idGetter;

    /**
     * The column ids are static and read once from the entity info when the class loads. A put
     * passes one of these ids beside each value to name the target property, or passes 0 to skip
     * it.
     */
    private static final int accountIdColumn = EventEntryEntityInfo.accountIdProperty.id;
    private static final int eventDateColumn = EventEntryEntityInfo.eventDateProperty.id;
    private static final int paymentDateColumn = EventEntryEntityInfo.paymentDateProperty.id;
    private static final int terminalDateColumn = EventEntryEntityInfo.terminalDateProperty.id;
    private static final int amountColumn = EventEntryEntityInfo.amountProperty.id;
    private static final int amountCurrencyColumn = EventEntryEntityInfo.amountCurrencyProperty.id;
    private static final int actionColumn = EventEntryEntityInfo.actionProperty.id;
    private static final int statusColumn = EventEntryEntityInfo.statusProperty.id;
    private static final int serviceIdColumn = EventEntryEntityInfo.serviceIdProperty.id;
    private static final int serviceNameColumn = EventEntryEntityInfo.serviceNameProperty.id;
    private static final int fareNameColumn = EventEntryEntityInfo.fareNameProperty.id;
    private static final int transportTypeIdColumn = EventEntryEntityInfo.transportTypeIdProperty.id;
    private static final int transportNameColumn = EventEntryEntityInfo.transportNameProperty.id;
    private static final int idTagNameColumn = EventEntryEntityInfo.idTagNameProperty.id;
    private static final int idTagIdColumn = EventEntryEntityInfo.idTagIdProperty.id;
    private static final int ticketNumberColumn = EventEntryEntityInfo.ticketNumberProperty.id;
    private static final int sortDateColumn = EventEntryEntityInfo.sortDateProperty.id;
    private static final int paramsColumn = EventEntryEntityInfo.paramsProperty.id;
    private static final int actionTypeColumn = EventEntryEntityInfo.actionTypeProperty.id;
    private static final int panHashColumn = EventEntryEntityInfo.panHashProperty.id;
    private static final int positionColumn = EventEntryEntityInfo.locationProperty.id;
    private static final int position2Column = EventEntryEntityInfo.position2Property.id;
    private static final int orderNumberColumn = EventEntryEntityInfo.orderNumberProperty.id;
    private static final int deviceNumberColumn = EventEntryEntityInfo.deviceNumberProperty.id;
    private static final int parentIdColumn = EventEntryEntityInfo.parentIdProperty.id;
    private static final int parametersQrColumn = EventEntryEntityInfo.parametersQrProperty.id;
    private static final int transportTypeColumn = EventEntryEntityInfo.transportTypeProperty.id;
    private static final int fareShortNameColumn = EventEntryEntityInfo.fareShortNameProperty.id;
    private static final int depIdColumn = EventEntryEntityInfo.depIdProperty.id;
    private static final int regIdColumn = EventEntryEntityInfo.regIdProperty.id;
    private static final int merchantNameColumn = EventEntryEntityInfo.merchantNameProperty.id;
    private static final int merchantLoginColumn = EventEntryEntityInfo.merchantLoginProperty.id;
    private static final int stpId1Column = EventEntryEntityInfo.stpId1Property.id;
    private static final int stpId2Column = EventEntryEntityInfo.stpId2Property.id;
    private static final int idtagTypeColumn = EventEntryEntityInfo.idtagTypeProperty.id;
    private static final int parametersColumn = EventEntryEntityInfo.typeProperty.id;
    private static final int sourceAmountColumn = EventEntryEntityInfo.sourceAmountProperty.id;
    private static final int deviceAmountColumn = EventEntryEntityInfo.deviceAmountProperty.id;
    private static final int lastNameColumn = EventEntryEntityInfo.lastNameProperty.id;
    private static final int firstNameColumn = EventEntryEntityInfo.firstNameProperty.id;

    /**
     * The cursor handle and transaction come from the caller, normally the Factory below. Passing
     * EventEntryEntityInfo.instance binds this cursor to the EventEntry schema.
     */
    public EventEntryCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, EventEntryEntityInfo.instance, boxStore);
    }

    @Override
    public long getId(EventEntry entity) {
        // The result is the entity's current id, so it is 0 for an entity that has not yet been
        // put.
        return idGetter.getId(entity);
    }

    /**
     * Puts the given EventEntry in the database and returns its id. A null value is sent with
     * property id 0 and so is left out of the record; only the last collect call carries the key
     * and stores the record.
     */
    @Override
    public long put(EventEntry entity) {
        java.util.Date __v2 = entity.eventDate;
        // The null check sets the id, and the later calls test only that id before calling
        // getTime. For example, a null eventDate gives __id2 = 0, so the call at the date slot
        // passes 0 as the value and never dereferences the null.
        int __id2 = __v2 != null ? eventDateColumn : 0;
        java.util.Date __v3 = entity.paymentDate;
        int __id3 = __v3 != null ? paymentDateColumn : 0;
        java.util.Date __v4 = entity.terminalDate;
        int __id4 = __v4 != null ? terminalDateColumn : 0;
        String __v6 = entity.amountCurrency;
        int __id6 = __v6 != null ? amountCurrencyColumn : 0;
        String __v7 = entity.action;
        int __id7 = __v7 != null ? actionColumn : 0;
        String __v8 = entity.status;
        int __id8 = __v8 != null ? statusColumn : 0;
        String __v10 = entity.serviceName;
        int __id10 = __v10 != null ? serviceNameColumn : 0;
        String __v11 = entity.fareName;
        int __id11 = __v11 != null ? fareNameColumn : 0;
        String __v13 = entity.transportName;
        int __id13 = __v13 != null ? transportNameColumn : 0;
        String __v14 = entity.idTagName;
        int __id14 = __v14 != null ? idTagNameColumn : 0;
        String __v16 = entity.ticketNumber;
        int __id16 = __v16 != null ? ticketNumberColumn : 0;
        java.util.Date __v17 = entity.sortDate;
        int __id17 = __v17 != null ? sortDateColumn : 0;
        String __v18 = entity.params;
        int __id18 = __v18 != null ? paramsColumn : 0;
        String __v20 = entity.panHash;
        int __id20 = __v20 != null ? panHashColumn : 0;
        // A position is turned into a String only when it is present. A null LatLng gives id 0 and
        // a null value, so the converter is never called with null.
        LatLng __v21 = entity.position;
        int __id21 = __v21 != null ? positionColumn : 0;
        LatLng __v22 = entity.position2;
        int __id22 = __v22 != null ? position2Column : 0;
        String __v23 = entity.orderNumber;
        int __id23 = __v23 != null ? orderNumberColumn : 0;
        String __v24 = entity.deviceNumber;
        int __id24 = __v24 != null ? deviceNumberColumn : 0;
        String __v26 = entity.parametersQr;
        int __id26 = __v26 != null ? parametersQrColumn : 0;
        String __v27 = entity.transportType;
        int __id27 = __v27 != null ? transportTypeColumn : 0;
        String __v28 = entity.fareShortName;
        int __id28 = __v28 != null ? fareShortNameColumn : 0;
        String __v29 = entity.depId;
        int __id29 = __v29 != null ? depIdColumn : 0;
        String __v30 = entity.regId;
        int __id30 = __v30 != null ? regIdColumn : 0;
        String __v31 = entity.merchantName;
        int __id31 = __v31 != null ? merchantNameColumn : 0;
        String __v32 = entity.merchantLogin;
        int __id32 = __v32 != null ? merchantLoginColumn : 0;
        String __v35 = entity.idtagType;
        int __id35 = __v35 != null ? idtagTypeColumn : 0;
        // The parameters map follows the same rule: it is converted to bytes only when present, in
        // the first collect call.
        Map<String, String> __v36 = entity.parameters;
        int __id36 = __v36 != null ? parametersColumn : 0;
        // sourceAmount and deviceAmount are boxed Longs. The guard in the last call, __id37 != 0 ?
        // __v37 : 0, unboxes only a non-null value, so a null amount never throws during unboxing.
        Long __v37 = entity.sourceAmount;
        int __id37 = __v37 != null ? sourceAmountColumn : 0;
        Long __v38 = entity.deviceAmount;
        int __id38 = __v38 != null ? deviceAmountColumn : 0;
        String __v39 = entity.lastName;
        int __id39 = __v39 != null ? lastNameColumn : 0;
        String __v40 = entity.firstName;
        int __id40 = __v40 != null ? firstNameColumn : 0;
        // This call must come first because it alone carries PUT_FLAG_FIRST, which opens the
        // record the following calls add to. Its trailing slots are given 0 and null, so nothing
        // is written there.
        collect430000(cursor, 0, PUT_FLAG_FIRST,
                __id6, __v6, __id7, __v7, __id8, __v8, __id10, __v10,
                __id36, __id36 != 0 ? parametersConverter.convertToDatabaseValue(__v36) : null, 0, null, 0, null);
        // The remaining strings go four per call, and every call after the first passes key 0 and
        // flag 0. Splitting them this way changes nothing about which properties are stored, only
        // how many calls it takes.
        collect400000(cursor, 0, 0,
                __id11, __v11, __id13, __v13, __id14, __v14, __id16, __v16);
        // Both positions travel here as the Strings their converters produce, in the same call as
        // params and panHash.
        collect400000(cursor, 0, 0,
                __id18, __v18, __id20, __v20, __id21, __id21 != 0 ? positionConverter.convertToDatabaseValue(__v21) : null, __id22, __id22 != 0 ? position2Converter.convertToDatabaseValue(__v22) : null);
        collect400000(cursor, 0, 0,
                __id23, __v23, __id24, __v24, __id26, __v26, __id27, __v27);
        collect400000(cursor, 0, 0,
                __id28, __v28, __id29, __v29, __id30, __v30, __id31, __v31);
        collect400000(cursor, 0, 0,
                __id32, __v32, __id35, __v35, __id39, __v39, __id40, __v40);
        // The leading 0/null pairs fill the unused slots, so this call stores only numbers.
        // accountId, actionType and amount are passed with their column ids whatever their value,
        // so a zero is stored rather than left out. The two dates go in as epoch milliseconds.
        collect313311(cursor, 0, 0,
                0, null, 0, null, 0, null, 0, null,
                accountIdColumn, entity.accountId, __id2, __id2 != 0 ? __v2.getTime() : 0, __id3, __id3 != 0 ? __v3.getTime() : 0, actionTypeColumn, entity.actionType,
                0, 0, 0, 0, 0, 0, amountColumn, entity.amount);
        // terminalDate travels with three ids here. Its guard passes 0 when the date is null, and
        // its id of 0 keeps that 0 from being stored.
        collect004000(cursor, 0, 0,
                __id4, __id4 != 0 ? __v4.getTime() : 0, serviceIdColumn, entity.serviceId, transportTypeIdColumn, entity.transportTypeId, idTagIdColumn, entity.idTagId);
        // sortDate is handled the same way beside parentId and the two stop ids. Those three are
        // always written, like the other unguarded numbers.
        collect004000(cursor, 0, 0,
                __id17, __id17 != 0 ? __v17.getTime() : 0, parentIdColumn, entity.parentId, stpId1Column, entity.stpId1, stpId2Column, entity.stpId2);
        // The entity's current id is passed as the key together with PUT_FLAG_COMPLETE. With id 0,
        // ObjectBox assigns a new key and inserts a row; with an existing id, the row with that
        // key is replaced.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null,
                __id37, __id37 != 0 ? __v37 : 0, __id38, __id38 != 0 ? __v38 : 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0);
        // Writing the assigned key back means a second put of the same object updates its row
        // instead of inserting a duplicate.
        entity.id = __assignedId;
        return __assignedId;
    }

    /**
     * ObjectBox calls this factory to get a cursor for each transaction that works on EventEntry,
     * so no caller constructs the cursor directly.
     */
    static final class Factory implements io.objectbox.internal.CursorFactory<EventEntry> {
        @Override
        public Cursor<EventEntry> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            // Every call returns a new cursor bound to the given transaction and native handle.
            // Converter instances are therefore never shared between transactions.
            return new EventEntryCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
