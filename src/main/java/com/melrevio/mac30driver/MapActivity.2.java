package com.melrevio.mac30driver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.overlay.Marker;

public class MapActivity extends AppCompatActivity {
    TextView msgcount, drivernameT, driverDebtT, PopupMsgT, pSvrT, turnTextT;
    ImageView wirelessI;
    LinearLayout blockL, pSvrL,turnTextL;
    MediaPlayer mediaPlayer = null;
    final Handler posHandler = new Handler();
    boolean posChanged, needCheckTSH;
    int pub_svr_id;
    boolean pub_svr_is_free = true;
    long block_Time = 0;
    String block_Des = "";
    double lastLat = 0, lastLng = 0;
    public boolean isInside = false, firstEnterance = true, justStarted = true;
    boolean firstResume = true;
    int chageCounter;
    public boolean tts_checked = false;


    private BroadcastReceiver mMessageReceiver, mServiceReceiver, mNetworkReceiver, mPubSvrReceiver, mDebtReceiver, mSvrCancelReceiver, mTurnReceiver;
    private String lastRMsg;
    private int lastRSvr, lastRMsgT, lastRSvrCT, lastRSvrT;
    Timer CountDownTimer = null;
    protected int def = 0;
    protected ArrayList<Marker> pub_icons;

    ActivityResultLauncher<Intent> ResultLauncher;

    private final boolean prsuDriver = false;

    final Handler handler = new Handler();

    private ActivityResultLauncher<Intent> storageActivityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Registered as a field initializer so registration happens before the
                            // activity is started, which the result API requires. On Android 11
                            // and above, the app continues only if all-files storage access was
                            // granted; on older versions no check is made here.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                //Android is 11 (R) or above
                                if (Environment.isExternalStorageManager()) {
                                    //Manage External Storage Permissions Granted
                                    checkAndRun();
                                } else {
                                    // Without the permission the only choice is exit: the dialog
                                    // callback closes the app whatever button is pressed.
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


    // Sets up the broadcast receivers for messages, service changes, turns, debt and network state.
    public MapActivity() {

        this.mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msg = intent.getStringExtra("msg");
                // A one-character "*" only refreshes the message counter, and a one-character "+"
                // redisplays the service text unless pageStatus is 2 with DONotShowSvr set.
                // Anything else is treated as a message.
                if (msg.length() == 1 && msg.contains("*")) {
                    update_cnt();
                } else if (msg.length() == 1 && msg.contains("+"))
                {
                    if (!(DataService.pageStatus == 2 && DataService.DONotShowSvr)) {
                        showSvrText();
                    }
                } else
                {


                    if (System.currentTimeMillis() - lastRMsgT < 15000 && lastRMsg.length() == msg.length())
                        return;
                    lastRMsgT = (int) (System.currentTimeMillis());
                    lastRMsg = msg;

                    // "CHATDFMK" is a chat signal, not text for the driver. When chat is allowed,
                    // it reloads an open chat screen or shows the unread count (chatLastID -
                    // chatID). Otherwise it is dropped so it never reaches the alert below.
                    if (!DataService.noChat && DataService.P_Chat && msg.equals("CHATDFMK")) {
                        if (DataService.chatActivity != null && DataService.chatActivity.isInside) {
                            DataService.chatActivity.loadReport();
                        } else {
                            msgcount.setVisibility(View.VISIBLE);
                            msgcount.setText(String.valueOf(DataService.chatLastID - DataService.chatID));
                        }
                        return;
                    } else {
                        if (msg.equals("CHATDFMK")) return;
                    }
                    boolean show = true;
                    // A JSON message carrying "msgfile" is a voice message. Names starting with
                    // "def/" are played directly; any other name is downloaded before playing.
                    if (msg.charAt(0) == '{' && msg.indexOf('}') > 0 && msg.contains("msgfile")) {
                        wakeup();

                        try {
                            JSONObject jData = new JSONObject(msg);

                            DataService.msgfile = jData.getString("msgfile");
                            if (DataService.msgfile.startsWith("def/")) {
                                playMsgFile();
                            } else {
                                downloadPlayMsgVoive();
                            }

                        } catch (JSONException ex) {
                            throw new RuntimeException(ex);
                        }
                        return;
                    }


                    // Any other JSON message is a shared public service. It is ignored entirely
                    // when P_PSvr is off, and show is cleared so the raw JSON is never displayed
                    // as a plain message.
                    if (msg.charAt(0) == '{' && msg.indexOf('}') > 0) {//اطلاع سرویس عمومی
                        if (!DataService.P_PSvr) return;
                        show = false;
                        DataService.publicServiceID = 0;
                        try {
                            JSONObject svr = new JSONObject(msg);
                            // Stamps the receipt time into the stored entry.
                            svr.put("tm", System.currentTimeMillis());
                            boolean fnd = false;
                            // Entries are keyed by "ID". A repeated ID replaces the old entry in
                            // place, so only a new ID grows the list, updates the counter and is
                            // announced.
                            for (int i = 0; i < DataService.pSvrList.size(); i++) {
                                if (svr.getInt("ID") == DataService.pSvrList.get(i).getInt("ID")) {
                                    DataService.pSvrList.set(i, svr);///یعنی قبلا بوده
                                    fnd = true;
                                    break;
                                }
                            }

                            if (!fnd) {
                                DataService.pSvrList.add(svr);
                                pSvrL.setVisibility(View.VISIBLE);
                                pSvrT.setText(String.valueOf(DataService.pSvrList.size()) + " سرویس اشتراکی");

                                if (DataService.ttsOK && !DataService.ttsNoPubSvr) {
                                    String txt = "سرویس اشتراکی. " + "آدرس. " + svr.getString("FromAddress");
                                    // The destination is spoken only when it is present and not
                                    // blank.
                                    if (!svr.isNull("DestName") && !svr.getString("DestName").trim().isEmpty()) {
                                        txt += ". مقصد. " + svr.getString("DestName").trim();
                                    }
                                    // QUEUE_ADD queues the announcement behind any speech in
                                    // progress instead of cutting it off.
                                    DataService.tts.speak(txt, TextToSpeech.QUEUE_ADD, null, null);
                                }
                            }

                            // The screen is woken and brought forward only when the service list
                            // is not already being shown. NoSHowNewSvr opens the service screen
                            // directly; otherwise the driver is asked first, and which == 1 is the
                            // view button.
                            if (!DataService.is_inside_svr_list) {


                                wakeup();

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

                                moveToFront();
                            }

                        } catch (JSONException ex) {
                            throw new RuntimeException(ex);
                        } catch (Exception e) {
                            // Errors other than JSON parsing are shown with the raw message as the
                            // alert body.
                            DataService.showAlert(MapActivity.this, e.getMessage(), msg, getString(R.string.ok), "", 0, null);
                        }

                    }

                    // These markers trigger a debt refresh and are stripped so they never appear
                    // in the displayed text.
                    if (msg.contains("RTMJUfdRE") || msg.contains("RTMJUfdKE")) {
                        wakeup();
                        msg = msg.replace("RTMJUfdKE", "");
                        msg = msg.replace("RTMJUfdRE", "");
                        checkDebt();

                    }
                    // show is false only for public-service JSON, so every other message,
                    // including voice-free JSON without a service, ends in an alert.
                    if (show) {
                        DataService.showAlert(MapActivity.this, getString(R.string.msfFromBase), msg, getString(R.string.ok), "", 0, new DataService.DialogInterface() {
                            @Override
                            public void onDialogFinished(int which) {
                                stopSound();
                            }
                        });

                        if (DataService.ttsOK && !DataService.ttsNoMsg) {
                            DataService.tts.speak("پیام. " + msg, TextToSpeech.QUEUE_ADD, null, null);
                        }
                    }
                }
            }

        };

