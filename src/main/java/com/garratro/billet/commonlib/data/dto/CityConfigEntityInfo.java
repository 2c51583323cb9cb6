/*
 * Maps the CityConfig entity for ObjectBox: entity id 64, the primary id plus four String
 * properties. The static initializer creates the singleton, binds the properties to it and gathers
 * them in ordinal order.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class CityConfigEntityInfo implements EntityInfo<CityConfig> {
    public static final Class<CityConfig> entityClass;
    public static final CursorFactory<CityConfig> cursorFactory;
    static final CityConfigIdGetter idGetter;
    public static final CityConfigEntityInfo instance;
    public static final Property<CityConfig> idProperty;
    public static final Property<CityConfig> countryCodeProperty;
    public static final Property<CityConfig> cityNameEnProperty;
    public static final Property<CityConfig> cityNameSelectProperty;
    public static final Property<CityConfig> configJsonProperty;
    public static final Property<CityConfig>[] allProperties;
    public static final Property<CityConfig> primaryIdProperty;

    @Override
    public Property<CityConfig>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<CityConfig> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "CityConfig";
    }

    @Override
    public CursorFactory<CityConfig> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "CityConfig";
    }

    @Override
    public int getEntityId() {
        return 64;
    }

    @Override
    public IdGetter<CityConfig> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<CityConfig> getIdProperty() {
        return primaryIdProperty;
    }

    public CityConfigEntityInfo() {
    }

    // Property arguments: entity info, ordinal, model property id, type, name[, isId, db name]
    static {
        Class cityConfigClass = CityConfig.class;
        entityClass = cityConfigClass;
        cursorFactory = new CityConfigCursor.Factory();
        idGetter = new CityConfigIdGetter();
        // Must precede the Property constructions, which pass it as their owner.
        instance = new CityConfigEntityInfo();
        idProperty = new Property(instance, 0, 1, Long.TYPE, "id", true, "id");
        countryCodeProperty = new Property<>(instance, 1, 2, String.class, "countryCode");
        cityNameEnProperty = new Property<>(instance, 2, 3, String.class, "cityNameEn");
        cityNameSelectProperty = new Property<>(instance, 3, 4, String.class, "cityNameSelect");
        configJsonProperty = new Property<>(instance, 4, 5, String.class, "configJson");
        allProperties = new Property[]{idProperty, countryCodeProperty, cityNameEnProperty, cityNameSelectProperty, configJsonProperty};
        primaryIdProperty = idProperty;
    }

    static final class CityConfigIdGetter implements IdGetter<CityConfig> {
        CityConfigIdGetter() {
        }

        @Override
        public long getId(CityConfig object) {
            // 0 means the config has not been stored.
            return object.id;
        }
    }
}
