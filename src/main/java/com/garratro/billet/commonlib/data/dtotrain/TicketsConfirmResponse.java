/*
 * Reply of the train ticket purchase confirmation.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import java.util.HashMap;

public class TicketsConfirmResponse {
    public String ordernumber;
    public String url;
    public HashMap<String, String> paymentParams;

    public TicketsConfirmResponse() {
    }
}
