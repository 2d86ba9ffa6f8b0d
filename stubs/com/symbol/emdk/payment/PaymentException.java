/*
 * Stand-in for the EMDK payment API, which these machines lack.
 */
package com.symbol.emdk.payment;

public class PaymentException extends Exception {
    private final PaymentResults result;

    PaymentException(PaymentResults result, String message) {
        super(message);
        this.result = result;
    }

    public PaymentResults getResult() {
        return result;
    }
}
