/*
 * Maps MenuTile for ObjectBox: fifteen Property constants bound to one shared instance, a
 * MenuTileCursorFactory for row access, and an id getter that reads the id field directly. Static
 * fields initialize in textual order. The instance therefore exists before any Property references
 * it, and allProperties is filled only after all fifteen are set. The EntityInfo methods return
 * these constants or fixed strings and numbers, so repeated calls always yield the same objects.
 */
package com.garratro.billet.commonlib.data.dto;

/**
 * Properties for entity "MenuTile".
 */
public final class MenuTileEntityInfo implements io.objectbox.EntityInfo<MenuTile> {

    public static final Class<MenuTile> entityClass = MenuTile.class;

    public static final io.objectbox.internal.CursorFactory<MenuTile> cursorFactory = new MenuTileCursor.MenuTileCursorFactory();

    static final MenuTileIdGetter idGetter = new MenuTileIdGetter();

    /**
     * Declared before the Property fields on purpose: each Property constructor receives this
     * reference, which would still be null if the declaration moved lower.
     */
    public static final MenuTileEntityInfo instance = new MenuTileEntityInfo();

    public static final io.objectbox.Property<MenuTile> idProperty = new io.objectbox.Property<>(instance, 0, 1, long.class, "id", true, "id");

    /**
     * Ordinal 1 but model id 9: ordinals follow declaration order and model ids do not, so a
     * lookup by one cannot use the other.
     */
    public static final io.objectbox.Property<MenuTile> positionProperty = new io.objectbox.Property<>(instance, 1, 9, int.class, "position");

    public static final io.objectbox.Property<MenuTile> isHeaderProperty = new io.objectbox.Property<>(instance, 2, 10, boolean.class, "isHeader");

    /**
     * tintColor has ordinal 3 and model id 15, a higher id than canColorize's 13 even though
     * canColorize comes after it.
     */
    public static final io.objectbox.Property<MenuTile> tintColorProperty = new io.objectbox.Property<>(instance, 3, 15, int.class, "tintColor");

    public static final io.objectbox.Property<MenuTile> canColorizeProperty = new io.objectbox.Property<>(instance, 4, 13, boolean.class, "canColorize");

    public static final io.objectbox.Property<MenuTile> actionTypeProperty = new io.objectbox.Property<>(instance, 5, 14, String.class, "actionType");

    /**
     * id1 to id4 are plain long columns, not keys: only idProperty passes the isId flag. Their
     * model ids are 3, 4 and 5, then jump to 19 for id4.
     */
    public static final io.objectbox.Property<MenuTile> id1Property = new io.objectbox.Property<>(instance, 6, 3, long.class, "id1");

    public static final io.objectbox.Property<MenuTile> id2Property = new io.objectbox.Property<>(instance, 7, 4, long.class, "id2");

    public static final io.objectbox.Property<MenuTile> id3Property = new io.objectbox.Property<>(instance, 8, 5, long.class, "id3");

    public static final io.objectbox.Property<MenuTile> id4Property = new io.objectbox.Property<>(instance, 9, 19, long.class, "id4");

    public static final io.objectbox.Property<MenuTile> name1Property = new io.objectbox.Property<>(instance, 10, 16, String.class, "name1");

    public static final io.objectbox.Property<MenuTile> name2Property = new io.objectbox.Property<>(instance, 11, 17, String.class, "name2");

    public static final io.objectbox.Property<MenuTile> descriptionProperty = new io.objectbox.Property<>(instance, 12, 6, String.class, "description");

    /**
     * The only byte[] column; the bitmap value is kept as a byte array inside the row.
     */
    public static final io.objectbox.Property<MenuTile> bitmapProperty = new io.objectbox.Property<>(instance, 13, 7, byte[].class, "bitmap");

    public static final io.objectbox.Property<MenuTile> percentDisplayProperty = new io.objectbox.Property<>(instance, 14, 20, String.class, "percentDisplay");

    /**
     * The order must match ordinals 0 to 14 given above. The array comes after all of them, so
     * none of its entries is null.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<MenuTile>[] allProperties = new io.objectbox.Property[]{
            idProperty,
            positionProperty,
            isHeaderProperty,
            tintColorProperty,
            canColorizeProperty,
            actionTypeProperty,
            id1Property,
            id2Property,
            id3Property,
            id4Property,
            name1Property,
            name2Property,
            descriptionProperty,
            bitmapProperty,
            percentDisplayProperty
    };

    /**
     * Aliases idProperty rather than building a second Property, so both names refer to the same
     * object.
     */
    public static final io.objectbox.Property<MenuTile> primaryProperty = idProperty;

    @Override
    public io.objectbox.Property<MenuTile>[] getAllProperties() {
        // Returns the shared array itself, so callers must not write into it.
        return allProperties;
    }

    @Override
    public Class<MenuTile> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "MenuTile";
    }

    @Override
    public io.objectbox.internal.CursorFactory<MenuTile> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "MenuTile";
    }

    @Override
    public int getEntityId() {
        // Returns 51 on every call; the value is fixed here and not read from any property.
        return 51;
    }

    @Override
    public io.objectbox.internal.IdGetter<MenuTile> getIdGetter() {
        return idGetter;
    }

    @Override
    public io.objectbox.Property<MenuTile> getIdProperty() {
        return primaryProperty;
    }

    static final class MenuTileIdGetter implements io.objectbox.internal.IdGetter<MenuTile> {
        @Override
        public long getId(MenuTile object) {
            // Reads the public id field directly instead of calling a getter; a null object throws
            // NullPointerException.
            return object.id;
        }
    }

}
