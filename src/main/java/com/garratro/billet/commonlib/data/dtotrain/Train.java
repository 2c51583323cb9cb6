/*
 * The train of one search leg: id, name and its coaches.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import java.util.ArrayList;
import java.util.List;

public class Train {
    public String id;
    public String name;
    public List<ServicePoint> servicePoints = new ArrayList<>();

    public Train() {
    }
}
