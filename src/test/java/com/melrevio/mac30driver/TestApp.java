package com.melrevio.mac30driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.squareup.picasso.PicassoProvider;

import stubs.DispatchServer;

/** Runs the app against a fresh stand-in server, as a driver's phone would. */
final class TestApp {
    static final String MOBILE = "9121234567", PASSWORD = "secret1";
    private static final Map<Field, Object> initial = new HashMap<>();

    private TestApp() {
    }

    /** A fresh stand-in, the app's statics as at start, the server setting and the user's grants. */
    static DispatchServer start() throws Exception {
        DataService.closeApp = true;
        resetStatics();
        // the local broadcasts of this test reach only its own screens, not those of a test before
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        DispatchServer server = DispatchServer.fromFile(Paths.get("stubs/seed.json")).start(0);
        Application app = RuntimeEnvironment.getApplication();
        // the manifest's providers, as the system installs them at the app's start
        Robolectric.setupContentProvider(PicassoProvider.class, "com.melrevio.mac30driver.com.squareup.picasso");
        app.getSharedPreferences(DataService.ADDRESS, 0).edit().putString("server", server.address()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().create("sdcard"));
        ShadowEnvironment.addExternalDir("sdcard");
        // all-files access, granted on its settings page
        int uid = app.getApplicationInfo().uid;
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, app.getPackageName());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        // the phone plays any sound it is given, for a short while
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // a locked phone: the dispatch screens ask to be shown over the lock screen
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(36.30);
        here.setLongitude(59.57);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        return server;
    }

    /** Ends the app's polling loops and the stand-in. */
    static void stop(DispatchServer server) throws InterruptedException {
        DataService.closeApp = true;
        // the watchdog and the polling loop see closeApp once woken; the next test starts without them
        if (DataService.cTask != null) DataService.cTask.cancel(true);
        if (DataService.pollingTask != null) DataService.pollingTask.cancel(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 5000;
        while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(20);
        if (server != null) server.stop();
    }

    private static void resetStatics() throws IllegalAccessException {
        for (Field f : DataService.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            f.setAccessible(true);
            if (!initial.containsKey(f)) initial.put(f, f.get(null));
            Object v = initial.get(f);
            f.set(null, v instanceof ArrayList ? new ArrayList<>() : v);
        }
    }

    /** Runs the main looper until the condition holds; background work of the app goes on meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The map as the launcher opens it; it goes on to open the login screen on top. */
    static ActivityController<MapActivity> launch() {
        return Robolectric.buildActivity(MapActivity.class).setup();
    }

    /** The activity that the given one started last, created as the system would. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + next);
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Fills the login form and sends it; returns once the login screen is closed or an alert shows. */
    static void signIn(LoginActivity login, String mobile, String password) {
        Dialog before = ShadowDialog.getLatestDialog();
        fill(login, mobile, password);
        waitFor(() -> login.isFinishing() || (alert() != null && alert() != before));
    }

    /** Fills the login form and presses its button. */
    static void fill(LoginActivity login, String mobile, String password) {
        TestApp.<TextView>view(login, R.id.phone).setText(mobile);
        TestApp.<TextView>view(login, R.id.pass).setText(password);
        login.findViewById(R.id.signupB).performClick();
    }

    /** The launcher, the login form, and the map back on top: the map, logged in. */
    static ActivityController<MapActivity> loggedIn() {
        ActivityController<MapActivity> map = launch();
        map.pause();
        signIn(follow(map.get(), LoginActivity.class).get(), "0" + MOBILE, PASSWORD);
        map.resume();
        return map;
    }

    /** Logged in and past the start-of-day screen, as the driver starts work. */
    static ActivityController<MapActivity> working() {
        ActivityController<MapActivity> map = loggedIn();
        map.pause();
        StartActivity start = follow(map.get(), StartActivity.class).get();
        start.findViewById(R.id.startB).performClick();
        map.resume();
        return map;
    }

    /** Runs the service that the app started last, as the system would. */
    static LocationService startedService(Activity from) {
        Intent started = shadowOf(from).getNextStartedService();
        if (started == null) throw new AssertionError("no service started");
        return Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1).get();
    }

    /** Every text that the screen shows, in order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(Activity a, int id) {
        return (T) a.findViewById(id);
    }

    /** Presses a button of the alert on screen (BUTTON_POSITIVE, BUTTON_NEGATIVE). */
    static void answer(int button) {
        alert().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks the entry with the given title from the popup menu on screen. */
    static void choose(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(items).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The alert on screen, or null. */
    static AlertDialog alert() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    static String alertText() {
        AlertDialog d = alert();
        return d == null ? "" : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
