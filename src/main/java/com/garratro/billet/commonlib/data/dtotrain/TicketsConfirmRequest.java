/*
 * Body of the train ticket purchase confirmation: the order number of the 3-D Secure check.
 */
package com.garratro.billet.commonlib.data.dtotrain;

public class TicketsConfirmRequest {
    public String ordernumber;

    public TicketsConfirmRequest() {
    }

    public TicketsConfirmRequest(String ordernumber) {
        this.ordernumber = ordernumber;
    }
}
