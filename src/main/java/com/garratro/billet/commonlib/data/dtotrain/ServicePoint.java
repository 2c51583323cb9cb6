/*
 * A coach of a train as the search reply lists it. type "COACH" marks a coach without seat
 * places (standing); any other type has seats. price is the fare of a place in minor units;
 * freePlaces counts the free places (null when the reply does not say); places are the seat
 * places with their position on the coach plan (x, y in plan cells) and whether each is free.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import java.util.ArrayList;
import java.util.List;

public class ServicePoint {
    public static final String TYPE_UNSEATED = "COACH";

    public String id;
    public String name;
    public String number;
    public String type;
    public String coachClass;
    public String className;
    public long price;
    public Integer freePlaces;
    public List<PlaceInfo> places;

    public ServicePoint() {
    }

    /**
     * One seat place of the coach.
     */
    public static class PlaceInfo {
        public String id;
        public String number;
        public int x;
        public int y;
        public boolean free;
    }

    /**
     * A sample seated coach with two free places and one taken, for layout previews.
     */
    public static ServicePoint getDisplayItem() {
        ServicePoint item = new ServicePoint();
        item.id = "1";
        item.name = "Economy";
        item.number = "1";
        item.coachClass = "2";
        item.className = "Economy";
        item.price = 1500;
        item.places = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            PlaceInfo place = new PlaceInfo();
            place.id = String.valueOf(i + 1);
            place.number = String.valueOf(i + 1);
            place.x = i;
            place.free = i != 1;
            item.places.add(place);
        }
        item.freePlaces = 2;
        return item;
    }

    public boolean isSeated() {
        return !TYPE_UNSEATED.equals(type);
    }
}
