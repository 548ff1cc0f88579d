/*
 * Shows the list from the server's turnlist call, reloads it every 50 seconds while the screen is
 * visible, and lets the screen appear over the lock screen. MessageRunnable drives the reload: it
 * calls loadTurn and reposts itself on the shared handler only while isInside is true, which
 * onResume sets and onStop clears. loadTurn posts in the background and gives the "List" array to
 * showList, which fills nList and attaches IconicAdapter; getView reads each row from turnList at
 * the same position. refreshClick runs the same load on demand.
 */
package com.melrevio.mac30driver;

import android.app.KeyguardManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TurnList extends AppCompatActivity {
    TextView placesDes;
    /**
     * True from onResume until onStop; the reload runnable checks it before each load.
     */
    boolean isInside;
    ArrayList<String> nList = new ArrayList<String>();
    public ListView listView;
    /**
     * Array last given to showList; IconicAdapter reads each row from it by position.
     */
    JSONArray turnList;
    AlertDialog progDialog;
    /**
     * Created during construction on the main thread, so runnableCode runs on the UI thread and
     * may touch views.
     */
    Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allowOnLockScreen();
        setContentView(R.layout.activity_turnlist);
        init();
        // run() only loads when isInside is true; onResume posts it again, so a return to the
        // screen restarts the polling.
        handler.post(runnableCode);
    }
    /**
     * From API 27 (O_MR1) the activity methods and requestDismissKeyguard are used; older versions
     * use the matching window flags.
     */
    private void allowOnLockScreen(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        }
        else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | // dismiss the lock screen if it is not secure
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | // when locked from first screen
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); // turn on screen
        }
    }
    public void backClick(View view) {
        finish();
    }
    /**
     * Runs the same load as the timer; a RejectedExecutionException from the executor is caught
     * and ignored.
     */
    public void refreshClick(View view) {
        try {
            loadTurn();
        } catch (RejectedExecutionException ex) {
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        isInside=true;
        // the reload loop ends while the screen is stopped; it starts again here
        handler.removeCallbacks(runnableCode);
        handler.post(runnableCode);
    }
    @Override
    public void onStop() {
        super.onStop();
        isInside = false;
    }
    /**
     * Starts with the list hidden and a loading message shown until a reply changes them.
     */
    private void init() {
        listView=findViewById(R.id.list);
        listView.setVisibility(View.GONE);
        TextView T = findViewById(R.id.titleT);
        T.setTypeface(DataService.Titr);
        placesDes = findViewById(R.id.msgT);
        placesDes.setTypeface(DataService.Titr);
        placesDes.setVisibility(View.VISIBLE);
        placesDes.setText("بارگذاری از سرور");
        progDialog=DataService.getProcessBox(this,true);
    }
    /**
     * An empty array still shows the empty list and hides the message, unlike the report screens,
     * which fall back to their empty state.
     */
    public void showList(JSONArray turnList) {
        placesDes.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        this.turnList=turnList;
        nList.clear();
        for (int i=0; i<this.turnList.length();i++){
            try {
                // "-" stands in for an unreadable Name, so nList stays aligned with turnList
                // positions.
                nList.add(this.turnList.getJSONObject(i).getString("Name"));
            } catch (JSONException e) {
                nList.add("-");
            }
        }
        listView.setAdapter(new IconicAdapter());
    }
    class IconicAdapter extends ArrayAdapter<String> {

        IconicAdapter() {
            // Rows use row_zone with nameT as the text target; nList supplies the count and
            // default names.
            super(TurnList.this, R.layout.row_zone, R.id.nameT, nList);
        }

        public View getView(int position, View convertView,
                            ViewGroup parent) {
            View row= super.getView(position, convertView, parent);
            TextView T=row.findViewById(R.id.nameT);
            // Any exception stops filling this row, and the row is returned as far as it was
            // filled.
            try {
                JSONObject sv = turnList.getJSONObject(position);
                // With DataService.see_turns_code set, the name field shows the entry's Time value
                // instead of its Name; cntT then gets the ID.
                if(DataService.see_turns_code) T.setText(sv.getString("Time"));
                else T.setText(sv.getString("Name"));
                T.setTypeface(DataService.Titr);
                T = row.findViewById(R.id.cntT);
                T.setTypeface(DataService.Titr);
                T.setText(String.valueOf(sv.getInt("ID")));
            } catch (Exception e) {
            }
            return(row);
        }
    }
    protected void loadTurn(){
        DataService.noNotify=true;
        progDialog.show();
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            String res = DataService.post( "turnlist","id="+DataService.idS);
            runOnUiThread(() -> {
                DataService.noNotify=false;
                if(progDialog!=null) progDialog.dismiss();
                // Replies shorter than 4 characters or lacking a brace only produce a toast and
                // leave the screen as it was.
                if ((res.length()< 4)||(!res.contains("{"))||(!res.contains("}"))) {
                    Toast.makeText(this, "اشکال در سرور-مجدد تلاش کنید", Toast.LENGTH_LONG).show();
                }else {
                    try {
                        // Only the text from the first { to the last } is parsed, so text around
                        // the JSON object is ignored.
                        JSONObject jObjectRes = new JSONObject(res.substring(res.indexOf("{"), res.lastIndexOf("}") + 1));
                        // res -1 shows the not-in-turn message; otherwise, when res is not 0, only
                        // a reply with a List key reaches showList, and the rest show the server
                        // error text.
                        if (jObjectRes.getInt("res") == -1) {
                            placesDes.setVisibility(View.VISIBLE);
                            placesDes.setText("در نوبت نيستيد!");
                        } else if (jObjectRes.getInt("res") == 0) {
                            Toast.makeText(this, "اشکال در سرور-مجدد تلاش کنید", Toast.LENGTH_LONG).show();
                            placesDes.setText("اشکال در سرور-مجدد تلاش کنید");
                        } else if (jObjectRes.has("List")) {
                            showList(jObjectRes.getJSONArray("List"));
                        }else {
                            Toast.makeText(this, "اشکال در سرور-مجدد تلاش کنید", Toast.LENGTH_LONG).show();
                            placesDes.setText("اشکال در سرور-مجدد تلاش کنید");
                        }
                    } catch (Exception ex) {
                    }
                }
            });
            service.shutdown();
        });
    }
    /**
     * A single instance, so removeCallbacks in onResume can cancel its pending repost before
     * posting it again.
     */
    private MessageRunnable runnableCode = new MessageRunnable();

    // reloads the turn list every 50 seconds while the screen is shown
    class MessageRunnable implements Runnable {
        @Override
        public void run() {
            // With isInside false the runnable neither loads nor reposts, which ends the loop
            // until onResume posts it again.
            if(isInside) {
                loadTurn();
                // The next run is due 50000 ms after this one, not after the reply, since loadTurn
                // returns as soon as its task is queued.
                handler.postDelayed(runnableCode,50000);
            }
        }
    }
}
