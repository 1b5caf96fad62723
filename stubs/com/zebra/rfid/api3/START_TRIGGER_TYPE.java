/*
 * Stand-in for Zebra's RFID API3 (see RFIDReader): the constant the app uses.
 */
package com.zebra.rfid.api3;

public enum START_TRIGGER_TYPE {
    START_TRIGGER_TYPE_IMMEDIATE
}
