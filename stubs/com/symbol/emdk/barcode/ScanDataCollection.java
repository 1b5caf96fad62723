/*
 * Stand-in for Zebra's EMDK scan result (see EMDKManager): the decoded barcodes of one read.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;

public class ScanDataCollection {

    public static class ScanData {
        private final String data;

        ScanData(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }
    }

    private final ArrayList<ScanData> scanData = new ArrayList<>();

    public ScanDataCollection(String... data) {
        for (String barcode : data) {
            scanData.add(new ScanData(barcode));
        }
    }

    public ArrayList<ScanData> getScanData() {
        return scanData;
    }
}
