/*
 * Stand-in for the EMDK payment API, which these machines lack. The values are the ones that
 * PmtSvcResults.mapResult turns into the matching status.
 */
package com.symbol.emdk.payment;

public enum PaymentResults {
    SUCCESS(0), INVALID_VALUE(1), FAILURE(3), CONNECTION_ERROR(13), FILE_NOT_EXISTS(62);

    private final int value;

    PaymentResults(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
