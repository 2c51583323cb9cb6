/*
 * A bus passenger kept in ObjectBox: name parts, identity document, contact data, the birthday as
 * text and whether the person is the account owner. The cursor reads it through the getters.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

@Entity
public class TicketsBusPerson {

    private long id;

    private String nameFirst;

    private String nameMiddle;

    private String nameLast;

    private String gender;

    private String idType;

    private String idNumber;

    private String phoneMobile;

    private String email;

    private String address;

    /**
     * Kept as text, as the server sends it.
     */
    private String birthday;

    private boolean ownerPerson;

    public TicketsBusPerson() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNameFirst() {
        return nameFirst;
    }

    public String getNameMiddle() {
        return nameMiddle;
    }

    public String getNameLast() {
        return nameLast;
    }

    public String getGender() {
        return gender;
    }

    public String getIdType() {
        return idType;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getPhoneMobile() {
        return phoneMobile;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getBirthday() {
        return birthday;
    }

    public boolean isOwnerPerson() {
        return ownerPerson;
    }
}
