/*
 * Stand-in for the EMDK payment API, which these machines lack.
 */
package com.symbol.emdk.payment;

public class BatteryData {
    private final PaymentResults result;
    private final int value;

    BatteryData(PaymentResults result, int value) {
        this.result = result;
        this.value = value;
    }

    public PaymentResults getResult() {
        return result;
    }

    public int getValue() {
        return value;
    }
}
