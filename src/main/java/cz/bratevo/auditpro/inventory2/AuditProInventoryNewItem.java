/*
 * Edits the fields of one inventory item: a new one, or, when the "mode" extra is "edit", an
 * existing one whose values arrive in extras prefixed "e". The auto-complete fields get suggestion
 * lists from string-list extras keyed by CSV column names. Saving checks that object type and
 * location are filled and that ID 1 and ID 2 are not in the "ids1"/"ids2" lists, showing a dialog
 * and staying open otherwise. On success all fields are returned with ";" removed, under action
 * "save" for mode "new", or "edit" with "idToEdit" for any other mode. Cancel and Back return
 * action "cancel".
 */
package cz.bratevo.auditpro.inventory2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import cz.bratevo.auditpro.storageprovider.csv.CSVContract;
import cz.bratevo.auditpro.utils.ContextDialog;

import java.util.ArrayList;

public class AuditProInventoryNewItem extends Activity {

	//views whose index selects the matching CSV column for completions
	private static final int[] VIEW_IDS = new int[]{
			R.id.actLocation,
			R.id.actObjectType,
			R.id.actLabel,
			R.id.etID1,
			R.id.etID2,
			R.id.actUser,
			R.id.actUser
	};

	//written only once in on create
	private String sMode;
	
