/*
 * A bought event as kept in Prefs "purchasedIds" (a JSON list): the event's name, time and place,
 * and the persons holding a ticket with their seats.
 */
package com.garratro.billet.clientv2.events;

import java.util.List;

public class DemoEvent {
    public long id;
    public String name;
    public String time;
    public String place;
    public List<Person> persons;

    public static class Person {
        public String name;
        public String seat;
    }
}
