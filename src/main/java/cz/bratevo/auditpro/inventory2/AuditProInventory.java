/*
 * Loads an inventory kept as a UTF-16, semicolon-separated file (path from CSVProvider) into a
 * list of row maps, shows it with per-column filter boxes, and marks rows found when their id1 or
 * id2 is scanned. Scans from the EMDK scanner, a ZXing camera scan, the text box or RFID tag reads
 * all end in searchForItem. It may set the current location, mark a row, ask to move it or open
 * the new-item screen, and those screens' results return in onActivityResult. Changes go into the
 * list, are written by writeCSVFile and read back by refreshListView, so a write must come before
 * a refresh or the change is lost.
 */
package cz.bratevo.auditpro.inventory2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.hypertrack.hyperlog.HyperLog;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.ENUM_TRIGGER_MODE;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import com.zebra.rfid.api3.RfidEventsListener;
import com.zebra.rfid.api3.RfidReadEvents;
import com.zebra.rfid.api3.RfidStatusEvents;
import com.zebra.rfid.api3.START_TRIGGER_TYPE;
import com.zebra.rfid.api3.STATUS_EVENT_TYPE;
import com.zebra.rfid.api3.STOP_TRIGGER_TYPE;
import com.zebra.rfid.api3.TAG_FIELD;
import com.zebra.rfid.api3.TagData;
import com.zebra.rfid.api3.TagStorageSettings;
import com.zebra.rfid.api3.TriggerInfo;

