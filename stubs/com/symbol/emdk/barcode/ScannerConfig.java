/*
 * Stand-in for Zebra's EMDK scanner configuration (see EMDKManager): the fields the app sets.
 */
package com.symbol.emdk.barcode;

/**
 * Nested holders for the scanner settings the app sets: per-barcode-type on/off flags, LED
 * feedback, and the imager's scan mode and picklist mode.
 */
public class ScannerConfig {

    public enum ScanMode { SINGLE_BARCODE }

    public enum PicklistEx { HARDWARE }

    public static class Decoder {
        public boolean enabled;
    }

    public static class DecoderParams {
        public final Decoder code128 = new Decoder();
        public final Decoder dataMatrix = new Decoder();
        public final Decoder code39 = new Decoder();
        public final Decoder ean8 = new Decoder();
        public final Decoder ean13 = new Decoder();
    }

    public static class ScanParams {
        public boolean decodeLEDFeedback;
    }

    public static class ImagerSpecific {
        public ScanMode scanMode;
        public PicklistEx picklistEx;
    }

    public static class ReaderSpecific {
        public final ImagerSpecific imagerSpecific = new ImagerSpecific();
    }

    public static class ReaderParams {
        public final ReaderSpecific readerSpecific = new ReaderSpecific();
    }

    public final ScanParams scanParams = new ScanParams();
    public final DecoderParams decoderParams = new DecoderParams();
    public final ReaderParams readerParams = new ReaderParams();
}
