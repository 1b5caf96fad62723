/*
 * Stand-in for Zebra's RFID API3 (see RFIDReader): when inventory starts and stops.
 */
package com.zebra.rfid.api3;

/**
 * Holds one start trigger and one stop trigger, each keeping only the type it is set to.
 */
public class TriggerInfo {

    public static class StartTrigger {
        private START_TRIGGER_TYPE triggerType;

        public void setTriggerType(START_TRIGGER_TYPE triggerType) {
            this.triggerType = triggerType;
        }
    }

    public static class StopTrigger {
        private STOP_TRIGGER_TYPE triggerType;

        public void setTriggerType(STOP_TRIGGER_TYPE triggerType) {
            this.triggerType = triggerType;
        }
    }

    public final StartTrigger StartTrigger = new StartTrigger();
    public final StopTrigger StopTrigger = new StopTrigger();
}
