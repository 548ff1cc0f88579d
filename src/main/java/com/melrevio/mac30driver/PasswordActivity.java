/*
 * Lets the driver change their password. msgBClick checks the typed old password against the copy
 * stored under "p" in DataService.settings, then requires a new password of at least six
 * characters that matches its repeat. savePassword then posts both passwords to the "pass"
 * endpoint on a one-off background thread. The reply is handled back on the UI thread: success
 * updates the stored password and DataService.pp and closes the screen, and anything else shows a
 * server error alert. init must run before any click, because it binds the fields and builds the
 * progress dialog.
 */
package com.melrevio.mac30driver;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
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

public class PasswordActivity extends AppCompatActivity {

    EditText lastPassE,newPassE,irrPassE;
    TextView placesDes;
    public ListView list;
    AlertDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        init();

    }
    /**
     * The three checks run in order and stop at the first failure with its own alert, so the
     * server is contacted only when all of them pass.
     */
    public void msgBClick(View v){

        String savedPass = DataService.settings.getString("p", "");

        if(!lastPassE.getText().toString().equals(savedPass)){
            DataService.showAlert(this,"پسورد نادرست","پسورد قبلی به درستی وارد نشده است!",getString(R.string.ok),"",0,null);
            return;
        }


        // The length is counted in characters, so "abc12" (5) is rejected and "abc123" (6) passes.
        if(newPassE.getText().toString().length() < 6){
            DataService.showAlert(this,"پسورد نادرست","پسورد بايد حداقل شش کاراکتر طول داشته باشيد",getString(R.string.ok),"",0,null);
            return;
        }


        if(!newPassE.getText().toString().equals(irrPassE.getText().toString())){
            DataService.showAlert(this,"پسورد نادرست","پسورد و تکرار پسورد یکسان نيستند",getString(R.string.ok),"",0,null);
            return;
        }

        savePassword(lastPassE.getText().toString(),newPassE.getText().toString());
    }
    public void backClick(View v){
        finish();
    }

    private void init(){

        TextView t=findViewById(R.id.titleT);
        t.setTypeface(DataService.Titr);

        placesDes=findViewById(R.id.msgT);
        placesDes.setTypeface(DataService.Titr);

        lastPassE = findViewById(R.id.prvPassE);
        newPassE = findViewById(R.id.newPassE);
        irrPassE = findViewById(R.id.irrPassE);

        progDialog = DataService.getProcessBox(this, true);

    }

    protected void savePassword(final String lastPass,final String newPass) {

        // noNotify stays true while the request is in flight and is reset on the UI thread once
        // any reply, including an empty one, comes back.
        DataService.noNotify = true;
        progDialog.show();

        // A fresh single-thread executor is made per call, and the task shuts it down itself once
        // it has handed the result to the UI thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String result = "";
            try {
                // If encoding throws, result stays empty, and an empty reply ends in the server
                // error alert.
                result = DataService.post("pass","id=" + DataService.idS + "&prvpass=" + URLEncoder.encode(lastPass, "UTF-8") + "&pass=" + URLEncoder.encode(newPass, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
            String finalResult = result;
            runOnUiThread(() -> {
                DataService.noNotify = false;

                if (progDialog != null) {
                    progDialog.dismiss();
                }
                try {
                    // This is a substring match, so any reply containing "true" anywhere is
                    // treated as success.
                    if (finalResult.contains("true")) {

                        // The local copy changes only after the server confirms, so the next
                        // msgBClick compares against the new password.
                        SharedPreferences.Editor editor = DataService.settings.edit();
                        editor.putString("p", newPass);
                        editor.apply();
                        // later calls must carry the new password
                        DataService.pp = newPass;

                        finish();

                        Toast.makeText(this, "تغيير پسورد در سرور انجام شد", Toast.LENGTH_LONG).show();

                    }
                    else {
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                    }
                } catch (Exception e) {
                }
            });
            executor.shutdown();
        });

    }

}
