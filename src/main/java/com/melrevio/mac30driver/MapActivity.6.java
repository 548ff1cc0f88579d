package com.melrevio.mac30driver;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MapActivity extends AppCompatActivity {
    MapView mapView;
    IGeoPoint centerPos;
    Marker myPosMarkerOSM;
    private IMapController mapController = null;
    TextView grabTimerT;
    Timer grabTimer;
    TimerTask grabTimerTask;
    long grabStartTime = 0;
    int svrgrabmin_id = 0;
    MediaPlayer mp = null;
    final Handler grabHandler = new Handler();

    Timer posTimer;
    TimerTask posTimerTask;
    final Handler posHandler;
    double lastLat;
    double lastLng;
    boolean posChanged;
    int chageCounter;

    /**
     * Builds an HTML fragment (<br> and <b> tags) describing the current service from
     * DataService.service. Any exception stops the building and returns the text assembled so far.
     */
    private String getServiceText() {

        String txt = "";
        try {
            if (!DataService.service.isNull("Des") && DataService.service.getString("Des").trim().length() > 1)
                txt += DataService.service.getString("Des").trim() + "<br>";
            if (!DataService.service.isNull("Willback") && DataService.service.getInt("Willback") == 1)
                txt += "رفت و برگشت<br>";
            // The pickup line falls back from FromAddress to DestName to a fixed "on the map"
            // text, so an address line is always added.
            if (!DataService.service.isNull("FromAddress") && !DataService.service.getString("FromAddress").isEmpty())
                txt += "آدرس : <b>" + DataService.service.getString("FromAddress") + "</b>";
            else if (!DataService.service.isNull("DestName") && DataService.service.getString("DestName").trim().length() > 1)
                txt += getString(R.string.address) + " : <b>" + DataService.service.getString("DestName").trim() + "</b>";
            else
                txt += getString(R.string.address) + " : روی نقشه";
            txt += "<br><br>مقصد :  <b>";
            if (!DataService.service.isNull("ToAddress") && !DataService.service.getString("ToAddress").isEmpty())
                txt += DataService.service.getString("ToAddress");
            else if (!DataService.service.isNull("DestName") && !DataService.service.getString("DestName").isEmpty())
                txt += " " + DataService.service.getString("DestName");
            else if (!DataService.service.isNull("Tolat") && DataService.service.getDouble("Tolat") > 0)
                txt += " روی نقشه";
            else
                txt += " نامشخص";
            if (!DataService.service.isNull("Name") && !DataService.service.getString("Name").isEmpty())
                txt += "</b><br><br>نام مسافر : <b>" + DataService.service.getString("Name") + "</b>";
            txt += "</b><br><br>";
            if (!DataService.service.isNull("To2lat") && DataService.service.getDouble("To2lat") > 0)
                txt += "دارای مقصد دوم<br><br>";
            // Min is shown only when its trimmed text is longer than one character and contains no
            // letter n.
            if (!DataService.service.isNull("Min") && DataService.service.getString("Min").trim().length() > 1 && !DataService.service.getString("Min").contains("n"))
                txt += "<br><br>\u0632\u0645\u0627\u0646 \u062a\u0642\u0631\u064a\u0628\u06cc \u0627\u0646\u062a\u0638\u0627\u0631 : <b>" + DataService.service.getString("Min") + " \u062f\u0642\u064a\u0642\u0647</b>";
            if (!DataService.service.isNull("Weight") && DataService.service.getInt("Weight") > 0)
                txt += "<br><br>وزن : <b>" + DataService.service.getString("Weight").trim() + "</b>";
            if (!DataService.service.isNull("OValue") && DataService.service.getString("OValue").trim().length() > 1)
                txt += "<br><br>محتوا و ارزش : <b>" + DataService.service.getString("OValue").trim() + "</b>";
        } catch (Exception e) {
        }
        return txt;
    }

    /**
     * Plays assets/sound/alarm<idx>.mp3 into a new player stored in mp, which is released when
     * playback completes. Every failure is ignored, so a missing file plays nothing.
     */
    private void playSound(int idx) {
        try {
            AssetFileDescriptor file = getAssets().openFd("sound/alarm" + String.valueOf(idx) + ".mp3");
            mp = new MediaPlayer();
            try {
                mp.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } catch (Exception e) {
            }
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    try {
                        mp.release();
                    } catch (Exception err) {
                    }
                }
            });
            try {
                mp.prepare();
                mp.start();
            } catch (IOException e) {
            }
        } catch (Exception err) {
        }
    }

    private void stopSound() {
        try {
            mp.release();
        } catch (Exception err) {
        }
    }

    public void startGrabTimer() {
        // Stopping hides grabTimerL, so it has to happen before the layout is shown again below.
        if (grabTimer != null)
            stopGrabTimerTask();
        grabTimerT.setText("");
        findViewById(R.id.grabTimerL).setVisibility(View.VISIBLE);
        // The grab start time is persisted together with the service id. A restarted activity
        // keeps counting from the stored start for the same SID, and only a different or missing
        // SID starts a new count.
        if (grabStartTime == 0 || svrgrabmin_id == 0 || svrgrabmin_id != DataService.SID) {
            grabStartTime = DataService.settings.getLong("svrgrabmin", 0);
            svrgrabmin_id = DataService.settings.getInt("svrgrabmin_id", 0);
            if (grabStartTime == 0 || svrgrabmin_id == 0 || svrgrabmin_id != DataService.SID) {
                // Stored in whole seconds, which is the same unit the tick below uses for diff.
                grabStartTime = (long)Math.floor(System.currentTimeMillis()/1000.0);
                svrgrabmin_id = DataService.SID;
                SharedPreferences.Editor editor = DataService.settings.edit();
                editor.putLong("svrgrabmin", grabStartTime);
                editor.putInt("svrgrabmin_id", DataService.SID);
                editor.apply();
            }
        }
        grabTimer = new Timer();
        grabTimerTask = new TimerTask() {
            public void run() {
                // TimerTask runs on a background thread. Posting through grabHandler moves the
                // view updates onto the thread that owns the handler.
                grabHandler.post(() -> {
                    // seconds elapsed since the grab started
                    String sTimer = "00";
                    double diff = Math.floor(System.currentTimeMillis()/1000.0) - grabStartTime;
                    // Alerts once when diff equals GRABTIMERSTART and again at every whole
                    // multiple of GRABTIMERPER. A diff of zero or less never alerts.
                    if (diff>0 && (diff==DataService.GRABTIMERSTART || diff%DataService.GRABTIMERPER==0))
                    {
                        DataService.showAlert(MapActivity.this, "زمان زیاد تا سوار کردن", "سفر را سریعتر مثبت کنید. مدت زمان تایید تا سوار شدن مشتری نباید طولانی شود", getResources().getString(R.string.yes), "", 0, null);
                        playSound(5);
                    }
                    // The proximity check runs only on every 50th second. It needs a positive
                    // fromDistance and positive driver and pickup coordinates.
                    try {
                        // approximate distance to the pickup point in metres
                        if (diff>0 && diff%50==0 && DataService.fromDistance>0 && DataService.lat>0 && DataService.lng>0 && !DataService.service.isNull("Fromlat") && !DataService.service.isNull("Fromlng") &&
                                DataService.service.getDouble("Fromlat")>0 && DataService.service.getDouble("Fromlng")>0 &&
                                Math.sqrt(Math.pow(Math.abs(DataService.lat-DataService.service.getDouble("Fromlat"))*112.3931987,2)+Math.pow(Math.abs(DataService.lng-DataService.service.getDouble("Fromlng"))*87.4607581,2))*1000<DataService.fromDistance)
                        {
                            playSound(4);
                            DataService.showAlert(MapActivity.this, "نزدیک به مسافر", "نزدیک به موقعیت مسافر هستید. فراموش نکنید که سوار شدن مسافر را بزنید.", "\u062a\u0627\u064a\u064a\u062f", "", 0, null);
                        }
                    }
                    catch (JSONException err)
                    {
                        throw new RuntimeException(err);
                    }
                    // A day or more shows "!". A zero or negative diff, where the clock is at or
                    // before the stored start, shows 00:00.
                    if (diff>=60*60*24) {
                        sTimer = "!";
                    }
                    else if (diff<=0)
                    {
                        sTimer = "00:00";
                    }
                    else {
                        // For example, diff 3725 gives sec 5, tot 62, m 2 and h 1, which displays
                        // "01:02:05". A diff of 125 displays "02:05".
                        int sec = (int) diff % 60;
                        String secStr;
                        if (sec<10)
                            secStr = ":0" + sec;
                        else
                            secStr = ":" + sec;
                        double tot = Math.floor(diff / 60);
                        if (tot == 0)
                            sTimer = "00" + secStr;
                        else if (tot > 59) {
                            int m = (int) tot % 60;
                            if (m<10)
                                sTimer = "0" + m + secStr;
                            else
                                sTimer = m + secStr;
                            double h = Math.floor(tot / 60);
                            if (h > 0)
                                if (h<10)
                                    sTimer = "0" + (int) h + ":" + sTimer;
                                else
                                    sTimer = (int) h + ":" + sTimer;
                        } else if (tot < 10)
                            sTimer = "0" + (int) tot + secStr;
                        else
                            sTimer = (int) tot + secStr;
                    }
                    grabTimerT.setText(sTimer);
                });
            }
        };
        // The first tick runs immediately, then one runs every second.
        grabTimer.schedule(grabTimerTask, 0, 1000);
    }

    public void stopGrabTimerTask() {
        findViewById(R.id.grabTimerL).setVisibility(View.GONE);
        if (grabTimer != null) {
            grabTimer.cancel();
            // Nulling the field lets startGrabTimer tell whether a timer is still running.
            grabTimer = null;
        }
    }

    public void startPosTimer() {
        if (posTimer != null)
            stopPosTimerTask();
        posTimer = new Timer();
        initializeTimerTask();
        // The first tick comes after one second, then one comes every two seconds.
        posTimer.schedule(posTimerTask, 1000, 2000);
    }

    public void stopPosTimerTask() {
        if (posTimer != null) {
            posTimer.cancel();
            posTimer = null;
        }
    }

    public void initializeTimerTask() {

        posTimerTask = new TimerTask() {
            public void run() {
                posHandler.post(new Runnable() {
                    public void run() {
                        // A latitude of 0 is treated as no position fix yet, so the marker is left
                        // untouched.
                        if (DataService.lat!=0)
                        {
                            myPosMarkerOSM.setPosition(new GeoPoint(DataService.lat, DataService.lng));
                            myPosMarkerOSM.setVisible(true);
                            // The marker's enabled flag marks the first handled fix. Centering and
                            // zoom 15 happen only on that fix, and only when pageStatus is 1 or
                            // lower.
                            if (!myPosMarkerOSM.isEnabled())
                            {
                                if (DataService.pageStatus<=1 && mapController!=null)
                                {
                                    mapController.setCenter(new GeoPoint(DataService.lat, DataService.lng));
                                    mapController.setZoom(15.0);
                                }
                                myPosMarkerOSM.setEnabled(true);
                            }
                        }
                        centerPos = mapView.getMapCenter();
                        // A moved centre sets posChanged. On page status 1, the next unchanged
                        // tick clears it. With no movement, chageCounter counts up to 6 and then
                        // resets to 0.
                        if (centerPos.getLatitude()==lastLat && centerPos.getLongitude()==lastLng)
                        {
                            if (DataService.pageStatus==1)
                            {
                                if (posChanged || chageCounter>5) {
                                    posChanged = false;
                                    chageCounter = 0;
                                }
                                else
                                    chageCounter++;
                            }
                        }
                        else
                        {
                            posChanged = true;
                            lastLat = centerPos.getLatitude();
                            lastLng = centerPos.getLongitude();
                        }
                    }
                });
            }
        };
    }

}
