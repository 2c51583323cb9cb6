/*
 * One ticket locked for a Moja trip: its id, amount and currency.
 */
package com.garratro.billet.commonlib.data.dtotrain;

public class LockedTicketResultMoja {
    public String id;
    public double amount;
    public String currency;

    public LockedTicketResultMoja() {
    }
}
