/*
 * Writes TrainSavedSearch fields into ObjectBox in one native collect call that both starts and
 * completes the put. That call returns the stored id, which is then written back into entity.id.
 * Property ids come from TrainSavedSearchEntityInfo once at class load, and the Factory creates a
 * cursor for a transaction and native handle. isEven is never written, so it is not kept across a
 * reload.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import java.util.Date;

/**
 * CURSOR class for TrainSavedSearch.
 */
public final class TrainSavedSearchCursor extends Cursor<TrainSavedSearch> {

  /**
   * Builds a cursor over the given transaction and native handle for the store.
   */
  static final class Factory implements io.objectbox.internal.CursorFactory<TrainSavedSearch> {
    @Override
    public Cursor<TrainSavedSearch> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
      return new TrainSavedSearchCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }

  private static final TrainSavedSearchEntityInfo.IdGetter idGetter = TrainSavedSearchEntityInfo.idGetter;

  private final static int departureIdPropertyId = TrainSavedSearchEntityInfo.departureIdProperty.id;

  private final static int destinationIdPropertyId = TrainSavedSearchEntityInfo.destinationIdProperty.id;

  private final static int departureDatePropertyId = TrainSavedSearchEntityInfo.departureDateProperty.id;

  private final static int searchBothWaysPropertyId = TrainSavedSearchEntityInfo.searchBothWaysProperty.id;

  private final static int backDatePropertyId = TrainSavedSearchEntityInfo.backDateProperty.id;

  private final static int diffDeparturePropertyId = TrainSavedSearchEntityInfo.diffDepartureProperty.id;

  private final static int diffBackPropertyId = TrainSavedSearchEntityInfo.diffBackProperty.id;

  private final static int lastUsedPropertyId = TrainSavedSearchEntityInfo.lastUsedProperty.id;

  public TrainSavedSearchCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, TrainSavedSearchEntityInfo.instance, boxStore);
  }

  @Override
  public final long getId(TrainSavedSearch entity) {
    return idGetter.getId(entity);
  }

  @Override
  public final long put(TrainSavedSearch entity) {
    String departureId = entity.departureId;
    // Null strings and dates are passed with property id 0, so they stay unset.
    int departureIdIndex = departureId != null ? departureIdPropertyId : 0;
    String destinationId = entity.destinationId;
    int destinationIdIndex = destinationId != null ? destinationIdPropertyId : 0;
    Date departureDate = entity.departureDate;
    int departureDateIndex = departureDate != null ? departureDatePropertyId : 0;
    Date backDate = entity.backDate;
    int backDateIndex = backDate != null ? backDatePropertyId : 0;
    // Flag 3 combines first and complete, so this single call is the whole put, keyed by
    // entity.id. The string slots carry the two station ids, and the long slots carry lastUsed and
    // both dates in epoch milliseconds. The int slots carry the two day offsets and searchBothWays
    // as 1 or 0.
    long id = collect313311(
            cursor, entity.id, 3,
            departureIdIndex, departureId, destinationIdIndex, destinationId, 0, null, 0, null,
            lastUsedPropertyId, entity.lastUsed,
            departureDateIndex, departureDate != null ? departureDate.getTime() : 0, backDateIndex, backDate != null ? backDate.getTime() : 0, diffDeparturePropertyId, entity.diffDeparture,
            diffBackPropertyId, entity.diffBack, searchBothWaysPropertyId, entity.searchBothWays ? 1 : 0,
            0, 0, 0, 0);
    // Writing the id back lets a later put update the same row.
    entity.id = id;
    return id;
  }
}
