/*
 * Runs the driver's main screen: a map with markers for the driver, the customer and the
 * destinations, a side menu, and one bottom button set per work state. onCreate registers the
 * result launchers and starts the permission walk (checkAndRun, checkAllPermissions,
 * onRequestPermissionsResult). That walk re-enters itself until every step passes, and only then
 * does startapp build the map, run init, register the local broadcast receivers and start the
 * position timer. The work state lives in DataService.pageStatus: 0 off duty, 1 ready, 2 viewing
 * an offered service, 3 going to the customer, 4 going to the destination. setStatus redraws the
 * screen for each state, and the receivers, buttons and server replies move between states by
 * calling it. Server calls run through DataService.post on a throw-away single-thread executor and
 * hand their reply back with runOnUiThread. Most shared state is in DataService static fields,
 * which the background service and the other screens read and write as well.
 */
package com.melrevio.mac30driver;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.tilesource.FileBasedTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

/**
 * Until startapp() has run, ActivityStarted stays false and the view fields are unset, so
 * onResume, onPause, onDestroy and onKeyDown return early.
 */
public class MapActivity extends AppCompatActivity {


    /**
     * Progress box from init(). Each server call that blocks the screen shows it before posting
     * and dismisses it on the UI thread when the reply arrives.
     */
    AlertDialog progDialog;
    /**
     * Reusable pool of public-service markers. addPubIcons repositions existing entries before it
     * creates new ones, and clearPubIcons only hides them, so every marker stays in the map
     * overlays once added.
     */
    protected ArrayList<Marker> pub_icons;
    /**
     * Always false here; the constructor assigns it and nothing in this class reads it.
     */
    private final boolean prsuDriver;
    TextView menu9T;

    LinearLayout blackLy;
    LinearLayout liout9;

    TextView svrcountT;
    TextView msgcount;
    /**
     * isInside is true between onResume and onPause; while it is false, server replies show a
     * toast instead of an alert. firstEnterance lets checkDebt show the credit message once per
     * run. justStarted makes the first logged-in resume open StartActivity. tts_checked limits the
     * speech engine setup to one pass.
     */
    public boolean isInside = false, firstEnterance = true, justStarted = true, tts_checked = false;
    Marker Dest2MarkerOSM;

    MediaPlayer mediaPlayer = null;

    /**
     * Runs the block countdown. A non-null value means the countdown is running, so
     * startCountDownTimer does not start a second one.
     */
    Timer countDownTimer = null;
    TimerTask countDownTask;

    /**
     * Set after a service is handled, in states 3 and 4 or after a rejection. The next switch to
     * state 0 or 1 then fetches the bonus report through checkTSH, which clears it again.
     */
    boolean needCheckTSH;
    /**
     * Counts position-timer ticks in which the map centre did not move.
     */
    int unchangedTicks;

    /**
     * Map centre seen at the previous position tick. A tick compares against it and overwrites it
     * when the centre moves.
     */
    double lastLat = 0, lastLng = 0;

    boolean posChanged;

    /**
     * Drives the one-second grab clock in state 3. startGrabTimer replaces it and
     * stopGrabTimerTask cancels it.
     */
    Timer grabTimer;

    LinearLayout navigationL, menu9Lay, blockL;

    LinearLayout bottomTextL;
    TextView bottomTextT, titleT, drivernameT;

    LinearLayout turnTextL, TSHL;
    View TSHLine;
    TextView turnTextT;
    ScrollView sliderLy;
    LinearLayout pSvrL;
    Button bottonB1;
    TextView PopupMsgT, pSvrT;
    TextView blockTimerT;
    ImageView price_change;
    Button bottonB2, bottonB10;
    Bundle savedIState;
    TimerTask grabTimerTask;
    IGeoPoint centerPos;
    /**
     * ResultLauncher confirms DataService.publicServiceID with okSvrTask op 5 when
     * ServiceShowActivity returns OK. ResultPubSvrLauncher handles a service picked from a map
     * marker and reads pub_svr_id and pub_svr_is_free, which loadSetSvr stores before it launches.
     */
    ActivityResultLauncher<Intent> ResultLauncher, ResultPubSvrLauncher;
    /**
     * Only the first logged-in resume plays the greeting voice and starts the voice-file download.
     */
    boolean firstResume = true;
    /**
     * Both values are Unix times in seconds. grabStartTime marks when the current service was
     * accepted. block_Time marks when a block ends; goBlock sets it and the countdown compares it
     * against the clock.
     */
    long grabStartTime=0, block_Time = 0;
    /**
     * Service id that grabStartTime belongs to. The pair is also stored in settings so the grab
     * clock survives a restart of the screen.
     */
    int svrgrabmin_id =0;
    /**
     * Stays null when the offline map file is missing, because startapp then skips the controller
     * setup. Every map move in this class checks it first.
     */
    private IMapController mapController = null;
    private boolean ActivityStarted =false;
    /**
     * Player for the alarm sounds taken from assets. playSound replaces it on each call and
     * stopSound releases it.
     */
    MediaPlayer mp=null;
    /**
     * Created while the activity is constructed, so it posts to the main thread. The grab
     * TimerTask runs on the Timer's own thread and uses it to reach the views.
     */
    final Handler grabHandler = new Handler();
    /**
     * Created in startapp only when a map is available. setStatus shows and hides the customer and
     * destination markers by state, and the position timer drives myPosMarkerOSM.
     */
    Marker myPosMarkerOSM, cuMarkerOSM, DestMarkerOSM;
    TextView  TSH1T, TSH2T, driverDebtT;
    Button topB, cuDebtB;
    Timer posTimer;
    TimerTask posTimerTask;
    /**
     * Reason text of the current block, shown by blockLClick.
     */
    String block_Des = "";
    /**
     * posHandler and handler also bind to the main thread at construction. The position and
     * countdown tasks post through them, because Timer threads cannot touch views.
     */
    final Handler posHandler;
    final Handler handler;
    MapView mapView;
    TextView grabTimerT;
    ImageView to2I, toI, fromI, wirelessI,  play;

    /**
     * Result of CuDebtActivity. An OK result re-runs showSvrText so the customer debt line and
     * button are redrawn.
     */
    private ActivityResultLauncher<Intent> launcher;

    /**
     * Created in the constructor and registered in startapp. They need the views that init()
     * finds, so they are registered after it.
     */
    private BroadcastReceiver mServiceReceiver, mTurnReceiver, mDebtReceiver, mNetworkReceiver, mSvrCancelReceiver, mPubSvrReceiver;
    private BroadcastReceiver mMessageReceiver;

    /**
     * Id of the last service broadcast handled. Together with lastRSvrT it drops a repeat of the
     * same service that arrives within 15 seconds.
     */
    private int lastRSvr;
    // times in milliseconds: an int would cut them, and the 15 s repeat checks would never hold
    private long lastRMsgT, lastRSvrCT, lastRSvrT;
    /**
     * Text of the last message shown. A repeat within 15 seconds of lastRMsgT is dropped.
     */
    private String lastRMsg;

    /**
     * Seconds left in the current block, recomputed on each countdown tick from block_Time.
     */
    protected int blockSecondsLeft = 0;
    /**
     * Public service picked on the map. loadSetSvr stores its id and whether its status marks it
     * free, and ResultPubSvrLauncher later reserves it when free or confirms it with okSvrTask op
     * 5 otherwise.
     */
    int pub_svr_id;
    boolean pub_svr_is_free = true;


