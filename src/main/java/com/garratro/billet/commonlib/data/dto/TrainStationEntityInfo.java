/*
 * Describes the TrainStation entity to ObjectBox: entity id 32, the long key id and two String
 * columns, name and timeZone. The id getter reads the public id field.
 */
package com.garratro.billet.commonlib.data.dto;

public final class TrainStationEntityInfo implements io.objectbox.EntityInfo<TrainStation> {

  public static final Class<TrainStation> entityClass = TrainStation.class;

  public static final io.objectbox.internal.CursorFactory<TrainStation> cursorFactory = new TrainStationCursor.Factory();

  static final IdGetter idGetter = new IdGetter();

  /**
   * Created before the Property fields below, which pass it in; static fields initialize in
   * declaration order.
   */
  public final static TrainStationEntityInfo instance = new TrainStationEntityInfo();

  public static final io.objectbox.Property<TrainStation> idProperty = new io.objectbox.Property<>(instance, 0, 1, long.class, "id", true, "id");

  public static final io.objectbox.Property<TrainStation> nameProperty = new io.objectbox.Property<>(instance, 1, 2, String.class, "name");

  public static final io.objectbox.Property<TrainStation> timeZoneProperty = new io.objectbox.Property<>(instance, 2, 3, String.class, "timeZone");

  /**
   * Listed in ordinal order, matching the second constructor argument of each property.
   */
  @SuppressWarnings("unchecked")
  public static final io.objectbox.Property<TrainStation>[] allProperties = new io.objectbox.Property[]{
      idProperty,
      nameProperty,
      timeZoneProperty
  };

  public static final io.objectbox.Property<TrainStation> primaryKeyProperty = idProperty;

  @Override
  public io.objectbox.Property<TrainStation>[] getAllProperties() {
    return allProperties;
  }

  @Override
  public io.objectbox.internal.IdGetter<TrainStation> getIdGetter() {
    return idGetter;
  }

  @Override
  public io.objectbox.Property<TrainStation> getIdProperty() {
    return primaryKeyProperty;
  }

  @Override
  public io.objectbox.internal.CursorFactory<TrainStation> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public Class<TrainStation> getEntityClass() {
    return entityClass;
  }

  @Override
  public String getEntityName() {
    return "TrainStation";
  }

  @Override
  public String getDbName() {
    return "TrainStation";
  }

  @Override
  public int getEntityId() {
    // Fixed entity id of this type in the store's model.
    return 32;
  }

  static final class IdGetter implements io.objectbox.internal.IdGetter<TrainStation> {

    @Override
    public long getId(TrainStation entity) {
      return entity.id;
    }
  }
}
