/*
 * Stand-in for Zebra's RFID API3 (see RFIDReader): which fields of a read tag the reader keeps.
 */
package com.zebra.rfid.api3;

public class TagStorageSettings {

    private TAG_FIELD[] tagFields = new TAG_FIELD[0];

    public void setTagFields(TAG_FIELD[] tagFields) {
        this.tagFields = tagFields;
    }
}
