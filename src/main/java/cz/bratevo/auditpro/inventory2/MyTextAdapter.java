/*
 * Shows inventory rows in a list, each row a map from CSVContract column names to text. getView
 * asks getItem, which returns null for a row that the inventory's scan or location setting rejects
 * or that the last filter pass dropped; getView then either collapses the row or fills its text
 * fields and colour bars from the row's flags. The base adapter keeps the full list, so positions
 * and count stay those of all rows, and the Filter only swaps items, which getItem checks with
 * contains. With shortened items on, object type, label and user are trimmed and merged; a row
 * that breaks that parsing falls back to its raw values and triggers a one-time message.
 */
package cz.bratevo.auditpro.inventory2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import cz.bratevo.auditpro.inventory2.BuildConfig;
import cz.bratevo.auditpro.inventory2.R;
import cz.bratevo.auditpro.storageprovider.csv.CSVContract;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * Adapter over rows stored as maps keyed by CSVContract column names. A row hidden by the scan or
 * location setting, or by the column filter, comes back as null from getItem, and getView collapses
 * it.
 */
@SuppressWarnings("unchecked")
public class MyTextAdapter extends ArrayAdapter<HashMap<String, String>> implements Filterable {
    /**
     * items is what the filter last published and starts as the same list object as originalItems,
     * which is also the list given to ArrayAdapter; the filter always reads originalItems and only
     * reassigns items.
     */
    private ArrayList<HashMap<String, String>> items, originalItems;
    private Context context;
    private final AuditProInventory inventory;
    private LayoutInflater inflater;
    /**
     * Index into CSVContract.COLUMNS naming the column the filter matches; it is read when a
     * filter pass runs, so it must be set before filtering and stay within 0 to 6.
     */
    private int filteredColumnIndex;

    /**
     * Put between object type and base when merge joins them, giving for example "PC | A1".
     */
    private static final String DELIM = " | ";
    /**
     * A label base longer than this many characters counts as overflowing, so the object type
     * keeps its own field instead of being merged into the label.
     */
    private static final int OVERFLOW_TRESHOLD = 5;

    /**
     * Set by the first row whose shortening throws, so the invalid-records message is shown at
     * most once per adapter.
     */
    private boolean invalidCSV;

    public void setFilteredColumnIndex(int filteredColumnIndex) {
        this.filteredColumnIndex = filteredColumnIndex;
    }

