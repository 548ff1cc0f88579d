package com.melrevio.mac30driver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

public class MapActivity extends AppCompatActivity {
    private IMapController mapController = null;
    LinearLayout blockL;
    LinearLayout TSHL;
    TextView TSH1T;
    View TSHLine;
    TextView TSH2T;
    private boolean ActivityStarted = false;
    MediaPlayer mediaPlayer;
    String block_Des;
    long block_Time;
    protected ArrayList<Marker> pub_icons;
    MapView mapView;
    private BroadcastReceiver mServiceReceiver;
    private BroadcastReceiver mNetworkReceiver;
    private BroadcastReceiver mMessageReceiver;
    private BroadcastReceiver mSvrCancelReceiver;
    ActivityResultLauncher<Intent> ResultLauncher;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers are unregistered only when ActivityStarted is true; super.onDestroy() runs
        // either way.
        if (!ActivityStarted) return;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSvrCancelReceiver);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * Fills the bonus/commission panel from DataService.TSH. It is hidden when pageStatus is above
     * 1, when TSH is null, when no flag is true, or when any JSON key read below is missing.
     */
    protected void setTSH() {
        if (DataService.pageStatus > 1) {
            TSHL.setVisibility(View.GONE);
            return;
        }

        try {
            int Vactive = 0;
            int Pactive = 0;
            int Vactives = 0;
            int Vactivem = 0;
            // A flag counts as on only when its key is present and true. A null TSH leaves all
            // four at 0, so the panel is hidden before TSH is read again.
            if (DataService.TSH != null) {
                if (!DataService.TSH.isNull("TSHvalueActive")) {
                    if (DataService.TSH.getBoolean("TSHvalueActive")) {
                        Vactive = 1;
                    }
                }
                if (!DataService.TSH.isNull("TSHprActive")) {
                    if (DataService.TSH.getBoolean("TSHprActive")) {
                        Pactive = 1;
                    }
                }
                if (!DataService.TSH.isNull("TSHvalueActiveS")) {
                    if (DataService.TSH.getBoolean("TSHvalueActiveS")) {
                        Vactives = 1;
                    }
                }
                if (!DataService.TSH.isNull("TSHvalueActiveM")) {
                    if (DataService.TSH.getBoolean("TSHvalueActiveM")) {
                        Vactivem = 1;
                    }
                }

            }

            // Lines are built in the order P, V, M, S. The first active one goes to s and each
            // later one overwrites s2. With P, V and S active, s holds P and s2 ends up as S.
            if (Pactive == 0 && Vactive == 0 && Vactives == 0 && Vactivem == 0) {
                TSHL.setVisibility(View.GONE);
            } else {
                TSHL.setVisibility(View.VISIBLE);
                TSH1T.setVisibility(View.GONE);
                TSHLine.setVisibility(View.GONE);
                TSH2T.setVisibility(View.GONE);
                // s is the first line, s2 the second; the first free line takes each new text
                String s = "";
                String s2 = "";
                if (Pactive != 0) {
                    // Once cnt reaches TSHprCount the reached text is shown; otherwise the
                    // remaining count is shown. Example: TSHprCount 10 and cnt 7 gives a line
                    // starting with "3".
                    if (DataService.TSH.getInt("TSHprCount") <= DataService.TSH.getInt("cnt")) {
                        // The rejection text wins only when NoSvrCNT is non-zero and below
                        // TSHprNosvr_cnt.
                        if (DataService.TSH.getJSONObject("TSHprRow").getInt("NoSvrCNT") != 0 && DataService.TSH.getJSONObject("TSHprRow").getInt("NoSvrCNT") < DataService.TSH.getInt("TSHprNosvr_cnt")) {
                            s = "تعداد رد سرویس بالا!";
                        } else if (DataService.TSH.getInt("TSHprTyp") == 0) {
                            s = "کمسیون سرویس ها " + DataService.format.format(Math.round(DataService.TSH.getInt("TSHprPR"))) + " درصد خواهد بود.";
                        } else {
                            s = "کمسیون فردا " + DataService.format.format(Math.round(DataService.TSH.getInt("TSHprPR"))) + " درصد خواهد بود.";
                        }
                    } else {
                        s = (DataService.TSH.getInt("TSHprCount") - DataService.TSH.getInt("cnt")) + " سرویس تا کمسیون " + DataService.format.format(Math.round(DataService.TSH.getInt("TSHprPR"))) + " درصد";
                    }
                }
                if (Vactive != 0) {
                    String line;
                    if (DataService.TSH.getInt("TSHvaluePR") <= DataService.TSH.getInt("cnt")) {
                        if (DataService.TSH.getJSONObject("TSHvalueRow").getInt("NoSvrCNT") != 0 && DataService.TSH.getJSONObject("TSHvalueRow").getInt("NoSvrCNT") < DataService.TSH.getInt("TSHvalueNosvr_cnt")) {
                            line = "تعداد رد سرویس بالا!";
                        } else {
                            line = "پاداش تعداد سرویس بالا شارژ شده است";
                        }
                    } else {
                        line = (DataService.TSH.getInt("TSHvaluePR") - DataService.TSH.getInt("cnt")) + " سرویس تا جایزه " + DataService.format.format(Math.round(DataService.TSH.getInt("TSHvalueV"))) + " " + DataService.moneyStr;
                    }
                    if (s.isEmpty()) s = line;
                    else s2 = line;
                }

                if (Vactivem != 0) {
                    String line;
                    if (DataService.TSH.getInt("TSHvaluePRM") <= DataService.TSH.getInt("cnt")) {
                        if (DataService.TSH.getJSONObject("TSHvalueMRow").getInt("NoSvrCNT") != 0 && DataService.TSH.getJSONObject("TSHvalueMRow").getInt("NoSvrCNT") < DataService.TSH.getInt("TSHvalueMNosvr_cnt")) {
                            line = "تعداد رد سرویس بالا!";
                        } else {
                            // The amount is Commission minus TSHvalueVM, then rounded. Example:
                            // Commission 12.6 and TSHvalueVM 2 gives 11.
                            line = "کمسیون امروز : " + DataService.format.format(Math.round(DataService.Commission - DataService.TSH.getInt("TSHvalueVM"))) + " " + DataService.moneyStr;
                        }
                    } else {
                        line = (DataService.TSH.getInt("TSHvaluePRM") - DataService.TSH.getInt("cnt")) + " سرویس تا کمسیون " + DataService.format.format(Math.round(DataService.Commission - DataService.TSH.getInt("TSHvalueVM"))) + " " + DataService.moneyStr;
                    }
                    if (s.isEmpty()) s = line;
                    else s2 = line;
                }

                if (Vactives != 0) {
                    String line;
                    if (DataService.TSH.getInt("TSHvaluePRS") <= DataService.TSH.getInt("cnt")) {
                        if (DataService.TSH.getJSONObject("TSHvalueSRow").getInt("NoSvrCNT") != 0 && DataService.TSH.getJSONObject("TSHvalueSRow").getInt("NoSvrCNT") < DataService.TSH.getInt("TSHvalueSNosvr_cnt")) {
                            line = "تعداد رد سرویس بالا!";
                        } else {
                            line = "پاداش تعداد سرویس بالا شارژ شده است";
                        }
                    } else {
                        line = (DataService.TSH.getInt("TSHvaluePRS") - DataService.TSH.getInt("cnt")) + " سرویس تا پاداش " + DataService.format.format(Math.round(DataService.TSH.getInt("TSHvalueVS"))) + " " + DataService.moneyStr;
                    }
                    if (s.isEmpty()) s = line;
                    else s2 = line;
                }

                TSH1T.setVisibility(View.VISIBLE);
                TSH1T.setText(s);
                if (!s2.isEmpty()) {
                    TSHLine.setVisibility(View.VISIBLE);
                    TSH2T.setVisibility(View.VISIBLE);
                    TSH2T.setText(s2);
                }
            }
        } catch (JSONException e) {
            // Any missing key or wrong type hides the whole panel rather than showing a partial
            // line.
            TSHL.setVisibility(View.GONE);
        }

    }

    /**
     * Watchdog loop that runs until DataService.closeApp. Every 60 s, while logged in, it restarts
     * LocationService if DataService.ast is null or not running.
     */
    class checkTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            while (!DataService.closeApp) {
                SystemClock.sleep(60000);

                if (DataService.loggedIn) {
                    if (DataService.ast == null || DataService.ast.getStatus() != AsyncTask.Status.RUNNING) {
                        try {
                            // A non-running ast is cancelled before the restart. Exceptions from
                            // cancel are ignored so the loop keeps going.
                            if(DataService.ast != null) DataService.ast.cancel(true);
                        } catch (Exception ignored) { }
                        startService(new Intent(getBaseContext(), LocationService.class));
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Stores the block reason and time before the overlay and countdown start, so the timer can
     * read them.
     */
    protected void goBlock(long Btime, String Bdes) {
        block_Des = Bdes;
        block_Time = Btime;
        blockL.setVisibility(View.VISIBLE);

        startCountDownTimer();

    }

    protected void checkNetMsg() {
        // With GPS off, the alert loops. Result 1 runs the whole check again; any other result
        // closes the app.
        if (!DataService.isGPSEnabled(this)) {
            DataService.showAlert(this, getString(R.string.noGPS), getString(R.string.noGPSFull), getString(R.string.ok), "", R.mipmap.gps, (result) -> {
                if (result == 1)
                    checkNetMsg();
                else
                    DataService.closeTheApp(this);
            });
        } else {
            // When logged out, no service, watchdog or timer is started.
            if (!DataService.loggedIn) return;
            if (DataService.ast == null)
                startService(new Intent(getBaseContext(), LocationService.class));
            // Only one checkTask at a time is kept in the static DataService.cTask, so a recreated
            // activity does not add a second loop.
            if (DataService.cTask == null || DataService.cTask.getStatus() == AsyncTask.Status.FINISHED) {
                DataService.cTask = new checkTask();
                // The task loops for the app's lifetime. Running it on the thread pool keeps it
                // from holding up AsyncTasks on the default serial executor.
                DataService.cTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // setStatus and startPosTimer are skipped until mapController is set.
            if (mapController != null)
                setStatus(DataService.pageStatus);
            if (DataService.pageStatus == 0)
                Toast.makeText(MapActivity.this, "\u0634\u0645\u0627 \u062e\u0627\u0631\u062c \u0627\u0632 \u0633\u0631\u0648\u064a\u0633 \u0647\u0633\u062a\u064a\u062f.", Toast.LENGTH_LONG).show();
            if (mapController != null)
                startPosTimer();


        }

    }

    /**
     * Acts as a toggle: a call while playing stops and resets without starting the new file.
     * Otherwise prepare() blocks the calling thread while the server file loads. All errors are
     * swallowed, so a failure just plays nothing.
     */
    public void playCallFile(int cid) {
        try{
            if (mediaPlayer == null)
                mediaPlayer = new MediaPlayer();
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            } else {

                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mediaPlayer.setDataSource("http://" + DataService.IP + "/mc/uploads/" + String.valueOf(cid) + ".mp3");
                mediaPlayer.prepare();
                mediaPlayer.start();


            }
        }catch (Exception ignored){}
    }

    /**
     * Same toggle. Here playback starts from the prepared listener after prepareAsync.
     */
    public void playMsgFile() {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mPlayer) {
                        mPlayer.start();
                    }
                });
            }

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            } else {
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // For a "def/" name the prefix is stripped to find a local copy. "def/a1" looks
                // for map30voice/a1.wav, and the server URL keeps the full name.
                if (DataService.msgfile.startsWith("def/")) {
                    File file1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/" + DataService.msgfile.substring(4) + ".wav");
                    if (!file1.exists())
                        mediaPlayer.setDataSource("http://" + DataService.IP + "/mc/uploads/" + DataService.msgfile + ".wav");
                    else
                        mediaPlayer.setDataSource(MapActivity.this, Uri.fromFile(file1));
                } else {
                    // Any other name plays map30voice/temp.wav whenever that file exists, whatever
                    // msgfile holds.
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/temp.wav");
                    if (!file.exists())
                        mediaPlayer.setDataSource("http://" + DataService.IP + "/mc/uploads/" + DataService.msgfile + ".wav");
                    else
                        mediaPlayer.setDataSource(MapActivity.this, Uri.fromFile(file));

                }
                mediaPlayer.prepareAsync();
            }
        } catch (Exception ignored) {
        }

    }

    public void playLocalFile(String fn) {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mPlayer) {
                        mPlayer.start();
                    }
                });
            }

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            } else {
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/" + fn + ".wav");
                // If the file is missing no source is set, prepareAsync throws, and the exception
                // is swallowed, so nothing plays.
                if (file.exists())
                    mediaPlayer.setDataSource(MapActivity.this, Uri.fromFile(file));

                mediaPlayer.prepareAsync();
            }
        } catch (Exception ignored) {
        }

    }

    public void price_changeClick(View view) {
        // Price changes open only at pageStatus 3 or above with a non-zero SID.
        if (DataService.pageStatus >= 3 && DataService.SID != 0) {
            Intent intent = new Intent(this, PriceActivity.class);
            startActivity(intent);
        }
    }

    public void playClick(View v) {
        // The call file is used only when playCall is set and pageStatus is exactly 3. A missing
        // CallID is ignored silently.
        if (DataService.playCall && DataService.pageStatus == 3) {
            try {
                PrepairCallFile(DataService.service.getInt("CallID"));
            } catch (JSONException ignored) {
            }
        } else {
            playMsgFile();
        }

    }

    public void recClick(View v) {

        Intent intent = new Intent(this, MsgVoiceActivity.class);
        startActivity(intent);
    }

    public void pSvrClick(View v) {

        Intent intent = new Intent(MapActivity.this, ServiceShowActivity.class);
        Bundle bundle = new Bundle();
        // Opens the newest public service, the last entry of pSvrList. An empty list throws here.
        bundle.putString("svr", DataService.pSvrList.get(DataService.pSvrList.size() - 1).toString());
        bundle.putBoolean("needok", true);
        bundle.putBoolean("isPublic", true);
        intent.putExtras(bundle);
        ResultLauncher.launch(intent);
    }

    /**
     * Markers are hidden, not removed, so addPubIcons can reuse them by index.
     */
    protected void clearPubIcons() {

        for (int i = 0; i < pub_icons.size(); i++) {
            pub_icons.get(i).setVisible(false);
        }
        mapView.invalidate();
    }

    protected void addPubIcons() {
        if (DataService.pub_svr_list == null || DataService.pub_svr_list.length() == 0)
            return;
        int k = 0;
        while (DataService.pub_icon_blobk && k++ < 20) SystemClock.sleep(100);
        DataService.pub_icon_blobk = true;
        // pi counts only entries with Fromlat > 0. Pooled markers are reused in that order, and a
        // new one is created when the list outgrows the pool. Markers past pi keep their earlier
        // visibility.
        int pi = 0;
        try {
            for (int i = 0; i < DataService.pub_svr_list.length(); i++) {
                try {
                    if (!DataService.pub_svr_list.getJSONObject(i).isNull("Fromlat") && DataService.pub_svr_list.getJSONObject(i).getDouble("Fromlat") > 0) {

                        if (pub_icons.size() >= pi + 1) {
                            pub_icons.get(pi).setPosition(new GeoPoint(DataService.pub_svr_list.getJSONObject(i).getDouble("Fromlat"), DataService.pub_svr_list.getJSONObject(i).getDouble("Fromlng")));
                            pub_icons.get(pi).setVisible(true);

                        } else {
                            Marker marker = new Marker(mapView);

                            // The bottom-centre anchor puts the pin's tip on the pickup point. A
                            // null info window means a tap shows no popup.
                            marker.setAnchor(0.5f, 1.0f);
                            marker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.svrpos, null));
                            marker.setInfoWindow(null);
                            marker.setPosition(new GeoPoint(DataService.pub_svr_list.getJSONObject(i).getDouble("Fromlat"), DataService.pub_svr_list.getJSONObject(i).getDouble("Fromlng")));
                            marker.setVisible(true);
                            marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(Marker marker, MapView mapView) {

                                    int k = 0;
                                    while (DataService.pub_icon_blobk && k++ < 20) SystemClock.sleep(100);
                                    DataService.pub_icon_blobk = true;
                                    try {
                                        for (int i = 0; i < DataService.pub_svr_list.length(); i++) {
                                            // The service is found by exact coordinate equality
                                            // with the marker position, and the first match wins.
                                            if (DataService.pub_svr_list.getJSONObject(i).getDouble("Fromlat") == marker.getPosition().getLatitude() && DataService.pub_svr_list.getJSONObject(i).getDouble("Fromlng") == marker.getPosition().getLongitude()) {
                                                try {
                                                    int t = DataService.pub_svr_list.getJSONObject(i).getInt("Status");
                                                    // Status -5 or -8 passes true to loadSetSvr.
                                                    loadSetSvr(DataService.pub_svr_list.getJSONObject(i).getInt("ID"), t == -5 || t == -8);
                                                    break;
                                                } catch (JSONException ignored) {
                                                    break;
                                                }
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    DataService.pub_icon_blobk = false;
                                    // Returning false lets osmdroid go on with its default marker
                                    // tap handling.
                                    return false;
                                }
                            });
                            pub_icons.add(marker);
                            mapView.getOverlays().add(pub_icons.get(pub_icons.size() - 1));
                        }
                        pi++;
                    }
                } catch (JSONException ignored) {
                }
            }
            mapView.invalidate();
        } catch (Exception ignored) {
        }
        // Cleared after the outer catch as well, so an exception cannot leave the flag set.
        DataService.pub_icon_blobk = false;
    }

    protected void moveToFront() {
        ActivityManager mgr = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = mgr.getRunningTasks(Integer.MAX_VALUE);
        for (int i = 0; i < taskList.size(); i++) {
            // Every task whose base activity name contains "mac30driver" is brought forward along
            // with the home screen.
            if (taskList.get(i).baseActivity.toShortString().indexOf("mac30driver") > -1) {
                mgr.moveTaskToFront(taskList.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
            }
        }
    }

}
