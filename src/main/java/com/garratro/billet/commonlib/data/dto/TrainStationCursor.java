/*
 * Writes TrainStation records to ObjectBox, storing only timeZone and name. It uses a single
 * collect call keyed by entity.id, whose result becomes the entity's id. The Factory creates a
 * cursor for a given transaction and native handle, and property ids are read once from
 * TrainStationEntityInfo.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * CURSOR class for TrainStation.
 */
public final class TrainStationCursor extends Cursor<TrainStation> {

  static final class Factory implements io.objectbox.internal.CursorFactory<TrainStation> {
    @Override
    public Cursor<TrainStation> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
      return new TrainStationCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }

  private static final TrainStationEntityInfo.IdGetter idGetter = TrainStationEntityInfo.idGetter;

  private final static int timeZonePropertyId = TrainStationEntityInfo.timeZoneProperty.id;

  private final static int namePropertyId = TrainStationEntityInfo.nameProperty.id;

  public TrainStationCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, TrainStationEntityInfo.instance, boxStore);
  }

  @Override
  public final long getId(TrainStation entity) {
    return idGetter.getId(entity);
  }

  @Override
  public final long put(TrainStation entity) {
    String timeZone = entity.timeZone;
    int timeZoneIndex = timeZone != null ? timeZonePropertyId : 0;
    String name = entity.name;
    int nameIndex = name != null ? namePropertyId : 0;
    // Flag 3 makes this one call a complete put. A null timeZone or name is skipped through
    // property id 0, and every other slot is left empty.
    long id = collect313311(
            cursor, entity.id, 3,
            timeZoneIndex, timeZone, nameIndex, name, 0, null, 0, null,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0);
    // Storing the id back turns a later put of the same object into an update.
    entity.id = id;
    return id;
  }
}
