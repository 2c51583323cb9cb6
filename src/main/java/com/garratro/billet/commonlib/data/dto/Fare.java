/*
 * A fare (a ticket or subscription product) as shown in the market and kept in ObjectBox: names,
 * price and fee with their currencies, display texts, the validity period and its rule, prepaid
 * units and the fare type. Values that only live on screen (the chosen amount, the device text,
 * the payment code, the tags a purchase goes to) are transient and never stored.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Entity
public class Fare {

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
     * Amount chosen on screen; -1 marks a placeholder entry.
     */
    transient double amount;

    /**
     * Text of the device or placeholder entry the fare is shown as.
     */
    transient String device;

    /**
     * Payment code the fare is bought with.
     */
    transient String code;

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

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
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

    public String getCode() {
        return code;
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
}