        // Starts empty so the first message's length comparison has a non-null value.
        lastRMsg = "";
        lastRMsgT = 0;


        this.mSvrCancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (System.currentTimeMillis() - lastRSvrCT < 15000) return;
                lastRSvrCT = (int) (System.currentTimeMillis());
                // A missing "typ" is treated as 3, the completion-registered case. A value outside
                // 1 to 4 leaves the alert text empty.
                int typ = intent.getIntExtra("typ", 3);
                // The current service and call IDs are cleared before switching to status 1.
                DataService.SID = 0;
                DataService.callID = 0;
                wakeup();
                setStatus(1);
                // A passenger cancel opens the block screen instead of an alert when P_CuBlock is
                // set.
                if (typ == 1 && DataService.P_CuBlock) {
                    startActivity(new Intent(MapActivity.this, BlockActivity.class));
                } else {
                    String msg = "";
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


        this.mPubSvrReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Icons are always cleared first; they are redrawn only on page status 1 with a
                // non-null list.
                clearPubIcons();
                if (DataService.pub_svr_list != null && DataService.pageStatus == 1) addPubIcons();
            }
        };


        this.pub_icons = new ArrayList<Marker>();

        this.mTurnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               int id = intent.getIntExtra("ID", 0);
               int no = intent.getIntExtra("no", 0);
               // An ID of -1 is ignored, and 0 means the driver is not in any turn queue.
               // Otherwise the ID is matched against zoneList; if no zone matches, the text is
               // left unchanged. A "no" of -1 means queued in the zone without a position number.
               if(id!=-1&& DataService.loadTurn) {
                  if(id == 0){
                      turnTextL.setVisibility(View.VISIBLE);
                      turnTextT.setText("در نوبت نیستید");
                  }
                  else{
                      for(int i=0; i< DataService.zoneList.size();i++){
                          if(DataService.zoneList.get(i).id==id){
                              turnTextL.setVisibility(View.VISIBLE);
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

        this.mDebtReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {

                    drivernameT.setText(DataService.D_Name);
                    // An "err_Des" longer than 3 characters takes precedence over the credit
                    // figures and is shown in red.
                    if (DataService.finalDEBT.has("err_Des") && DataService.finalDEBT.getString("err_Des").length() > 3) {
                        driverDebtT.setText(DataService.finalDEBT.getString("err_Des"));
                        driverDebtT.setTextColor(0xffff0000);
                    } else {
                        // For a type above 1, "debt" is shown as a limit string. Otherwise a
                        // positive value is money owed and a negative value is credit, both
                        // rounded and digit-grouped. For example, 12345.6 becomes "12,346 بدهکار"
                        // and -2500 becomes "2,500".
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
                        DataService.expired = DataService.finalDEBT.getBoolean("expire");
                        if (DataService.finalDEBT.getBoolean("expire")) {
                            driverDebtT.setTextColor(Color.RED);
                        } else
                            driverDebtT.setTextColor(getColor(R.color.colorText));
                        // The message is shown when "statusch" is set, or on first entrance when
                        // it does not contain "آماده". It appears as a dialog while the activity
                        // is in the foreground and as a toast otherwise.
                        if ((DataService.finalDEBT.has("statusch") && DataService.finalDEBT.getBoolean("statusch")) || (DataService.finalDEBT.has("msg") && firstEnterance && !DataService.finalDEBT.getString("msg").contains("آماده"))) {
                            if (isInside)
                                DataService.showAlert(MapActivity.this, "اعتبار", DataService.finalDEBT.getString("msg"), getResources().getString(R.string.yes), "", 0, null);
                            else
                                Toast.makeText(MapActivity.this, DataService.finalDEBT.getString("msg"), Toast.LENGTH_LONG).show();

                        }
                    }
                    // The block check runs on both branches above. A Status of 0 with a positive
                    // Block_Time blocks the driver; any other state hides a visible block layer.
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
        this.mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both flags default to true, so a bare broadcast counts as connected and working.
                boolean network = intent.getBooleanExtra("isNetwork", true);
                boolean working = intent.getBooleanExtra("isWorking", true);
                if (working) {
                    if (network)
                        wirelessI.setImageResource(R.mipmap.wireless);
                    if (PopupMsgT.getVisibility() == View.VISIBLE)
                        PopupMsgT.setVisibility(View.GONE);
                } else {
                    wakeup();
                    // When not working, a network flag of true means the internet connection is
                    // lost (red icon). A flag of false means location is unavailable.
                    if (network) {
                        wirelessI.setImageResource(R.mipmap.wireless_r);
                        showPopupMsg("اتصال به اينترنت قطع شده است. لطفا بررسی کنيد");
                    } else
                        showPopupMsg("جی پی اس (مکان) در دسترس یا فعال نيست. بدون فعالسازی قابلیت مکان یابی امکان استفاده از نرم افزار را ندارید. لطفا مکان یابی دستگاه را فعال نمایید");

                }
            }
        };

        this.mServiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // On page status 4, a service broadcast only refreshes the counter.
                    if (DataService.pageStatus == 4) {
                        update_cnt();
                        return;
                    }

                    if (System.currentTimeMillis() - lastRSvrT < 15000 && lastRSvr == DataService.service.getInt("ID"))
                        return;
                    lastRSvrT = (int) (System.currentTimeMillis());
                    lastRSvr = DataService.service.getInt("ID");
                    DataService.STyp = DataService.service.getInt("Typ");
                    DataService.SID = DataService.service.getInt("ID");
                    // "CallID" is kept both as canceledCallID and as the active callID.
                    DataService.canceledCallID = DataService.service.getInt("CallID");
                    DataService.roadPos = "";
                    try {
                        // "CuID" is optional; when it is absent, the previous cuID is kept.
                        DataService.cuID = DataService.service.getInt("CuID");
                    } catch (Exception ignored) {
                    }
                    DataService.callID = DataService.canceledCallID;


                    wakeup();

                    String msg = getServiceText();
                    try {
                        // A status of 1 or more means the service is already in progress and goes
                        // straight to status 3. A new service goes to status 2, either at once
                        // when NoSHowNewSvr is set or after the dialog.
                        if (DataService.service.getInt("Status") >= 1) ///if svr in progress
                        {
                            try {
                                DataService.svrSeen = true;
                                setStatus(3);
                            } catch (Exception ignored) {
                            }

                        } else {
                            // With DONotShowSvr set, the details are replaced by a generic title.
                            if (DataService.DONotShowSvr) msg = "سرويس جديد";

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
                        moveToFront();
                    } catch (Exception ignored) {
                    }
                } catch (Exception ignored) {

                }
            }
        };


    }
}
