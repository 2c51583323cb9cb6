/*
 * A purchased train journey kept in ObjectBox: stations, train, coach and seat, passenger, ticket
 * number and status, the departure, arrival and purchase dates and the price. The cursor reads it
 * through the getters.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

import java.util.Date;

@Entity
public class TicketsItemTravel {

    private long id;

    private String departureName;

    private String destinationName;

    private String trainNumber;

    private String coachNumber;

    private String seatNumber;

    private String passengerName;

    private String ticketNumber;

    private String status;

    private Date departureDate;

    private Date arrivalDate;

    private Date purchaseDate;

    private double price;

    public TicketsItemTravel() {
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

    public String getTrainNumber() {
        return trainNumber;
    }

    public String getCoachNumber() {
        return coachNumber;
    }

    public String getSeatNumber() {
        return seatNumber;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public String getStatus() {
        return status;
    }

    public Date getDepartureDate() {
        return departureDate;
    }

    public Date getArrivalDate() {
        return arrivalDate;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public double getPrice() {
        return price;
    }
}
