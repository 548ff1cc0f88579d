/*
 * Shows a static about screen: onCreate inflates the layout and init applies the shared
 * DataService typefaces to the title and message text, while backClick only closes the activity.
 */
package com.melrevio.mac30driver;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class About extends AppCompatActivity {
	public ListView list;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		init();
	}

	public void backClick(View v) {
		finish();
	}

	private void init() {
		TextView v2 = this.findViewById(R.id.titleT);
		v2.setTypeface(DataService.Titr);

		((TextView) this.findViewById(R.id.msgT)).setTypeface(DataService.Yekan);
	}
}
