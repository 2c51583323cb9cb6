/*
 * A bought train ticket (tickets/all): stations, times (ISO 8601), train, coach, seat, passenger,
 * amount and status; params carries the cost and the QR text. The history screen keeps the loaded
 * tickets in ObjectBox (TrainTicketEntityInfo, entity 77) under a local key, where the active
 * tickets screen reads them; the nested parts are stored as JSON text by the converters below.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import com.google.gson.Gson;

import io.objectbox.converter.PropertyConverter;

public class TrainTicket {
    public transient long localId;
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

    /**
     * Stores one nested part as JSON text and reads it back as the given class.
     */
    public abstract static class JsonConverter<T> implements PropertyConverter<T, String> {
        private final Class<T> type;

        JsonConverter(Class<T> type) {
            this.type = type;
        }

        @Override
        public T convertToEntityProperty(String databaseValue) {
            return databaseValue == null ? null : new Gson().fromJson(databaseValue, type);
        }

        @Override
        public String convertToDatabaseValue(T entityProperty) {
            return entityProperty == null ? null : new Gson().toJson(entityProperty);
        }
    }

    public static class StationConverter extends JsonConverter<Station> {
        public StationConverter() {
            super(Station.class);
        }
    }

    public static class TrainConverter extends JsonConverter<Train> {
        public TrainConverter() {
            super(Train.class);
        }
    }

    public static class CoachConverter extends JsonConverter<LockedTicket.Coach> {
        public CoachConverter() {
            super(LockedTicket.Coach.class);
        }
    }

    public static class PlaceConverter extends JsonConverter<Place> {
        public PlaceConverter() {
            super(Place.class);
        }
    }

    public static class PersonConverter extends JsonConverter<TrainPerson> {
        public PersonConverter() {
            super(TrainPerson.class);
        }
    }

    public static class ParamsConverter extends JsonConverter<Params> {
        public ParamsConverter() {
            super(Params.class);
        }
    }
}
