/*
 * Describes the UserProfile entity to ObjectBox: entity id 48, keyed by localId. The params map is
 * stored as byte[] through StringMapConverter, and gender is an int column.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.converter.StringMapConverter;

import java.util.Map;

public final class UserProfileEntityInfo implements io.objectbox.EntityInfo<UserProfile> {

  public static final Class<UserProfile> entityClass = UserProfile.class;

  public static final io.objectbox.internal.CursorFactory<UserProfile> cursorFactory = new UserProfileCursor.Factory();

  static final IdGetter idGetter = new IdGetter();

  /**
   * Created before the Property fields below, which pass it in; static fields initialize in
   * declaration order.
   */
  public final static UserProfileEntityInfo instance = new UserProfileEntityInfo();

  public static final io.objectbox.Property<UserProfile> localIdProperty = new io.objectbox.Property<>(instance, 0, 1, long.class, "localId", true, "localId");

  public static final io.objectbox.Property<UserProfile> firstNameProperty = new io.objectbox.Property<>(instance, 1, 2, String.class, "firstName");

  public static final io.objectbox.Property<UserProfile> lastNameProperty = new io.objectbox.Property<>(instance, 2, 3, String.class, "lastName");

  public static final io.objectbox.Property<UserProfile> emailProperty = new io.objectbox.Property<>(instance, 3, 4, String.class, "email");

  public static final io.objectbox.Property<UserProfile> patronymicNameProperty = new io.objectbox.Property<>(instance, 4, 5, String.class, "patronymicName");

  /**
   * The entity holds a Map, which StringMapConverter stores as byte[].
   */
  public static final io.objectbox.Property<UserProfile> paramsProperty = new io.objectbox.Property<>(instance, 5, 6, byte[].class, "params", false, "params", StringMapConverter.class, Map.class);

  public static final io.objectbox.Property<UserProfile> genderProperty = new io.objectbox.Property<>(instance, 6, 7, int.class, "gender");

  /**
   * Listed in ordinal order, matching the second constructor argument of each property.
   */
  @SuppressWarnings("unchecked")
  public static final io.objectbox.Property<UserProfile>[] allProperties = new io.objectbox.Property[]{
      localIdProperty,
      firstNameProperty,
      lastNameProperty,
      emailProperty,
      patronymicNameProperty,
      paramsProperty,
      genderProperty
  };

  public static final io.objectbox.Property<UserProfile> primaryKeyProperty = localIdProperty;

  @Override
  public io.objectbox.Property<UserProfile>[] getAllProperties() {
    return allProperties;
  }

  @Override
  public io.objectbox.internal.IdGetter<UserProfile> getIdGetter() {
    return idGetter;
  }

  @Override
  public io.objectbox.Property<UserProfile> getIdProperty() {
    return primaryKeyProperty;
  }

  @Override
  public io.objectbox.internal.CursorFactory<UserProfile> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public Class<UserProfile> getEntityClass() {
    return entityClass;
  }

  @Override
  public String getEntityName() {
    return "UserProfile";
  }

  @Override
  public String getDbName() {
    return "UserProfile";
  }

  @Override
  public int getEntityId() {
    // Fixed entity id of this type in the store's model.
    return 48;
  }

  static final class IdGetter implements io.objectbox.internal.IdGetter<UserProfile> {

    @Override
    public long getId(UserProfile entity) {
      return entity.localId;
    }
  }
}
