/*
 * Body of the ticket return call: apply false asks only for the refund quote, true returns the
 * ticket.
 */
package com.garratro.billet.commonlib.data.dtotrain;

public class TicketReturnRequest {
    public boolean apply;

    public TicketReturnRequest() {
    }
}
