/*
 * Stand-in for Zebra's RFID API3 (see RFIDReader): the constant the app uses.
 */
package com.zebra.rfid.api3;

public enum STOP_TRIGGER_TYPE {
    STOP_TRIGGER_TYPE_IMMEDIATE
}
