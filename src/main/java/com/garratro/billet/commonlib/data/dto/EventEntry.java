/*
 * One account event (a trip tap, a payment, a top-up, a transfer) as kept in ObjectBox: its dates,
 * amount and currency, the action and status codes, the service, fare, transport and tag it
 * belongs to, where it happened and the extra parameters the server attaches. The two positions
 * are stored as text through LocationConverter and the parameters map as bytes.
 */
package com.garratro.billet.commonlib.data.dto;

import android.content.Context;
import android.text.TextUtils;

import com.garratro.billet.commonlib.utils.DateFormatter;
import com.google.android.gms.maps.model.LatLng;
import com.saptco.android.afct.R;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.converter.PropertyConverter;

import java.text.ParseException;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Entity
public class EventEntry implements Comparable<EventEntry> {

    public static final String ACTION_TAP = "TAP";
    public static final String ACTION_AUTHORIZATION = "AUTHORIZATION";
    public static final String ACTION_PAYMENT = "PAYMENT";
    public static final String ACTION_PURCHASE = "PURCHASE";
    public static final String ACTION_TOPUP = "TOPUP";
    public static final String ACTION_TRANSFER_IN = "TRANSFER_IN";
    public static final String ACTION_TRANSFER_OUT = "TRANSFER_OUT";
    public static final String ACTION_REFUND = "REFUND";
    public static final String ACTION_WITHDRAW = "WITHDRAW";

    public static final String STATUS_OPEN = "OPEN";
    public static final String STATUS_CLOSED = "CLOSED";
    public static final String STATUS_CANCELLED = "CANCELLED";
    public static final String STATUS_REFUSED = "REFUSED";

    /**
     * Status code of a refused event.
     */
    public static final int STATUS_CODE_REFUSED = 9;

    /**
     * Every action code the app knows, in display order.
     */
    private static final String[] ALL_ACTIONS = {ACTION_TAP, ACTION_AUTHORIZATION, ACTION_PAYMENT,
            ACTION_PURCHASE, ACTION_TOPUP, ACTION_TRANSFER_IN, ACTION_TRANSFER_OUT, ACTION_REFUND,
            ACTION_WITHDRAW};

    /**
     * Label resource of each action code.
     */
    private static final Map<String, Integer> ACTION_LABELS = new HashMap<>();

    static {
        ACTION_LABELS.put(ACTION_TAP, R.string.event_action_tap);
        ACTION_LABELS.put(ACTION_AUTHORIZATION, R.string.event_action_authorization);
        ACTION_LABELS.put(ACTION_PAYMENT, R.string.event_action_payment);
        ACTION_LABELS.put(ACTION_PURCHASE, R.string.event_action_purchase);
        ACTION_LABELS.put(ACTION_TOPUP, R.string.event_action_topup);
        ACTION_LABELS.put(ACTION_TRANSFER_IN, R.string.event_action_transfer_in);
        ACTION_LABELS.put(ACTION_TRANSFER_OUT, R.string.event_action_transfer_out);
        ACTION_LABELS.put(ACTION_REFUND, R.string.event_action_refund);
        ACTION_LABELS.put(ACTION_WITHDRAW, R.string.event_action_withdraw);
    }

