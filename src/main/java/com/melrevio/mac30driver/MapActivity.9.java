package com.melrevio.mac30driver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapActivity extends AppCompatActivity {
    ImageView fromI, toI, to2I, price_change, play;
    LinearLayout blackLy, liout9, menu9Lay, blockL;
    ScrollView sliderLy;
    TextView titleT, menu9T, blockTimerT, drivernameT, driverDebtT, msgcount, svrcountT, bottomTextT, PopupMsgT, TSH1T, TSH2T, grabTimerT, turnTextT;
    Button bottonB1, cuDebtB, bottonB2, topB, bottonB10;
    LinearLayout navigationL, bottomTextL, TSHL, pSvrL, turnTextL;
    View TSHLine;
    TextView pSvrT;
    ImageView wirelessI;
    AlertDialog progDialog;
    public boolean isInside;

    public void menu3Click(View view) {
        showMenu(false);
        startActivity(new Intent(this, MsgActivity.class));
    }

    public void menu4Click(View view) {
        showMenu(false);
        // noEnterZone is checked before expired. When both are set, only the zone alert is shown
        // and Zone is never opened.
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

    public void menu5Click(View view) {
        showMenu(false);
        msgcount.setVisibility(View.GONE);
        Intent i = new Intent(this, ChatActivity.class);
        Bundle bun = new Bundle();
        bun.putInt("id", DataService.chatID);
        i.putExtras(bun);
        // The bundle already holds the old chatID, so the chat opens from there. Only afterwards
        // is the stored id moved to chatLastID and persisted with apply(), which writes
        // asynchronously.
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

    public void menu71Click(View view) {
        showMenu(false);
        Intent i = new Intent(this, DestListActivity.class);
        Bundle bun = new Bundle();
        bun.putInt("id", 0);
        i.putExtras(bun);
        startActivity(i);
    }

    public void menu7Click(View view) {
        showMenu(false);
        // When ownsvr is false, this menu entry opens About instead of registering an in-person
        // service.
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

    public void menu9Click(View view) {
        showMenu(false);
        // pageStatus 0 goes ready, and anything above 1 is refused. Only 1 (or a negative value)
        // reaches the off-duty path. For example, 1 asks for confirmation, while 2 shows the "in
        // service" alert.
        if (DataService.pageStatus == 0) {
            GoReady();
        } else if (DataService.pageStatus > 1) {
            DataService.showAlert(MapActivity.this, "مرخصی غيرممکن", "شما درحال سرويس دهی هستيد. امکان مرخصی وجود ندارد", "تاييد", "", 0, null);
        } else {
            // novacation is checked only after pageStatus has ruled out both 0 and values above 1.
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

    public void menu8Click(View view) {
        DataService.showAlert(MapActivity.this, "خروج از کار", "مطمئن به خروج و اتمام کار هستید؟ (از نوبت خارج خواهید شد)", "تاييد", "انصراف", 0, new DataService.DialogInterface() {
            @Override
            public void onDialogFinished(int res) {
                if (res == 1) {
                    // working and goOutOfZone are set before StartActivity is launched, so they
                    // are already in place when it starts.
                    DataService.working = false;
                    DataService.goOutOfZone = "1";
                    startActivity(new Intent(MapActivity.this, StartActivity.class));
                }
            }
        });

        // This runs right after the dialog is shown, not after the user answers, so the menu
        // closes either way.
        showMenu(false);
    }

    /**
     * The lint warning is suppressed because the runtime permission check is done in this method
     * before ACTION_CALL is used.
     */
    @SuppressLint("MissingPermission")
    public void callOPClick(View view) {
        // Without CALL_PHONE this tap only requests it, with request code 96. The number is
        // dialled only in the else branch, that is, on a tap made after the grant.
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
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back closes the open menu first, then the popup message, which also stops its
                // sound. Only when neither is visible does it fall through to the default back
                // handling.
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
                // The menu key toggles the menu from its current visibility.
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
     * Must run after the layout is set, or the view lookups fail. The typefaces are loaded into
     * static DataService fields before any setTypeface call uses them.
     */
    private void init() {
        progDialog = DataService.getProcessBox(MapActivity.this, true);
        DataService.Titr = Typeface.createFromAsset(getAssets(), "font/btitr.ttf");
        DataService.Yekan = Typeface.createFromAsset(getAssets(), "font/byekan.ttf");

        bottonB1 = (Button) findViewById(R.id.bottonB1);
        cuDebtB = (Button) findViewById(R.id.cuDebtB);
        TSHL = (LinearLayout) findViewById(R.id.TSHL);
        TSH1T = (TextView) findViewById(R.id.TSH1T);
        TSHLine = (View) findViewById(R.id.TSHLine);
        TSH1T.setTypeface(DataService.Titr);
        TSH2T = (TextView) findViewById(R.id.TSH2T);
        TSH2T.setTypeface(DataService.Titr);
        bottonB2 = (Button) findViewById(R.id.bottonB2);
        grabTimerT = (TextView) findViewById(R.id.grabTimer);
        bottonB10 = (Button) findViewById(R.id.bottonB10);
        topB = (Button) findViewById(R.id.topB);

        blackLy = (LinearLayout) findViewById(R.id.blackLy);
        sliderLy = (ScrollView) findViewById(R.id.sliderLy);

        titleT = (TextView) findViewById(R.id.titleT);
        menu9T = (TextView) findViewById(R.id.menu9T);

        blockTimerT = (TextView) findViewById(R.id.blockTimerT);
        blockTimerT.setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.blockT1)).setTypeface(DataService.Titr);

        navigationL = (LinearLayout) findViewById(R.id.navigationL);
        // Navigation and the route markers start hidden until a service shows them.
        navigationL.setVisibility(View.GONE);
        fromI = (ImageView) findViewById(R.id.fromI);
        fromI.setVisibility(View.GONE);
        toI = (ImageView) findViewById(R.id.toI);
        toI.setVisibility(View.GONE);
        to2I = (ImageView) findViewById(R.id.to2I);
        to2I.setVisibility(View.GONE);

        drivernameT = (TextView) findViewById(R.id.drivernameT);
        driverDebtT = (TextView) findViewById(R.id.driverDebtT);
        drivernameT.setTypeface(DataService.Titr);
        driverDebtT.setTypeface(DataService.Titr);
        cuDebtB.setTypeface(DataService.Titr);

        msgcount = (TextView) findViewById(R.id.msgcount);
        svrcountT = (TextView) findViewById(R.id.svrcount);
        svrcountT.setVisibility(View.GONE);
        liout9 = (LinearLayout) findViewById(R.id.liout9);
        menu9Lay = (LinearLayout) findViewById(R.id.menu9Lay);

        turnTextT = (TextView) findViewById(R.id.turnTextT);
        turnTextL = (LinearLayout) findViewById(R.id.turnTextL);
        turnTextT.setTypeface(DataService.Titr);

        pSvrL = (LinearLayout) findViewById(R.id.pSvrL);
        pSvrT = (TextView) findViewById(R.id.pSvrT);
        pSvrT.setTypeface(DataService.Titr);

        bottomTextL = (LinearLayout) findViewById(R.id.bottomTextL);
        bottomTextT = (TextView) findViewById(R.id.bottomTextT);

        PopupMsgT = (TextView) findViewById(R.id.PopupMsgT);

        wirelessI = (ImageView) findViewById(R.id.wirelessI);
        play = (ImageView) findViewById(R.id.play);
        price_change = (ImageView) findViewById(R.id.price_change);
        blockL = (LinearLayout) findViewById(R.id.blockL);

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


    private void wakeup() {
        // The same mask and value are passed, so these four flags are switched on and all others
        // are left alone.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void allowOnLockScreen() {
        // From API 27 the activity methods replace the window flags. requestDismissKeyguard only
        // asks, so a secure lock still needs the user to unlock.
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

    protected void goOffTask() {
        // noNotify stays true only while the request is in flight. It is cleared on the UI thread
        // when the reply comes back, whatever the result.
        DataService.noNotify = true;
        // The dialog is shown on the UI thread before the worker starts. It is dismissed in the
        // callback only if it is not null.
        progDialog.show();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // The post blocks, so it runs on the worker thread. All view and dialog work is posted
            // back through runOnUiThread.
            String result = DataService.post("enter", "enter=0&id=" + DataService.id + "&lat=" + String.valueOf(DataService.lat) + "&lng=" + String.valueOf(DataService.lng));
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null) {
                    progDialog.dismiss();
                }
                try {
                    // Success is any reply containing "true" anywhere. On success the page status
                    // is set back to 0 and a toast confirms it.
                    if (result.contains("true")) {
                        setStatus(0);
                        Toast.makeText(MapActivity.this, "مرخصی از سرويس در سرور ثبت شد", Toast.LENGTH_LONG).show();
                    } else {
                        // A failed reply raises an alert only while isInside is true. Otherwise
                        // the request ends silently, with the dialog already dismissed.
                        if (isInside) {
                            DataService.showAlert(MapActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull)
                                    , getString(R.string.ok), "", 0, null);
                        }
                    }
                } catch (Exception ignore) {
                }
            });

            // shutdown() is called from inside the executor's own task. That is allowed: the
            // running task still finishes, no new work is accepted, and this one-shot thread ends
            // once the post and the runOnUiThread hand-off are done.
            executor.shutdown();
        });
    }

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
                    // "outofservice" is tested before "true" because both are substring matches. A
                    // reply holding both words is reported as out of service, not as success.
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
}
