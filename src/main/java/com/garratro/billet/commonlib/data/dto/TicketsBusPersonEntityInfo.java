/*
 * Maps TicketsBusPerson for ObjectBox: twelve properties covering name parts, identity document,
 * contact fields, a birthday kept as text and an ownership flag. Each property is bound to one
 * shared instance, which static initialization builds first. allProperties lists them in ordinal
 * order once all are built, and primaryProperty aliases the id. The EntityInfo methods return
 * these shared objects or fixed values, and the id getter goes through the entity's getter method.
 */
package com.garratro.billet.commonlib.data.dto;

/**
 * Properties for entity "TicketsBusPerson".
 */
public final class TicketsBusPersonEntityInfo implements io.objectbox.EntityInfo<TicketsBusPerson> {

    public static final Class<TicketsBusPerson> entityClass = TicketsBusPerson.class;

    public static final io.objectbox.internal.CursorFactory<TicketsBusPerson> cursorFactory = new TicketsBusPersonCursor.TicketsBusPersonCursorFactory();

    static final TicketsBusPersonIdGetter idGetter = new TicketsBusPersonIdGetter();

    /**
     * Sits above every Property so that their constructors receive a built instance rather than
     * null.
     */
    public static final TicketsBusPersonEntityInfo instance = new TicketsBusPersonEntityInfo();

    /**
     * Ordinal 0 with model id 1; only this property sets the isId flag.
     */
    public static final io.objectbox.Property<TicketsBusPerson> idProperty = new io.objectbox.Property<>(instance, 0, 1, long.class, "id", true, "id");

    public static final io.objectbox.Property<TicketsBusPerson> nameFirstProperty = new io.objectbox.Property<>(instance, 1, 2, String.class, "nameFirst");

    public static final io.objectbox.Property<TicketsBusPerson> nameMiddleProperty = new io.objectbox.Property<>(instance, 2, 3, String.class, "nameMiddle");

    public static final io.objectbox.Property<TicketsBusPerson> nameLastProperty = new io.objectbox.Property<>(instance, 3, 4, String.class, "nameLast");

    /**
     * In this class every model id is its ordinal plus one, for example gender has ordinal 4 and
     * id 5, so no ids are skipped.
     */
    public static final io.objectbox.Property<TicketsBusPerson> genderProperty = new io.objectbox.Property<>(instance, 4, 5, String.class, "gender");

    public static final io.objectbox.Property<TicketsBusPerson> idTypeProperty = new io.objectbox.Property<>(instance, 5, 6, String.class, "idType");

    public static final io.objectbox.Property<TicketsBusPerson> idNumberProperty = new io.objectbox.Property<>(instance, 6, 7, String.class, "idNumber");

    public static final io.objectbox.Property<TicketsBusPerson> phoneMobileProperty = new io.objectbox.Property<>(instance, 7, 8, String.class, "phoneMobile");

    public static final io.objectbox.Property<TicketsBusPerson> emailProperty = new io.objectbox.Property<>(instance, 8, 9, String.class, "email");

    public static final io.objectbox.Property<TicketsBusPerson> addressProperty = new io.objectbox.Property<>(instance, 9, 10, String.class, "address");

    /**
     * Stored as a String, not a Date, unlike the date columns of the ticket entities.
     */
    public static final io.objectbox.Property<TicketsBusPerson> birthdayProperty = new io.objectbox.Property<>(instance, 10, 11, String.class, "birthday");

    /**
     * The only boolean column, and the last ordinal (11) in allProperties.
     */
    public static final io.objectbox.Property<TicketsBusPerson> ownerPersonProperty = new io.objectbox.Property<>(instance, 11, 12, boolean.class, "ownerPerson");

    /**
     * Holds the twelve properties at the indices equal to their ordinals; it is built after them
     * so no entry is null.
     */
    @SuppressWarnings("unchecked")
    public static final io.objectbox.Property<TicketsBusPerson>[] allProperties = new io.objectbox.Property[]{
            idProperty,
            nameFirstProperty,
            nameMiddleProperty,
            nameLastProperty,
            genderProperty,
            idTypeProperty,
            idNumberProperty,
            phoneMobileProperty,
            emailProperty,
            addressProperty,
            birthdayProperty,
            ownerPersonProperty
    };

    public static final io.objectbox.Property<TicketsBusPerson> primaryProperty = idProperty;

    @Override
    public io.objectbox.Property<TicketsBusPerson>[] getAllProperties() {
        // Returns the static array itself, not a copy.
        return allProperties;
    }

    @Override
    public Class<TicketsBusPerson> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "TicketsBusPerson";
    }

    @Override
    public io.objectbox.internal.CursorFactory<TicketsBusPerson> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public String getDbName() {
        return "TicketsBusPerson";
    }

    @Override
    public int getEntityId() {
        // Returns the constant 39 on every call.
        return 39;
    }

    @Override
    public io.objectbox.internal.IdGetter<TicketsBusPerson> getIdGetter() {
        return idGetter;
    }

    @Override
    public io.objectbox.Property<TicketsBusPerson> getIdProperty() {
        return primaryProperty;
    }

    static final class TicketsBusPersonIdGetter implements io.objectbox.internal.IdGetter<TicketsBusPerson> {
        @Override
        public long getId(TicketsBusPerson object) {
            // A null object throws NullPointerException here.
            return object.getId();
        }
    }

}
