/*
 * A fare (a ticket or subscription product) as shown in the market and kept in ObjectBox: names,
 * price and fee with their currencies, display texts, the validity period and its rule, prepaid
 * units and the fare type. Values that only live on screen (the chosen amount, the device text
 * and the tags a purchase goes to) are transient and never stored.
 */
package com.garratro.billet.commonlib.data.dto;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garratro.billet.commonlib.data.common.SubscriptionRaw;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.utils.DateFormatter;

import io.objectbox.annotation.Entity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Entity
public class Fare implements Parcelable {

    /**
     * fareType of fares paid with a QR code.
     */
    public static final String FARE_TYPE_QR = "QR";

    /**
     * fareType of fares sold onto a virtual card.
     */
    public static final String FARE_TYPE_VIRTUAL = "VIRTUAL";

    private long id;

    String name;
    String shortName;
    String description;
    boolean active;
    String feeRateCurrency;
    double feeRate;
    long prepaidUnits;
    double price;
    String priceCurrency;
    String priceDisplay;
    String itemDisplay;
    String periodType;
    Date startDate;
    Date endDate;
    boolean currentPeriod;
    boolean nextPeriod;
    long periodRuleId;
    String periodRuleIdName;
    String fareType;
    String dateAmountValue;

    /**
     * Amount shown on screen, the price for a fare from the server; -1 marks a placeholder entry.
     */
    transient double amount;

    /**
     * Text of the device or placeholder entry the fare is shown as; empty for a real fare.
     */
    transient String device = "";

    /**
     * Name of the account the fare is paid from.
     */
    transient String accountName;

    transient long serviceId;

    /**
     * Tags the purchased fare is linked to.
     */
    transient List<Long> tagIds = new ArrayList<>();

    public Fare() {
    }

    /**
     * Builds a fare from the server's form, or returns null when its id is not a number. The
     * fare's tags go to tagIds; dates that do not parse stay unset.
     */
    public static Fare fromRaw(Context context, SubscriptionRaw raw) {
        Fare fare = new Fare();
        try {
            fare.id = Long.parseLong(raw.id);
        } catch (NumberFormatException e) {
            return null;
        }
        fare.name = raw.name;
        fare.shortName = raw.shortName;
        fare.description = raw.description;
        fare.active = raw.active;
        fare.feeRate = raw.feeRate;
        fare.feeRateCurrency = raw.feeRateCurrency;
        fare.prepaidUnits = raw.prepaidUnits;
        fare.price = raw.price;
        fare.amount = raw.price;
        fare.priceCurrency = raw.priceCurrency;
        fare.priceDisplay = raw.priceDisplay;
        fare.itemDisplay = raw.itemDisplay;
        fare.periodType = raw.periodType;
        fare.startDate = parseDate(raw.startDate);
        fare.endDate = parseDate(raw.endDate);
        fare.currentPeriod = raw.currentPeriod;
        fare.nextPeriod = raw.nextPeriod;
        fare.periodRuleId = raw.periodRuleId;
        fare.periodRuleIdName = raw.periodRuleIdName;
        fare.fareType = raw.fareType;
        fare.dateAmountValue = raw.dateAmountValue;
        fare.accountName = raw.accountName;
        if (raw.serviceId != null) {
            try {
                fare.serviceId = Long.parseLong(raw.serviceId);
            } catch (NumberFormatException e) {
                fare.serviceId = 0;
            }
        }
        if (raw.idtags != null) {
            for (TagRaw tag : raw.idtags) {
                if (tag != null && tag.id != null) {
                    try {
                        fare.tagIds.add(Long.parseLong(tag.id));
                    } catch (NumberFormatException e) {
                        // a tag the app cannot address is left out
                    }
                }
            }
        }
        return fare;
    }

    /**
     * A fare found by a pay code: the fare with the code's amount set to its price.
     */
    public static Fare fromSubscription(Context context, SubscriptionRaw raw) {
        Fare fare = fromRaw(context, raw);
        if (fare != null) {
            fare.amount = fare.price;
        }
        return fare;
    }

