/*
 * Maps the ServiceStopRaw entity for ObjectBox: entity id 70 with the stop's id (the server's, so
 * assignable), its name and short name.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Fields here are named idProperty, nameProperty and shortNameProperty, so queries use those
 * names; they are set by field initializers that run in textual order.
 */
public final class ServiceStopRawEntityInfo implements EntityInfo<ServiceStopRaw> {
    public static final Class<ServiceStopRaw> entityClass = ServiceStopRaw.class;
    public static final CursorFactory<ServiceStopRaw> cursorFactory = new ServiceStopRawCursor.Factory();
    static final ServiceStopRawIdGetter idGetter = new ServiceStopRawIdGetter();
    /**
     * instance comes before the three Property fields, which take it as their entity info; moved
     * below them, they would hold null.
     */
    public static final ServiceStopRawEntityInfo instance = new ServiceStopRawEntityInfo();

    /**
     * The key property, model id 1, marked as id through the seven-argument constructor.
     */
    public static final Property<ServiceStopRaw> idProperty = new Property<>(instance, 0, 1, Long.TYPE, "id", true, "id");
    public static final Property<ServiceStopRaw> nameProperty = new Property<>(instance, 1, 2, String.class, "name");
    public static final Property<ServiceStopRaw> shortNameProperty = new Property<>(instance, 2, 3, String.class, "shortName");

    @SuppressWarnings("unchecked")
    public static final Property<ServiceStopRaw>[] allProperties = new Property[]{idProperty, nameProperty, shortNameProperty};

    @Override
    public Property<ServiceStopRaw>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<ServiceStopRaw> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        // The entity name and the database name are the same string.
        return "ServiceStopRaw";
    }

    @Override
    public CursorFactory<ServiceStopRaw> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "ServiceStopRaw";
    }

    @Override
    public int getEntityId() {
        return 70;
    }

    @Override
    public IdGetter<ServiceStopRaw> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<ServiceStopRaw> getIdProperty() {
        // No separate primary-id field exists; idProperty itself is returned.
        return idProperty;
    }

    static final class ServiceStopRawIdGetter implements IdGetter<ServiceStopRaw> {
        @Override
        public long getId(ServiceStopRaw object) {
            // Returns the stored key straight from the field.
            return object.id;
        }
    }
}
