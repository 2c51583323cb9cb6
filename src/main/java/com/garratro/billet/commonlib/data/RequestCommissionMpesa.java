/*
 * Body of kenya/charge: the amount whose commission is asked for.
 */
package com.garratro.billet.commonlib.data;

public class RequestCommissionMpesa {
    public long amount;

    public RequestCommissionMpesa() {
    }

    public RequestCommissionMpesa(long amount) {
        this.amount = amount;
    }
}
