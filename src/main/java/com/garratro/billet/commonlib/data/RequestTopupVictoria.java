/*
 * Body of the card top-up check: account id and amount.
 */
package com.garratro.billet.commonlib.data;

public class RequestTopupVictoria {
    public long accountId;
    public double amount;

    public RequestTopupVictoria() {
    }

    public RequestTopupVictoria(long accountId, double amount) {
        this.accountId = accountId;
        this.amount = amount;
    }
}
