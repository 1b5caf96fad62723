/*
 * Stand-in for Zebra's EMDK scanner (see EMDKManager): it keeps its trigger type, configuration and
 * data listeners. read() arms one read on an enabled scanner; decode() plays the hardware, handing a
 * barcode in front of an armed scanner to the listeners.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public class Scanner {

    public enum TriggerType { HARD, SOFT_ALWAYS }

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public TriggerType triggerType = TriggerType.HARD;

    private final List<DataListener> dataListeners = new ArrayList<>();
    private ScannerConfig config = new ScannerConfig();
    private boolean enabled;
    private boolean reading;

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void enable() throws ScannerException {
        enabled = true;
    }

    public void disable() throws ScannerException {
        enabled = false;
        reading = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void read() throws ScannerException {
        if (!enabled) {
            throw new ScannerException("Scanner is not enabled");
        }
        reading = true;
    }

    public ScannerConfig getConfig() throws ScannerException {
        return config;
    }

    public void setConfig(ScannerConfig config) throws ScannerException {
        this.config = config;
    }

    /**
     * Returns false, delivering nothing, when no read is armed.
     */
    public boolean decode(String data) {
        if (!reading) {
            return false;
        }
        reading = false;
        for (DataListener listener : new ArrayList<>(dataListeners)) {
            listener.onData(new ScanDataCollection(data));
        }
        return true;
    }
}
