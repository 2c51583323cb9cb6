/*
 * Reply of v3 authorizations/do; a description is the server's message about a failed payment.
 */
package com.garratro.billet.commonlib.data.dtotrain;

public class PaymentResultMoja {
    public String status;
    public String description;

    public PaymentResultMoja() {
    }

    public String getDescription() {
        return description;
    }
}
