/*
 * Describes the AccountLimit entity to ObjectBox: a long id that is the primary key, a long
 * accountId, a double limit and a boolean notified. The static fields hold the entity class,
 * cursor factory, id getter and shared instance. The EntityInfo methods return these along with
 * the entity name, stored name and entity id.
 */
package com.garratro.billet.commonlib.data.dto;

public final class AccountLimitEntityInfo implements io.objectbox.EntityInfo<AccountLimit> {
    
    public static final Class<AccountLimit> entityClass = AccountLimit.class;
    
    public static final io.objectbox.internal.CursorFactory<AccountLimit> cursorFactory = new AccountLimitCursor.Factory();
    
    static final IdGetter idGetter = new IdGetter();
    
    /**
     * Declared before the Property fields because each of them receives it, and Java runs static
     * initializers top to bottom.
     */
    public final static AccountLimitEntityInfo instance = new AccountLimitEntityInfo();
    
    /**
     * Ordinal 0 and property id 1. true flags it as the id property, and "id" is also its stored
     * name.
     */
    public static final io.objectbox.Property<AccountLimit> idProperty = new io.objectbox.Property<>(instance, 0, 1, long.class,
            "id", true, "id");
    
    public static final io.objectbox.Property<AccountLimit> accountIdProperty = new io.objectbox.Property<>(instance, 1, 2,
            long.class,
            "accountId");
    
    public static final io.objectbox.Property<AccountLimit> limitProperty = new io.objectbox.Property<>(instance, 2, 3,
            double.class,
            "limit");
    
    public static final io.objectbox.Property<AccountLimit> notifiedProperty = new io.objectbox.Property<>(instance, 3, 4,
            boolean.class,
            "notified");
    
    /**
     * Order follows the ordinals 0 to 3.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<AccountLimit>[] allProperties = new io.objectbox.Property[]{
            idProperty,
            accountIdProperty,
            limitProperty,
            notifiedProperty
    };
    
    public static final io.objectbox.Property<AccountLimit> primaryKeyProperty = idProperty;
    
    @Override
    public io.objectbox.Property<AccountLimit>[] getAllProperties() {
        return allProperties;
    }
    
    @Override
    public io.objectbox.internal.IdGetter<AccountLimit> getIdGetter() {
        return idGetter;
    }

    @Override
    public io.objectbox.Property<AccountLimit> getIdProperty() {
        return primaryKeyProperty;
    }
    
    @Override
    public io.objectbox.internal.CursorFactory<AccountLimit> getCursorFactory() {
        return cursorFactory;
    }
    
    @Override
    public Class<AccountLimit> getEntityClass() {
        return entityClass;
    }
    
    @Override
    public String getEntityName() {
        return "AccountLimit";
    }
    
    @Override
    public String getDbName() {
        return "AccountLimit";
    }
    
    @Override
    public int getEntityId() {
        // Fixed entity id of this type in the store's model.
        return 43;
    }
    
    /**
     * Reads the public id field directly rather than through an accessor.
     */
    static final class IdGetter implements io.objectbox.internal.IdGetter<AccountLimit> {
        
        @Override
        public long getId(AccountLimit entity) {
            return entity.id;
        }
    }
}
