/*
 * Maps the DummyBus entity for ObjectBox: entity id 74, with its relations.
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
 * Static description of DummyBus read by DummyBusCursor and by the relation fields in DummyBus;
 * every member is a static built once.
 */
public final class DummyBusEntityInfo implements EntityInfo<DummyBus> {
    public static final Class<DummyBus> entityClass = DummyBus.class;
    public static final CursorFactory<DummyBus> cursorFactory = new DummyBusCursor.Factory();
    static final DummyBusIdGetter idGetter = new DummyBusIdGetter();
    /**
     * Static fields initialise top to bottom, so instance must stay above the properties and
     * relations that take it as an argument; moved lower, they would receive null.
     */
    public static final DummyBusEntityInfo instance = new DummyBusEntityInfo();
    /**
     * Second argument is the position in allProperties, third the property id that DummyBusCursor
     * uses as its column id; for example nameProperty has position 1 and column 2.
     */
    public static final Property<DummyBus> idProperty = new Property<>(instance, 0, 1, Long.TYPE, "id", true, "id");
    public static final Property<DummyBus> nameProperty = new Property<>(instance, 1, 2, String.class, "name");
    /**
     * DummyBus has no merchantId field; DummyBusCursor.put fills this column from
     * entity.merchant.getTargetId(), and routeIdProperty works the same way through entity.route.
     */
    public static final Property<DummyBus> merchantIdProperty = new Property<>(instance, 2, 3, Long.TYPE, "merchantId", true);
    public static final Property<DummyBus> routeIdProperty = new Property<>(instance, 3, 4, Long.TYPE, "routeId", true);
    /**
     * Order matches each property's position argument, 0 to 3.
     */
    @SuppressWarnings("unchecked")
    public static final Property<DummyBus>[] allProperties = new Property[]{idProperty, nameProperty, merchantIdProperty, routeIdProperty};
    /**
     * To-one relation stored in merchantIdProperty; the getter hands back the bus's own ToOne,
     * which is how the target is read and set.
     */
    public static final RelationInfo<DummyBus, DummyMerchant> merchantRelation = new RelationInfo<>(instance, DummyMerchantEntityInfo.instance, merchantIdProperty,
            new ToOneGetter<DummyBus, DummyMerchant>() {
                @Override
                public ToOne<DummyMerchant> getToOne(DummyBus entity) {
                    return entity.merchant;
                }
            });
    public static final RelationInfo<DummyBus, DummyRoute> routeRelation = new RelationInfo<>(instance, DummyRouteEntityInfo.instance, routeIdProperty,
            new ToOneGetter<DummyBus, DummyRoute>() {
                @Override
                public ToOne<DummyRoute> getToOne(DummyBus entity) {
                    return entity.route;
                }
            });
    /**
     * Backlink with no column on DummyBus: the clippies are the DummyClippie rows whose
     * busIdProperty equals this bus's id. The second getter returns a clippie's bus ToOne, which
     * is set when DummyBusCursor.put applies the list.
     */
    public static final RelationInfo<DummyBus, DummyClippie> clippiesRelation = new RelationInfo<>(instance, DummyClippieEntityInfo.instance,
            new ToManyGetter<DummyBus, DummyClippie>() {
                @Override
                public List<DummyClippie> getToMany(DummyBus entity) {
                    return entity.clippies;
                }
            }, DummyClippieEntityInfo.busIdProperty,
            new ToOneGetter<DummyClippie, DummyBus>() {
                @Override
                public ToOne<DummyBus> getToOne(DummyClippie entity) {
                    return entity.bus;
                }
            });

    @Override
    public Property<DummyBus>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<DummyBus> getEntityClass() {
        return entityClass;
    }

    /**
     * The same string is returned as the database name below.
     */
    @Override
    public String getEntityName() {
        return "DummyBus";
    }

    @Override
    public CursorFactory<DummyBus> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "DummyBus";
    }

    @Override
    public int getEntityId() {
        return 74;
    }

    @Override
    public IdGetter<DummyBus> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<DummyBus> getIdProperty() {
        return idProperty;
    }

    /**
     * Reads the id field directly; DummyBusCursor.getId goes through this getter, and an unsaved
     * bus reports 0.
     */
    static final class DummyBusIdGetter implements IdGetter<DummyBus> {
        @Override
        public long getId(DummyBus object) {
            return object.id;
        }
    }
}
