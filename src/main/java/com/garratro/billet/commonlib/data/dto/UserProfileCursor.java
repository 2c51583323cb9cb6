/*
 * Writes UserProfile entities into ObjectBox in two native collect calls. The first buffers the
 * email and three name strings plus the params map, which StringMapConverter turns into bytes. The
 * second adds gender, completes the put keyed by localId and returns the id. The Factory creates a
 * cursor for a given transaction and native handle, and property ids come from
 * UserProfileEntityInfo once at class load.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.converter.StringMapConverter;

import java.util.Map;

/**
 * CURSOR class for UserProfile.
 */
public final class UserProfileCursor extends Cursor<UserProfile> {

  static final class Factory implements io.objectbox.internal.CursorFactory<UserProfile> {
    @Override
    public Cursor<UserProfile> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
      return new UserProfileCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }

  private static final UserProfileEntityInfo.IdGetter idGetter = UserProfileEntityInfo.idGetter;

  private final static int emailPropertyId = UserProfileEntityInfo.emailProperty.id;

  private final static int firstNamePropertyId = UserProfileEntityInfo.firstNameProperty.id;

  private final static int patronymicNamePropertyId = UserProfileEntityInfo.patronymicNameProperty.id;

  private final static int lastNamePropertyId = UserProfileEntityInfo.lastNameProperty.id;

  private final static int genderPropertyId = UserProfileEntityInfo.genderProperty.id;

  private final static int paramsPropertyId = UserProfileEntityInfo.paramsProperty.id;

  /**
   * One converter per cursor, used only for params.
   */
  private final StringMapConverter paramsConverter = new StringMapConverter();

  public UserProfileCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, UserProfileEntityInfo.instance, boxStore);
  }

  @Override
  public final long getId(UserProfile entity) {
    return idGetter.getId(entity);
  }

  @Override
  public final long put(UserProfile entity) {
    String email = entity.email;
    int emailIndex = email != null ? emailPropertyId : 0;
    String firstName = entity.firstName;
    int firstNameIndex = firstName != null ? firstNamePropertyId : 0;
    String patronymicName = entity.patronymicName;
    int patronymicNameIndex = patronymicName != null ? patronymicNamePropertyId : 0;
    String lastName = entity.lastName;
    int lastNameIndex = lastName != null ? lastNamePropertyId : 0;
    Map<String, String> params = entity.params;
    // A null map gets property id 0 and is not converted at all.
    int paramsIndex = params != null ? paramsPropertyId : 0;
    // Flag 1 starts the put; without the completing call below nothing is stored.
    collect430000(
            cursor, 0, 1,
            emailIndex, email, firstNameIndex, firstName, patronymicNameIndex, patronymicName, lastNameIndex, lastName,
            paramsIndex, paramsIndex != 0 ? paramsConverter.convertToDatabaseValue(params) : null, 0, null, 0, null);
    // Flag 2 completes the put with localId as the key, where 0 requests a new id. Gender is
    // always written, through a long slot.
    long id = collect004000(
            cursor, entity.localId, 2,
            genderPropertyId, entity.gender, 0, 0,
            0, 0, 0, 0);
    // localId receives the assigned id, so the next put updates the same row.
    entity.localId = id;
    return id;
  }
}
