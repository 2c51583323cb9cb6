/*
 * Describes the TicketsItemTravel entity to ObjectBox: entity id 33, a long key read through
 * getId, eight String columns, three java.util.Date columns and a double price.
 * TicketsItemTravelCursor reads the property ids and the id getter from here.
 */
package com.garratro.billet.commonlib.data.dto;

import java.util.Date;

/**
 * Static description of TicketsItemTravel that ObjectBox reads through the EntityInfo methods
 * below; each method returns one of the static fields or a constant.
 */
public final class TicketsItemTravelEntityInfo implements io.objectbox.EntityInfo<TicketsItemTravel> {

  public static final Class<TicketsItemTravel> entityClass = TicketsItemTravel.class;

  /**
   * Returned by getCursorFactory; because it is a static field, one factory object serves every
   * request.
   */
  public static final io.objectbox.internal.CursorFactory<TicketsItemTravel> cursorFactory = new TicketsItemTravelCursor.Factory();

  /**
   * Declared before instance, so it is already set when instance is created; getIdGetter returns
   * this single object.
   */
  static final IdGetter idGetter = new IdGetter();

  /**
   * Created before the Property fields below, which pass it in; static fields initialize in
   * declaration order.
   */
  public final static TicketsItemTravelEntityInfo instance = new TicketsItemTravelEntityInfo();

  /**
   * The trailing true marks this as the key property, and both names are id. In this class each
   * property id is its ordinal plus one: priceProperty has ordinal 12 and id 13, and
   * departureNameProperty has ordinal 1 and id 2.
   */
  public static final io.objectbox.Property<TicketsItemTravel> idProperty = new io.objectbox.Property<>(instance, 0, 1, long.class, "id", true, "id");

  public static final io.objectbox.Property<TicketsItemTravel> departureNameProperty = new io.objectbox.Property<>(instance, 1, 2, String.class, "departureName");

  public static final io.objectbox.Property<TicketsItemTravel> destinationNameProperty = new io.objectbox.Property<>(instance, 2, 3, String.class, "destinationName");

  public static final io.objectbox.Property<TicketsItemTravel> trainNumberProperty = new io.objectbox.Property<>(instance, 3, 4, String.class, "trainNumber");

  public static final io.objectbox.Property<TicketsItemTravel> coachNumberProperty = new io.objectbox.Property<>(instance, 4, 5, String.class, "coachNumber");

  public static final io.objectbox.Property<TicketsItemTravel> seatNumberProperty = new io.objectbox.Property<>(instance, 5, 6, String.class, "seatNumber");

  public static final io.objectbox.Property<TicketsItemTravel> passengerNameProperty = new io.objectbox.Property<>(instance, 6, 7, String.class, "passengerName");

  public static final io.objectbox.Property<TicketsItemTravel> ticketNumberProperty = new io.objectbox.Property<>(instance, 7, 8, String.class, "ticketNumber");

  public static final io.objectbox.Property<TicketsItemTravel> statusProperty = new io.objectbox.Property<>(instance, 8, 9, String.class, "status");

  /**
   * Typed as java.util.Date, like arrivalDate and purchaseDate; the matching entity field for each
   * may be null.
   */
  public static final io.objectbox.Property<TicketsItemTravel> departureDateProperty = new io.objectbox.Property<>(instance, 9, 10, Date.class, "departureDate");

  public static final io.objectbox.Property<TicketsItemTravel> arrivalDateProperty = new io.objectbox.Property<>(instance, 10, 11, Date.class, "arrivalDate");

  public static final io.objectbox.Property<TicketsItemTravel> purchaseDateProperty = new io.objectbox.Property<>(instance, 11, 12, Date.class, "purchaseDate");

  /**
   * Declared as primitive double, which matches the entity's double price field, so it has no null
   * value.
   */
  public static final io.objectbox.Property<TicketsItemTravel> priceProperty = new io.objectbox.Property<>(instance, 12, 13, double.class, "price");

  /**
   * Listed in ordinal order, matching the second constructor argument of each property.
   */
  @SuppressWarnings("unchecked")
  public static final io.objectbox.Property<TicketsItemTravel>[] allProperties = new io.objectbox.Property[]{
      idProperty,
      departureNameProperty,
      destinationNameProperty,
      trainNumberProperty,
      coachNumberProperty,
      seatNumberProperty,
      passengerNameProperty,
      ticketNumberProperty,
      statusProperty,
      departureDateProperty,
      arrivalDateProperty,
      purchaseDateProperty,
      priceProperty
  };

  /**
   * The same object as idProperty under a second name; getIdProperty returns it.
   */
  public static final io.objectbox.Property<TicketsItemTravel> primaryKeyProperty = idProperty;

  @Override
  public io.objectbox.Property<TicketsItemTravel>[] getAllProperties() {
    // Returns the shared array itself, so writing into the result changes it for every later
    // caller.
    return allProperties;
  }

  @Override
  public io.objectbox.internal.IdGetter<TicketsItemTravel> getIdGetter() {
    return idGetter;
  }

  @Override
  public io.objectbox.Property<TicketsItemTravel> getIdProperty() {
    return primaryKeyProperty;
  }

  @Override
  public io.objectbox.internal.CursorFactory<TicketsItemTravel> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public Class<TicketsItemTravel> getEntityClass() {
    return entityClass;
  }

  @Override
  public String getEntityName() {
    // Returns the same literal as getDbName; changing one without the other gives the entity two
    // different names.
    return "TicketsItemTravel";
  }

  @Override
  public String getDbName() {
    return "TicketsItemTravel";
  }

  @Override
  public int getEntityId() {
    // Fixed entity id of this type in the store's model.
    return 33;
  }

  /**
   * Goes through the entity's getId(), so it reports the key last given to setId, or 0 if setId
   * was never called.
   */
  static final class IdGetter implements io.objectbox.internal.IdGetter<TicketsItemTravel> {

    @Override
    public long getId(TicketsItemTravel entity) {
      return entity.getId();
    }
  }
}
