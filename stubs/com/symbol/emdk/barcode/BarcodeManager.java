/*
 * Stand-in for Zebra's EMDK barcode manager (see EMDKManager): it holds the device's one scanner.
 */
package com.symbol.emdk.barcode;

public class BarcodeManager {

    public enum DeviceIdentifier { DEFAULT }

    private final Scanner scanner = new Scanner();

    public Scanner getDevice(DeviceIdentifier deviceIdentifier) {
        return scanner;
    }
}
