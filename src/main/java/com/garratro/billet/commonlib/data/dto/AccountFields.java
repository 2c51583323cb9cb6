/*
 * Describes the Account entity to ObjectBox: entity id 2, the long key read through getId, the
 * account name, number, currency and status as Strings, the balance as a double and an active
 * flag. Queries on accounts name their columns through these Property constants.
 */
package com.garratro.billet.commonlib.data.dto;

public final class AccountFields implements io.objectbox.EntityInfo<Account> {

  public static final Class<Account> entityClass = Account.class;

  public static final io.objectbox.internal.CursorFactory<Account> cursorFactory = new AccountCursor.Factory();

  static final IdGetter idGetter = new IdGetter();

  /**
   * Created before the Property fields below, which pass it in; static fields initialize in
   * declaration order.
   */
  public final static AccountFields instance = new AccountFields();

  public static final io.objectbox.Property<Account> idProperty = new io.objectbox.Property<>(instance, 0, 1, long.class, "id", true, "id");

  public static final io.objectbox.Property<Account> nameProperty = new io.objectbox.Property<>(instance, 1, 2, String.class, "name");

  public static final io.objectbox.Property<Account> numberProperty = new io.objectbox.Property<>(instance, 2, 3, String.class, "number");

  public static final io.objectbox.Property<Account> currencyProperty = new io.objectbox.Property<>(instance, 3, 4, String.class, "currency");

  public static final io.objectbox.Property<Account> balanceProperty = new io.objectbox.Property<>(instance, 4, 5, double.class, "balance");

  public static final io.objectbox.Property<Account> statusProperty = new io.objectbox.Property<>(instance, 5, 6, String.class, "status");

  public static final io.objectbox.Property<Account> activeProperty = new io.objectbox.Property<>(instance, 6, 7, boolean.class, "active");

  /**
   * Listed in ordinal order, matching the second constructor argument of each property.
   */
  @SuppressWarnings("unchecked")
  public static final io.objectbox.Property<Account>[] allProperties = new io.objectbox.Property[]{
      idProperty,
      nameProperty,
      numberProperty,
      currencyProperty,
      balanceProperty,
      statusProperty,
      activeProperty
  };

  public static final io.objectbox.Property<Account> primaryKeyProperty = idProperty;

  @Override
  public io.objectbox.Property<Account>[] getAllProperties() {
    return allProperties;
  }

  @Override
  public io.objectbox.internal.IdGetter<Account> getIdGetter() {
    return idGetter;
  }

  @Override
  public io.objectbox.Property<Account> getIdProperty() {
    return primaryKeyProperty;
  }

  @Override
  public io.objectbox.internal.CursorFactory<Account> getCursorFactory() {
    return cursorFactory;
  }

  @Override
  public Class<Account> getEntityClass() {
    return entityClass;
  }

  @Override
  public String getEntityName() {
    return "Account";
  }

  @Override
  public String getDbName() {
    return "Account";
  }

  @Override
  public int getEntityId() {
    // Fixed entity id of this type in the store's model.
    return 2;
  }

  static final class IdGetter implements io.objectbox.internal.IdGetter<Account> {

    @Override
    public long getId(Account entity) {
      return entity.getId();
    }
  }
}
