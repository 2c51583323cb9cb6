/*
 * Reply of the ticket return call: the refund in minor units as a decimal string, null when
 * none can be given.
 */
package com.garratro.billet.commonlib.data.dtotrain;

public class TicketReturnResponse {
    public String refundValue;

    public TicketReturnResponse() {
    }
}
