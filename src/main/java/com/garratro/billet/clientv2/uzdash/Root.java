/*
 * The server's event statistics (api/v2/uevents/counts): totals per payment type (bank card, cash,
 * transport card, undefined) and the breakdown into object sets (eventCountSet), each of which
 * can break down further.
 */
package com.garratro.billet.clientv2.uzdash;

import java.util.List;

public class Root {
    public PaymentCounts bankCard;
    public PaymentCounts byCash;
    public PaymentCounts transportCard;
    public PaymentCounts undefined;
    public List<EventCountSet> eventCountSet;
}
