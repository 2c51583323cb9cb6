/*
 * Body of the train checkout 3-D Secure check: the locked tickets to pay for.
 */
package com.garratro.billet.commonlib.data;

import com.garratro.billet.commonlib.data.dtotrain.LockedTicket;

import java.util.List;

public class Check3dsRequestENR {
    public List<LockedTicket> tickets;

    public Check3dsRequestENR() {
    }

    public Check3dsRequestENR(List<LockedTicket> tickets) {
        this.tickets = tickets;
    }
}
