/*
 * A coach of a train as the search reply lists it. type "COACH" marks a coach without seat
 * places (standing); any other type has seats.
 */
package com.garratro.billet.commonlib.data.dtotrain;

public class ServicePoint {
    public static final String TYPE_UNSEATED = "COACH";

    public String id;
    public String name;
    public String number;
    public String type;
    public String coachClass;
    public String className;

    public ServicePoint() {
    }

    public boolean isSeated() {
        return !TYPE_UNSEATED.equals(type);
    }
}
