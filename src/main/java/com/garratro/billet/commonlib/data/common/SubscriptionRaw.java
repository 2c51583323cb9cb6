/*
 * A fare as the server sends it (api/v2/fares, and inside a ticket): names, price, period and the
 * tags it may be bought for. Ids and dates travel as text (dates ISO 8601).
 */
package com.garratro.billet.commonlib.data.common;

import java.util.List;

public class SubscriptionRaw {
    public String id;
    public String name;
    public String shortName;
    public String description;
    public boolean active;
    public double feeRate;
    public String feeRateCurrency;
    public long prepaidUnits;
    public double price;
    public String priceCurrency;
    public String priceDisplay;
    public String itemDisplay;
    public String periodType;
    public String startDate;
    public String endDate;
    public boolean currentPeriod;
    public boolean nextPeriod;
    public long periodRuleId;
    public String periodRuleIdName;
    public String fareType;
    public String dateAmountValue;
    public String serviceId;
    /** The name of the accounts that can pay for the fare. */
    public String accountName;
    public List<TagRaw> idtags;

    public SubscriptionRaw() {
    }

    /**
     * True when one of the fare's tags has this id.
     */
    public boolean hasTag(long tagId) {
        if (idtags == null) {
            return false;
        }
        String id = String.valueOf(tagId);
        for (TagRaw tag : idtags) {
            if (tag != null && id.equals(tag.id)) {
                return true;
            }
        }
        return false;
    }
}
