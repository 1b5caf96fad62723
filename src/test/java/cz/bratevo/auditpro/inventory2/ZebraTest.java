/*
 * Runs the app as if on a Zebra device, where codes come from the built-in barcode scanner reached
 * through EMDK and from an RFID reader, both driven by the test through their device objects. A
 * decode or a tag read calls the app back, marks matching items as the manual scan does, and with
 * a location set moves items stored elsewhere. Destroying the activity is checked to disable the
 * scanner and disconnect the reader.
 */
package cz.bratevo.auditpro.inventory2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.Readers;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

public class ZebraTest extends InventoryTestSupport {

    @Before
    public void onAZebraDevice() throws Exception {
        // Reporting a Zebra manufacturer leads the app to open the EMDK scanner and the RFID
        // reader, as the later assertions confirm.
        ShadowBuild.setManufacturer("Zebra Technologies");
        // The reader is connected on an AsyncTask; run it at once instead of on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A200 is stored in Hall\Room 2, away from Room 1, for the move by tag.
        write(inventory(),
                "Hall;Room;Room 1;R1;;-1;;;",
                "Hall\\Room 1;PC;Dell 7;A100;S100;;Jan;;",
                "Hall\\Room 2;Chair;Chair 2;A200;S200;;Eva;;");
        start();
    }

    private Scanner scanner() {
        // A one-element array carries the scanner out of the listener; it is filled only if
        // onOpened runs before getEMDKManager returns, otherwise null comes back.
        Scanner[] scanner = new Scanner[1];
        EMDKManager.getEMDKManager(activity, new EMDKManager.EMDKListener() {
            public void onOpened(EMDKManager manager) {
                scanner[0] = ((BarcodeManager) manager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE)).getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);
            }

            public void onClosed() {
            }
        });
        return scanner[0];
    }

    private RFIDReader reader() throws Exception {
        // The first reader listed for the serial service transport, the one the app connected to.
        return new Readers(activity, ENUM_TRANSPORT.SERVICE_SERIAL).GetAvailableRFIDReaderList().get(0).getRFIDReader();
    }

    /** Plays the device, which calls the app back on a thread of its own. */
    private void onDeviceThread(Runnable device) throws InterruptedException {
        // Joining before idling makes the device's callback finish on its own thread first; idling
        // then runs what the app posted to the main thread.
        Thread thread = new Thread(device);
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void barcodeScannerReadsCodesIntoTheList() throws Exception {
        Scanner scanner = scanner();
        assertTrue(scanner.isEnabled());
        // The app sets a soft trigger and enables these five decoders.
        assertEquals(Scanner.TriggerType.SOFT_ALWAYS, scanner.triggerType);
        ScannerConfig.DecoderParams decoders = scanner.getConfig().decoderParams;
        assertTrue(decoders.code128.enabled && decoders.dataMatrix.enabled && decoders.code39.enabled
                && decoders.ean8.enabled && decoders.ean13.enabled);

        click(activity, R.string.button_scan);
        // On this device the scan button starts no scanner app, unlike the IntentIntegrator path.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // S100 is the PC's id2, so the decode marks A100 with flag 1.
        onDeviceThread(() -> scanner.decode("S100"));
        assertEquals(colour(R.color.hl_id_ok), colourOf("A100"));
        assertEquals("Hall\\Room 1;PC;Dell 7;A100;S100;1;Jan;;", read(inventory()).get(1));

        click(activity, R.string.button_scan);
        onDeviceThread(() -> scanner.decode("A100"));
        assertEquals(activity.getString(R.string.alreadyScanned), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void rfidTriggerReadsTagsOfKnownItemsAndMovesThemWithLocationsOn() throws Exception {
        RFIDReader reader = reader();
        assertTrue(reader.isConnected());

        reader.pressTrigger();
        // The tags carry hex-encoded ids; X999 matches nothing and is skipped without opening the
        // new-item form.
        reader.putInRange(activity.StringToHex("A100"), activity.StringToHex("X999"));
        assertEquals(colour(R.color.hl_id_ok), colourOf("A100"));
        assertEquals("Hall\\Room 1;PC;Dell 7;A100;S100;1;Jan;;", read(inventory()).get(1));
        // Two rows because the room row stays hidden.
        assertEquals(2, shown().size());
        assertNull(shadowOf(activity).getNextStartedActivity());
        MyTextAdapter running = adapter();
        // The second press ends the read, and the list is rebuilt with a new adapter.
        reader.pressTrigger();
        assertNotSame(running, adapter());

        // Scanning R1 turns on location mode at Hall\Room 1 before the next read.
        scan("R1");
        reader.pressTrigger();
        // The room's own tag reloads the list before the next tag of the same read is searched.
        onDeviceThread(() -> reader.putInRange(activity.StringToHex("R1"), activity.StringToHex("S200")));
        reader.pressTrigger();
        // The Chair read by tag is moved into Hall\Room 1 with flag 4, as the move screen's move
        // does.
        assertEquals(Arrays.asList("Hall\\Room 1;PC;Dell 7;A100;S100;1;Jan;;", "Hall\\Room 1;Chair;Chair 2;A200;S200;4;Eva;;"),
                read(inventory()).subList(1, 3));
        assertEquals(colour(R.color.hl_loc_moved), colourOf("A200"));
    }

    @Test
    public void closingTheAppReleasesScannerAndReader() throws Exception {
        Scanner scanner = scanner();
        RFIDReader reader = reader();
        controller.destroy();
        assertFalse(scanner.isEnabled());
        // Destroying the activity disables the scanner and disconnects the reader.
        assertFalse(reader.isConnected());
    }
}
