/*
 * Defines what inventory rows read from CSV share: the map key for each column, the bracket and
 * '-' characters used to split user and label text, the numeric codes of item states, and the
 * default file location. ItemFlags stores a set of states as a comma-separated list of ordinals,
 * which addTo builds and valuesOf parses back. isLineValid checks a split row's field count and
 * first two fields before use.
 */
package cz.bratevo.auditpro.storageprovider.csv;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

public final class CSVContract {

    public static final String ID_1 = "id1";
    public static final String ID_2 = "id2";
    public static final String LABEL = "label";
    public static final String LOCATION = "location";
    public static final String OBJECT_TYPE = "object_type";
    public static final String TEXT_CSV = "text/*";
    public static final String USER = "user";

    private static final String FLAGS = "flags";

    public static final char PAIR_OBJ_DELIM_START = '[';
    public static final char PAIR_OBJ_DELIM_END = ']';
    public static final char SEPARATOR = '-';

    public static final String NOTE = "note";

    /**
     * These equal the ordinals of OK, NA, NEW and MOVED in ItemFlags, which is the number stored
     * in the flags text.
     */
    public static final int ITEM_OK = 1;
    public static final int ITEM_NA = 2;
    public static final int ITEM_NEW = 3;
    public static final int ITEM_MOVED = 4;

    private static final int NOTE_INDEX = 7;


    /**
     * Root of external storage with a trailing separator, so the file name can be appended
     * directly.
     */
    private static final Uri URI_DIR = Uri.parse(Environment.getExternalStorageDirectory().getPath() + File.separator);

    /**
     * Default file used when CSVProvider is created without a uri.
     */
    static final Uri URI_FILE = Uri.parse(URI_DIR + "Inventory.csv");

    /**
     * Column order used by the adapter's filter index and by CSVProvider for completions; note is
     * not among them.
     */
    public static final String[] COLUMNS = {LOCATION, OBJECT_TYPE, LABEL, ID_1, ID_2, FLAGS, USER};

    public static boolean isLineValid(String[] rowData) {
        // Valid from the five fields up to id2 to the nine parts of a row that writeCSVFile wrote,
        // as long as the first two are non-empty.
        if (rowData.length < 5 || rowData.length > 9) {
            return false;
        }
        return !mandatoryColumnsEmpty(rowData);
    }

    private static boolean mandatoryColumnsEmpty(String[] rowData) {
        // Needs at least two fields; isLineValid ensures five before calling.
        return rowData[0].isEmpty() || rowData[1].isEmpty();
    }

    private CSVContract() {

    }

    public enum ItemFlags {
        DEFAULT,        // 0
        OK,
        NA,
        NEW,
        MOVED,
        USER_CHANGE;    // 5

        public static final String DELIM = ",";

        /**
         * "" or "-1" gives {DEFAULT}, and "N/A", which the search takes like "2", gives {NA}.
         * "1,5,1" gives {OK, USER_CHANGE}, with duplicates collapsed. Any other non-numeric or
         * out-of-range entry throws.
         */
        public static EnumSet<ItemFlags> valuesOf(String str) {
            if (str.isEmpty() || str.equals("-1")) {
                return EnumSet.of(DEFAULT);
            }
            if (str.equals("N/A")) {
                return EnumSet.of(NA);
            }
            return EnumSet.copyOf(new HashSet<>(valuesOf(Arrays.asList(str.split(",")))));
        }

        /**
         * Appends this flag's ordinal: OK.addTo(null) gives "1", then USER_CHANGE.addTo("1") gives
         * "1,5"; a flag already present is appended again.
         */
        public String addTo(String flags) {
            if (flags == null) {
                flags = "";
            }
            String newFlag = String.valueOf(ordinal());
            return flags.isEmpty() ? newFlag : flags + "," + newFlag;
        }

        private static List<ItemFlags> valuesOf(List<String> strs) {
            List<ItemFlags> ifs = new ArrayList<>();
            for (String s: strs) {
                // Integer.valueOf throws NumberFormatException for text such as "x", and values()
                // throws ArrayIndexOutOfBoundsException for numbers outside 0 to 5.
                ifs.add(ItemFlags.values()[Integer.valueOf(s)]);
            }
            return ifs;
        }
    }

}
