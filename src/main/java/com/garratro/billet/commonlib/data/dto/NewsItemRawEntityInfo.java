/*
 * Maps NewsItemRaw for ObjectBox: an id plus six String columns, including the date fields, all
 * bound to one shared instance. Static fields set up the instance, then the properties, then the
 * allProperties array and the primaryProperty alias, in that order. The EntityInfo methods return
 * these constants. The id getter reads the public id field directly.
 */
package com.garratro.billet.commonlib.data.dto;

/**
 * Properties for entity "NewsItemRaw".
 */
public final class NewsItemRawEntityInfo implements io.objectbox.EntityInfo<NewsItemRaw> {

    public static final Class<NewsItemRaw> entityClass = NewsItemRaw.class;

    public static final io.objectbox.internal.CursorFactory<NewsItemRaw> cursorFactory = new NewsItemRawCursor.NewsItemRawCursorFactory();

    static final NewsItemRawIdGetter idGetter = new NewsItemRawIdGetter();

    /**
     * Declared before the Property fields, since each of them stores this reference at class
     * initialization.
     */
    public static final NewsItemRawEntityInfo instance = new NewsItemRawEntityInfo();

    public static final io.objectbox.Property<NewsItemRaw> idProperty = new io.objectbox.Property<>(instance, 0, 1, long.class, "id", true, "id");

    public static final io.objectbox.Property<NewsItemRaw> titleProperty = new io.objectbox.Property<>(instance, 1, 2, String.class, "title");

    /**
     * publishDate, startDate and endDate are Strings, not Dates. Their model ids are out of
     * declaration order: startDate (ordinal 3) has 8 and endDate (ordinal 4) has 7.
     */
    public static final io.objectbox.Property<NewsItemRaw> publishDateProperty = new io.objectbox.Property<>(instance, 2, 5, String.class, "publishDate");

    public static final io.objectbox.Property<NewsItemRaw> startDateProperty = new io.objectbox.Property<>(instance, 3, 8, String.class, "startDate");

    public static final io.objectbox.Property<NewsItemRaw> endDateProperty = new io.objectbox.Property<>(instance, 4, 7, String.class, "endDate");

    public static final io.objectbox.Property<NewsItemRaw> descriptionProperty = new io.objectbox.Property<>(instance, 5, 6, String.class, "description");

    public static final io.objectbox.Property<NewsItemRaw> statusProperty = new io.objectbox.Property<>(instance, 6, 9, String.class, "status");

    /**
     * Element i is the property built with ordinal i, 0 to 6.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<NewsItemRaw>[] allProperties = new io.objectbox.Property[]{
            idProperty,
            titleProperty,
            publishDateProperty,
            startDateProperty,
            endDateProperty,
            descriptionProperty,
            statusProperty
    };

    public static final io.objectbox.Property<NewsItemRaw> primaryProperty = idProperty;

    @Override
    public io.objectbox.Property<NewsItemRaw>[] getAllProperties() {
        return allProperties;
    }

    @Override
    public Class<NewsItemRaw> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "NewsItemRaw";
    }

    @Override
    public io.objectbox.internal.CursorFactory<NewsItemRaw> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "NewsItemRaw";
    }

    @Override
    public int getEntityId() {
        // Returns the constant 62 on every call.
        return 62;
    }

    @Override
    public io.objectbox.internal.IdGetter<NewsItemRaw> getIdGetter() {
        return idGetter;
    }

    @Override
    public io.objectbox.Property<NewsItemRaw> getIdProperty() {
        return primaryProperty;
    }

    static final class NewsItemRawIdGetter implements io.objectbox.internal.IdGetter<NewsItemRaw> {
        @Override
        public long getId(NewsItemRaw object) {
            // Reads the id field directly; a null object throws NullPointerException.
            return object.id;
        }
    }

}
