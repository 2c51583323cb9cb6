/*
 * Reply of qr/pay: the events the payment created.
 */
package com.garratro.billet.commonlib.data.dto;

import java.util.List;

public class ListEventRaw {
    public List<EventEntryRaw> events;

    public ListEventRaw() {
    }
}
