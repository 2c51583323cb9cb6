/*
 * A customer account (a wallet) as kept in ObjectBox: name, number, currency, balance, status and
 * whether it is active. Accounts sort by name and compare equal by id. The low-balance limit the
 * user enters is carried along on screen only and stored separately as an AccountLimit.
 */
package com.garratro.billet.commonlib.data.dto;

import android.os.Parcel;
import android.os.Parcelable;

import com.garratro.billet.commonlib.data.common.AccountRaw;
import com.garratro.billet.commonlib.utils.DateFormatter;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

@Entity
public class Account implements Comparable<Account>, Parcelable {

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

    /** Accounts travel in dialog arguments and saved state (TransferDialog, account edit). */
    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            Account account = new Account();
            account.id = in.readLong();
            account.name = in.readString();
            account.number = in.readString();
            account.currency = in.readString();
            account.balance = in.readDouble();
            account.status = in.readString();
            account.active = in.readInt() != 0;
            account.limit = in.readDouble();
            return account;
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeString(number);
        out.writeString(currency);
        out.writeDouble(balance);
        out.writeString(status);
        out.writeInt(active ? 1 : 0);
        out.writeDouble(limit);
    }

    /**
     * Builds the stored account from the server's form, turning the minor-unit amounts into
     * amounts in the currency's units.
     */
    public static Account fromRaw(AccountRaw raw) {
        Account account = new Account();
        account.id = Long.parseLong(raw.id);
        account.name = raw.name;
        account.number = raw.number;
        account.currency = raw.currency;
        account.balance = raw.balance / minorUnits(raw.currency);
        account.status = String.valueOf(raw.status);
        account.active = raw.active;
        if (raw.limit != null) {
            account.limit = raw.limit / minorUnits(raw.currency);
        }
        return account;
    }

    /**
     * Converts a list of AccountRaw as the server sends it.
     */
    public static List<Account> fromList(List<?> raws) {
        List<Account> accounts = new ArrayList<>();
        for (Object raw : raws) {
            accounts.add(fromRaw((AccountRaw) raw));
        }
        return accounts;
    }

    /**
     * The server's form of this account, as posted on create and edit.
     */
    public AccountRaw toRaw() {
        AccountRaw raw = new AccountRaw();
        raw.id = id > 0 ? String.valueOf(id) : null;
        raw.name = name;
        raw.number = number;
        raw.currency = currency;
        raw.balance = Math.round(balance * minorUnits(currency));
        if (status != null) {
            try {
                raw.status = Integer.parseInt(status);
            } catch (NumberFormatException e) {
                raw.status = 0;
            }
        }
        raw.active = active;
        return raw;
    }

    private static int fractionDigits(String currency) {
        if (currency == null) {
            return 2;
        }
        try {
            int digits = Currency.getInstance(currency).getDefaultFractionDigits();
            return digits < 0 ? 0 : digits;
        } catch (IllegalArgumentException e) {
            return 2;
        }
    }

    private static double minorUnits(String currency) {
        return Math.pow(10, fractionDigits(currency));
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

    /**
     * Same rule as canPay: the currency matches and the balance covers the amount.
     */
    public boolean hasFunds(double amount, String currency) {
        return canPay(amount, currency);
    }

    /**
     * The balance with its currency's digits and the currency code, e.g. "12.50 SAR".
     */
    public String getBalanceText() {
        return DateFormatter.formatDecimalWithUnit(balance, fractionDigits(currency), currency);
    }

    public String getBalanceString() {
        return getBalanceText();
    }

    public String getFormattedBalance() {
        return getBalanceText();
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
