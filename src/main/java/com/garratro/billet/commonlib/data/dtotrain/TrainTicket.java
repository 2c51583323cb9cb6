/*
 * A bought train ticket (tickets/all): stations, times (ISO 8601), train, coach, seat, passenger,
 * amount and status; params carries the cost and the QR text.
 */
package com.garratro.billet.commonlib.data.dtotrain;

public class TrainTicket {
    public String id;
    public String createdDate;
    public int act_status;
    public Station from;
    public Station to;
    public String timeStart;
    public String timeFinish;
    public Train train;
    public LockedTicket.Coach coach;
    public Place seat;
    public TrainPerson person;
    public Double amount;
    public Params params;

    public TrainTicket() {
    }

    public String getPersonFullName() {
        return person == null ? "" : person.getNameFull();
    }

    public static class Params {
        public String cost;
        public String qr;
    }
}
