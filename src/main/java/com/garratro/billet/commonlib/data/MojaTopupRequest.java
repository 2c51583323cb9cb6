/*
 * Body of the Moja top-up check: account id, amount, text and code.
 */
package com.garratro.billet.commonlib.data;

public class MojaTopupRequest {
    public long accountId;
    public int amount;
    public String text;
    public String code;

    public MojaTopupRequest() {
    }

    public MojaTopupRequest(long accountId, int amount, String text, String code) {
        this.accountId = accountId;
        this.amount = amount;
        this.text = text;
        this.code = code;
    }
}
