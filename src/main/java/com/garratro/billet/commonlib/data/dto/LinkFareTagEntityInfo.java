/*
 * Maps the LinkFareTag entity for ObjectBox: entity id 13 and three long properties, the primary
 * id plus fareId and tagId. The static initializer creates the singleton, binds the properties to
 * it and gathers them in ordinal order. fareId and tagId are plain long columns, not ObjectBox
 * relations, so following a link means querying on fareIdProperty or tagIdProperty.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class LinkFareTagEntityInfo implements EntityInfo<LinkFareTag> {
    public static final Class<LinkFareTag> entityClass;
    public static final CursorFactory<LinkFareTag> cursorFactory;
    static final LinkFareTagIdGetter idGetter;
    public static final LinkFareTagEntityInfo instance;
    public static final Property<LinkFareTag> idProperty;
    public static final Property<LinkFareTag> fareIdProperty;
    public static final Property<LinkFareTag> tagIdProperty;
    public static final Property<LinkFareTag>[] allProperties;
    public static final Property<LinkFareTag> primaryIdProperty;

    @Override
    public Property<LinkFareTag>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<LinkFareTag> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "LinkFareTag";
    }

    @Override
    public CursorFactory<LinkFareTag> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "LinkFareTag";
    }

    @Override
    public int getEntityId() {
        // Model entity id, distinct from the ids of the other shown entities.
        return 13;
    }

    @Override
    public IdGetter<LinkFareTag> getIdGetter() {
        return idGetter;
    }

    @Override
    public Property<LinkFareTag> getIdProperty() {
        return primaryIdProperty;
    }

    public LinkFareTagEntityInfo() {
    }

    // Property arguments: entity info, ordinal, model property id, type, name[, isId, db name]
    static {
        Class linkFareTagClass = LinkFareTag.class;
        entityClass = linkFareTagClass;
        cursorFactory = new LinkFareTagCursor.Factory();
        idGetter = new LinkFareTagIdGetter();
        // Must precede the Property constructions, which pass it as their owner.
        instance = new LinkFareTagEntityInfo();
        idProperty = new Property(instance, 0, 1, Long.TYPE, "id", true, "id");
        fareIdProperty = new Property<>(instance, 1, 2, Long.TYPE, "fareId");
        tagIdProperty = new Property<>(instance, 2, 3, Long.TYPE, "tagId");
        // Ordinal order; here each model id is the ordinal plus one.
        allProperties = new Property[]{idProperty, fareIdProperty, tagIdProperty};
        primaryIdProperty = idProperty;
    }

    static final class LinkFareTagIdGetter implements IdGetter<LinkFareTag> {
        LinkFareTagIdGetter() {
        }

        @Override
        public long getId(LinkFareTag object) {
            // Uses LinkFareTag.getId(); a value of 0 means the link has not been stored.
            return object.getId();
        }
    }
}
