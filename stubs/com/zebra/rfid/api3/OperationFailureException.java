/*
 * Stand-in for Zebra's RFID API3 (see RFIDReader): an error the reader raises.
 */
package com.zebra.rfid.api3;

public class OperationFailureException extends Exception {

    public OperationFailureException(String message) {
        super(message);
    }
}
