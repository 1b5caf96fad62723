/*
 * Checks what the screen shows right after start: item rows with their highlight colours, location
 * rows left out, and a dialog naming rows that could not be read. A later scan shows that the file
 * is written back whole, unlisted rows included. It also checks that a recycled row view loses the
 * previous row's user highlight.
 */
package cz.bratevo.auditpro.inventory2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

public class StartTest extends InventoryTestSupport {

    @Test
    public void listsTheItemRowsColouredByFlag() throws Exception {
        // The room row has flag -1 and is not listed; flags "1,5" give both the scanned colour and
        // the user-changed highlight.
        write(inventory(),
                "Hall;Room;Room 1;R1;;-1;;;",
                "Hall\\Room 1;PC;Dell 7;A100;S100;;Jan;;",
                "Hall\\Room 1;Chair;Chair 2;A200;S200;1,5;Eva;;");
        start();

        List<String> rows = shown();
        // Prints the listed rows to the test output to ease reading a failure.
        System.out.println("Listed rows:\n" + String.join("\n", rows));
        assertEquals(Arrays.asList(
                "Hall\\Room 1|PC|Dell 7|A100|S100|Jan",
                "Hall\\Room 1|Chair|Chair 2|A200|S200|Eva"), rows);
        assertEquals(colour(R.color.hl_id_default), colourOf("A100"));
        assertEquals(colour(R.color.hl_id_ok), colourOf("A200"));

        // Position 2 is the Chair, since the hidden room row holds position 0.
        View userChanged = rowView(2);
        assertEquals(colour(R.color.hl_user_changed), userColour(userChanged));
        // Reusing the Chair's view for A100 must reset the user highlight to the default colour.
        View recycled = adapter().getView(1, userChanged, (ViewGroup) activity.findViewById(R.id.INVENTORY_LIST));
        assertEquals(colour(R.color.hl_id_default), userColour(recycled));
    }

    private static int userColour(View row) {
        return ((ColorDrawable) row.findViewById(R.id.hl_user).getBackground()).getColor();
    }

    @Test
    public void namesUnreadableRowsByLineAndLoadsTheRest() throws Exception {
        // Rows with only five fields, such as the first, still load with empty user and note.
        write(inventory(),
                "Hall\\Room 1;PC;Dell 7;A100;S100",
                "Hall\\Room 1;Chair;Chair 2;A200;S200;1;Eva;note;",
                "Hall\\Room 1;;Lamp;A300;S300;;;;",
                "Hall\\Room 1;PC;Dell 9",
                "Hall;Room;Room 1;;;-1;;;",
                "Hall\\Room 1;Desk;Desk 1;A400;S400;N/A;;;");
        start();

        assertEquals(Arrays.asList(
                "Hall\\Room 1|PC|Dell 7|A100|S100|",
                "Hall\\Room 1|Chair|Chair 2|A200|S200|Eva",
                "Hall\\Room 1|Desk|Desk 1|A400|S400|"), shown());
        // The flag N/A gives the hl_id_na colour.
        assertEquals(colour(R.color.hl_id_na), colourOf("A400"));
        // Counting data rows from 0, positions 3 and 4 are the Dell 9 row with three fields and
        // the room row with an empty id1.
        assertEquals(activity.getString(R.string.invalid_records_body) + "\r\n[3, 4]",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Rows the list leaves out are written back too.
        scan("A100");
        // Listed rows come first in list order with missing fields written as empty, then the rows
        // the list left out, in their original order.
        assertEquals(Arrays.asList(
                "Hall\\Room 1;PC;Dell 7;A100;S100;1;;;",
                "Hall\\Room 1;Chair;Chair 2;A200;S200;1;Eva;note;",
                "Hall\\Room 1;Desk;Desk 1;A400;S400;N/A;;;",
                "Hall\\Room 1;;Lamp;A300;S300;;;;",
                "Hall\\Room 1;PC;Dell 9",
                "Hall;Room;Room 1;;;-1;;;"), read(inventory()));
    }
}
