/*
 * Maps NfcTag for ObjectBox: eleven properties, a cursor factory and an id getter, all shared
 * static objects. The single instance is created first so every Property can be bound to it as the
 * class initializes. After that, allProperties lists the properties in ordinal order and
 * primaryProperty aliases the id. The interface methods just return these objects or fixed values.
 */
package com.garratro.billet.commonlib.data.dto;

/**
 * Properties for entity "NfcTag".
 */
public final class NfcTagEntityInfo implements io.objectbox.EntityInfo<NfcTag> {

    public static final Class<NfcTag> entityClass = NfcTag.class;

    public static final io.objectbox.internal.CursorFactory<NfcTag> cursorFactory = new NfcTagCursor.NfcTagCursorFactory();

    static final NfcTagIdGetter idGetter = new NfcTagIdGetter();

    /**
     * Declared before the Property fields; moving it below them would leave their entity reference
     * null.
     */
    public static final NfcTagEntityInfo instance = new NfcTagEntityInfo();

    public static final io.objectbox.Property<NfcTag> idProperty = new io.objectbox.Property<>(instance, 0, 1, long.class, "id", true, "id");

    /**
     * Ordinal 1 but model id 15; ids in this class are not in declaration order, so neither value
     * can stand in for the other.
     */
    public static final io.objectbox.Property<NfcTag> uidProperty = new io.objectbox.Property<>(instance, 1, 15, String.class, "uid");

    public static final io.objectbox.Property<NfcTag> nameProperty = new io.objectbox.Property<>(instance, 2, 3, String.class, "name");

    /**
     * A plain long column, not a key: only idProperty carries the isId flag.
     */
    public static final io.objectbox.Property<NfcTag> accountIdProperty = new io.objectbox.Property<>(instance, 3, 6, long.class, "accountId");

    public static final io.objectbox.Property<NfcTag> typeProperty = new io.objectbox.Property<>(instance, 4, 7, String.class, "type");

    public static final io.objectbox.Property<NfcTag> aliasProperty = new io.objectbox.Property<>(instance, 5, 11, String.class, "alias");

    public static final io.objectbox.Property<NfcTag> codeProperty = new io.objectbox.Property<>(instance, 6, 13, String.class, "code");

    /**
     * systemBlocked and userBlocked are separate boolean columns (model ids 14 and 16) and are
     * stored independently.
     */
    public static final io.objectbox.Property<NfcTag> systemBlockedProperty = new io.objectbox.Property<>(instance, 7, 14, boolean.class, "systemBlocked");

    public static final io.objectbox.Property<NfcTag> userBlockedProperty = new io.objectbox.Property<>(instance, 8, 16, boolean.class, "userBlocked");

    public static final io.objectbox.Property<NfcTag> dataProperty = new io.objectbox.Property<>(instance, 9, 17, String.class, "data");

    /**
     * The last property, ordinal 10, stored as a String.
     */
    public static final io.objectbox.Property<NfcTag> keyHashProperty = new io.objectbox.Property<>(instance, 10, 18, String.class, "keyHash");

    /**
     * Element i is the property built with ordinal i, 0 to 10.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<NfcTag>[] allProperties = new io.objectbox.Property[]{
            idProperty,
            uidProperty,
            nameProperty,
            accountIdProperty,
            typeProperty,
            aliasProperty,
            codeProperty,
            systemBlockedProperty,
            userBlockedProperty,
            dataProperty,
            keyHashProperty
    };

    public static final io.objectbox.Property<NfcTag> primaryProperty = idProperty;

    @Override
    public io.objectbox.Property<NfcTag>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<NfcTag> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "NfcTag";
    }

    @Override
    public io.objectbox.internal.CursorFactory<NfcTag> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "NfcTag";
    }

    @Override
    public int getEntityId() {
        // Returns the constant 4 on every call.
        return 4;
    }

    @Override
    public io.objectbox.internal.IdGetter<NfcTag> getIdGetter() {
        return idGetter;
    }

    @Override
    public io.objectbox.Property<NfcTag> getIdProperty() {
        return primaryProperty;
    }

    static final class NfcTagIdGetter implements io.objectbox.internal.IdGetter<NfcTag> {
        @Override
        public long getId(NfcTag object) {
            // A null object throws NullPointerException here.
            return object.getId();
        }
    }

}
