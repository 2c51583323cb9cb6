/*
 * Body of accounts/transfer: source account, target account and amount in minor units.
 */
package com.garratro.billet.commonlib.data;

public class RequestTransferStart {
    public long accountIdFrom;
    public long accountIdTo;
    public long amount;

    public RequestTransferStart() {
    }

    public RequestTransferStart(long accountIdFrom, long accountIdTo, long amount) {
        this.accountIdFrom = accountIdFrom;
        this.accountIdTo = accountIdTo;
        this.amount = amount;
    }
}
