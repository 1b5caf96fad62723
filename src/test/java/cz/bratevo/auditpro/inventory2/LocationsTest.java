/*
 * Tests location mode, in which the list shows only items stored in a chosen location. Location
 * rows are those with flag -1, and an item's location is its parent's location and label joined by
 * a backslash, so the Room 1 row under Hall gives Hall\Room 1. A location is set from the
 * locations screen or by scanning a container's own code; scanning an item stored elsewhere then
 * offers a move screen. Each test starts from the same two-room file.
 */
package cz.bratevo.auditpro.inventory2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocationsTest extends InventoryTestSupport {

    @Before
    public void twoRooms() throws Exception {
        // Java's double backslash is one character, so the item locations read Hall\Room 1 and
        // Hall\Room 2; Box 1 is stored in Shelf 7, the label of the shelf.
        write(inventory(),
                "Hall;Room;Room 1;R1;;-1;;;",
                "Hall;Room;Room 2;R2;;-1;;;",
                "Hall\\Room 1;PC;Dell 7;A100;S100;;Jan;;",
                "Hall\\Room 2;Chair;Chair 2;A200;S200;;Eva;;",
                "Hall\\Room 2;Lamp;Lamp 4;A300;S300;;;;",
                "Hall\\Room 1;Shelf;Shelf 7;SH7;",
                "Shelf 7;Box;Box 1;B1;;;;;");
        start();
    }

    private String title() {
        // The menu item titled with the current location while location mode is on, and
        // button_location_title while it is off.
        return menu().findItem(R.id.menu_locations).getTitle().toString();
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    private static void choose(Spinner spinner, String item) {
        // indexOf gives -1 for an item not offered, so the item must be among the spinner's
        // entries.
        spinner.setSelection(items(spinner).indexOf(item));
        // Idling lets work triggered by the new selection run before the next spinner is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AuditProInventoryLocations openLocations() {
        clickMenu(R.id.menu_locations);
        return open(AuditProInventoryLocations.class);
    }

    @Test
    public void locationsScreenTurnsLocationModeOnAndOff() {
        AuditProInventoryLocations screen = openLocations();
        Spinner containers = screen.findViewById(R.id.spObjectTypes);
        // containsAll because the container list may offer other object types besides these two.
        assertTrue(items(containers).containsAll(Arrays.asList("Room", "Shelf")));
        choose(containers, "Room");
        Spinner locations = screen.findViewById(R.id.spLocations);
        // Sorted because the test does not fix the spinner's order; the entries are the full paths
        // of the Room rows.
        assertEquals(Arrays.asList("Hall\\Room 1", "Hall\\Room 2"), items(locations).stream().sorted().toList());
        choose(locations, "Hall\\Room 2");
        ((CheckBox) screen.findViewById(R.id.chUseLocations)).setChecked(true);
        click(screen, R.string.button_save);
        returnFrom(screen);
        assertEquals("Hall\\Room 2", title());
        // Only items stored in Hall\Room 2 show, and the title takes that location.
        assertEquals(Arrays.asList("A200", "A300"), shownIds());

        screen = openLocations();
        click(screen, R.string.button_cancel);
        returnFrom(screen);
        // Cancel leaves the mode and location as they were.
        assertEquals("Hall\\Room 2", title());

        screen = openLocations();
        CheckBox box = screen.findViewById(R.id.chUseLocations);
        // The box opens checked, so the screen shows the mode currently in effect.
        assertTrue(box.isChecked());
        box.setChecked(false);
        click(screen, R.string.button_save);
        returnFrom(screen);
        assertEquals(activity.getString(R.string.button_location_title), title());
        // With the mode off every item row shows in file order, while the two rows flagged -1 stay
        // hidden.
        assertEquals(Arrays.asList("A100", "A200", "A300", "SH7", "B1"), shownIds());
    }

    @Test
    public void locationCodesAndContainersSetTheCurrentLocation() {
        // R1 is the id1 of the Room 1 row; scanning it makes Hall\Room 1 current and shows A100
        // and SH7.
        scan("R1");
        assertEquals("Hall\\Room 1", title());
        assertEquals(Arrays.asList("A100", "SH7"), shownIds());

        AuditProInventoryLocations screen = openLocations();
        // With Shelf chosen as the container type, scanning SH7 makes its label Shelf 7 the
        // current location, so only B1 shows.
        choose((Spinner) screen.findViewById(R.id.spObjectTypes), "Shelf");
        click(screen, R.string.button_save);
        returnFrom(screen);
        scan("SH7");
        assertEquals("Shelf 7", title());
        assertEquals(Arrays.asList("B1"), shownIds());
    }

    @Test
    public void itemsStoredElsewhereAreMovedOrLeft() throws Exception {
        scan("R1");
        scan("A200");
        // A200 is stored in Hall\Room 2 while Hall\Room 1 is current, so the scan opens the move
        // screen instead of only marking it.
        AuditProInventoryMove move = open(AuditProInventoryMove.class);
        assertEquals("Item A200 with label Chair 2 is stored in Hall\\Room 2. Move it to Hall\\Room 1?",
                ((TextView) move.findViewById(R.id.twMove)).getText().toString());
        click(move, R.string.button_move);
        // Moving rewrites the item's location to the current one and sets flag 4, which colours it
        // hl_loc_moved.
        returnFrom(move);

        scan("S300");
        move = open(AuditProInventoryMove.class);
        // S300 is the id2 of A300; leaving it keeps Hall\Room 2 and only marks it scanned with
        // flag 1.
        click(move, R.string.button_leave);
        returnFrom(move);
        // File rows 3 and 4 hold A200 and A300.
        assertEquals(Arrays.asList("Hall\\Room 1;Chair;Chair 2;A200;S200;4;Eva;;", "Hall\\Room 2;Lamp;Lamp 4;A300;S300;1;;;"),
                read(inventory()).subList(3, 5));
        assertEquals(colour(R.color.hl_loc_moved), colourOf("A200"));
    }
}
