/*
 * Stand-in for the EMDK payment API, which these machines lack: what a device sends its
 * listeners when an enable or a download has finished.
 */
package com.symbol.emdk.payment;

public class PaymentData {
    public enum DataType { ENABLE, DOWNLOAD_FILE }

    private final DataType dataType;
    private final PaymentResults result;

    PaymentData(DataType dataType, PaymentResults result) {
        this.dataType = dataType;
        this.result = result;
    }

    public DataType getDataType() {
        return dataType;
    }

    public PaymentResults getResult() {
        return result;
    }
}
