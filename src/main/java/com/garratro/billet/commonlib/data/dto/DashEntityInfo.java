/*
 * Maps the Dash entity for ObjectBox: entity id 71.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * The static fields initialize in textual order, and every Property needs the instance that is
 * created before them.
 */
public final class DashEntityInfo implements EntityInfo<Dash> {
    public static final Class<Dash> entityClass = Dash.class;
    public static final CursorFactory<Dash> cursorFactory = new DashCursor.Factory();
    static final DashIdGetter idGetter = new DashIdGetter();
    /**
     * Declared before the Property fields on purpose: each of them passes this as its owner, so
     * moving it below them would hand them null.
     */
    public static final DashEntityInfo instance = new DashEntityInfo();
    public static final Property<Dash> idProperty = new Property<>(instance, 0, 1, Long.TYPE, "id", true, "id");
    public static final Property<Dash> descriptionProperty = new Property<>(instance, 1, 2, String.class, "description");
    public static final Property<Dash> aggregationProperty = new Property<>(instance, 2, 3, String.class, "aggregation");
    public static final Property<Dash> diagramTypeProperty = new Property<>(instance, 3, 4, String.class, "diagramType");
    public static final Property<Dash> groupingProperty = new Property<>(instance, 4, 5, String.class, "grouping");
    /**
     * lastPeriod (ordinal 5) is the first property that DashCursor moves into its second collect
     * call.
     */
    public static final Property<Dash> lastPeriodProperty = new Property<>(instance, 5, 6, String.class, "lastPeriod");
    public static final Property<Dash> axisXProperty = new Property<>(instance, 6, 7, String.class, "axisX");
    public static final Property<Dash> axisYProperty = new Property<>(instance, 7, 8, String.class, "axisY");
    /**
     * order is the only int property; Dash.compareTo sorts on it, and the cursor writes it in an
     * int slot.
     */
    public static final Property<Dash> orderProperty = new Property<>(instance, 8, 9, Integer.TYPE, "order");
    /**
     * The array holds all nine properties in ordinal order, 0 to 8; the generic array needs the
     * unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    public static final Property<Dash>[] allProperties = new Property[]{idProperty, descriptionProperty, aggregationProperty, diagramTypeProperty, groupingProperty, lastPeriodProperty, axisXProperty, axisYProperty, orderProperty};

    @Override
    public Property<Dash>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<Dash> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "Dash";
    }

    @Override
    public CursorFactory<Dash> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "Dash";
    }

    @Override
    public int getEntityId() {
        return 71;
    }

    @Override
    public IdGetter<Dash> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<Dash> getIdProperty() {
        // The id property is also the primary key that ObjectBox reports for this entity.
        return idProperty;
    }

    static final class DashIdGetter implements IdGetter<Dash> {
        @Override
        public long getId(Dash object) {
            // Returns the raw id, which is 0 for a dash that has not been stored yet.
            return object.id;
        }
    }
}
