/*
 * Body of tickets/buy_ticket_ext: the locked tickets to buy.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import java.util.List;

public class PayTicketRequestMojaDebug {
    public List<LockedTicketResultMoja> tickets;

    public PayTicketRequestMojaDebug() {
    }

    public PayTicketRequestMojaDebug(List<LockedTicketResultMoja> tickets) {
        this.tickets = tickets;
    }
}
