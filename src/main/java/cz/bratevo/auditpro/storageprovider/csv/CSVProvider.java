/*
 * Holds one process-wide provider with the rows of the current inventory CSV and, per column, the
 * distinct values seen in them for completion. It listens as a DataSetObserver: an invalidation
 * rebuilds the completions from the current rows, and a change goes to syncWithStorage because the
 * threshold check returns true. getInstance creates a provider for the default file on first use,
 * while newInstance replaces it with a fresh, empty one for another uri.
 */
package cz.bratevo.auditpro.storageprovider.csv;

import android.database.DataSetObserver;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CSVProvider extends DataSetObserver {

    private static CSVProvider INSTANCE = null;

    private Uri uri;
    private List<HashMap<String, String>> data;
    private Map<String, List<String>> completions;

    public static CSVProvider getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CSVProvider();
        }
        return INSTANCE;
    }

    /**
     * Rows and completions of the previous instance are not carried over; callers still holding it
     * keep the old object.
     */
    public static CSVProvider newInstance(Uri uri) {
        INSTANCE = new CSVProvider(uri);
        return INSTANCE;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Returns the live list, so rows added through it are what updateCompletions reads.
     */
    public List<HashMap<String, String>> getData() {
        return data;
    }

    public Map<String, List<String>> getCompletions() {
        return completions;
    }

    @Override
    public void onChanged() {
        if (tresholdReached()) {
            syncWithStorage();
        } else {
            incrementChanges();
        }
    }

    @Override
    public void onInvalidated() {
        loadFromStorage();
    }

    private CSVProvider() {
        setValues(CSVContract.URI_FILE);
    }

    private CSVProvider(Uri uri) {
        setValues(uri);
    }

    /**
     * Runs only if the garbage collector finalizes the instance, with no guarantee when or
     * whether.
     */
    @Override
    protected void finalize() {
        syncWithStorage();
    }

    private void setValues(Uri uri) {
        this.uri = uri;
        this.data = new ArrayList<>();
        this.completions = new HashMap<>();
    }

    private void updateData() {

    }

    /**
     * Builds, per column, the distinct values in first-seen order; a column's list is made on its
     * first row. contains is a linear scan, so the cost is rows times distinct values.
     */
    private void updateCompletions() {
        // completions is never cleared, so a later invalidation adds new values to the lists from
        // earlier passes and keeps values of rows since removed.
        for (Map<String, String> item : data) {
            for (String column : CSVContract.COLUMNS) {
                List<String> colCompletions = completions.get(column);
                if (colCompletions == null) {
                    colCompletions = new ArrayList<>();
                    completions.put(column, colCompletions);
                }
                String value = item.get(column);
                // A row without the column adds null once to that column's list.
                putCompletion(colCompletions, value);
            }
        }
    }

    private void putCompletion(List<String> colCompletions, String value) {
        if ( ! colCompletions.contains(value)) {
            colCompletions.add(value);
        }
    }

    private void incrementChanges() {

    }

    private boolean tresholdReached() {
        return true;
    }

    private void loadFromStorage() {
        updateCompletions();
    }

    private void syncWithStorage() {

    }

}
