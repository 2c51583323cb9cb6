/*
 * Paid and unpaid event counts of one payment type, with the paid sum in minor units, as the
 * server's statistics (api/v2/uevents/counts) give them.
 */
package com.garratro.billet.clientv2.uzdash;

public class PaymentCounts {
    public long paidCount;
    public long notPaidCount;
    public long paidSum;
}
