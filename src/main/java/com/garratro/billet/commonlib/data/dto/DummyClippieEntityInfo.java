/*
 * Maps the DummyClippie entity for ObjectBox: entity id 75, with its relations.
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

/**
 * Metadata ObjectBox reads to map DummyClippie to the store. The static fields initialize top to
 * bottom, so instance must be created before the properties and the relation that take it, or they
 * would hold null.
 */
public final class DummyClippieEntityInfo implements EntityInfo<DummyClippie> {
    public static final Class<DummyClippie> entityClass = DummyClippie.class;
    public static final CursorFactory<DummyClippie> cursorFactory = new DummyClippieCursor.Factory();
    static final DummyClippieIdGetter idGetter = new DummyClippieIdGetter();
    public static final DummyClippieEntityInfo instance = new DummyClippieEntityInfo();
    /**
     * Each Property takes its ordinal (its place in allProperties) and its property id, here 0 and
     * 1. The property id is what the cursor uses as the column id.
     */
    public static final Property<DummyClippie> idProperty = new Property<>(instance, 0, 1, Long.TYPE, "id", true, "id");
    public static final Property<DummyClippie> nameProperty = new Property<>(instance, 1, 2, String.class, "name");
    /**
     * busId has no field on DummyClippie. Its value is the bus relation's target id, which
     * DummyClippieCursor writes into this column.
     */
    public static final Property<DummyClippie> busIdProperty = new Property<>(instance, 2, 3, Long.TYPE, "busId", true);
    @SuppressWarnings("unchecked")
    public static final Property<DummyClippie>[] allProperties = new Property[]{idProperty, nameProperty, busIdProperty};
    /**
     * Links the busId column to DummyBus rows. The getter lets ObjectBox reach each object's
     * ToOne, and DummyClippie builds its bus field from this constant, so it must be set before
     * any DummyClippie is created.
     */
    public static final RelationInfo<DummyClippie, DummyBus> busRelation = new RelationInfo<>(instance, DummyBusEntityInfo.instance, busIdProperty,
            new ToOneGetter<DummyClippie, DummyBus>() {
                @Override
                public ToOne<DummyBus> getToOne(DummyClippie entity) {
                    return entity.bus;
                }
            });

    @Override
    public Property<DummyClippie>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<DummyClippie> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "DummyClippie";
    }

    @Override
    public CursorFactory<DummyClippie> getCursorFactory() {
        return cursorFactory;
    }

    /**
     * The name the entity is stored under; it is the same as the entity name.
     */
    @Override
    public String getDbName() {
        return "DummyClippie";
    }

    @Override
    public int getEntityId() {
        return 75;
    }

    @Override
    public IdGetter<DummyClippie> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<DummyClippie> getIdProperty() {
        return idProperty;
    }

    /**
     * Returns the id field as it is, so an object that was never put reports 0.
     */
    static final class DummyClippieIdGetter implements IdGetter<DummyClippie> {
        @Override
        public long getId(DummyClippie object) {
            return object.id;
        }
    }
}
