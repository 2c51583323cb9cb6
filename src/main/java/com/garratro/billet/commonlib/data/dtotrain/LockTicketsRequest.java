/*
 * Body of tickets/lock_ticket: the seats to lock, one entry per passenger and leg; auto asks the
 * server to choose the seats.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import java.util.ArrayList;
import java.util.List;

public class LockTicketsRequest {
    public boolean auto;
    public List<Item> tickets = new ArrayList<>();

    public LockTicketsRequest() {
    }

    public static class Item {
        public String workOrderId;
        public String from;
        public String to;
        public String coachId;
        public String seat;
        public String personId;
    }
}
