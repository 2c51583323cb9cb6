/*
 * Body of the account top-up check: event id, step and amount.
 */
package com.garratro.billet.commonlib.data;

public class RequestTopupYemenAccount {
    public long eventId;
    public String step;
    public long amount;

    public RequestTopupYemenAccount() {
    }

    public RequestTopupYemenAccount(long eventId, String step, long amount) {
        this.eventId = eventId;
        this.step = step;
        this.amount = amount;
    }
}
