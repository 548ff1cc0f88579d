/*
 * Shows the chat messages from the server and lets the driver post a new one. onCreate registers
 * the activity in DataService.chatActivity (cleared in onDestroy), takes an optional "id" extra as
 * goID and calls loadReport. loadReport and sendMsg both post to the "chat" endpoint on a
 * background executor and pass the reply's "chat" array to showList on the UI thread. showList
 * keeps the array in msgList, fills nList with driver names for IconicAdapter, scrolls the list,
 * and stores the last message id in settings and in DataService.
 */
package com.melrevio.mac30driver;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {
	public boolean isInside = false;
	public ListView list;
	EditText msgE;
	ArrayList<String> nList = new ArrayList<>();
	AlertDialog progDialog;
	/**
	 * Holds a message id from the intent until showList turns it into a row position, and is reset
	 * to 0 after each showList.
	 */
	int goID = 0;
	JSONArray msgList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		DataService.chatActivity = this;

		init();

		if (getIntent().hasExtra("id"))
			goID = getIntent().getIntExtra("id", 0);

		loadReport();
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		DataService.chatActivity = null;
	}

	public void backClick(View v) {
		finish();
	}

	public void sendClick(View v) {
		String s = msgE.getText().toString().trim();

		// Text shorter than 3 characters after trimming, such as "ok", gets an alert and nothing
		// is sent.
		if (s.length() < 3) {

			DataService.showAlert(this, "متن ناقص", "متن پیام وارد نشده است",
					getString(R.string.ok), "", 0,
					null);
			return;
		}

		sendMsg(s);
	}

	private void init() {
		TextView v2 = this.findViewById(R.id.titleT);
		v2.setTypeface(DataService.Titr);

		msgE = this.findViewById(R.id.msgE);
		msgE.setTypeface(DataService.Titr);

		list = this.findViewById(R.id.list);

		progDialog = DataService.getProcessBox(this, true);
	}

	public void showList(JSONArray l) {
		msgList = l;
		nList.clear();

		for (int i = 0; i < msgList.length(); i++) {
			try {
				// When the wanted id is found, goID is replaced by the row index i. For example,
				// id 57 at index 4 makes goID 4.
				if ((goID > 0) && (msgList.getJSONObject(i).getInt("id") == goID))
					goID = i;
				nList.add(msgList.getJSONObject(i).getString("drivername"));
			} catch (JSONException e) {
				// A row whose object or drivername cannot be read is added as "-", so nList keeps
				// the same length and order as msgList, which getView relies on.
				nList.add("-");
			}
		}

		// A new adapter is set even for no messages, so the list learns that nList changed.
		list.setAdapter(new IconicAdapter());
		if (!nList.isEmpty()) {
			if (goID > 0)
				list.setSelection(goID);
			else list.setSelection(msgList.length() - 1);
		}

		// Reset so that a later refresh scrolls to the newest message.
		goID = 0;

		// For an empty array, index -1 throws a JSONException that is ignored, so settings and
		// DataService.chatID keep their previous values.
		try {
			SharedPreferences.Editor editor = DataService.settings.edit();
			editor.putInt("chatid",
					msgList.getJSONObject(msgList.length() - 1).getInt("id"));
			editor.apply();
			DataService.chatID = msgList.getJSONObject(msgList.length() - 1).getInt("id");
			DataService.chatLastID = DataService.chatID;
		} catch (JSONException e) {
		}
	}

	protected void loadReport() {
		DataService.noNotify = true;
		progDialog.show();
		final ExecutorService service = Executors.newSingleThreadExecutor();
		service.execute(() -> {
			// typ=0 posts without a message, and the reply is read as the chat list.
			String resData = DataService.post("chat", "typ=0");
			this.runOnUiThread(() -> {
				DataService.noNotify = false;
				if (this.progDialog != null)
					this.progDialog.dismiss();

				// The reply must be at least 5 characters long and contain both braces. The JSON
				// is then cut from the first "{" to the last "}", so any text around it is
				// ignored.
				if ((resData.length() < 5) || (!resData.contains("{")) || (!resData.contains("}"))) {
					// خطا در سرور
					DataService.showAlert(ChatActivity.this, getString(R.string.serverErr),
							getString(R.string.serverErrFull),
							getString(R.string.ok), "", 0,
							null);
					return;
				}

				try {
					JSONObject res = new JSONObject(
							resData.substring(resData.indexOf("{"),
									resData.lastIndexOf("}") + 1));

					showList(res.getJSONArray("chat"));
				} catch (Exception e) {
					// خطا در سرور
					DataService.showAlert(ChatActivity.this, ChatActivity.this.getString(R.string.serverErr),
							ChatActivity.this.getString(R.string.serverErrFull),
							ChatActivity.this.getString(R.string.ok), "", 0,
							null);
				}
			});
			service.shutdown();
		});
	}

	protected void sendMsg(String s) {
		// The text goes through DataService.SetPrNumbers before it is URL-encoded and sent with
		// typ=2.
		final String msg = DataService.SetPrNumbers(s);
		DataService.noNotify = true;
		progDialog.show();
		final ExecutorService service = Executors.newSingleThreadExecutor();
		service.execute(() -> {
			// Stays empty if encoding throws, which then fails the length check below.
			String resData = "";
			try {
				resData = DataService.post("chat",
						"typ=2&msg=" + URLEncoder.encode(msg, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
			final String resD = resData;
			this.runOnUiThread(() -> {
				DataService.noNotify = false;
				if (this.progDialog != null)
					this.progDialog.dismiss();

				if ((resD.length() < 5) || (!resD.contains("{")) || (!resD.contains("}"))) {
					// خطا در سرور
					DataService.showAlert(ChatActivity.this, getString(R.string.serverErr),
							getString(R.string.serverErrFull),
							getString(R.string.ok), "", 0,
							null);
					return;
				}

				try {
					JSONObject res = new JSONObject(
							resD.substring(resD.indexOf("{"),
									resD.lastIndexOf("}") + 1));
					// A res of false is treated as an error. On success the reply carries the
					// updated chat array, and the input box is cleared only after that array has
					// been shown.
					if (!res.getBoolean("res")) {
						// خطا در سرور
						DataService.showAlert(ChatActivity.this, getString(R.string.serverErr),
								getString(R.string.serverErrFull),
								getString(R.string.ok), "", 0,
								null);
						return;
					}

					showList(res.getJSONArray("chat"));
					msgE.setText("");
				} catch (Exception e) {
					// خطا در سرور
					DataService.showAlert(ChatActivity.this, getString(R.string.serverErr),
							getString(R.string.serverErrFull),
							getString(R.string.ok), "", 0,
							null);
				}
			});
			service.shutdown();
		});
	}

	/**
	 * ArrayAdapter fills R.id.nameT from nList. getView then overwrites the name, time and message
	 * from msgList at the same position, so both lists must stay aligned.
	 */
	class IconicAdapter extends ArrayAdapter<String> {
		IconicAdapter() {
			super(ChatActivity.this, R.layout.row_chat, R.id.nameT, nList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			TextView v1 = row.findViewById(R.id.nameT);

			try {
				JSONObject o = msgList.getJSONObject(position);

				// A JSON null drivername shows a fixed placeholder. A missing key throws instead,
				// leaving the row with the text ArrayAdapter already set.
				if (o.isNull("drivername"))
					v1.setText("ناشناس");
				else
					v1.setText(o.getString("drivername").trim());

				v1.setTypeface(DataService.Titr);

				v1 = row.findViewById(R.id.timeT);
				v1.setTypeface(DataService.Yekan);
				v1.setText(o.getString("date") + "  " + o.getString("time"));

				v1 = row.findViewById(R.id.msgT);
				v1.setTypeface(DataService.Titr);
				v1.setText(o.getString("msg"));
			} catch (JSONException e) {
			}

			return row;
		}
	}
}
