/*
 * A customer account (a wallet) as kept in ObjectBox: name, number, currency, balance, status and
 * whether it is active. Accounts sort by name and compare equal by id. The low-balance limit the
 * user enters is carried along on screen only and stored separately as an AccountLimit.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

@Entity
public class Account implements Comparable<Account> {

    private long id;
    private String name;
    private String number;
    private String currency;
    private double balance;
    private String status;
    private boolean active;

    /**
     * Low-balance limit entered for this account; not stored with it.
     */
    public transient double limit;

    public Account() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The server id of the account, which is also its store key.
     */
    public long getAccountId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCurrencyCode() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * True when the account is in the given currency (compared case-insensitively) and its
     * balance covers the amount.
     */
    public boolean canPay(double amount, String currency) {
        return this.currency != null && this.currency.equalsIgnoreCase(currency) && balance >= amount;
    }

    @Override
    public int compareTo(Account other) {
        String a = name != null ? name : "";
        String b = other.name != null ? other.name : "";
        return a.compareTo(b);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Account && ((Account) obj).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
