/*
 * Reply of the ticket return call: the refund in minor units, null when none can be given.
 */
package com.garratro.billet.commonlib.data.dtotrain;

public class TicketReturnResponse {
    public Double refundValue;

    public TicketReturnResponse() {
    }
}
