/*
 * A saved train search the user reuses: stations, coach class, train type, passenger profile and
 * seat class, with a counter of how often it was used. Kept in ObjectBox. Favorites sort by that
 * counter, the most used first.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

@Entity
public class TicketsItemFavorite implements Comparable<TicketsItemFavorite> {

    private long id;

    private String departureName;

    private String destinationName;

    private String coachClass;

    private String trainType;

    private String profile;

    private String seatClass;

    private int useCount;

    public TicketsItemFavorite() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDepartureStation() {
        return departureName;
    }

    public String getDestinationStation() {
        return destinationName;
    }

    public String getCoach() {
        return coachClass;
    }

    public String getTrain() {
        return trainType;
    }

    public String getProfile() {
        return profile;
    }

    public String getSeat() {
        return seatClass;
    }

    public int getUseCount() {
        return useCount;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    /**
     * Higher use counts come first.
     */
    @Override
    public int compareTo(TicketsItemFavorite other) {
        return Integer.compare(other.useCount, useCount);
    }
}
