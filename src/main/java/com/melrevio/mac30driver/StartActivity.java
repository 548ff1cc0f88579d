/*
 * Shows the driver's start screen. init sets fonts and creates the progress dialog. load asks the
 * server for a summary and fills the profile, vehicle, daily count, income, cancellation count,
 * credit and photo fields from the reply. The screen clears DataService.working on creation and on
 * every resume, and only the start button sets it to true before closing the screen. The other
 * buttons open report, balance and income screens without touching the flag, while the back key
 * and the exit button both call DataService.closeTheApp.
 */
package com.melrevio.mac30driver;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {
    public ListView list;
    AlertDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        init();
        // working is reset before load, so it stays false while this screen is open until
        // startBClick sets it.
        DataService.working=false;
        load();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // closeTheApp is called for the back key, and the event is still passed on to
        // super.onKeyDown afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DataService.closeTheApp(StartActivity.this);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        DataService.working=false;
    }

    public void exitBClick(View v) {
        DataService.closeTheApp(StartActivity.this);
    }
    public void svrreportBClick(View v){
        StartActivity.this.startActivity(new Intent(StartActivity.this,ServiceReportActivity.class));
    }
    public void creditBClick(View v) {
        StartActivity.this.startActivity(new Intent(StartActivity.this,BalanceActivity.class));
    }
    public void incomeBClick(View v) {
        StartActivity.this.startActivity(new Intent(StartActivity.this,IncomeActivity.class));
    }
    public void startBClick(View v){
        // The flag is set before finish, so it is already true when this screen closes.
        DataService.working=true;
        StartActivity.this.finish();
    }

    private void init(){
        ((TextView)findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.work_with_serverT)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.work_with_server2T)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.GPSB)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.GPS2B)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.creditLT)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.creditT)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.nameT)).setTypeface(DataService.Titr);
        ((TextView)findViewById(R.id.cartypT)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.pelakT)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.dayCNTT)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.dayPriceT)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.cancelCNTT)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.dayCNT)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.dayT)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.cancelT)).setTypeface(DataService.Yekan);
        ((TextView)findViewById(R.id.statusT)).setTypeface(DataService.Titr);
        ((Button)findViewById(R.id.exitB)).setTypeface(DataService.Titr);
        ((Button)findViewById(R.id.incomeB)).setTypeface(DataService.Titr);
        ((Button)findViewById(R.id.svrreportB)).setTypeface(DataService.Titr);
        ((Button)findViewById(R.id.creditB)).setTypeface(DataService.Titr);
        ((Button)findViewById(R.id.startB)).setTypeface(DataService.Titr);
        // This must run before load, which shows this dialog.
        progDialog=DataService.getProcessBox(StartActivity.this, true);
    }

    protected void load() {
        DataService.noNotify=true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // The current goOutOfZone value is sent as "out" and then reset to "0" on the worker
            // thread, so a value other than "0" goes out on only one request.
            String srv= DataService.post("reportstart", "id=" + DataService.idS + "&out=" + DataService.goOutOfZone);
            DataService.goOutOfZone="0";
            this.runOnUiThread(() -> {
                DataService.noNotify=false;
                if (progDialog != null) progDialog.dismiss();
                // Uses the same test as ServiceZoneReportActivity: at least 5 characters with both
                // braces. Only the text from the first "{" to the last "}" is then parsed.
                if (srv.length() >= 5 && srv.contains("{") && srv.contains("}")) {
                    try {
                        JSONObject jsonRootObject = new JSONObject(srv.substring(srv.indexOf("{"), srv.lastIndexOf("}") + 1));
                        // Any res other than 1 shows the server-error alert and leaves every field
                        // as laid out.
                        if (jsonRootObject.getInt("res") != 1)
                            DataService.showAlert(this, this.getString(R.string.serverErr), this.getString(R.string.serverErrFull), this.getString(R.string.ok), "", 0, null);
                        else {
                            // Each field is filled only when its key is present. Credit text
                            // containing "/" is shown as sent; otherwise it is read as a number
                            // and passed through DataService.format.
                            if(jsonRootObject.has("credit")){
                                if(jsonRootObject.getString("credit").contains("/"))
                                    ((TextView)findViewById(R.id.creditT)).setText(jsonRootObject.getString("credit"));
                                else
                                    ((TextView)findViewById(R.id.creditT)).setText(DataService.format.format(jsonRootObject.getDouble("credit")));
                            }
                            // This line also reads driver_code, and the next one reads
                            // driver_color. If either is missing, the exception jumps to the
                            // catch, which shows the server-error alert and leaves the later
                            // fields unfilled.
                            if(jsonRootObject.has("driver_name"))
                                ((TextView)findViewById(R.id.nameT)).setText(jsonRootObject.getString("driver_name").trim()+" کد "+jsonRootObject.getInt("driver_code"));
                            if(jsonRootObject.has("driver_typ"))
                                ((TextView)findViewById(R.id.cartypT)).setText(jsonRootObject.getString("driver_typ")+" "+jsonRootObject.getString("driver_color"));
                            if(jsonRootObject.has("driver_pelak"))
                                ((TextView)findViewById(R.id.pelakT)).setText(jsonRootObject.getString("driver_pelak"));
                            if(jsonRootObject.has("day_cnt"))
                                ((TextView)findViewById(R.id.dayCNTT)).setText(jsonRootObject.getString("day_cnt"));
                            if(jsonRootObject.has("day"))
                                ((TextView)findViewById(R.id.dayPriceT)).setText(DataService.format.format(jsonRootObject.getDouble("day")));
                            if(jsonRootObject.has("cancel_cnt"))
                                ((TextView)findViewById(R.id.cancelCNTT)).setText(jsonRootObject.getString("cancel_cnt"));
                            // The photo path joins driver_code and driver_pic as file name and
                            // extension under /mc/pi/ on DataService.IP, so code 12 with pic "jpg"
                            // loads 12.jpg. profile2 shows while loading and on failure, and an
                            // empty driver_pic skips the load.
                            if(jsonRootObject.has("driver_pic") && !jsonRootObject.getString("driver_pic").isEmpty())
                                Picasso.get().load("http://" +DataService.IP + "/mc/pi/"+jsonRootObject.getString("driver_code")+"."+jsonRootObject.getString("driver_pic")).error(R.mipmap.profile2).placeholder(R.mipmap.profile2).into(((ImageView) findViewById(R.id.profileI)));
                        }
                    } catch (Exception e) {
                        DataService.showAlert(this, this.getString(R.string.serverErr), this.getString(R.string.serverErrFull), this.getString(R.string.ok), "", 0, null);
                    }
                } else
                    DataService.showAlert(this, this.getString(R.string.serverErr), this.getString(R.string.serverErrFull), this.getString(R.string.ok), "", 0, null);
            });
            // Called after posting the UI task so the single worker thread can end; each load
            // creates a new executor.
            executor.shutdown();
        });
    }
}
