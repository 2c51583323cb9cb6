/*
 * Gives ObjectBox the metadata for Stop, entity 63, built in the static initializer. The primary
 * key is the long internalId; serverId is the stop id the server knows and an ordinary column. The
 * localization map is stored as byte[] through StringMapConverter.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.converter.StringMapConverter;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Map;

public final class StopEntityInfo implements EntityInfo<Stop> {
    public static final Class<Stop> entityClass;
    public static final CursorFactory<Stop> cursorFactory;
    static final StopIdGetter idGetter;
    public static final StopEntityInfo instance;
    public static final Property<Stop> internalIdProperty;
    public static final Property<Stop> serverIdProperty;
    public static final Property<Stop> routeIdProperty;
    public static final Property<Stop> routePointIdProperty;
    public static final Property<Stop> seqnoProperty;
    public static final Property<Stop> latProperty;
    public static final Property<Stop> lngProperty;
    public static final Property<Stop> distanceToNextProperty;
    public static final Property<Stop> descriptionProperty;
    public static final Property<Stop> localizationMapProperty;
    public static final Property<Stop>[] allProperties;
    public static final Property<Stop> primaryIdProperty;

    @Override
    public Property<Stop>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<Stop> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "Stop";
    }

    @Override
    public CursorFactory<Stop> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "Stop";
    }

    @Override
    public int getEntityId() {
        return 63;
    }

    @Override
    public IdGetter<Stop> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<Stop> getIdProperty() {
        return primaryIdProperty;
    }

    public StopEntityInfo() {
    }

    // Property arguments: entity info, ordinal, model property id, type, name[, isId, db name[, converter, custom type]]
    static {
        Class stopClass = Stop.class;
        entityClass = stopClass;
        cursorFactory = new StopCursor.Factory();
        idGetter = new StopIdGetter();
        // Built before any Property, because each one takes this instance.
        instance = new StopEntityInfo();
        internalIdProperty = new Property(instance, 0, 1, Long.TYPE, "internalId", true, "internalId");
        serverIdProperty = new Property<>(instance, 1, 2, Long.TYPE, "serverId");
        routeIdProperty = new Property<>(instance, 2, 3, Long.TYPE, "routeId");
        routePointIdProperty = new Property<>(instance, 3, 4, Long.TYPE, "routePointId");
        seqnoProperty = new Property<>(instance, 4, 5, Integer.TYPE, "seqno");
        latProperty = new Property<>(instance, 5, 6, Double.TYPE, "lat");
        lngProperty = new Property<>(instance, 6, 7, Double.TYPE, "lng");
        distanceToNextProperty = new Property<>(instance, 7, 8, Float.TYPE, "distanceToNext");
        descriptionProperty = new Property<>(instance, 8, 9, String.class, "description");
        localizationMapProperty = new Property<>(instance, 9, 10, byte[].class, "localizationMap", false, "localizationMap", StringMapConverter.class, Map.class);
        allProperties = new Property[]{internalIdProperty, serverIdProperty, routeIdProperty, routePointIdProperty, seqnoProperty, latProperty, lngProperty, distanceToNextProperty, descriptionProperty, localizationMapProperty};
        primaryIdProperty = internalIdProperty;
    }

    static final class StopIdGetter implements IdGetter<Stop> {
        StopIdGetter() {
        }

        @Override
        public long getId(Stop object) {
            // Returns internalId, not the server id; 0 marks an unsaved stop.
            return object.internalId;
        }
    }
}
