/*
 * Reply of the Moja top-up check.
 */
package com.garratro.billet.commonlib.data;

public class MojaTopupResponse {
    public String ordernumber;
    public String url;

    public MojaTopupResponse() {
    }
}
