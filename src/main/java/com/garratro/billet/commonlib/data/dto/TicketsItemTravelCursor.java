/*
 * Writes TicketsItemTravel entities into ObjectBox by splitting one put across three native
 * collect calls. The first two calls hand over four strings each. The final call carries the three
 * dates, the price and the entity id, and returns the stored id. Property ids are read once from
 * TicketsItemTravelEntityInfo into static fields. The nested Factory lets the store build a cursor for a given
 * transaction and native handle.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import java.util.Date;

/**
 * CURSOR class for TicketsItemTravel.
 */
public final class TicketsItemTravelCursor extends Cursor<TicketsItemTravel> {

  /**
   * Creates a cursor bound to the given transaction and native cursor handle. The store calls this
   * whenever it needs to read or write TicketsItemTravel within a transaction.
   */
  static final class Factory implements io.objectbox.internal.CursorFactory<TicketsItemTravel> {
    @Override
    public Cursor<TicketsItemTravel> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
      return new TicketsItemTravelCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }

  /**
   * The id getter and all property ids are copied once at class load, so put does not re-read them
   * on every write.
   */
  private static final TicketsItemTravelEntityInfo.IdGetter idGetter = TicketsItemTravelEntityInfo.idGetter;

  private final static int departureNamePropertyId = TicketsItemTravelEntityInfo.departureNameProperty.id;

  private final static int destinationNamePropertyId = TicketsItemTravelEntityInfo.destinationNameProperty.id;

  private final static int trainNumberPropertyId = TicketsItemTravelEntityInfo.trainNumberProperty.id;

  private final static int coachNumberPropertyId = TicketsItemTravelEntityInfo.coachNumberProperty.id;

  private final static int seatNumberPropertyId = TicketsItemTravelEntityInfo.seatNumberProperty.id;

  private final static int passengerNamePropertyId = TicketsItemTravelEntityInfo.passengerNameProperty.id;

  private final static int ticketNumberPropertyId = TicketsItemTravelEntityInfo.ticketNumberProperty.id;

  private final static int statusPropertyId = TicketsItemTravelEntityInfo.statusProperty.id;

  private final static int departureDatePropertyId = TicketsItemTravelEntityInfo.departureDateProperty.id;

  private final static int arrivalDatePropertyId = TicketsItemTravelEntityInfo.arrivalDateProperty.id;

  private final static int purchaseDatePropertyId = TicketsItemTravelEntityInfo.purchaseDateProperty.id;

  private final static int pricePropertyId = TicketsItemTravelEntityInfo.priceProperty.id;

  public TicketsItemTravelCursor(Transaction tx, long cursor, BoxStore boxStore) {
    // TicketsItemTravelEntityInfo.instance supplies the entity metadata that the base Cursor uses for this
    // type.
    super(tx, cursor, TicketsItemTravelEntityInfo.instance, boxStore);
  }

  @Override
  public final long getId(TicketsItemTravel entity) {
    return idGetter.getId(entity);
  }

  @Override
  public final long put(TicketsItemTravel entity) {
    String departureName = entity.getDepartureName();
    // A null string is sent with property id 0, so the native side leaves the property unset
    // instead of writing a value.
    int departureNameIndex = departureName != null ? departureNamePropertyId : 0;
    String destinationName = entity.getDestinationName();
    int destinationNameIndex = destinationName != null ? destinationNamePropertyId : 0;
    String trainNumber = entity.getTrainNumber();
    int trainNumberIndex = trainNumber != null ? trainNumberPropertyId : 0;
    String coachNumber = entity.getCoachNumber();
    int coachNumberIndex = coachNumber != null ? coachNumberPropertyId : 0;
    // Flag 1 opens a multi-call put. The values are buffered, and nothing is stored until a later
    // call carries the complete flag.
    collect400000(
            cursor, 0, 1,
            departureNameIndex, departureName, destinationNameIndex, destinationName, trainNumberIndex, trainNumber, coachNumberIndex, coachNumber);

    String seatNumber = entity.getSeatNumber();
    int seatNumberIndex = seatNumber != null ? seatNumberPropertyId : 0;
    String passengerName = entity.getPassengerName();
    int passengerNameIndex = passengerName != null ? passengerNamePropertyId : 0;
    String ticketNumber = entity.getTicketNumber();
    int ticketNumberIndex = ticketNumber != null ? ticketNumberPropertyId : 0;
    String status = entity.getStatus();
    int statusIndex = status != null ? statusPropertyId : 0;
    // Flag 0 continues the put started above, so the order of these three calls must be kept.
    collect400000(
            cursor, 0, 0,
            seatNumberIndex, seatNumber, passengerNameIndex, passengerName, ticketNumberIndex, ticketNumber, statusIndex, status);

    Date departureDate = entity.getDepartureDate();
    int departureDateIndex = departureDate != null ? departureDatePropertyId : 0;
    Date arrivalDate = entity.getArrivalDate();
    int arrivalDateIndex = arrivalDate != null ? arrivalDatePropertyId : 0;
    Date purchaseDate = entity.getPurchaseDate();
    int purchaseDateIndex = purchaseDate != null ? purchaseDatePropertyId : 0;
    // Flag 2 completes the put with entity.getId() as the key, where 0 asks for a new id. Dates
    // travel as epoch milliseconds and are ignored when their property id is 0. The last pair
    // carries the price, which is always written.
    long id = collect313311(
            cursor, entity.getId(), 2,
            0, null, 0, null, 0, null, 0, null,
            departureDateIndex, departureDate != null ? departureDate.getTime() : 0, arrivalDateIndex, arrivalDate != null ? arrivalDate.getTime() : 0, purchaseDateIndex, purchaseDate != null ? purchaseDate.getTime() : 0,
            0, 0, 0, 0, 0, 0,
            0, 0, pricePropertyId, entity.getPrice());
    // The returned id is written back, so a later put of the same object updates the row instead
    // of inserting another.
    entity.setId(id);
    return id;
  }
}
