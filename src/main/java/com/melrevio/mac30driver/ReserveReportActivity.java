/*
 * Lists services the driver can reserve and lets the driver reserve one. onCreate sets up the
 * lock-screen window and binds the views. It then registers a result launcher and calls
 * loadReport, which posts the driver id on a background thread and, back on the UI thread, passes
 * the returned array to showList. Tapping a row opens ServiceShowActivity with that row's JSON.
 * When that screen returns RESULT_OK, reserve sends the chosen item's ID. svrList, nList and
 * selected are shared by the list, the adapter and the result callback.
 */
package com.melrevio.mac30driver;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReserveReportActivity extends AppCompatActivity {

    /**
     * Display names given to IconicAdapter. showList refills this same list in place, one entry
     * per array element, so it stays index-aligned with svrList.
     */
    ArrayList<String> nList=new ArrayList<>();

    /**
     * Registered in onCreate, since the Activity Result API needs registration before the activity
     * starts. Its callback is what turns a confirmed detail screen into a reserve call.
     */
    ActivityResultLauncher<Intent> ResultLauncher;

    TextView placesDes;
    public ImageView im;
    public ListView list;

    /**
     * Last array passed to showList. The adapter, the row click and the result callback all index
     * it by list position.
     */
    JSONArray svrList;
    AlertDialog progDialog;
    /**
     * Position of the last tapped row. It is stored before the detail screen is launched so the
     * result callback knows which item's ID to reserve.
     */
    int selected=0;
    /**
     * Set once the empty-list alert has been shown, so later reloads that again return -1 clear
     * the list without a second alert.
     */
    boolean msgShowed=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allowOnLockScreen();
        setContentView(R.layout.activity_reservereport);
        init();

        ResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Any other result code leaves the list as it is; a back press out of the
                    // detail screen gives RESULT_CANCELED. If reading ID throws a JSONException,
                    // no request is sent.
                    if(result.getResultCode() == Activity.RESULT_OK){
                        try {
                            reserve(svrList.getJSONObject(selected).getInt("ID"));

                        } catch (JSONException e) {
                        }
                    }
                });
        loadReport();
    }


    /**
     * Lets this screen show over the lock screen and turn the display on.
     */
    private void allowOnLockScreen() {
        // API 27 added activity-level setters for these behaviours. Older releases get the same
        // effect from window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // With a null callback, the outcome of the dismiss request is not observed.
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }
    public void backClick(View v){
        finish();
    }

    public void refreshClick(View v){
        // The toast appears at once, before the background request has finished.
        loadReport();
        Toast.makeText(ReserveReportActivity.this, "بارگذاری مجدد انجام شد",Toast.LENGTH_SHORT).show();
    }
    private void init()  {
        TextView titleT=findViewById(R.id.titleT);
        titleT.setTypeface(DataService.Titr);

        placesDes=findViewById(R.id.msgT);
        im=findViewById(R.id.imaaI);
        list=findViewById(R.id.list);
        placesDes.setTypeface(DataService.Titr);
        placesDes.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        im.setVisibility(View.VISIBLE);

        // loadReport and reserve call show() on this dialog, so init must run before either of
        // them.
        progDialog=DataService.getProcessBox(this,true);
    }

    /**
     * Takes each element's Name, or "-" when an element is not an object or has no Name, so nList
     * and svrList keep the same length and positions line up. An empty array switches back to the
     * message and image views.
     */
    public void showList(JSONArray rList){
        svrList=rList;
        nList.clear();
        for(int i=0;i<svrList.length();i++) {
            try {

                nList.add(svrList.getJSONObject(i).getString("Name"));

            } catch (JSONException e) {
                nList.add("-");
            }
        }


        if(!nList.isEmpty()) {
            placesDes.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            im.setVisibility(View.GONE);
            // Each call sets a new adapter and replaces the click listener, so reloads do not
            // stack listeners.
            list.setAdapter(new IconicAdapter());

            list.setOnItemClickListener((parent, view, position, id) -> {
                try {
                    selected=position;
                    Intent intent;
                    Bundle bundle = new Bundle();
                    // The row's whole JSON goes as the svr string, with needok set to true. The
                    // launcher callback in onCreate handles the reply.
                    bundle.putString("svr", svrList.getJSONObject(position).toString());
                    bundle.putBoolean("needok", true);
                    intent = new Intent(ReserveReportActivity.this, ServiceShowActivity.class);
                    intent.putExtras(bundle);
                    ResultLauncher.launch(intent);
                    return;

                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

            });
        }else{
            placesDes.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            im.setVisibility(View.VISIBLE);
        }
    }

    /**
     * nList only supplies the row count and the default nameT text. getView then overwrites the
     * row from the matching svrList object.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter(){
            super(ReserveReportActivity.this,R.layout.row_svr,R.id.nameT,nList);
        }
        public View getView(int position, View convertView, ViewGroup parent){
            View row=super.getView(position,convertView,parent);
            TextView txt=row.findViewById(R.id.nameT);
            try {

                JSONObject per = svrList.getJSONObject(position);
                // A null Name gets a fixed passenger label instead of a name.
                if (per.isNull("Name")) {
                    txt.setText("مسافر : حضوری");
                }else {
                    txt.setText("مسافر : " + per.getString("Name"));
                }
                txt.setTypeface(DataService.Titr);

                txt=row.findViewById(R.id.addressT);
                txt.setTypeface(DataService.Titr);
                // For the destination, ToAddress is preferred, then DestName. With neither, only
                // the origin line is shown, and a null CuAddress hides the field.
                if(per.isNull("CuAddress")){
                    txt.setVisibility(View.GONE);
                }else{
                    if(per.isNull("ToAddress")){
                        if(per.isNull("DestName")) {
                            txt.setText("    از : " + per.getString("CuAddress"));
                        }else{
                            txt.setText("    از : " + per.getString("CuAddress")+ "\n\n    به : " + per.getString("DestName"));
                        }
                    }else {
                        txt.setText("    از : " + per.getString("CuAddress")+ "\n\n    به : " + per.getString("ToAddress"));
                    }
                }
                txt=row.findViewById(R.id.kmT);
                txt.setVisibility(View.GONE);

                txt=row.findViewById(R.id.priceT);
                // Prices are added before rounding. BPrice 12000.4 with SPrice 2500 gives
                // round(14500.4) = 14500, which DataService.format then renders. A null BPrice
                // shows 0 even when SPrice is set.
                if(per.isNull("BPrice")) {
                    txt.setText("0");
                }else {
                    if(per.isNull("SPrice")){
                        txt.setText(DataService.format.format(Math.round(per.getDouble("BPrice"))));
                    }else{
                        txt.setText(DataService.format.format(Math.round(per.getDouble("BPrice") + per.getDouble("SPrice"))));
                    }

                }
                txt.setTypeface(DataService.Yekan);

                txt=row.findViewById(R.id.dateT);
                txt.setText(per.getString("Date")+"  "+per.getString("Time"));
                txt.setTypeface(DataService.Yekan);



            }catch (JSONException e){

            }
            return(row);
        }
    }

    /**
     * noNotify stays true while the request runs and is reset on the UI thread. Each call uses intent
     * own single-thread executor.
     */
    protected void loadReport(){
        DataService.noNotify = true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The network call runs off the UI thread. Every view and dialog change happens inside
        // runOnUiThread.
        executor.execute(() -> {

            String res=DataService.post("reportreserve",  "id=" + DataService.idS);


            runOnUiThread(() -> {
                DataService.noNotify = false;
                if(progDialog!=null) {
                    progDialog.dismiss();
                }
                // A reply is parsed only if it has at least five characters and both braces. Text
                // outside the outermost braces is dropped: for 'ok{"res":1,"r":[]}', parsing
                // starts at index 2 and ends at the last brace. If that slice still fails to
                // parse, res 0 is assumed, so the server-error alert appears.
                if(res.length()>=5 && res.contains("{") && res.contains("}")) {
                    try {

                        JSONObject reply;
                        try {
                            reply = new JSONObject(res.substring(res.indexOf("{"), res.lastIndexOf("}") + 1));
                        } catch (Exception e) {
                            reply = new JSONObject();
                            reply.put("res", 0);
                        }
                        // res -1 means nothing to show, 0 means a server error and 1 means an
                        // array under r. Any other value changes nothing. A missing res key throws
                        // into the outer catch and shows the server-error alert.
                        if (reply.getInt("res") == -1) {

                            // a list shown before, taken meanwhile, is cleared
                            showList(new JSONArray());
                            if(!msgShowed) {
                                msgShowed=true;
                                DataService.showAlert(ReserveReportActivity.this, "بدون سرويس", "سرويس برای نمايش وجود ندارد", getString(R.string.ok), "", 0, null);
                            }

                        }else if (reply.getInt("res") == 0) {
                            DataService.showAlert(ReserveReportActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
                                    getString(R.string.ok), "", 0, null);
                        }
                        if(reply.getInt("res")==1){
                            showList(reply.getJSONArray("r"));


                        }

                    } catch (Exception ex) {
                        DataService.showAlert(ReserveReportActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
                                getString(R.string.ok), "", 0, null);
                    }
                }else{

                    DataService.showAlert(ReserveReportActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
                            getString(R.string.ok), "", 0, null);
                }
            });
            // Shutting down inside the task lets the executor's thread end once this task returns.
            // The runnable already posted to the UI thread is not affected.
            executor.shutdown();
        });

    }

    /**
     * Asks the server to give service id to this driver. The reply is matched by substring in the
     * order true, nofree, other, so a reply containing several of these takes the first match.
     */
    protected void reserve(int id){
        DataService.noNotify = true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            String res=DataService.post("doreserve",  "id=" + id);

            runOnUiThread(() -> {
                DataService.noNotify = false;
                if(progDialog!=null) {
                    progDialog.dismiss();
                }
                if(res.contains("true")) {
                    Toast.makeText(ReserveReportActivity.this, "سرويس برای شما ثبت و تایید شد",Toast.LENGTH_LONG).show();
                    // On success the screen closes.
                    finish();
                }else if(res.contains("nofree")) {
                    DataService.showAlert(ReserveReportActivity.this, "اعتبار پایین/مرخصی", "راننده گرامی شما در وضعیت آماده سرویس نیستید. اگر سرویسی دارد ابتدا آن را تکمیل کنید یا اینکه ممکن است اعتبار شما تمام شده باشد یا در مرخصی باشید",
                            getString(R.string.ok), "", 0, null);
                } else if(res.contains("other")){
                    DataService.showAlert(ReserveReportActivity.this, "اطلاع", "سرویس قبل از شما توسط راننده ی دیگری انتخاب و تایید شده است",
                            getString(R.string.ok), "", 0, null);
                    // The service went to another driver, so the list is reloaded. If the
                    // empty-list alert was shown before, an empty result from this reload stays
                    // silent.
                    loadReport();
                }else{
                    DataService.showAlert(ReserveReportActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull),
                            getString(R.string.ok), "", 0, null);
                }
            });
            executor.shutdown();
        });

    }

}
