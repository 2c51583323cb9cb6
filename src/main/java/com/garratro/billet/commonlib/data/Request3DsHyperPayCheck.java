/*
 * Body of the HyperPay top-up check: test mode, amount and both account ids.
 */
package com.garratro.billet.commonlib.data;

public class Request3DsHyperPayCheck {
    public String testMode;
    public long amount;
    public long account_id_in;
    public long account_id_out;

    public Request3DsHyperPayCheck() {
    }

    public Request3DsHyperPayCheck(String testMode, long amount, long account_id_in, long account_id_out) {
        this.testMode = testMode;
        this.amount = amount;
        this.account_id_in = account_id_in;
        this.account_id_out = account_id_out;
    }
}
