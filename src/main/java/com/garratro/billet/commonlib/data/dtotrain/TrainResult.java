/*
 * One journey option of the detailed train search: times (ISO 8601), duration in minutes,
 * currency, starting price in minor units and its legs.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import java.util.ArrayList;
import java.util.List;

public class TrainResult {
    public String timeStart;
    public String timeFinish;
    public int duration;
    public String currency;
    public long startingPrice;
    public List<Step> steps = new ArrayList<>();

    public TrainResult() {
    }
}