    public long id;
    public long accountId;
    public Date eventDate;
    public Date paymentDate;
    public Date terminalDate;
    public double amount;
    public String amountCurrency;
    public String action;
    public String status;
    public long serviceId;
    public String serviceName;
    public String fareName;
    public long transportTypeId;
    public String transportName;
    public String idTagName;
    public long idTagId;
    public String ticketNumber;
    /**
     * Date the event lists are ordered by.
     */
    public Date sortDate;
    public String params;
    /**
     * 0 when the event carries no action type.
     */
    public int actionType;
    public String panHash;
    @Convert(converter = LocationConverter.class, dbType = String.class)
    public LatLng position;
    @Convert(converter = LocationConverter.class, dbType = String.class)
    public LatLng position2;
    public String orderNumber;
    public String deviceNumber;
    public long parentId;
    public String parametersQr;
    public String transportType;
    public String fareShortName;
    public String depId;
    public String regId;
    public String merchantName;
    public String merchantLogin;
    public long stpId1;
    public long stpId2;
    public String idtagType;
    public Map<String, String> parameters;
    /**
     * Amount in the source currency, null when the server sent none.
     */
    public Long sourceAmount;
    /**
     * Amount the device reported, null when the server sent none.
     */
    public Long deviceAmount;
    public String lastName;
    public String firstName;
    /**
     * Order of the event among the loaded ones; set from the id when events are first re-sorted.
     * Not a stored property: the store's EventEntry columns are those of EventEntryEntityInfo.
     */
    public transient long sortOrder;

    /**
     * Marks the synthetic first list entry that stands for the still open tap events; never stored.
     */
    public transient boolean isOpenTapGroup;

    public EventEntry() {
    }

    /**
     * Builds the stored form of an event the server sent, keeping the server's id as the key.
     */
    public static EventEntry fromRaw(EventEntryRaw raw) {
        EventEntry entry = new EventEntry();
        entry.id = raw.id;
        entry.accountId = raw.accountId;
        entry.eventDate = parseDate(raw.eventDate);
        entry.paymentDate = parseDate(raw.paymentDate);
        entry.terminalDate = parseDate(raw.terminalDate);
        // The server's amount is in minor units of the currency.
        entry.amount = raw.amount / Math.pow(10, fractionDigits(raw.amountCurrency));
        entry.amountCurrency = raw.amountCurrency;
        entry.action = raw.action;
        entry.status = raw.status;
        entry.serviceId = raw.serviceId;
        entry.serviceName = raw.serviceName;
        entry.fareName = raw.fareName;
        entry.fareShortName = raw.fareShortName;
        entry.transportTypeId = raw.transportTypeId;
        entry.transportName = raw.transportName;
        entry.transportType = raw.transportType;
        entry.idTagName = raw.idTagName;
        entry.idTagId = raw.idTagId;
        entry.idtagType = raw.idtagType;
        entry.ticketNumber = raw.ticketNumber;
        entry.panHash = raw.panHash;
        entry.orderNumber = raw.orderNumber;
        entry.deviceNumber = raw.deviceNumber;
        entry.parentId = raw.parentId;
        entry.depId = raw.depId;
        entry.regId = raw.regId;
        entry.merchantName = raw.merchantName;
        entry.merchantLogin = raw.merchantLogin;
        entry.stpId1 = raw.stpId1;
        entry.stpId2 = raw.stpId2;
        entry.sourceAmount = raw.sourceAmount;
        entry.deviceAmount = raw.deviceAmount;
        entry.lastName = raw.lastName;
        entry.firstName = raw.firstName;
        entry.params = raw.params;
        entry.parameters = raw.parameters;
        entry.parametersQr = raw.parametersQr;
        if (entry.parametersQr == null && raw.parameters != null) {
            entry.parametersQr = raw.parameters.get("qr");
        }
        entry.position = toLatLng(raw.lat, raw.lng);
        entry.position2 = toLatLng(raw.lat2, raw.lng2);
        entry.sortDate = entry.eventDate != null ? entry.eventDate : entry.paymentDate;
        Integer actionName = ACTION_LABELS.get(upper(raw.action));
        entry.actionType = actionName != null ? actionName : 0;
        return entry;
    }

    /**
     * Builds the stored form of an event fetched by its order; the payment date, when there is
     * one, is the date the event sorts by.
     */
    public static EventEntry fromProxy(EventEntryRaw raw) {
        EventEntry entry = fromRaw(raw);
        if (entry.paymentDate != null) {
            entry.sortDate = entry.paymentDate;
        }
        return entry;
    }

    private static LatLng toLatLng(Double lat, Double lng) {
        if (lat == null || lng == null) {
            return null;
        }
        return new LatLng(lat, lng);
    }

