/*
 * Reply of kenya/charge: the commission in minor units, null when the server gave none.
 */
package com.garratro.billet.commonlib.data;

public class ResponseCommissionMpesa {
    public Long chargeCents;

    public ResponseCommissionMpesa() {
    }

    public Long getChargeCents() {
        return chargeCents;
    }
}
