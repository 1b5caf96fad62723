/*
 * Provides the shared fixture for the inventory screen tests: a fixed external storage folder
 * emptied before each test, writers and readers for inventory CSV files, and helpers that start
 * the app and inspect or drive its list, menu, buttons and child screens. Tests write files first
 * and then call start, because the app reads the inventory when it is created. open records the
 * request that started a child screen, and returnFrom must follow it to hand that screen's result
 * back. Several helpers idle the main looper, so work the app posts runs before the test asserts.
 */
package cz.bratevo.auditpro.inventory2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: an inventory file in external storage, the app started on it, and what its list shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class InventoryTestSupport {

    /**
     * Eight semicolon-separated columns plus a trailing separator; write always puts this line
     * first and read always drops it.
     */
    static final String HEADER = "location;object_type;label;id1;id2;flags;user;note;";

    // One external storage folder for the whole run: CSVContract computes its path once.
    private static Path storage;

    /**
     * Set by start, so helpers that touch the activity or list need start to have run.
     */
    ActivityController<AuditProInventory> controller;
    AuditProInventory activity;
    /**
     * The request captured by the last open, which returnFrom answers.
     */
    private IntentForResult opened;

    @Before
    public void emptyStorage() throws IOException {
        // Relative to the working directory, so the folder is created under target of the build
        // and reused by every later test.
        if (storage == null) {
            storage = Files.createDirectories(Paths.get("target", "storage").toAbsolutePath());
        }
        // Set before each test so Environment.getExternalStorageDirectory, and so storageFile,
        // point at this folder.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        // Deletes what the previous test left, so each test starts with no inventory unless it
        // writes one.
        for (File file : storage.toFile().listFiles()) {
            file.delete();
        }
    }

    static File storageFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    static File inventory() {
        return storageFile("Inventory.csv");
    }

    static void write(File file, String... rows) throws IOException {
        // Writes CRLF line ends, including after the last row, encoded as Java's UTF-16, which
        // puts a byte-order mark before big-endian text.
        Files.write(file.toPath(), (HEADER + "\r\n" + String.join("\r\n", rows) + "\r\n").getBytes(StandardCharsets.UTF_16));
    }

    /** The rows of the file, header left out. */
    static List<String> read(File file) throws IOException {
        // Splitting on CRLF drops the trailing empty string, so the final line end adds no empty
        // element.
        List<String> lines = new ArrayList<>(Arrays.asList(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_16).split("\r\n")));
        // Removes the header, so index 0 is the first data row.
        lines.remove(0);
        return lines;
    }

    AuditProInventory start() {
        // setup runs the activity through create, start and resume and makes it visible, so the
        // list is loaded when this returns.
        controller = Robolectric.buildActivity(AuditProInventory.class).setup();
        activity = controller.get();
        return activity;
    }

    MyTextAdapter adapter() {
        ListView list = activity.findViewById(R.id.INVENTORY_LIST);
        // The list has header views, so ListView wraps the app's adapter; unwrapping reaches
        // MyTextAdapter, whose positions count data rows only.
        return (MyTextAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    View rowView(int position) {
        // Passes no convertView, so every call builds a fresh row view.
        return adapter().getView(position, null, (ViewGroup) activity.findViewById(R.id.INVENTORY_LIST));
    }

    /** Each row the list shows, as "location|object type|label|id1|id2|user" the way it shows them. */
    List<String> shown() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter().getCount(); i++) {
            View v = rowView(i);
            // The adapter can hold rows it hides through row_wrapper; only visible rows are
            // collected.
            if (v.findViewById(R.id.row_wrapper).getVisibility() == View.VISIBLE) {
                rows.add(text(v, R.id.LOCATION) + "|" + text(v, R.id.OBJECT_TYPE) + "|" + text(v, R.id.LABEL)
                        + "|" + text(v, R.id.ID1) + "|" + text(v, R.id.ID2) + "|" + text(v, R.id.USER));
            }
        }
        return rows;
    }

    /** The id1 of each row the list shows. */
    List<String> shownIds() {
        List<String> ids = new ArrayList<>();
        for (String row : shown()) {
            // The id1 is the fourth field, e.g. "Hall|PC|Dell 7|A100|S100|Jan" gives A100; it is
            // found even when id2 and user are empty.
            ids.add(row.split("\\|")[3]);
        }
        return ids;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The colour of the shown row with this id1, or 0 when no such row shows. */
    int colourOf(String id1) {
        for (int i = 0; i < adapter().getCount(); i++) {
            View v = rowView(i);
            if (v.findViewById(R.id.row_wrapper).getVisibility() == View.VISIBLE && text(v, R.id.ID1).equals(id1)) {
                // The scan highlight is read from the background of hl_scanned_1, expected to be a
                // plain ColorDrawable.
                return ((ColorDrawable) v.findViewById(R.id.hl_scanned_1).getBackground()).getColor();
            }
        }
        return 0;
    }

    int colour(int id) {
        return activity.getResources().getColor(id);
    }

    void type(String code) {
        ((EditText) activity.findViewById(R.id.tbManualScan)).setText(code);
    }

    /** The screen that the app started last, built from the intent it started. */
    <T extends Activity> T open(Class<T> screen) {
        // Takes the next for-result start and keeps it in opened, so returnFrom can answer it
        // later.
        opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), opened.intent.getComponent().getClassName());
        // Builds the screen from the very intent the app sent, so the extras it added reach that
        // screen.
        return Robolectric.buildActivity(screen, opened.intent).setup().get();
    }

    /** Hands the result of a finished screen back to the app. */
    void returnFrom(Activity screen) {
        assertTrue(screen.isFinishing());
        // receiveResult finds the request code the app used for this intent and delivers the
        // finished screen's result code and data.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    void scan(String code) {
        type(code);
        // Only the key-down event of Enter is sent; it submits the typed code as a scan.
        activity.findViewById(R.id.tbManualScan).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** The options menu as the action bar holds it. */
    Menu menu() {
        // Idles first so a menu the app has invalidated is rebuilt before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    void clickMenu(int id) {
        menu().performIdentifierAction(id, 0);
        // Lets work posted by the menu action, such as a list rebuild or a new title, run before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the button that shows this label, as a user would. */
    static void click(Activity screen, int label) {
        // Looks through the whole window by text, so the button is found wherever it sits; a label
        // with no match ends in a NullPointerException.
        findButton(screen.getWindow().getDecorView(), screen.getString(label)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first in child order, returning the first button whose text equals the label.
     */
    private static Button findButton(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
