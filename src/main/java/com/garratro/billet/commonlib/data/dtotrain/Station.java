/*
 * A train station as the server lists it: id, default name, names by language and time zone.
 * storeTrainStations keeps id, name and zone in the local TrainStation box, from which
 * getStationZone answers by station id.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.TrainStation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Station {
    public String id;
    public String name;
    public String timeZone;
    public Map<String, String> localizationMap;

    public Station() {
    }

    /**
     * The name for the language, or the default name when there is none.
     */
    public String getLocalizedName(String lang) {
        String result = localizationMap != null ? localizationMap.get(lang) : null;
        return result == null ? name : result;
    }

    /**
     * The default name: what the station fields show, and match typed text against.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Replaces the stored stations with these; stations whose id is not numeric are left out.
     */
    public static void storeTrainStations(List<Station> stations) {
        List<TrainStation> list = new ArrayList<>();
        for (Station station : stations) {
            try {
                TrainStation stored = new TrainStation();
                stored.id = Long.parseLong(station.id);
                stored.name = station.name;
                stored.timeZone = station.timeZone;
                list.add(stored);
            } catch (NumberFormatException ignored) {
            }
        }
        App.getBoxStore().boxFor(TrainStation.class).removeAll();
        App.getBoxStore().boxFor(TrainStation.class).put(list);
    }

    /**
     * The stored time zone of the station, or null for an unknown or non-numeric id.
     */
    public static String getStationZone(String stationId) {
        if (stationId == null) {
            return null;
        }
        try {
            TrainStation stored = App.getBoxStore().boxFor(TrainStation.class).get(Long.parseLong(stationId));
            return stored == null ? null : stored.timeZone;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The stored name of the station, or null for an unknown or non-numeric id.
     */
    public static String getStationName(String stationId) {
        if (stationId == null) {
            return null;
        }
        try {
            TrainStation stored = App.getBoxStore().boxFor(TrainStation.class).get(Long.parseLong(stationId));
            return stored == null ? null : stored.name;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
