// A stand-in for the HyperPay/OPPWA mobile SDK (not the real library): how a transaction completed.
package com.oppwa.mobile.connect.provider;

public enum TransactionType {
    SYNC,
    ASYNC
}
