// A stand-in for the HyperPay/OPPWA mobile SDK (not the real library): the transaction the checkout
// screen returns.
package com.oppwa.mobile.connect.provider;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds only the transaction type, whereas the SDK's Transaction also carries the payment
 * parameters it was made with.
 */
public class Transaction implements Parcelable {
    private final TransactionType transactionType;

    public Transaction(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    protected Transaction(Parcel in) {
        transactionType = TransactionType.valueOf(in.readString());
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transactionType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };
}
