/*
 * Runs the driver sign-in screen. Each time it resumes, it starts a location lookup, insists on
 * GPS, can refuse to run while any of five listed package names is installed, and then either
 * shows the phone/password form or logs in at once with the pair saved in preferences. A login
 * request goes to DataService.IP1, and also to IP2 and IP3 when those are non-empty, each on its
 * own background thread. Replies are handled on the UI thread: the first reply that parses as JSON
 * claims the round through the shared received flag, and errorCNT is compared with taskCNT to
 * decide when every server has failed. A successful reply is copied field by field into
 * DataService statics by getSetting, after which the screen shows at most one notice and finishes.
 * ShowSignupDialog switches between the form and a progress view whose image is cycled by a Timer,
 * starting or stopping that Timer so the two stay in step.
 */
package com.melrevio.mac30driver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Hidden while the progress view is shown and made visible together with the form; only
     * ShowSignupDialog changes it.
     */
    LinearLayout bkL;
    /**
     * Progress area holding msgI; it is visible while a login request is pending and the animation
     * Timer is running.
     */
    LinearLayout progressL;
    /**
     * Image whose resource startAnim swaps among three frames.
     */
    public ImageView msgI;
    /**
     * Frame index of the animation; the timer task keeps it in 0..2 and startAnim resets it to 0.
     */
    public int AnimC;
    /**
     * Non-null only between startAnim and stopAnim; stopAnim cancels it so no new frame changes
     * are scheduled after the form returns or the activity is destroyed.
     */
    public Timer timerAnim;
    public TimerTask timerAnimTask;
    LinearLayout signupL;
    /**
     * Created with the activity on the main thread, so runnables the Timer posts to it run on the
     * UI thread, where msgI may be changed.
     */
    final Handler handler = new Handler();
    boolean isInside = false;
    /**
     * Latest version number reported by the server, filled in by getSetting; it defaults there to
     * DataService.version, so a reply without a version never triggers the update prompt.
     */
    public double newVersion;

    /**
     * Number of servers queried in the current round; runLoadTask sets it to 1, 2 or 3.
     */
    int taskCNT = 0;
    /**
     * Count of replies in the current round that did not end in a handled result; when it reaches
     * taskCNT, the generic server error alert is shown.
     */
    int errorCNT = 0;
    /**
     * Set by the first reply that parses as JSON; later replies in the same round return early, so
     * only one server's answer is acted on.
     */
    boolean received = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Marks in the shared DataService state that the login screen has been created, before
        // init looks up the views.
        DataService.gotLogin = true;

        // init must run after setContentView because it resolves view ids from the inflated
        // layout, and it runs before onResume can reach ShowSignupDialog.
        init();
    }

    /**
     * Entry point of each login pass, called from onResume and again from the retry button of the
     * GPS alert.
     */
    protected void checkNetMsg() {
        // Starts a location request only when none is in progress, so repeated resumes don't stack
        // requests.
        if (!DataService.locating) {
            MyLocation myLocation = new MyLocation();
            myLocation.getLocation(this);
        }

        if (DataService.isGPSEnabled(this)) {
            // اگر جی پی اس فعال بود
            checkUser();
        } else {
            // جی پی اس فعال نیست
            DataService.showAlert(this,
                    getString(R.string.noGPS),
                    getString(R.string.noGPSFull),
                    getString(R.string.ok),
                    getString(R.string.exit), 0,
                    which -> {
                        // Button index 1 repeats the whole check, so if GPS is still off the same
                        // alert appears again; any other index closes the app.
                        if (which == 1) {
                            checkNetMsg();
                        } else {
                            DataService.closeTheApp(LoginActivity.this);
                        }
                    });
        }
    }

    /**
     * Decides between showing the form and logging in automatically; it returns early, with no
     * login, when a listed package is found.
     */
    protected void checkUser() {
        // Stays empty when checking is disabled or nothing matches, so the length test below lets
        // the login go ahead.
        String alert = "";
        // The packages are tested in order, and only the first match sets the message.
        if (DataService.checkOtherApps) {
            PackageManager pm = getPackageManager();
            if (DataService.isAppInstalled(pm, "cab.snapp.driver")) {
                alert = "نرم افزار اسنپ بر روی دستگاه شما نصب است ابتدا بايد آن را از گوشی خود حذف کنید سپس می توانيد از اين نرم افزار استفاده نماييد.";
            } else if (DataService.isAppInstalled(pm, "taxi.tap30.driver")) {
                alert = "نرم افزار تپ سی بر روی دستگاه شما نصب است ابتدا بايد آن را از گوشی خود حذف کنید سپس می توانيد از اين نرم افزار استفاده نماييد.";
            } else if (DataService.isAppInstalled(pm, "ir.scad.driver")) {
                alert = "نرم افزار اسگاد بر روی دستگاه شما نصب است ابتدا بايد آن را از گوشی خود حذف کنید سپس می توانيد از اين نرم افزار استفاده نماييد.";
            } else if (DataService.isAppInstalled(pm, "ir.efspco.driver.asayesh")) {
                alert = "نرم افزار آسایش بر روی دستگاه شما نصب است ابتدا بايد آن را از گوشی خود حذف کنید سپس می توانيد از اين نرم افزار استفاده نماييد.";
            } else if (DataService.isAppInstalled(pm, "ir.taxsee.driver")) {
                alert = "نرم افزار ماکسیم بر روی دستگاه شما نصب است ابتدا بايد آن را از گوشی خود حذف کنید سپس می توانيد از اين نرم افزار استفاده نماييد.";
            }

            // The alert has a single button whose handler closes the app and finishes this
            // activity, so the driver cannot get past it.
            if (alert.length() > 1) {
                DataService.showAlert(this, "نصب غیرمجاز",
                        alert,
                        "بله", "", 0,
                        which -> {
                            DataService.closeTheApp(LoginActivity.this);
                            LoginActivity.this.finish();
                        });
            }
        }

        // Stops here in the blocked case while the alert above is still showing.
        if (alert.length() > 1) return;
//-----------------------------------------------------------------------------------------------------

        // چک اینکه کاربر قبلا وارد شده یا خیر

        String m = DataService.settings.getString("m", ""); // mobile & pass
        String p = DataService.settings.getString("p", "");

        // Either value being empty counts as no saved login; both are written together only after
        // a successful manual login (mode 1).
        if (m.isEmpty() || p.isEmpty()) {

            ShowSignupDialog(true); // new user

        } else {
            // Hides the form and starts the progress animation before the request, so the saved
            // login shows as running.
            ShowSignupDialog(false);

            ((EditText) findViewById(R.id.phone)).setText(m); //mobile
            ((EditText) findViewById(R.id.pass)).setText(p);  //password

            // Mode 2 marks an automatic login with stored values; loadTask does not rewrite
            // preferences in this mode.
            runLoadTask(m, p, 2);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        isInside = true;

        DataService.noNotify = false;

        // Runs the GPS and login checks on every return to the foreground, so coming back to this
        // screen repeats the login attempt.
        checkNetMsg();
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the animation Timer so it stops scheduling frame changes for a destroyed
        // activity's views.
        stopAnim();
    }

    /**
     * Click handler of the sign-in button; both error labels are hidden first so only the current
     * failure is shown.
     */
    public void signupClick(View view) {
        findViewById(R.id.mobErr).setVisibility(View.GONE);
        findViewById(R.id.passEr).setVisibility(View.GONE);

        EditText phoneE = findViewById(R.id.phone);
        EditText passE = findViewById(R.id.pass);

        // DataService.roundMobile normalizes the phone text before the check; the result must have
        // at least 10 characters and begin with '9', so "9123456789" passes while a 9-character
        // value shows the mobile error.
        String m = DataService.roundMobile(phoneE.getText().toString());
        String p = passE.getText().toString();

        // The length test runs first, so charAt(0) is never reached on an empty string.
        if (m.length() < 10 || (m.charAt(0) != '9')) {
            findViewById(R.id.mobErr).setVisibility(View.VISIBLE);
            phoneE.requestFocus();
        } else if (p.length() < 6) {
            findViewById(R.id.passEr).setVisibility(View.VISIBLE);
            passE.requestFocus();
        } else {
            ShowSignupDialog(false);

            // Mode 1 marks a manually typed login, which loadTask saves to preferences on success.
            runLoadTask(m, p, 1);
        }
    }

    /**
     * Starts a new round of requests; the three shared counters are reset before any task is
     * launched, so each reply is counted against this round's total.
     */
    protected void runLoadTask(String m, String p, int mode) {
        received = false;
        taskCNT = 1;
        errorCNT = 0;

        // A task may finish before taskCNT is final, but its result is posted to the UI thread,
        // which is busy running this method, so every callback sees the full count. For example,
        // with IP1 and IP3 set and IP2 empty, taskCNT ends at 2.
        loadTask(m, p, mode, DataService.IP1);

        // IP1 is always queried, and IP2 and IP3 are queried only when non-empty.
        if (!DataService.IP2.isEmpty()) {
            taskCNT++;

            loadTask(m, p, mode, DataService.IP2);
        }

        if (!DataService.IP3.isEmpty()) {
            taskCNT++;

            loadTask(m, p, mode, DataService.IP3);
        }
    }

    /**
     * Sends one login request to the given server on a fresh single-thread executor and hands the
     * raw reply to the UI thread, where it is interpreted.
     */
    protected void loadTask(final String m, final String p, final int mode, final String ip) {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            // An encoding failure leaves the reply empty, which later counts as an error for this
            // server.
            String result = "";

            try {
                // The password is URL-encoded, the mobile is appended as given, and the app
                // version and the device's ANDROID_ID are sent with them.
                result = DataService.postIP(ip, "login", "p=" + URLEncoder.encode(p, "UTF-8") + "&m=" + m + "&t=1&k=YOUR_APP_KEY&n=1" + "&v=" + DataService.version + "&d=" + Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
            } catch (UnsupportedEncodingException e) {
            }

            final String f_result = result;

            // All reply handling and all use of the shared counters happen on the UI thread, so
            // the server tasks need no locking between them.
            runOnUiThread(() -> {
                try {
                    String response = f_result;

                    if (response.contains("{") && response.contains("}")) {
                        // Keeps only the text from the first '{' to the last '}', so extra output
                        // before or after the JSON object does not stop parsing.
                        response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                        JSONObject j = new JSONObject(response);

                        // The check comes after parsing, so a malformed reply from a fast server
                        // does not claim the round; it falls through to the error count instead.
                        if (received) return; // another server already answered

                        received = true;
                        // The winning server becomes the one used afterwards; getSetting relies on
                        // this being set first when it builds the internal payment address.
                        DataService.IP = ip;

                        if (j.getInt("res") == 1) {
                            // getSetting also returns true for a blocked account (Status -1),
                            // having stopped parsing early, so the block check below must come
                            // before anything that reads the other settings.
                            if (getSetting(j)) {
                                DataService.uu = m;
                                DataService.pp = p;

                                if (DataService.pageStatus == -1) {
                                    // For a blocked account, loggedIn is cleared and the only
                                    // button of the alert closes the app.
                                    DataService.loggedIn = false;
                                    // حساب کاربریو مسدود
                                    DataService.showAlert(LoginActivity.this, "مسدود شده",
                                            "حساب کاربری شما مسدود شده است. لطفا با مرکز تماس بگیرید تا نسبت به فعالسازی مجدد اقدام شود" + (!j.isNull("des") ? ":" + j.getString("des") : ""),
                                            getResources().getString(R.string.yes),
                                            "", 0,
                                            which -> DataService.closeTheApp(LoginActivity.this));
                                    // اگر DataService.pageStatus مخالف -1 بود یعنی حساب رانندگی مسدود نیست

                                    return;
                                }

                                // Only manual logins write preferences; the id saved with them is
                                // read from the reply again here.
                                if (mode == 1) {
                                    // credentials entered manually
                                    SharedPreferences.Editor editor = DataService.settings.edit();

                                    editor.putString("m", m);
                                    editor.putString("p", p);
                                    editor.putInt("id", j.getInt("id"));

                                    editor.apply();
                                }

                                // اگر وضعیت حساب مجاز بود
                                DataService.loggedIn = true;

                                // The low-credit notice appears only at page status 0 and only
                                // when the reply has lowcredit true. Its text uses the staticdate
                                // date when present, otherwise the rounded minimum credit with the
                                // currency word, so a minCredit of 49999.6 shows 50000.
                                if (DataService.pageStatus == 0 && !j.isNull("lowcredit") && j.getBoolean("lowcredit")) {
                                    String mm = "موجودی شما کمتر از مبلغ حداقل " + Math.round(DataService.minCredit) + " " + DataService.moneyStr + " است. برای استفاده از سیستم و دريافت سرويس حساب خود را شارژ کنيد";

                                    DataService.showAlert(LoginActivity.this,
                                            "اتمام اعتبار",
                                            !j.isNull("staticdate") ? "اعتبار شما تا تاريخ " + j.getString("staticdate") + " بوده است لطفا نسبت به تمديد اعتبار خود اقدام نماييد" : mm, // پیام موجودی کمتر از limit
                                            getResources().getString(R.string.yes),
                                            "",
                                            0,
                                            which -> {
                                                // بستن صفحه login
                                                finish();
                                            });
                                } else if (DataService.version < newVersion) {
                                    // اگر نسخه جدید در دسترس است
                                    DataService.showAlert(LoginActivity.this,
                                            "نسخه جديد", "نسخه جديد نرم افزار در دسترس است. می خواهيد دانلود و نصب شود؟",
                                            getResources().getString(R.string.yes), getResources().getString(R.string.no),
                                            0,
                                            which -> {
                                                if (which == 1) {
                                                    // Button 1 hands the installer address on the
                                                    // winning server to whatever app handles
                                                    // ACTION_VIEW; either button then closes this
                                                    // screen.
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + DataService.IP + "/mc/download/appDriver.apk")));
                                                }
                                                finish();
                                            });

                                } else if (j.has("msgfrombase")) { // اگر از سیستم مرکزی پیامی داشتیم
                                    DataService.showAlert(LoginActivity.this, "پيام مرکز",
                                            j.getString("msgfrombase"),
                                            getResources().getString(R.string.yes),
                                            "",
                                            0,
                                            which -> {
                                                // بستن صفحه login
                                                finish();
                                            });
                                } else if (j.has("des") && j.getString("des").trim().length() > 1) {
                                    // اگر ذر قسمت description پیامی باشد
                                    DataService.showAlert(LoginActivity.this, "پيام مرکز",
                                            j.getString("des"),
                                            getResources().getString(R.string.yes),
                                            "",
                                            0,
                                            which -> {
                                                // بستن صفحه login
                                                finish();
                                            });
                                } else {
                                    // اگر هیچ پیامی به نمایش در نیامد
                                    // بستن صفحه login
                                    finish();
                                }
                            } else {
                                // Reached when getSetting returned false; getSetting has already
                                // shown its own server error alert, and this second one is shown
                                // as well.
                                DataService.showAlert(LoginActivity.this,
                                        getResources().getString(R.string.serverErr),
                                        getResources().getString(R.string.serverErrFull),
                                        getResources().getString(R.string.tryagain),
                                        getResources().getString(R.string.ok),
                                        0, null);
                            }
                            // Every res 1 path returns here, so a successful reply never adds to
                            // errorCNT.
                            return;
                        } else if (j.getInt("res") == -1) {
                            // result from json file -1 and error in login
                            // نام کاربری یا کلمه عبور اشتباه است
                            DataService.showAlert(LoginActivity.this,
                                    getResources().getString(R.string.loginfailTitle),
                                    getResources().getString(R.string.loginfail),
                                    getResources().getString(R.string.yes),
                                    "",
                                    0,
                                    ErrorFinished());
                            // ErrorFinished is evaluated while the arguments are built, so the
                            // form is shown again at once and the alert gets a null click handler.
                            return;
                        } else if (j.getInt("res") == -15) {
                            // result from json file -15 and error in login
                            // کاربر قبلا در دستگاه دیگری رجیستر شده
                            DataService.showAlert(LoginActivity.this,
                                    getResources().getString(R.string.loginfailTitle),
                                    "کاربری شما بر روی دستگاه (موبایل) دیگری ریجستر شده است. تنها می توانید از همان دستگاه وصل شوید. درصورتیکه دستگاه (موبایل) خود را تغییر داده اید با مرکز تماس بگیرید.",
                                    getResources().getString(R.string.yes),
                                    "",
                                    0,
                                    ErrorFinished());
                            // As with res -1, the form comes back right away so another login can
                            // be tried.
                            return;
                        } else if (j.getInt("res") == -14) {
                            // result from json file -14 and new version has
                            // نسخه جدید نرم افزار موجو است لطفا آن را نصب کنید
                            DataService.showAlert(LoginActivity.this,
                                    "نسخه جدید",
                                    getResources().getString(R.string.ErrNewVer),
                                    getResources().getString(R.string.yes),
                                    "",
                                    0,
                                    which -> {
                                        // The form is restored first; then the reply's url, when
                                        // present, is opened, and otherwise the app closes.
                                        ShowSignupDialog(true);
                                        if (j.has("url")) {
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(j.getString("url"))));
                                            } catch (JSONException e) {
                                                // A JSONException here is rethrown as an unchecked
                                                // exception from the click handler rather than
                                                // handled.
                                                throw new RuntimeException(e);
                                            }
                                        } else {
                                            DataService.closeTheApp(LoginActivity.this);
                                        }
                                    });
                            return;
                        } else if (j.getInt("res") == -3) {
                            // result from json file -3 in login

                            DataService.showAlert(LoginActivity.this,
                                    "ورود ناموفق",
                                    "به دليل تعداد زياد ورود ناموفق ، حساب شما تا 2 ساعت توسط سرور بلاک شده است. امکان بررسی مجدد ورود وجود ندارد",
                                    "بله",
                                    "",
                                    0,
                                    which -> DataService.closeTheApp(LoginActivity.this));
                            // Unlike the other failures, this one offers no retry: the only button
                            // closes the app.
                            return;
                        }
                    }
                } catch (Exception e) {
                }

                // Reached for a reply with no braces, unparsable JSON, an exception in the
                // handling above, or a res value none of the branches handle.
                errorCNT++;
                // Only the last failing server of a round raises the alert. With three servers,
                // the first two failures pass silently and the third shows it. Once a reply has
                // claimed the round, later replies return before reaching this count.
                if (errorCNT >= taskCNT) {
                    DataService.showAlert(LoginActivity.this,
                            getResources().getString(R.string.serverErr),
                            getResources().getString(R.string.serverErrFull),
                            getResources().getString(R.string.yes),
                            "",
                            0,
                            ErrorFinished());
                }
            });
            // Shutting down from inside the running task lets the task finish and then releases
            // the executor's thread; each executor serves a single request.
            executor.shutdown();
        });
    }

    /**
     * Copies the login reply into DataService statics and returns whether it could be used. Any
     * exception from a required key leads to the server error alert and a false result. Most
     * optional keys follow one pattern: a missing or JSON-null value gives a fixed default, and
     * otherwise the typed value is read.
     */
    protected boolean getSetting(JSONObject re) {
        try {
            // 1 --> حالت عادی
            // -1 -> رانندگی او مسدود شده، نیاز به رفع خطا

            if (re.isNull("Status")) {
                // A missing Status counts as 1; the method's path depends on Status only for -1,
                // where it returns before reading any other field.
                DataService.pageStatus = 1;
            } else {
                DataService.pageStatus = re.getInt("Status");
            }

            // A blocked account stops here with true, leaving every other DataService setting at
            // its previous value; the caller then shows the block alert.
            if (DataService.pageStatus == -1) return true;

            // id and typ, like showturn and zones further down, are read without a null check, so
            // a reply missing any of them reaches the outer catch and the login fails.
            DataService.id = re.getInt("id");
            DataService.carType = re.getInt("typ");
            DataService.idS = String.valueOf(DataService.id);

            if (re.isNull("payurl")) DataService.payURL = "";
            else DataService.payURL = re.getString("payurl");

            if (re.isNull("Mobile")) DataService.driverMobile = "";
            else DataService.driverMobile = re.getString("Mobile");

            if (re.isNull("mincredit")) DataService.minCredit = 0;
            else DataService.minCredit = re.getInt("mincredit");

            //"self" -->  at Server
            if (DataService.payURL.contains("self") || (DataService.payURL.length() < 10 && !DataService.payURL.trim().isEmpty())) {
                DataService.payURL = "http://" + DataService.IP + "/mc/pay/start.php";
            }

            if (re.isNull("payDef")) DataService.payDef = 200000;
            else DataService.payDef = re.getDouble("payDef");

            // A missing isrial counts as true; the currency word chosen below can still be
            // overridden by curency.
            DataService.isrial = (re.isNull("isrial") || re.getBoolean("isrial"));

            if (DataService.isrial) {
                DataService.moneyStr = "ريال";
            } else {
                DataService.moneyStr = "تومان";
            }

            // A currency text of two or more characters replaces the word and forces isrial to
            // true, with isothercurency set.
            if (!re.isNull("curency") && re.getString("curency").length() > 1) {
                DataService.moneyStr = re.getString("curency");

                DataService.isrial = true;
                DataService.isothercurency = true;
            } else {
                DataService.isothercurency = false;
            }

            // A missing payinternal also counts as true.
            DataService.payinternal = (re.isNull("payinternal") || re.getBoolean("payinternal"));

            if (re.isNull("novacation")) DataService.novacation = false;
            else DataService.novacation = re.getBoolean("novacation");

            if (re.isNull("Code")) DataService.D_Code = 0;
            else DataService.D_Code = re.getInt("Code");

            if (re.isNull("OK_LONG_CLICK")) DataService.OK_LONG_CLICK = false;
            else DataService.OK_LONG_CLICK = re.getBoolean("OK_LONG_CLICK");

            if (re.isNull("Name")) DataService.D_Name = "";
            else
                DataService.D_Name = re.getString("Name").trim();

            if (re.isNull("Pic")) DataService.D_Pic = "";
            else DataService.D_Pic = re.getString("Pic");

            if (re.isNull("CALC_OWN_ZERO")) DataService.CALC_OWN_ZERO = false;
            else DataService.CALC_OWN_ZERO = re.getBoolean("CALC_OWN_ZERO");

            if (re.isNull("canReqPayment")) DataService.canReqPayment = false;
            else DataService.canReqPayment = re.getBoolean("canReqPayment");

            newVersion = DataService.version;
            if (!re.isNull("version")) newVersion = re.getDouble("version");

            if (re.isNull("roundto500")) DataService.roundto500 = false;
            else DataService.roundto500 = re.getBoolean("roundto500");

            if (re.isNull("tts_active")) DataService.tts_active = false;
            else DataService.tts_active = re.getBoolean("tts_active");

            if (re.isNull("FROMDISTANCEMAXTIME")) DataService.FROMDISTANCEMAXTIME = 0;
            else DataService.FROMDISTANCEMAXTIME = re.getInt("FROMDISTANCEMAXTIME");

            if (re.isNull("TSH")) DataService.TSH = null;
            else DataService.TSH = re.getJSONObject("TSH");

            if (re.isNull("noEnterZone")) DataService.noEnterZone = false;
            else DataService.noEnterZone = re.getBoolean("noEnterZone");

            if (re.isNull("SHOW_ZONE_SVRS")) DataService.SHOW_ZONE_SVRS = false; //namayeshe zone ba sarvis ha
            else DataService.SHOW_ZONE_SVRS = re.getBoolean("SHOW_ZONE_SVRS");

            if (re.isNull("noChat")) DataService.noChat = false;
            else DataService.noChat = re.getBoolean("noChat");

            if (re.isNull("see_turns")) DataService.see_turns = false;
            else DataService.see_turns = re.getBoolean("see_turns");

            if (re.isNull("see_turns_code")) DataService.see_turns_code = false;
            else DataService.see_turns_code = re.getBoolean("see_turns_code");

            if (re.isNull("CancelSvrMaxPrice")) DataService.CancelSvrMaxPrice = 0;
            else {
                try {
                    DataService.CancelSvrMaxPrice = re.getDouble("CancelSvrMaxPrice");
                } catch (JSONException ee) {
                    // A value that is present but not numeric falls back to 0 instead of failing
                    // the whole login.
                    DataService.CancelSvrMaxPrice = 0;
                }
            }

            // Unlike most flags here, a missing noVoiceMsg defaults to true.
            if (re.isNull("noVoiceMsg")) DataService.noVoiceMsg = true;
            else DataService.noVoiceMsg = re.getBoolean("noVoiceMsg");

            if (re.isNull("roundcnt")) DataService.roundcnt = 1000;
            else DataService.roundcnt = re.getInt("roundcnt");

            if (re.isNull("Commission")) DataService.Commission = 0;
            else DataService.Commission = re.getDouble("Commission");

            if (re.isNull("connecttime")) DataService.connecttime = 2500;
            else DataService.connecttime = re.getInt("connecttime");

            if (re.isNull("minWithdraw")) DataService.minWithdraw = 20000;
            else DataService.minWithdraw = re.getInt("minWithdraw");

            if (re.isNull("nearDistance")) DataService.nearDistance = 0;
            else DataService.nearDistance = re.getInt("nearDistance");

            // A server value of 0 is treated like a missing one and replaced by 2500.
            if (DataService.connecttime == 0) DataService.connecttime = 2500;

            if (re.isNull("NoDuePay")) DataService.noDuePay = false;
            else DataService.noDuePay = re.getBoolean("NoDuePay");

            if (re.isNull("svrmintime")) DataService.svrmintime = 0;
            else DataService.svrmintime = re.getInt("svrmintime");

            if (re.isNull("min_svr_price")) DataService.min_svr_price = 0;
            else DataService.min_svr_price = re.getInt("min_svr_price");

            if (re.isNull("minPay")) DataService.minPay = 0;
            else DataService.minPay = re.getInt("minPay");

            if (re.isNull("isclientserver")) DataService.isclientserver = false;
            else DataService.isclientserver = re.getBoolean("isclientserver");

            if (re.isNull("SAVE_DEST")) DataService.SAVE_DEST = false;
            else DataService.SAVE_DEST = re.getBoolean("SAVE_DEST");

            if (re.isNull("DONotShowSvr")) DataService.DONotShowSvr = false;
            else DataService.DONotShowSvr = re.getBoolean("DONotShowSvr");

            if (re.isNull("ownsvr")) DataService.ownsvr = false;
            else DataService.ownsvr = re.getBoolean("ownsvr");

            if (re.isNull("nocallcu")) DataService.nocallcu = false;
            else DataService.nocallcu = re.getBoolean("nocallcu");

            if (re.isNull("calcreal")) DataService.calcreal = false;
            else DataService.calcreal = re.getBoolean("calcreal");

            if (re.isNull("directcalc")) DataService.directCalc = false;
            else DataService.directCalc = re.getBoolean("directcalc");

            if (re.isNull("nogooff")) DataService.nogooff = false;
            else DataService.nogooff = re.getBoolean("nogooff");

            if (re.isNull("save_cu_pos")) DataService.save_cu_pos = false;
            else DataService.save_cu_pos = re.getBoolean("save_cu_pos");

            if (re.isNull("nonosvr")) DataService.nonosvr = false;
            else DataService.nonosvr = re.getBoolean("nonosvr");

            if (re.isNull("nolowerpay")) DataService.nolowerpay = false;
            else DataService.nolowerpay = re.getBoolean("nolowerpay");

            if (re.isNull("noturnout")) DataService.noturnout = false;
            else DataService.noturnout = re.getBoolean("noturnout");

            if (re.isNull("fromDistance")) DataService.fromDistance = 0;
            else DataService.fromDistance = re.getInt("fromDistance");

            if (re.isNull("destDistance")) DataService.destDistance = 0;
            else DataService.destDistance = re.getInt("destDistance");

            if (re.isNull("showGrabTimer")) DataService.showGrabTimer = false;
            else DataService.showGrabTimer = re.getBoolean("showGrabTimer");

            if (re.isNull("GRABTIMERPER")) DataService.GRABTIMERPER = 300;
            else DataService.GRABTIMERPER = re.getInt("GRABTIMERPER") * 60;

            if (re.isNull("GRABTIMERSTART")) DataService.GRABTIMERSTART = 120;
            else DataService.GRABTIMERSTART = re.getInt("GRABTIMERSTART") * 60;

            if (re.isNull("collectpos")) DataService.collectpos = false;
            else DataService.collectpos = re.getBoolean("collectpos");

            if (re.isNull("helpURL")) DataService.helpURL = "";
            else DataService.helpURL = re.getString("helpURL");

            if (re.isNull("callToOpNumber")) DataService.callToOpNumber = "";
            else DataService.callToOpNumber = re.getString("callToOpNumber");

            if (re.isNull("collectpos")) DataService.collectpos = false;
            else DataService.collectpos = re.getBoolean("collectpos");

            if (re.isNull("destmenu")) DataService.destmenu = false;
            else DataService.destmenu = re.getBoolean("destmenu");

            if (re.isNull("oneHour")) DataService.oneHour = false;
            else DataService.oneHour = re.getBoolean("oneHour");

            if (re.isNull("PlayCall")) DataService.playCall = false;
            else DataService.playCall = re.getBoolean("PlayCall");

            // The P_ flags default to true when missing, unlike most booleans in this method.
            if (re.isNull("P_Chat")) DataService.P_Chat = true;
            else DataService.P_Chat = re.getBoolean("P_Chat");

            if (re.isNull("P_FreeSvr")) DataService.P_FreeSvr = true;
            else DataService.P_FreeSvr = re.getBoolean("P_FreeSvr");

            if (re.isNull("P_PSvr")) DataService.P_PSvr = true;
            else DataService.P_PSvr = re.getBoolean("P_PSvr");

            if (re.isNull("P_OwnSvr")) DataService.P_OwnSvr = true;
            else DataService.P_OwnSvr = re.getBoolean("P_OwnSvr");

            if (re.isNull("P_MSG")) DataService.P_MSG = true;
            else DataService.P_MSG = re.getBoolean("P_MSG");

            if (re.isNull("P_Vacation")) DataService.P_Vacation = true;
            else DataService.P_Vacation = re.getBoolean("P_Vacation");

            if (re.isNull("P_CuBlock")) DataService.P_CuBlock = true;
            else DataService.P_CuBlock = re.getBoolean("P_CuBlock");

            if (re.isNull("P_Phone")) DataService.P_Phone = true;
            else DataService.P_Phone = re.getBoolean("P_Phone");

            if (re.isNull("noChangeFinalPrice")) DataService.noChangeFinalPrice = false;
            else DataService.noChangeFinalPrice = re.getBoolean("noChangeFinalPrice");

            if (re.isNull("NoSHowNewSvr")) DataService.NoSHowNewSvr = false;
            else DataService.NoSHowNewSvr = re.getBoolean("NoSHowNewSvr");

            if (re.isNull("noChangeDes")) DataService.noChangeDes = false;
            else DataService.noChangeDes = re.getBoolean("noChangeDes");

            if (re.isNull("onZeroAddCalPrice")) DataService.onZeroAddCalPrice = false;
            else DataService.onZeroAddCalPrice = re.getBoolean("onZeroAddCalPrice");

            if (re.isNull("emergency_day")) DataService.emergency_day = 0;
            else DataService.emergency_day = re.getInt("emergency_day");

            if (re.isNull("emergency_value")) DataService.emergency_value = 0;
            else DataService.emergency_value = re.getInt("emergency_value");

            // These keys are assigned only when present; when a key is absent, the earlier
            // DataService value is kept rather than reset.
            if (!re.isNull("url")) DataService.download_url = re.getString("url");
            if (!re.isNull("call_url")) DataService.call_url = re.getString("call_url");

            if (!re.isNull("voice")) DataService.voiceList = re.getJSONArray("voice");

            if (!re.isNull("voiceA")) DataService.voiceA = re.getString("voiceA");
            if (!re.isNull("voiceB")) DataService.voiceB = re.getString("voiceB");
            if (!re.isNull("voiceC")) DataService.voiceC = re.getString("voiceC");
            if (!re.isNull("voiceD")) DataService.voiceD = re.getString("voiceD");
            if (!re.isNull("voiceE")) DataService.voiceE = re.getString("voiceE");
            if (!re.isNull("voiceF")) DataService.voiceF = re.getString("voiceF");
            if (!re.isNull("voiceG")) DataService.voiceG = re.getString("voiceG");
            if (!re.isNull("voiceH")) DataService.voiceH = re.getString("voiceH");
            if (!re.isNull("voiceI")) DataService.voiceI = re.getString("voiceI");
            if (!re.isNull("voiceJ")) DataService.voiceJ = re.getString("voiceJ");
            if (!re.isNull("voiceK")) DataService.voiceK = re.getString("voiceK");

            // serviceList is text split on the platform line separator into alternating name and
            // price lines; a value of 3 characters or fewer is ignored and the earlier arrays stay
            // in place.
            if (!re.isNull("serviceList") && re.getString("serviceList").length() > 3) {
                String[] tserviceListName = re.getString("serviceList").split(System.getProperty("line.separator"));

                // The arrays hold floor(lines / 2) entries; for example, 5 lines give 2 entries
                // and the fifth line is never read.
                DataService.serviceListName = new String[(int) Math.floor(tserviceListName.length / 2.0)];
                DataService.serviceListPrice = new double[(int) Math.floor(tserviceListName.length / 2.0)];
                DataService.serviceListIsPersent = new boolean[(int) Math.floor(tserviceListName.length / 2.0)];

                int k = 0;
                int j = 0;
                // Each pass reads a name line at j and the price line at j + 1, and writes entry
                // k.
                while (j < (tserviceListName.length - 1)) {
                    DataService.serviceListName[k] = tserviceListName[j].trim();
                    j++;

                    // The last character of the price line is dropped before it is inspected. If
                    // what remains ends with '%', the entry is a percentage: a remainder of "20%"
                    // stores 20 with the percent flag set, while a remainder of "20000" stores
                    // 20000 as a fixed price.
                    tserviceListName[j] = tserviceListName[j].substring(0, tserviceListName[j].length() - 1);
                    if (tserviceListName[j].charAt(tserviceListName[j].length() - 1) == '%') {
                        DataService.serviceListIsPersent[k] = true;

                        try {
                            DataService.serviceListPrice[k] = Double.parseDouble(tserviceListName[j].substring(0, tserviceListName[j].length() - 1));
                        } catch (Exception e) {
                            DataService.showAlert(LoginActivity.this,
                                    getResources().getString(R.string.serverErr),
                                    getResources().getString(R.string.serverErrFull),
                                    getResources().getString(R.string.ok),
                                    null,
                                    0, null);
                            // A bad percentage shows the server error and fails the login; a bad
                            // fixed price throws instead and reaches the outer catch with the same
                            // result.
                            return false;
                        }
                    } else {
                        DataService.serviceListIsPersent[k] = false;
                        DataService.serviceListPrice[k] = Double.parseDouble(tserviceListName[j]);
                    }

                    k++;
                    j++;
                }
            }
//-----------------------------------------------------------------------------------------------------
            try {
                // A failure in this block is swallowed, so a bad entry can leave msgs partly
                // filled while the login goes on.
                if (!re.isNull("msgs")) {
                    JSONArray jMsg = re.getJSONArray("msgs");
                    DataService.msgs = new String[jMsg.length()];

                    for (int j = 0; j < jMsg.length(); j++) {
                        DataService.msgs[j] = jMsg.getString(j);
                    }
                }
            } catch (Exception e) {
            }

//-----------------------------------------------------------------------------------------------------

            //typ json info
            if (!re.isNull("carTyp")) {
                // All the car type arrays are reallocated together with one slot per type, so an
                // index means the same type in each of them.
                JSONArray jCarTyp = re.getJSONArray("carTyp");
                DataService.carTypName = new String[jCarTyp.length()];
                DataService.stopMinPrice = new double[jCarTyp.length()];

                DataService.carTypIds = new int[jCarTyp.length()];
                DataService.carTypBackInc = new double[jCarTyp.length()];
                DataService.carTypStartPrice = new double[jCarTyp.length()];
                DataService.carTypMinPrice = new double[jCarTyp.length()];
                DataService.carTypKmPrice = new double[jCarTyp.length()];
                DataService.carTypExtraKMPrice = new double[jCarTyp.length()];
                DataService.carTypExtraKM = new double[jCarTyp.length()];
                DataService.carTypMinKM = new double[jCarTyp.length()];
                DataService.carTypNightInc = new double[jCarTyp.length()];
                DataService.carTypNightStart = new int[jCarTyp.length()];
                DataService.carTypNightEnd = new int[jCarTyp.length()];

                DataService.totalPrice = new String[jCarTyp.length()];
                DataService.ownPrice = new String[jCarTyp.length()];

                for (int i = 0; i < jCarTyp.length(); i++) {
                    DataService.carTypName[i] = jCarTyp.getJSONObject(i).getString("name");

                    DataService.carTypIds[i] = jCarTyp.getJSONObject(i).getInt("id");
                    DataService.carTypBackInc[i] = jCarTyp.getJSONObject(i).getDouble("backinc");

                    // When DstartPrice exists, all six tariff values come from the D-prefixed
                    // keys, otherwise from the plain ones; a missing key of the chosen set fails
                    // the login.
                    if (jCarTyp.getJSONObject(i).has("DstartPrice")) {
                        DataService.carTypStartPrice[i] = jCarTyp.getJSONObject(i).getDouble("DstartPrice");
                        DataService.carTypMinPrice[i] = jCarTyp.getJSONObject(i).getDouble("DminPrice");
                        DataService.carTypKmPrice[i] = jCarTyp.getJSONObject(i).getDouble("DkmPrice");
                        DataService.carTypExtraKMPrice[i] = jCarTyp.getJSONObject(i).getDouble("DextraKMPrice");
                        DataService.carTypExtraKM[i] = jCarTyp.getJSONObject(i).getDouble("DextraKM");
                        DataService.carTypMinKM[i] = jCarTyp.getJSONObject(i).getDouble("DminKM");
                    } else {
                        DataService.carTypStartPrice[i] = jCarTyp.getJSONObject(i).getDouble("startPrice");
                        DataService.carTypMinPrice[i] = jCarTyp.getJSONObject(i).getDouble("minPrice");
                        DataService.carTypKmPrice[i] = jCarTyp.getJSONObject(i).getDouble("kmPrice");
                        DataService.carTypExtraKMPrice[i] = jCarTyp.getJSONObject(i).getDouble("extraKMPrice");
                        DataService.carTypExtraKM[i] = jCarTyp.getJSONObject(i).getDouble("extraKM");
                        DataService.carTypMinKM[i] = jCarTyp.getJSONObject(i).getDouble("minKM");
                    }

                    if (jCarTyp.getJSONObject(i).has("totalPrice")) {
                        // totalPrice is stored as "-value-" and own as "-value"; a missing key
                        // gives an empty string.
                        DataService.totalPrice[i] = "-" + jCarTyp.getJSONObject(i).getString("totalPrice") + "-";
                    } else {
                        DataService.totalPrice[i] = "";
                    }

                    if (jCarTyp.getJSONObject(i).has("own")) {
                        DataService.ownPrice[i] = "-" + jCarTyp.getJSONObject(i).getString("own");
                    } else {
                        DataService.ownPrice[i] = "";
                    }

                    if (jCarTyp.getJSONObject(i).has("stopMinPrice")) {
                        DataService.stopMinPrice[i] = jCarTyp.getJSONObject(i).getDouble("stopMinPrice");
                    } else  DataService.stopMinPrice[i] = 0;

                    // The night values are written only when nightInc exists, and nightStart and
                    // nightEnd are then required; otherwise the entries keep the zero of the new
                    // arrays.
                    if (jCarTyp.getJSONObject(i).has("nightInc")) {
                        DataService.carTypNightInc[i] = jCarTyp.getJSONObject(i).getDouble("nightInc");
                        DataService.carTypNightStart[i] = jCarTyp.getJSONObject(i).getInt("nightStart");
                        DataService.carTypNightEnd[i] = jCarTyp.getJSONObject(i).getInt("nightEnd");
                    }
                }
            }

            DataService.showturn = (re.getInt("showturn") == 1);
            DataService.zones = re.getJSONArray("zones");
            // The list is cleared so each login replaces the zones instead of appending to them.
            DataService.zoneList.clear();

            for (int j = 0; j < DataService.zones.length(); j++) {
                try {
                    JSONObject jo = DataService.zones.getJSONObject(j);

                    // Each zone needs ID and Name; the four bounds are read only when Lat1 exists,
                    // and each one that cannot be read as a number becomes 0 on its own.
                    Istgah ist = new Istgah();
                    ist.id = jo.getInt("ID");
                    ist.name = jo.getString("Name");

                    if (jo.has("Lat1")) {
                        try {
                            ist.lat1 = jo.getDouble("Lat1");
                        } catch (JSONException a) {
                            ist.lat1 = 0;
                        }

                        try {
                            ist.lat2 = jo.getDouble("Lat2");
                        } catch (JSONException a) {
                            ist.lat2 = 0;
                        }

                        try {
                            ist.lng1 = jo.getDouble("Long1");
                        } catch (JSONException a) {
                            ist.lng1 = 0;
                        }

                        try {
                            ist.lng2 = jo.getDouble("Long2");
                        } catch (JSONException a) {
                            ist.lng2 = 0;
                        }
                    }

                    DataService.zoneList.add(ist);
                } catch (JSONException e) {
                    // A zone without a readable ID or Name stops the loop, keeping the zones
                    // before it and dropping the rest, without failing the login.
                    break;
                }
            }

//-----------------------------------------------------------------------------------------------------
            // Mission request from Server
            if (DataService.pageStatus >= 2 && !re.isNull("svr")) {

                // A current service is loaded only at page status 2 or above when svr is present.
                // Its CuID is optional, but ID, CallID and Typ must all be readable or the login
                // fails.
                DataService.service = DataService.regulateService(re.getJSONObject("svr"));
                try {
                    DataService.cuID = DataService.service.getInt("CuID");
                } catch (Exception e) {
                }
                try {
                    DataService.SID = DataService.service.getInt("ID");
                    DataService.callID = DataService.service.getInt("CallID");
                    DataService.STyp = DataService.service.getInt("Typ");

                    // canceledCallID starts out equal to the current call id.
                    DataService.canceledCallID = DataService.callID;
                } catch (Exception e) {
                    DataService.showAlert(LoginActivity.this,
                            getResources().getString(R.string.serverErr),
                            getResources().getString(R.string.serverErrFull),
                            getResources().getString(R.string.ok),
                            null,
                            0, null);
                    return false;
                }
            }

            // svr_list changes only when the key is present: an explicit null clears it, an array
            // replaces it, and an absent key keeps the old value.
            if (re.has("svr_list")) {
                if (re.isNull("svr_list")) DataService.svr_list = null;
                else DataService.svr_list = re.getJSONArray("svr_list");
            }
//-----------------------------------------------------------------------------------------------------

            try {
                // Cancelling is disallowed when CancelSvr is missing; failures in this block are
                // ignored.
                if (re.isNull("CancelSvr")) DataService.NoCancelSvr = true;
                else DataService.NoCancelSvr = !re.getBoolean("CancelSvr");

                if (!re.isNull("CancelSvrDes")) DataService.CancelSvrDes = re.getJSONArray("CancelSvrDes");
            } catch (Exception e) {}
        } catch (Exception e) {
            DataService.showAlert(LoginActivity.this,
                    getResources().getString(R.string.serverErr),
                    getResources().getString(R.string.serverErrFull),
                    getResources().getString(R.string.ok),
                    null,
                    0, null);
            return false;
        }
        return true;
    }

    /**
     * Shows the form again as soon as it is called and returns null, so callers pass a null click
     * handler to showAlert.
     */
    private DataService.DialogInterface ErrorFinished() {
        ShowSignupDialog(true);
        return null;
    }

    /**
     * Calls stopAnim first, so a second call never leaves two timers changing the same image.
     */
    public void startAnim() {
        // a login started again replaces the running animation
        stopAnim();
        timerAnim = new Timer();
        timerAnimTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread; posting to handler moves the image
                // change onto the UI thread.
                handler.post(() -> {
                    // Starting from 0, the first tick shows load2, the second load3 and the third
                    // load1 (index 3 wraps to 0), and the cycle repeats.
                    AnimC++;

                    if (AnimC == 3)
                        AnimC = 0;
                    if (AnimC == 0)
                        msgI.setImageResource(R.mipmap.load1);
                    else if (AnimC == 1)
                        msgI.setImageResource(R.mipmap.load2);
                    else
                        msgI.setImageResource(R.mipmap.load3);

                });
            }
        };

        AnimC = 0;
        // The first frame change comes after one second, and the next ones follow every second.
        timerAnim.schedule(timerAnimTask, 1000, 1000);
    }

    private void stopAnim() {
        if (timerAnim != null) {
            // Setting the field to null after cancel lets the next startAnim or onDestroy see that
            // no timer is running.
            timerAnim.cancel();
            timerAnim = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the whole app instead of returning to an earlier screen, and the event is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DataService.closeTheApp(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Passing true shows the form and stops the animation; passing false shows the progress view
     * and starts it. Both callers of runLoadTask make the false call just before sending requests.
     */
    private void ShowSignupDialog(boolean show) {
        if (show) {
            stopAnim();
            progressL.setVisibility(View.GONE);
            bkL.setVisibility(View.VISIBLE);
            signupL.setVisibility(View.VISIBLE);
        } else {
            progressL.setVisibility(View.VISIBLE);
            bkL.setVisibility(View.GONE);
            signupL.setVisibility(View.GONE);
            startAnim();
        }
    }

    /**
     * Caches the three layouts and the image that ShowSignupDialog and startAnim use, then applies
     * the shared typefaces from DataService to the labels, inputs and button.
     */
    private void init() {
        progressL = findViewById(R.id.progL);
        bkL = findViewById(R.id.bkL);
        signupL = findViewById(R.id.signupL);

        msgI = findViewById(R.id.progressI);
//------------------------------

        ((TextView) findViewById(R.id.T1)).setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.T2)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.T3)).setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.T4)).setTypeface(DataService.Titr);

        ((TextView) findViewById(R.id.phone)).setTypeface(DataService.Yekan);
        ((TextView) findViewById(R.id.pass)).setTypeface(DataService.Yekan);

        ((Button) findViewById(R.id.signupB)).setTypeface(DataService.Yekan);
    }
}
