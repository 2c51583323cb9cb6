/*
 * Body of a card top-up paid from the user's account: amount in minor units, the user's login and
 * the card (tag) id.
 */
package com.garratro.billet.commonlib.data;

public class RequestTopupFromAccount {
    public long amount;
    public String userId;
    public long tagId;

    public RequestTopupFromAccount() {
    }

    public RequestTopupFromAccount(long amount, String userId, long tagId) {
        this.amount = amount;
        this.userId = userId;
        this.tagId = tagId;
    }
}
