/*
 * The ticket of one person for a bought event, shown as a ticket row with its QR button.
 */
package com.garratro.billet.clientv2.events;

class PersonTicketItem extends TicketRaw {
    PersonTicketItem(DemoEvent event, DemoEvent.Person person) {
        name = event.name;
        time = event.time;
        place = event.place;
        this.person = person.name;
        seat = person.seat;
    }
}
