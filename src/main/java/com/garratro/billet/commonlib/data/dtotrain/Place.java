/*
 * A seat as a locked or bought ticket names it.
 */
package com.garratro.billet.commonlib.data.dtotrain;

public class Place {
    public String id;
    public String number;

    public Place() {
    }
}
