/*
 * Body of the 3-D Secure confirmation: the order number and the gateway parameters from the
 * redirect (null when there are none).
 */
package com.garratro.billet.commonlib.data;

public class Confirm3Ds10Request {
    public String ordernumber;
    public PaymentParams0 paymentParams;

    public Confirm3Ds10Request() {
    }

    public Confirm3Ds10Request(String ordernumber, PaymentParams0 paymentParams) {
        this.ordernumber = ordernumber;
        this.paymentParams = paymentParams;
    }
}