    /**
     * Receives the return from the all-files access settings page opened by
     * requestStoragePermission. It is a field initializer, so it is registered before the activity
     * starts, as registerForActivityResult requires.
     */
    private ActivityResultLauncher<Intent> storageActivityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Only from Android 11 does this page grant anything, and there the
                            // grant is read back with isExternalStorageManager. On older versions
                            // the callback just resumes the walk.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                //Android is 11 (R) or above
                                if (Environment.isExternalStorageManager()) {
                                    //Manage External Storage Permissions Granted
                                    checkAndRun();
                                } else {
                                    // With no storage access the app cannot work; every button of
                                    // this alert closes the app.
                                    DataService.showAlert(MapActivity.this, getString(R.string.error), "به دلیل عدم تایید مجوز امکان استفاده از نرم افزار وجود ندارد", getString(R.string.exit), "", 0,
                                            new DataService.DialogInterface() {
                                                @Override
                                                public void onDialogFinished(int which) {

                                                    DataService.closeTheApp(MapActivity.this);
                                                }
                                            }
                                    );

                                }
                            } else {
                                //Android is below 11 (R)
                                checkAndRun();
                            }

                        }
                    });


    // The overlay settings page returns no result; coming back re-enters checkAndRun().
    private final ActivityResultLauncher<Intent> overlayLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> checkAndRun());

    // Sets up the broadcast receivers for messages, service changes, turns, debt and network state.
    public MapActivity() {
        // The constructor runs on the main thread, so the handlers made here post there.
        prsuDriver = false;
        posHandler = new Handler();
        handler = new Handler();

        // Handles every "message" broadcast. A one-character "*" or "+" is a refresh signal, a
        // chat token updates the chat, and JSON with "msgfile" is a voice message. Other JSON is a
        // public service offer, and any remaining text is shown as a message from base.
        this.mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msg = intent.getStringExtra("msg");
                // A one-character string that contains "*" is exactly "*", and it asks only for
                // the service count to be redrawn.
                if (msg.length() == 1 && msg.contains("*")) {
                    update_cnt();
                } else if (msg.length() == 1 && msg.contains("+"))
                {
                    // "+" redraws the service details, except in state 2 when details are set to
                    // stay hidden.
                    if (!(DataService.pageStatus == 2 && DataService.DONotShowSvr)) {
                        showSvrText();
                    }
                } else
                {


                    // the same message again within 15 s is dropped; each chat signal stands for a new
                    // line, and leaves the last message as it was
                    if (!msg.equals("CHATDFMK")) {
                        if (System.currentTimeMillis() - lastRMsgT < 15000 && lastRMsg.equals(msg))
                            return;
                        lastRMsgT = System.currentTimeMillis();
                        lastRMsg = msg;
                    }

                    // With chat enabled, an open chat screen reloads in place. Otherwise the badge
                    // shows the unread count, for example chatLastID 12 and chatID 9 show 3.
                    if (!DataService.noChat && DataService.P_Chat && msg.equals("CHATDFMK")) {
                        if (DataService.chatActivity != null && DataService.chatActivity.isInside) {
                            DataService.chatActivity.loadReport();
                        } else {
                            msgcount.setVisibility(View.VISIBLE);
                            msgcount.setText(String.valueOf(DataService.chatLastID - DataService.chatID));
                        }
                        return;
                    } else {
                        // With chat off, the chat token is dropped silently instead of being shown
                        // as text.
                        if (msg.equals("CHATDFMK")) return;
                    }
                    boolean show = true;
                    // A voice message is JSON text with a msgfile key. It wakes the screen and is
                    // played, not shown.
                    if (msg.charAt(0) == '{' && msg.indexOf('}') > 0 && msg.contains("msgfile")) {
                        wakeup();

                        try {
                            JSONObject jData = new JSONObject(msg);

                            DataService.msgfile = jData.getString("msgfile");
                            // A "def/" name is one of the shared voices that downloadVoices may
                            // already have stored; playMsgFile looks for a local copy first. Any
                            // other name is fetched to temp.wav and played from there.
                            if (DataService.msgfile.startsWith("def/")) {
                                playMsgFile();
                            } else {
                                downloadPlayMsgVoice();
                            }

                        } catch (JSONException ex) {
                            // a voice message that does not parse names no file to play
                        }
                        return;
                    }


                    // Any other JSON is a public service offer. When DataService.P_PSvr is off it
                    // is dropped entirely.
                    if (msg.charAt(0) == '{' && msg.indexOf('}') > 0) {//اطلاع سرویس عمومی
                        if (!DataService.P_PSvr) return;
                        show = false;
                        // Cleared before the offer is handled.
                        DataService.publicServiceID = 0;
                        try {
                            JSONObject svr = new JSONObject(msg);
                            // Stamps the time of receipt into the offer, so the stored list
                            // records when each offer arrived.
                            svr.put("tm", System.currentTimeMillis());
                            boolean found = false;
                            // Offers are keyed by ID. A repeat replaces the stored copy in place
                            // and does not change the count or speak again.
                            for (int i = 0; i < DataService.pSvrList.size(); i++) {
                                if (svr.getInt("ID") == DataService.pSvrList.get(i).getInt("ID")) {
                                    DataService.pSvrList.set(i, svr);///یعنی قبلا بوده
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                DataService.pSvrList.add(svr);
                                pSvrL.setVisibility(View.VISIBLE);
                                // Only a new offer updates the count label and is spoken.
                                pSvrT.setText(String.valueOf(DataService.pSvrList.size()) + " سرویس اشتراکی");

                                // Spoken only when the speech engine was set up and public-service
                                // speech is not muted. QUEUE_ADD puts it after any speech already
                                // playing.
                                if (DataService.ttsOK && !DataService.ttsNoPubSvr) {
                                    String txt = "سرویس اشتراکی. " + "آدرس. " + svr.getString("FromAddress");
                                    // The destination name is added only when the key is present,
                                    // not null and not blank after trimming.
                                    if (!svr.isNull("DestName") && !svr.getString("DestName").trim().isEmpty()) {
                                        txt += ". مقصد. " + svr.getString("DestName").trim();
                                    }
                                    DataService.tts.speak(txt, TextToSpeech.QUEUE_ADD, null, null);
                                }
                            }

                            // While the service list screen is open, the offer is only stored
                            // there, and this screen neither wakes up nor comes to the front.
                            if (!DataService.is_inside_svr_list) {


                                wakeup();

                                // With NoSHowNewSvr set, ServiceShowActivity opens at once.
                                // Otherwise an alert asks first, and only button 1 opens it.
                                // Either way the OK result goes to ResultLauncher.
                                if (DataService.NoSHowNewSvr) {
                                    Intent showIntent = new Intent(MapActivity.this, ServiceShowActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("svr", svr.toString());
                                    bundle.putBoolean("needok", true);
                                    bundle.putBoolean("isPublic", true);
                                    showIntent.putExtras(bundle);
                                    ResultLauncher.launch(showIntent);
                                } else {
                                    DataService.showAlert(MapActivity.this, "سرویس اشتراکی", "سرویس اشتراکی جدید از مرکز دارید. هر راننده ای زودتر تایید کند می تواند سرویس را انجام دهد.", "مشاهده سرویس", getString(R.string.cancel), 0, new DataService.DialogInterface() {
                                        @Override
                                        public void onDialogFinished(int which) {
                                            stopSound();
                                            if (which == 1) {
                                                Intent intent = new Intent(MapActivity.this, ServiceShowActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("svr", svr.toString());
                                                bundle.putBoolean("needok", true);
                                                bundle.putBoolean("isPublic", true);
                                                intent.putExtras(bundle);
                                                ResultLauncher.launch(intent);
                                            }
                                        }


                                    });
                                }

                                // Brings the app's task to the front so the driver sees the offer
                                // over other apps.
                                moveToFront();
                            }

                        } catch (JSONException ex) {
                            // Text in braces that is no service (no ID, or not JSON at all) is
                            // shown as a plain message below.
                            show = true;
                        } catch (Exception e) {
                            // Any other failure shows the exception message as the title and the
                            // raw text as the body.
                            DataService.showAlert(MapActivity.this, e.getMessage(), msg, getString(R.string.ok), "", 0, null);
                        }

                    }

                    // Either marker token asks for a fresh debt check. Both are removed from the
                    // text, and the rest is still shown below as a normal message.
                    if (msg.contains("RTMJUfdRE") || msg.contains("RTMJUfdKE")) {
                        wakeup();
                        msg = msg.replace("RTMJUfdKE", "");
                        msg = msg.replace("RTMJUfdRE", "");
                        checkDebt();

                    }
                    // show is false only for public-service JSON, so every other message ends in an
                    // alert.
                    if (show) {
                        // Closing the alert also stops any alarm sound started for it.
                        DataService.showAlert(MapActivity.this, getString(R.string.msfFromBase), msg, getString(R.string.ok), "", 0, new DataService.DialogInterface() {
                            @Override
                            public void onDialogFinished(int which) {
                                stopSound();
                            }
                        });

                        // Spoken only when speech was set up and message speech is not muted.
                        if (DataService.ttsOK && !DataService.ttsNoMsg) {
                            DataService.tts.speak("پیام. " + msg, TextToSpeech.QUEUE_ADD, null, null);
                        }
                    }
                }
            }

        };

        // With lastRMsgT at 0 the first 15-second test fails, and lastRMsg starts non-null so the
        // equals call in that test has a string to work on.
        lastRMsg = "";
        lastRMsgT = 0;


        // Handles a service cancel or finish reported by the server. Any second broadcast within
        // 15 seconds of the previous one is dropped, whatever its type.
        this.mSvrCancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (System.currentTimeMillis() - lastRSvrCT < 15000) return;
                lastRSvrCT = System.currentTimeMillis();
                // A broadcast without a type is treated as type 3.
                int typ = intent.getIntExtra("typ", 3);
                // Clears the current service and call, then returns the screen to state 1 before
                // telling the driver.
                DataService.SID = 0;
                DataService.callID = 0;
                wakeup();
                setStatus(1);
                // A type-1 cancel opens BlockActivity instead of the alert when
                // DataService.P_CuBlock is set.
                if (typ == 1 && DataService.P_CuBlock) {
                    startActivity(new Intent(MapActivity.this, BlockActivity.class));
                } else {
                    String msg = "";
                    // typ picks one of four fixed texts. Any other value leaves msg empty, so the
                    // alert shows only its title.
                    if (typ == 1)
                        msg = "سرويس از طرف مسافر کنسل شد";
                    else if (typ == 2)
                        msg = "سرويس از طرف مرکز کنسل شد";
                    else if (typ == 3)
                        msg = "اتمام سرويس در مرکز ثبت شد";
                    else if (typ == 4)
                        msg = "سرويس توسط راننده ديگر دريافت شد";


                    DataService.showAlert(MapActivity.this, "تغيير وضعيت سرويس", msg, getString(R.string.ok), "", 0, new DataService.DialogInterface() {
                        @Override
                        public void onDialogFinished(int which) {
                            stopSound();
                        }
                    });
                }


            }

        };


        // Redraws the public-service markers from DataService.pub_svr_list. They are always hidden
        // first and shown again only in state 1.
        this.mPubSvrReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                clearPubIcons();
                if (DataService.pub_svr_list != null && DataService.pageStatus == 1) addPubIcons();
            }
        };


        this.pub_icons = new ArrayList<Marker>();

        // Shows the driver's place in the zone queue. ID -1 is ignored, and so is everything while
        // DataService.loadTurn is false, which setStatus allows only in state 1.
        this.mTurnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               int id = intent.getIntExtra("ID", 0);
               int no = intent.getIntExtra("no", 0);
               if(id!=-1&& DataService.loadTurn) {
                  // ID 0 means the driver is not in any queue.
                  if(id == 0){
                      turnTextL.setVisibility(View.VISIBLE);
                      turnTextT.setText("در نوبت نیستید");
                  }
                  else{
                      // Looks the zone up by id and does not stop at the first hit, so the last
                      // matching zone sets the text. An id with no zone leaves the label
                      // unchanged.
                      for(int i=0; i< DataService.zoneList.size();i++){
                          if(DataService.zoneList.get(i).id==id){
                              turnTextL.setVisibility(View.VISIBLE);
                              // no -1 means a place without a number, so only the zone name is
                              // shown.
                              if(no==-1)
                                  turnTextT.setText("در نوبت "+DataService.zoneList.get(i).name.trim());
                              else
                                  turnTextT.setText("نوبت "+no+ " در "+DataService.zoneList.get(i).name.trim());
                          }
                      }

                  }

               }


            }
        };

        // Redraws the driver's name and credit from DataService.finalDEBT. The debt broadcast
        // carries nothing itself; the code that sends it fills that object first.
        this.mDebtReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {

                    drivernameT.setText(DataService.D_Name);
                    // An err_Des longer than three characters replaces the balance and is shown in
                    // red.
                    if (DataService.finalDEBT.has("err_Des") && DataService.finalDEBT.getString("err_Des").length() > 3) {
                        driverDebtT.setText(DataService.finalDEBT.getString("err_Des"));
                        driverDebtT.setTextColor(Color.RED);
                    } else {
                        // A type above 1 shows the debt value as text, as an end point of the
                        // credit. Otherwise the number is rounded and grouped by the default
                        // locale, for example 12345.6 shows as 12,346 with the debtor suffix, and
                        // a negative value shows its absolute amount.
                        if (DataService.finalDEBT.getInt("type") > 1) {
                            driverDebtT.setText("اعتبار تا : " + DataService.finalDEBT.getString("debt"));
                        } else {
                            if (DataService.finalDEBT.getDouble("debt") > 0)
                                driverDebtT.setText("اعتبار : " + String.format(Locale.getDefault(), "%,d", (int) (Math.round(DataService.finalDEBT.getDouble("debt")))) + " بدهکار");
                            else if (DataService.finalDEBT.getDouble("debt") == 0)
                                driverDebtT.setText("اعتبار : 0");
                            else
                                driverDebtT.setText("اعتبار : " + String.format(Locale.getDefault(), "%,d", (int) (Math.round(DataService.finalDEBT.getDouble("debt") * -1))) + " ");
                        }
                        // DataService.expired is what turnTextClick and menu4Click check before
                        // letting the driver join a queue.
                        DataService.expired = DataService.finalDEBT.getBoolean("expire");
                        if (DataService.finalDEBT.getBoolean("expire")) {
                            driverDebtT.setTextColor(Color.RED);
                        } else
                            driverDebtT.setTextColor(getColor(R.color.colorText));
                        // The msg text is shown when statusch is true, or on the first entrance
                        // when it lacks a fixed word. This receiver reads firstEnterance but never
                        // clears it; only checkDebt does.
                        if ((DataService.finalDEBT.has("statusch") && DataService.finalDEBT.getBoolean("statusch")) || (DataService.finalDEBT.has("msg") && firstEnterance && !DataService.finalDEBT.getString("msg").contains("آماده"))) {
                            if (isInside)
                                DataService.showAlert(MapActivity.this, "اعتبار", DataService.finalDEBT.getString("msg"), getResources().getString(R.string.yes), "", 0, null);
                            else
                                Toast.makeText(MapActivity.this, DataService.finalDEBT.getString("msg"), Toast.LENGTH_LONG).show();

                        }
                    }
                    // Status 0 with a positive Block_Time blocks the driver. Five seconds are
                    // added to the end time passed to goBlock. Any other reply hides a block panel
                    // that is still showing.
                    if (DataService.finalDEBT.getInt("Status") == 0 && DataService.finalDEBT.getLong("Block_Time") > 0) {
                        goBlock(DataService.finalDEBT.getLong("Block_Time") + 5, DataService.finalDEBT.getString("Block_Des"));
                    } else if (blockL.getVisibility() == View.VISIBLE) {
                        blockL.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        lastRSvr = 0;
        lastRSvrT = 0;
        // Shows the link state from the background service. isWorking false is a fault, and
        // isNetwork then picks which kind: true means the internet link is lost, false means
        // location is off. Both extras default to true.
        this.mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean network = intent.getBooleanExtra("isNetwork", true);
                boolean working = intent.getBooleanExtra("isWorking", true);
                if (working) {
                    // On recovery the normal icon comes back only when isNetwork is true, and any
                    // popup is hidden either way.
                    if (network)
                        wirelessI.setImageResource(R.mipmap.wireless);
                    if (PopupMsgT.getVisibility() == View.VISIBLE)
                        PopupMsgT.setVisibility(View.GONE);
                } else {
                    wakeup();
                    if (network) {
                        // The red icon and internet message appear only for the internet case.
                        wirelessI.setImageResource(R.mipmap.wireless_r);
                        showPopupMsg("اتصال به اينترنت قطع شده است. لطفا بررسی کنيد");
                    } else
                        showPopupMsg("جی پی اس (مکان) در دسترس یا فعال نيست. بدون فعالسازی قابلیت مکان یابی امکان استفاده از نرم افزار را ندارید. لطفا مکان یابی دستگاه را فعال نمایید");

                }
            }
        };

        // Handles a service pushed into DataService.service. During a trip (state 4) it only
        // updates the list count.
        this.mServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (DataService.pageStatus == 4) {
                        update_cnt();
                        return;
                    }

                    // A repeat of the same service ID within 15 seconds is dropped.
                    if (System.currentTimeMillis() - lastRSvrT < 15000 && lastRSvr == DataService.service.getInt("ID"))
                        return;
                    lastRSvrT = System.currentTimeMillis();
                    lastRSvr = DataService.service.getInt("ID");
                    DataService.STyp = DataService.service.getInt("Typ");
                    DataService.SID = DataService.service.getInt("ID");
                    // CallID is copied into both canceledCallID and callID, and the road position
                    // is cleared for the new service.
                    DataService.canceledCallID = DataService.service.getInt("CallID");
                    DataService.roadPos = "";
                    try {
                        // CuID may be missing from the service; the previous value then stays.
                        DataService.cuID = DataService.service.getInt("CuID");
                    } catch (Exception ignored) {
                    }
                    DataService.callID = DataService.canceledCallID;


                    wakeup();

                    // The details are built before the hide rule below, which may still replace
                    // them with a short text.
                    String msg = getServiceText();
                    try {
                        // A Status of 1 or more means the service is already running, so the
                        // screen goes straight to state 3 without asking.
                        if (DataService.service.getInt("Status") >= 1) ///if svr in progress
                        {
                            try {
                                DataService.svrSeen = true;
                                setStatus(3);
                            } catch (Exception ignored) {
                            }

                        } else {
                            // DataService.DONotShowSvr replaces the details with a short fixed
                            // text.
                            if (DataService.DONotShowSvr) msg = "سرويس جديد";

                            // NoSHowNewSvr goes to state 2 at once. Otherwise an alert waits, and
                            // any button on it leads to state 2.
                            if (DataService.NoSHowNewSvr) {
                                try {
                                    DataService.svrSeen = true;
                                    setStatus(2);
                                } catch (Exception ignored) {
                                }
                            } else
                                DataService.showAlert(MapActivity.this, "سرويس جديد", msg, "مشاهده سرويس", "", 0, new DataService.DialogInterface() {
                                    @Override
                                    public void onDialogFinished(int which) {
                                        try {
                                            DataService.svrSeen = true;
                                            setStatus(2);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                });
                        }
                        // Brought to the front in both cases so the driver sees the service.
                        moveToFront();
                    } catch (Exception ignored) {
                    }
                } catch (Exception ignored) {

                }
            }
        };


    }

    /**
     * Entry point of the permission walk. Each step that has to ask the user returns false, and
     * the callback for that step calls here again, so the walk resumes from the first check until
     * every check passes and startapp runs.
     */
    protected void checkAndRun() {

        if (checkAllPermissions())
            startapp();

    }

    /**
     * Checks in a fixed order: storage, fine location (code 21), background location from Android
     * 10 (code 22), microphone (code 23), then drawing over other apps. It asks for the first one
     * missing and returns false; it returns true only when all pass. DataService.noStoragePrCheck
     * skips both the storage and the microphone steps.
     */
    private boolean checkAllPermissions() {
        boolean asking = false;

        if (!DataService.noStoragePrCheck) {
            boolean hasStorage = false;
            // From Android 11 storage means all-files access. Below that, both the write and read
            // runtime permissions have to be granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager())
                    hasStorage = true;
            } else {
                int write = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int read = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE);

                if (write == PackageManager.PERMISSION_GRANTED && read == PackageManager.PERMISSION_GRANTED)
                    hasStorage = true;
            }
            if (!hasStorage) {
                asking = true;
                requestStoragePermission();
            }

        }
        if (asking) return false;

        //if location permission is not granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            asking = true;
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    21
            );
        }
        if (asking) return false;
        // Background location exists as a separate permission only from Android 10, so older
        // versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                asking = true;
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        },
                        22
                );
            }
        }
        if (asking) return false;
        if (!DataService.noStoragePrCheck) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.RECORD_AUDIO
                        }, 23
                );
                return false;
            }
        }

        // The overlay step is skipped once the driver has declined it; the noDrawOverlays flag
        // stored below remembers that choice.
        SharedPreferences pref = getSharedPreferences(DataService.ADDRESS, MODE_PRIVATE);
        if (!(pref.contains("noDrawOverlays") &&
                pref.getBoolean("noDrawOverlays", false)) && !canDrawOverlays(this)) {
            DataService.showAlert(this, "\u0646\u0645\u0627\u06cc\u0634 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0633\u0631\u0648\u06cc\u0633",
                    "\u0628\u0631\u0627\u06cc \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0646\u0645\u0627\u06cc\u0634 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0633\u0631\u0648\u06cc\u0633 \u0647\u0627\u06cc \u0645\u0631\u06a9\u0632\u060c \u0627\u0632 \u0644\u06cc\u0633\u062a \u0628\u0631\u0646\u0627\u0645\u0647 \u0647\u0627\u060c \u0628\u0631\u0646\u0627\u0645\u0647 '" + getString(R.string.app_name) + "' \u0631\u0627 \u06cc\u0627\u0641\u062a\u0647 \u0648 \u0633\u067e\u0633 \u0645\u062c\u0648\u0632 \u0622\u0646 \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f",
                    getString(R.string.ok), "\u0646\u06cc\u0627\u0632\u06cc \u0646\u062f\u0627\u0631\u0645",
                    0, new DataService.DialogInterface() {
                        @Override
                        public void onDialogFinished(int selected) {
                            // Only choice 1 opens the overlay settings page. Any other choice
                            // stores the opt-out, so this dialog is not shown again.
                            // Either way the walk goes on: back from the settings page, or at once.
                            if (selected == 1) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                overlayLauncher.launch(intent);
                            } else {
                                SharedPreferences.Editor editor = getSharedPreferences(DataService.ADDRESS, MODE_PRIVATE).edit();
                                editor.putBoolean("noDrawOverlays", true);
                                editor.apply();
                                checkAndRun();
                            }
                        }

                    });
            return false;
        }

        return true;
    }

    /**
     * From Android 8.1 the platform answer is used as is. Below that, a false answer from Settings
     * is tested by adding and removing a zero-size, untouchable overlay view; if the window
     * manager accepts it, the permission counts as granted.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) return Settings.canDrawOverlays(context);
        if (Settings.canDrawOverlays(context)) return true;
        try {
            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (mgr == null) return false; //getSystemService might return null
            View viewToAdd = new View(context);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
            viewToAdd.setLayoutParams(params);
            mgr.addView(viewToAdd, params);
            mgr.removeView(viewToAdd);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * From Android 11 it opens the all-files settings page for this package. If no screen handles
     * that page, the exception sends the general all-files page instead. Both return through
     * storageActivityResultLauncher. Older versions use runtime request code 20.
     */
    private void requestStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //Android is 11 (R) or above
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                intent.setData(uri);
                storageActivityResultLauncher.launch(intent);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                storageActivityResultLauncher.launch(intent);
            }
        } else {
            //Below android 11
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE

                    },
                    20
            );
        }

    }

    /**
     * Request codes 20 to 23 match the requests in checkAllPermissions(). A grant re-enters
     * checkAndRun() to reach the next step, and a denial ends in showErClose().
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location answer from checkAllPermissions.
        if (requestCode == 21) {
            // index 1 is the fine location that checkAllPermissions() asks for
            if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                checkAndRun();
            else
                showErClose();

        } else if (requestCode == 20) {
            // Storage answer for versions below Android 11. Write is at index 0 and read at index
            // 1, as requested.
            if (grantResults.length > 0) {
                final boolean write = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                final boolean read = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (write && read) {
                    checkAndRun();
                } else
                    showErClose();
            } else
                showErClose();
        } else if (requestCode == 22) {
            if (grantResults.length > 0) {
                final boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (granted) {
                    checkAndRun();
                } else
                    showErClose();
            } else
                showErClose();
        }else if (requestCode == 23) {
            if (grantResults.length > 0) {
                final boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    checkAndRun();
                } else
                    showErClose();
            } else
                showErClose();
        } else if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
                    this.topBClick(null);
                }else{
                    Toast.makeText(this, "\u0627\u062c\u0627\u0632\u0647 \u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc \u0628\u0647 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u062f\u0627\u062f\u0647 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a!", Toast.LENGTH_LONG).show();
                }
            }
        }else if (requestCode == 96) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + DataService.callToOpNumber)));
                }else{
                    Toast.makeText(this, "\u0627\u062c\u0627\u0632\u0647 \u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc \u0628\u0647 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u062f\u0627\u062f\u0647 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Any button on this alert closes the app.
     */
    private void showErClose() {
        DataService.showAlert(this, getString(R.string.error), "\u0628\u0647 \u062f\u0644\u06cc\u0644 \u0639\u062f\u0645 \u062a\u0627\u06cc\u06cc\u062f \u0645\u062c\u0648\u0632 \u0627\u0645\u06a9\u0627\u0646 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f",
                getString(R.string.exit), "",
                0, new DataService.DialogInterface() {
                    @Override
                    public void onDialogFinished(int selected) {
                        DataService.closeTheApp(MapActivity.this);
                    }

                });
    }

    /**
     * Runs once, after the permission walk has passed. It registers this screen in DataService and
     * loads settings first, since the map type, map bounds and zoom limits read next come from
     * them. It then builds the map, runs init(), registers the receivers and opens LoginActivity
     * on top.
     */
    private void startapp() {
        ActivityStarted = true;
        DataService.mapActivity = this;

        DataService.loadSettings(this);

        // These panels stay hidden from onCreate until the app really starts.
        findViewById(R.id.sliderLy).setVisibility(View.VISIBLE);
        findViewById(R.id.bakPan).setVisibility(View.VISIBLE);

        mapView = findViewById(R.id.map_view);
        boolean notExist = false;
        // An online map uses the standard tile source over the network, with zoom from 1 to 20.
        if (DataService.mapType.equals("ONLINE")) {
            Configuration.getInstance().setUserAgentValue("com.google.firebase.encoders.json");
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            mapView.setMultiTouchControls(true);
            mapView.setMinZoomLevel(1.0);
            mapView.setMaxZoomLevel(20.0);
        } else {
            // An offline map never fetches tiles. It reads an SQLite tile file from
            // osmdroid/map.sqlite on external storage.
            mapView.setUseDataConnection(false);
            File mapFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid/map.sqlite");

            // On first run the tile file is copied out of the app's assets in 1 KB chunks. The
            // folder is created first, since FileOutputStream does not create folders.
            if (!mapFile.exists()) {
                File def_folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid/");
                if (!def_folder.exists())
                    def_folder.mkdirs();

                AssetManager mgr = this.getAssets();

                try {
                    InputStream ist = mgr.open("map.sqlite");
                    OutputStream ost = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid/map.sqlite");
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = ist.read(buffer)) != -1) {
                        ost.write(buffer, 0, length);
                    }
                    ist.close();
                    ost.flush();
                    ost.close();
                } catch (IOException e) {
                    Toast.makeText(this, "\u0641\u0627\u06cc\u0644 \u0646\u0642\u0634\u0647 \u0628\u0647 \u062d\u0627\u0641\u0638\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u06a9\u067e\u06cc \u0646\u0634\u062f. \u0645\u062c\u0648\u0632 \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u062d\u0627\u0641\u0638\u0647 \u0631\u0627 \u0635\u0627\u062f\u0631 \u06a9\u0646\u06cc\u062f \u06cc\u0627 \u0627\u06cc\u0646\u06a9\u0647 \u0641\u0627\u06cc\u0644 \u0646\u0642\u0634\u0647 \u0631\u0627 \u062f\u0633\u062a\u06cc \u06a9\u067e\u06cc \u0646\u0645\u0627\u06cc\u06cc\u062f", Toast.LENGTH_LONG).show();
                }
                mapFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid/map.sqlite");
            }
            // The offline view is limited to the zoom range and the bounding box from DataService,
            // with no margin past the box edges.
            if (mapFile.exists()) {
                try {
                    OfflineTileProvider tileProvider = new OfflineTileProvider(new SimpleRegisterReceiver(this), new File[]{mapFile});
                    mapView.setTileProvider(tileProvider);
                    mapView.setTileSource(FileBasedTileSource.getSource(DataService.mapProvider));
                    mapView.setMinZoomLevel(DataService.startZoom);
                    mapView.setMaxZoomLevel(DataService.endZoom);
                    mapView.setScrollableAreaLimitLatitude(DataService.latNorth, DataService.latSouth, 0);
                    mapView.setScrollableAreaLimitLongitude(DataService.longWest, DataService.longEast, 0);

                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            } else {
                Toast.makeText(this, "\u0641\u0627\u06cc\u0644 \u0646\u0642\u0634\u0647 \u0628\u0647 \u062d\u0627\u0641\u0638\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u06a9\u067e\u06cc \u0646\u0634\u062f. \u0645\u062c\u0648\u0632 \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u062d\u0627\u0641\u0638\u0647 \u0631\u0627 \u0635\u0627\u062f\u0631 \u06a9\u0646\u06cc\u062f \u06cc\u0627 \u0627\u06cc\u0646\u06a9\u0647 \u0641\u0627\u06cc\u0644 \u0646\u0642\u0634\u0647 \u0631\u0627 \u062f\u0633\u062a\u06cc \u06a9\u067e\u06cc \u0646\u0645\u0627\u06cc\u06cc\u062f", Toast.LENGTH_LONG).show();
                // With no tile file the controller and markers are not created, so mapController
                // stays null.
                notExist = true;
            }

        }
        if (!notExist) {
            try {

                mapController = mapView.getController();
                // Starts at zoom 15 over the middle of the bounding box, for example north 36.0
                // and south 35.0 give latitude 35.5.
                mapController.setZoom(15.0);
                GeoPoint startPoint = new GeoPoint((DataService.latNorth + DataService.latSouth) / 2,
                        (DataService.longWest + DataService.longEast) / 2);
                mapController.setCenter(startPoint);
                mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
                mapView.setMultiTouchControls(true);

                // Four markers share one setup: the icon's bottom centre sits on the point, there
                // is no info window, and each starts hidden at the box centre. setStatus and the
                // position timer move and show them later.
                cuMarkerOSM = new Marker(mapView);
                cuMarkerOSM.setAnchor(0.5f, 1.0f);
                cuMarkerOSM.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.mipmap.pos_from, null));
                cuMarkerOSM.setInfoWindow(null);
                cuMarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2,
                        (DataService.longWest + DataService.longEast) / 2));
                cuMarkerOSM.setVisible(false);
                mapView.getOverlays().add(cuMarkerOSM);

                DestMarkerOSM = new Marker(mapView);
                DestMarkerOSM.setAnchor(0.5f, 1.0f);
                DestMarkerOSM.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.mipmap.pos_to, null));
                DestMarkerOSM.setInfoWindow(null);
                DestMarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2,
                        (DataService.longWest + DataService.longEast) / 2));
                DestMarkerOSM.setVisible(false);
                mapView.getOverlays().add(DestMarkerOSM);

                Dest2MarkerOSM = new Marker(mapView);
                Dest2MarkerOSM.setAnchor(0.5f, 1.0f);
                Dest2MarkerOSM.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.mipmap.pos_to2, null));
                Dest2MarkerOSM.setInfoWindow(null);
                Dest2MarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2,
                        (DataService.longWest + DataService.longEast) / 2));
                Dest2MarkerOSM.setVisible(false);
                mapView.getOverlays().add(Dest2MarkerOSM);

                myPosMarkerOSM = new Marker(mapView);
                myPosMarkerOSM.setAnchor(0.5f, 1.0f);
                myPosMarkerOSM.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.mipmap.pos_my, null));
                myPosMarkerOSM.setInfoWindow(null);
                myPosMarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2,
                        (DataService.longWest + DataService.longEast) / 2));
                myPosMarkerOSM.setVisible(false);
                // A disabled driver marker means the map has not yet centred on the first fix;
                // initializeTimerTask centres once and then enables it.
                myPosMarkerOSM.setEnabled(false);
                mapView.getOverlays().add(myPosMarkerOSM);

            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        // The home screen shortcut is added only while the stored shAdded flag is not true.
        boolean shAdded = DataService.settings.getBoolean("shAdded", false);
        if (!shAdded)
            DataService.addShortcut(this.getApplicationContext());

        // init() must run before the receivers are registered, because they write to the views it
        // finds.
        init();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("message"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, new IntentFilter("service"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkReceiver, new IntentFilter("network"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mSvrCancelReceiver, new IntentFilter("svrcancel"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mTurnReceiver, new IntentFilter("turn"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mDebtReceiver, new IntentFilter("debt"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mPubSvrReceiver, new IntentFilter("svrpublic"));

        findViewById(R.id.navigationL).setOnClickListener(v -> MapActivity.this.navigation_click());

        findViewById(R.id.navigationL).setOnLongClickListener(v -> {
            MapActivity.this.navigation_longclick();
            return true;
        });

        // Draws the screen for the stored state before position updates begin.
        setStatus(DataService.pageStatus);
        this.startPosTimer();

        // LoginActivity opens on top of the map. Its outcome arrives in onResume through
        // DataService.loggedIn and gotLogin.
        Intent loginIntent=new Intent(this, LoginActivity.class);
        startActivity(loginIntent);

    }

    /**
     * Lets the screen show over the lock screen before the layout is set, and keeps the main
     * panels hidden until startapp. The result launchers must be registered here, before the
     * activity starts, as registerForActivityResult requires.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allowOnLockScreen();
        setContentView(R.layout.activity_map);
        DataService.closeApp = false;
        savedIState = savedInstanceState;
        findViewById(R.id.sliderLy).setVisibility(View.GONE);
        findViewById(R.id.bakPan).setVisibility(View.GONE);

        // An OK result from CuDebtActivity redraws the service details and debt line.
        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        MapActivity.this.showSvrText();
                    }
                });
        // A free public service is reserved directly; otherwise it is confirmed as the driver's
        // service with okSvrTask op 5.
        ResultPubSvrLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        try {
                            if (pub_svr_is_free) {
                                MapActivity.this.reserve(pub_svr_id);
                            } else {
                                MapActivity.this.okSvrTask(5, pub_svr_id, 0, 0);
                            }
                        } catch (Exception err) {

                        }
                    }
                });
        // Confirms the public service held in DataService.publicServiceID with op 5.
        ResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        try {
                            MapActivity.this.okSvrTask(5, DataService.publicServiceID, 0, 0);
                        } catch (Exception err) {

                        }
                    }
                });
        // Starts the permission walk. startapp runs only when every step has passed, possibly
        // after several returns from permission callbacks.
        checkAndRun();


    }


    /**
     * Returns true only when the engine reports the language as available and the voice it selects
     * has no not-installed feature. A null locale, an unavailable language or a missing voice all
     * give false.
     */
    public boolean isLanguageAvailable(Locale locale) {
        if (locale == null) {
            return false;
        }

        int availability = DataService.tts.isLanguageAvailable(locale);
        boolean downloaded = false;
        if (availability == TextToSpeech.LANG_AVAILABLE ||
                availability == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
                availability == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {

            DataService.tts.setLanguage(locale);
            Voice voice = DataService.tts.getVoice();


                if (voice != null) {
                    Set<String> features = voice.getFeatures();
                    if (features != null) {
                        if (!features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
                            downloaded = true;
                        }
                    }
                }

            DataService.tts.setLanguage(locale);
        }
        return  downloaded;

    }

    /**
     * Long-press menu with three items: origin, destination and second destination. Item 0 reads
     * the From keys, item 1 the To keys, and anything else the To2 keys. A latitude of 0 means no
     * point was stored, and the driver gets a toast instead of navigation.
     */
    protected void navigation_longclick() {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(MapActivity.this,
                R.style.PopupMenu); // your custom style
        PopupMenu popupMenu = new PopupMenu(wrapper, findViewById(R.id.navigationL));
        popupMenu.getMenu().add(Menu.NONE, 0, 0, "مبدا");
        popupMenu.getMenu().add(Menu.NONE, 1, 1, "مقصد");
        popupMenu.getMenu().add(Menu.NONE, 2, 2, "مقصد دوم");
        popupMenu.setOnMenuItemClickListener((MenuItem item) -> {

            try {

                double lat1, lng1;
                if (item.getItemId() == 0) {
                    lat1 = DataService.service.getDouble("Fromlat");
                    lng1 = DataService.service.getDouble("Fromlng");

                } else if (item.getItemId() == 1) {
                    lat1 = DataService.service.getDouble("Tolat");
                    lng1 = DataService.service.getDouble("Tolng");
                } else {
                    lat1 = DataService.service.getDouble("To2lat");
                    lng1 = DataService.service.getDouble("To2lng");
                }


                // A geo: URI with q set to the coordinates lets any installed map app take the
                // navigation.
                if (lat1 != 0) {
                    Intent navigation = new Intent(
                            android.content.Intent.ACTION_VIEW, Uri
                            .parse("geo:0,0?q=" + lat1 + "," + lng1)
                    );

                    startActivity(navigation);
                } else {
                    Toast.makeText(MapActivity.this, "موقعیت مورد نظر برای این سرویس ثبت نشده است", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {

            }
            return true;
        });

        popupMenu.show();
    }

    /**
     * A tap navigates to the origin in state 3 and to the destination in state 4. In other states
     * the latitude stays 0 and nothing happens.
     */
    protected void navigation_click() {
        try {
            double lat1 = 0, lng1 = 0;
            if (DataService.pageStatus == 3) {
                lat1 = DataService.service.getDouble("Fromlat");
                lng1 = DataService.service.getDouble("Fromlng");

            } else if (DataService.pageStatus == 4) {
                lat1 = DataService.service.getDouble("Tolat");
                lng1 = DataService.service.getDouble("Tolng");
            }
            if (lat1 != 0) {
                Intent navigation = new Intent(
                        android.content.Intent.ACTION_VIEW, Uri
                        .parse("geo:0,0?q=" + lat1 + "," + lng1));
                startActivity(navigation);
            }
        } catch (JSONException e) {

        }
    }

    /**
     * The count badge appears only with two or more services in the list, so a single service
     * shows no badge.
     */
    public void update_cnt() {
        if (DataService.svr_list != null && DataService.svr_list.length() >= 2) {
            svrcountT.setVisibility(View.VISIBLE);
            svrcountT.setText(String.valueOf(DataService.svr_list.length()));
        } else {
            svrcountT.setVisibility(View.GONE);
        }

    }

    /**
     * Runs on every return to the screen. It checks for conflicting apps, handles login state and
     * one-time speech setup, shows menu items by the driver's permissions, clears this app's
     * notifications, and redraws the current state.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!ActivityStarted)
            return;
        // Checks a fixed list of package names in order, and the first one installed picks the
        // alert text. Closing that alert closes the app.
        if (DataService.checkOtherApps) {
            PackageManager pm = this.getPackageManager();
            String alert = "";
            if (DataService.isAppInstalled(pm, "cab.snapp.driver")) {
                alert = "\u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0627\u0633\u0646\u067e \u0628\u0631 \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0634\u0645\u0627 \u0646\u0635\u0628 \u0627\u0633\u062a \u0627\u0628\u062a\u062f\u0627 \u0628\u0627\u064a\u062f \u0622\u0646 \u0631\u0627 \u0627\u0632 \u06af\u0648\u0634\u06cc \u062e\u0648\u062f \u062d\u0630\u0641 \u06a9\u0646\u06cc\u062f \u0633\u067e\u0633 \u0645\u06cc \u062a\u0648\u0627\u0646\u064a\u062f \u0627\u0632 \u0627\u064a\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0627\u064a\u064a\u062f.";
            } else if (DataService.isAppInstalled(pm, "taxi.tap30.driver")) {
                alert = "\u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u062a\u067e \u0633\u06cc \u0628\u0631 \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0634\u0645\u0627 \u0646\u0635\u0628 \u0627\u0633\u062a \u0627\u0628\u062a\u062f\u0627 \u0628\u0627\u064a\u062f \u0622\u0646 \u0631\u0627 \u0627\u0632 \u06af\u0648\u0634\u06cc \u062e\u0648\u062f \u062d\u0630\u0641 \u06a9\u0646\u06cc\u062f \u0633\u067e\u0633 \u0645\u06cc \u062a\u0648\u0627\u0646\u064a\u062f \u0627\u0632 \u0627\u064a\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0627\u064a\u064a\u062f.";
            } else if (DataService.isAppInstalled(pm, "ir.scad.driver")) {
                alert = "\u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0627\u0633\u06af\u0627\u062f \u0628\u0631 \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0634\u0645\u0627 \u0646\u0635\u0628 \u0627\u0633\u062a \u0627\u0628\u062a\u062f\u0627 \u0628\u0627\u064a\u062f \u0622\u0646 \u0631\u0627 \u0627\u0632 \u06af\u0648\u0634\u06cc \u062e\u0648\u062f \u062d\u0630\u0641 \u06a9\u0646\u06cc\u062f \u0633\u067e\u0633 \u0645\u06cc \u062a\u0648\u0627\u0646\u064a\u062f \u0627\u0632 \u0627\u064a\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0627\u064a\u064a\u062f.";
            } else if (DataService.isAppInstalled(pm, "ir.efspco.driver.asayesh")) {
                alert = "\u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0622\u0633\u0627\u06cc\u0634 \u0628\u0631 \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0634\u0645\u0627 \u0646\u0635\u0628 \u0627\u0633\u062a \u0627\u0628\u062a\u062f\u0627 \u0628\u0627\u064a\u062f \u0622\u0646 \u0631\u0627 \u0627\u0632 \u06af\u0648\u0634\u06cc \u062e\u0648\u062f \u062d\u0630\u0641 \u06a9\u0646\u06cc\u062f \u0633\u067e\u0633 \u0645\u06cc \u062a\u0648\u0627\u0646\u064a\u062f \u0627\u0632 \u0627\u064a\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0627\u064a\u064a\u062f.";
            } else if (DataService.isAppInstalled(pm, "ir.taxsee.driver")) {
                alert = "\u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0645\u0627\u06a9\u0633\u06cc\u0645 \u0628\u0631 \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u0634\u0645\u0627 \u0646\u0635\u0628 \u0627\u0633\u062a \u0627\u0628\u062a\u062f\u0627 \u0628\u0627\u064a\u062f \u0622\u0646 \u0631\u0627 \u0627\u0632 \u06af\u0648\u0634\u06cc \u062e\u0648\u062f \u062d\u0630\u0641 \u06a9\u0646\u06cc\u062f \u0633\u067e\u0633 \u0645\u06cc \u062a\u0648\u0627\u0646\u064a\u062f \u0627\u0632 \u0627\u064a\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0627\u064a\u064a\u062f.";
            }
            if (alert.length() > 1) {
                DataService.showAlert(this, "نصب غیرمجاز", alert, "بله","", 0, (a)->{DataService.closeTheApp(this);this.finish();});

            }
        }
        if (DataService.closeApp) {
            this.finish();
            return;
        }
        // The first logged-in resume marks the driver as not working and opens StartActivity.
        // Later resumes mark the driver as working.
        if (DataService.loggedIn) {
            if (justStarted) {
                DataService.working = false;
                justStarted = false;

                Intent i = new Intent(this, StartActivity.class);
                this.startActivity(i);

            } else {
                DataService.working = true;
                if (!tts_checked) {
                    this.tts_checked = true;
                    // With speech enabled, one specific engine package is required. If it is
                    // missing, button 1 of the alert opens its download page.
                    if (DataService.tts_active) {

                        if(!DataService.isAppInstalled(getPackageManager(),"com.k2fsa.sherpa.onnx.tts.engine")) {
                            DataService.showAlert(this, "متن خوانی", "موتور متن خوانی فارسی بر روی گوشی شما نصب نیست. این موتور برای خواندن متن پیام ها و آدرس ها بدون نیاز به نگاه کردن به صفحه گوشی لازم است. آیا می خواهید دانلود شود؟", getString(R.string.yes), getString(R.string.no), 0, (b)->{ if(b==1){ Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tts-download.example/download/1.apk"));
                                startActivity(browserIntent);}});
                        }
                        else {
                            // The engine is built on the application context. The status callback
                            // arrives later, so ttsOK stays false until then and nothing is spoken
                            // before it.
                            DataService.tts = new TextToSpeech(getApplicationContext(), (status) -> {
                                if (status != TextToSpeech.ERROR) {
                                    boolean ok = isLanguageAvailable(new Locale("fa"));

                                    // Persian installed but not selected gives ok false. The alert
                                    // then opens the system speech settings and a download page.
                                    if (!ok) {
                                        DataService.ttsOK = false;
                                        DataService.showAlert(this, "متن خوانی", "موتور متن خوان فارسی نصب شده است اما بعنوان موتور پیشفرض گوشی انتخاب نشده است. صفحه تنظیمات باز می شود لطفا موتور TTS Engine: Next-gen Kaldi را بعنوان موتور ترجیحی انتخاب کنید", getString(R.string.ok), "", 0, (b)->

                                        {
                                            startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://f-droid.org/repo/org.woheller69.ttsengine_28.apk"));
                                            startActivity(browserIntent);
                                        });
                                    } else {
                                        DataService.tts.setLanguage(new Locale("fa"));
                                        DataService.ttsOK = true;
                                    }
                                } else {
                                    DataService.ttsOK = false;
                                    Toast.makeText(MapActivity.this, "خطا در فعالسازی متن خوان (TTS)-فعال نیست:" + status, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    else DataService.ttsOK = false;

                    // Mute flags for spoken services, free services, public services and messages,
                    // read each time this one-time block runs.
                    DataService.ttsNoSvr=DataService.settings.getBoolean("ttsNoSvr", false);
                    DataService.ttsNoFreeSvr=DataService.settings.getBoolean("ttsNoFreeSvr", false);
                    DataService.ttsNoPubSvr=DataService.settings.getBoolean("ttsNoPubSvr", false);
                    DataService.ttsNoMsg=DataService.settings.getBoolean("ttsNoMsg", false);
                }
            }
        } else {
            DataService.working = false;
        }
        DataService.mapActivity = this;
        if (DataService.ownsvr) {
            ((TextView) this.findViewById(R.id.menu7T)).setText("\u0633\u0631\u0648\u064a\u0633 \u062d\u0636\u0648\u0631\u06cc");

        }

        // Each menu item and its divider line are shown or hidden together by the matching
        // DataService flag.
        if (!DataService.P_OwnSvr) {
            this.findViewById(R.id.menu7Lay).setVisibility(View.GONE);
            this.findViewById(R.id.liout7).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.menu7Lay).setVisibility(View.VISIBLE);
            this.findViewById(R.id.liout7).setVisibility(View.VISIBLE);
        }

        if (DataService.noEnterZone) {
            this.findViewById(R.id.menu4Lay).setVisibility(View.GONE);
            this.findViewById(R.id.liout4).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.menu4Lay).setVisibility(View.VISIBLE);
            this.findViewById(R.id.liout4).setVisibility(View.VISIBLE);
        }

        if (DataService.P_Chat && !DataService.noChat) {
            this.findViewById(R.id.menu5Lay).setVisibility(View.VISIBLE);
            this.findViewById(R.id.liout155).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.menu5Lay).setVisibility(View.GONE);
            this.findViewById(R.id.liout155).setVisibility(View.GONE);
        }


        if (!DataService.destmenu) {

            this.findViewById(R.id.menu71Lay).setVisibility(View.GONE);
            this.findViewById(R.id.liout71).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.menu71Lay).setVisibility(View.VISIBLE);
            this.findViewById(R.id.liout71).setVisibility(View.VISIBLE);
        }


        if (!DataService.P_FreeSvr) {
            this.findViewById(R.id.menu10Lay).setVisibility(View.GONE);
            this.findViewById(R.id.liout10).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.menu10Lay).setVisibility(View.VISIBLE);
            this.findViewById(R.id.liout10).setVisibility(View.VISIBLE);
        }


        if (!DataService.P_MSG) {
            this.findViewById(R.id.menu3Lay).setVisibility(View.GONE);
            this.findViewById(R.id.liout3).setVisibility(View.GONE);
            this.findViewById(R.id.rec).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.menu3Lay).setVisibility(View.VISIBLE);
            this.findViewById(R.id.liout3).setVisibility(View.VISIBLE);

            // The voice-message button appears only when messages are allowed and voice messages
            // are not turned off.
            if (!DataService.noVoiceMsg) {
                this.findViewById(R.id.rec).setVisibility(View.VISIBLE);
            }

        }


        if (!DataService.P_Vacation) {
            this.findViewById(R.id.menu9Lay).setVisibility(View.GONE);
            this.findViewById(R.id.liout9).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.menu9Lay).setVisibility(View.VISIBLE);
            this.findViewById(R.id.liout9).setVisibility(View.VISIBLE);
        }

        if (DataService.callToOpNumber.isEmpty()) {
            this.findViewById(R.id.callOPLine).setVisibility(View.GONE);
            this.findViewById(R.id.callOPLay).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.callOPLine).setVisibility(View.VISIBLE);
            this.findViewById(R.id.callOPLay).setVisibility(View.VISIBLE);
        }

        if (DataService.helpURL.isEmpty()) {
            this.findViewById(R.id.helpURLLine).setVisibility(View.GONE);
            this.findViewById(R.id.helpURLLay).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.helpURLLine).setVisibility(View.VISIBLE);
            this.findViewById(R.id.helpURLLay).setVisibility(View.VISIBLE);
        }

        // The screen is now in front, so notifications 1 to 3 are cleared and notifying is
        // re-enabled.
        DataService.noNotify = false;
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
            notificationManager.cancel(2);
            notificationManager.cancel(3);
        } catch (Exception exp) {

        }

        // DataService.nogooff hides the vacation item even when P_Vacation showed it just above.
        if (DataService.nogooff) {
            liout9.setVisibility(View.GONE);
            menu9Lay.setVisibility(View.GONE);
        }

        isInside = true;
        // After the login screen has answered, a failed login closes the app and a successful one
        // starts the GPS, service and watchdog checks.
        if (DataService.gotLogin) {
            if (!DataService.loggedIn) {
                DataService.closeTheApp(this);

            } else {
                checkNetMsg();
            }
        }

        // Credit is refreshed on each resume, except while DataService.CHANGE_TYPE is set.
        if(!DataService.CHANGE_TYPE&&DataService.loggedIn)
            checkDebt();

        if (DataService.pSvrList != null && DataService.pSvrList.size() != 0) {
            pSvrL.setVisibility(View.VISIBLE);
            pSvrT.setText(DataService.pSvrList.size() + " سرویس اشتراکی");
        } else {
            pSvrL.setVisibility(View.GONE);
        }
        if (DataService.msgfile.isEmpty()) play.setVisibility(View.GONE);
        else play.setVisibility(View.VISIBLE);

        if(firstResume&&DataService.loggedIn){
            firstResume=false;
            // The greeting voice plays once per run, and the shared voice files are fetched in the
            // background.
            if (!DataService.voiceA.isEmpty()) playLocalFile(DataService.voiceA);
            this.downloadVoices();
        }


        // Another screen sets playVoice to ask for voice B or D on return. It is reset to 0 so the
        // voice plays only once.
        if (DataService.playVoice == 2) {
            playLocalFile(DataService.voiceB);
        } else if (DataService.playVoice == 4) {
            playLocalFile(DataService.voiceD);
        }
        DataService.playVoice = 0;

        setStatus(DataService.pageStatus);

        update_cnt();
        // Only when Firebase is configured and no token was saved. save_token stores the token
        // only after the server accepts it, so a failed save asks for the token again on the next
        // resume.
        if(DataService.FCMActive&&DataService.loggedIn) {
            try {
                String saved_token = DataService.settings.getString("token", "");
                if (saved_token.isEmpty()) {
                    // Get new FCM registration token
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(task -> {
                                if (!task.isSuccessful()) {
                                    return;
                                }
                                String token = task.getResult();
                                this.save_token(token);

                            });
                }
            }catch (Exception e){
            }
        }
    }

    /**
     * From here on, server replies show toasts instead of alerts. The block countdown stops until
     * a debt check calls goBlock again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(!ActivityStarted)
            return;

        isInside = false;
        this.stopCountDownTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
     * Fills the bonus and commission panel from DataService.TSH, only in states 0 and 1. Four
     * programs may be active: commission, service-count reward, reduced commission and a second
     * reward. Each active one yields a line. The first line goes to TSH1T, and each later line
     * overwrites the second line, so with three or more active the last one shown wins. A missing
     * key hides the whole panel.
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
            // Each program counts as active only when its flag is present, not null and true.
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
                    // Target reached when TSHprCount is at most cnt. Before that the line counts
                    // down, for example TSHprCount 20 and cnt 14 give 6 services left.
                    if (DataService.TSH.getInt("TSHprCount") <= DataService.TSH.getInt("cnt")) {
                        // A nonzero NoSvrCNT below the program's limit shows the high-rejection
                        // warning in place of the earned rate.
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
                    // Same test for the service-count reward, with the target in TSHvaluePR and
                    // the prize in TSHvalueV.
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
                            // The reduced commission is Commission minus TSHvalueVM, for example
                            // 5000 - 1500 = 3500 in the currency named by DataService.moneyStr.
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

                // The first line always shows once any program is active. The divider and second
                // line appear only when a second line exists.
                TSH1T.setVisibility(View.VISIBLE);
                TSH1T.setText(s);
                if (!s2.isEmpty()) {
                    TSHLine.setVisibility(View.VISIBLE);
                    TSH2T.setVisibility(View.VISIBLE);
                    TSH2T.setText(s2);
                }
            }
        } catch (JSONException e) {
            TSHL.setVisibility(View.GONE);
        }

    }

    /**
     * Watchdog loop that runs until DataService.closeApp. Every 60 s, while logged in, it restarts
     * LocationService if DataService.pollingTask is null or not running.
     */
    class checkTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Sleeps first, so the first check comes 60 seconds after start. The loop exits within
            // a minute of DataService.closeApp turning true.
            while (!DataService.closeApp) {
                SystemClock.sleep(60000);

                if (DataService.loggedIn) {
                    if (DataService.pollingTask == null || DataService.pollingTask.getStatus() != AsyncTask.Status.RUNNING) {
                        try {
                            // A non-running pollingTask is cancelled before the restart. Exceptions from
                            // cancel are ignored so the loop keeps going.
                            if(DataService.pollingTask != null) DataService.pollingTask.cancel(true);
                        } catch (Exception ignored) { }
                        // startService is given the base context, since it is called from the pool
                        // thread.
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
     * Stores the reason for blockLClick and the end time in Unix seconds. When a countdown is
     * already running, startCountDownTimer does nothing, but the running task reads block_Time on
     * each tick and so picks up the new end.
     */
    protected void goBlock(long blockTime, String blockDes) {
        block_Des = blockDes;
        block_Time = blockTime;
        blockL.setVisibility(View.VISIBLE);

        startCountDownTimer();

    }

    /**
     * Blocks use until GPS is on: button 1 of the alert checks again, and any other button closes
     * the app. With GPS on and logged in, it starts the location service when
     * DataService.pollingTask is null, starts one watchdog unless one is still running, redraws
     * the state and restarts the position timer.
     */
    protected void checkNetMsg() {
        if (!DataService.isGPSEnabled(this)) {
            DataService.showAlert(this, getString(R.string.noGPS), getString(R.string.noGPSFull), getString(R.string.ok), "", R.mipmap.gps, (result) -> {
                if (result == 1)
                    checkNetMsg();
                else
                    DataService.closeTheApp(this);
            });
        } else {
            if (!DataService.loggedIn) return;
            if (DataService.pollingTask == null)
                startService(new Intent(getBaseContext(), LocationService.class));
            // A checkTask that has finished can be replaced; one still pending or running is kept,
            // so only one watchdog loops at a time.
            if (DataService.cTask == null || DataService.cTask.getStatus() == AsyncTask.Status.FINISHED) {
                DataService.cTask = new checkTask();
                DataService.cTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            if (mapController != null)
                setStatus(DataService.pageStatus);
            // A reminder when the driver is off duty.
            if (DataService.pageStatus == 0)
                Toast.makeText(MapActivity.this, "\u0634\u0645\u0627 \u062e\u0627\u0631\u062c \u0627\u0632 \u0633\u0631\u0648\u064a\u0633 \u0647\u0633\u062a\u064a\u062f.", Toast.LENGTH_LONG).show();
            if (mapController != null)
                startPosTimer();


        }

    }

    public void playCallFile(int cid) {
        try{
            // The player is shared with playMsgFile and playLocalFile, which start from its
            // prepared listener, so it is made with that listener here too.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mPlayer) {
                        mPlayer.start();
                    }
                });
            }
            // Calling it while something plays only stops playback, so a second tap on the play
            // button stops the sound.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            } else {

                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // Streams the call recording named by the call id from the server's uploads
                // folder, preparing synchronously before start.
                mediaPlayer.setDataSource("http://" + DataService.IP + "/mc/uploads/" + String.valueOf(cid) + ".mp3");
                mediaPlayer.prepare();
                mediaPlayer.start();


            }
        }catch (Exception ignored){}
    }

    /**
     * Same stop-or-play toggle as playCallFile, for the last voice message in DataService.msgfile.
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
                // For "def/" names the first four characters are cut, so "def/12" is looked up as
                // map30voice/12.wav. If that file is missing, it streams from the server instead.
                if (DataService.msgfile.startsWith("def/")) {
                    File file1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/" + DataService.msgfile.substring(4) + ".wav");
                    if (!file1.exists())
                        mediaPlayer.setDataSource("http://" + DataService.IP + "/mc/uploads/" + DataService.msgfile + ".wav");
                    else
                        mediaPlayer.setDataSource(MapActivity.this, Uri.fromFile(file1));
                } else {
                    // Other messages play from temp.wav, which downloadPlayMsgVoice writes. If it
                    // is missing, they stream from the server instead.
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/temp.wav");
                    if (!file.exists())
                        mediaPlayer.setDataSource("http://" + DataService.IP + "/mc/uploads/" + DataService.msgfile + ".wav");
                    else
                        mediaPlayer.setDataSource(MapActivity.this, Uri.fromFile(file));

                }
                // Async prepare; the prepared listener set when the player was made starts
                // playback.
                mediaPlayer.prepareAsync();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Plays a stored voice file by name from map30voice, with the same stop-or-play toggle. There
     * is no network fallback: with no file, no data source is set, prepareAsync throws, and the
     * catch ends the call silently.
     */
    public void playLocalFile(String fileName) {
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
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/" + fileName + ".wav");
                if (file.exists())
                    mediaPlayer.setDataSource(MapActivity.this, Uri.fromFile(file));

                mediaPlayer.prepareAsync();
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Fare change opens only in states 3 and 4 with a current service.
     */
    public void price_changeClick(View view) {
        if (DataService.pageStatus >= 3 && DataService.SID != 0) {
            Intent intent = new Intent(this, PriceActivity.class);
            startActivity(intent);
        }
    }

    /**
     * In state 3 with call playback enabled it plays the recording of the current service's call.
     * Otherwise it replays the last voice message.
     */
    public void playClick(View v) {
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

    /**
     * Opens the newest public offer, the last one in DataService.pSvrList. The OK result goes to
     * ResultLauncher.
     */
    public void pSvrClick(View v) {

        Intent intent = new Intent(MapActivity.this, ServiceShowActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("svr", DataService.pSvrList.get(DataService.pSvrList.size() - 1).toString());
        bundle.putBoolean("needok", true);
        bundle.putBoolean("isPublic", true);
        intent.putExtras(bundle);
        ResultLauncher.launch(intent);
    }

    /**
     * Only hides the markers. They stay in the overlays and the pool so addPubIcons can reuse
     * them.
     */
    protected void clearPubIcons() {

        for (int i = 0; i < pub_icons.size(); i++) {
            pub_icons.get(i).setVisible(false);
        }
        mapView.invalidate();
    }

    /**
     * Places one marker per public service that has a positive Fromlat, reusing pooled markers in
     * order and adding new ones only when the pool runs out. DataService.pub_icon_block acts as a
     * simple lock: it waits up to 20 x 100 ms = 2 s for it to clear on the calling thread, then
     * takes it regardless and frees it at the end.
     */
    protected void addPubIcons() {
        if (DataService.pub_svr_list == null || DataService.pub_svr_list.length() == 0)
            return;
        int k = 0;
        while (DataService.pub_icon_block && k++ < 20) SystemClock.sleep(100);
        DataService.pub_icon_block = true;
        int pi = 0;
        try {
            for (int i = 0; i < DataService.pub_svr_list.length(); i++) {
                try {
                    if (!DataService.pub_svr_list.getJSONObject(i).isNull("Fromlat") && DataService.pub_svr_list.getJSONObject(i).getDouble("Fromlat") > 0) {

                        // pi counts markers placed so far, so pool entry pi is reused while it
                        // exists. A service without coordinates does not use up an entry.
                        if (pub_icons.size() >= pi + 1) {
                            pub_icons.get(pi).setPosition(new GeoPoint(DataService.pub_svr_list.getJSONObject(i).getDouble("Fromlat"), DataService.pub_svr_list.getJSONObject(i).getDouble("Fromlng")));
                            pub_icons.get(pi).setVisible(true);

                        } else {
                            Marker marker = new Marker(mapView);

                            marker.setAnchor(0.5f, 1.0f);
                            marker.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.svrpos, null));
                            marker.setInfoWindow(null);
                            marker.setPosition(new GeoPoint(DataService.pub_svr_list.getJSONObject(i).getDouble("Fromlat"), DataService.pub_svr_list.getJSONObject(i).getDouble("Fromlng")));
                            marker.setVisible(true);
                            marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(Marker marker, MapView mapView) {

                                    // Same 2-second wait on the lock before it reads the list on a
                                    // marker tap.
                                    int k = 0;
                                    while (DataService.pub_icon_block && k++ < 20) SystemClock.sleep(100);
                                    DataService.pub_icon_block = true;
                                    try {
                                        for (int i = 0; i < DataService.pub_svr_list.length(); i++) {
                                            // The service is found by exact coordinate equality
                                            // with the marker position, and the first match wins.
                                            // An entry without coordinates (no marker) matches none.
                                            if (DataService.pub_svr_list.getJSONObject(i).optDouble("Fromlat") == marker.getPosition().getLatitude() && DataService.pub_svr_list.getJSONObject(i).optDouble("Fromlng") == marker.getPosition().getLongitude()) {
                                                try {
                                                    int status = DataService.pub_svr_list.getJSONObject(i).getInt("Status");
                                                    // Status -5 or -8 marks the service as free, which
                                                    // makes the later OK result reserve it instead of
                                                    // confirming it.
                                                    loadSetSvr(DataService.pub_svr_list.getJSONObject(i).getInt("ID"), status == -5 || status == -8);
                                                    break;
                                                } catch (JSONException ignored) {
                                                    break;
                                                }
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    DataService.pub_icon_block = false;
                                    // Returns false, so the tap is not reported as handled.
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
        DataService.pub_icon_block = false;
    }

    /**
     * Moves every running task whose base activity name contains the app's package fragment to the
     * front, together with the home screen.
     */
    protected void moveToFront() {
        ActivityManager mgr = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = mgr.getRunningTasks(Integer.MAX_VALUE);
        for (int i = 0; i < taskList.size(); i++) {
            if (taskList.get(i).baseActivity.toShortString().indexOf("mac30driver") > -1) {
                mgr.moveTaskToFront(taskList.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
            }
        }
    }

    /**
     * Builds the HTML text for the new-service alert. Empty keys are skipped, addresses fall back
     * from FromAddress to DestName to a fixed "on map" text, and destinations fall back through
     * ToAddress, DestName and a positive Tolat. Any exception returns the text built so far.
     */
    private String getServiceText() {

        String txt = "";
        try {
            if (!DataService.service.isNull("Des") && DataService.service.getString("Des").trim().length() > 1)
                txt += DataService.service.getString("Des").trim() + "<br>";
            if (!DataService.service.isNull("Willback") && DataService.service.getInt("Willback") == 1)
                txt += "رفت و برگشت<br>";
            if (!DataService.service.isNull("FromAddress") && !DataService.service.getString("FromAddress").isEmpty())
                txt += "آدرس : <b>" + DataService.service.getString("FromAddress") + "</b>";
            else if (!DataService.service.isNull("DestName") && DataService.service.getString("DestName").trim().length() > 1)
                txt += getString(R.string.address) + " : <b>" + DataService.service.getString("DestName").trim() + "</b>";
            else
                txt += getString(R.string.address) + " : روی نقشه";
            // The bold tag opened here is closed either by the passenger-name part or by the fixed
            // closing text after it.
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
            // The wait time is shown only when it is longer than one character and contains no
            // "n".
            if (!DataService.service.isNull("Min") && DataService.service.getString("Min").trim().length() > 1 && !DataService.service.getString("Min").contains("n"))
                txt += "<br><br>\u0632\u0645\u0627\u0646 \u062a\u0642\u0631\u064a\u0628\u06cc \u0627\u0646\u062a\u0638\u0627\u0631 : <b>" + DataService.service.getString("Min") + " \u062f\u0642\u064a\u0642\u0647</b>";
            if (!DataService.service.isNull("Weight") && DataService.service.optInt("Weight") > 0)
                txt += "<br><br>وزن : <b>" + DataService.service.getString("Weight").trim() + "</b>";
            if (!DataService.service.isNull("OValue") && DataService.service.getString("OValue").trim().length() > 1)
                txt += "<br><br>محتوا و ارزش : <b>" + DataService.service.getString("OValue").trim() + "</b>";
        } catch (Exception e) {
        }
        return txt;
    }

    /**
     * Plays sound/alarm<idx>.mp3 from assets on a new player kept in mp. The player releases
     * itself when done.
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

    /**
     * Releasing a player that was already released or never made throws, and the catch ignores it.
     */
    private void stopSound() {
        try {
            mp.release();
        } catch (Exception err) {
        }
    }

    /**
     * Shows how long the accepted service has gone without a pickup. The start time is kept in
     * settings keyed by service id, so reopening the screen keeps counting, while a different
     * service starts from now.
     */
    public void startGrabTimer() {
        if (grabTimer != null)
            stopGrabTimerTask();
        grabTimerT.setText("");
        findViewById(R.id.grabTimerL).setVisibility(View.VISIBLE);
        // Reads the stored pair only when the fields are empty or belong to another service. If
        // the stored pair also does not match DataService.SID, it starts now and saves that.
        if (grabStartTime == 0 || svrgrabmin_id == 0 || svrgrabmin_id != DataService.SID) {
            grabStartTime = DataService.settings.getLong("svrgrabmin", 0);
            svrgrabmin_id = DataService.settings.getInt("svrgrabmin_id", 0);
            if (grabStartTime == 0 || svrgrabmin_id == 0 || svrgrabmin_id != DataService.SID) {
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
                grabHandler.post(() -> {
                    // seconds elapsed since the grab started
                    String sTimer = "00";
                    // Whole seconds since the grab, because both sides are floored Unix seconds.
                    double diff = Math.floor(System.currentTimeMillis()/1000.0) - grabStartTime;
                    // Nags once at GRABTIMERSTART seconds and again at every multiple of
                    // GRABTIMERPER.
                    if (diff>0 && (diff==DataService.GRABTIMERSTART || diff%DataService.GRABTIMERPER==0))
                    {
                        DataService.showAlert(MapActivity.this, "زمان زیاد تا سوار کردن", "سفر را سریعتر مثبت کنید. مدت زمان تایید تا سوار شدن مشتری نباید طولانی شود", getResources().getString(R.string.yes), "", 0, null);
                        playSound(5);
                    }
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
                    // A day or more shows "!", and zero or less shows 00:00.
                    if (diff>=60*60*24) {
                        sTimer = "!";
                    }
                    else if (diff<=0)
                    {
                        sTimer = "00:00";
                    }
                    else {
                        // For example 3725 s gives seconds 5, written ":05". 62 whole minutes give
                        // minute 2 and hour 1, so the clock reads 01:02:05, while 125 s read
                        // 02:05.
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
        // First tick at once, then every second on the Timer thread; the work is posted to the
        // main thread.
        grabTimer.schedule(grabTimerTask, 0, 1000);
    }

    /**
     * Always hides the clock panel, even when no timer runs.
     */
    public void stopGrabTimerTask() {
        findViewById(R.id.grabTimerL).setVisibility(View.GONE);
        if (grabTimer != null) {
            grabTimer.cancel();
            grabTimer = null;
        }
    }

    /**
     * Restarting cancels the old timer first, so only one position task runs. The first tick comes
     * after 1 s, then every 2 s.
     */
    public void startPosTimer() {
        if (posTimer != null)
            stopPosTimerTask();
        posTimer = new Timer();
        initializeTimerTask();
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
                        // A latitude of 0 means no fix yet, so the marker is not moved.
                        if (DataService.lat!=0)
                        {
                            myPosMarkerOSM.setPosition(new GeoPoint(DataService.lat, DataService.lng));
                            myPosMarkerOSM.setVisible(true);
                            // On the first fix the map centres on the driver, but only in states 0
                            // and 1 and only with a map. The marker is then enabled, so this runs
                            // once per marker.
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
                        // tick clears it. With no movement, unchangedTicks counts up to 6 and then
                        // resets to 0.
                        if (centerPos.getLatitude()==lastLat && centerPos.getLongitude()==lastLng)
                        {
                            if (DataService.pageStatus==1)
                            {
                                if (posChanged || unchangedTicks>5) {
                                    posChanged = false;
                                    unchangedTicks = 0;
                                }
                                else
                                    unchangedTicks++;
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

    /**
     * Switches the screen to a work state. It first resets the controls shared by all states, then
     * sets those of the chosen state, and stores the state in DataService.pageStatus at the end.
     * States 2, 3 and 4 need a current service: with DataService.SID 0 they call setStatus(1) and
     * return, leaving the store to that call.
     */
    private void setStatus(int status){
        try{
            if(cuMarkerOSM!=null)cuMarkerOSM.setVisible(false);
            if(DestMarkerOSM!=null)DestMarkerOSM.setVisible(false);
            if(Dest2MarkerOSM!=null)Dest2MarkerOSM.setVisible(false);
        }catch (Exception p){}


        cuDebtB.setVisibility(GONE);
        bottonB1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        bottonB2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        topB.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        ((TextView) findViewById(R.id.navigationI)).setTypeface(DataService.Titr);
        price_change.setVisibility(GONE);
        navigationL.setVisibility(GONE);
        bottomTextL.setVisibility(GONE);
        bottonB10.setVisibility(GONE);
        fromI.setVisibility(GONE);
        toI.setVisibility(GONE);
        to2I.setVisibility(GONE);
        if(DataService.playCall)play.setVisibility(GONE);

        bottonB1.setVisibility(VISIBLE);
        menu9T.setText("مرخصی");
        // Queue updates are accepted only in state 1; the turn receiver ignores them otherwise.
        if(status !=1){
            DataService.loadTurn = false;
            turnTextL.setVisibility(GONE);
        }else{
            DataService.loadTurn = true;
            turnTextL.setVisibility(VISIBLE);
            turnTextT.setText("نوبت");
        }
        // The grab clock runs only in state 3, and public markers show only in state 1.
        if (status!=3)stopGrabTimerTask();
        if (status!=1)clearPubIcons();else addPubIcons();

        // Off duty: the map returns to the driver, and bottonB10 offers going ready.
        if(status ==0){
            if(DataService.lat>0 && mapController!=null){
                mapController.setZoom(15.0);
                mapController.setCenter(new GeoPoint(DataService.lat, DataService.lng));
            }
            titleT.setText("خارج از سرويس");
            bottonB10.setText("آماده سرويس");
            menu9T.setText("آماده سرويس");
            bottonB10.setVisibility(VISIBLE);
            bottonB1.setVisibility(GONE);
            bottonB2.setVisibility(GONE);
            topB.setVisibility(GONE);

            // After a finished or rejected service, the bonus report is fetched again.
            if(needCheckTSH)checkTSH();
        }else if(status ==1){
            DataService.loadTurn = true;
            if(DataService.lat>0 && mapController!=null){
                mapController.setZoom(15.0);
                mapController.setCenter(new GeoPoint(DataService.lat, DataService.lng));
            }
            titleT.setText(getString(R.string.readyToSrv));
            // freeSvrInMain picks between two buttons, leaving work and free services, and a
            // single queue button.
            if(DataService.freeSvrInMain){
                bottonB1.setText("خروج از کار");
                bottonB2.setText("سرویس آزاد");
                bottonB1.setVisibility(VISIBLE);
                bottonB2.setVisibility(VISIBLE);
                bottonB10.setVisibility(GONE);
            }else{
                bottonB10.setText("نوبت");
                bottonB10.setVisibility(VISIBLE);
                bottonB1.setVisibility(GONE);
                bottonB2.setVisibility(GONE);
            }
            topB.setVisibility(GONE);

            if(needCheckTSH)checkTSH();
        }else if(status ==2){
            // State 2 needs a service; without one the screen falls back to state 1.
            if(DataService.SID ==0){
                setStatus(1);
                return;
            }
            titleT.setText(getString(R.string.seeSvr));
            bottonB1.setText("تاييد سرويس");
            bottonB2.setText("رد");
            topB.setVisibility(GONE);
            // With DataService.nonosvr the reject button is hidden.
            if(DataService.nonosvr){
                bottonB2.setVisibility(GONE);
            }else{
                bottonB2.setVisibility(VISIBLE);
            }
            bottonB1.setVisibility(VISIBLE);
            try{
                if(mapController!=null){
                    // counts the points shown so far; the destination is centred only when there is no origin
                    int pointsShown=0;
                    if(!DataService.service.isNull("Fromlat") && DataService.service.getDouble("Fromlat")>0){
                        cuMarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("Fromlat"),DataService.service.getDouble("Fromlng")));
                        cuMarkerOSM.setVisible(true);
                        mapController.setZoom(15.0);
                        mapController.setCenter(new GeoPoint(DataService.service.getDouble("Fromlat"), DataService.service.getDouble("Fromlng")));
                        fromI.setVisibility(View.VISIBLE);
                        pointsShown ++;
                    }
                    if(!DataService.service.isNull("Tolat") && DataService.service.getDouble("Tolat")>0){
                        DestMarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("Tolat"),DataService.service.getDouble("Tolng")));
                        DestMarkerOSM.setVisible(true);
                        pointsShown ++;
                        // pointsShown is 1 here only if no origin was placed. The destination takes the
                        // centre only in that case, and the second destination never does.
                        if(pointsShown==1){
                            mapController.setZoom(15.0);
                            mapController.setCenter(new GeoPoint(DataService.service.getDouble("Tolat"), DataService.service.getDouble("Tolng")));
                        }
                        toI.setVisibility(View.VISIBLE);
                    }

                    if(!DataService.service.isNull("To2lat") && DataService.service.getDouble("To2lat")>0){
                        Dest2MarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("To2lat"),DataService.service.getDouble("To2lng")));
                        Dest2MarkerOSM.setVisible(true);
                        to2I.setVisibility(View.VISIBLE);
                    }


                }
            }catch (JSONException e) {}

            // Opens the details panel fully and fills it, unless details are set to stay hidden.
            setBottomTextHight(true);
            if(!DataService.DONotShowSvr)showSvrText();
        }else if(status ==3){
            // A new pickup starts, so the stored stop state from any earlier trip is cleared.
            needCheckTSH = true;
            SharedPreferences.Editor editor = DataService.settings.edit();
            editor.putBoolean("stoped",false);
            editor.putLong("stoptime",0);
            editor.putLong("stopmin",0);
            editor.apply();
            if(DataService.SID ==0){
                setStatus(1);
                return;
            }
            if(DataService.showGrabTimer)startGrabTimer();
            price_change.setVisibility(VISIBLE);
            if(DataService.playCall)play.setVisibility(VISIBLE);
            titleT.setText(getString(R.string.goCu));
            // The car type picks one of two labels for the pickup button.
            if(DataService.carType >2 && DataService.carType !=6){
                bottonB1.setText("حضور در مبدا");
            }else{
                bottonB1.setText("سوار شدن مسافر");
            }
            bottonB1.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.passenger), null, null);
            bottonB2.setText("انصراف مسافر");
            bottonB2.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.cancel2), null, null);
            // The cancel button is hidden with DataService.NoCancelSvr, and the call button with
            // DataService.nocallcu.
            if(DataService.NoCancelSvr)bottonB2.setVisibility(GONE);else bottonB2.setVisibility(VISIBLE);
            if(!DataService.nocallcu){
                topB.setVisibility(VISIBLE);
                topB.setText("تماس با مسافر");
                topB.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.phone), null, null);
            }

            try{
                if(!DataService.service.isNull("Fromlat") && DataService.service.getDouble("Fromlat")>0){
                    navigationL.setVisibility(VISIBLE);
                    fromI.setVisibility(View.VISIBLE);
                    if(mapController!=null){
                        cuMarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("Fromlat"),DataService.service.getDouble("Fromlng")));
                        cuMarkerOSM.setVisible(true);
                        mapController.setZoom(15.0);
                        mapController.setCenter(new GeoPoint(DataService.service.getDouble("Fromlat"), DataService.service.getDouble("Fromlng")));
                    }

                }
            }catch (Exception p){}

            showSvrText();
            // When the details stay hidden, the origin and destination are read aloud instead.
            if(DataService.DONotShowSvr && DataService.ttsOK){
                String toRead="";
                try {
                    toRead="سرویس. آدرس. "+DataService.service.getString("FromAddress");
                    String destName=DataService.service.getString("DestName");
                    if(!destName.trim().isEmpty())toRead+=". مقصد. "+destName;
                }catch (JSONException ee){}
                if(!toRead.isEmpty())DataService.tts.speak(toRead, TextToSpeech.QUEUE_ADD, null,null);
            }
        }else if(status ==4){
            // State 4 needs a service; without one the screen falls back to state 1.
            if(DataService.SID ==0){
                setStatus(1);
                return;
            }
            needCheckTSH = true;
            price_change.setVisibility(VISIBLE);
            titleT.setText(getString(R.string.goDest));
            try{
                if(!DataService.service.isNull("Tolat") && DataService.service.getDouble("Tolat")>0){
                    toI.setVisibility(View.VISIBLE);
                    navigationL.setVisibility(VISIBLE);
                    if(mapController!=null){
                        DestMarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("Tolat"),DataService.service.getDouble("Tolng")));
                        DestMarkerOSM.setVisible(true);
                    }
                }
                if(!DataService.service.isNull("To2lat") && DataService.service.getDouble("To2lat")>0){
                    to2I.setVisibility(View.VISIBLE);
                    if(mapController!=null){
                        Dest2MarkerOSM.setPosition(new GeoPoint(DataService.service.getDouble("To2lat"),DataService.service.getDouble("To2lng")));
                        Dest2MarkerOSM.setVisible(true);
                    }
                }
                bottonB1.setText("اتمام سرويس");
                bottonB1.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.close), null, null);
                // With destination saving on and no DestID yet, bottonB2 records the destination.
                // Otherwise it toggles stop and move, labelled from the stored stoped flag.
                if(DataService.SAVE_DEST && (DataService.service.isNull("DestID") || DataService.service.getInt("DestID") ==0))bottonB2.setText("ثبت مقصد");else{
                    if(DataService.settings.getBoolean("stoped",false)){
                        bottonB2.setText("حرکت");
                    }else{
                        bottonB2.setText("توقف");
                    }

                }
                bottonB2.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.cancel2), null, null);
                bottonB2.setVisibility(VISIBLE);
                // A phone number at the end of the destination address offers calling the
                // recipient. Failing that, a stopped trip offers calling the passenger unless
                // calls are off.
                if(!extractNumberToAddress().isEmpty()){

                    topB.setVisibility(VISIBLE);
                    topB.setText("تماس با گیرنده");
                    topB.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.phone), null, null);
                }else if(DataService.settings.getBoolean("stoped",false) && !DataService.nocallcu){
                    topB.setVisibility(VISIBLE);
                    topB.setText("تماس با مسافر");
                    topB.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.mipmap.phone), null, null);
                }else{
                    topB.setVisibility(GONE);
                }
            }catch (JSONException e) {}

            showSvrText();
        }
        DataService.pageStatus= status;

        // Runs after the state is stored, so the bonus panel hides for states above 1.
        setTSH();
    }

    // Returns the trailing digits of the destination address when they are long enough to be a phone number
    public String extractNumberToAddress(){
        // Needs a trimmed address of at least 7 characters, then collects the run of digits at its
        // end. More than 7 digits are returned, so "abc 12345678" gives "12345678", while a
        // 7-digit tail gives "".
        try {
            if(DataService.service.has("ToAddress") && !DataService.service.isNull("ToAddress")){
                if(DataService.service.getString("ToAddress").trim().length()<7)return "";
                String m=DataService.service.getString("ToAddress").trim();
                String found ="";
                int i=m.length()-1;
                while (i>=0 && Character.isDigit(m.charAt(i))){
                    found=m.charAt(i)+found;
                    i--;
                }
                if(found.length()>7)return found;
            }
            return "";}catch (JSONException t){
            throw new RuntimeException(t);
        }
    }

    /**
     * Origin, destination and second-destination buttons zoom to 16, one step closer than the
     * state views use.
     */
    public void fromClick(View view){
        try{
            if(mapController!=null){
                mapController.setZoom(16.0);
                mapController.setCenter(new GeoPoint(DataService.service.getDouble("Fromlat"), DataService.service.getDouble("Fromlng")));
            }

        }catch (JSONException f){throw new RuntimeException(f);}
    }
    public void toClick(View view){
        try{
            if(mapController!=null) {


                mapController.setZoom(16.0);
                mapController.setCenter(new GeoPoint(DataService.service.getDouble("Tolat"), DataService.service.getDouble("Tolng")));
            }

        }catch (JSONException f){throw new RuntimeException(f);}
    }
    public void to2Click(View view){
        try{
            if(mapController!=null){
                mapController.setZoom(16.0);
                mapController.setCenter(new GeoPoint(DataService.service.getDouble("To2lat"), DataService.service.getDouble("To2lng")));
            }

        }catch (JSONException f){throw new RuntimeException(f);}
    }


    /**
     * Fills the bottom panel with the service details as HTML. It also sets DataService.cuDebt,
     * cuDebtName and cuDebtID, which the debt button and CuDebtActivity use, and clears them when
     * there is no positive debt.
     */
    public void showSvrText(){
        try{
            String txt="";
            if(!DataService.service.isNull("Debt") && DataService.service.getDouble("Debt")>0){
                txt+="بدهی قبلی مسافر : "+DataService.format.format(DataService.service.getDouble("Debt"))+"<br><br>";
                DataService.cuDebt = DataService.service.getDouble("Debt");
                DataService.cuDebtName = DataService.service.getString("Name");
                DataService.cuDebtID = DataService.service.getInt("CuID");
                cuDebtB.setVisibility(VISIBLE);
            }else{
                DataService.cuDebt = 0;
                DataService.cuDebtName = "";
                DataService.cuDebtID = 0;
                cuDebtB.setVisibility(GONE);
            }
            if(!DataService.service.isNull("Des") && DataService.service.getString("Des").trim().length()>1)txt+=DataService.service.getString("Des").trim()+"<br><br>";
            if(!DataService.service.isNull("Willback") && DataService.service.getInt("Willback") ==1)txt+="رفت و برگشت"+"<br><br>";
            if(!DataService.service.isNull("FromAddress") && DataService.service.getString("FromAddress").trim().length()>1)txt+="آدرس : <b>"+DataService.service.getString("FromAddress").trim()+"</b> <br><br>";else
                if(!DataService.service.isNull("Fromlat") && DataService.service.getDouble("Fromlat")>0)txt+="آدرس : <b>روی نقشه</b> <br><br>";
            if(!DataService.service.isNull("Name") && DataService.service.getString("Name").trim().length()>1)txt+="مسافر : <b>"+DataService.service.getString("Name")+"</b><br><br>";
            if(!DataService.service.isNull("ToAddress") && DataService.service.getString("ToAddress").trim().length()>1)txt+="مقصد : <b>"+DataService.service.getString("ToAddress").trim()+"</b><br><br>";
            else
            if(!DataService.service.isNull("DestName") && DataService.service.getString("DestName").trim().length()>1)txt+="مقصد : <b>"+DataService.service.getString("DestName").trim()+"</b><br><br>";
            else
            if(!DataService.service.isNull("Tolat") && DataService.service.getDouble("Tolat")>0)txt+="مقصد : <b>روی نقشه</b><br><br>";


            if(!DataService.service.isNull("To2Address") && DataService.service.getString("To2Address").trim().length()>1)txt+="مقصد دوم : <b>"+DataService.service.getString("To2Address").trim()+"</b><br><br>";
            if(!DataService.service.isNull("Weight") && DataService.service.optInt("Weight")>0)txt+="وزن : <b>"+DataService.service.getString("Weight").trim()+"</b><br><br>";
            if(!DataService.service.isNull("OValue") && DataService.service.getString("OValue").trim().length()>1)txt+="محتوا و ارزش : <b>"+DataService.service.getString("OValue").trim()+"</b><br><br>";

            // The fare is BPrice plus SPrice, with null parts skipped, for example 150000 + 20000
            // = 170000. A sum of 0 shows a fixed text instead of a price.
            double sum=0;
            if(!DataService.service.isNull("BPrice"))sum+=DataService.service.getDouble("BPrice");
            if(!DataService.service.isNull("SPrice"))sum+=DataService.service.getDouble("SPrice");
            if(sum>0)txt+="کرایه سفر : <b>"+DataService.format.format(Math.round(sum))+" "+ DataService.moneyStr +"</b>";else txt+="کرایه سفر : <b>در اختيار</b>";

            bottomTextL.setVisibility(VISIBLE);
            bottomTextT.setText(Html.fromHtml(txt));
        }catch (JSONException e){}
    }

    /**
     * Its OK result redraws the details through launcher.
     */
    public void cuDebtClick(View v){
        launcher.launch(new Intent(this,CuDebtActivity.class));
    }

    public void bottomTextClick(View v){
        // Expands when the panel is at the collapsed 62 dp height and collapses otherwise. The
        // expanded height is WRAP_CONTENT, which never equals that pixel value.
        setBottomTextHight(bottomTextL.getLayoutParams().height == (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 62, getResources().getDisplayMetrics()));
    }
    public void setBottomTextHight(boolean expanded){
        ViewGroup.LayoutParams params = bottomTextL.getLayoutParams();
        if(expanded){
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }else{
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 62, getResources().getDisplayMetrics());
        }


        // Layout params must be set back on the view for the new height to take effect.
        bottomTextL.setLayoutParams(params);
    }

    public void showPopupMsg(String m){
            PopupMsgT.setText(m);
            PopupMsgT.setVisibility(View.VISIBLE);

    }

    /**
     * The dark backdrop and the slider show together. bringToFront keeps the slider above the map.
     */
    public void showMenu(boolean show){
        if(show){
            blackLy.setVisibility(View.VISIBLE);
            sliderLy.setVisibility(View.VISIBLE);
            sliderLy.bringToFront();
        }else{
            blackLy.setVisibility(View.GONE);
            sliderLy.setVisibility(View.GONE);
        }
    }

    public void menuClick(View v){
        showMenu(true);
    }
    public void backlyClick(View v){
        showMenu(false);
    }

    public void svr_list_click(View v){
        startActivity(new Intent(this,SvrListActivity.class));
    }

    /**
     * The reason comes from the last goBlock call.
     */
    public void blockLClick(View v){
        DataService.showAlert(this, "مسدودی", "دلیل مسدودی : "+block_Des, getResources().getString(R.string.yes), "", 0, null);
    }

    /**
     * Passes the old chatID so the chat screen knows where unread lines begin, then marks
     * everything read by storing chatLastID.
     */
    public void msg_list_click(View v) {
        msgcount.setVisibility(View.GONE);
        Intent myIntent = new Intent(this, ChatActivity.class);
        Bundle b = new Bundle();
        b.putInt("id", DataService.chatID);
        myIntent.putExtras(b);
        DataService.chatID = DataService.chatLastID;
        SharedPreferences.Editor ed = DataService.settings.edit();
        ed.putInt("chatid", DataService.chatID);
        ed.apply();
        startActivity(myIntent);
    }


    /**
     * Joining a queue is refused when the centre disabled it or the credit has expired.
     */
    public void turnTextClick(View v) {
        if (DataService.noEnterZone) {
            DataService.showAlert(this, "عدم نوبت دهی", "امکان ورود به نوبت توسط مرکز غیرفعال شده است. منتظر سرویس اشتراکی باشید و یا از بخش سرویس های آزاد استفاده نمایید", getResources().getString(R.string.yes), "", 0, null);
            return;
        }

        if (DataService.expired) {
            DataService.showAlert(this, "اعتبار", "راننده گرامی اعتبار شما برای سرویس دهی اتمام یافته است لطفا نسبت به تمدید آن اقدام نمایید", getResources().getString(R.string.yes), "", 0, null);
            return;
        }

        startActivity(new Intent(this, Zone.class));
    }

    /**
     * Calls only in states 3 and 4. In state 4 with a recipient number in the address, the driver
     * picks recipient with button 1 or passenger with the other.
     */
    public void topBClick(View v) {
        stopSound();
        if (DataService.pageStatus == 3 || DataService.pageStatus == 4) {
            if (DataService.pageStatus == 4 && extractNumberToAddress().length() > 7)
                DataService.showAlert(this, "تماس", "آیا با مسافر (فرستنده) تماس گرفته شود و یا با گیرنده؟", "   گیرنده   ", "   فرستنده   ", 0, new DataService.DialogInterface() {
                    @Override
                    public void onDialogFinished(int btnIndex) {
                        if (btnIndex == 1) {
                            callGetter();
                        } else callCu();
                    }
                });
            else callCu();
        }
    }

    private void callGetter() {
        String num = extractNumberToAddress();
        callNumber(num);
    }

    /**
     * Without DataService.P_Phone the driver is told to call the centre instead.
     */
    private void callCu() {
        if (!DataService.P_Phone) {
            DataService.showAlert(this, "عدم مجوز تماس", "شما امکان تماس با مسافر را ندارید. می توانید با مرکز تماس بگیرید", getResources().getString(R.string.yes), "", 0, null);
        } else {
            try {
                // Number longer than 7 characters comes first, then Mobile longer than 9. Neither
                // gives an empty string, which callNumber rejects.
                String num = (DataService.service.has("Number") && DataService.service.getString("Number").trim().length() > 7) ? DataService.service.getString("Number").trim() : (DataService.service.getString("Mobile").trim().length() > 9) ? DataService.service.getString("Mobile").trim() : "";
                callNumber(num);

            } catch (JSONException ignored) {
            }
        }
    }

    private void callNumber(String num) {
        // Fewer than 8 characters is treated as no number. Otherwise a leading 0 is added when
        // missing, for example 9123456789 becomes 09123456789.
        if (num.length() < 8)
            Toast.makeText(MapActivity.this, "شماره تماس مسافر نامشخص است", Toast.LENGTH_LONG).show();
        else {
            if (num.charAt(0) != '0')
                num = "0" + num;

            // A call_url shorter than 5 characters means direct dialling, which needs the phone
            // permission; request code 1 retries through topBClick. Otherwise the call goes
            // through LoadCall.
            if (DataService.call_url.length() < 5) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                else
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num)));

            } else {
                LoadCall(num);
                // The 45-second wait in the text matches the connect timeout in LoadCall.
                Toast.makeText(MapActivity.this, "تماس امن با مسافر. لطفا حدود 45 ثانیه صبر نمایید", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the accept (op 1) and starts the grab clock from now, storing the start with the
     * service id so startGrabTimer keeps it.
     */
    private void acceptService() {
        okSvrTask(1, DataService.SID, DataService.callID, 0);
        grabStartTime = (long) Math.floor(System.currentTimeMillis() / 1000);
        svrgrabmin_id = DataService.SID;
        SharedPreferences.Editor ed = DataService.settings.edit();
        ed.putLong("svrgrabmin", grabStartTime);
        ed.putInt("svrgrabmin_id", DataService.SID);
        ed.apply();
    }

    // bottonB10 reads "ready for service" in state 0 and "turn" in state 1.
    public void bottonB10Click(View v) {
        if (DataService.pageStatus == 0) GoReady();
        else turnTextClick(v);
    }

    /**
     * The main button follows the state: 0 go ready, 1 leave work after a confirm, 2 accept, 3
     * passenger on board, 4 end the trip.
     */
    public void bottonB1Click(View v) {
        stopSound();
        DataService.svrSeen = true;
        if (DataService.pageStatus == 0) {
            GoReady();
        } else if (DataService.pageStatus == 1) {
            DataService.showAlert(this, "خروج از کار", "مطمئن به خروج و اتمام کار هستید؟ (از نوبت خارج خواهید شد)", "تاييد", "انصراف", 0, new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(int btnIndex) {
                    if (btnIndex == 1) {
                        DataService.working = false;
                        DataService.goOutOfZone = "1";
                        // Leaving work goes through StartActivity with goOutOfZone set.
                        Intent intent1 = new Intent(MapActivity.this, StartActivity.class);
                        startActivity(intent1);
                    }
                }
            });
        } else if (DataService.pageStatus == 2) {
            // With OK_LONG_CLICK set, a plain tap does not accept the service; a long press does.
            if (!DataService.OK_LONG_CLICK) acceptService();
        } else if (DataService.pageStatus == 3) {
            try {
                // approximate distance in meters between the driver and the pickup point
                if (DataService.fromDistance>0 && (DataService.FROMDISTANCEMAXTIME==0 || (DataService.FROMDISTANCEMAXTIME*60)>=((long)Math.floor(System.currentTimeMillis() / 1000)-grabStartTime)) && (DataService.lat == 0 || DataService.lng == 0) && !DataService.service.isNull("Fromlat") && !DataService.service.isNull("Fromlng") && DataService.service.getDouble("Fromlat") > 0.0 && DataService.service.getDouble("Fromlng") > 0.0) {
                    DataService.showAlert(this, "موقعیت نامشخص", "دستگاه هنوز موقعیت شما را نیافته است. بعد از موقعیت یابی می توانید سوار شدن مسافر را ثبت نمایید", "تاييد", "", 0, null);
                } else if (DataService.fromDistance>0 && (DataService.FROMDISTANCEMAXTIME==0 || (DataService.FROMDISTANCEMAXTIME*60)>=((long)Math.floor(System.currentTimeMillis() / 1000)-grabStartTime)) && DataService.lat > 0 && DataService.lng > 0 && !DataService.service.isNull("Fromlat") && !DataService.service.isNull("Fromlng") && DataService.service.getDouble("Fromlat") > 0.0 && DataService.service.getDouble("Fromlng") > 0.0 && (Math.sqrt(Math.pow(Math.abs(DataService.lat - DataService.service.getDouble("Fromlat"))*112.3931987,2)+Math.pow(Math.abs(DataService.lng - DataService.service.getDouble("Fromlng"))*87.4607581,2))*1000.0>DataService.fromDistance)) {
                    DataService.showAlert(this, "فاصله زیاد", "فاصله شما از مبدا مسافر زیاد است. لطفا در زمان سوار کردن مسافر، گزینه سوار شدن مسافر را بزنید.", "تاييد", "", 0, null);
                } else {
                    // Starts the trip: the start time and position go to settings, and the trip
                    // distance counters reset to 0.
                    DataService.isNear = false;
                    DataService.startTime = (int) Math.floor(System.currentTimeMillis() / 1000);
                    SharedPreferences.Editor ed = DataService.settings.edit();
                    ed.putString("skm", "0");
                    ed.putString("startLat", String.valueOf(DataService.lat));
                    ed.putString("startLng", String.valueOf(DataService.lng));
                    ed.putLong("svrmin", DataService.startTime);
                    ed.apply();
                    DataService.SKM = 0;
                    if (DataService.save_cu_pos) {
                        // With save_cu_pos set, button 1 also asks the server to store this spot
                        // as the customer's origin; isRequest carries that choice to upTask.
                        DataService.showAlert(this, "ثبت موقعیت مسافر", "آیا موقعیت فعلی به عنوان موقعیت آدرس مبدا مسافر نیز ثبت شود؟ بعدا برای رهیابی استفاده خواهد شد", "تاييد", "انصراف", 0, new DataService.DialogInterface() {
                            @Override
                            public void onDialogFinished(int btnIndex) {
                                int isRequest = 0;
                                if (btnIndex == 1) {
                                    isRequest = 1;
                                }
                                // State 4 starts in the same step as the grab report, without
                                // waiting for the server.
                                upTask("grab", String.valueOf(DataService.SID), isRequest);
                                setStatus(4);
                            }
                        });
                    } else {
                        upTask("grab", String.valueOf(DataService.SID), 0);
                        setStatus(4);
                    }
                }
            } catch (JSONException ignored) {
            }
        } else if (DataService.pageStatus == 4) {
            startActivity(new Intent(MapActivity.this, EndSvrActivity.class));
        }
    }

    /**
     * The second button follows the state: 1 reservations, 2 reject, 3 cancel, 4 record the
     * destination or stop and move.
     */
    public void bottonB2Click(View v) {
        stopSound();
        if (DataService.pageStatus == 1)
            startActivity(new Intent(this, ReserveReportActivity.class));
        else if (DataService.pageStatus == 2)
            DataService.showAlert(this, "رد سرويس", "مطمئن به رد اين سرويس هستيد؟", "تاييد", "انصراف", 0, new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(int btnIndex) {
                    if (btnIndex == 1) {
                        // Rejection is op 0. It also asks for a fresh bonus report on the next
                        // ready state.
                        okSvrTask(0, DataService.SID, DataService.callID, 0);
                        needCheckTSH = true;
                    }
                }
            });
        else if (DataService.pageStatus == 3) {
            // The base fare for the cancel limit is BPrice plus SPrice.
            double p = 0;
            try {
                if (!DataService.service.isNull("BPrice"))
                    p = DataService.service.getDouble("BPrice");
                if (!DataService.service.isNull("SPrice"))
                    p += DataService.service.getDouble("SPrice");
            } catch (JSONException ignored) {
            }

            // A positive CancelSvrMaxPrice below the fare refuses the cancel.
            if (DataService.CancelSvrMaxPrice > 0 && p > DataService.CancelSvrMaxPrice)
                DataService.showAlert(this, "مبلغ بالای سرویس", "امکان لغو سرویس برای مبلغ پایه بالاتر یا برابر با " + DataService.format.format(DataService.CancelSvrMaxPrice) + " وجود ندارد.", "تاييد", "", 0, null);
            else if (DataService.CancelSvrDes == null || DataService.CancelSvrDes.length() == 0)
                DataService.showAlert(this, "انصراف مسافر از سرويس", "اين سرويس کنسل خواهد شد. آیا مسافر اين سرويس را کنسل کرده است؟", "تاييد", "انصراف", 0, new DataService.DialogInterface() {
                    @Override
                    public void onDialogFinished(int btnIndex) {
                        if (btnIndex == 1) {
                            okSvrTask(2, DataService.SID, DataService.callID, 0);
                        }
                    }
                });
            else {
                ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenu);
                final PopupMenu popupMenu1 = new PopupMenu(ctw, findViewById(R.id.linearLayout_top));
                try {
                    for (int c = 0; c < DataService.CancelSvrDes.length(); c++) {
                        popupMenu1.getMenu().add(Menu.NONE, DataService.CancelSvrDes.getJSONObject(c).getInt("ID"), c, DataService.CancelSvrDes.getJSONObject(c).getString("Des"));
                    }
                } catch (JSONException e) {
                }

                popupMenu1.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        okSvrTask(2, DataService.SID, DataService.callID, item.getItemId());
                        return false;
                    }
                });
                popupMenu1.show();
            }
        } else if (DataService.pageStatus == 4) {
            try {
                // Destination saving opens the destination list for the current service.
                if (DataService.SAVE_DEST && (DataService.service.isNull("DestID") || DataService.service.getInt("DestID") == 0)) {
                    Intent myIntent = new Intent(this, DestListActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("id", DataService.SID);
                    myIntent.putExtras(b);
                    startActivity(myIntent);
                } else {
                    // toggle the stop state and accumulate the stopped seconds
                    boolean stoped = DataService.settings.getBoolean("stoped", false);
                    SharedPreferences.Editor ed = DataService.settings.edit();

                    ed.putBoolean("stoped", !stoped);
                    if (!stoped)
                        ed.putLong("stoptime", (int) Math.floor(System.currentTimeMillis() / 1000));
                    else
                        ed.putLong("stopmin", DataService.settings.getLong("stopmin", 0) + ((int) Math.floor(System.currentTimeMillis() / 1000) - DataService.settings.getLong("stoptime", 0)));
                    ed.apply();
                    // Redraws state 4 so the button label and call option follow the new flag.
                    setStatus(4);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }
    public void PopupMsgClick(View v) {
        PopupMsgT.setVisibility(View.GONE);
        stopSound();
    }

    /**
     * A latitude of 0 means no fix. isAcurate picks the toast wording for a precise or a set
     * position.
     */
    public void myposClick(View v) {
        if (DataService.lat == 0) {
            Toast.makeText(this, getResources().getString(R.string.gpsNotFindYet), Toast.LENGTH_LONG).show();
        } else {
            if (mapController != null) {
                mapController.setZoom(15.0);
                mapController.setCenter(new GeoPoint(DataService.lat, DataService.lng));
            }
            if (DataService.isAcurate)
                Toast.makeText(MapActivity.this, getResources().getString(R.string.yourpos), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(MapActivity.this, getResources().getString(R.string.yourcustompos), Toast.LENGTH_SHORT).show();
        }
    }

    public void menu1Click(View v) {
        showMenu(false);
        startActivity(new Intent(this, BalanceActivity.class));
    }

    public void menu2Click(View v) {
        showMenu(false);
        startActivity(new Intent(this, ServiceReportActivity.class));
    }

    public void menu10Click(View v) {
        showMenu(false);
        startActivity(new Intent(this, ReserveReportActivity.class));
    }

    public void menu3Click(View view) {
        showMenu(false);
        startActivity(new Intent(this, MsgActivity.class));
    }

    /**
     * Same queue checks as turnTextClick before opening the zone list.
     */
    public void menu4Click(View view) {
        showMenu(false);
        if (DataService.noEnterZone) {
            DataService.showAlert(MapActivity.this, "عدم نوبت دهی", "امکان ورود به نوبت توسط مرکز غیرفعال شده است. منتظر سرویس اشتراکی باشید و یا از بخش سرویس های آزاد استفاده نمایید"
                    , getResources().getString(R.string.yes), "", 0, null);
        } else if (DataService.expired) {
            DataService.showAlert(MapActivity.this, "اعتبار", "راننده گرامی اعتبار شما برای سرویس دهی اتمام یافته است لطفا نسبت به تمدید آن اقدام نمایید"
                    , getResources().getString(R.string.yes), "", 0, null);
        } else {
            startActivity(new Intent(this, Zone.class));
        }
    }

    public void menu35Click(View view) {
        showMenu(false);
        startActivity(new Intent(this, SupportReportActivity.class));
    }

    /**
     * Same read-marking as msg_list_click, opened from the menu.
     */
    public void menu5Click(View view) {
        showMenu(false);
        msgcount.setVisibility(View.GONE);
        Intent i = new Intent(this, ChatActivity.class);
        Bundle bun = new Bundle();
        bun.putInt("id", DataService.chatID);
        i.putExtras(bun);
        DataService.chatID = DataService.chatLastID;
        SharedPreferences.Editor edit = DataService.settings.edit();
        edit.putInt("chatid", DataService.chatID);
        edit.apply();
        startActivity(i);
    }

    public void menu12Click(View view) {
        showMenu(false);
        startActivity(new Intent(this, IncomeActivity.class));
    }

    public void menu6Click(View view) {
        showMenu(false);
        startActivity(new Intent(this, SettingActivity.class));
    }

    /**
     * Id 0 opens the destination list with no service attached.
     */
    public void menu71Click(View view) {
        showMenu(false);
        Intent i = new Intent(this, DestListActivity.class);
        Bundle bun = new Bundle();
        bun.putInt("id", 0);
        i.putExtras(bun);
        startActivity(i);
    }

    /**
     * With DataService.ownsvr the item registers an in-person service after a confirm; otherwise
     * it opens the about screen.
     */
    public void menu7Click(View view) {
        showMenu(false);
        if (DataService.ownsvr) {
            DataService.showAlert(this, "سرويس حضوری", "مطمئن به ثبت سرويس حضوری و اعزام به سرويس هستيد؟", "تاييد", "انصراف", 0, new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(int res) {
                    if (res == 1) {
                        goOwnTask();
                    }
                }
            });
        } else
            startActivity(new Intent(this, About.class));
    }

    public void menu33Click(View view) {
        showMenu(false);
        startActivity(new Intent(this, GiftsReportActivity.class));
    }

    /**
     * Vacation is allowed only in state 1. In state 0 the item goes ready instead, above state 1
     * it is refused, and the centre can turn it off with DataService.novacation.
     */
    public void menu9Click(View view) {
        showMenu(false);
        if (DataService.pageStatus == 0) {
            GoReady();
        } else if (DataService.pageStatus > 1) {
            DataService.showAlert(MapActivity.this, "مرخصی غيرممکن", "شما درحال سرويس دهی هستيد. امکان مرخصی وجود ندارد", "تاييد", "", 0, null);
        } else {
            if (DataService.novacation) {
                DataService.showAlert(MapActivity.this, "غيرفعال", "قابليت مرخصی توسط مرکز غيرفعال شده است", "تاييد", "", 0, null);
            } else {
                DataService.showAlert(MapActivity.this, "خروج از کار", "می خواهيد به حالت خارج از سرويس برويد؟", "تاييد", "انصراف", 0, new DataService.DialogInterface() {
                    @Override
                    public void onDialogFinished(int res) {
                        if (res == 1) {
                            goOffTask();
                        }
                    }
                });
            }
        }
    }

    /**
     * Same leave-work path as bottonB1 in state 1.
     */
    public void menu8Click(View view) {
        DataService.showAlert(MapActivity.this, "خروج از کار", "مطمئن به خروج و اتمام کار هستید؟ (از نوبت خارج خواهید شد)", "تاييد", "انصراف", 0, new DataService.DialogInterface() {
            @Override
            public void onDialogFinished(int res) {
                if (res == 1) {
                    DataService.working = false;
                    DataService.goOutOfZone = "1";
                    startActivity(new Intent(MapActivity.this, StartActivity.class));
                }
            }
        });

        showMenu(false);
    }

    /**
     * Without the phone permission it asks with code 96, and onRequestPermissionsResult dials
     * after a grant.
     */
    @SuppressLint("MissingPermission")
    public void callOPClick(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 96);
        } else
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + DataService.callToOpNumber)));
        showMenu(false);
    }

    public void helpURLClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DataService.helpURL)));
        showMenu(false);
    }

    public void menu62Click(View view) {
        startActivity(new Intent(this, NotifyListActivity.class));
        showMenu(false);
    }

    public void menu705Click(View view) {
        startActivity(new Intent(this, ViolationReportActivity.class));
        showMenu(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Until startapp() has run init(), the menu and popup views do not exist yet.
        if (!ActivityStarted)
            return super.onKeyDown(keyCode, event);
        // Back closes the menu first, then the popup, and otherwise is passed on. The menu key
        // toggles the menu.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (blackLy.getVisibility() == View.VISIBLE) {
                    showMenu(false);
                    return true;
                } else if (PopupMsgT.getVisibility() == View.VISIBLE) {
                    PopupMsgT.setVisibility(View.GONE);
                    stopSound();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MENU:
                showMenu(blackLy.getVisibility() != View.VISIBLE);
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Finds the views and sets fonts once per start. The two fonts are stored in DataService.
     */
    private void init() {
        progDialog = DataService.getProcessBox(MapActivity.this, true);
        // the push token is asked for only where the build carries a Firebase configuration
        DataService.FCMActive = !FirebaseApp.getApps(this).isEmpty();
        DataService.Titr = Typeface.createFromAsset(getAssets(), "font/btitr.ttf");
        DataService.Yekan = Typeface.createFromAsset(getAssets(), "font/byekan.ttf");

        bottonB1 = findViewById(R.id.bottonB1);
        // A long press accepts only in state 2 with DataService.OK_LONG_CLICK set. It returns
        // false otherwise, so the press is passed on.
        bottonB1.setOnLongClickListener(v -> {
            if (DataService.pageStatus != 2 || !DataService.OK_LONG_CLICK) return false;
            stopSound();
            DataService.svrSeen = true;
            acceptService();
            return true;
        });
        cuDebtB = findViewById(R.id.cuDebtB);
        TSHL = findViewById(R.id.TSHL);
        TSH1T = findViewById(R.id.TSH1T);
        TSHLine = findViewById(R.id.TSHLine);
        TSH1T.setTypeface(DataService.Titr);
        TSH2T = findViewById(R.id.TSH2T);
        TSH2T.setTypeface(DataService.Titr);
        bottonB2 = findViewById(R.id.bottonB2);
        grabTimerT = findViewById(R.id.grabTimer);
        bottonB10 = findViewById(R.id.bottonB10);
        topB = findViewById(R.id.topB);

        blackLy = findViewById(R.id.blackLy);
        sliderLy = findViewById(R.id.sliderLy);

        titleT = findViewById(R.id.titleT);
        menu9T = findViewById(R.id.menu9T);

        blockTimerT = findViewById(R.id.blockTimerT);
        blockTimerT.setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.blockT1)).setTypeface(DataService.Titr);

        navigationL = findViewById(R.id.navigationL);
        navigationL.setVisibility(View.GONE);
        fromI = findViewById(R.id.fromI);
        fromI.setVisibility(View.GONE);
        toI = findViewById(R.id.toI);
        toI.setVisibility(View.GONE);
        to2I = findViewById(R.id.to2I);
        to2I.setVisibility(View.GONE);

        drivernameT = findViewById(R.id.drivernameT);
        driverDebtT = findViewById(R.id.driverDebtT);
        drivernameT.setTypeface(DataService.Titr);
        driverDebtT.setTypeface(DataService.Titr);
        cuDebtB.setTypeface(DataService.Titr);

        msgcount = findViewById(R.id.msgcount);
        svrcountT = findViewById(R.id.svrcount);
        svrcountT.setVisibility(View.GONE);
        liout9 = findViewById(R.id.liout9);
        menu9Lay = findViewById(R.id.menu9Lay);

        turnTextT = findViewById(R.id.turnTextT);
        turnTextL = findViewById(R.id.turnTextL);
        turnTextT.setTypeface(DataService.Titr);

        pSvrL = findViewById(R.id.pSvrL);
        pSvrT = findViewById(R.id.pSvrT);
        pSvrT.setTypeface(DataService.Titr);

        bottomTextL = findViewById(R.id.bottomTextL);
        bottomTextT = findViewById(R.id.bottomTextT);

        PopupMsgT = findViewById(R.id.PopupMsgT);

        wirelessI = findViewById(R.id.wirelessI);
        play = findViewById(R.id.play);
        price_change = findViewById(R.id.price_change);
        blockL = findViewById(R.id.blockL);

        bottonB1.setTypeface(DataService.Titr);
        bottonB2.setTypeface(DataService.Titr);
        bottonB10.setTypeface(DataService.Titr);
        topB.setTypeface(DataService.Titr);
        titleT.setTypeface(DataService.Titr);
        bottomTextT.setTypeface(DataService.Titr);
        PopupMsgT.setTypeface(DataService.Titr);

        ((TextView) findViewById(R.id.menu1T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu2T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu3T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu4T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu6T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu7T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.menu8T)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.callOPT)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.helpURLT)).setTypeface(DataService.Yekan);
        grabTimerT.setTypeface(DataService.Yekan);
    }


    /**
     * Turns the screen on and shows this window over the lock screen, so alerts from broadcasts
     * are seen at once.
     */
    private void wakeup() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * From Android 8.1 the activity methods replace the deprecated window flags.
     */
    private void allowOnLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Sends enter=0 with the position to go off duty; only a reply containing "true" moves to
     * state 0. Notifications are held off while the request runs. The executor is shut down from
     * inside its own task, which lets that task finish.
     */
    protected void goOffTask() {
        DataService.noNotify = true;
        progDialog.show();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String result = DataService.post("enter", "enter=0&id=" + DataService.id + "&lat=" + String.valueOf(DataService.lat) + "&lng=" + String.valueOf(DataService.lng));
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                try {
                    if (result.contains("true")) {
                        setStatus(0);
                        Toast.makeText(MapActivity.this, "مرخصی از سرويس در سرور ثبت شد", Toast.LENGTH_LONG).show();
                    } else {
                        if (isInside) {
                            DataService.showAlert(MapActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull)
                                    , getString(R.string.ok), "", 0, null);
                        }
                    }
                } catch (Exception ignore) {
                }
            });

            executor.shutdown();
        });
    }

    /**
     * Registers an in-person service. An "outofservice" reply is checked before "true" and
     * explains that the driver is off duty.
     */
    protected void goOwnTask() {
        DataService.noNotify = true;
        progDialog.show();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String result = DataService.post("ownsvr", "id=" + DataService.id);
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                try {
                    if (result.contains("outofservice")) {
                        DataService.showAlert(MapActivity.this, "خارج از سرویس", "راننده گرامی شما خارج از سرویس هستید. درصورت عدم اطلاع از دلیل آن، می توانید با مرکز تماس بگیرید"
                                , getResources().getString(R.string.yes), "", 0, null);
                    } else if (result.contains("true")) {
                        Toast.makeText(MapActivity.this, "سرويس حضوری در سرور ثبت شد", Toast.LENGTH_LONG).show();
                    } else {
                        if (isInside) {
                            DataService.showAlert(MapActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull)
                                    , getString(R.string.ok), "", 0, null);
                        }
                    }
                } catch (Exception ignore) {
                }
            });

            executor.shutdown();
        });
    }

    /**
     * Sends a decision on a service: op 1 accept, 0 reject, 2 cancel with code as reason, 5
     * confirm a public service. Replies are matched by substring in a fixed order, and "true" is
     * tested first.
     */
    protected void okSvrTask(final int op, final int svcId, final int cnt, final int code){
        DataService.noNotify=true;
        progDialog.show();
        ExecutorService executors;
        executors = Executors.newSingleThreadExecutor();
        executors.execute(()->{
            final String payload = "ok=" + String.valueOf(op) + "&do=2&id=" + DataService.idS
                    + "&d=" + String.valueOf(svcId)
                    + "&c=" + String.valueOf(cnt)
                    + "&code=" + String.valueOf(code);
            // Only a decision on DataService.SID itself changes the screen state; one on another
            // id, such as a public service, leaves SID as it was.
            boolean isCurrent;
            int prevSid = 0;
            if (DataService.SID == svcId){
                isCurrent = true;
            }else{
                isCurrent = false;
            }
            // Mark the current service as pending while the server answers
            if (isCurrent){
                prevSid = DataService.SID;
                DataService.SID = -1;
            }
            DataService.noCheckServer=true;
            final String respSvc = DataService.post("other",payload);
            int finalPrevSid = prevSid;
            boolean finalIsCurrent = isCurrent;
            runOnUiThread(()->{
                DataService.noNotify=false;
                if(progDialog!=null) progDialog.dismiss();
                try {
                    if (respSvc.contains("true")) {
                        DataService.noCheckServer=true;
                        if (op == 1) {
                            // SID is still -1 during setStatus(3), which is nonzero, so the
                            // fallback to state 1 is skipped. The saved id is put back right
                            // after.
                            if (finalIsCurrent) {
                                setStatus(3);
                                DataService.SID= finalPrevSid;
                            }
                            Toast.makeText(MapActivity.this, "\u062a\u0627\u064a\u064a\u062f \u0633\u0631\u0648\u064a\u0633 \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f", Toast.LENGTH_LONG).show();
                            // The accept voice plays only when one is configured.
                            if (!DataService.voiceC.isEmpty())playLocalFile(DataService.voiceC);
                        } else if (op == 0) {
                            if (finalIsCurrent) {
                                // After a reject or cancel the driver returns to ready, and the
                                // service is cleared.
                                setStatus(1);
                                DataService.SID = 0;
                            }
                            Toast.makeText(MapActivity.this, "\u0631\u062f \u0633\u0631\u0648\u064a\u0633 \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f", Toast.LENGTH_LONG).show();
                        } else if (op == 2) {
                            if (finalIsCurrent) {
                                setStatus(1);
                                DataService.SID = 0;
                            }
                            Toast.makeText(MapActivity.this, "\u06a9\u0646\u0633\u0644 \u0634\u062f\u0646 \u0633\u0631\u0648\u064a\u0633 \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f", Toast.LENGTH_LONG).show();
                        } else if (op == 5) {
                            if (finalIsCurrent) {
                                DataService.SID = 0;
                            }
                            Toast.makeText(MapActivity.this, "\u0633\u0631\u0648\u06cc\u0633 \u0627\u0634\u062a\u0631\u0627\u06a9\u06cc \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u062b\u0628\u062a \u0634\u062f.", Toast.LENGTH_LONG).show();
                        }else {
                            if (finalIsCurrent) {
                                DataService.SID = 0;
                            }
                        }
                    } else if (respSvc.contains("nocredit")) {
                        // A reply about low credit or another driver taking the service drops the
                        // current service and returns to ready.
                        if(finalIsCurrent) {
                            DataService.SID = 0;
                            setStatus(1);
                        }
                        if (isInside) {
                            DataService.showAlert(MapActivity.this, "\u0627\u0639\u062a\u0628\u0627\u0631 \u067e\u0627\u06cc\u06cc\u0646/\u0645\u0631\u062e\u0635\u06cc", "\u0634\u0645\u0627 \u062e\u0627\u0631\u062c \u0627\u0632 \u0633\u0631\u0648\u06cc\u0633 \u0647\u0633\u062a\u06cc\u062f \u0634\u0627\u06cc\u062f \u0628\u0647 \u062f\u0644\u06cc\u0644 \u0627\u0639\u062a\u0628\u0627\u0631 \u067e\u0627\u06cc\u06cc\u0646 (\u0628\u062f\u0647\u06cc) \u0648 \u06cc\u0627 \u0645\u0631\u062e\u0635\u06cc \u0633\u0627\u0639\u062a\u06cc. \u0628\u0631\u0627\u06cc \u062a\u0627\u06cc\u06cc\u062f \u0633\u0631\u0648\u06cc\u0633 \u0628\u0627\u064a\u062f \u062f\u0631 \u062d\u0627\u0644\u062a \u0622\u0645\u0627\u062f\u0647 \u0633\u0631\u0648\u064a\u0633 \u0628\u0627\u0634\u064a\u062f", getString(R.string.ok), "", 0, null);
                        } else {
                            Toast.makeText(MapActivity.this, "\u0634\u0645\u0627 \u062e\u0627\u0631\u062c \u0627\u0632 \u0633\u0631\u0648\u06cc\u0633 \u0647\u0633\u062a\u06cc\u062f \u0634\u0627\u06cc\u062f \u0628\u0647 \u062f\u0644\u06cc\u0644 \u0627\u0639\u062a\u0628\u0627\u0631 \u067e\u0627\u06cc\u06cc\u0646 (\u0628\u062f\u0647\u06cc) \u0648 \u06cc\u0627 \u0645\u0631\u062e\u0635\u06cc \u0633\u0627\u0639\u062a\u06cc. \u0628\u0631\u0627\u06cc \u062a\u0627\u06cc\u06cc\u062f \u0633\u0631\u0648\u06cc\u0633 \u0628\u0627\u064a\u062f \u062f\u0631 \u062d\u0627\u0644\u062a \u0622\u0645\u0627\u062f\u0647 \u0633\u0631\u0648\u064a\u0633 \u0628\u0627\u0634\u064a\u062f", Toast.LENGTH_LONG).show();
                        }
                    } else if (respSvc.contains("false_other")) {
                        if(finalIsCurrent) {
                            DataService.SID = 0;
                            setStatus(1);
                        }
                        if (isInside) {
                            DataService.showAlert(MapActivity.this, "\u062a\u0648\u0633\u0637 \u0631\u0627\u0646\u0646\u062f\u0647 \u062f\u064a\u06af\u0631 \u062f\u0631\u064a\u0627\u0641\u062a \u0634\u062f", "\u0627\u064a\u0646 \u0633\u0631\u0648\u064a\u0633 \u062a\u0648\u0633\u0637 \u0631\u0627\u0646\u0646\u062f\u0647 \u062f\u064a\u06af\u0631 \u0642\u0628\u0644 \u0627\u0632 \u0634\u0645\u0627 \u062a\u0627\u064a\u064a\u062f \u0634\u062f.", getString(R.string.ok), "", 0, null);
                        } else {
                            Toast.makeText(MapActivity.this, "\u0627\u064a\u0646 \u0633\u0631\u0648\u064a\u0633 \u062a\u0648\u0633\u0637 \u0631\u0627\u0646\u0646\u062f\u0647 \u062f\u064a\u06af\u0631 \u0642\u0628\u0644 \u0627\u0632 \u0634\u0645\u0627 \u062a\u0627\u064a\u064a\u062f \u0634\u062f.", Toast.LENGTH_LONG).show();
                        }
                    } else if (respSvc.contains("false_cancel_time")) {
                        // For the current service, this refusal and the next three put back the id
                        // saved before the request, so the service stays active; another service's
                        // refusal leaves SID alone.
                        if (finalIsCurrent) DataService.SID = finalPrevSid;
                        if (isInside) {
                            DataService.showAlert(MapActivity.this, "\u0627\u062a\u0645\u0627\u0645 \u0641\u0631\u0635\u062a \u0644\u063a\u0648 \u0633\u0641\u0631", "\u0627\u0632 \u0632\u0645\u0627\u0646 \u062f\u0631\u06cc\u0627\u0641\u062a \u0633\u0631\u0648\u06cc\u0633 \u0645\u062f\u062a \u0632\u06cc\u0627\u062f\u06cc \u06af\u0630\u0634\u062a\u0647 \u0627\u0633\u062a. \u0627\u0645\u06a9\u0627\u0646 \u0644\u063a\u0648 \u0633\u0641\u0631 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f. \u062f\u0631\u0635\u0648\u0631\u062a \u0646\u06cc\u0627\u0632 \u0628\u0627 \u0645\u0631\u06a9\u0632 \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f", getString(R.string.ok), "", 0, null);
                        } else {
                            Toast.makeText(MapActivity.this, "\u0627\u0632 \u0632\u0645\u0627\u0646 \u062f\u0631\u06cc\u0627\u0641\u062a \u0633\u0631\u0648\u06cc\u0633 \u0645\u062f\u062a \u0632\u06cc\u0627\u062f\u06cc \u06af\u0630\u0634\u062a\u0647 \u0627\u0633\u062a. \u0627\u0645\u06a9\u0627\u0646 \u0644\u063a\u0648 \u0633\u0641\u0631 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f. \u062f\u0631\u0635\u0648\u0631\u062a \u0646\u06cc\u0627\u0632 \u0628\u0627 \u0645\u0631\u06a9\u0632 \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f", Toast.LENGTH_LONG).show();
                        }
                    } else if (respSvc.contains("false_cancel_max")) {
                        if (finalIsCurrent) DataService.SID = finalPrevSid;
                        if (isInside) {
                            DataService.showAlert(MapActivity.this, "\u0645\u0628\u0644\u063a \u0628\u0627\u0644\u0627\u06cc \u0633\u0631\u0648\u06cc\u0633", "\u0627\u0645\u06a9\u0627\u0646 \u0644\u063a\u0648 \u0633\u0631\u0648\u06cc\u0633 \u0628\u0627 \u0645\u0628\u0644\u063a \u0628\u0627\u0644\u0627 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f.", getString(R.string.ok), "", 0, null);
                        } else {
                            Toast.makeText(MapActivity.this, "\u0627\u0645\u06a9\u0627\u0646 \u0644\u063a\u0648 \u0633\u0631\u0648\u06cc\u0633 \u0628\u0627 \u0645\u0628\u0644\u063a \u0628\u0627\u0644\u0627 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f.", Toast.LENGTH_LONG).show();
                        }
                    } else if (respSvc.contains("more_svr")) {
                        if (finalIsCurrent) DataService.SID = finalPrevSid;
                        if (isInside) {
                            DataService.showAlert(MapActivity.this, "\u0633\u0631\u0648\u06cc\u0633 \u0632\u06cc\u0627\u062f", "\u0634\u0645\u0627 \u0641\u0639\u0644\u0627 \u062f\u0631 \u062d\u0627\u0644 \u0627\u0646\u062c\u0627\u0645 \u0633\u0631\u0648\u06cc\u0633 \u0647\u0633\u062a\u06cc\u062f \u0648 \u0646\u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0633\u0631\u0648\u06cc\u0633 \u062f\u06cc\u06af\u0631\u06cc \u0631\u0627 \u062a\u0627\u06cc\u06cc\u062f \u06a9\u0646\u06cc\u062f", getString(R.string.ok), "", 0, null);
                        } else {
                            Toast.makeText(MapActivity.this, "\u0634\u0645\u0627 \u0641\u0639\u0644\u0627 \u062f\u0631 \u062d\u0627\u0644 \u0627\u0646\u062c\u0627\u0645 \u0633\u0631\u0648\u06cc\u0633 \u0647\u0633\u062a\u06cc\u062f \u0648 \u0646\u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0633\u0631\u0648\u06cc\u0633 \u062f\u06cc\u06af\u0631\u06cc \u0631\u0627 \u062a\u0627\u06cc\u06cc\u062f \u06a9\u0646\u06cc\u062f", Toast.LENGTH_LONG).show();
                        }
                    } else if (respSvc.contains("false_cancel_cnt")) {
                        if (finalIsCurrent) DataService.SID = finalPrevSid;
                        if (isInside) {
                            DataService.showAlert(MapActivity.this, "\u062a\u0639\u062f\u0627\u062f \u0632\u06cc\u0627\u062f \u0644\u063a\u0648 \u0633\u0641\u0631", "\u062a\u0639\u062f\u0627\u062f \u0644\u063a\u0648 \u0633\u0641\u0631 \u0634\u0645\u0627 \u0628\u0631\u0627\u06cc \u0627\u0645\u0631\u0648\u0632 \u0628\u06cc\u0634 \u0627\u0632 \u062a\u0639\u062f\u0627\u062f \u0645\u062c\u0627\u0632 \u0627\u0633\u062a. \u0627\u0645\u06a9\u0627\u0646 \u0644\u063a\u0648 \u0628\u06cc\u0634\u062a\u0631 \u0633\u0641\u0631 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", getString(R.string.ok), "", 0, null);
                        } else {
                            Toast.makeText(MapActivity.this, "\u062a\u0639\u062f\u0627\u062f \u0644\u063a\u0648 \u0633\u0641\u0631 \u0634\u0645\u0627 \u0628\u0631\u0627\u06cc \u0627\u0645\u0631\u0648\u0632 \u0628\u06cc\u0634 \u0627\u0632 \u062a\u0639\u062f\u0627\u062f \u0645\u062c\u0627\u0632 \u0627\u0633\u062a. \u0627\u0645\u06a9\u0627\u0646 \u0644\u063a\u0648 \u0628\u06cc\u0634\u062a\u0631 \u0633\u0641\u0631 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // An unknown reply keeps the service; the saved id is put back.
                        if (isInside)
                            DataService.showAlert(MapActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                        if(finalIsCurrent)DataService.SID = finalPrevSid;
                    }
                } catch (Exception e) {
                    // A failure while handling the reply clears the service.
                    if(finalIsCurrent)DataService.SID =0 ;
                }
            });
            executors.shutdown();
        });
    }

    /**
     * Sends enter=1 with the position; a reply containing "true" moves to state 1.
     */
    protected void GoReady(){
        DataService.noNotify=true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(()->{
            final String payload = "enter=1&id="+DataService.id+"&lat=" + String.valueOf(DataService.lat) + "&lng=" + String.valueOf(DataService.lng);
            final String reply = DataService.post("enter",payload);
            runOnUiThread(()->{
                DataService.noNotify=false;
                if(progDialog!=null)progDialog.dismiss();
                if (reply.contains("true")) {
                    setStatus(1);
                    Toast.makeText(MapActivity.this, "\u0622\u0645\u0627\u062f\u0647 \u0628\u0647 \u06a9\u0627\u0631 \u0634\u0645\u0627 \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f", Toast.LENGTH_LONG).show();
                } else if (reply.contains("outofservice")) {
                    if (isInside) {
                        DataService.showAlert(MapActivity.this, "\u062e\u0627\u0631\u062c \u0627\u0632 \u0633\u0631\u0648\u06cc\u0633", "\u0631\u0627\u0646\u0646\u062f\u0647 \u06af\u0631\u0627\u0645\u06cc \u0634\u0645\u0627 \u062e\u0627\u0631\u062c \u0627\u0632 \u0633\u0631\u0648\u06cc\u0633 \u0647\u0633\u062a\u06cc\u062f. \u062f\u0631\u0635\u0648\u0631\u062a \u0639\u062f\u0645 \u0627\u0637\u0644\u0627\u0639 \u0627\u0632 \u062f\u0644\u06cc\u0644 \u0622\u0646\u060c \u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0628\u0627 \u0645\u0631\u06a9\u0632 \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f", getResources().getString(R.string.yes), "", 0, null);
                    } else {
                        Toast.makeText(MapActivity.this, "\u0631\u0627\u0646\u0646\u062f\u0647 \u06af\u0631\u0627\u0645\u06cc \u0634\u0645\u0627 \u062e\u0627\u0631\u062c \u0627\u0632 \u0633\u0631\u0648\u06cc\u0633 \u0647\u0633\u062a\u06cc\u062f. \u062f\u0631\u0635\u0648\u0631\u062a \u0639\u062f\u0645 \u0627\u0637\u0644\u0627\u0639 \u0627\u0632 \u062f\u0644\u06cc\u0644 \u0622\u0646\u060c \u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0628\u0627 \u0645\u0631\u06a9\u0632 \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f", Toast.LENGTH_LONG).show();
                    }
                } else if (reply.contains("lowcredit")) {
                    String msg = "\u0645\u0648\u062c\u0648\u062f\u06cc \u0634\u0645\u0627 \u06a9\u0645\u062a\u0631 \u0627\u0632 \u0645\u0628\u0644\u063a \u062d\u062f\u0627\u0642\u0644 "+DataService.format.format(Math.round(DataService.minCredit))+" \u0627\u0633\u062a. \u0628\u0631\u0627\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0633\u06cc\u0633\u062a\u0645 \u0648 \u062f\u0631\u064a\u0627\u0641\u062a \u0633\u0631\u0648\u064a\u0633 \u062d\u0633\u0627\u0628 \u062e\u0648\u062f \u0631\u0627 \u0634\u0627\u0631\u0698 \u06a9\u0646\u064a\u062f";
                    // "lowcreditdate" also contains "lowcredit", so it is told apart inside this
                    // branch and gets the expired-credit text.
                    if (reply.contains("lowcreditdate"))
                        msg = "\u0627\u0639\u062a\u0628\u0627\u0631 \u0634\u0645\u0627 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a \u0644\u0637\u0641\u0627 \u0646\u0633\u0628\u062a \u0628\u0647 \u062a\u0645\u062f\u064a\u062f \u0627\u0639\u062a\u0628\u0627\u0631 \u062e\u0648\u062f \u0627\u0642\u062f\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f";
                    if (isInside) {
                        DataService.showAlert(MapActivity.this, "\u0639\u062f\u0645 \u0627\u0639\u062a\u0628\u0627\u0631", msg, getResources().getString(R.string.yes), "", 0, null);
                    } else {
                        Toast.makeText(MapActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (isInside)
                        DataService.showAlert(MapActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                }
            });
            executor.shutdown();
        });
    }

    /**
     * Reads the whole body as one string, joining lines with no separator. Any failure returns
     * what was read so far, which is an empty string when nothing was.
     */
    private String downloadUrl(String myUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(myUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();

        } catch (Exception e) {
        } finally {
            if (iStream != null) iStream.close();
            if (urlConnection != null) urlConnection.disconnect();
        }
        return data;
    }

    /**
     * Starts a bridged call through the web service in DataService.call_url. The template's [DR]
     * and [CU] placeholders are filled with the driver's and callee's numbers, each given a
     * leading 0 when missing. The driver's number is stored back with that 0. The reply is read
     * but not used, and the connect timeout is 45 seconds.
     */
    protected void LoadCall(String to) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            BufferedReader reader = null;
            StringBuilder sb = null;
            try {
                if (DataService.driverMobile.charAt(0) != '0') {
                    DataService.driverMobile = "0" + DataService.driverMobile;
                }
                String callee = to.charAt(0) != '0' ? "0" + to : to;
                // Defined URL  where to send data
                URL url = new URL(DataService.call_url.replace("[DR]", DataService.driverMobile.trim()).replace("[CU]", callee.trim()));

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                conn.setConnectTimeout(45 * 1000);
                conn.setRequestMethod("GET");

                // Get the server response

                conn.connect();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    sb = new StringBuilder();
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    // Read Server Response
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line + "\n");
                    }
                }

                conn.disconnect();

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            service.shutdown();
        });
    }

    /**
     * Asks the server for credit and block state. The reply is cut from its first "{" to its last
     * "}", so text around the JSON is ignored. A res of false leaves the labels as they are.
     */
    protected void checkDebt() {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            String res = DataService.post("checkdept", "");
            runOnUiThread(() -> {
                if (res.length() > 4 && res.contains("{") && res.contains("}")) {
                    String json = res.substring(res.indexOf("{"), res.lastIndexOf("}") + 1);
                    try {
                        JSONObject o = new JSONObject(json);
                        if (o.getBoolean("res")) {
                            drivernameT.setText(o.getString("name"));


                            if (o.has("err_Des") && o.getString("err_Des").length() > 3) {
                                driverDebtT.setText(o.getString("err_Des"));
                                driverDebtT.setTextColor(Color.RED);
                            } else {
                                if (o.getInt("type") > 1) {
                                    // For a type above 1, a days value within 30 either way shows
                                    // days: positive as days of debt, for example 5, negative as
                                    // days of credit, for example -12 shown as 12. Otherwise the
                                    // debt value is shown as an end point.
                                    if (o.has("days") && Math.abs(o.getInt("days")) < 31) {
                                        if (o.getInt("days") > 0)
                                            driverDebtT.setText("بدهی : " + o.getInt("days") + " روز ");
                                        else
                                            driverDebtT.setText("اعتبار : " + Math.abs(o.getInt("days")) + " روز ");

                                    } else
                                        driverDebtT.setText("اعتبار تا : " + o.getString("debt"));

                                } else if (o.getDouble("debt") > 0)
                                    driverDebtT.setText("اعتبار : " + String.format(Locale.getDefault(), "%,d", (int) Math.round(o.getDouble("debt"))) + " بدهکار");
                                else if (o.getDouble("debt") == 0)
                                    driverDebtT.setText("اعتبار : 0");
                                else
                                    driverDebtT.setText("اعتبار : " + String.format(Locale.getDefault(), "%,d", (int) Math.round(o.getDouble("debt") * -1)) + " ");
                                DataService.expired = o.getBoolean("expire");
                                if (o.getBoolean("expire"))
                                    driverDebtT.setTextColor(Color.RED);
                                else
                                    driverDebtT.setTextColor(getColor(R.color.colorText));
                                if ((o.has("statusch") && o.getBoolean("statusch"))
                                        || (o.has("msg") && (firstEnterance && !o.getString("msg").contains("آماده")))) {
                                    if (isInside)
                                        DataService.showAlert(this, "اعتبار", o.getString("msg"), getResources().getString(R.string.yes), "", 0, null);
                                    else
                                        Toast.makeText(this, o.getString("msg"), Toast.LENGTH_LONG).show();
                                }
                                // Cleared after the first successful reply, so the credit message
                                // is later shown only when statusch asks for it.
                                firstEnterance = false;
                            }
                            // Same block rule as the debt receiver, including the extra 5 seconds.
                            if (o.getInt("Status") == 0 && o.getLong("Block_Time") > 0L) {
                                goBlock(o.getLong("Block_Time") + 5, o.getString("Block_Des"));
                            } else if (blockL.getVisibility() == View.VISIBLE) {
                                blockL.setVisibility(View.GONE);
                            }
                        }

                    } catch (Exception ignored) {

                    }

                }
            });
            service.shutdown();

        });


    }

    /**
     * Fetches, in the background, any voice file not yet stored: numeric ids from voiceList (zero,
     * negative or non-numeric entries skipped), then the named voices A to K that are set.
     */
    protected void downloadVoices() {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            if (DataService.voiceList != null)
                for (int i = 0; i < DataService.voiceList.length(); i++) {
                    int fid = 0;
                    try {
                        fid = DataService.voiceList.getInt(i);
                    } catch (Exception e) {
                    }
                    if (fid > 0) {
                        checkDownloadFile(String.valueOf(fid));
                    }

                }
            if (!DataService.voiceA.isEmpty())
                checkDownloadFile(DataService.voiceA);
            if (!DataService.voiceB.isEmpty())
                checkDownloadFile(DataService.voiceB);
            if (!DataService.voiceC.isEmpty())
                checkDownloadFile(DataService.voiceC);
            if (!DataService.voiceD.isEmpty())
                checkDownloadFile(DataService.voiceD);
            if (!DataService.voiceE.isEmpty())
                checkDownloadFile(DataService.voiceE);
            if (!DataService.voiceF.isEmpty())
                checkDownloadFile(DataService.voiceF);
            if (!DataService.voiceG.isEmpty())
                checkDownloadFile(DataService.voiceG);
            if (!DataService.voiceH.isEmpty())
                checkDownloadFile(DataService.voiceH);
            if (!DataService.voiceI.isEmpty())
                checkDownloadFile(DataService.voiceI);
            if (!DataService.voiceJ.isEmpty())
                checkDownloadFile(DataService.voiceJ);
            if (!DataService.voiceK.isEmpty())
                checkDownloadFile(DataService.voiceK);
            service.shutdown();
        });
    }

    /**
     * Maps a name to map30voice/<name>.wav, or null when the canonical path leaves that folder,
     * for example "../x". Callers skip a null file.
     */
    private static File voiceFile(String name) {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/");
        File f = new File(folder, name + ".wav");
        try {
            if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
                return null;
        } catch (IOException e) {
            return null;
        }
        return f;
    }

    /**
     * Creates the folder when needed and downloads only files that do not exist yet.
     */
    protected void checkDownloadFile(String name) {
        File f = voiceFile(name);
        if (f == null)
            return;
        if (!f.exists()) {
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/");
            if (!folder.exists()) {
                folder.mkdirs();
            }

            downloadFile(name);
        }

    }

    /**
     * Downloads def/<name>.wav from the server into the checked target in 1 KB chunks.
     */
    protected void downloadFile(String name) {
        File target = voiceFile(name);
        if (target == null)
            return;
        try {
            URL u = new URL("http://" + DataService.IP + "/mc/uploads/def/" + name + ".wav");
            URLConnection conn = u.openConnection();
            conn.connect();
            int contentLength = conn.getContentLength();

            InputStream input = new BufferedInputStream(u.openStream(), 8192);

            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/");
            if (!folder.exists()) {
                folder.mkdir();
            }
            OutputStream output = new FileOutputStream(target);

            byte[] data = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();

        } catch (Exception e) {
            // a cut download leaves no partial file, so checkDownloadFile fetches it again
            target.delete();
        }

    }

    /**
     * Deletes the previous temp.wav first, so a failed download cannot replay an older message;
     * playMsgFile then streams from the server instead. The play button shows and playback starts
     * whether or not the download worked.
     */
    protected void downloadPlayMsgVoice() {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/temp.wav");
            if (file.exists())
                file.delete();

            try {
                URL url = new URL("http://" + DataService.IP + "/mc/uploads/" + DataService.msgfile + ".wav");
                URLConnection connection = url.openConnection();
                connection.connect();

                // Download file
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/");
                if (!folder.exists()) {
                    folder.mkdir();
                }
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/temp.wav");

                byte[] data = new byte[1024];

                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();

            } catch (Exception ex) {
            }
            runOnUiThread(() -> {
                play.setVisibility(View.VISIBLE);
                playMsgFile();
            });
            service.shutdown();

        });

    }

    /**
     * Asks the server to prepare the recording of a call. A reply containing "false" means no
     * recording; otherwise the file is streamed.
     */
    protected void PrepairCallFile(int callid) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            String res = DataService.post("prepairCallFile","id=" + callid);
            runOnUiThread(() -> {
                if (res.contains("false"))
                    Toast.makeText(this, "فایل مکالمه موجود نیست", Toast.LENGTH_SHORT).show();
                else
                    playCallFile(callid);

            });
            service.shutdown();

        });
    }

    /**
     * Starts the one-second block countdown unless one already runs.
     */
    public void startCountDownTimer() {
        if (countDownTimer != null)
            return;

        this.countDownTimer = new Timer();

        initializeCountDownTask();

        countDownTimer.schedule(countDownTask, 0, 1000);
    }

    public void stopCountDownTask() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Shows the block panel and builds the task. Each tick posts to the main thread and recomputes
     * the seconds left from block_Time, for example 1000 - 940 = 60.
     */
    public void initializeCountDownTask() {

        blockSecondsLeft = 0;
        blockL.setVisibility(View.VISIBLE);

        countDownTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        blockSecondsLeft = Math.round(block_Time - System.currentTimeMillis() / 1000);
                        // The countdown ends when the time runs out or when a debt reply hid the
                        // panel. It then checks the debt again, since the server may still report
                        // a block, and stops the timer so a later goBlock can start a new one.
                        if (blockSecondsLeft <= 0 || blockL.getVisibility() == View.GONE) {
                            blockTimerT.setText("00:00");
                            blockL.setVisibility(View.GONE);
                            checkDebt();

                            stopCountDownTask();
                        } else {
                            blockTimerT.setText(DataService.numberToTime(blockSecondsLeft));
                        }

                    }
                });
            }
        };
    }

    /**
     * Sends a report without waiting for or reading the reply. vars goes as d and estgh as t,
     * together with the current call id.
     */
    protected void upTask(String page, String vars, int estgh) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            DataService.noCheckServer = true;

            DataService.post(page, "id=" + DataService.idS + "&d=" + vars + "&c=" + DataService.callID + "&t=" + estgh);

            DataService.noCheckServer = true;
            service.shutdown();
        });
    }

    /**
     * Stores the push token in settings only after the server answers "true".
     */
    protected void save_token(String refreshedToken) {

        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            String res = "";
            try {
                res = DataService.post("token", "id=" + DataService.idS + "&t=" + refreshedToken);

            } catch (Exception e) {

            }
            if (res.contains("true")) {
                SharedPreferences.Editor editor = DataService.settings.edit();
                editor.putString("token", refreshedToken);
                editor.apply();
            }
            service.shutdown();
        });

    }
    /**
     * Clears the request flag at once, so state changes during the fetch do not start another one.
     * A res of 1 stores the report and redraws the panel.
     */
    protected void checkTSH() {
        needCheckTSH = false;
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {

            String res = DataService.post("reportTSH", "id=" + DataService.idS);
            runOnUiThread(() -> {
                if (res.length() > 4 && res.contains("{") && res.contains("}")) {
                    String json = res.substring(res.indexOf("{"), res.lastIndexOf("}") + 1);
                    try {
                        JSONObject o = new JSONObject(json);
                        if (o.getInt("res") == 1) {
                            DataService.TSH = o.getJSONObject("TSH");
                            setTSH();
                        }

                    } catch (Exception ignore) {
                    }
                }
            });
            service.shutdown();
        });
    }

    /**
     * Stores the picked id and free flag for ResultPubSvrLauncher, then fetches the service data.
     * res 0 is a server error. A res other than -1 with Status -5 or lower means the service is
     * still open, and only res 1 opens ServiceShowActivity. Anything else means another driver
     * took it.
     */
    protected void loadSetSvr(int svrid, boolean isFree) {
        pub_svr_id = svrid;
        pub_svr_is_free = isFree;
        DataService.noNotify = true;
        progDialog.show();
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            String res = DataService.post("svr_data", "id=" + DataService.idS + "&svrid=" + pub_svr_id);

            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null)
                    progDialog.dismiss();
                if (res.length() > 4 && res.contains("{") && res.contains("}")) {
                    String json = res.substring(res.indexOf("{"), res.lastIndexOf("}") + 1);
                    try {
                        JSONObject o = new JSONObject(json);
                        if (o.getInt("res") == 0) {
                            DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                        } else if (o.getInt("res") != -1 && o.getJSONObject("svr").getInt("Status") <= -5) {
                            if (o.getInt("res") == 1) {

                                Intent serviceshow = new Intent(MapActivity.this, ServiceShowActivity.class);
                                Bundle bnm = new Bundle();
                                bnm.putString("svr", o.getJSONObject("svr").toString());
                                bnm.putBoolean("needok", true);
                                serviceshow.putExtras(bnm);
                                ResultPubSvrLauncher.launch(serviceshow);
                            }
                        } else {
                            DataService.showAlert(this, getString(R.string.error), "سرویس توسط راننده دیگری دریافت شده است", getString(R.string.ok), "", 0, null);

                        }

                    } catch (Exception ignored) {

                    }
                }
            });

            service.shutdown();

        });
    }

    /**
     * Reserves a free public service. Replies are matched by substring: "true" succeeded, "nofree"
     * means the driver is not free to take it, "other" means another driver was first, and
     * anything else is a server error.
     */
    protected void reserve(int svrid) {

        DataService.noNotify = true;
        progDialog.show();
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            String res = DataService.post("doreserve", "id=" + svrid);
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null)
                    progDialog.dismiss();
                if (res.contains("true")) {
                    Toast.makeText(this, "\u0633\u0631\u0648\u064a\u0633 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u062b\u0628\u062a \u0648 \u062a\u0627\u06cc\u06cc\u062f \u0634\u062f", Toast.LENGTH_LONG).show();

                } else if (res.contains("nofree")) {
                    DataService.showAlert(this, "اعتبار پایین/مرخصی", "راننده گرامی شما در وضعیت آماده سرویس نیستید. اگر سرویسی دارد ابتدا آن را تکمیل کنید یا اینکه ممکن است اعتبار شما تمام شده باشد یا در مرخصی باشید", getString(R.string.ok), "", 0, null);

                } else if (res.contains("other")) {
                    DataService.showAlert(this, "اطلاع", "سرویس قبل از شما توسط راننده ی دیگری انتخاب و تایید شده است", getString(R.string.ok), "", 0, null);
                } else {
                    DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                }
            });
            service.shutdown();

        });
    }
}
