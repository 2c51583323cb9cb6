/*
 * A person that can be picked for event tickets; the selection is kept on the item.
 */
package com.garratro.billet.clientv2.events;

public class PassengerItem {
    private final String name;
    public boolean selected;

    public PassengerItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
