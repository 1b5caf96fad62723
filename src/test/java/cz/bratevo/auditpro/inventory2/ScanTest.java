/*
 * Checks how codes reach the inventory: typed into the manual box and sent by Enter or the manual
 * scan button, or returned by an external barcode scanner app started through IntentIntegrator. A
 * code may match an item's id1 or id2; a match sets flag 1 in the file, colours the row and plays
 * a sound, and a repeat raises the already-scanned dialog. Without a scanner app the integrator's
 * install prompt shows instead.
 */
package cz.bratevo.auditpro.inventory2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class ScanTest extends InventoryTestSupport {

    static final String PC = "Hall;PC;Dell 7;A100;S100;;Jan;;";
    static final String CHAIR = "Hall;Chair;Chair 2;A200;S200;;Eva;;";

    @Test
    public void typedCodesMarkItemsFoundOnceWithADing() throws Exception {
        write(inventory(), PC, CHAIR);
        // Registers the ding resource with the shadow player, 100 ms long and with no preparation
        // delay, so the app can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + BuildConfig.APPLICATION_ID + "/" + R.raw.ding),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every player created from here on, so the test can find the one that plays the
        // ding.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start();
        EditText box = activity.findViewById(R.id.tbManualScan);

        scan("A100");
        assertEquals(colour(R.color.hl_id_ok), colourOf("A100"));
        assertEquals("Hall;PC;Dell 7;A100;S100;1;Jan;;", read(inventory()).get(0));
        // The box is cleared after a scan, ready for the next code.
        assertEquals("", box.getText().toString());
        // Waits up to about 2 s, idling the main looper, because the player is not created within
        // the scan call itself.
        for (int i = 0; i < 200 && players.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // S200 is the Chair's id2, so codes match on id2 as well as id1.
        type("S200");
        click(activity, R.string.button_manual_scan);
        assertEquals(colour(R.color.hl_id_ok), colourOf("A200"));
        assertEquals("Hall;Chair;Chair 2;A200;S200;1;Eva;;", read(inventory()).get(1));

        // Snapshot of the file after both scans, compared after the repeat.
        List<String> scanned = read(inventory());
        type("A100");
        click(activity, R.string.button_manual_scan);
        // A100 already has flag 1, so the app shows the alreadyScanned dialog.
        assertEquals(activity.getString(R.string.alreadyScanned), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(activity, R.string.button_manual_scan);
        // Neither the repeat nor the further click changes the file or starts another screen such
        // as the new-item form.
        assertEquals(scanned, read(inventory()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cameraScanGoesThroughTheBarcodeScannerApp() throws Exception {
        write(inventory(), PC, CHAIR);
        start();
        // The scan action IntentIntegrator sends, with the default category it needs to resolve.
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scannerApp = new ResolveInfo();
        scannerApp.activityInfo = new ActivityInfo();
        scannerApp.activityInfo.packageName = "com.google.zxing.client.android";
        scannerApp.activityInfo.name = "CaptureActivity";
        // Registering an activity for that intent makes the package manager report a scanner app,
        // so the integrator starts it instead of prompting.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(scan, scannerApp);

        click(activity, R.string.button_scan);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(scan.getAction(), started.intent.getAction());
        // The request code lets the app route the result back through IntentIntegrator.
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);

        // A scanner app returns the decoded text in the SCAN_RESULT extra; S200 then marks the
        // Chair like a typed code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "S200"));
        assertEquals(colour(R.color.hl_id_ok), colourOf("A200"));
        assertEquals("Hall;Chair;Chair 2;A200;S200;1;Eva;;", read(inventory()).get(1));
    }

    @Test
    public void withoutAScannerAppTheInstallPromptShows() throws Exception {
        write(inventory(), PC);
        start();
        click(activity, R.string.button_scan);
        // No app resolves the scan intent, so nothing is started and the integrator shows its own
        // dialog titled DEFAULT_TITLE.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(IntentIntegrator.DEFAULT_TITLE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
