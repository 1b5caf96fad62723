/*
 * Stand-in for Zebra's RFID API3 (see RFIDReader): a status event of the reader, such as its trigger.
 */
package com.zebra.rfid.api3;

public class RfidStatusEvents {

    public static class StatusEventData {
        private final STATUS_EVENT_TYPE statusEventType;

        StatusEventData(STATUS_EVENT_TYPE statusEventType) {
            this.statusEventType = statusEventType;
        }

        public STATUS_EVENT_TYPE getStatusEventType() {
            return statusEventType;
        }
    }

    public final StatusEventData StatusEventData;

    public RfidStatusEvents(STATUS_EVENT_TYPE statusEventType) {
        StatusEventData = new StatusEventData(statusEventType);
    }
}
