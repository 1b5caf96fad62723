/*
 * Stand-in for Zebra's RFID API3 (see RFIDReader): the readers of the device. Each application sees the device's one reader.
 */
package com.zebra.rfid.api3;

import android.content.Context;

import java.util.ArrayList;

public class Readers {

    public interface RFIDReaderEventHandler {
        void RFIDReaderAppeared(ReaderDevice readerDevice);

        void RFIDReaderDisappeared(ReaderDevice readerDevice);
    }

    private static Context owner;
    private static ArrayList<ReaderDevice> devices;

    public Readers(Context context, ENUM_TRANSPORT transport) {
        synchronized (Readers.class) {
            if (devices == null || owner != context.getApplicationContext()) {
                owner = context.getApplicationContext();
                devices = new ArrayList<>();
                devices.add(new ReaderDevice(new RFIDReader()));
            }
        }
    }

    private boolean disposed;

    public ArrayList<ReaderDevice> GetAvailableRFIDReaderList() throws InvalidUsageException {
        if (disposed) {
            throw new InvalidUsageException("Readers were disposed");
        }
        return devices;
    }

    /**
     * Gives these readers up: they list no reader any more.
     */
    public void Dispose() {
        disposed = true;
    }
}
