/*
 * Lets the user pick a container, one of its locations, and whether locations are active, using
 * two linked spinners. The caller passes a map from container to its set of locations in
 * "itemsList", plus "currentContainer", "currentLocation" and "active". onCreate fills the
 * container spinner from the map keys, and each container selection refills the location spinner
 * from that container's set. Save returns the chosen pair and the active flag with action "save".
 * Cancel and Back return only action "cancel", both under RESULT_OK, so the caller must read
 * "action".
 */
package cz.bratevo.auditpro.inventory2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AuditProInventoryLocations extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

	private static final int READ_REQUEST_CODE = 42;

	//this will be a hashmap of item name and associated HashSet
	private HashMap<String,HashSet<String>> objectTypeCompletions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    getSupportActionBar().setSubtitle(getResources().getString(R.string.menu_location_title));
	    setContentView(R.layout.locations);
	    objectTypeCompletions = (HashMap<String,HashSet<String>>)getIntent().getExtras().getSerializable("itemsList");
		Spinner spObjectTypes = (Spinner) findViewById(R.id.spObjectTypes);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getContainers());
		spObjectTypes.setAdapter(adapter);
		// getPosition returns -1 when the passed container is not among the keys.
		int spinnerPosition = adapter.getPosition(getIntent().getExtras().getString("currentContainer"));
		spObjectTypes.setSelection(spinnerPosition);
		// The listener is attached after the initial selection; onItemSelected then fills the
		// location spinner for whichever container is shown.
		spObjectTypes.setOnItemSelectedListener(this);
		CheckBox chActive = (CheckBox) findViewById(R.id.chUseLocations);
		chActive.setChecked(getIntent().getExtras().getBoolean(
				"active"));
	}

	@Override
	public void onBackPressed() {
	    // Sets the "cancel" result before the default back handling finishes the activity.
	    btCancel_clicked(null);
	    super.onBackPressed();
	}
	
	/**
	 * Key order follows the HashMap, so the spinner entries are not sorted.
	 */
	private String[] getContainers(){
		Set<String> strings = objectTypeCompletions.keySet();
		String[] result = new String[strings.size()];
		return strings.toArray(result);
	}
	
	private String[] getLocations(String container){
		HashSet<String> locations = objectTypeCompletions.get(container);
		String[] result = new String[locations.size()];
		return locations.toArray(result);
	}
	
    public void btSave_clicked(View view) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("action", "save");

		String sObjectType = "";
		String sLocation = "";
		try {
			Spinner spObjectTypes = (Spinner) findViewById(R.id.spObjectTypes);
			sObjectType = spObjectTypes.getSelectedItem().toString();
			Spinner spLocations = (Spinner) findViewById(R.id.spLocations);
			// If either spinner has no selected item, getSelectedItem() returns null and
			// toString() throws; the catch leaves that string as "", so the active flag below is
			// forced to false.
			sLocation = spLocations.getSelectedItem().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		CheckBox chActive = (CheckBox) findViewById(R.id.chUseLocations);
		//the box stays the user's choice, but either of the two strings empty deactivates locations
		chActive.setChecked(chActive.isChecked() && !sObjectType.isEmpty() && !sLocation.isEmpty());
		resultIntent.putExtra("active", chActive.isChecked());
		resultIntent.putExtra("sObjectType", sObjectType);
		resultIntent.putExtra("sLocation", sLocation);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

    public void btCancel_clicked(View view) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("action",
				"cancel");
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		Spinner spLocations = (Spinner) findViewById(R.id.spLocations);
		Spinner spObjectTypes = (Spinner) findViewById(R.id.spObjectTypes);
		String sObjectType = spObjectTypes.getSelectedItem().toString();
		//there is strong assumption here that the list of locations is not empty
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	       android.R.layout.simple_spinner_item, getLocations(sObjectType));
	    spLocations.setAdapter(adapter);
		// Tries to reselect the location passed in; on every container change the same
		// "currentLocation" is looked up in the new list.
		int spinnerPosition = adapter.getPosition(getIntent().getExtras().getString("currentLocation"));
		spLocations.setSelection(spinnerPosition);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		//nothing happens
	}
}
