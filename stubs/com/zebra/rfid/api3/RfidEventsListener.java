/*
 * Stand-in for Zebra's RFID API3 (see RFIDReader): what a listener of the reader's events receives.
 */
package com.zebra.rfid.api3;

public interface RfidEventsListener {
    void eventReadNotify(RfidReadEvents rfidReadEvents);

    void eventStatusNotify(RfidStatusEvents rfidStatusEvents);
}
