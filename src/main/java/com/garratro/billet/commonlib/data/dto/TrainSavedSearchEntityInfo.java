/*
 * Describes the TrainSavedSearch entity to ObjectBox: entity id 34 with one Property per stored
 * field. isEven is transient and has no property. The id getter reads the public id field.
 */
package com.garratro.billet.commonlib.data.dto;

import java.util.Date;

/**
 * Uses the same layout as the travel entity info: static fields set in declaration order, with
 * each interface method returning one of them or a constant.
 */
public final class TrainSavedSearchEntityInfo implements io.objectbox.EntityInfo<TrainSavedSearch> {

  public static final Class<TrainSavedSearch> entityClass = TrainSavedSearch.class;

  /**
   * Returned by getCursorFactory as the one factory object for this entity.
   */
  public static final io.objectbox.internal.CursorFactory<TrainSavedSearch> cursorFactory = new TrainSavedSearchCursor.Factory();

  static final IdGetter idGetter = new IdGetter();

  /**
   * Created before the Property fields below, which pass it in; static fields initialize in
   * declaration order.
   */
  public final static TrainSavedSearchEntityInfo instance = new TrainSavedSearchEntityInfo();

  /**
   * The trailing true flags this as the key property. Ordinals run from 0 to 8 and each property
   * id is the ordinal plus one, so lastUsedProperty has ordinal 8 and id 9.
   */
  public static final io.objectbox.Property<TrainSavedSearch> idProperty = new io.objectbox.Property<>(instance, 0, 1, long.class, "id", true, "id");

  public static final io.objectbox.Property<TrainSavedSearch> departureIdProperty = new io.objectbox.Property<>(instance, 1, 2, String.class, "departureId");

  public static final io.objectbox.Property<TrainSavedSearch> destinationIdProperty = new io.objectbox.Property<>(instance, 2, 3, String.class, "destinationId");

  public static final io.objectbox.Property<TrainSavedSearch> departureDateProperty = new io.objectbox.Property<>(instance, 3, 4, Date.class, "departureDate");

  /**
   * Stored as a boolean, while the two date properties on either side of it are typed
   * java.util.Date.
   */
  public static final io.objectbox.Property<TrainSavedSearch> searchBothWaysProperty = new io.objectbox.Property<>(instance, 4, 5, boolean.class, "searchBothWays");

  public static final io.objectbox.Property<TrainSavedSearch> backDateProperty = new io.objectbox.Property<>(instance, 5, 6, Date.class, "backDate");

  /**
   * diffDeparture and diffBack are plain int properties, so they hold no null.
   */
  public static final io.objectbox.Property<TrainSavedSearch> diffDepartureProperty = new io.objectbox.Property<>(instance, 6, 7, int.class, "diffDeparture");

  public static final io.objectbox.Property<TrainSavedSearch> diffBackProperty = new io.objectbox.Property<>(instance, 7, 8, int.class, "diffBack");

  /**
   * Typed long rather than Date, so it holds a raw number, not a Date object.
   */
  public static final io.objectbox.Property<TrainSavedSearch> lastUsedProperty = new io.objectbox.Property<>(instance, 8, 9, long.class, "lastUsed");

  /**
   * Listed in ordinal order, matching the second constructor argument of each property.
   */
  @SuppressWarnings("unchecked")
  public static final io.objectbox.Property<TrainSavedSearch>[] allProperties = new io.objectbox.Property[]{
      idProperty,
      departureIdProperty,
      destinationIdProperty,
      departureDateProperty,
      searchBothWaysProperty,
      backDateProperty,
      diffDepartureProperty,
      diffBackProperty,
      lastUsedProperty
  };

  /**
   * Alias of idProperty; getIdProperty hands out this same object.
   */
  public static final io.objectbox.Property<TrainSavedSearch> primaryKeyProperty = idProperty;

  @Override
  public io.objectbox.Property<TrainSavedSearch>[] getAllProperties() {
    // This is the shared array, not a copy; a caller that writes into it changes what later
    // callers see.
    return allProperties;
  }

  @Override
  public io.objectbox.internal.IdGetter<TrainSavedSearch> getIdGetter() {
    return idGetter;
  }

  @Override
  public io.objectbox.Property<TrainSavedSearch> getIdProperty() {
    return primaryKeyProperty;
  }

  @Override
  public io.objectbox.internal.CursorFactory<TrainSavedSearch> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public Class<TrainSavedSearch> getEntityClass() {
    return entityClass;
  }

  @Override
  public String getEntityName() {
    // The entity name and the db name are the same literal.
    return "TrainSavedSearch";
  }

  @Override
  public String getDbName() {
    return "TrainSavedSearch";
  }

  @Override
  public int getEntityId() {
    // Fixed entity id of this type in the store's model.
    return 34;
  }

  /**
   * Reads the id field directly instead of calling a getter, so TrainSavedSearch must keep that
   * field visible to this package; making it private would stop this class from compiling.
   */
  static final class IdGetter implements io.objectbox.internal.IdGetter<TrainSavedSearch> {

    @Override
    public long getId(TrainSavedSearch entity) {
      return entity.id;
    }
  }
}
