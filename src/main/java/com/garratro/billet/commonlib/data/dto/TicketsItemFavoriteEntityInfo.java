/*
 * Describes the TicketsItemFavorite entity to ObjectBox: its class, names, entity id, cursor
 * factory and id getter, plus one Property per stored field. Each Property takes the shared
 * instance, its ordinal, its property id, its Java type and its name. The id property is also
 * marked as the primary key. Query code refers to these static Property fields, and the store
 * reads the rest through the EntityInfo methods.
 */
package com.garratro.billet.commonlib.data.dto;

public final class TicketsItemFavoriteEntityInfo implements io.objectbox.EntityInfo<TicketsItemFavorite> {

  public static final Class<TicketsItemFavorite> entityClass = TicketsItemFavorite.class;

  /**
   * Factory from TicketsItemFavoriteCursor that the store uses to open cursors for this entity.
   */
  public static final io.objectbox.internal.CursorFactory<TicketsItemFavorite> cursorFactory = new TicketsItemFavoriteCursor.Factory();

  static final IdGetter idGetter = new IdGetter();

  /**
   * This must be created before the Property fields below, which pass it in. Static fields
   * initialize in declaration order, so moving it lower would hand them null.
   */
  public final static TicketsItemFavoriteEntityInfo instance = new TicketsItemFavoriteEntityInfo();

  /**
   * Ordinal 0, property id 1, a long named id. true marks it as the id property, and the last
   * argument is its stored name.
   */
  public static final io.objectbox.Property<TicketsItemFavorite> idProperty = new io.objectbox.Property<>(instance, 0, 1, long.class, "id", true, "id");

  public static final io.objectbox.Property<TicketsItemFavorite> departureNameProperty = new io.objectbox.Property<>(instance, 1, 2, String.class, "departureName");

  public static final io.objectbox.Property<TicketsItemFavorite> destinationNameProperty = new io.objectbox.Property<>(instance, 2, 3, String.class, "destinationName");

  public static final io.objectbox.Property<TicketsItemFavorite> coachClassProperty = new io.objectbox.Property<>(instance, 3, 4, String.class, "coachClass");

  public static final io.objectbox.Property<TicketsItemFavorite> trainTypeProperty = new io.objectbox.Property<>(instance, 4, 5, String.class, "trainType");

  public static final io.objectbox.Property<TicketsItemFavorite> profileProperty = new io.objectbox.Property<>(instance, 5, 6, String.class, "profile");

  public static final io.objectbox.Property<TicketsItemFavorite> seatClassProperty = new io.objectbox.Property<>(instance, 6, 7, String.class, "seatClass");

  /**
   * useCount is the only int field; every other field after id is a string.
   */
  public static final io.objectbox.Property<TicketsItemFavorite> useCountProperty = new io.objectbox.Property<>(instance, 7, 8, int.class, "useCount");

  /**
   * Listed in ordinal order, 0 through 7, matching the second constructor argument of each
   * property.
   */
  @SuppressWarnings("unchecked")
  public static final io.objectbox.Property<TicketsItemFavorite>[] allProperties = new io.objectbox.Property[]{
      idProperty,
      departureNameProperty,
      destinationNameProperty,
      coachClassProperty,
      trainTypeProperty,
      profileProperty,
      seatClassProperty,
      useCountProperty
  };

  public static final io.objectbox.Property<TicketsItemFavorite> primaryKeyProperty = idProperty;

  @Override
  public io.objectbox.Property<TicketsItemFavorite>[] getAllProperties() {
    return allProperties;
  }

  @Override
  public io.objectbox.internal.IdGetter<TicketsItemFavorite> getIdGetter() {
    return idGetter;
  }

  @Override
  public io.objectbox.Property<TicketsItemFavorite> getIdProperty() {
    return primaryKeyProperty;
  }

  @Override
  public io.objectbox.internal.CursorFactory<TicketsItemFavorite> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public Class<TicketsItemFavorite> getEntityClass() {
    return entityClass;
  }

  @Override
  public String getEntityName() {
    return "TicketsItemFavorite";
  }

  @Override
  public String getDbName() {
    return "TicketsItemFavorite";
  }

  @Override
  public int getEntityId() {
    // Fixed entity id of this type in the store's model.
    return 31;
  }

  /**
   * Reads the id through the entity's getId accessor.
   */
  static final class IdGetter implements io.objectbox.internal.IdGetter<TicketsItemFavorite> {

    @Override
    public long getId(TicketsItemFavorite entity) {
      return entity.getId();
    }
  }
}
