/*
 * Body of v3 authorizations/do: the card number, its validity, the currency and the locked
 * tickets paid for.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import java.util.List;

public class PaymentRequestMoja {
    public String pan;
    public long validity;
    public String currency;
    public List<LockedTicketResultMoja> tickets;

    public PaymentRequestMoja() {
    }

    public static PaymentRequestMoja create(String pan, long validity, String currency, List<LockedTicketResultMoja> tickets) {
        PaymentRequestMoja request = new PaymentRequestMoja();
        request.pan = pan;
        request.validity = validity;
        request.currency = currency;
        request.tickets = tickets;
        return request;
    }
}
