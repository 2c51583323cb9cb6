/*
 * A bought ticket as the server sends it (api/v2/tickets): its fare, its tag, the units used and
 * its dates as ISO 8601 text. The remaining percent is the units not yet used against the fare's
 * prepaid units.
 */
package com.garratro.billet.commonlib.data.common;

public class TicketRaw {
    public long id;
    public SubscriptionRaw fare;
    public TagRaw idtag;
    public int units;
    public int status;
    public String startDate;
    public String expiryDate;
    public String createdDate;

    public TicketRaw() {
    }

    /**
     * The fare's prepaid units, 0 without a fare.
     */
    public int getFareUnits() {
        return fare == null ? 0 : (int) fare.prepaidUnits;
    }

    /**
     * (fare units - units) * 100 / fare units, or null when the fare has no units (a ticket not counted in
     * units).
     */
    public Integer getRemainingPercent() {
        int fareUnits = getFareUnits();
        if (fareUnits <= 0) {
            return null;
        }
        return (fareUnits - units) * 100 / fareUnits;
    }

    /**
     * "42%" for 42, an empty text for null.
     */
    public String getPercentDisplay(Integer percent) {
        return percent == null ? "" : percent + "%";
    }
}
