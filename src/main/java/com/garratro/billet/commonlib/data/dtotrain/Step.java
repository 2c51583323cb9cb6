/*
 * One leg of a train search result as the server sends it: the train with its coaches, the
 * stations (ids) and dates (ISO 8601), the work order and the stations passed on the way.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import java.util.ArrayList;
import java.util.List;

public class Step {
    public int sequenceNumber;
    public Train train;
    public boolean extReserve;
    public String from;
    public String to;
    public String fromDate;
    public String finishDate;
    public String workOrderId;
    public int availableSeats;
    public List<String> stations;

    public Step() {
    }

    /**
     * The names of the stations passed, never null.
     */
    public List<String> getStepStations() {
        return stations == null ? new ArrayList<>() : new ArrayList<>(stations);
    }
}