    MyTextAdapter(Context context, int textViewResourceId,
                  ArrayList<HashMap<String, String>> items, AuditProInventory inventory) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.originalItems = items;
        this.inventory = inventory;
        this.invalidCSV = false;
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        // Looked up in the full list; a filtered-out row is only caught below through
        // items.contains, which compares maps by content.
        HashMap<String, String> row = super.getItem(position);
        if (row == null) {
            return null;
        }
        EnumSet<CSVContract.ItemFlags> flags = getItemFlags(row);
        String location = row.get(CSVContract.LOCATION);
        // Hidden when the scan setting rejects the row's flags, or when location checking is on
        // and the location, with quote characters replaced, differs from the current location, or
        // when the column filter left the row out of items.
        if (inventory.getShowScan().invalidFor(flags) || inventory.getbCheckLocation() && !inventory.getsCurrentLocation().equals(location.replace('"', (char) 0))
                || !items.contains(row)) {
            return null;
        }
        return row;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.inventorylistrow, null);
            if (BuildConfig.DEBUG && v == null) {
                throw new AssertionError();
            }
        }
        // A recycled view may still be collapsed or coloured from the row it showed before, so
        // visibility and colours are reset before anything else.
        resetView(v);
        HashMap<String, String> row = getItem(position);
        // Besides hidden rows, a row whose flags text is exactly "-1" is collapsed here, although
        // valuesOf would read it as DEFAULT.
        if (row == null || row.get("flags").equals("-1")) {
            v.findViewById(R.id.row_wrapper).setVisibility(View.GONE);
            return v;
        }
        EnumSet<CSVContract.ItemFlags> flags = getItemFlags(row);
        customizeInnerViews(v, row, flags);
        v.setClickable(true);
        v.setFocusable(false);
        // The listener captures this position, an index into the full list, and hands it to the
        // inventory for editing; a reused view gets a new listener each time.
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("LIST Adapter", "Selected item # " + position);
                inventory.editItemOnPosition(position);
            }
        });
        return v;

    }

    private void resetView(View v) {
        v.findViewById(R.id.row_wrapper).setVisibility(View.VISIBLE);
        setDefaultColorHighlighting(v);
    }

    private EnumSet<CSVContract.ItemFlags> getItemFlags(HashMap<String, String> row) {
        return CSVContract.ItemFlags.valuesOf(row.get("flags"));
    }

    private void customizeInnerViews(View v, HashMap<String, String> row, EnumSet<CSVContract.ItemFlags> flags) {
        TextView tLocation = v.findViewById(R.id.LOCATION);
        TextView tObjectType = v.findViewById(R.id.OBJECT_TYPE);
        TextView tLabel = v.findViewById(R.id.LABEL);
        TextView tID1 = v.findViewById(R.id.ID1);
        TextView tID2 = v.findViewById(R.id.ID2);
        TextView tUser = v.findViewById(R.id.USER);

        // Set when shortening is off or threw; fillAsIs then overwrites whatever shortening had
        // already written.
        boolean toFillAsIs = false;

        if (inventory.shortenedItems()) {
            try {
                // Throws for rows it cannot parse, for instance a missing object type, label or
                // user, or a label too short for getBase after its prefix matched.
                shortenIfPossible(row, tObjectType, tLabel, tUser);
            } catch (Exception e) {
                // Report invalid records only once
                if (!invalidCSV) {
                    invalidCSV = true;
                    inventory.showMessage(
                            inventory.getResources().getString(R.string.invalid_records_title),
                            inventory.getResources().getString(R.string.invalid_records_body_wo_lines)
                    );
                }
                toFillAsIs = true;
            }
        } else {
            toFillAsIs = true;
        }
        if (toFillAsIs) {
            fillAsIs(row, tObjectType, tLabel, tUser);
        }

        // Each field may be absent from the row layout, hence the null checks.
        if (tLocation != null) {
            tLocation.setText(row.get(CSVContract.LOCATION));
        }
        if (tID1 != null) {
            tID1.setText(row.get(CSVContract.ID_1));
        }
        if (tID2 != null) {
            tID2.setText(row.get(CSVContract.ID_2));
        }

        setColorHighlighting(v, flags);
    }

    /**
     * Example with object type "PC", label "[PC]A1-jd" and user "jd": the start step merges the
     * label to "PC | A1-jd" and hides the type field, the end step cuts it to "PC | A1", and the
     * user field shows "jd".
     */
    private void shortenIfPossible(HashMap<String, String> row, TextView tObjectType, TextView tLabel, TextView tUser) {
        String objectType = row.get(CSVContract.OBJECT_TYPE).trim();
        String label      = row.get(CSVContract.LABEL).trim();


        if (tObjectType != null) {
            // Runs first, so the suffix step below works on the already merged or shortened label.
            label = shortenStartIfPossible(tObjectType, tLabel, label, objectType);
        }
        String user       = row.get(CSVContract.USER).trim();
        if (tLabel != null) {
            // The user is matched in its full trimmed form, before the bracketed part is taken out
            // below.
            shortenEndIfPossible(tLabel, user, label);
        }
        if (tUser != null) {
            // Keeps the text after the first '['; without one indexOf gives -1, so the whole user
            // stays, e.g. "Jane [jd]" gives "jd" and "jd" stays "jd".
            user = user.substring(user.indexOf(CSVContract.PAIR_OBJ_DELIM_START) + 1, user.length()).trim();
            if (user.length() > 0 && user.charAt(user.length() - 1) == CSVContract.PAIR_OBJ_DELIM_END) {
                user = user.substring(0, user.length() - 1);
            }
            tUser.setText(user);
        }
    }

    /**
     * Expects item to be one character, superItem, one more character, then the base, as in
     * "[PC]A1"; returns the merged label when the base is short, the bare base when it is long,
     * and item unchanged when there is no prefix.
     */
    private String shortenStartIfPossible(TextView superView, TextView view, String item, String superItem) {
        // Reset because the row this view showed before may have hidden the type field.
        superView.setVisibility(View.VISIBLE);
        // Starts with a prefix? An empty object type is none.
        if (!superItem.isEmpty() && hasPrefix(item, superItem)) {
            String base = getBase(item, superItem);
            // A short base lets the type go into the label; a long one, e.g. "[PC]A12345" with the
            // six-character base "A12345", keeps the type in its own smaller field.
            if ( ! overflows(base)) {
                superView.setVisibility(View.GONE);
                if (view != null) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                }
                item = merge(item, superItem);
            } else {
                superView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                item = base;
            }
        }
        superView.setText(superItem);
        return item;
    }


    private boolean overflows(String item) {
        return item.length() > OVERFLOW_TRESHOLD;
    }

    /**
     * Drops the trailing user from the label, then everything from the last '-' on, e.g. "PC |
     * A1-jd" with user "jd" becomes "PC | A1"; an empty user matches as a suffix, so the label is
     * still cut at its last '-'.
     */
    private void shortenEndIfPossible(TextView view, String item, String superItem) {
        // Ends with a suffix?
        if (hasSuffix(superItem, item)) {
            superItem = superItem.substring(0, superItem.length() - item.length()).trim();
            int sepEndI = superItem.lastIndexOf(CSVContract.SEPARATOR);
            superItem = sepEndI >= 0 ? superItem.substring(0, sepEndI).trim() : superItem;
        }
        view.setText(superItem);
    }

    private String merge(String item, String superItem) {
        String prefix = getPrefix(item, superItem);
        String base   = getBase(item, superItem);

        return prefix.trim() + DELIM + base.trim();
    }

    private String getPrefix(String item, String superItem) {
        // Skips the opening character and takes superItem's length, e.g. "PC" from "[PC]A1".
        return item.substring(1, superItem.length() + 1);
    }

    private String getBase(String item, String superItem) {
        // Skips the opening character, superItem and the closing character; throws when item is
        // shorter than that.
        return item.substring(superItem.length() + 2);
    }

    private boolean hasPrefix(String string, String substring) {
        // Compares from index 1, so the first character of string is never checked.
        return string.regionMatches(1, substring, 0, substring.length());
    }

    private boolean hasSuffix(String string, String substring) {
        // When substring is longer than string the start offset is negative and regionMatches
        // returns false; an empty substring always matches.
        return string.regionMatches(string.length() - substring.length(), substring, 0, substring.length());
    }

    private void fillAsIs(HashMap<String, String> row, TextView tObjectType, TextView tLabel, TextView tUser) {
        if (tObjectType != null) {
            tObjectType.setText(row.get(CSVContract.OBJECT_TYPE));
        }
        if (tLabel != null) {
            tLabel.setText(row.get(CSVContract.LABEL));
        }
        if (tUser != null) {
            tUser.setText(row.get(CSVContract.USER));
        }
    }

    private void setDefaultColorHighlighting(View v) {
        highlight(v.findViewById(R.id.hl_loc_moved), R.color.hl_id_default);
        highlight(v.findViewById(R.id.hl_scanned_1), R.color.hl_id_default);
        highlight(v.findViewById(R.id.hl_scanned_2), R.color.hl_id_default);
        highlight(v.findViewById(R.id.hl_user), R.color.hl_id_default);
    }

    /**
     * USER_CHANGE only colours the user bar; the other three bars take the first of OK, NA, NEW
     * and MOVED that is set, in that order, so {OK, MOVED} shows as OK.
     */
    private void setColorHighlighting(View v, EnumSet<CSVContract.ItemFlags> flags) {
        if (isFlagSet(flags, CSVContract.ItemFlags.USER_CHANGE)) {
            highlight(v.findViewById(R.id.hl_user), R.color.hl_user_changed);
        }

        if (isFlagSet(flags, CSVContract.ItemFlags.OK)) {
            highlight(v.findViewById(R.id.hl_loc_moved), R.color.hl_id_ok);
            highlight(v.findViewById(R.id.hl_scanned_1), R.color.hl_id_ok);
            highlight(v.findViewById(R.id.hl_scanned_2), R.color.hl_id_ok);
        } else if (isFlagSet(flags, CSVContract.ItemFlags.NA)) {
            highlight(v.findViewById(R.id.hl_loc_moved), R.color.hl_id_na);
            highlight(v.findViewById(R.id.hl_scanned_1), R.color.hl_id_na);
            highlight(v.findViewById(R.id.hl_scanned_2), R.color.hl_id_na);
        } else if (isFlagSet(flags, CSVContract.ItemFlags.NEW)) {
            highlight(v.findViewById(R.id.hl_loc_moved), R.color.hl_id_new);
            highlight(v.findViewById(R.id.hl_scanned_1), R.color.hl_id_new);
            highlight(v.findViewById(R.id.hl_scanned_2), R.color.hl_id_new);
        } else if (isFlagSet(flags, CSVContract.ItemFlags.MOVED)) {
            highlight(v.findViewById(R.id.hl_loc_moved), R.color.hl_loc_moved);
            highlight(v.findViewById(R.id.hl_scanned_1), R.color.hl_loc_moved);
            highlight(v.findViewById(R.id.hl_scanned_2), R.color.hl_loc_moved);
        } else if (BuildConfig.DEBUG && ! isFlagSet(flags, CSVContract.ItemFlags.DEFAULT)) {
            throw new AssertionError();
        }
    }

    private void highlight(View v, int color) {
        // color is a resource id, resolved to a colour value before use.
        int res_color = getContext().getResources().getColor(color);
        v.setVisibility(View.VISIBLE);
        v.setBackgroundColor(res_color);
    }

    private boolean isFlagSet(EnumSet<CSVContract.ItemFlags> flags, CSVContract.ItemFlags toCheck) {
        return flags.contains(toCheck);
    }

    public Filter getFilter() {
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Nothing is published for null results, so items keeps its previous value.
                if (results == null || results.values == null) {
                    return;
                }

                // Replacing items is enough: the count comes from the full list, and getItem hides
                // rows not in the new list.
                items = (ArrayList<HashMap<String, String>>) results.values;
                notifyDataSetChanged();
            }

            @SuppressLint("DefaultLocale")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Android's Filter runs this off the UI thread and then calls publishResults on
                // it.
                FilterResults results = new FilterResults();
                ArrayList<HashMap<String, String>> filteredArrList = new ArrayList<>();

                // Every call filters all rows, so each further letter narrows from all rows again.
                if (constraint != null && constraint.length() != 0) {
                    String s = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalItems.size(); i++) {
                        HashMap<String, String> data = originalItems.get(i);
                        if (inFilteredSet(s, data)) {
                            filteredArrList.add(data);
                        }
                    }
                    results.count = filteredArrList.size();
                    results.values = filteredArrList;
                } else {
                    // An empty or null constraint publishes originalItems itself, so every row
                    // passes the contains check again.
                    results.count = originalItems.size(); // all items
                    results.values = originalItems;
                }

                return results;
            }

            private boolean inFilteredSet(CharSequence constraint, HashMap<String, String> data) {
                // Case-insensitive prefix match on the chosen column, with the constraint already
                // lowercased: with index 0 (location) and "ro", "Room 12" matches and "Storeroom"
                // does not.
                return data.get(CSVContract.COLUMNS[filteredColumnIndex]).toLowerCase().startsWith(constraint.toString());
            }
        };
        return filter;
    }

}
