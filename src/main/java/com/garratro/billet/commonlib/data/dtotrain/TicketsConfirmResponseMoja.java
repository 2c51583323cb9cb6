/*
 * One bought ticket in the tickets/buy_ticket_ext reply.
 */
package com.garratro.billet.commonlib.data.dtotrain;

public class TicketsConfirmResponseMoja {
    public String id;
    public String status;
    public String qr;

    public TicketsConfirmResponseMoja() {
    }
}
