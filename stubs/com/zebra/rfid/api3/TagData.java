/*
 * Stand-in for Zebra's RFID API3 (see RFIDReader): one tag the reader has read.
 */
package com.zebra.rfid.api3;

public class TagData {

    private final String tagID;

    TagData(String tagID) {
        this.tagID = tagID;
    }

    public String getTagID() {
        return tagID;
    }

    public boolean isContainsLocationInfo() {
        return false;
    }
}
