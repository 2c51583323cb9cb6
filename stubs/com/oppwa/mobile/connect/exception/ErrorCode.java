// A stand-in for the HyperPay/OPPWA mobile SDK (not the real library): error codes of a payment error.
package com.oppwa.mobile.connect.exception;

public enum ErrorCode {
    ERROR_CODE_TRANSACTION_ABORTED,
    ERROR_CODE_PAYMENT_PROVIDER_NOT_INITIALIZED
}
