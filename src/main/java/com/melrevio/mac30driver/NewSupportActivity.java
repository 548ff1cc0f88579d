/*
 * Sends a support request made of the desE text and svrID, which is the intent's "SvrID" extra or
 * 0 when the extra is missing. A positive id changes only the heading. The request is posted off
 * the main thread and the reply is handled on the UI thread, which closes the screen on res 1 and
 * otherwise shows the server error alert.
 */
package com.melrevio.mac30driver;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The driver writes a support request, about a ride when the intent carries "SvrID", and sends it
 * with the server's "support" method. SupportReportActivity lists it afterwards.
 */
public class NewSupportActivity extends AppCompatActivity {

    EditText desE;
    int svrID;
    AlertDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsupport);
        // 0 is the default for a missing extra, and that 0 is what goes out as svrid for a request
        // tied to no ride.
        svrID = getIntent().getIntExtra("SvrID", 0);

        TextView T = findViewById(R.id.titleT);
        T.setTypeface(DataService.Titr);
        T = findViewById(R.id.msgT);
        T.setTypeface(DataService.Yekan);
        if (svrID > 0) T.setText("درخواست پشتیبانی درباره سرویس " + svrID);
        desE = findViewById(R.id.desE);
        progDialog = DataService.getProcessBox(this, true);
    }

    public void backClick(View v) {
        finish();
    }

    public void sendBClick(View v) {
        // The check runs after trimming and the DataService conversions; fewer than three
        // characters is refused and focus goes back to the field.
        final String des = DataService.setInputPostParam(DataService.SetPrNumbers(desE.getText().toString().trim()));
        if (des.length() < 3) {
            DataService.showAlert(this, "درخواست نادرست", "لطفا متن درخواست را بنویسید", getString(R.string.ok), "", 0, null);
            desE.requestFocus();
            return;
        }
        DataService.noNotify = true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String res = "";
            try {
                // svrID is set only in onCreate, so the id sent is the one the heading showed.
                res = DataService.post("support", "id=" + DataService.idS + "&svrid=" + svrID + "&des=" + URLEncoder.encode(des, "UTF-8"));
            } catch (UnsupportedEncodingException ignored) {
            }
            final String resD = res;
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null) progDialog.dismiss();
                try {
                    // An empty or brace-less reply throws here and falls through to the alert, as
                    // does any res other than 1.
                    JSONObject jRes = new JSONObject(resD.substring(resD.indexOf("{"), resD.lastIndexOf("}") + 1));
                    if (jRes.getInt("res") == 1) {
                        Toast.makeText(this, "درخواست شما به پشتیبانی ارسال شد", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                } catch (Exception ignored) {
                }
                DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
            });
            // shutdown lets this task finish and then lets the executor's thread end.
            executor.shutdown();
        });
    }
}
