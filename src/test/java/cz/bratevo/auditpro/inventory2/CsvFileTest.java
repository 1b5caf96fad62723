/*
 * Exercises the CSV menu actions of the inventory screen under Robolectric, building each scenario
 * from files written into the emulated external storage. Picking another CSV through a content
 * picker makes that file the one the list shows and scans write to. Sending attaches Inventory.csv
 * through a chooser, and sending when no inventory file exists shows a toast and closes the
 * screen.
 */
package cz.bratevo.auditpro.inventory2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cz.bratevo.auditpro.storageprovider.csv.CSVContract;
import cz.bratevo.auditpro.storageprovider.csv.CSVProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

public class CsvFileTest extends InventoryTestSupport {

    /**
     * A row with an empty sixth field, the flags, so the test can check later that the default
     * inventory stays exactly as written.
     */
    static final String PC = "Hall;PC;Dell 7;A100;S100;;Jan;;";

    @Test
    public void pickedCsvBecomesTheInventory() throws Exception {
        // Kept because picking a file replaces the shared CSVProvider instance; the finally block
        // rebuilds one on this URI so later tests start on Inventory.csv again.
        Uri inventoryUri = CSVProvider.getInstance().getUri();
        try {
            write(inventory(), PC);
            File other = storageFile("Other.csv");
            write(other, "Store;Desk;Desk 1;D1;E1;;;;");
            start();
            clickMenu(R.id.menu_pickCSV);
            IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            assertEquals("text/*", pick.intent.getType());

            // The document URI names Other.csv in primary storage; the rows asserted next come
            // from the file written above, so the app resolves that URI to it.
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(
                    Uri.parse("content://com.android.externalstorage.documents/document/primary%3AOther.csv")));
            assertEquals(Arrays.asList("Store|Desk|Desk 1|D1|E1|"), shown());
            // Scanning E1, the id2 of the picked row, writes flag 1 into Other.csv, while
            // Inventory.csv still holds the PC row untouched.
            scan("E1");
            assertEquals(Arrays.asList("Store;Desk;Desk 1;D1;E1;1;;;"), read(other));
            assertEquals(Arrays.asList(PC), read(inventory()));

            // The data then holds two rows with location Store, the one from the file and this
            // one, yet after onInvalidated the completions list Store once, so duplicates are
            // dropped.
            CSVProvider picked = CSVProvider.getInstance();
            HashMap<String, String> row = new HashMap<>();
            row.put(CSVContract.LOCATION, "Store");
            picked.getData().add(row);
            picked.onInvalidated();
            assertEquals(Arrays.asList("Store"), picked.getCompletions().get(CSVContract.LOCATION));
        } finally {
            CSVProvider.newInstance(inventoryUri);
        }
    }

    @Test
    public void sendCsvAttachesTheInventory() throws Exception {
        write(inventory(), PC);
        start();
        clickMenu(R.id.menu_sendCSV);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.emailHeader), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.emailBody), send.getStringExtra(Intent.EXTRA_TEXT));
        // The attachment is a file URI for Inventory.csv in external storage, not a content URI.
        assertEquals(Uri.fromFile(inventory()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sendWithoutAFileReportsAndCloses() {
        start();
        clickMenu(R.id.menu_sendCSV);
        assertEquals("Attachment Error", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
