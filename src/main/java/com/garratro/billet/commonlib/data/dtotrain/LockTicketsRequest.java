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

    /**
     * One item per passenger ticket of every leg, with the coach and seat the passenger chose.
     */
    public static LockTicketsRequest manualSeats(List<Trip> steps) {
        return build(steps, false);
    }

    /**
     * One item per passenger ticket of every leg; the coach is kept when chosen (it carries the
     * class) and the server picks the seats.
     */
    public static LockTicketsRequest autoSeats(List<Trip> steps) {
        return build(steps, true);
    }

    private static LockTicketsRequest build(List<Trip> steps, boolean auto) {
        LockTicketsRequest request = new LockTicketsRequest();
        request.auto = auto;
        for (Trip step : steps) {
            if (step.tickets == null) {
                continue;
            }
            for (PersonTicket ticket : step.tickets) {
                Item item = new Item();
                item.workOrderId = step.workOrderId;
                item.from = step.fromStation.getCode();
                item.to = step.toStation.getCode();
                item.coachId = ticket.coach != null ? ticket.coach.id : null;
                item.seat = !auto && ticket.seat != null ? ticket.seat.number : null;
                item.personId = ticket.person != null ? ticket.person.id : null;
                request.tickets.add(item);
            }
        }
        return request;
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
