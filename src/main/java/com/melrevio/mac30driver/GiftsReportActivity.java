/*
 * Loads gift entries with the "report_gift" request and shows one row per entry, or an empty-state
 * message and image when there are none. onCreate puts the views in the empty state, then
 * loadReport shows a progress dialog and posts on a background executor. On the UI thread it
 * either shows an alert or passes the "r" array to showList. showList keeps that array in giftList
 * and builds nList with one Date per entry. The adapter takes its row count from nList and reads
 * every other field from giftList by position, combining them into a time range, counts, a reward
 * text and a summary sentence.
 */
package com.melrevio.mac30driver;

import static com.melrevio.mac30driver.DataService.Titr;
import static com.melrevio.mac30driver.DataService.Yekan;
import static com.melrevio.mac30driver.DataService.getProcessBox;
import static com.melrevio.mac30driver.DataService.idS;
import static com.melrevio.mac30driver.DataService.noNotify;
import static com.melrevio.mac30driver.DataService.post;
import static com.melrevio.mac30driver.DataService.showAlert;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftsReportActivity extends AppCompatActivity {
    public ListView list;
    public ImageView im;
    TextView placesDes;
    /**
     * Holds the last array passed to showList, which getView reads by row position.
     */
    JSONArray giftList;
    ArrayList<String> nList = new ArrayList<>();
    AlertDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giftsreport);

        // init must come first, because loadReport shows the progDialog that init creates.
        init();
        loadReport();
    }

    public void backClick(View view) {
        finish();
    }

    private void init() {
        ((TextView)findViewById(R.id.titleT)).setTypeface(Titr);
        placesDes = findViewById(R.id.msgT);
        im = findViewById(R.id.imaaI);
        list = findViewById(R.id.list);
        placesDes.setTypeface(Titr);
        // The empty-state message and image start out visible, with the list hidden, until
        // showList has rows to show.
        placesDes.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        im.setVisibility(View.VISIBLE);
        progDialog = getProcessBox(this, true);
    }

    /**
     * nList gets one item per giftList entry, "-" when Date is missing. This keeps positions
     * aligned, because getView reads the other fields from giftList by the same position.
     */
    public void showList(JSONArray Array) {
        giftList = Array;
        nList.clear();

        for (int i = 0; i < giftList.length(); i++) {
            try {
                nList.add(giftList.getJSONObject(i).getString("Date"));
            } catch (JSONException e) {
                nList.add("-");
            }
        }

        // An empty array brings back the empty state, including after an earlier list was shown.
        if (!nList.isEmpty()) {
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            im.setVisibility(View.GONE);
            list.setAdapter(new IconicAdapter());
        } else {
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            im.setVisibility(View.VISIBLE);
        }
    }

    protected void loadReport() {
        // noNotify stays true while the request is pending and is cleared on the UI thread
        // together with the dialog.
        noNotify = true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String response = post("report_gift", "id=" + idS);

            runOnUiThread(() -> {
                noNotify = false;
                if (progDialog != null)
                    progDialog.dismiss();

                // The minimum length here is 5, one more than the destination screen's check. A
                // response without both braces also stops here.
                if (response.length() < 5||!response.contains("{")||!response.contains("}")) {
                    showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                    return;
                }
                try {
                    // Text outside the first '{' and the last '}' is dropped before parsing.
                    JSONObject a = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));

                    // res -1 shows a no-gift alert and res 0 shows the server error. A missing
                    // res, or a bad r when res is 1, throws into the catch below. Any other res
                    // value leaves the screen as it is.
                    if (a.getInt("res") == -1) {
                        showAlert(this, "بدون طرح تشویقی", "فعلا طرح تشویقی برای شما وجود ندارد", getString(R.string.ok), "", 0, null);
                        return;
                    }
                    if (a.getInt("res") == 0) {
                        showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                        return;
                    }

                    if (a.getInt("res") == 1)
                        showList(a.getJSONArray("r"));
                } catch (Exception E) {
                    showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                }
            });
            executor.shutdown();
        });
    }

    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter() {
            // Rows come from nList, so the row count equals giftList's length. The base class
            // first puts the Date text into timeT, and getView then overwrites it.
            super(GiftsReportActivity.this, R.layout.row_gift, R.id.timeT, nList);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            TextView time = row.findViewById(R.id.timeT);
            // A missing or mistyped field throws JSONException, which stops filling at that point.
            // Fields already set keep their values, and the rest keep whatever the recycled row
            // held.
            try {
                JSONObject json = giftList.getJSONObject(position);
                String tF = json.getString("TimeFrom");
                String tT = json.getString("TimeTo");
                // A time counts as unset when it is blank or equals the "  :  " placeholder. If
                // both are unset, the all-day text is used, and if only one is unset, the range is
                // open-ended. For example, TimeFrom "  :  " with TimeTo "18:00" takes the second
                // branch, with 18:00 appended.
                if ((tF.trim().length() == 0 || tF.equals("  :  ")) && (tT.trim().length() == 0 || tT.equals("  :  ")))
                    time.setText("کل طول روز");
                else if ((tF.trim().length() == 0 || tF.equals("  :  ")))
                    time.setText("از ابتدای روز تا ساعت " + tT);
                else if ((tT.trim().length() == 0 || tT.equals("  :  ")))
                    time.setText("از ساعت " + tF + " تا انتهای شب");
                else
                    time.setText("از ساعت " + tF + " تا ساعت " + tT);
                time.setTypeface(Yekan);

                TextView timeL = row.findViewById(R.id.timeLT);
                timeL.setTypeface(Titr);

                TextView cnt = row.findViewById(R.id.cntT);
                cnt.setText(json.getString("P1"));
                cnt.setTypeface(Yekan);
                TextView cntL = row.findViewById(R.id.cntLT);
                cntL.setTypeface(Titr);

                TextView noSvrCNT = row.findViewById(R.id.noSvrCNTT);
                // When NoSvrCNT is 0, this field shows "-" and the matching clause is left out of
                // the sentence below.
                if (json.getInt("NoSvrCNT") == 0)
                    noSvrCNT.setText("-");
                else
                    noSvrCNT.setText(json.getString("NoSvrCNT"));
                noSvrCNT.setTypeface(Yekan);
                TextView noSvrCNTL = row.findViewById(R.id.noSvrCNTLT);
                noSvrCNTL.setTypeface(Titr);

                String gift;
                int typ = json.getInt("Typ");
                // The sentence includes the time text chosen above, so it must be built after time
                // is set.
                String sentence = "در صورتیکه تعداد " + json.getString("P1") + " سرویس در " + time.getText().toString() + " تکمیل کنید ";
                // Typ 1 describes a change to P3: P2 equal to 0 picks the first wording, and any
                // other P2 picks the second. Every other type shows P2 as an amount, with an extra
                // phrase only for Typ 4.
                if (typ == 1)
                    gift = "کاهش کمسیون سرویس ها به " + json.getString("P3") + " برای " + (json.getInt("P2") == 0 ? "سرویس های بعدی همان روز" : "تمامی سرویس های فردا");
                else
                    gift = "شارژ حساب به مبلغ " + json.getString("P2") + (typ == 4 ? " بابت کاهش کارمزد" : "");

                TextView giftT = row.findViewById(R.id.giftT);
                giftT.setText(gift);
                giftT.setTypeface(Yekan);
                TextView giftLT = row.findViewById(R.id.giftLT);
                giftLT.setTypeface(Titr);

                if (json.getInt("NoSvrCNT") != 0)
                    sentence += "و تعداد رد سرویس شما حداکثر " + json.getString("NoSvrCNT") + " مورد باشد ";

                // The reward text is read back from giftT, so the sentence matches what the row
                // shows.
                sentence += "جایزه '" + giftT.getText().toString() + "' به حساب شما منظور خواهد شد.";

                TextView resT = row.findViewById(R.id.resT);
                resT.setText(sentence);
                resT.setTypeface(Yekan);
            } catch (JSONException e) {
            }

            return (row);
        }
    }
}
