/*
 * Stand-in for the EMDK runtime, which these machines lack: only the members that the service
 * calls, written from those calls.
 */
package com.symbol.emdk;

public class EMDKResults {
    public enum STATUS_CODE { SUCCESS }

    public STATUS_CODE statusCode;

    EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}