	/**
	 * Shows the validation messages from reportLeftEmpty and reportIDAlreadyPresent.
	 */
	private final ContextDialog contextDialog = new ContextDialog(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.newitem);
		sMode = getIntent().getExtras().getString(
				"mode");
		// Adapters are set before the texts below are filled in.
		fillCompletions();
		//fill in help strings
		AutoCompleteTextView actContainer = (AutoCompleteTextView) findViewById(R.id.actObjectType);
		AutoCompleteTextView actLocation = (AutoCompleteTextView) findViewById(R.id.actLocation);
		AutoCompleteTextView actUser = (AutoCompleteTextView) findViewById(R.id.actUser);
		EditText etID1 = (EditText) findViewById(R.id.etID1);
		// In edit mode this barcode is overwritten by "eid1" below.
		etID1.setText(getIntent().getExtras().getString(
				"barcode"));
		AutoCompleteTextView actLabel = (AutoCompleteTextView) findViewById(R.id.actLabel);
		if (sMode.equals("edit")) {
			TextView twHeader = (TextView) findViewById(R.id.twHeader);
			twHeader.setText(getString(R.string.edititem));
			EditText etID2 = (EditText) findViewById(R.id.etID2);
			EditText etNote = (EditText) findViewById(R.id.etNote);
			actContainer.setText(getIntent().getExtras().getString(
					"eobject_type"));
			actLocation.setText(getIntent().getExtras().getString(
					"elocation"));
			actLabel.setText(getIntent().getExtras().getString(
					"elabel"));
			etID1.setText(getIntent().getExtras().getString(
					"eid1"));
			etID2.setText(getIntent().getExtras().getString(
					"eid2"));
			actUser.setText(getIntent().getExtras().getString(
					"euser"));
			etNote.setText(getIntent().getExtras().getString(
					"enote"));
			//while editing it is problematic to have these two editable at all
			actContainer.setEnabled(false);
			actContainer.dismissDropDown();
			actLocation.setEnabled(false);
			actContainer.dismissDropDown();
			// The ID fields are locked too, so an edit sends back the IDs passed in "eid1" and
			// "eid2", minus any ";".
			etID1.setEnabled(false);
			etID2.setEnabled(false);
		} else {
			// For a new item the form starts at the container and location currently in use.
			actContainer.setText(getIntent().getExtras().getString(
					"currentContainer"));
			actLocation.setText(getIntent().getExtras().getString(
					"currentLocation"));
		}
	}
		
	private void fillCompletions(){
		//set this object as adapter for all AutoCompleteTextView's present
		for(int i = 0; i < VIEW_IDS.length; i++ ){
			int id = VIEW_IDS[i];
			View v = findViewById(id);
			if (v instanceof AutoCompleteTextView){
				// For i = 1, for example, actObjectType gets the list stored under
				// CSVContract.COLUMNS[1]; an absent list gives an empty adapter.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, getExtras(CSVContract.COLUMNS[i]));
				((AutoCompleteTextView) v).setAdapter(adapter);
			}
		}
	}
	
	private ArrayList<String> getExtras(String objectName){
		Bundle extras = getIntent().getExtras();
		// Never returns null: missing extras or a missing key both give an empty list, so the
		// adapters and the contains check in idAlreadyPresent can use the result directly.
		extras = extras == null?new Bundle():extras;
		ArrayList<String> list = extras.getStringArrayList(objectName);
		list = list==null?new ArrayList<String>():list;
		return list;		
	}
		
	@Override
	public void onBackPressed() {
	    btCancel_clicked(null);
	    super.onBackPressed();
	}

    public void btSave_clicked(View view) {
    	// Checks run in order: object type, location, ID 1, ID 2. The first failure shows one
    	// dialog and returns without setting a result, so the activity stays open.
    	AutoCompleteTextView actContainer = (AutoCompleteTextView) findViewById(R.id.actObjectType);
    	AutoCompleteTextView actLabel = (AutoCompleteTextView) findViewById(R.id.actLabel);
    	AutoCompleteTextView actLocation = (AutoCompleteTextView) findViewById(R.id.actLocation);
    	//both of these two strings are necessary for an entry to be made at all
    	if (leftEmpty(actContainer)) {
        	//deny saving since the object type field is empty
			reportLeftEmpty(R.string.header_object_type);
			return;
		}
    	if (leftEmpty(actLocation)) {
        	//deny saving since the location field is empty
			reportLeftEmpty(R.string.header_location);
			return;			
    	}
		EditText etID1 = (EditText) findViewById(R.id.etID1);
		EditText etID2 = (EditText) findViewById(R.id.etID2);
		//the IDs need to be unique
		if (idAlreadyPresent(etID1,"ids1")){
    		reportIDAlreadyPresent(etID1);
    		return;
		}
		if (idAlreadyPresent(etID2,"ids2")){
    		reportIDAlreadyPresent(etID2);
    		return;
		}
		AutoCompleteTextView actUser = (AutoCompleteTextView) findViewById(R.id.actUser);
		EditText etNote = (EditText) findViewById(R.id.etNote);
		Intent resultIntent = new Intent();
		// Both branches send the same field extras; only "action" and, for edits, "idToEdit"
		// differ.
		if (sMode.equals("new")) {
			resultIntent.putExtra("action", "save");
			resultIntent.putExtra("object_type", getSanitizedString(actContainer));
			resultIntent.putExtra("label", getSanitizedString(actLabel));
			resultIntent.putExtra("location", getSanitizedString(actLocation));
			resultIntent.putExtra("id1", getSanitizedString(etID1));
			resultIntent.putExtra("id2", getSanitizedString(etID2));
			resultIntent.putExtra("user", getSanitizedString(actUser));
			resultIntent.putExtra("note", getSanitizedString(etNote));			
		} else {
			resultIntent.putExtra("action", "edit");
			// getInt gives 0 when "idToEdit" was not passed.
			resultIntent.putExtra("idToEdit", getIntent().getExtras().getInt("idToEdit"));	
			resultIntent.putExtra("object_type", getSanitizedString(actContainer));
			resultIntent.putExtra("label", getSanitizedString(actLabel));
			resultIntent.putExtra("location", getSanitizedString(actLocation));
			resultIntent.putExtra("id1", getSanitizedString(etID1));
			resultIntent.putExtra("id2", getSanitizedString(etID2));
			resultIntent.putExtra("user", getSanitizedString(actUser));
			resultIntent.putExtra("note", getSanitizedString(etNote));
		}
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	private boolean leftEmpty(AutoCompleteTextView field) {
		// The text is not trimmed, so a field holding only spaces counts as filled.
		return	field
				.getText().toString().isEmpty();
	}
		
	private void reportLeftEmpty(int stringID) {
		String twName = getResources().getString(stringID);
		contextDialog.showMessage(
				getResources().getString(R.string.emptyStringHeader),
				getResources().getString(R.string.emptyEditBox) + twName);
	}

	private void reportIDAlreadyPresent(EditText etID) {
		contextDialog.showMessage(
				getResources().getString(R.string.emptyStringHeader),
				getResources().getString(R.string.idPresent) + etID.getText().toString());
	}

	private boolean idAlreadyPresent(EditText etID, String extrasObjectName) {
		String sanitized = getSanitizedString(etID);
		// An empty ID never counts as a duplicate, so blank IDs may repeat. The comparison uses
		// the text with ";" stripped, against the "ids1" or "ids2" list, which only a new item
		// gets: an edited item keeps its own IDs.
		return !sanitized.isEmpty()?getExtras(extrasObjectName).contains(sanitized):false;
	}

	//strips the CSV separator from the entered text
	private String getSanitizedString(EditText field) {
		// replaceAll takes a regular expression, but ";" has no special meaning there; e.g.
		// "A;12;" becomes "A12".
		return field
				.getText().toString().replaceAll(";", "");
	}
	
    public void btCancel_clicked(View view) {
		// Uses RESULT_OK too, so the caller tells cancel from save only by the "action" extra.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("action",
				"cancel");
		setResult(RESULT_OK, resultIntent);
		finish();
	}

}
