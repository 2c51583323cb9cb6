/*
 * One event ticket as the tickets list shows it: the event's name and time, the person, the place
 * and the seat.
 */
package com.garratro.billet.clientv2.events;

public class TicketRaw {
    public String name;
    public String time;
    public String person;
    public String place;
    public String seat;
}
