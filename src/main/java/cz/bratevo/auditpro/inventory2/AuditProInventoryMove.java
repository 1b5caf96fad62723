/*
 * Shows a blurred-background prompt asking whether a scanned item should move to a new location,
 * with its title and text taken from the "title" and "text" extras. Move returns the passed
 * "barcode" with "newlocation" as "location" and "move" set to "move". Leave, and Back, return the
 * barcode with "location" and "move" both "old".
 */
package cz.bratevo.auditpro.inventory2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class AuditProInventoryMove extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.moveitem);

		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
						WindowManager.LayoutParams.FLAG_BLUR_BEHIND );
		try {
			String s = getIntent().getExtras().getString(
					"title");
			// A missing title makes s null and s.length() throw; the catch keeps the default
			// title, as the next catch does for a missing text.
			if (s.length() > 0)
				this.setTitle(s);
		} catch (Exception e) {
		}
		try {
			TextView tw = (TextView) findViewById(R.id.twMove);
			tw.setText(getIntent().getExtras().getString(
					"text"));
		} catch (Exception e) {
		}

	}

	@Override
	public void onBackPressed() {
	    btLeave_clicked(null);
	    super.onBackPressed();
	}

	public void btMove_clicked(View view) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("barcode", getIntent()
				.getExtras().getString("barcode"));
		resultIntent.putExtra("location",
				getIntent().getExtras().getString(
						"newlocation"));
		resultIntent.putExtra("move",
				"move");
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	public void btLeave_clicked(View view) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("barcode", getIntent()
				.getExtras().getString("barcode"));
		resultIntent.putExtra("location",
				"old");
		resultIntent.putExtra("move",
				"old");
		setResult(RESULT_OK, resultIntent);
		finish();
	}
}