    private static Date parseDate(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return DateFormatter.parseIsoDateTime(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The purchasable parts of the fare: one for the current period and one for the next when
     * the fare is sold by period and offers them, otherwise the fare itself.
     */
    public ArrayList<Fare> getLegs(Context context) {
        ArrayList<Fare> legs = new ArrayList<>();
        if (currentPeriod) {
            Fare current = copy();
            current.nextPeriod = false;
            legs.add(current);
        }
        if (nextPeriod) {
            Fare next = copy();
            next.currentPeriod = false;
            legs.add(next);
        }
        if (legs.isEmpty()) {
            legs.add(this);
        }
        return legs;
    }

    private Fare copy() {
        Fare fare = new Fare();
        fare.id = id;
        fare.name = name;
        fare.shortName = shortName;
        fare.description = description;
        fare.active = active;
        fare.feeRateCurrency = feeRateCurrency;
        fare.feeRate = feeRate;
        fare.prepaidUnits = prepaidUnits;
        fare.price = price;
        fare.priceCurrency = priceCurrency;
        fare.priceDisplay = priceDisplay;
        fare.itemDisplay = itemDisplay;
        fare.periodType = periodType;
        fare.startDate = startDate;
        fare.endDate = endDate;
        fare.currentPeriod = currentPeriod;
        fare.nextPeriod = nextPeriod;
        fare.periodRuleId = periodRuleId;
        fare.periodRuleIdName = periodRuleIdName;
        fare.fareType = fareType;
        fare.dateAmountValue = dateAmountValue;
        fare.amount = amount;
        fare.device = device;
        fare.accountName = accountName;
        fare.serviceId = serviceId;
        fare.tagIds = new ArrayList<>(tagIds);
        return fare;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The name; a placeholder entry, which has none, is shown as its device text. */
    public String getName() {
        return name != null ? name : device;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The short name when there is one, otherwise the name.
     */
    public String getTitle() {
        return shortName != null && !shortName.isEmpty() ? shortName : name;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrency() {
        return priceCurrency;
    }

    public void setCurrency(String currency) {
        this.priceCurrency = currency;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    /**
     * The code of the currency the fare is paid in; the pay dialogs match the cards' accounts by it.
     */
    public String getCode() {
        return priceCurrency;
    }

    public String getAccountName() {
        return accountName;
    }

    public long getServiceId() {
        return serviceId;
    }

    public List<Long> getTagIds() {
        return tagIds;
    }

    public boolean isActive() {
        return active;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getValidFrom() {
        return startDate;
    }

    public Date getValidTo() {
        return endDate;
    }

    public Date getExpiryDate() {
        return endDate;
    }

    public boolean isQrFare() {
        return FARE_TYPE_QR.equalsIgnoreCase(fareType);
    }

    public boolean isVirtual() {
        return FARE_TYPE_VIRTUAL.equalsIgnoreCase(fareType);
    }

    /**
     * Active and, when an end date is set, not yet past it.
     */
    public boolean isValid() {
        return active && (endDate == null || endDate.getTime() > System.currentTimeMillis());
    }
    /** A fare travels between screens (the checkout) as a Parcelable, with its transient parts. */
    public static final Parcelable.Creator<Fare> CREATOR = new Parcelable.Creator<Fare>() {
        @Override
        public Fare createFromParcel(Parcel in) {
            Fare fare = new Fare();
            fare.id = in.readLong();
            fare.name = in.readString();
            fare.shortName = in.readString();
            fare.description = in.readString();
            fare.active = in.readInt() != 0;
            fare.feeRateCurrency = in.readString();
            fare.feeRate = in.readDouble();
            fare.prepaidUnits = in.readLong();
            fare.price = in.readDouble();
            fare.priceCurrency = in.readString();
            fare.priceDisplay = in.readString();
            fare.itemDisplay = in.readString();
            fare.periodType = in.readString();
            long start = in.readLong();
            fare.startDate = start == Long.MIN_VALUE ? null : new Date(start);
            long end = in.readLong();
            fare.endDate = end == Long.MIN_VALUE ? null : new Date(end);
            fare.currentPeriod = in.readInt() != 0;
            fare.nextPeriod = in.readInt() != 0;
            fare.periodRuleId = in.readLong();
            fare.periodRuleIdName = in.readString();
            fare.fareType = in.readString();
            fare.dateAmountValue = in.readString();
            fare.amount = in.readDouble();
            fare.device = in.readString();
            fare.accountName = in.readString();
            fare.serviceId = in.readLong();
            long[] tags = in.createLongArray();
            for (long tag : tags) {
                fare.tagIds.add(tag);
            }
            return fare;
        }

        @Override
        public Fare[] newArray(int size) {
            return new Fare[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeString(shortName);
        out.writeString(description);
        out.writeInt(active ? 1 : 0);
        out.writeString(feeRateCurrency);
        out.writeDouble(feeRate);
        out.writeLong(prepaidUnits);
        out.writeDouble(price);
        out.writeString(priceCurrency);
        out.writeString(priceDisplay);
        out.writeString(itemDisplay);
        out.writeString(periodType);
        out.writeLong(startDate == null ? Long.MIN_VALUE : startDate.getTime());
        out.writeLong(endDate == null ? Long.MIN_VALUE : endDate.getTime());
        out.writeInt(currentPeriod ? 1 : 0);
        out.writeInt(nextPeriod ? 1 : 0);
        out.writeLong(periodRuleId);
        out.writeString(periodRuleIdName);
        out.writeString(fareType);
        out.writeString(dateAmountValue);
        out.writeDouble(amount);
        out.writeString(device);
        out.writeString(accountName);
        out.writeLong(serviceId);
        long[] tags = new long[tagIds.size()];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = tagIds.get(i);
        }
        out.writeLongArray(tags);
    }
}
