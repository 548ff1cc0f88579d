/*
 * Drives the app's launch and login flow under Robolectric, each test starting from the launcher
 * through TestApp against the server inherited from AppTest, then checking the screens opened, the
 * alerts shown and the static state left in DataService. The permission tests deny or withhold a
 * grant before launch, read the request or settings intent the map raised, then feed a result back
 * and check that the map's bakPan panel becomes visible and the login screen follows. The login
 * tests fill the form or seed shared preferences, and some first change the server's driver record
 * or settings so the login is refused in a specific way. Each refusal is checked through the alert
 * text and DataService.loggedIn staying false.
 */
package com.melrevio.mac30driver;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.util.Timer;
import java.util.TimerTask;

public class StartAndLoginTest extends AppTest {

    /**
     * Launches the map and builds the LoginActivity it started, failing if the map's last started
     * activity is anything else; used by tests that only need the empty form.
     */
    private LoginActivity loginScreen() {
        return TestApp.follow(TestApp.launch().get(), LoginActivity.class).get();
    }

    @Test
    public void launcherLoadsTheMapThenOpensLogin() {
        // With every grant in place the map shows its panel at once, has four overlays on its map
        // view and has set DataService.Titr before the login screen is followed.
        MapActivity map = TestApp.launch().get();
        assertEquals(View.VISIBLE, map.findViewById(R.id.bakPan).getVisibility());
        assertEquals(4, map.mapView.getOverlays().size());
        assertNotNull(DataService.Titr);
        LoginActivity login = TestApp.follow(map, LoginActivity.class).get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.signupL).getVisibility());
    }

    @Test
    public void theMapAsksForLocationThenStartsWhenGranted() {
        // Denying fine location before launch makes the map hide its panel and request the
        // permission instead of starting.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity map = TestApp.launch().get();
        assertEquals(View.GONE, map.findViewById(R.id.bakPan).getVisibility());
        ShadowActivity.PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        // The map's own request code; the result passed below carries the same 21 so that the map
        // matches it to this request.
        assertEquals(21, asked.requestCode);
        // The shadow grant comes before the callback so that the permission state and the
        // grantResults passed below agree.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        map.onRequestPermissionsResult(21, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, map.findViewById(R.id.bakPan).getVisibility());
        // follow throws unless the map, once started, opened LoginActivity next.
        TestApp.follow(map, LoginActivity.class);
    }

    @Test
    public void withoutAllFilesAccessItsSettingsPageComesFirst() {
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED on the all-files app op makes the map start the system's all-files access
        // settings page for a result before anything else.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MapActivity map = TestApp.launch().get();
        Intent page = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, page.getAction());
        // The op is allowed again before the result is delivered; since the result code is
        // RESULT_CANCELED, the panel showing depends on the op's mode and not on the result code.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(map).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, map.findViewById(R.id.bakPan).getVisibility());
    }

    @Test
    public void aRefusedLocationEndsTheAppInsteadOfAskingAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity map = TestApp.launch().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        // Both results denied: the map shows an alert instead of requesting again, and the alert's
        // positive button sets DataService.closeApp.
        map.onRequestPermissionsResult(21, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(TestApp.alertText().contains("مجوز"));
        TestApp.answer(BUTTON_POSITIVE);
        assertTrue(DataService.closeApp);
    }

    @Test
    public void theOverlayQuestionLeadsOnWhateverTheAnswer() {
        // With overlay drawing not allowed the map hides its panel and shows an alert before
        // starting.
        ShadowSettings.setCanDrawOverlays(false);
        MapActivity map = TestApp.launch().get();
        assertEquals(View.GONE, map.findViewById(R.id.bakPan).getVisibility());
        // to the settings page and back without the right: asked again
        TestApp.answer(BUTTON_POSITIVE);
        Intent page = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        shadowOf(map).receiveResult(page, Activity.RESULT_CANCELED, null);
        // The negative answer on the second alert lets the map go on without the right: the panel
        // shows and the login screen opens.
        TestApp.answer(BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, map.findViewById(R.id.bakPan).getVisibility());
        TestApp.follow(map, LoginActivity.class);
    }

    @Test
    public void loginAppliesTheSettingsAndStartsThePolling() {
        // loggedIn launches the map, signs in with the seeded credentials and resumes the map; the
        // driver values below come from the server's seed for driver 7.
        ActivityController<MapActivity> map = TestApp.loggedIn();
        assertTrue(DataService.loggedIn);
        assertEquals(7, DataService.id);
        assertEquals("رضا احمدی", DataService.D_Name);
        assertEquals(2, DataService.zoneList.size());
        assertEquals(2, DataService.msgs.length);
        // The mobile is stored without its leading zero, though loggedIn filled the form with "0"
        // plus MOBILE.
        assertEquals("9121234567", DataService.settings.getString("m", ""));
        // the first resume after login opens the start of the day; the watchdog runs
        TestApp.follow(map.get(), StartActivity.class);
        // The next started service must be LocationService, and DataService.cTask must be set;
        // TestApp.stop later cancels that task.
        assertEquals(LocationService.class.getName(), shadowOf(map.get()).getNextStartedService().getComponent().getClassName());
        assertNotNull(DataService.cTask);
    }

    @Test
    public void theFormRefusesAShortMobileOrPassword() {
        // Only the form's own checks run here: a seven-digit mobile shows mobErr, then a full
        // mobile with a five-character password clears mobErr and shows passEr, and the screen
        // never finishes.
        LoginActivity login = loginScreen();
        TestApp.fill(login, "0912123", TestApp.PASSWORD);
        assertEquals(View.VISIBLE, login.findViewById(R.id.mobErr).getVisibility());
        TestApp.fill(login, "09121234567", "12345");
        assertEquals(View.GONE, login.findViewById(R.id.mobErr).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.passEr).getVisibility());
        assertFalse(login.isFinishing());
    }

    @Test
    public void savedCredentialsLogInWithoutTheForm() {
        // Mobile, password and id saved under DataService.ADDRESS make the login screen sign in on
        // its own, without the form; commit writes them before launch.
        RuntimeEnvironment.getApplication().getSharedPreferences(DataService.ADDRESS, 0).edit()
                .putString("m", TestApp.MOBILE).putString("p", TestApp.PASSWORD).putInt("id", 7).commit();
        ActivityController<LoginActivity> screen = TestApp.follow(TestApp.launch().get(), LoginActivity.class);
        LoginActivity login = screen.get();
        // a resume logs in again: the waiting animation is replaced, not doubled
        Timer first = login.timerAnim;
        screen.pause().resume();
        // Scheduling on a cancelled Timer throws IllegalStateException, so this proves the first
        // animation timer was cancelled when the resume started a new one.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            public void run() {
            }
        }, 1000));
        TestApp.waitFor(login::isFinishing);
        assertTrue(DataService.loggedIn);
        // Destroying the screen clears timerAnim, so no animation timer is left behind it.
        screen.pause().stop().destroy();
        assertNull(login.timerAnim);
    }

    @Test
    public void aWrongPasswordShowsTheFormAgain() {
        LoginActivity login = loginScreen();
        // signIn returns once an alert other than any earlier one shows or the screen finishes;
        // here the alert carries the loginfail string and the form stays visible.
        TestApp.signIn(login, "09121234567", "wrong-pass");
        assertEquals(login.getString(R.string.loginfail), TestApp.alertText());
        assertEquals(View.VISIBLE, login.findViewById(R.id.signupL).getVisibility());
        assertFalse(DataService.loggedIn);
    }

    @Test
    public void fiveWrongPasswordsLockTheAccountForTwoHours() {
        LoginActivity login = loginScreen();
        // Five failed attempts, each awaited until its alert shows; the sixth, with the right
        // password, is still refused with an alert that mentions 2 hours.
        for (int i = 0; i < 5; i++) TestApp.signIn(login, "09121234567", "wrong-pass");
        TestApp.signIn(login, "09121234567", TestApp.PASSWORD);
        assertTrue(TestApp.alertText().contains("2 ساعت"));
        assertFalse(DataService.loggedIn);
    }

    @Test
    public void anotherPhoneIsRefused() throws Exception {
        // Binding driver 7 to another device on the server makes a correct login fail with an
        // alert about the device.
        server.driver(7).put("device", "another-phone");
        LoginActivity login = loginScreen();
        TestApp.signIn(login, "09121234567", TestApp.PASSWORD);
        assertTrue(TestApp.alertText().contains("دستگاه"));
        assertFalse(DataService.loggedIn);
    }

    @Test
    public void anOldVersionMustBeUpdated() throws Exception {
        // A minimum version of 30 on the server makes the login end with the ErrNewVer alert, so
        // the app's own version is below it.
        server.settings.put("minVersion", 30);
        LoginActivity login = loginScreen();
        TestApp.signIn(login, "09121234567", TestApp.PASSWORD);
        assertEquals(login.getString(R.string.ErrNewVer), TestApp.alertText());
        assertFalse(DataService.loggedIn);
    }

    @Test
    public void aBlockedDriverIsToldAndTheAppCloses() throws Exception {
        // A blocked flag with a reason: the alert shows the reason, and its positive button sets
        // closeApp while loggedIn stays false.
        server.driver(7).put("blocked", true).put("blockDes", "بدهی معوق");
        LoginActivity login = loginScreen();
        TestApp.signIn(login, "09121234567", TestApp.PASSWORD);
        assertTrue(TestApp.alertText().contains("بدهی معوق"));
        TestApp.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(DataService.closeApp);
        assertFalse(DataService.loggedIn);
    }
}
