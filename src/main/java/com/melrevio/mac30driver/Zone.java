/*
 * Shows the driver's current turn status and a list of stations fetched from the server, and lets
 * the driver join a station or leave the current turn. On creation and on refresh, loadTurn posts
 * a "turn" request on a background thread, cuts the JSON object out of the reply, writes a status
 * line into balanceT and hands the "List" array to showList. showList rebuilds nList and sets up
 * the click handlers. A confirmed click calls enterTask, which posts a "zone" request and turns
 * the reply into either a toast and finish or an alert. The fields zoneList, InTurn and pos are
 * shared by the list callbacks and the adapter, and all of them are written on the UI thread.
 */
package com.melrevio.mac30driver;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zone extends AppCompatActivity {
    public ListView listView;
    TextView balanceT;
    /**
     * The last "List" array from the turn reply; each entry is read for Name, ID and cnt. It is
     * null until the first showList call, and the adapter and listeners that read it are only set
     * inside that call, after it is assigned.
     */
    JSONArray zoneList;
    /**
     * Index into zoneList for the row last clicked or long-clicked, or -1 for the leave row. The
     * confirm callback reads this field when the answer arrives, not when the row was tapped.
     */
    int pos;
    /**
     * Built once in init and reused. Each request shows it, and it is dismissed on the UI thread
     * when that request's reply is handled.
     */
    AlertDialog progDialog;
    /**
     * When true, list row 0 is the extra leave entry, so list row i maps to zoneList index i - 1.
     */
    public boolean InTurn = false;
    /**
     * Backs the adapter. showList clears and refills it, keeping it the same size as zoneList plus
     * the optional leave row.
     */
    ArrayList<String> nList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init must run before balanceT is touched because it assigns the view fields. loadTurn
        // needs progDialog, which init also creates.
        super.onCreate(savedInstanceState);
        allowOnLockScreen();
        setContentView(R.layout.activity_zone);
        this.init();
        balanceT.setVisibility(View.VISIBLE);
        // This status text stays in place until loadTurn's reply overwrites it. refreshClick sets
        // the same text again.
        balanceT.setText("\u0646\u0648\u0628\u062a : \u0628\u0631\u0631\u0633\u06cc \u0633\u0631\u0648\u0631...");

        loadTurn();
    }

    /**
     * From API 27 the activity methods and KeyguardManager replace the deprecated window flags;
     * the flags are used only on older versions. Passing null to requestDismissKeyguard means no
     * callback reports whether dismissal succeeded.
     */
    private void allowOnLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            km.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    public void backClick(View v) {
        this.finish();
    }

    /**
     * The toast shows at once, before any reply, because loadTurn only queues background work and
     * returns.
     */
    public void refreshClick(View v) {
        balanceT.setText("\u0646\u0648\u0628\u062a : \u0628\u0631\u0631\u0633\u06cc \u0633\u0631\u0648\u0631...");
        // A RejectedExecutionException thrown while scheduling is swallowed, so the toast still
        // shows.
        try {
            this.loadTurn();
        } catch (RejectedExecutionException ignored) {
        }
        Toast.makeText(this, "\u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc \u0645\u062c\u062f\u062f \u0627\u0646\u062c\u0627\u0645 \u0634\u062f", Toast.LENGTH_SHORT).show();
    }

    /**
     * Must run before any other method uses listView, balanceT or progDialog. Every text view here
     * takes the shared DataService.Titr typeface.
     */
    private void init() {
        listView = findViewById(R.id.list);
        balanceT = findViewById(R.id.balanceT);
        balanceT.setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        ((Button) findViewById(R.id.turnListB)).setTypeface(DataService.Titr);
        progDialog = DataService.getProcessBox(this, true);
    }

    /**
     * zone 0 asks the server to leave the turn; any other value is a station ID from zoneList.
     */
    protected void enterTask(final int zone) {
        // noNotify stays true from here until the reply is handled on the UI thread, where it is
        // reset before any branch runs.
        DataService.noNotify = true;
        progDialog.show();

        // Each call makes its own single-thread executor. The task calls shutdown after queuing
        // the UI work, so the thread ends once this task returns.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            //Background work here
            String result = "";
            // Any exception leaves result as the empty string. That matches none of the markers,
            // so it ends in the generic server error alert.
            try {
                // The form body carries the driver id, the zone (0 to leave) and the lat and lng
                // values held in DataService.
                result = DataService.post("zone", "id=" + DataService.idS + "&z=" + zone + "&x=" + DataService.lat + "&y=" + DataService.lng);
            } catch (Exception ignored) {
            }
            final String rz = result;
            runOnUiThread(() -> {
                //UI Thread work here
                DataService.noNotify = false;
                if (progDialog != null) progDialog.dismiss();
                // Markers are tested with contains in this order, so the first match wins. For
                // example, a reply holding both "true" and "nocredit" counts as success.
                if (rz.contains("true")) {
                    this.finish();
                    if (zone == 0)
                        Toast.makeText(this, "\u062e\u0631\u0648\u062c \u0627\u0632 \u0646\u0648\u0628\u062a \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f", Toast.LENGTH_LONG).show();
                    else {
                        Toast.makeText(this, "\u062f\u0631 \u0646\u0648\u0628\u062a \u0627\u064a\u0633\u062a\u06af\u0627\u0647 \u0642\u0631\u0627\u0631 \u06af\u0631\u0641\u062a\u064a\u062f", Toast.LENGTH_LONG).show();
                        // The voice flag is set only for a join, not a leave, and only when voiceB
                        // is non-empty.
                        if (!DataService.voiceB.isEmpty()) DataService.playVoice = 2;
                    }
                } else if (rz.contains("norenge")) {
                    DataService.showAlert(this, "\u062e\u0627\u0631\u062c \u0627\u0632 \u0645\u062d\u062f\u0648\u062f\u0647",
                            "\u0634\u0645\u0627 \u062e\u0627\u0631\u062c \u0627\u0632 \u0645\u062d\u062f\u0648\u062f\u0647 \u0627\u064a\u0633\u062a\u06af\u0627\u0647 \u0647\u0633\u062a\u064a\u062f. \u0648\u0631\u0648\u062f \u0628\u0647 \u0627\u064a\u0633\u062a\u06af\u0627\u0647 \u0627\u0632 \u0637\u0631\u0641 \u0633\u0631\u0648\u0631 \u0631\u062f \u0634\u062f",
                            getString(R.string.ok), "", 0, null);
                } else if (rz.contains("nosvr")) {
                    // substring(6) keeps everything after the first six characters and inserts it
                    // into the message; for example, a reply of "nosvr:15" gives "15".
                    DataService.showAlert(this, "\u0631\u062f \u0633\u0631\u0648\u06cc\u0633",
                            "\u0628\u0647 \u062f\u0644\u06cc\u0644 \u0631\u062f \u0645\u06a9\u0631\u0631 \u0633\u0631\u0648\u06cc\u0633 \u0628\u0647 \u0645\u062f\u062a " + rz.substring(6) + " \u062f\u0642\u06cc\u0642\u0647 \u0627\u0645\u06a9\u0627\u0646 \u0648\u0631\u0648\u062f \u0628\u0647 \u0627\u06cc\u0633\u062a\u06af\u0627\u0647 \u0631\u0627 \u0646\u062f\u0627\u0631\u06cc\u062f. \u062f\u0631 \u0627\u06cc\u0646 \u0645\u062f\u062a \u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0627\u0632 \u0633\u0641\u0631\u0647\u0627\u06cc \u0622\u0632\u0627\u062f \u062a\u0627\u06cc\u06cc\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f.",
                            getString(R.string.ok), "", 0, null);
                } else if (rz.contains("nocredit")) {
                    DataService.showAlert(this, "\u0627\u0639\u062a\u0628\u0627\u0631 \u067e\u0627\u064a\u064a\u0646",
                            "\u0627\u0639\u062a\u0628\u0627\u0631 \u0634\u0645\u0627 \u067e\u0627\u064a\u064a\u0646 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u0646\u0633\u0628\u062a \u0628\u0647 \u0634\u0627\u0631\u0698 \u062d\u0633\u0627\u0628 \u062e\u0648\u062f \u0627\u0642\u062f\u0627\u0645 \u06a9\u0646\u064a\u062f",
                            getString(R.string.ok), "", 0, null);
                } else if (rz.contains("inservice")) {
                    DataService.showAlert(this, "\u062f\u0631 \u062d\u0627\u0644 \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc",
                            "\u0634\u0645\u0627 \u062f\u0627\u0631\u0627\u06cc \u0633\u0631\u0648\u064a\u0633 \u0627\u062a\u0645\u0627\u0645 \u0646\u064a\u0627\u0641\u062a\u0647 \u0647\u0633\u062a\u064a\u062f. \u062f\u0631 \u062d\u0627\u0644\u062a \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u0646\u0645\u06cc \u062a\u0648\u0627\u0646\u064a\u062f \u0648\u0627\u0631\u062f \u0646\u0648\u0628\u062a \u0627\u064a\u0633\u062a\u06af\u0627\u0647 \u0634\u0648\u064a\u062f",
                            getString(R.string.ok), "", 0, null);
                } else if (rz.contains("outofservice")) {
                    DataService.showAlert(this, "\u0627\u0639\u062a\u0628\u0627\u0631 \u067e\u0627\u06cc\u06cc\u0646/\u0645\u0631\u062e\u0635\u06cc",
                            "\u0634\u0645\u0627 \u062e\u0627\u0631\u062c \u0627\u0632 \u0633\u0631\u0648\u06cc\u0633 \u0647\u0633\u062a\u06cc\u062f \u0634\u0627\u06cc\u062f \u0628\u0647 \u062f\u0644\u06cc\u0644 \u0627\u0639\u062a\u0628\u0627\u0631 \u067e\u0627\u06cc\u06cc\u0646 (\u0628\u062f\u0647\u06cc) \u0648 \u06cc\u0627 \u0645\u0631\u062e\u0635\u06cc \u0633\u0627\u0639\u062a\u06cc. \u0628\u0631\u0627\u06cc \u0648\u0631\u0648\u062f \u0628\u0647 \u0627\u064a\u0633\u062a\u06af\u0627\u0647 \u0628\u0627\u064a\u062f \u062f\u0631 \u062d\u0627\u0644\u062a \u0622\u0645\u0627\u062f\u0647 \u0633\u0631\u0648\u064a\u0633 \u0628\u0627\u0634\u064a\u062f",
                            getString(R.string.ok), "", 0, null);
                } else {
                    // Any reply with no known marker lands here, including the empty result left
                    // by a failed post.
                    DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull),
                            getString(R.string.ok), "", 0, null);
                }
            });
            executor.shutdown();
        });
    }

    public void turnListClick(View v) {
        startActivity(new Intent(this, TurnList.class));
    }

    /**
     * Each call replaces zoneList, the InTurn mode and nList, then installs a new adapter and new
     * listeners. loadTurn passes inTurn as res >= 0.
     */
    public void showList(JSONArray ll, boolean inTurn) {
        zoneList = ll;
        this.InTurn = inTurn;
        // Clearing first keeps nList in step with the new zoneList when a refresh calls this
        // again.
        nList.clear();

        if (inTurn) {
            // The leave row is added before any station names, and this is what creates the i - 1
            // mapping used by the click handlers and the adapter.
            nList.add("\u062e\u0631\u0648\u062c \u0627\u0632 \u0646\u0648\u0628\u062a");
            // The turn-list button is visible only when the driver is in a turn and see_turns is
            // set.
            if (DataService.see_turns) findViewById(R.id.turnListB).setVisibility(View.VISIBLE);
            else findViewById(R.id.turnListB).setVisibility(View.GONE);
        } else {
            findViewById(R.id.turnListB).setVisibility(View.GONE);
        }
        for (int i = 0; i < zoneList.length(); i++) {
            try {
                JSONObject jt = zoneList.getJSONObject(i);
                // A bad entry still adds a "-" row, so list rows stay aligned with zoneList
                // indices.
                nList.add(jt.getString("Name"));
            } catch (JSONException e) {
                nList.add("-");
            }
        }
        // The adapter and listeners are set only when there is at least one row.
        if (!nList.isEmpty()) {
            listView.setAdapter(new IconicAdapter());
            listView.setOnItemClickListener((adapterView, view, i, l) -> {
                // When in a turn, row 0 is the "leave turn" entry
                if (InTurn)
                    pos = i - 1;
                else
                    pos = i;
                String t, q;
                // pos can only be -1 when InTurn is true and row 0 was tapped.
                if (pos == -1) {
                    t = "\u062e\u0631\u0648\u062c \u0627\u0632 \u0646\u0648\u0628\u062a";
                    q = "\u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u062e\u0631\u0648\u062c \u0627\u0632 \u0646\u0648\u0628\u062a \u0627\u064a\u0633\u062a\u06af\u0627\u0647 \u0647\u0633\u062a\u064a\u062f\u061f";
                } else {
                    t = "\u0648\u0631\u0648\u062f \u0628\u0647 \u0646\u0648\u0628\u062a \u0627\u064a\u0633\u062a\u06af\u0627\u0647";
                    // This reads nList with the list row i, not pos, because nList already holds
                    // the leave row at index 0.
                    q = "\u0627\u064a\u0633\u062a\u06af\u0627\u0647 " + nList.get(i) + " \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647 \u0627\u0633\u062a. \u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0648\u0631\u0648\u062f \u0628\u0647 \u0627\u064a\u0646 \u0627\u064a\u0633\u062a\u06af\u0627\u0647 \u0647\u0633\u062a\u064a\u062f\u061f";
                }
                // When noturnout is set, tapping the leave row only shows an information alert and
                // never calls enterTask.
                if (pos == -1 && DataService.noturnout) {
                    DataService.showAlert(this, t, "\u0642\u0627\u0628\u0644\u064a\u062a \u062e\u0631\u0648\u062c \u0627\u0632 \u0646\u0648\u0628\u062a \u062a\u0648\u0633\u0637 \u0645\u062f\u064a\u0631\u064a\u062a \u063a\u064a\u0631\u0641\u0639\u0627\u0644 \u0634\u062f\u0647 \u0627\u0633\u062a. \u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c \u0627\u0632 \u0646\u0648\u0628\u062a \u0628\u0627 \u0645\u0631\u06a9\u0632 \u062a\u0645\u0627\u0633 \u0628\u06af\u064a\u0631\u064a\u062f", "\u0628\u0644\u0647", "", 0, null);
                } else {
                    // Only an answer of 1 from showAlert leads to enterTask. Other answers, or an
                    // exception while reading the entry, do nothing.
                    DataService.showAlert(this, t, q, "\u0628\u0644\u0647", "\u062e\u064a\u0631", 0, m -> {
                        if (m == 1) {
                            try {
                                // zone stays 0 for the leave row, and enterTask treats 0 as leave.
                                // Otherwise it is the entry's ID. For example, row 3 while InTurn
                                // gives pos 2, which reads zoneList[2].ID.
                                int zone = 0;
                                if (pos >= 0) {
                                    JSONObject jt = zoneList.getJSONObject(pos);
                                    zone = jt.getInt("ID");
                                }
                                enterTask(zone);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            });
            // Long-click reports are wired only when SHOW_ZONE_SVRS is set. A long click on the
            // leave row (pos -1) opens nothing.
            if (DataService.SHOW_ZONE_SVRS)
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long id) {
                        try {
                            if (InTurn)
                                pos = i - 1;
                            else
                                pos = i;

                            if (pos >= 0) {
                                //Show zone report
                                Bundle bundle = new Bundle();
                                // The report activity receives the station's ID and Name under the
                                // extras "zone" and "zone_name".
                                bundle.putInt("zone", zoneList.getJSONObject(pos).getInt("ID"));
                                bundle.putString("zone_name", zoneList.getJSONObject(pos).getString("Name"));

                                Intent intent = new Intent(Zone.this, ServiceZoneReportActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                        }
                        // The long click is consumed, so no item click (the join question) follows.
                        return true;
                    }
                });
        }
    }

    protected void loadTurn() {
        // noNotify and progDialog follow the same pattern as in enterTask: both are set here and
        // undone at the start of the UI callback.
        DataService.noNotify = true;
        progDialog.show();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            //Background work here
            String rz = DataService.post("turn", "id=" + DataService.idS);
            runOnUiThread(() -> {
                //UI Thread work here
                DataService.noNotify = false;
                if (progDialog != null) progDialog.dismiss();
                // A reply shorter than four characters, or one missing either brace, counts as a
                // server problem. The status shows the error text and the list is left untouched.
                if (rz.length() < 4 || !rz.contains("{") || !rz.contains("}")) {
                    balanceT.setText("\u0627\u0634\u06a9\u0627\u0644 \u062f\u0631 \u0633\u0631\u0648\u0631-\u0645\u062c\u062f\u062f \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f");
                    return;
                }
                // Takes the text from the first "{" through the last "}" and drops anything around
                // it. For example, 'ok{"res":2}\n' becomes '{"res":2}'.
                String json = rz.substring(rz.indexOf("{"), rz.lastIndexOf("}") + 1);
                JSONObject jo;
                // Any parse failure, such as a missing res or name, stops here with the status
                // text as already set and the list unchanged.
                try {
                    jo = new JSONObject(json);
                    // A res of -1 means not in a turn and 0 means a server error. Any other value
                    // is shown as the turn number next to the station name.
                    int t = jo.getInt("res");
                    if (t == -1) balanceT.setText("\u062f\u0631 \u0646\u0648\u0628\u062a \u0646\u064a\u0633\u062a\u064a\u062f");
                    else if (t == 0) balanceT.setText("\u0627\u0634\u06a9\u0627\u0644 \u062f\u0631 \u0633\u0631\u0648\u0631-\u0645\u062c\u062f\u062f \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f");
                    else {
                        String text = "\u0646\u0648\u0628\u062a : \u0627\u064a\u0633\u062a\u06af\u0627\u0647 " + jo.getString("name") + "  \u0646\u0648\u0628\u062a " + t;
                        // pre and next are appended only when longer than one character, so empty
                        // or single-character values are skipped.
                        if (jo.has("pre") && jo.getString("pre").length() > 1)
                            text += "\n \n  \u0642\u0628\u0644\u06cc: " + jo.getString("pre");
                        if (jo.has("next") && jo.getString("next").length() > 1)
                            text += "\n \n  \u0628\u0639\u062f\u06cc: " + jo.getString("next");
                        balanceT.setText(text);
                    }
                    // The list is refreshed only when the reply has a List. Because t >= 0 is
                    // passed, res 0 also puts the list in InTurn mode with the leave row.
                    if (jo.has("List"))
                        showList(jo.getJSONArray("List"), t >= 0);
                } catch (Exception e) {
                }
            });
            executor.shutdown();
        });
    }

    /**
     * Reuses nList as the backing list, so the row count always equals nList's size, while the
     * text shown comes from zoneList with the same one-row shift as the click handlers.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter() {
            super(Zone.this, R.layout.row_zone, R.id.nameT, nList);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // The base adapter has already put the nList text into nameT. The code below
            // overwrites it from zoneList.
            View row = super.getView(position, convertView, parent);
            TextView nn = row.findViewById(R.id.nameT);
            JSONObject jo;
            // Any exception from a bad entry is swallowed, so nameT and cntT keep whatever text
            // they already held and the row is still returned.
            try {
                // Row 0 in a turn has no zoneList entry, so jo stays null. The position == 0 checks
                // below keep it from being read.
                if (InTurn) {
                    if (position > 0)
                        jo = zoneList.getJSONObject(position - 1);
                    else
                        jo = null;
                } else
                    jo = zoneList.getJSONObject(position);
                if (InTurn && position == 0)
                    nn.setText("\u062e\u0631\u0648\u062c \u0627\u0632 \u0646\u0648\u0628\u062a");
                else
                    nn.setText(jo.getString("Name"));
                nn.setTypeface(DataService.Titr);

                // cntT shows the entry's cnt as a number, or "-" for the leave row.
                nn = row.findViewById(R.id.cntT);
                nn.setTypeface(DataService.Titr);
                if (InTurn && position == 0)
                    nn.setText("-");
                else
                    nn.setText(String.valueOf(jo.getInt("cnt")));
            } catch (Exception ignored) {
            }

            return row;
        }
    }
}
