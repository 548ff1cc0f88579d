/*
 * Fetches the user's support requests from the server and shows them as a list, or a message and
 * image when there are none to show. Each onResume calls loadReport, which posts "report_support"
 * on a background executor and returns to the UI thread with the reply; a res of 1 passes the "r"
 * array to showList. showList fills nList with one Date per entry and attaches IconicAdapter,
 * whose getView reads the whole JSON object at the same position from requestList. init must run
 * before loadReport, because it creates progDialog and finds the views that showList toggles.
 */
package com.melrevio.mac30driver;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportReportActivity extends AppCompatActivity {
    public ListView list;
    public ImageView im;
    TextView placesDes;
    /**
     * Backing list for IconicAdapter, with one string per requestList element so that adapter
     * positions index requestList directly.
     */
    ArrayList<String> nList = new ArrayList<String>();
    /**
     * Array last passed to showList; getView reads every row's fields from here by position.
     */
    JSONArray requestList;
    /**
     * Created in init and shown while each loadReport request is in flight.
     */
    AlertDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supportreport);
        init();
    }
    @Override
    public void onResume() {
        super.onResume();
        loadReport();
    }
    public void backClick(View view) {
        finish();
    }
    public void newSupportClick(View view) {
        Intent intent = new Intent(this, NewSupportActivity.class);
        startActivity(intent);
    }

    /**
     * Starts in the empty state, with message and image shown and the list hidden; showList
     * switches to the list once entries arrive.
     */
    private void init() {
        TextView T = findViewById(R.id.titleT);
        T.setTypeface(DataService.Titr);
        T = findViewById(R.id.newSupportb);
        T.setTypeface(DataService.Titr);
        placesDes = findViewById(R.id.msgT);
        im = findViewById(R.id.imaaI);
        list=findViewById(R.id.list);
        placesDes.setTypeface(DataService.Titr);
        placesDes.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        im.setVisibility(View.VISIBLE);
        progDialog=DataService.getProcessBox(this,true);
    }
    public void showList(JSONArray requestList) {
        this.requestList=requestList;
        nList.clear();
        for (int i=0; i<this.requestList.length();i++){
            try {
                // An entry without a readable Date still adds "-", so nList and requestList keep the
                // same length and getView positions match.
                nList.add(this.requestList.getJSONObject(i).getString("Date"));
            } catch (JSONException e) {
                nList.add("-");
            }
        }
        // An empty array restores the empty state without calling setAdapter, so any earlier
        // adapter stays on the hidden list.
        if(!nList.isEmpty()) {
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            im.setVisibility(View.GONE);

            list.setAdapter(new IconicAdapter());
        }else{
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            im.setVisibility(View.VISIBLE);
        }

    }
    /**
     * nList supplies only the row count and the default dateT text; getView then rewrites each
     * field from the matching requestList object.
     */
    class IconicAdapter extends ArrayAdapter<String> {

        IconicAdapter() {
            super(SupportReportActivity.this, R.layout.row_violation, R.id.dateT, nList);
        }

        public View getView(int position, View convertView,
                            ViewGroup parent) {
            // super.getView inflates or reuses a row_violation view and puts the nList string into
            // dateT, which the next lines replace with Date and Time.
            View row= super.getView(position, convertView, parent);
            TextView T=row.findViewById(R.id.dateT);
            // A JSONException from a missing or mistyped key stops filling this row, and the views
            // not yet set keep what super.getView or the reused row held.
            try {
                JSONObject sv = requestList.getJSONObject(position);
                T.setText(sv.getString("Date") + " " + sv.getString("Time"));
                T.setTypeface(DataService.Yekan);
                T = row.findViewById(R.id.desT);
                T.setText("درخواست: "+sv.getString("Des").trim());
                T.setTypeface(DataService.Yekan);
                T = row.findViewById(R.id.resT);
                // A JSON null Res becomes an empty string, so the literal text null is not shown.
                final String res= sv.isNull("Res")?"":sv.getString("Res").trim();
                // Unchecked rows show the line section only when a response exists; checked rows
                // show it with the prefixed label even when res is empty.
                if(sv.getInt("Checked")==0) {
                    if ((res).isEmpty())
                        row.findViewById(R.id.line).setVisibility(View.GONE);
                    else {
                        row.findViewById(R.id.line).setVisibility(View.VISIBLE);
                        T.setText(res);
                    }
                }else{
                    row.findViewById(R.id.line).setVisibility(View.VISIBLE);
                    T.setText("نتیجه بررسی: "+res);
                }
                T.setTypeface(DataService.Yekan);
                T=row.findViewById(R.id.statusT);
                T.setTypeface(DataService.Titr);
                // Checked 0 gives the red unchecked label, and any other value gives the checked
                // label in colorText.
                if(sv.getInt("Checked")==0) {
                    T.setText("بررسی نشده");
                    T.setTextColor(Color.RED);
                }
                else {
                    T.setText("بررسی شده");
                    T.setTextColor(getColor(R.color.colorText));
                }
            } catch (JSONException e) {
            }
            return(row);
        }
    }
    /**
     * noNotify stays set from here until the reply reaches the UI thread; each call makes a new
     * single-thread executor so DataService.post runs off the main thread.
     */
    protected void loadReport(){
        DataService.noNotify=true;
        progDialog.show();
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            String res = DataService.post(  "report_support", "id="+DataService.idS);
            runOnUiThread(() -> {
                DataService.noNotify=false;
                if(progDialog!=null) progDialog.dismiss();
                // A reply shorter than 5 characters or lacking either brace counts as a server
                // error before any parsing.
                if (res.length()< 5 || (!res.contains("{")) || (!res.contains("}"))) {
                    DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                }else {
                    try {
                        // Only the text from the first { to the last } is parsed, so text around
                        // the object is dropped; e.g. xx{"res":1,"r":[]}yy parses as
                        // {"res":1,"r":[]}.
                        JSONObject jObjectRes = new JSONObject(res.substring(res.indexOf("{"), res.lastIndexOf("}") + 1));
                        // res -1 shows the no-requests alert and then falls through the check for
                        // 1, so the screen keeps its earlier state; 0 is a server error, and any
                        // value other than -1, 0 or 1 does nothing.
                        if (jObjectRes.getInt("res") == -1) {
                            DataService.showAlert(this, "بدون درخواست", "درخواست پشتیبانی برای نمايش وجود ندارد", getString(R.string.ok), "", 0, null);
                        } else if (jObjectRes.getInt("res") == 0) {
                            DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                            return;
                        }
                        if (jObjectRes.getInt("res") == 1) {
                            showList(jObjectRes.getJSONArray("r"));
                            return;
                        }
                    } catch (Exception ex) {
                        // A missing res or r key or a malformed object also ends in the server
                        // error alert.
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                    }
                }
            });
            // shutdown lets the worker thread end after this task; the UI callback already queued
            // above still runs.
            service.shutdown();
        });
    }
}
