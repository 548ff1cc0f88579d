/*
 * Shows an income report with month and day figures. On creation it applies a shared typeface to
 * the label and value views, builds a progress dialog, then fetches the report. The fetch runs on
 * a one-off background thread. Its reply is checked, parsed and written into the views back on the
 * UI thread. Any malformed or failed reply ends in the same server-error alert.
 */
package com.melrevio.mac30driver;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class IncomeActivity extends AppCompatActivity {
    /**
     * Progress dialog that init creates and that stays shown while the report request is in
     * flight.
     */
    AlertDialog progDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_income);
        // init must run before loadReport, because loadReport calls show on the dialog that init
        // creates.
        init();
        loadReport();
    }
    /**
     * Closes this screen; the view parameter is taken only to fit the click-handler signature.
     */
    public void backClick(View v) {
        finish();
    }
    private void init(){
        ((TextView)findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.monthT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.monthCT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.monthCNT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.monthPayment)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.monthGift)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.dayT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.dayCT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.dayCNT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.dayPayment)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.dayGift)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.monthPriceT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.monthCPriceT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.monthCCNTT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.monthCPaymentT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.monthCGiftT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.dayPriceT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.dayCPriceT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.dayCCNTT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.dayCPaymentT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.dayCGiftT)).setTypeface(DataService.Titr);

        progDialog = DataService.getProcessBox(this,true);
    }
    protected void loadReport() {
        // Set for the length of the request and cleared on the UI thread once the reply arrives,
        // whatever the outcome.
        DataService.noNotify = true;
        progDialog.show();
        // A new single-thread executor for each load, so every request gets its own worker.
        ExecutorService executor= Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Blocking call made off the main thread; the body sends the value of DataService.idS
            // as id.
            String result = DataService.post("reportincome","id=" + DataService.idS);
            //UI Thread work here
            runOnUiThread(() -> {
                DataService.noNotify=false;
                if (progDialog != null)
                    progDialog.dismiss();
                // Rejects a reply before parsing if it is shorter than five characters or lacks
                // either brace, for example an empty string.
                if (result.length()<5 || !result.contains("{") || !result.contains("}")) {
                    DataService.showAlert(IncomeActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
                            getString(R.string.ok), "", 0, null);
                    return;
                }
                try {
                    // Parses only the span from the first '{' to the last '}', so text around the
                    // JSON is ignored: for xx{"res":1} followed by a newline, the parsed text is
                    // {"res":1}.
                    JSONObject jObj = new JSONObject(result.substring(result.indexOf("{"),result.lastIndexOf("}")+1));
                    // A res of 0 shows the error alert and a res of 1 fills the figures; any other
                    // value leaves the views unchanged with no message.
                    if (jObj.getInt("res") == 0){
                        DataService.showAlert(IncomeActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
                                getString(R.string.ok), "", 0, null);
                    }
                    // Money amounts go through DataService.format and the two counts are shown as
                    // plain integers; a missing key throws and lands in the catch.
                    if (jObj.getInt("res") == 1){
                        ((TextView)findViewById(R.id.monthPriceT)).setText(DataService.format.format(jObj.getDouble("month")));
                        ((TextView)findViewById(R.id.monthCPriceT)).setText(DataService.format.format(jObj.getDouble("month_com")));
                        ((TextView)findViewById(R.id.monthCCNTT)).setText(String.valueOf(jObj.getInt("month_cnt")));
                        ((TextView)findViewById(R.id.monthCPaymentT)).setText(DataService.format.format(jObj.getDouble("month_Payment")));
                        ((TextView)findViewById(R.id.monthCGiftT)).setText(DataService.format.format(jObj.getDouble("month_Gift")));
                        ((TextView)findViewById(R.id.dayPriceT)).setText(DataService.format.format(jObj.getDouble("day")));
                        ((TextView)findViewById(R.id.dayCPriceT)).setText(DataService.format.format(jObj.getDouble("day_com")));
                        ((TextView)findViewById(R.id.dayCCNTT)).setText(String.valueOf(jObj.getInt("day_cnt")));
                        ((TextView)findViewById(R.id.dayCPaymentT)).setText(DataService.format.format(jObj.getDouble("day_Payment")));
                        ((TextView)findViewById(R.id.dayCGiftT)).setText(DataService.format.format(jObj.getDouble("day_Gift")));
                    }
                } catch (Exception e) {
                    // Parse errors and missing or mistyped keys all end in this same server-error
                    // alert.
                    DataService.showAlert(IncomeActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
                            getString(R.string.ok), "", 0, null);
                }

            });
            // Called on the worker thread itself: shutdown lets the running task finish and then
            // frees the thread, and the UI runnable already handed to the main thread still runs.
            executor.shutdown();
        });
    }
}