import cz.bratevo.auditpro.storageprovider.csv.CSVContract;
import cz.bratevo.auditpro.storageprovider.csv.CSVProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AuditProInventory extends AppCompatActivity implements Readers.RFIDReaderEventHandler, RfidEventsListener, EMDKManager.EMDKListener, Scanner.DataListener {
    /**
     * Request codes for startActivityForResult; onActivityResult picks its branch by them, so each
     * must stay distinct.
     */
    private static final int EDIT_ITEM_LOCATION = 141;
    private static final int NEW_ITEM_INTENT = 142;
    private static final int LOCATIONS = 143;
    private static final int READ_REQUEST_CODE = 42;
    /**
     * onActivityResult hands results with this code to IntentIntegrator.parseActivityResult as
     * camera scan results, so it must equal the code IntentIntegrator.initiateScan starts its scan
     * with.
     */
    public final static int REQUEST_CODE = 0xC0DE;
    /**
     * Rows shown and searched, one map per listed row with keys location, object_type, label, id1,
     * id2, flags, user and note. refreshListView replaces it on every refresh, and a row's index
     * is what editItemOnPosition sends out and the edit result names.
     */
    private ArrayList<HashMap<String,String>> mylist;
    // The file's rows that mylist leaves out, invalid or without ids, as read.
    private ArrayList<String> unlistedLines;
    /**
     * Location that scanned rows are checked against while bCheckLocation is on. It is set from
     * the locations screen, by scanning a location row (then "location\label"), or by scanning a
     * container row (then just its label).
     */
    private String sCurrentLocation;
    /**
     * Object type that marks container rows; scanning a row of this type while locations are
     * checked makes its label the current location.
     */
    private String sLocationContainer;
    /**
     * Whether scans compare a row's location with sCurrentLocation; when off, any matching
     * unscanned row is simply marked OK.
     */
    private Boolean bCheckLocation;
    /**
     * Header line of the file. It starts from a string resource, is replaced by the file's first
     * line on each load, and writeCSVFile writes it back before the first row.
     */
    private String sCSVFirstLine;
    /**
     * Kept from onCreateOptionsMenu so setLocationsMenuTitle can rename the locations item.
     */
    private Menu menu;
    private EMDKManager emdk;
    private BarcodeManager barcodeManager;
    /**
     * EMDK scanner, set only once onOpened runs on a device whose manufacturer matches; while
     * null, btScan_clicked falls back to a camera scan or a manual search.
     */
    private Scanner device;
    private boolean isLocatingTag = false;

    /**
     * Location rows grouped by object type, each as "location\label". Keys and entries are only
     * ever added, across all refreshes, and the whole map is sent to the locations screen.
     */
    private HashMap<String, HashSet<String>> objectTypeCompletions;
    public String getsSelectedIdHex() {
        return sSelectedIdHex;
    }
    private String sSelectedIdHex;
    public String getsSelectedId() {
        return sSelectedId;
    }
    private String sSelectedId;
    public TagData getSelectedTag() {
        return selectedTag;
    }

    private TagData selectedTag;
    /**
     * Whether an RFID inventory is running; each handheld trigger event flips it and starts or
     * stops the inventory.
     */
    private boolean bInventoryRunning = false;
    /**
     * Left-justifies to the given width and turns every space into '0', spaces inside the input
     * included. Example: padRight("AB", 5) formats "AB   " and returns "AB000"; an input already
     * longer than the width is not cut.
     */
    public String padRight(String inputString, int length) {
        return String.format("%-" + length + "s", inputString).replace(' ', '0');
    }
    /**
     * Created with the activity on the main thread, so posted tasks run there;
     * btManualScan_clicked uses it to play the beep.
     */
    final Handler handler = new Handler();
    private RFIDReader rfidReader;
    private Readers readers;
    /**
     * Flipped from the menu and exposed through shortenedItems(); the list is rebuilt after each
     * flip.
     */
    private boolean shortenItems = true;

    public boolean shortenedItems() {
        return shortenItems;
    }

    /**
     * Called by EMDK after the getEMDKManager request in onCreate. Takes the default scanner,
     * registers this activity for scan data, enables it, then reads, changes and writes back its
     * config. Scans later arrive in onData.
     */
    @Override
    public void onOpened(EMDKManager emdkManager) {
        emdk = emdkManager;
        barcodeManager = (BarcodeManager)emdk.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
        device = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);

        try {
            device.addDataListener(AuditProInventory.this);
            device.enable();
            device.triggerType = Scanner.TriggerType.SOFT_ALWAYS; // Set the trigger type
            ScannerConfig config = device.getConfig ();
            config.scanParams.decodeLEDFeedback = true;
            // Code 128, Data Matrix, Code 39, EAN-8 and EAN-13 are switched on through one chained
            // assignment; other decoders keep their current setting.
            config.decoderParams.code128.enabled = config.decoderParams.dataMatrix.enabled = config.decoderParams.code39.enabled = config.decoderParams.ean8.enabled = config.decoderParams.ean13.enabled = true;
            config.readerParams.readerSpecific.imagerSpecific.scanMode = ScannerConfig.ScanMode.SINGLE_BARCODE;
            config.readerParams.readerSpecific.imagerSpecific.picklistEx = ScannerConfig.PicklistEx.HARDWARE;
            device.setConfig(config);
        } catch (ScannerException e) {
            // A failure is only logged; device stays set, so btScan_clicked still tries
            // device.read().
            HyperLog.d( "Tag", "Error onOpened: (" + e.toString() + ")");
        }
    }

    @Override
    public void onClosed() {
    }

    /**
     * Only the first entry of the scan collection is used. The scanner calls this on a thread of
     * its own, so the search, which shows dialogs and changes the list, runs on the UI thread.
     */
    @Override
    public void onData(ScanDataCollection scanDataCollection) {
        final String dataStr = scanDataCollection.getScanData().get(0).getData();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                searchForItem(dataStr, false);
            }
        });
    }
    /**
     * Sets up HyperLog at verbose level; the EventHandler constructor repeats the same three
     * calls.
     */
    private void InitLog ( Context context ){
        // Initializes logger
        HyperLog.initialize(context);
        HyperLog.setLogLevel(Log.VERBOSE);
        // To print all the logs in complete device
        HyperLog.getDeviceLogsInFile(context);
    }

    /**
     * Order matters here: the content view must be set before refreshListView looks up the list,
     * and initCompletions must run before rows are read, because reading adds to the completions
     * map. On the UI thread runOnUiThread runs its task at once, so the list is filled before
     * getBarcodes feeds the manual-entry suggestions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        InitLog(this);
        HyperLog.d("Tag","Application started");

        sCurrentLocation="";
        sLocationContainer="";
        bCheckLocation=false;
        // EMDK is requested only on devices whose manufacturer string matches; elsewhere device
        // stays null.
        if(Build.MANUFACTURER.contains("Zebra Technologies")) {
            EMDKManager.getEMDKManager(getApplicationContext(), this);
        }

        // Header line used if the file is absent or empty; loading the file replaces it.
        sCSVFirstLine = getString(R.string.first_line);
        LayoutInflater customInflater = getLayoutInflater();
        // The header layout becomes the action bar's custom view in place of the title and home
        // icon.
        ViewGroup header = (ViewGroup) customInflater.inflate(R.layout.header, null);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setHomeButtonEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(header);
        setContentView(R.layout.main);
        initCompletions();

        // Refresh the list
        refreshListView(true);

        // Suggestions are the id1 values at startup; this adapter is not rebuilt on later
        // refreshes.
        AutoCompleteTextView auto = (AutoCompleteTextView)findViewById(R.id.tbManualScan);
        ArrayAdapter<String> msAdapter = new ArrayAdapter<String>(AuditProInventory.this, android.R.layout.simple_dropdown_item_1line, getBarcodes());
        auto.setAdapter(msAdapter);

        auto.setFocusableInTouchMode(true);
        auto.requestFocus();

        // Set enter action
        auto.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter runs the manual search, and returning true consumes
                // it so the box gets no newline; key-up and other keys pass on as usual.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    btManualScan_clicked(null);
                    return true;
                }
                return false;
            }
        });

        // The RFID reader is set up only under the same manufacturer check as EMDK.
        if(Build.MANUFACTURER.contains("Zebra Technologies")) {
            initRfid();
        }
    }

    /**
     * Connects the first RFID reader in an AsyncTask, so discovery and connect run off the UI
     * thread, and reports on the UI thread in onPostExecute. ConfigureReader runs only right after
     * a fresh connect; a reader that was already connected returns false and is left unconfigured,
     * as do an empty reader list and a thrown reader exception.
     */
    private void initRfid() {
        HyperLog.d("Tag","Init RFID started");

        HyperLog.getDeviceLogsInFile(this);
        readers = new Readers(this, ENUM_TRANSPORT.SERVICE_SERIAL);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    if (readers != null && readers.GetAvailableRFIDReaderList() != null) {
                        ArrayList<ReaderDevice> availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
                        if (availableRFIDReaderList.size() != 0) {
                            // Only index 0 is used; further readers are ignored.
                            ReaderDevice readerDevice = availableRFIDReaderList.get(0);
                            rfidReader = readerDevice.getRFIDReader();
                            if (!rfidReader.isConnected()) {
                                rfidReader.connect();
                                ConfigureReader();
                                return true;
                            }
                        }
                    }
                } catch (InvalidUsageException e) {
                    HyperLog.d("Tag","Error initRfid: (" + e.toString() + ")");

                } catch (OperationFailureException e) {
                    HyperLog.d("Tag","Error initRfid: (" + e.toString() + ")");

                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // The toast shows only for true, the fresh-connect case.
                if (aBoolean) {
                    Toast.makeText(getApplicationContext(), "Reader Connected", Toast.LENGTH_LONG).show();
                    HyperLog.d("Tag","Reader connected");

                }else{
                    HyperLog.d("Tag","Reader not connected");

                }
            }
        }.execute();
    }

    /**
     * Releases what onCreate opened on a Zebra device: the scanner, the EMDK manager and the RFID
     * reader.
     */
    @Override
    protected void onDestroy() {
        try {
            if (device != null) {
                device.disable();
            }
        } catch (ScannerException e) {
            HyperLog.d("Tag","Error onDestroy: (" + e.toString() + ")");
        }
        if (emdk != null) {
            emdk.release();
        }
        // The reader is disconnected before the Readers object is disposed; each step is skipped
        // when its object was never made.
        disconnectRfid();
        if (readers != null) {
            readers.Dispose();
        }
        super.onDestroy();
    }

    private boolean isRfidConnected() {
        return rfidReader != null && rfidReader.isConnected();
    }

    /**
     * Any exception is caught and logged; rfidReader keeps its reference, so isRfidConnected then
     * asks the reader itself.
     */
    private void disconnectRfid() {
        if (rfidReader != null) {
            try {
                rfidReader.disconnect();
            } catch (Exception e) {
                HyperLog.d("Tag","Error disconnectRfid: (" + e.toString() + ")");
            }
        }
    }

    /**
     * Only connects; the event listener and triggers come from ConfigureReader, which initRfid
     * calls.
     */
    @Override
    public void RFIDReaderAppeared(ReaderDevice readerDevice) {
        HyperLog.d("Tag","Reader appeared");

        rfidReader = readerDevice.getRFIDReader();
        try {
            rfidReader.connect();

        } catch (Exception e) {
            HyperLog.d("Tag","Error RFIDReaderAppeared: (" + e.toString() + ")");
        }
    }

    /**
     * Turns on handheld and tag-read events and sends all reader events to an EventHandler instead
     * of this activity, whose own listener methods are empty. Read events carry no tag data, so
     * EventHandler fetches tags itself, and handheld trigger presses arrive as status events that
     * start and stop the inventory.
     */
    private void ConfigureReader() {
        TriggerInfo triggerInfo = new TriggerInfo();
        // Immediate start and stop triggers leave the inventory to Actions.Inventory.perform and
        // stop, which the handheld trigger handling calls.
        triggerInfo.StartTrigger.setTriggerType(START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE);
        triggerInfo.StopTrigger.setTriggerType(STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE);

        try {
            // receive events from reader
            EventHandler eventHandler = new EventHandler(this);
            rfidReader.Events.addEventsListener(eventHandler);

            // HH event
            rfidReader.Events.setHandheldEvent(true);

            rfidReader.Events.setTagReadEvent(true);
            rfidReader.Events.setAttachTagDataWithReadEvent(false);

            // Puts the device trigger in RFID mode.
            rfidReader.Config.setTriggerMode(ENUM_TRIGGER_MODE.RFID_MODE, true);
            // set start and stop triggers
            rfidReader.Config.setStartTrigger(triggerInfo.StartTrigger);
            rfidReader.Config.setStopTrigger(triggerInfo.StopTrigger);

            // The tag store is told to keep all tag fields, which getReadTags in EventHandler
            // reads back.
            TagStorageSettings tmpTagStorageSettings= rfidReader.Config.getTagStorageSettings();
            TAG_FIELD[] tagFields = new TAG_FIELD[5];
            tagFields[0] = TAG_FIELD.ALL_TAG_FIELDS;
            tmpTagStorageSettings.setTagFields(tagFields);
            rfidReader.Config.setTagStorageSettings(tmpTagStorageSettings);
        } catch (InvalidUsageException | OperationFailureException e) {
            HyperLog.d("Tag","Error ConfigureReader: (" + e.toString() + ")");
        }
    }

    @Override
    public void RFIDReaderDisappeared(ReaderDevice readerDevice) {
        HyperLog.d("Tag","Reader disappeared");

        disconnectRfid();
    }

    /**
     * Three list filters cycled from the menu. toggle steps by ordinal modulo the constant count,
     * so declaration order is the cycle: ALL to TO_SCAN to SCANNED and back; e.g. SCANNED, ordinal
     * 2, gives (2 + 1) % 3 = 0, ALL. Adding or reordering constants changes the cycle.
     */
    enum ScanToggle {
        ALL, TO_SCAN, SCANNED;
        public static ScanToggle toggle(ScanToggle st) {
            int count = ScanToggle.values().length;
            return ScanToggle.values()[(st.ordinal() + 1) % count];
        }

        /**
         * Sets the menu title to match the state just chosen.
         */
        public void notifyMenu(MenuItem item, Resources res) {
            if (equals(ALL)) {
                item.setTitle(res.getString(R.string.toggle_scan_all));
            } else if (equals(SCANNED)) {
                item.setTitle(res.getString(R.string.toggle_scan_scanned));
            } else {
                item.setTitle(res.getString(R.string.toggle_scan_to_scan));
            }
        }

        /**
         * True when a row with these flags falls outside the filter: never for ALL, for SCANNED
         * when no scanned flag is set, for TO_SCAN when one is. Any flag other than the three in
         * hasScannedFlag counts as not scanned.
         */
        public boolean invalidFor(EnumSet<CSVContract.ItemFlags> flags) {
            if (equals(ALL))
                return false;
            if (equals(SCANNED))
                return !hasScannedFlag(flags);
            if (equals(TO_SCAN) && hasScannedFlag(flags))
                return true;
            return false;
        }

        private boolean hasScannedFlag(EnumSet<CSVContract.ItemFlags> flags) {
            return
                    flags.contains(CSVContract.ItemFlags.MOVED)
                    || flags.contains(CSVContract.ItemFlags.NEW)
                    || flags.contains(CSVContract.ItemFlags.OK);
        }
    }
    /**
     * Starts at ALL; the menu item's title is set only after the first toggle.
     */
    private ScanToggle showScan = ScanToggle.ALL;

    /**
     * Seeds an empty key so the map sent to the locations screen has an entry even when the file
     * has no location rows. Called once, so completions are never cleared.
     */
    private void initCompletions() {
        objectTypeCompletions = new HashMap<>();
        objectTypeCompletions.put("", new HashSet<String>());
    }

    /**
     * Distinct id1 values in list order, used for manual-entry suggestions and for the new-item
     * screen's duplicate check.
     */
    private ArrayList<String> getBarcodes() {
        return getObjects("id1");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_audit_pro_inventory, menu);
        return true;
    }
    /**
     * The shortening and filter items rebuild the list with bFirst false, so no second header is
     * added. Any item without a case, home included, is still reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_locations:
                switchToLocations();
                return true;
            case R.id.menu_pickCSV:
                pickCSV();
                return true;
            case R.id.menu_sendCSV:
                return sendCSV();

            case R.id.menu_shortening:
                toggleShortening();
                refreshListView(false);
                return true;

            case R.id.menu_toggle_scan:
                toggleShowScanned(item);
                refreshListView(false);
                return true;

            default:
                return true;
        }
    }

    /**
     * Shows the about layout in a dialog with clickable links in the credits text.
     */
    private void showAbout() {
        View messageView = getLayoutInflater().inflate(R.layout.about, null, false);
        TextView creditsView = (TextView)messageView.findViewById(R.id.about_credits);
        creditsView.setMovementMethod(LinkMovementMethod.getInstance());
        int defaultTextColor = creditsView.getTextColors().getDefaultColor();
        creditsView.setTextColor(defaultTextColor);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon( R.drawable.ic_launcher );
        builder.setTitle(R.string.app_name);
        builder.setView(messageView);
        builder.create();
        builder.show();
    }
    private void toggleShortening() {
        shortenItems = !shortenItems;
    }

    /**
     * Moves to the next filter and retitles the menu item; the caller then refreshes the list.
     */
    private void toggleShowScanned(MenuItem item) {
        showScan = ScanToggle.toggle(showScan);
        showScan.notifyMenu(item, getResources());
    }

    public ScanToggle getShowScan() {
        return showScan;
    }

    /**
     * Offers the current file through a send chooser as a file Uri attachment. When the file is
     * absent or unreadable it shows a toast and closes the activity with finish(). It returns
     * false after starting the chooser and true after finishing, and onOptionsItemSelected returns
     * that value as its own.
     */
    private boolean sendCSV() {
        Intent sendCSV = new Intent(Intent.ACTION_SEND);
        sendCSV.setType("text/html");
        sendCSV.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.emailHeader));
        sendCSV.putExtra(Intent.EXTRA_TEXT, getString(R.string.emailBody));
        File fileAttachment = new File(getCSVPath());
        if(fileAttachment.exists() && fileAttachment.canRead()) {
            Uri uri = Uri.fromFile(fileAttachment);
            sendCSV.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(sendCSV, "Send ..."));
        } else {
            Toast.makeText(this, "Attachment Error", Toast.LENGTH_SHORT).show();
            finish();
            return true;
        }
        return false;
    }

    /**
     * Opens a document picker limited to openable text files; the chosen Uri comes back in
     * onActivityResult under READ_REQUEST_CODE.
     */
    private void pickCSV() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Filter to show only text files.
        intent.setType("text/*");

        startActivityForResult(intent, READ_REQUEST_CODE);

    }
    /**
     * Turns a document Uri on primary storage into a plain path under the external storage
     * directory. Path segment 1 is split at ':' and its second part is the relative path; segments
     * after it are appended. Example: segments ["document", "primary:Download/inv.csv"] give
     * "<external storage>/Download/inv.csv". A segment 1 without ':' makes getSegmentPart throw.
     */
    private Uri convertToExternalStoragePath(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String path = getSegmentPart(uri, 1);
        StringBuilder externalPath = new StringBuilder(Environment.getExternalStorageDirectory().getPath() + File.separator + path);
        for (String segment : segments.subList(2, segments.size())) {
            externalPath.append(File.separator).append(segment);
        }
        return Uri.parse(externalPath.toString());
    }
    /**
     * True when the part of segment 1 before the first ':' is "primary", as in
     * "primary:Download/inv.csv".
     */
    private boolean isPrimary(Uri uri) {
        return getSegmentPart(uri, 0).equals("primary");
    }
    /**
     * Always reads path segment 1, whatever the Uri; part 0 is the text before the first ':', part
     * 1 the text between the first and second.
     */
    private String getSegmentPart(Uri uri, int part) {
        return uri.getPathSegments().get(1).split("\\:")[part];
    }

    /**
     * Returns location settings as a result and closes: "active", "sObjectType" and "sLocation"
     * under action "save", the extras the LOCATIONS branch of onActivityResult reads. When the box
     * is checked and a spinner is absent or has no selection, the error is logged and empty
     * strings are sent.
     */
    public void btSave_clicked(View v) {
        Intent ret = new Intent();
        ret.putExtra("action", "save");
        String sObjectType = "";
        String sLocation = "";
        CheckBox chActive;
        chActive = (CheckBox)findViewById(R.id.chUseLocations);
        if(chActive.isChecked()) {
            Spinner spObjectTypes;
            try {

                spObjectTypes = (Spinner)findViewById(R.id.spObjectTypes);
                sObjectType = spObjectTypes.getSelectedItem().toString();
                Spinner spLocations = (Spinner)findViewById(R.id.spLocations);
                sLocation = spLocations.getSelectedItem().toString();
            } catch(Exception e){
                HyperLog.d("Tag","Error btSave_clicked: (" + e.toString() + ")");

            }
        }
        ret.putExtra("active", chActive.isChecked());
        ret.putExtra("sObjectType", sObjectType);
        ret.putExtra("sLocation", sLocation);
        setResult(RESULT_OK,ret);
        finish();
    }

    /**
     * Every read, write and send uses this path, so replacing the CSVProvider instance switches
     * the whole screen to another file.
     */
    private String getCSVPath() {
        Uri uri = CSVProvider.getInstance().getUri();
        return uri.getPath();
    }

    /**
     * Returns the shown dialog so the timed variant can close it later.
     */
    AlertDialog showMessage(String title, String msg) {
        HyperLog.d("Tag", "showMessage: " + msg + "(" + title + ")");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Shows a message for at least a second, then closes it from a Timer thread; Dialog.dismiss
     * may be called from any thread. Example: minTime 2000 keeps it 2000 ms, minTime 300 is raised
     * to 1000 ms. Each call makes its own Timer and cancels it after its one run, so that thread
     * ends.
     */
    private void showMessage (final String title, final String msg, final int minTime) {
        HyperLog.d("Tag", "showMessage: " + msg + "(" + title + ")");

        int aliveTime = minTime;
        if (minTime < 1000)
            aliveTime = 1000;
        final AlertDialog dialog = showMessage(title, msg);
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            public void run() {
                dialog.dismiss(); // when the task active then close the dialog
                t.cancel(); // also stop the timer thread
            }
        }, aliveTime);
    }



    private void refreshListView(final Boolean bFirst){
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                ListView list = (ListView) findViewById(R.id.INVENTORY_LIST);
                mylist = new ArrayList<>();
                unlistedLines = new ArrayList<>();

                // The path is read afresh from CSVProvider each refresh, so a file picked in
                // onActivityResult takes effect here.
                File fCsvInventory = new File(getCSVPath() );
                int iLineNumber = 0;

                if (fCsvInventory.exists() )
                {
                    String sRecord[];
                    // Unreadable or unwritable files only show a message; reading still goes ahead
                    // and ends in the catch below if it fails.
                    if (!fCsvInventory.canRead()) {
                        showMessage("Unable to read file", "Unable to read file "+getCSVPath()+"!");
                    }
                    if (!fCsvInventory.canWrite()) {
                        showMessage("Unable to write file", "Unable to write file "+getCSVPath()+"!");
                    }

                    try {
                        InputStream is = new FileInputStream(fCsvInventory);
                        // The UTF-16 charset reads a byte-order mark when present, matching what
                        // writeCSVFile writes.
                        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-16"));

                        boolean bValidRecord = true;
                        // Line numbers count the header as 0, so the first data row is reported as
                        // 1.
                        ArrayList<Integer> invalidLines = new ArrayList<Integer>();
                        try {
                            for(String sLine; (sLine = br.readLine()) != null; ) {
                                if(iLineNumber==0) {
                                    sCSVFirstLine=sLine;
                                } else {
                                    // The limit of 9 keeps at most 9 fields. Any further ';' stay
                                    // inside the ninth field. An invalid row is reported by its line
                                    // number and left out of the list.
                                    sRecord = sLine.split("\\;", 9);

                                    if (!CSVContract.isLineValid(sRecord)) {
                                        bValidRecord = false;
                                        invalidLines.add(iLineNumber);
                                        unlistedLines.add(sLine);
                                    } else {
                                        // A row with both ids empty can never be found by a scan;
                                        // it is kept aside and written back unchanged, though it
                                        // still feeds the completions.
                                        if (sRecord[3].isEmpty() && sRecord[4].isEmpty()) {
                                            bValidRecord = false;
                                        } else {
                                            bValidRecord = true;
                                        }
                                        if (bValidRecord) {
                                            addToList(sRecord);
                                        } else {
                                            unlistedLines.add(sLine);
                                        }
                                        // Called for every valid row, listed or not; only location
                                        // rows are kept by it.
                                        addToCompletionsIfNew(sRecord);
                                    }
                                }
                                iLineNumber++;
                            }
                            br.close();
                        } catch (Exception e) {
                            showMessage("Exception", "Exception while processing " + getCSVPath() + "! " + e.toString());
                        } finally {
                            // Shown in the finally block, so rows found invalid before a read
                            // error are still reported.
                            if (invalidLines.size() > 0) {
                                showMessage(getResources().getString(R.string.invalid_records_title),
                                    getResources().getString(R.string.invalid_records_body) + "\r\n" + invalidLines.toString());
                            }
                            try {
                                is.close();
                            } catch (IOException e) {
                                showMessage("IO Exception", "IO Exception while closing " + getCSVPath() + "! " + e.toString());
                            }
                        }
                    } catch (FileNotFoundException e) {
                        showMessage("File not found", "File " + getCSVPath() + " was not found!");
                    } catch(UnsupportedEncodingException e) {
                        showMessage("Unsupported encoding", e.toString());
                    }
                }
                // Runs even when the file is absent, so the list then shows only its header.
                updateAdapter(bFirst, list);
            }
        });
    }

    /**
     * Inflates a header on every call but adds it, with its filter boxes, only when bFirst is
     * true, and before setAdapter, which older platform versions require. Each call makes a new
     * adapter over the current mylist, so the filter listeners look it up from the list each time.
     */
    private void updateAdapter(Boolean bFirst, ListView list) {
        View listHeader = getLayoutInflater().inflate(R.layout.inventorylistheader, null);
        if(bFirst) {
            list.addHeaderView(listHeader);
            addFilters(list, listHeader);
        }

        MyTextAdapter laInventoryItems = new MyTextAdapter( AuditProInventory.this, R.layout.inventorylistrow, mylist, AuditProInventory.this );

        list.setAdapter(laInventoryItems);

        list.setEnabled(true);
        list.setItemsCanFocus(true);
        list.setClickable(true);

        list.invalidateViews();
    }

    private void addFilters(final ListView list, View header) {
        EditText[] columnViews = getColumnViews(header);
        for(int i = 0; i < columnViews.length; i++) {
            // The header has no flags box, so the user box filters CSVContract.COLUMNS[6].
            final int columnIndex = i < 5 ? i : i + 1;
            EditText headerView = columnViews[i];
            headerView.setEnabled(true);
            headerView.setFocusableInTouchMode(true);
            headerView.setClickable(true);
            // Tapping a box clears it, which through the watcher below filters that column by
            // empty text.
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText headerEdit = (EditText) v;
                    headerEdit.setText("");
                    headerEdit.requestFocus();
                }
            });
            // Each box keeps its own column index, and the shared adapter is told that index right
            // before every filter call.
            headerView.addTextChangedListener(new TextWatcher() {
                final int index = columnIndex;
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The adapter on screen now: every refresh makes a new one.
                    MyTextAdapter laInventoryItems = (MyTextAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
                    laInventoryItems.setFilteredColumnIndex(index);
                    laInventoryItems.getFilter().filter(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }
    }

    /**
     * The order here sets each box's column index in addFilters: positions 0 to 5 map to columns 0
     * to 4 and 6.
     */
    private EditText[] getColumnViews(View header) {
        return new EditText[] {
            (EditText)header.findViewById(R.id.HEADER_LOCATION),
            (EditText)header.findViewById(R.id.HEADER_OBJECT_TYPE),
            (EditText)header.findViewById(R.id.HEADER_LABEL),
            (EditText)header.findViewById(R.id.HEADER_ID1),
            (EditText)header.findViewById(R.id.HEADER_ID2),
            (EditText)header.findViewById(R.id.HEADER_USER)
        };
    }

    /**
     * Copies columns 0 to 4 by position and 5 to 7 when present, else "". Example:
     * "A;Room;101;X1;;" split with limit 9 gives six fields, so flags is "" and user and note
     * default to "". A ninth field is not kept, so writeCSVFile does not write it back. The add
     * goes through runOnUiThread, which runs at once on the UI thread, so list order follows file
     * order.
     */
    private void addToList(String[] sRecord) {
        final HashMap<String,String> map = new HashMap<>();
        map.put("location", sRecord[0]);
        map.put("object_type", sRecord[1]);
        map.put("label", sRecord[2]);
        map.put("id1", sRecord[3]);
        map.put("id2", sRecord[4]);
        if((sRecord.length>5) && (sRecord[5] != null)) {
            map.put("flags", sRecord[5]);
        } else {
            map.put("flags", "");
        }
        if((sRecord.length>6) && (sRecord[6] != null)) {
            map.put("user", sRecord[6]);
        } else {
            map.put("user", "");
        }
        if((sRecord.length>7) && (sRecord[7] != null)) {
            map.put("note", sRecord[7]);
        } else {
            map.put("note", "");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mylist.add(map);
            }
        });
    }

    /**
     * Records location rows for the locations screen. A row whose sixth field exists and is
     * anything but "-1" is skipped, so only rows flagged "-1", the flag searchForItem treats as a
     * location, or rows with five fields are added. Example: "Hall;Room;101;L1;;-1" adds
     * "Hall\101" under "Room", the form searchForItem sets as current location.
     */
    private void addToCompletionsIfNew(String[] sRecord) {
        String object_type = sRecord[1];

        if ((sRecord.length > 5) && (sRecord[5] != null) && (!sRecord[5].equals("-1"))) {
            return;
        }
        if (!objectTypeCompletions.containsKey(object_type)) {
            objectTypeCompletions.put(object_type, new HashSet<String>());
        }
        Set<String> labels = objectTypeCompletions.get(object_type);
        String closerLocation = sRecord[0] + "\\" + sRecord[2];

        if (!labels.contains(closerLocation)) {
            labels.add(closerLocation);
        }
    }

    // Edit the values on a position in the list.
    public void editItemOnPosition(int position) {
        // Opens the item screen in edit mode with the row's values and index. The result returns
        // under NEW_ITEM_INTENT with action "edit"; the index still matches after refreshes
        // because rows are written and read back in list order.
        final HashMap<String,String> editedItem = mylist.get(position);
        Intent editItemIntent = new Intent(this, AuditProInventoryNewItem.class);
        editItemIntent.putExtra("idToEdit", position);

        setAutoCompleteViews(editItemIntent);
        editItemIntent.putExtra("mode", "edit");
        editItemIntent.putExtra("eobject_type", editedItem.get("object_type"));
        editItemIntent.putExtra("elabel", editedItem.get("label"));
        editItemIntent.putExtra("elocation", editedItem.get("location"));
        editItemIntent.putExtra("eid1", editedItem.get("id1"));
        editItemIntent.putExtra("eid2", editedItem.get("id2"));
        editItemIntent.putExtra("euser", editedItem.get("user"));
        editItemIntent.putExtra("enote", editedItem.get("note"));
        startActivityForResult(editItemIntent, NEW_ITEM_INTENT);
    }

    // CLICKS
    public void btScan_clicked(View v) {
        // Three paths: with an EMDK scanner, read() starts a hardware scan whose data arrives in
        // onData; without one, an empty box starts a ZXing camera scan that returns under
        // REQUEST_CODE, and any text runs the manual search.
        EditText et = (EditText)findViewById(R.id.tbManualScan);
        String sBarcode = et.getText().toString();
        // Inititate the scan/search
        if(device != null) {
            try {
                device.read();
            } catch (ScannerException e) {
                HyperLog.d("Tag","Error btScan_clicked: (" + e.toString() + ")");
            }
        } else {
            if(sBarcode.trim().equals("")) {
                IntentIntegrator scanIntegrator = new IntentIntegrator(this);
                scanIntegrator.initiateScan();
            } else {
                btManualScan_clicked(null);
            }
        }
    }

    /**
     * ';' is the column separator, so it is stripped before searching. A blank entry only clears
     * and refocuses the box. Otherwise the beep is posted to the UI thread through handler, and
     * the box is cleared afterwards whatever the search returns.
     */
    public void btManualScan_clicked(View v) {
        EditText et = (EditText)findViewById(R.id.tbManualScan);
        String sBarcode = et.getText().toString().replaceAll(";","");
        if(sBarcode.trim().equalsIgnoreCase("")) {
            et.setText("");
            et.setFocusableInTouchMode(true);
            et.requestFocus();
        } else {
            Thread playBeep = new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            playPing();
                        }
                    });
                }
            });
            playBeep.start();
            // Only "ok" writes and refreshes here; branches inside searchForItem that already
            // wrote repeat it, and the already-scanned case writes unchanged data.
            if (searchForItem(sBarcode, false).equals("ok")) {
                // The barcode exists!
                writeCSVFile();
                refreshListView(false);
            }
            et.setText("");
            et.setFocusableInTouchMode(true);
            et.requestFocus();
        }
    }

    /**
     * Sends the current location state and the location completions to the locations screen; its
     * save result comes back under LOCATIONS.
     */
    private void switchToLocations() {
        Intent goLocations = new Intent(this, AuditProInventoryLocations.class);
        goLocations.putExtra("active",bCheckLocation);
        goLocations.putExtra("currentContainer",getsLocationContainer());
        goLocations.putExtra("currentLocation",getsCurrentLocation());
        goLocations.putExtra("itemsList",objectTypeCompletions);
        startActivityForResult(goLocations, LOCATIONS);
    }

    // Play sound
    private void playPing() {
        // Raises the music stream to its maximum before playing the ding; a null AudioManager
        // leaves the volume as it is.
        AudioManager amanager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int nAlarmMaxVolume = 0;
        if (amanager != null) {
            nAlarmMaxVolume = amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        int nAlarmCurrentVolume = 0;
        if (amanager != null) {
            nAlarmCurrentVolume = amanager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        try {
            if (amanager != null) {
                amanager.setStreamVolume(AudioManager.STREAM_MUSIC, nAlarmMaxVolume, 0);
            }
            // MediaPlayer.create returns a prepared player, so start can follow at once; the
            // completion listener stops and releases it.
            final MediaPlayer mp1 = MediaPlayer.create(getBaseContext(), R.raw.ding);
            mp1.setVolume(1f, 1f);

            mp1.start();

            mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                    mp.release();
                }
            });
        } catch(Exception e) {
            amanager.setStreamVolume(AudioManager.STREAM_MUSIC, nAlarmCurrentVolume, 0);
        }
    }

    // Move an item to another location.
    private void moveItem(String sBarcodeToMove, String sLocationToSet, Boolean bMove) {
        // Changes only the first row whose id1 or id2 matches, and only in mylist; callers write
        // and refresh. bMove true sets the new location and MOVED; false marks the row OK where it
        // is.
        for(HashMap<String,String> item : this.mylist) {
            if ((item.get("id1").equals(sBarcodeToMove)) || (item.get("id2").equals(sBarcodeToMove))) {
                if (bMove) {
                    item.put("location",sLocationToSet );
                    item.put("flags",String.valueOf(CSVContract.ITEM_MOVED));
                } else {
                    item.put("flags",String.valueOf(CSVContract.ITEM_OK));
                }
                break;
            }
        }
    }

    /**
     * Handles one scanned value and tells the caller what happened: "location", "newlocation",
     * "move", "new", "ok" or "". Callers write and refresh only on "ok". Only the first row whose
     * id1 or id2 matches is used, and every branch after a match returns. A location row sets the
     * current location; an unscanned row is marked OK, moved, or offered for moving; a container
     * row becomes the current location; an unknown value opens the new-item screen unless it came
     * from RFID.
     */
    private String searchForItem(String sBarcodeToSearch, boolean bRfidScann) {
        if (sBarcodeToSearch == null) {
            return "";
        }
        // Ids read from the file cannot hold ';', the separator, so it is removed before matching.
        sBarcodeToSearch = sBarcodeToSearch.replaceAll(";","");
        boolean bFound = false;
        if (mylist != null && !mylist.isEmpty()) {
            for (HashMap<String, String> item : this.mylist) {
                if ((item.get("id1").equals(sBarcodeToSearch)) || (item.get("id2").equals(sBarcodeToSearch))) {
                    bFound=true;

                    // Example: a row with location "Hall", label "101" and flags "-1" turns
                    // location checking on, makes "Hall\101" the current location and shows it as
                    // the menu title.
                    if(item.get("flags").equals("-1")) {
                        String sLocation=item.get("location") + "\\" + item.get("label");
                        setbCheckLocation(true);
                        setsCurrentLocation(sLocation);
                        setLocationsMenuTitle(getsCurrentLocation());
                        refreshListView(false);
                        return "location";
                    } else {
                        // A row counts as unscanned when flags is empty, equals ITEM_NA or reads
                        // "N/A"; a container row passes even when flagged, so it can set the
                        // location again.
                        if(item.get("flags").trim().equals("") || item.get("flags").trim().equals(String.valueOf(CSVContract.ITEM_NA))
                                || item.get("flags").trim().equals("N/A") || (getbCheckLocation() && item.get("object_type").equals(getsLocationContainer())) ) {
                            if(getbCheckLocation()) {
                                // A container sets the location to its bare label, unlike a
                                // location row's "location\label".
                                if (item.get("object_type").equals(getsLocationContainer())) {
                                    //is a container
                                    setsCurrentLocation(item.get("label"));
                                    setLocationsMenuTitle(item.get("label"));
                                    refreshListView(false);
                                    return "newlocation";
                                } else {
                                    //not a container
                                    if (item.get("location").equals(getsCurrentLocation())) {
                                        // Marked OK only when its location equals the current
                                        // location exactly, e.g. "Hall\101"; written and refreshed
                                        // here already.
                                        item.put("flags", String.valueOf(CSVContract.ITEM_OK));
                                        writeCSVFile();
                                        refreshListView(false);
                                        return "ok";
                                    } else {
                                        // RFID reads move the row without asking and leave the
                                        // write to the caller. Other scans open the move screen,
                                        // whose answer comes back under EDIT_ITEM_LOCATION with
                                        // this barcode.
                                        if (bRfidScann) {
                                            moveItem(sBarcodeToSearch, getsCurrentLocation(), true);
                                            return "ok";
                                        } else {
                                            // ask for move
                                            Intent moveItem = new Intent(this, AuditProInventoryMove.class);
                                            String text = getString(R.string.location_1) + " " +
                                                    sBarcodeToSearch + " " +
                                                    getString(R.string.location_2) + " " +
                                                    item.get("label") + " " +
                                                    getString(R.string.location_3) + " " +
                                                    item.get("location") + ". " +
                                                    getString(R.string.location_4) + " " +
                                                    getsCurrentLocation() + getString(R.string.location_5);
                                            moveItem.putExtra("text", text);
                                            moveItem.putExtra("newlocation", getsCurrentLocation());
                                            moveItem.putExtra("barcode", sBarcodeToSearch);
                                            startActivityForResult(moveItem, EDIT_ITEM_LOCATION);
                                            return "move";
                                        }
                                    }
                                }
                            } else {
                                //we are not using locations
                                item.put("flags", String.valueOf(CSVContract.ITEM_OK));
                                writeCSVFile();
                                refreshListView(false);
                                return "ok";
                            }
                        } else {
                            // An already scanned row still counts as "ok"; RFID reads get no
                            // message.
                            if(!bRfidScann) showMessage(getString(R.string.alreadyScanned), getString(R.string.itemalreadyScanned), 2000);
                            return "ok";
                        }
                    }
                }
            }
        }
        //if we got here the item is not found
        if(!bFound) {
            // Reached only when no row matched. An unknown RFID tag is ignored and returns "".
            if(!bRfidScann) {
                Intent newItem = makeNewItemIntent(sBarcodeToSearch);
                startActivityForResult(newItem, NEW_ITEM_INTENT);
                return "new";
            }
        }
        return "";
    }

    private Intent makeNewItemIntent(String sBarcodeToSearch) {
        Intent newItem = new Intent(this, AuditProInventoryNewItem.class);
        newItem.putExtra("mode", "new");
        newItem.putExtra("barcode", sBarcodeToSearch);
        newItem.putExtra("currentLocation", getsCurrentLocation());
        newItem.putExtra("currentContainer", getsLocationContainer());
        setAutoCompleteViews(newItem);
        // The IDs already in the list, which a new item may not take.
        newItem.putExtra("ids1", getBarcodes());
        newItem.putExtra("ids2", getObjects("id2"));
        return newItem;
    }

    /**
     * Fills suggestion lists for the item screen from distinct list values: locations, object
     * types, labels, ids and users. Labels are left out once there are 1000 or more distinct ones,
     * so that screen then gets no "label" extra.
     */
    private void setAutoCompleteViews(Intent intent) {
        intent.putExtra("location", getLocations());
        intent.putExtra("object_type", getContainers());
        ArrayList<String> labels = getObjects("label");
        if (labels.size() < 1000) {
            intent.putExtra("label", labels);

        }
        intent.putExtra("id1", getBarcodes());
        intent.putExtra("id2", getObjects("id2"));
        intent.putExtra("user", getUsers());
    }

    /**
     * Handles results of the picker, camera scan, move, item and locations screens. Each branch
     * that changes rows writes the file before refreshing, as refreshListView rereads it. Errors
     * in the last four branches show a message instead of propagating.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case READ_REQUEST_CODE: {
                if (intent == null) {
                    break;
                }
                Uri uri = intent.getData();
                if(uri == null) {
                    break;
                }
                if (resultCode == RESULT_OK) {
                    // Documents on primary storage are mapped to a file path, since getCSVPath
                    // reads the Uri's path as a file; other Uris are used as given.
                    Uri realPath = isPrimary(uri) ? convertToExternalStoragePath(uri) : uri;
                    // A new provider instance switches getCSVPath to the chosen file.
                    CSVProvider.newInstance(realPath).onInvalidated();
                }
                // Runs even for a cancelled pick, reloading the current file.
                refreshListView(false);
                break;
            }
            case REQUEST_CODE:
                try {
                    // A cancelled scan yields a result with null contents, which searchForItem
                    // answers with "", so nothing is written.
                    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                    if (scanResult != null) {
                        if (searchForItem(scanResult.getContents(), false).equals("ok")) {
                            // The barcode exists!
                            writeCSVFile();
                            refreshListView(false);
                        }
                    }
                } catch(Exception e) {
                    showMessage("Error", "Error REQUEST_CODE: " + e.toString());
                }
                break;
            // Move the item to a new / existing location.
            case EDIT_ITEM_LOCATION:
                try {
                    String sResult = intent.getStringExtra("move");
                    // An absent or empty "move" answer leaves the row untouched; "move" moves it
                    // to the returned location, and any other answer marks it OK where it stands.
                    if ((sResult != null) && (sResult.length() > 0)) {
                        String sId = intent.getStringExtra("barcode");
                        String sNewLocation = intent.getStringExtra("location");
                        moveItem(sId, sNewLocation, sResult.equals("move"));
                        writeCSVFile();
                        refreshListView(false);
                    }
                } catch(Exception e) {
                    showMessage("Error", "Error EDIT_ITEM_LOCATION: " + e.toString());
                }
                break;
            case NEW_ITEM_INTENT:
                try {
                    String sResultNII = intent.getStringExtra("action");
                    if( (sResultNII != null) && (sResultNII.equals("save")) ) {
                        // A saved new item is appended with the NEW flag, taking its fields from
                        // the result, then written so the reload keeps it.
                        HashMap<String, String> newItem = new HashMap<>();
                        newItem.put("location", intent.getStringExtra("location"));
                        newItem.put("object_type", intent.getStringExtra("object_type"));
                        newItem.put("label", intent.getStringExtra("label"));
                        newItem.put("id1", intent.getStringExtra("id1"));
                        newItem.put("id2", intent.getStringExtra("id2"));
                        newItem.put("user", intent.getStringExtra("user"));
                        newItem.put("flags", String.valueOf(CSVContract.ITEM_NEW));
                        newItem.put("note", intent.getStringExtra("note"));
                        mylist.add(newItem);
                        writeCSVFile();
                        refreshListView(false);
                    }
                    if( (sResultNII != null) && (sResultNII.equals("edit")) ) {
                        // Only object type, label, user and note change; location and ids stay. -1
                        // means no index came back.
                        int iIdToEdit = intent.getIntExtra("idToEdit", -1);
                        if (iIdToEdit > -1) {
                            HashMap<String, String> editedItem = mylist.get(iIdToEdit);
                            editedItem.put("object_type", intent.getStringExtra("object_type"));
                            editedItem.put("label", intent.getStringExtra("label"));
                            editedItem.put("user", intent.getStringExtra("user"));
                            editedItem.put("note", intent.getStringExtra("note"));
                            writeCSVFile();
                            refreshListView(false);
                        }
                    }
                } catch(Exception e) {
                    showMessage("Error", "Error NEW_ITEM_INTENT: " + e.toString());
                }
                break;
            case LOCATIONS:
                try {
                    // Only a "save" answer changes anything. Active sets the container type and
                    // location, each only when present, and titles the menu with the location;
                    // inactive clears both and restores the default title.
                    String sResultSave = intent.getStringExtra("action");
                    if ((sResultSave != null) && (sResultSave.equals("save"))) {
                        Boolean bActive = intent.getBooleanExtra("active",false);
                        if(bActive) {
                            setbCheckLocation(true);
                            if (intent.getStringExtra("sObjectType") != null) {
                                setsLocationContainer(intent.getStringExtra("sObjectType"));

                            }
                            if (intent.getStringExtra("sLocation") != null) {
                                setsCurrentLocation(intent.getStringExtra("sLocation"));
                            }
                            setLocationsMenuTitle(getsCurrentLocation());

                        } else {
                            setbCheckLocation(false);
                            setsLocationContainer("");
                            setsCurrentLocation("");
                            setLocationsMenuTitle(getString(R.string.button_location_title));

                        }
                        refreshListView(false);
                    }
                } catch(Exception e) {
                    showMessage("Error", "Error LOCATIONS: " + e.toString());
                }
                break;
        }
    }

    /**
     * Posted to the UI thread so callers on any thread can rename the locations menu item.
     */
    public void setLocationsMenuTitle(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MenuItem menuItem = menu.findItem(R.id.menu_locations);
                menuItem.setTitle(text);
            }
        });
    }

    // GETTERS & SETTERS
    public Boolean getbCheckLocation() {
        return bCheckLocation;
    }

    public void setbCheckLocation(Boolean value) {
        bCheckLocation=value;
    }

    public String getsCurrentLocation() {
        return sCurrentLocation;
    }

    public void setsCurrentLocation(String value) {
        sCurrentLocation=value;
    }

    public String getsLocationContainer() {
        return sLocationContainer;
    }

    public void setsLocationContainer(String value) {
        sLocationContainer = value;
    }

    /**
     * Rewrites the whole file in UTF-16, one row per entry of mylist, in list order, then the rows
     * that mylist leaves out as they were read. The header line is written only before the first
     * row of mylist, so an empty mylist drops the header. A null value is written as the text null.
     */
    public void writeCSVFile() {
        // Posted with runOnUiThread like refreshListView, so calls from the UI thread run at once
        // and calls from reader threads queue in order, the write before the refresh.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    File fCSV = new File(getCSVPath());
                    // Creating an absent file first lets canWrite succeed on a new path.
                    if(!fCSV.exists()){
                        fCSV.createNewFile();
                    }
                    if(fCSV.canWrite()){
                        BufferedWriter out;
                        // FileOutputStream truncates the file, so everything kept must be in
                        // mylist, unlistedLines or sCSVFirstLine.
                        out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fCSV), "UTF-16"));
                        for(int i=0; i<mylist.size(); i++){
                            if(i==0) {
                                out.write(sCSVFirstLine + "\r\n");
                            }
                            HashMap<String,String> item=mylist.get(i);
                            String sLine = item.get("location") + ";";
                            sLine = sLine + item.get("object_type") + ";";
                            sLine = sLine + item.get("label") + ";";
                            sLine = sLine + item.get("id1") + ";";
                            sLine = sLine + item.get("id2") + ";";
                            sLine = sLine + item.get("flags") + ";";
                            sLine = sLine + item.get("user") + ";";
                            // Each row ends in ';', so splitting it back with limit 9 yields an
                            // empty ninth field.
                            sLine = sLine + item.get("note") + ";\r\n";
                            out.write(sLine);
                        }
                        // Left-out rows follow the listed ones, so their places in the file are
                        // not kept.
                        for (String sUnlisted : unlistedLines) {
                            out.write(sUnlisted + "\r\n");
                        }
                        out.close();
                    } else {
                        showMessage("Unable to write file", "Can't write to file: " + getCSVPath());
                    }
                } catch (Exception e) {
                    showMessage("IO Exception", "Error while writing data: " + e.toString());
                }
            }
        });

    }

    /**
     * Distinct values of one column in first-seen order; contains on a list makes this quadratic
     * in row count. A row without the key adds null once.
     */
    private ArrayList<String> getObjects(String columnName){
        ArrayList<String> returner = new ArrayList<String>();
        for(HashMap<String,String> item : this.mylist) {
            if(!returner.contains(item.get(columnName))) {
                returner.add(item.get(columnName));
            }
        }
        return returner;
    }

    /**
     * Same result as getObjects("object_type"); getLocations and getUsers match getObjects for
     * their columns too.
     */
    private ArrayList<String> getContainers(){
        ArrayList<String> returner = new ArrayList<String>();
        for(HashMap<String,String> item : this.mylist) {
            if(!returner.contains(item.get("object_type"))) {
                returner.add(item.get("object_type"));
            }
        }
        return returner;
    }

    private ArrayList<String> getLocations(){
        ArrayList<String> returner = new ArrayList<String>();
        for(HashMap<String,String> item : this.mylist) {
            if(!returner.contains(item.get("location"))) {
                returner.add(item.get("location"));
            }
        }
        return returner;
    }

    private ArrayList<String> getUsers(){
        ArrayList<String> returner = new ArrayList<String>();
        for(HashMap<String,String> item : this.mylist) {
            if(!returner.contains(item.get("user"))) {
                returner.add(item.get("user"));
            }
        }
        return returner;
    }

    /**
     * The reader sends its events to the EventHandler registered in ConfigureReader, so these stay
     * empty.
     */
    @Override
    public void eventReadNotify(RfidReadEvents rfidReadEvents) {

    }

    @Override
    public void eventStatusNotify(RfidStatusEvents rfidStatusEvents) {

    }

    /**
     * Inner class, so it reaches the activity's reader, search, write and refresh methods.
     */
    class EventHandler implements RfidEventsListener {
        /**
         * Sets up HyperLog again with the same calls as InitLog.
         */
        public EventHandler(Context context) {
            // Initializes logger
            HyperLog.initialize(context);
            HyperLog.setLogLevel(Log.VERBOSE);
            // To print all the logs in complete device
            HyperLog.getDeviceLogsInFile(context);
        }

        @Override
        public void eventReadNotify(RfidReadEvents e) {
            try {
                // Fetches up to 100 tags from the reader's store, as read events come without tag
                // data.
                TagData[] myTags = rfidReader.Actions.getReadTags(100);
                if (myTags != null) {
                    HyperLog.d("Tag","Readed: " + myTags.length + "tags");
                    for (int index = 0; index < myTags.length; index++) {
                        String sTagId = myTags[index].getTagID();

                        // Location info is only logged.
                        if (myTags[index].isContainsLocationInfo()) {
                            System.out.println("LocationFound: " + sTagId);
                            HyperLog.d("Tag","LocationFound: " + sTagId);

                        }
                        if(sTagId!=null)
                        {
                            final String sConverted = HexStringToString(sTagId);
                            HyperLog.d("Tag","Tag ID: " + sConverted);
                            // Tag IDs are matched against id1 and id2 in this decoded text form,
                            // not as hex. The search runs on the UI thread, which owns the list.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (searchForItem(sConverted, true).equals("ok")) {
                                        writeCSVFile();
                                        refreshListView(false);
                                    }
                                }
                            });
                        }
                    }
                }
            } catch (Exception ex) {
                HyperLog.d("Tag","Error eventReadNotify: (" + ex.toString() + ")");

            }
        }

        @Override
        public void eventStatusNotify(RfidStatusEvents rfidStatusEvents) {
            STATUS_EVENT_TYPE eventType = rfidStatusEvents.StatusEventData.getStatusEventType();
            System.out.println("Status Notification: " + eventType);
            // Each handheld trigger event flips the inventory: perform starts it, and it runs
            // until the next press calls stop, after which the list is refreshed.
            // bInventoryRunning changes only after the reader call returns without an exception.
            if (eventType == STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT) {
                try {
                    if (bInventoryRunning) {
                        HyperLog.d("Tag","Reading stopped");

                        rfidReader.Actions.Inventory.stop();
                        bInventoryRunning = false;
                        refreshListView(false);
                    } else {
                        rfidReader.Actions.Inventory.perform();
                        HyperLog.d("Tag","Reading started");
                        bInventoryRunning = true;
                    }
                } catch (InvalidUsageException e) {
                    HyperLog.d("Tag","Error eventStatusNotify: (" + e.toString() + ")");
                } catch (OperationFailureException e) {
                    HyperLog.d("Tag","Error eventStatusNotify: (" + e.toString() + ")");
                }
            }
        }
    }

    /**
     * Decodes hex digit pairs into bytes and reads them as US-ASCII, trimming leading and trailing
     * characters up to space, which removes zero padding. Example: "31320000" gives bytes 0x31
     * 0x32 0 0, text "12\0\0", trimmed to "12". An odd length throws on the last pair.
     */
    protected String HexStringToString(String sHexString) {
        int nLength = sHexString.length();
        byte[] data = new byte[nLength / 2];
        for (int index = 0; index < nLength; index += 2) {
            data[index / 2] = (byte) ((Character.digit(sHexString.charAt(index), 16) << 4)
                    + Character.digit(sHexString.charAt(index + 1), 16));
        }
        return new String(data, StandardCharsets.US_ASCII).trim();
    }

    /**
     * Hex of the string's bytes in the default charset, read as one unsigned number, so leading
     * zero bytes vanish and "" gives "0". Example: "12" is bytes 0x31 0x32, giving "3132", which
     * HexStringToString turns back into "12".
     */
    public String StringToHex(String strAscii) {
        return String.format("%x", new BigInteger(1, strAscii.getBytes()));
    }
}
