/*
 * Supplies ObjectBox with the metadata for ExternalParameter: entity id 60, its cursor factory, an
 * id getter and six Property descriptors built in the static initializer. The long localId is the
 * primary key. serverId is an ordinary String column, so finding a row by server id needs a query
 * on serverIdProperty rather than a key lookup.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.converter.StringMapConverter;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Map;

public final class ExternalParameterEntityInfo implements EntityInfo<ExternalParameter> {
    public static final Class<ExternalParameter> entityClass;
    public static final CursorFactory<ExternalParameter> cursorFactory;
    static final ExternalParameterIdGetter idGetter;
    public static final ExternalParameterEntityInfo instance;
    /**
     * Primary key descriptor; primaryIdProperty refers to this same object.
     */
    public static final Property<ExternalParameter> localIdProperty;
    public static final Property<ExternalParameter> serverIdProperty;
    public static final Property<ExternalParameter> keyProperty;
    public static final Property<ExternalParameter> valueProperty;
    public static final Property<ExternalParameter> typeProperty;
    public static final Property<ExternalParameter> localizationMapProperty;
    public static final Property<ExternalParameter>[] allProperties;
    public static final Property<ExternalParameter> primaryIdProperty;

    @Override
    public Property<ExternalParameter>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<ExternalParameter> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "ExternalParameter";
    }

    @Override
    public CursorFactory<ExternalParameter> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "ExternalParameter";
    }

    @Override
    public int getEntityId() {
        return 60;
    }

    @Override
    public IdGetter<ExternalParameter> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<ExternalParameter> getIdProperty() {
        return primaryIdProperty;
    }

    public ExternalParameterEntityInfo() {
    }

    // Property arguments: entity info, ordinal, model property id, type, name[, isId, db name[, converter, custom type]]
    static {
        Class externalParameterClass = ExternalParameter.class;
        entityClass = externalParameterClass;
        cursorFactory = new ExternalParameterCursor.Factory();
        idGetter = new ExternalParameterIdGetter();
        // Created before the properties, because each Property is bound to this instance.
        instance = new ExternalParameterEntityInfo();
        localIdProperty = new Property(instance, 0, 1, Long.TYPE, "localId", true, "localId");
        // Ordinal 1 but model id 7, while the later properties use ids 3 to 6. The ordinal orders
        // the properties and the model id identifies them, so the two are kept separately.
        serverIdProperty = new Property<>(instance, 1, 7, String.class, "serverId");
        keyProperty = new Property<>(instance, 2, 3, String.class, "key");
        valueProperty = new Property<>(instance, 3, 4, String.class, "value");
        typeProperty = new Property<>(instance, 4, 5, String.class, "type");
        // The entity holds a Map, and StringMapConverter stores it as byte[]. The converter and
        // the Map custom type are passed together.
        localizationMapProperty = new Property<>(instance, 5, 6, byte[].class, "localizationMap", false, "localizationMap", StringMapConverter.class, Map.class);
        allProperties = new Property[]{localIdProperty, serverIdProperty, keyProperty, valueProperty, typeProperty, localizationMapProperty};
        primaryIdProperty = localIdProperty;
    }

    static final class ExternalParameterIdGetter implements IdGetter<ExternalParameter> {
        ExternalParameterIdGetter() {
        }

        @Override
        public long getId(ExternalParameter object) {
            // Reads localId directly; 0 marks an object that has not been stored.
            return object.localId;
        }
    }
}