    /**
     * Parses the server's ISO 8601 text; absent or unreadable text gives null.
     */
    private static Date parseDate(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return DateFormatter.parseIsoDateTime(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static int fractionDigits(String currency) {
        if (currency == null) {
            return 2;
        }
        try {
            return Math.max(0, Currency.getInstance(currency).getDefaultFractionDigits());
        } catch (IllegalArgumentException e) {
            return 2;
        }
    }

    private static String upper(String value) {
        return value == null ? null : value.toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * Every action code the app knows.
     */
    public static String[] getAllActions() {
        return ALL_ACTIONS.clone();
    }

    public static String[] allActionCodes() {
        return getAllActions();
    }

    public static String[] getActionCodes() {
        return getAllActions();
    }

    /**
     * The action codes requested for the event lists of a tag.
     */
    public static String[] getEventTypes() {
        return getSupportedActions();
    }

    /**
     * The action codes this version shows and keeps; stored events with any other action are
     * removed at start.
     */
    public static String[] getSupportedActions() {
        return ALL_ACTIONS.clone();
    }

    /**
     * The action code whose label is the given text, or null when no code has it.
     */
    public static String toActionCode(Context context, String label) {
        for (String code : ALL_ACTIONS) {
            if (context.getString(ACTION_LABELS.get(code)).equals(label)) {
                return code;
            }
        }
        return null;
    }

    public static String actionCodeForLabel(Context context, String label) {
        return toActionCode(context, label);
    }

    public long getId() {
        return id;
    }

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return amountCurrency;
    }

    public String getCurrencyCode() {
        return amountCurrency;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setActionCode(String action) {
        setAction(action);
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public long getEventId() {
        return id;
    }

    public long getEventNumber() {
        return id;
    }

    public String getOrderId() {
        return orderNumber;
    }

    public Date getOperationDate() {
        return eventDate != null ? eventDate : paymentDate;
    }

    public LatLng getLocation() {
        return position;
    }

    /**
     * The action's label resource, 0 for an action the app does not know.
     */
    public int getActionExtendedName() {
        Integer res = ACTION_LABELS.get(upper(action));
        return res != null ? res : 0;
    }

    /**
     * The action code as sent; getActionLabel gives the localized text.
     */
    public String getActionName() {
        return action;
    }

    public String getActionLabel(Context context) {
        int res = getActionExtendedName();
        return res != 0 ? context.getString(res) : action;
    }

    /**
     * The description resource of the action, 0 when there is none.
     */
    public int getDescriptionRes() {
        if (isTrip()) {
            return R.string.event_desc_trip;
        }
        if (ACTION_TRANSFER_IN.equalsIgnoreCase(action) || ACTION_TRANSFER_OUT.equalsIgnoreCase(action)) {
            return R.string.event_desc_transfer;
        }
        return 0;
    }

    /**
     * A short text for the event: the description parameter, else the fare, else the service.
     */
    public String getDescription() {
        if (parameters != null && !TextUtils.isEmpty(parameters.get("description"))) {
            return parameters.get("description");
        }
        return !TextUtils.isEmpty(fareName) ? fareName : serviceName;
    }

    public int getStatusCode() {
        if (status == null) {
            return 0;
        }
        switch (status.toUpperCase(java.util.Locale.ROOT)) {
            case STATUS_OPEN:
                return 1;
            case STATUS_CLOSED:
                return 2;
            case STATUS_CANCELLED:
                return 3;
            case STATUS_REFUSED:
                return STATUS_CODE_REFUSED;
            default:
                return 0;
        }
    }

    public String getStatusText(Context context) {
        switch (getStatusCode()) {
            case 1:
                return context.getString(R.string.event_status_open);
            case 2:
                return context.getString(R.string.event_status_closed);
            case 3:
                return context.getString(R.string.event_status_cancelled);
            case STATUS_CODE_REFUSED:
                return context.getString(R.string.event_status_refused);
            default:
                return status;
        }
    }

    /**
     * The operation code the server puts in the parameters, 0 when there is none.
     */
    public int getOperationCode() {
        if (parameters == null || TextUtils.isEmpty(parameters.get("operationCode"))) {
            return 0;
        }
        try {
            return Integer.parseInt(parameters.get("operationCode").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean isAction(String code) {
        return code.equalsIgnoreCase(action);
    }

    public boolean isTrip() {
        return isAction(ACTION_TAP) || isAction(ACTION_AUTHORIZATION);
    }

    public boolean isPurchase() {
        return isAction(ACTION_PURCHASE);
    }

    public boolean isTopUp() {
        return isAction(ACTION_TOPUP);
    }

    public boolean isPayment() {
        return isAction(ACTION_PAYMENT);
    }

    /**
     * A payment for a ticket (a fare paid on board or bought), as opposed to a top-up.
     */
    public boolean isTicketPayment() {
        return isPayment() || isPurchase();
    }

    /**
     * Money came into the account.
     */
    public boolean isCredit() {
        return isTopUp() || isAction(ACTION_TRANSFER_IN) || isAction(ACTION_REFUND);
    }

    /**
     * Money left the account.
     */
    public boolean isDebit() {
        return isAction(ACTION_TAP) || isPayment() || isPurchase() || isAction(ACTION_TRANSFER_OUT)
                || isAction(ACTION_WITHDRAW);
    }

    public boolean isIncoming() {
        return isCredit();
    }

    public boolean isOutgoing() {
        return isDebit();
    }

    /**
     * An event is closed unless its status is OPEN.
     */
    public boolean isClosed() {
        return !STATUS_OPEN.equalsIgnoreCase(status);
    }

    /**
     * The open-tap group and authorizations carry no final amount.
     */
    public boolean isAmountHidden() {
        return isOpenTapGroup || isAction(ACTION_AUTHORIZATION);
    }

    /**
     * The driver's name, or null when the event names no driver.
     */
    public String getDriverName() {
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            return null;
        }
        if (TextUtils.isEmpty(firstName)) {
            return lastName;
        }
        return TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName;
    }

    /**
     * The route named in the parameters, else the service name.
     */
    public String getRouteName() {
        if (parameters != null && !TextUtils.isEmpty(parameters.get("routeName"))) {
            return parameters.get("routeName");
        }
        return serviceName;
    }

    /**
     * The terminal the payment was made at: the merchant's terminal login.
     */
    public String getTerminalId() {
        return merchantLogin;
    }

    public int getActionType() {
        return actionType;
    }

    public boolean hasActionType() {
        return actionType != 0;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    public Date getDate() {
        return sortDate;
    }

    public String getFareName() {
        return fareName;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public String getQrCode() {
        return parametersQr;
    }

    public String getDeviceId() {
        return deviceNumber;
    }

    public long getTagId() {
        return idTagId;
    }

    public String getTagName() {
        return idTagName;
    }

    /**
     * Stores a LatLng as "latitude,longitude" text and reads it back; null stays null and text
     * that does not parse reads as null.
     */
    public static class LocationConverter implements PropertyConverter<LatLng, String> {

        @Override
        public LatLng convertToEntityProperty(String databaseValue) {
            if (databaseValue == null) {
                return null;
            }
            String[] parts = databaseValue.split(",");
            if (parts.length != 2) {
                return null;
            }
            try {
                return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public String convertToDatabaseValue(LatLng entityProperty) {
            if (entityProperty == null) {
                return null;
            }
            return entityProperty.latitude + "," + entityProperty.longitude;
        }
    }

    /**
     * Lists of events (MainFragment's loads) show the newest first, by sortDate, as the stored
     * queries order them; events without a date go last.
     */
    @Override
    public int compareTo(EventEntry other) {
        if (sortDate == null || other.sortDate == null) {
            return sortDate == null ? (other.sortDate == null ? 0 : 1) : -1;
        }
        return other.sortDate.compareTo(sortDate);
    }
}
