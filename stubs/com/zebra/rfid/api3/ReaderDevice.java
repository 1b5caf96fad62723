/*
 * Stand-in for Zebra's RFID API3 (see RFIDReader): a reader that the device lists.
 */
package com.zebra.rfid.api3;

public class ReaderDevice {

    private final RFIDReader rfidReader;

    ReaderDevice(RFIDReader rfidReader) {
        this.rfidReader = rfidReader;
    }

    public RFIDReader getRFIDReader() {
        return rfidReader;
    }
}
