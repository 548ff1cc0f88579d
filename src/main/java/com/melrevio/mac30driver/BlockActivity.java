/*
 * Lets the driver report a passenger for blocking, with a free-text description. sendClick reads
 * the text and asks for confirmation, and only a positive answer (which == 1) runs upBlock.
 * upBlock posts to the server on a background executor, then reports the outcome on the UI thread
 * and closes the screen once the server accepts the request. isInside, set in onResume and cleared
 * in onPause, decides whether an error is shown as a dialog or as a toast.
 */
package com.melrevio.mac30driver;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlockActivity extends AppCompatActivity {
	EditText desE;
	AlertDialog progDialog;
	boolean isInside = false;
	String des;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_block);

		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		isInside = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isInside = false;
	}

	public void sendClick(View v) {
		// The text is kept in a field so that the background task in upBlock sends the value
		// captured at click time.
		des = desE.getText().toString().trim();

		DataService.showAlert(this, "بلاک کردن مسافر",
				"مطمئن به بلاک کردن مسافر هستيد؟", "بله", "خير", 0,
				which -> {
					if (which == 1)
						upBlock();
				});
	}

	public void endClick(View v) {
		finish();
	}

	public void backClick(View v) {
		finish();
	}

	private void init() {
		TextView tv1 = this.findViewById(R.id.titleT);
		tv1.setTypeface(DataService.Titr);
		tv1 = this.findViewById(R.id.endB);
		tv1.setTypeface(DataService.Titr);
		tv1 = this.findViewById(R.id.endCuB);
		tv1.setTypeface(DataService.Titr);

		desE = this.findViewById(R.id.desE);

		tv1 = this.findViewById(R.id.msgT);
		tv1.setTypeface(DataService.Titr);

		progDialog = DataService.getProcessBox(this, true);
	}

	protected void upBlock() {
		// noNotify stays true while the request runs and is reset on the UI thread before the
		// reply is handled.
		DataService.noNotify = true;
		progDialog.show();
		final ExecutorService service = Executors.newSingleThreadExecutor();
		service.execute(() -> {
			// Starts empty, so a post whose exception is swallowed falls into the length < 3 error
			// branch below.
			String resData = "";
			try {
				// Sends the idS, cuID and canceledCallID values from DataService with the
				// description, which goes through setInputPostParam and is then URL-encoded as
				// UTF-8.
				resData = DataService.post(
						"block",
						"id=" + DataService.idS + "&cu=" + DataService.cuID
								+ "&cid="
								+ DataService.canceledCallID
								+ "&des="
								+ URLEncoder.encode(DataService.setInputPostParam(des), "UTF-8"));
			} catch (Exception e) {
			}

			final String finalResData = resData;

			runOnUiThread(() -> {
				DataService.noNotify = false;
				if (progDialog != null)
					progDialog.dismiss();

				try {
					// A reply shorter than 3 characters or containing "false" counts as a server
					// error. For example, the empty string from a failed post has length 0.
					if (finalResData.length() < 3
							|| finalResData.contains("false")) {
						// خطا در سرور
						if (!isInside)
							Toast.makeText(BlockActivity.this,
									BlockActivity.this.getString(R.string.serverErrFull),
									Toast.LENGTH_LONG).show();
						else
							DataService.showAlert(BlockActivity.this, BlockActivity.this.getString(R.string.serverErr),
									BlockActivity.this.getString(R.string.serverErrFull),
									BlockActivity.this.getString(R.string.ok), "", 0,
									null);
					} else {
						// Any other reply is accepted. A reply containing "more" gets a toast
						// saying no further blocks are possible today, and every accepted reply
						// closes the screen.
						if(finalResData.contains("more")) {
							Toast.makeText(
									BlockActivity.this,
									"امروز تعدادی زيادی مسافر بلاک کرده ايد. امکان بلاک کردن بيشتر وجود ندارد",
									Toast.LENGTH_LONG).show();
							finish();
						}
						else {
							Toast.makeText(
									BlockActivity.this,
									"مسافر در سرور بلاک شد و توسط مديريت بررسی خواهد شد",
									Toast.LENGTH_LONG).show();
							finish();
						}
					}
				} catch (Exception e) {
				}
			});


			// Shuts down the single-thread executor from inside its own task. The running task
			// still finishes, so each call uses a fresh executor.
			service.shutdown();
		});
	}
}
