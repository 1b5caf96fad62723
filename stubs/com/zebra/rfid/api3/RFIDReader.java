/*
 * Stand-in for Zebra's RFID API3 reader, which no registry here serves: a plain device stand-in
 * with only the members the app calls. It connects, keeps the configuration and event listeners it
 * is given, and runs inventory between perform() and stop(). pressTrigger() and putInRange() play
 * the hardware: the handheld trigger, and tags coming into range while inventory runs.
 */
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;

public class RFIDReader {

    public class ReaderEvents {
        private final List<RfidEventsListener> listeners = new ArrayList<>();
        private boolean handheldEvent;
        private boolean tagReadEvent;
        private boolean attachTagData;

        public void addEventsListener(RfidEventsListener listener) throws InvalidUsageException, OperationFailureException {
            requireConnected();
            listeners.add(listener);
        }

        public void setHandheldEvent(boolean enable) {
            handheldEvent = enable;
        }

        public void setTagReadEvent(boolean enable) {
            tagReadEvent = enable;
        }

        public void setAttachTagDataWithReadEvent(boolean enable) {
            attachTagData = enable;
        }
    }

    public class ReaderConfig {
        private ENUM_TRIGGER_MODE triggerMode;
        private TriggerInfo.StartTrigger startTrigger;
        private TriggerInfo.StopTrigger stopTrigger;
        private TagStorageSettings tagStorageSettings = new TagStorageSettings();

        public void setTriggerMode(ENUM_TRIGGER_MODE mode, boolean isPersistent) throws InvalidUsageException, OperationFailureException {
            requireConnected();
            triggerMode = mode;
        }

        public void setStartTrigger(TriggerInfo.StartTrigger startTrigger) throws InvalidUsageException, OperationFailureException {
            requireConnected();
            this.startTrigger = startTrigger;
        }

        public void setStopTrigger(TriggerInfo.StopTrigger stopTrigger) throws InvalidUsageException, OperationFailureException {
            requireConnected();
            this.stopTrigger = stopTrigger;
        }

        public TagStorageSettings getTagStorageSettings() throws InvalidUsageException, OperationFailureException {
            requireConnected();
            return tagStorageSettings;
        }

        public void setTagStorageSettings(TagStorageSettings tagStorageSettings) throws InvalidUsageException, OperationFailureException {
            requireConnected();
            this.tagStorageSettings = tagStorageSettings;
        }
    }

    public class ReaderInventory {
        private boolean running;

        public void perform() throws InvalidUsageException, OperationFailureException {
            requireConnected();
            running = true;
        }

        public void stop() throws InvalidUsageException, OperationFailureException {
            requireConnected();
            running = false;
        }
    }

    public class ReaderActions {
        public final ReaderInventory Inventory = new ReaderInventory();
        private final List<TagData> readTags = new ArrayList<>();

        /**
         * Hands over, and forgets, at most maxTags of the tags read so far; null when none.
         */
        public synchronized TagData[] getReadTags(int maxTags) throws InvalidUsageException, OperationFailureException {
            requireConnected();
            if (readTags.isEmpty()) {
                return null;
            }
            List<TagData> handed = new ArrayList<>(readTags.subList(0, Math.min(maxTags, readTags.size())));
            readTags.removeAll(handed);
            return handed.toArray(new TagData[0]);
        }
    }

    public final ReaderEvents Events = new ReaderEvents();
    public final ReaderConfig Config = new ReaderConfig();
    public final ReaderActions Actions = new ReaderActions();

    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public void connect() throws InvalidUsageException, OperationFailureException {
        if (connected) {
            throw new InvalidUsageException("Reader is already connected");
        }
        connected = true;
    }

    public void disconnect() throws InvalidUsageException, OperationFailureException {
        requireConnected();
        Actions.Inventory.running = false;
        connected = false;
    }

    /**
     * The handheld trigger: a connected reader with handheld events on reports
     * HANDHELD_TRIGGER_EVENT to its listeners.
     */
    public void pressTrigger() {
        if (connected && Events.handheldEvent) {
            for (RfidEventsListener listener : new ArrayList<>(Events.listeners)) {
                listener.eventStatusNotify(new RfidStatusEvents(STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT));
            }
        }
    }

    /**
     * Tags with these hex IDs come into range. While inventory runs they are read, and with tag-read
     * events on the listeners are told; otherwise nothing happens.
     */
    public void putInRange(String... tagIDs) {
        if (!connected || !Actions.Inventory.running) {
            return;
        }
        synchronized (Actions) {
            for (String tagID : tagIDs) {
                Actions.readTags.add(new TagData(tagID));
            }
        }
        if (Events.tagReadEvent) {
            for (RfidEventsListener listener : new ArrayList<>(Events.listeners)) {
                listener.eventReadNotify(new RfidReadEvents());
            }
        }
    }

    private void requireConnected() throws OperationFailureException {
        if (!connected) {
            throw new OperationFailureException("Reader is not connected");
        }
    }
}
