/*
 * Maps the DummyRoute entity for ObjectBox: entity id 73, with its relations.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToMany;
import io.objectbox.relation.ToOne;

import java.util.List;

/**
 * Metadata ObjectBox reads to map DummyRoute to the store. The static fields initialize in order,
 * so instance must exist before the properties and busesRelation that take it.
 */
public final class DummyRouteEntityInfo implements EntityInfo<DummyRoute> {
    public static final Class<DummyRoute> entityClass = DummyRoute.class;
    public static final CursorFactory<DummyRoute> cursorFactory = new DummyRouteCursor.Factory();
    static final DummyRouteIdGetter idGetter = new DummyRouteIdGetter();
    public static final DummyRouteEntityInfo instance = new DummyRouteEntityInfo();
    /**
     * Ordinal 0 with property id 1 for the id; name follows with ordinal 1 and id 2.
     */
    public static final Property<DummyRoute> idProperty = new Property<>(instance, 0, 1, Long.TYPE, "id", true, "id");
    public static final Property<DummyRoute> nameProperty = new Property<>(instance, 1, 2, String.class, "name");
    @SuppressWarnings("unchecked")
    public static final Property<DummyRoute>[] allProperties = new Property[]{idProperty, nameProperty};
    /**
     * A backlink from DummyRoute to DummyBus. The ToManyGetter gives a route's list, while
     * membership is held in DummyBus's routeId column. The ToOneGetter gives each bus's route
     * relation, which the list mirrors. DummyRoute builds its buses field from this constant.
     */
    public static final RelationInfo<DummyRoute, DummyBus> busesRelation = new RelationInfo<>(instance, DummyBusEntityInfo.instance,
            new ToManyGetter<DummyRoute, DummyBus>() {
                @Override
                public List<DummyBus> getToMany(DummyRoute entity) {
                    return entity.buses;
                }
            }, DummyBusEntityInfo.routeIdProperty,
            new ToOneGetter<DummyBus, DummyRoute>() {
                @Override
                public ToOne<DummyRoute> getToOne(DummyBus entity) {
                    return entity.route;
                }
            });

    @Override
    public Property<DummyRoute>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<DummyRoute> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "DummyRoute";
    }

    @Override
    public CursorFactory<DummyRoute> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        // The stored name, the same as the entity name.
        return "DummyRoute";
    }

    @Override
    public int getEntityId() {
        return 73;
    }

    @Override
    public IdGetter<DummyRoute> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<DummyRoute> getIdProperty() {
        return idProperty;
    }

    /**
     * Reads the id field directly, so an unsaved route reports 0.
     */
    static final class DummyRouteIdGetter implements IdGetter<DummyRoute> {
        @Override
        public long getId(DummyRoute object) {
            return object.id;
        }
    }
}
