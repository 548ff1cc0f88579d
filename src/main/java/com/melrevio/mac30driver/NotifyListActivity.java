/*
 * Loads the driver's notices once in onCreate on a background thread and binds them through an
 * adapter whose items are placeholder strings, one per notice. getView reads the real fields from
 * the kept JSONArray by position, so showList fills notifyList and nList together and their length
 * and order must match. The list stays hidden until a reply arrives. A res of -1 is handled as an
 * empty result that shows the msgT text instead of the list, and any other outcome shows the
 * server error alert.
 */
package com.melrevio.mac30driver;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

/**
 * Lists the notices that the centre has sent the driver, loaded with the server's "report_notify"
 * method like the other report screens.
 */
public class NotifyListActivity extends AppCompatActivity {
    ListView list;
    TextView placesDes;
    /**
     * Adapter items, one "Date" string per notice; they set the row count and are overwritten in
     * getView.
     */
    ArrayList<String> nList = new ArrayList<String>();
    /**
     * Kept so that getView can read Date, Time and Des for each position.
     */
    JSONArray notifyList;
    AlertDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_list);
        TextView T = findViewById(R.id.titleT);
        T.setTypeface(DataService.Titr);
        placesDes = findViewById(R.id.msgT);
        placesDes.setTypeface(DataService.Titr);
        list = findViewById(R.id.list);
        list.setVisibility(View.GONE);
        progDialog = DataService.getProcessBox(this, true);
        loadReport();
    }

    public void backClick(View view) {
        finish();
    }

    public void showList(JSONArray notifyList) {
        this.notifyList = notifyList;
        nList.clear();
        for (int i = 0; i < notifyList.length(); i++) {
            // A notice with no Date still gets a row, with "-" as its item.
            nList.add(notifyList.optJSONObject(i).optString("Date", "-"));
        }
        placesDes.setVisibility(nList.isEmpty() ? View.VISIBLE : View.GONE);
        list.setVisibility(nList.isEmpty() ? View.GONE : View.VISIBLE);
        // A new adapter is set on each call, so it always reflects the current nList.
        list.setAdapter(new IconicAdapter());
    }

    class IconicAdapter extends ArrayAdapter<String> {

        IconicAdapter() {
            // R.id.dateT is the view ArrayAdapter fills with the item; getView then replaces that
            // text.
            super(NotifyListActivity.this, R.layout.row_violation, R.id.dateT, nList);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            try {
                JSONObject n = notifyList.getJSONObject(position);
                TextView T = row.findViewById(R.id.dateT);
                // getString throws on a missing key, and that stops the rest of this row from
                // being filled.
                T.setText(n.getString("Date") + " " + n.getString("Time"));
                T.setTypeface(DataService.Yekan);
                T = row.findViewById(R.id.desT);
                T.setText(n.getString("Des").trim());
                T.setTypeface(DataService.Yekan);
                // These two fields of the shared row layout are hidden on every bind, so a reused
                // row never shows them.
                row.findViewById(R.id.resT).setVisibility(View.GONE);
                row.findViewById(R.id.statusT).setVisibility(View.GONE);
            } catch (JSONException e) {
            }
            return row;
        }
    }

    protected void loadReport() {
        DataService.noNotify = true;
        progDialog.show();
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            String res = DataService.post("report_notify", "id=" + DataService.idS);
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null) progDialog.dismiss();
                try {
                    JSONObject jObjectRes = new JSONObject(res.substring(res.indexOf("{"), res.lastIndexOf("}") + 1));
                    if (jObjectRes.getInt("res") == 1) {
                        showList(jObjectRes.getJSONArray("r"));
                        return;
                    }
                    // -1 leads to an empty list, not to the error alert.
                    if (jObjectRes.getInt("res") == -1) {
                        showList(new JSONArray());
                        return;
                    }
                } catch (Exception ignored) {
                }
                DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
            });
            service.shutdown();
        });
    }
}
