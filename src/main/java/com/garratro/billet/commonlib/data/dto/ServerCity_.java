/*
 * Maps the ServerCity entity for ObjectBox: entity id 65, the primary id plus the English name.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Static parts are set by field initializers rather than a static block, so they run in textual
 * order.
 */
public final class ServerCity_ implements EntityInfo<ServerCity> {
    public static final Class<ServerCity> __ENTITY_CLASS = ServerCity.class;
    public static final CursorFactory<ServerCity> __CURSOR_FACTORY = new ServerCityCursor.Factory();
    static final ServerCityIdGetter idGetter = new ServerCityIdGetter();
    /**
     * Declared before id and nameEn because both Property constructors take it; moved below them,
     * they would receive null.
     */
    public static final ServerCity_ __INSTANCE = new ServerCity_();

    /**
     * long.class here is the same primitive class as the Long.TYPE the other entity infos use.
     */
    public static final Property<ServerCity> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    /**
     * ServerCity.getCurrentCityId queries this property with a case-sensitive equal on the English
     * name, and ServerCityCursor takes its model id 2 as the column.
     */
    public static final Property<ServerCity> nameEn = new Property<>(__INSTANCE, 1, 2, String.class, "nameEn");

    @SuppressWarnings("unchecked")
    public static final Property<ServerCity>[] __ALL_PROPERTIES = new Property[]{id, nameEn};
    /**
     * An alias of id, returned by getIdProperty.
     */
    public static final Property<ServerCity> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return "ServerCity";
    }

    @Override
    public int getEntityId() {
        return 65;
    }

    @Override
    public Class<ServerCity> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return "ServerCity";
    }

    @Override
    public Property<ServerCity>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<ServerCity> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<ServerCity> getIdGetter() {
        return idGetter;
    }

    @Override
    public CursorFactory<ServerCity> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    static final class ServerCityIdGetter implements IdGetter<ServerCity> {
        @Override
        public long getId(ServerCity object) {
            // Returns the key straight from the field.
            return object.id;
        }
    }
}
