/*
 * Body of tickets/lock_ticket for a Moja trip: the trip id, the fare kind and the ticket count.
 */
package com.garratro.billet.commonlib.data.dtotrain;

public class LockTicketRequestMoja {
    public String tripId;
    public String fareKind;
    public int count;

    public LockTicketRequestMoja() {
    }

    public LockTicketRequestMoja(SearchResultMoja trip, String fareKind, int count) {
        this.tripId = trip == null ? null : trip.id;
        this.fareKind = fareKind;
        this.count = count;
    }
}
