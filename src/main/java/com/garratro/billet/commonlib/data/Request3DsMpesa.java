/*
 * Body of the M-Pesa top-up check: amount, mode and account id.
 */
package com.garratro.billet.commonlib.data;

public class Request3DsMpesa {
    public long amount;
    public String mode;
    public long accountId;

    public Request3DsMpesa() {
    }

    public Request3DsMpesa(long amount, String mode, long accountId) {
        this.amount = amount;
        this.mode = mode;
        this.accountId = accountId;
    }
}
