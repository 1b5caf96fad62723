/*
 * Checks the item form screen in both of its uses: adding an item when a scanned code is unknown,
 * and editing an item when its row is tapped. Save is exercised against a missing object type, an
 * id2 already used by another item, and a valid entry; each result is followed back into the list
 * and the inventory file. Cancel is checked to add nothing.
 */
package cz.bratevo.auditpro.inventory2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class ItemFormTest extends InventoryTestSupport {

    static final String PC = "Hall;PC;Dell 7;A100;S100;;Jan;;";
    /**
     * Already scanned, with flag 1 and a note, so the edit test can see which fields the form
     * keeps.
     */
    static final String CHAIR = "Hall;Chair;Chair 2;A200;S200;1;Eva;old;";

    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String refusal() {
        // The form reports refusals in an alert dialog, so the message of the latest dialog is the
        // refusal text.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void unknownCodeOpensTheNewItemFormWhichRefusesEmptyFieldsAndTakenIds() throws Exception {
        write(inventory(), PC, CHAIR);
        start();
        // N500 matches no id1 or id2 in the file, so the app opens the new-item form with the code
        // prefilled as id1.
        scan("N500");
        AuditProInventoryNewItem screen = open(AuditProInventoryNewItem.class);
        assertEquals("N500", ((EditText) screen.findViewById(R.id.etID1)).getText().toString());
        AutoCompleteTextView objectType = screen.findViewById(R.id.actObjectType);
        // The object type field suggests the types found in the file, here PC and Chair.
        assertEquals("Chair", objectType.getAdapter().getItem(1));

        click(screen, R.string.button_save);
        // With every field empty the first refusal names the object type: the emptyEditBox prefix
        // followed by that column's header.
        assertEquals(screen.getString(R.string.emptyEditBox) + screen.getString(R.string.header_object_type), refusal());
        fill(screen, R.id.actObjectType, "PC");
        fill(screen, R.id.actLocation, "Hall");
        fill(screen, R.id.actLabel, "Dell 9");
        fill(screen, R.id.etID2, "S100");
        click(screen, R.string.button_save);
        // S100 is already the id2 of the PC row, so save is refused with idPresent followed by the
        // id, and the form stays open.
        assertEquals(screen.getString(R.string.idPresent) + "S100", refusal());
        assertFalse(screen.isFinishing());

        fill(screen, R.id.etID2, "S500");
        click(screen, R.string.button_save);
        returnFrom(screen);
        // The new item is added after the two existing rows, with an empty user, and coloured as
        // new.
        assertEquals("Hall|PC|Dell 9|N500|S500|", shown().get(2));
        assertEquals(colour(R.color.hl_id_new), colourOf("N500"));
        // A saved new item gets flag 3 in the file.
        assertEquals("Hall;PC;Dell 9;N500;S500;3;;;", read(inventory()).get(2));

        scan("N600");
        screen = open(AuditProInventoryNewItem.class);
        click(screen, R.string.button_cancel);
        returnFrom(screen);
        // Still three rows, so the cancelled N600 form wrote nothing.
        assertEquals(3, read(inventory()).size());
    }

    @Test
    public void tappingARowEditsItsTypeLabelUserAndNote() throws Exception {
        write(inventory(), PC, CHAIR);
        start();
        // Row 1 is the Chair; tapping it opens the same form in edit mode, headed edititem and
        // filled from that row.
        rowView(1).performClick();
        AuditProInventoryNewItem screen = open(AuditProInventoryNewItem.class);
        assertEquals(screen.getString(R.string.edititem), ((TextView) screen.findViewById(R.id.twHeader)).getText().toString());
        assertEquals("Chair 2", ((EditText) screen.findViewById(R.id.actLabel)).getText().toString());
        assertEquals("A200", ((EditText) screen.findViewById(R.id.etID1)).getText().toString());

        fill(screen, R.id.actLabel, "Chair 3");
        fill(screen, R.id.etNote, "new");
        click(screen, R.string.button_save);
        returnFrom(screen);
        assertEquals("Hall|Chair|Chair 3|A200|S200|Eva", shown().get(1));
        // Only the label and note change; location, ids, flag 1 and user stay, and the PC row is
        // untouched.
        assertEquals(Arrays.asList(PC, "Hall;Chair;Chair 3;A200;S200;1;Eva;new;"), read(inventory()));
    }
}
