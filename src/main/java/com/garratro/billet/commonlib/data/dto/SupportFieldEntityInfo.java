/*
 * Gives ObjectBox the metadata for SupportField, entity 61, built in the static initializer. The
 * primary key is the long internalId. The property called "id" is an ordinary String column, so it
 * is neither returned by getIdProperty nor used by the id getter. Two Map-valued fields are stored
 * as byte[] through StringMapConverter.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.converter.StringMapConverter;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Map;

public final class SupportFieldEntityInfo implements EntityInfo<SupportField> {
    public static final Class<SupportField> entityClass;
    public static final CursorFactory<SupportField> cursorFactory;
    static final SupportFieldIdGetter idGetter;
    public static final SupportFieldEntityInfo instance;
    public static final Property<SupportField> internalIdProperty;
    /**
     * String column named "id". It is not the key: lookups by it need a query, and
     * primaryIdProperty is internalIdProperty.
     */
    public static final Property<SupportField> idProperty;
    public static final Property<SupportField> nameProperty;
    public static final Property<SupportField> paramsProperty;
    public static final Property<SupportField> localizationMapProperty;
    public static final Property<SupportField>[] allProperties;
    public static final Property<SupportField> primaryIdProperty;

    @Override
    public Property<SupportField>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<SupportField> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "SupportField";
    }

    @Override
    public CursorFactory<SupportField> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "SupportField";
    }

    @Override
    public int getEntityId() {
        return 61;
    }

    @Override
    public IdGetter<SupportField> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<SupportField> getIdProperty() {
        return primaryIdProperty;
    }

    public SupportFieldEntityInfo() {
    }

    // Property arguments: entity info, ordinal, model property id, type, name[, isId, db name[, converter, custom type]]
    static {
        Class supportFieldClass = SupportField.class;
        entityClass = supportFieldClass;
        cursorFactory = new SupportFieldCursor.Factory();
        idGetter = new SupportFieldIdGetter();
        // Built before any Property, because each one takes this instance.
        instance = new SupportFieldEntityInfo();
        internalIdProperty = new Property(instance, 0, 1, Long.TYPE, "internalId", true, "internalId");
        idProperty = new Property<>(instance, 1, 2, String.class, "id");
        nameProperty = new Property<>(instance, 2, 3, String.class, "name");
        // params and localizationMap both convert a Map to byte[] with StringMapConverter and
        // differ only in name and ids.
        paramsProperty = new Property<>(instance, 3, 4, byte[].class, "params", false, "params", StringMapConverter.class, Map.class);
        localizationMapProperty = new Property<>(instance, 4, 5, byte[].class, "localizationMap", false, "localizationMap", StringMapConverter.class, Map.class);
        // Ordinal order, internalId first at ordinal 0.
        allProperties = new Property[]{internalIdProperty, idProperty, nameProperty, paramsProperty, localizationMapProperty};
        primaryIdProperty = internalIdProperty;
    }

    static final class SupportFieldIdGetter implements IdGetter<SupportField> {
        SupportFieldIdGetter() {
        }

        @Override
        public long getId(SupportField object) {
            // Returns internalId, not the String id; 0 marks an unsaved object.
            return object.internalId;
        }
    }
}
