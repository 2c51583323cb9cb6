/*
 * A saved bus route the user picks again: departure and destination names, the coach class and
 * how often the favorite was used. Kept in ObjectBox; the cursor reads it through the getters.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

@Entity
public class TicketsBusFavorite {

    private long id;

    private String departureName;

    private String destinationName;

    private String coachClass;

    private int useCount;

    public TicketsBusFavorite() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDepartureName() {
        return departureName;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public String getCoachClass() {
        return coachClass;
    }

    public int getUseCount() {
        return useCount;
    }
}
