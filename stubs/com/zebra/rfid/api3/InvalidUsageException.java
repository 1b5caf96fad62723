/*
 * Stand-in for Zebra's RFID API3 (see RFIDReader): an error the reader raises.
 */
package com.zebra.rfid.api3;

public class InvalidUsageException extends Exception {

    public InvalidUsageException(String message) {
        super(message);
    }
}
