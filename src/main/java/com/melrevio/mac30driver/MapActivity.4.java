package com.melrevio.mac30driver;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;

public class MapActivity extends AppCompatActivity {
    LinearLayout menu9Lay;
    LinearLayout liout9;
    ImageView play;
    LinearLayout pSvrL;
    TextView pSvrT;
    TextView svrcountT;
    public boolean justStarted = false;
    public boolean isInside = false;
    public boolean tts_checked=false;
    private boolean ActivityStarted = false;
    boolean firstResume;


    public boolean isLanguageAvailable(Locale locale) {
        if (locale == null) {
            return false;
        }

        // Needs DataService.tts already built; a null locale returns false before it is touched.
        // Returns true only when the engine reports the language at some level and the voice it
        // then selects lacks the not-installed feature.
        int errorCode = DataService.tts.isLanguageAvailable(locale);
        boolean downloaded = false;
        if (errorCode == TextToSpeech.LANG_AVAILABLE ||
                errorCode == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
                errorCode == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {

            // Side effect: when the language is reported available, the shared engine is left set
            // to this locale whatever this method returns.
            DataService.tts.setLanguage(locale);
            Voice voice = DataService.tts.getVoice();


                // A null voice or null feature set counts as not downloaded.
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
                // Item 0 uses the From keys, item 1 the To keys, and any other id the To2 keys.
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


                // A latitude of exactly 0 is treated as a location not set for the service. A set
                // point gives a URI such as "geo:0,0?q=35.7,51.4", which asks a map app to search
                // that coordinate.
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
     * Only page status 3 (From point) and 4 (To point) navigate; other states leave the
     * coordinates at 0 and do nothing.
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

    public void update_cnt() {
        // The badge is shown only for two or more services; for example 3 entries show "3", while
        // 0 or 1 or a null list hides it.
        if (DataService.svr_list != null && DataService.svr_list.length() >= 2) {
            svrcountT.setVisibility(View.VISIBLE);
            svrcountT.setText(String.valueOf(DataService.svr_list.length()));
        } else {
            svrcountT.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Until ActivityStarted is true, a resume does nothing beyond the superclass call, and
        // onPause skips its work the same way.
        if(!ActivityStarted)
            return;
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
            // An empty alert means none of the listed packages was found; only the first match in
            // check order is reported. The dialog callback closes the app and finishes this
            // activity for any button.
            if (alert.length() > 1) {
                DataService.showAlert(this, "نصب غیرمجاز", alert, "بله","", 0, (a)->{DataService.closeTheApp(this);this.finish();});

            }
        }
        // Checked after the package alert so that dialog is still raised; when set, nothing else
        // in onResume runs.
        if (DataService.closeApp) {
            this.finish();
            return;
        }
        if (DataService.loggedIn) {
            // The first logged-in resume after justStarted is set sends the user to StartActivity
            // with working off; later resumes mark working on.
            if (justStarted) {
                DataService.working = false;
                justStarted = false;

                Intent i = new Intent(this, StartActivity.class);
                this.startActivity(i);

            } else {
                DataService.working = true;
                // The text-to-speech setup and the four tts flags below are read once per activity
                // instance, not on every resume.
                if (!tts_checked) {
                    this.tts_checked = true;
                    if (DataService.tts_active) {

                        // Without the required engine package, only a download offer is shown and
                        // ttsOK is left unchanged.
                        if(!DataService.isAppInstalled(getPackageManager(),"com.k2fsa.sherpa.onnx.tts.engine")) {
                            DataService.showAlert(this, "متن خوانی", "موتور متن خوانی فارسی بر روی گوشی شما نصب نیست. این موتور برای خواندن متن پیام ها و آدرس ها بدون نیاز به نگاه کردن به صفحه گوشی لازم است. آیا می خواهید دانلود شود؟", getString(R.string.yes), getString(R.string.no), 0, (b)->{ if(b==1){ Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tts-download.example/download/1.apk"));
                                startActivity(browserIntent);}});
                        }
                        else {
                            // The init callback runs later, so ttsOK is only settled once it
                            // fires; until then earlier values stand.
                            DataService.tts = new TextToSpeech(getApplicationContext(), (status) -> {
                                if (status != TextToSpeech.ERROR) {
                                    // Checks the Persian locale; if the default engine cannot
                                    // serve it, the user is sent to the system TTS settings.
                                    boolean ok = isLanguageAvailable(new Locale("fa"));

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
        // When ownsvr is set, menu7T gets a fixed replacement label.
        if (DataService.ownsvr) {
            ((TextView) this.findViewById(R.id.menu7T)).setText("\u0633\u0631\u0648\u064a\u0633 \u062d\u0636\u0648\u0631\u06cc");

        }

        // Each menu row and its separator line are shown or hidden together from the matching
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

            // The record button is shown only when voice messages are allowed.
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

        // An empty operator number or help URL hides its row and line.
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

        // Resuming clears notifications 1, 2 and 3; a failure getting or using the manager is
        // ignored.
        DataService.noNotify = false;
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
            notificationManager.cancel(2);
            notificationManager.cancel(3);
        } catch (Exception exp) {

        }

        // Must come after the P_Vacation block so that nogooff overrides it and keeps menu 9
        // hidden.
        if (DataService.nogooff) {
            liout9.setVisibility(View.GONE);
            menu9Lay.setVisibility(View.GONE);
        }

        isInside = true;
        // Once a login answer has arrived, a failed login closes the app; otherwise network
        // messages are checked.
        if (DataService.gotLogin) {
            if (!DataService.loggedIn) {
                DataService.closeTheApp(this);

            } else {
                checkNetMsg();
            }
        }

        if(!DataService.CHANGE_TYPE&&DataService.loggedIn)
            checkDebt();

        // A null or empty shared service list hides the panel; otherwise its size is shown with a
        // fixed suffix.
        if (DataService.pSvrList != null && DataService.pSvrList.size() != 0) {
            pSvrL.setVisibility(View.VISIBLE);
            pSvrT.setText(DataService.pSvrList.size() + " سرویس اشتراکی");
        } else {
            pSvrL.setVisibility(View.GONE);
        }
        if (DataService.msgfile.isEmpty()) play.setVisibility(View.GONE);
        else play.setVisibility(View.VISIBLE);

        // Plays voiceA and starts voice downloads once per firstResume being set, and only when
        // logged in.
        if(firstResume&&DataService.loggedIn){
            firstResume=false;
            if (!DataService.voiceA.isEmpty()) playLocalFile(DataService.voiceA);
            this.downloadVoices();
        }


        // Only requests 2 and 4 play a file; any other value plays nothing. Resetting to 0 makes
        // each request play once.
        if (DataService.playVoice == 2) {
            playLocalFile(DataService.voiceB);
        } else if (DataService.playVoice == 4) {
            playLocalFile(DataService.voiceD);
        }
        DataService.playVoice = 0;

        // Runs after all visibility changes so the page state is applied last on each resume.
        setStatus(DataService.pageStatus);

        update_cnt();
        if(DataService.FCMActive&&DataService.loggedIn) {
            try {
                String saved_token = DataService.settings.getString("token", "");
                // A token is fetched only when none is saved; a failed task saves nothing, so a
                // later resume fetches again.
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

    @Override
    public void onPause() {
        super.onPause();
        if(!ActivityStarted)
            return;

        // Marks the activity as not in the foreground and stops the countdown while paused.
        isInside = false;
        this.stopCountDownTask();
    }
}
