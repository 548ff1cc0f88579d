/*
 * Fills a list from DataService.msgs, hiding it when that array is null or empty, and on the send
 * button checks the typed text and posts it on a one-thread executor. The reply is handled back on
 * the UI thread, which closes the progress box, clears DataService.noNotify, and then either
 * empties the field with a toast or shows the server error alert.
 */
package com.melrevio.mac30driver;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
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
 * Shows the messages from the centre that login put in DataService.msgs, and sends the driver's
 * own text to the centre with the server's "sendmsg" method.
 */
public class MsgActivity extends AppCompatActivity {

    EditText messageE;
    AlertDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);

        TextView T = findViewById(R.id.titleT);
        T.setTypeface(DataService.Titr);
        T = findViewById(R.id.msgT);
        T.setTypeface(DataService.Titr);
        ListView list = findViewById(R.id.list);
        if (DataService.msgs != null && DataService.msgs.length > 0) {
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, DataService.msgs));
        } else {
            list.setVisibility(View.GONE);
        }
        messageE = findViewById(R.id.message);
        progDialog = DataService.getProcessBox(this, true);
    }

    public void backClick(View v) {
        finish();
    }

    public void sendBClick(View v) {
        // The length check applies to the text after trimming and both DataService conversions, so
        // input made only of spaces is refused, and so is any result of two characters.
        final String msg = DataService.setInputPostParam(DataService.SetPrNumbers(messageE.getText().toString().trim()));
        if (msg.length() < 3) {
            DataService.showAlert(this, getString(R.string.sendmsg), "لطفا متن پیام را بنویسید", getString(R.string.ok), "", 0, null);
            return;
        }
        DataService.noNotify = true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String res = "";
            try {
                // If encoding throws, res stays empty and the parsing below fails, which ends in
                // the server error alert.
                res = DataService.post("sendmsg", "id=" + DataService.idS + "&msg=" + URLEncoder.encode(msg, "UTF-8"));
            } catch (UnsupportedEncodingException ignored) {
            }
            final String resD = res;
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null) progDialog.dismiss();
                try {
                    // Only the text from the first '{' to the last '}' is parsed, so a reply of
                    // xx{"res":1} parses as {"res":1}. An empty reply makes substring(-1, 0)
                    // throw, and the catch turns that into the error alert, as it does for any res
                    // other than 1.
                    if (new JSONObject(resD.substring(resD.indexOf("{"), resD.lastIndexOf("}") + 1)).getInt("res") == 1) {
                        messageE.setText("");
                        Toast.makeText(this, getString(R.string.msg_send_server), Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (Exception ignored) {
                }
                DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
            });
            // shutdown lets the running task finish and then lets the thread end; each send makes
            // its own executor.
            executor.shutdown();
        });
    }
}
