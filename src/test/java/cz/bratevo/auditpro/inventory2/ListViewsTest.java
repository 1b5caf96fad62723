/*
 * Covers the list's display controls: the menu toggle that cycles between all rows, rows still to
 * scan and scanned rows; the toggle between shortened and raw field values; and the header boxes
 * that filter rows by column prefix. Filtering runs off the main thread, so its helper polls until
 * the expected rows show.
 */
package cz.bratevo.auditpro.inventory2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;

import java.util.Arrays;

public class ListViewsTest extends InventoryTestSupport {

    private String toggleScanTitle() {
        // The item title names the view currently in effect, which the test compares after each
        // click.
        return menu().findItem(R.id.menu_toggle_scan).getTitle().toString();
    }

    @Test
    public void showToggleCyclesAllToScanScanned() throws Exception {
        // A100 carries flag 1 and A200 none, so each view of the toggle shows exactly one of them.
        write(inventory(), "Hall;PC;Dell 7;A100;S100;1;Jan;;", "Hall;Chair;Chair 2;A200;S200;;Eva;;");
        start();
        // From the start view of all rows, one click shows only unscanned rows, a second only
        // scanned rows, a third all again.
        clickMenu(R.id.menu_toggle_scan);
        assertEquals(activity.getString(R.string.toggle_scan_to_scan), toggleScanTitle());
        assertEquals(Arrays.asList("A200"), shownIds());
        clickMenu(R.id.menu_toggle_scan);
        assertEquals(activity.getString(R.string.toggle_scan_scanned), toggleScanTitle());
        assertEquals(Arrays.asList("A100"), shownIds());
        clickMenu(R.id.menu_toggle_scan);
        assertEquals(activity.getString(R.string.toggle_scan_all), toggleScanTitle());
        assertEquals(Arrays.asList("A100", "A200"), shownIds());
    }

    @Test
    public void shorteningToggleShowsShortenedOrRawValues() throws Exception {
        // The PC label "(PC) 1234 - Room 5 [u42]" shortens to 1234 and the user "Room 5 [u42]" to
        // u42; the Laptop's object type is a single space, shown empty.
        write(inventory(), "Hall;PC;(PC) 1234 - Room 5 [u42];A100;S100;;Room 5 [u42];;", "Hall; ;Laptop;A200;S200;;Eva;;");
        start();
        assertEquals(Arrays.asList("Hall|PC|1234|A100|S100|u42", "Hall||Laptop|A200|S200|Eva"), shown());
        clickMenu(R.id.menu_shortening);
        // With shortening off, the raw label and user show and the space is kept.
        assertEquals(Arrays.asList("Hall|PC|(PC) 1234 - Room 5 [u42]|A100|S100|Room 5 [u42]", "Hall| |Laptop|A200|S200|Eva"), shown());
    }

    /** Types into a header box and waits for the filter, which works on a thread of its own. */
    private void filter(int box, String text, String... expectedIds) throws InterruptedException {
        ((EditText) activity.findViewById(box)).setText(text);
        // Polls up to 200 times with 10 ms sleeps, about 2 s, idling the main looper so filter
        // results posted back can reach the list.
        for (int i = 0; i < 200 && !shownIds().equals(Arrays.asList(expectedIds)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(expectedIds), shownIds());
    }

    @Test
    public void headerBoxesFilterByColumnPrefix() throws Exception {
        write(inventory(),
                "Hall;PC;Dell 7;A100;S100;;Jan;;",
                "Home;Chair;Chair 2;A200;S200;;Eva;;",
                "Hall;Lamp;Lamp 4;A300;S300;;Jana;;");
        start();
        filter(R.id.HEADER_LOCATION, "h", "A100", "A200", "A300");
        // Matching is by prefix of the location: "h" keeps both Hall and Home, "ha" only the Hall
        // rows.
        filter(R.id.HEADER_LOCATION, "ha", "A100", "A300");
        filter(R.id.HEADER_LOCATION, "", "A100", "A200", "A300");

        scan("A200");
        // "JAN" keeps both Jan and Jana but not Eva, so matching ignores case and the scanned A200
        // no longer decides anything here.
        filter(R.id.HEADER_USER, "JAN", "A100", "A300");
        // Position 2 is still A300 while A200 is hidden, so rows keep their positions under a
        // filter; the edit intent carries that row's id1 as eid1.
        rowView(2).performClick();
        assertEquals("A300", open(AuditProInventoryNewItem.class).getIntent().getStringExtra("eid1"));
    }
}
