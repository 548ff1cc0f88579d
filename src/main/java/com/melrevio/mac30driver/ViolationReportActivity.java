/*
 * Fetches the user's violation records from the server and shows them as a list, or a message and
 * image when there are none to show. It loads once, from onCreate, so the list is not fetched
 * again when the user returns to the screen. loadReport posts "report_violation" off the main
 * thread and on res 1 gives the "r" array to showList, which fills nList with one Date per entry
 * and attaches IconicAdapter. getView then reads the whole object at the same position from
 * violationList.
 */
package com.melrevio.mac30driver;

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

public class ViolationReportActivity extends AppCompatActivity {
    public ListView list;
    public ImageView im;
    TextView placesDes;
    /**
     * Backing list for IconicAdapter, with one entry per violationList element so that positions
     * line up.
     */
    ArrayList<String> nList = new ArrayList<String>();
    /**
     * Array last passed to showList; getView reads every row's fields from it.
     */
    JSONArray violationList;
    /**
     * Created in init and shown during the loadReport request.
     */
    AlertDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_violationreport);
        init();
        loadReport();
    }
    public void backClick(View view) {
        finish();
    }
    /**
     * Starts in the empty state; showList switches to the list only when it receives entries.
     */
    private void init() {
        TextView T = findViewById(R.id.titleT);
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
    public void showList(JSONArray violationList) {
        this.violationList=violationList;
        nList.clear();
        for (int i=0; i<this.violationList.length();i++){
            try {
                // "-" keeps one nList entry per violationList element, so getView positions index
                // violationList correctly.
                nList.add(this.violationList.getJSONObject(i).getString("Date"));
            } catch (JSONException e) {
                nList.add("-");
            }
        }
        // An empty array returns to the empty state without setting an adapter, so any earlier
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
     * nList gives the row count and default dateT text; getView replaces each field from
     * violationList.
     */
    class IconicAdapter extends ArrayAdapter<String> {

        IconicAdapter() {
            super(ViolationReportActivity.this, R.layout.row_violation, R.id.dateT, nList);
        }

        public View getView(int position, View convertView,
                            ViewGroup parent) {
            // Inflates or reuses a row_violation view with the nList string in dateT, which the
            // next line overwrites.
            View row= super.getView(position, convertView, parent);
            TextView T=row.findViewById(R.id.dateT);
            try {
                JSONObject sv = violationList.getJSONObject(position);
                // Shows only Date here; no Time value is added.
                T.setText(sv.getString("Date"));
                T.setTypeface(DataService.Yekan);
                T = row.findViewById(R.id.desT);
                // A missing Des throws, which ends filling for this row and leaves the rest of its
                // views as super.getView or the reused row left them.
                T.setText("تخلف: "+sv.getString("Des").trim());
                T.setTypeface(DataService.Yekan);
                T = row.findViewById(R.id.resT);
                // JSON null Res becomes empty, so the text null is not displayed.
                final String res= sv.isNull("Res")?"":sv.getString("Res").trim();
                // The lines view may be absent from row_violation. lines is null then, and visibility
                // is left alone.
                View lines = row.findViewById(R.id.lines);
                // Unchecked rows show the lines section only when a response exists; checked rows
                // show it with the prefixed label even when res is empty.
                if(sv.getInt("Checked")==0) {
                    if ((res).isEmpty()) {
                        if (lines != null) row.findViewById(R.id.lines).setVisibility(View.GONE);
                    } else {
                        if (lines != null) row.findViewById(R.id.lines).setVisibility(View.VISIBLE);
                        T.setText(res);
                    }
                }else{
                    if (lines != null) row.findViewById(R.id.lines).setVisibility(View.VISIBLE);
                    T.setText("نتیجه بررسی: "+res);
                }
                T.setTypeface(DataService.Yekan);
                T=row.findViewById(R.id.statusT);
                T.setTypeface(DataService.Titr);
                // Checked 0 gives the red unchecked label; any other value gives the checked label
                // in colorText.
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
     * noNotify stays set until the reply reaches the UI thread; a new single-thread executor per
     * call keeps the network post off the main thread.
     */
    protected void loadReport(){
        DataService.noNotify=true;
        progDialog.show();
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            String res = DataService.post(  "report_violation","id="+DataService.idS);
            runOnUiThread(() -> {
                DataService.noNotify=false;
                if (progDialog != null) progDialog.dismiss();
                // Replies under 5 characters or lacking a brace are shown as a server error
                // without parsing.
                if (res.length() < 5 || (!res.contains("{")) || (!res.contains("}"))) {
                    DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                } else {
                    try {
                        // Only the text from the first { to the last } is parsed; e.g.
                        // ok{"res":-1} parses as {"res":-1}.
                        JSONObject jObjectRes = new JSONObject(res.substring(res.indexOf("{"), res.lastIndexOf("}") + 1));
                        // res -1 shows the no-violations alert and the screen keeps its empty
                        // state; 0 is a server error; only 1 reaches showList, and other values do
                        // nothing.
                        if (jObjectRes.getInt("res") == -1) {
                            DataService.showAlert(this, "بدون سرويس", "تخلف برای نمايش وجود ندارد", getString(R.string.ok), "", 0, null);
                        } else if (jObjectRes.getInt("res") == 0) {
                            DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                            return;
                        }
                        if (jObjectRes.getInt("res") == 1) {
                            showList(jObjectRes.getJSONArray("r"));
                            return;
                        }
                    } catch (Exception ex) {
                        // A missing res or r key or malformed JSON also shows the server error
                        // alert.
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                    }
                }
            });
            // Lets the single worker thread end after this task; the queued UI callback still
            // runs.
            service.shutdown();
        });
    }
}
