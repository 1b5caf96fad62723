/*
 * Stand-in for Zebra's RFID API3 (see RFIDReader): tags were read; the listener fetches them with getReadTags.
 */
package com.zebra.rfid.api3;

public class RfidReadEvents {
}
