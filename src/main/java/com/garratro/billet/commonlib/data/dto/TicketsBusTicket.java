/*
 * A purchased bus ticket kept in ObjectBox: route names, price and currency, departure, arrival
 * and purchase dates, classes, the passenger as ready-made text, ticket, bus and seat numbers, a
 * returned flag and the two delays. The cursor reads it through the getters.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

import java.util.Date;

/**
 * ObjectBox entity whose values the ticket cursor reads only through getters; setId is the single
 * setter, and it is how that cursor hands back the stored key.
 */
@Entity
public class TicketsBusTicket {

    /**
     * Stays 0 until the first put; the cursor passes this value as the key, and ObjectBox treats a
     * key of 0 as a new record.
     */
    private long id;

    private String departureName;

    private String destinationName;

    /**
     * This is a primitive, so the cursor stores it on every put with no null check; the same holds
     * for returned and the two delays.
     */
    private double amount;

    private String currency;

    /**
     * A null date here, or in destinationDate or purchaseDate, is left out of the stored record; a
     * set date is sent as its getTime() milliseconds.
     */
    private Date departureDate;

    private Date destinationDate;

    private String coachClass;

    private String seatClass;

    private Date purchaseDate;

    private boolean returned;

    private String personNameFull;

    private String personIdAndNumber;

    private String ticketNumber;

    private String busNumber;

    private String seatNumber;

    private int departureDelay;

    private int arrivalDelay;

    /**
     * Leaves every field at its default: null references, 0, 0.0 and false.
     */
    public TicketsBusTicket() {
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

    public double getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public Date getDepartureDate() {
        return departureDate;
    }

    public Date getDestinationDate() {
        return destinationDate;
    }

    public String getCoachClass() {
        return coachClass;
    }

    public String getSeatClass() {
        return seatClass;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public boolean isReturned() {
        return returned;
    }

    public String getPersonNameFull() {
        return personNameFull;
    }

    public String getPersonIdAndNumber() {
        return personIdAndNumber;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public String getBusNumber() {
        return busNumber;
    }

    public String getSeatNumber() {
        return seatNumber;
    }

    public int getDepartureDelay() {
        return departureDelay;
    }

    public int getArrivalDelay() {
        return arrivalDelay;
    }
}
