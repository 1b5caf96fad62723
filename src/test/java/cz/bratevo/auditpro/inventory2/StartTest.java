package cz.bratevo.auditpro.inventory2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class StartTest extends InventoryTestSupport {

    @Test
    public void listsTheItemRowsColouredByFlag() throws Exception {
        write(inventory(),
                "Hall;Room;Room 1;R1;;-1;;;",
                "Hall\\Room 1;PC;Dell 7;A100;S100;;Jan;;",
                "Hall\\Room 1;Chair;Chair 2;A200;S200;1;Eva;;");
        start();

        List<String> rows = shown();
        System.out.println("Listed rows:\n" + String.join("\n", rows));
        assertEquals(Arrays.asList(
                "Hall\\Room 1|PC|Dell 7|A100|S100|Jan",
                "Hall\\Room 1|Chair|Chair 2|A200|S200|Eva"), rows);
        assertEquals(colour(R.color.hl_id_default), colourOf("A100"));
        assertEquals(colour(R.color.hl_id_ok), colourOf("A200"));
    }
}
