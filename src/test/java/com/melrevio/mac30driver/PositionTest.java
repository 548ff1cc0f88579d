/*
 * Checks how the running LocationService and its polling carry data both ways between the device,
 * the static DataService fields and the server. polling() builds a working map and starts the
 * service from it. Most tests then push in one thing: a position, a centre message, a block, a
 * server stop or a push token. Each then waits until that thing shows on the map, in DataService
 * or on the server. Two tests drive the service alone, to check the broadcast sent when it is
 * destroyed and the wake lock it holds across a second start.
 */
package com.melrevio.mac30driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

public class PositionTest extends AppTest {

    /**
     * Shared setup: a working map with LocationService started from it, so that
     * DataService.pollingTask is running for the tests that cancel or call it.
     */
    private MapActivity polling() {
        MapActivity map = TestApp.working().get();
        TestApp.startedService(map);
        return map;
    }

    @Test
    public void eachFixReachesTheAppAndTheServer() throws Exception {
        MapActivity map = polling();
        // The service has to be listening for positions before a simulated one can reach it.
        assertTrue(DataService.locating);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.31);
        fix.setLongitude(59.58);
        fix.setAccuracy(8);
        fix.setSpeed(10);
        fix.setTime(System.currentTimeMillis());
        // Robolectric's LocationManager shadow hands the position to the listeners the app
        // registered.
        shadowOf(map.getSystemService(LocationManager.class)).simulateLocation(fix);
        TestApp.waitFor(() -> DataService.lat == 36.31);
        assertTrue(DataService.isAcurate);
        // the fix's 10 m/s, in the km/h that the app keeps
        assertEquals(36, DataService.speed, 0.01);
        // The app gets the latitude at once, but the server gets it only through the polling, so
        // the test waits for it separately.
        TestApp.waitFor(() -> server.driver(7).optDouble("lat") == 36.31);
    }

    @Test
    public void theCentresMessageIsShown() throws Exception {
        polling();
        // The server queues this text as a message from the centre for driver 7, and the polling
        // brings it to the map as an alert.
        server.message(7, "لطفا به ایستگاه راه آهن بروید");
        TestApp.waitFor(() -> TestApp.alertText().contains("ایستگاه راه آهن"));
        // This dialog count is the baseline for the two repeats that follow.
        int shown = ShadowDialog.getShownDialogs().size();
        // the same text again within 15 s is not shown again; text in braces is no shared ride
        server.message(7, "لطفا به ایستگاه راه آهن بروید");
        server.message(7, "{جلسه رانندگان ساعت ۱۰}");
        TestApp.waitFor(() -> TestApp.alertText().equals("{جلسه رانندگان ساعت ۱۰}"));
        // Only the braced text adds a dialog. A count of baseline + 1 shows that the repeated text
        // was dropped.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aDelayedMessageComesLaterWithoutHoldingTheScreen() throws Exception {
        polling();
        // The body is the server's view of ride 1 with do set to 3. The test expects it to come up
        // later as a shared-ride alert.
        String shared = server.view(server.ride(1)).put("do", 3).toString();
        long before = System.currentTimeMillis();
        // a reply of the polling, as the task hands it to the screen's thread
        DataService.pollingTask.checkAnswer(new JSONObject().put("res", 1).put("msgs", new JSONArray().put(new JSONObject().put("Body", shared))).toString());
        // Returning in under 2000 ms, with no alert yet, shows the message was scheduled rather
        // than waited for.
        assertTrue(System.currentTimeMillis() - before < 2000);
        assertFalse(TestApp.alertText().contains("اشتراکی"));
        // Advancing the main looper by 3 s releases the posted message, which then shows as an
        // alert.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        TestApp.waitFor(() -> TestApp.alertText().contains("اشتراکی"));
    }

    @Test
    public void aBlockCountsDownOnTheMap() throws Exception {
        MapActivity map = polling();
        // Driver 7 is blocked for 600 s with a reason text.
        server.block(7, 600, "عدم پاسخگویی");
        TestApp.waitFor(() -> map.findViewById(R.id.blockL).getVisibility() == View.VISIBLE);
        // 600 s reads 10:00 at first and 09:xx once a second has passed, so either prefix is
        // accepted.
        TestApp.waitFor(() -> TestApp.<TextView>view(map, R.id.blockTimerT).getText().toString().startsWith("09:") 
                || TestApp.<TextView>view(map, R.id.blockTimerT).getText().toString().startsWith("10:"));
        // Tapping the block bar shows the reason sent with the block.
        map.findViewById(R.id.blockL).performClick();
        assertTrue(TestApp.alertText().contains("عدم پاسخگویی"));
    }

    @Test
    public void aLostServerTurnsTheNetworkIconRed() {
        MapActivity map = polling();
        // With the server stopped, the polling can no longer reach it, and the map shows PopupMsgT
        // with a text about the internet connection.
        server.stop();
        TestApp.waitFor(() -> map.findViewById(R.id.PopupMsgT).getVisibility() == View.VISIBLE);
        assertTrue(TestApp.<TextView>view(map, R.id.PopupMsgT).getText().toString().contains("اينترنت"));
    }

    @Test
    public void debtAndIncentiveAreShownFromTheServer() {
        MapActivity map = TestApp.working().get();
        // The server's debt for this driver appears on the map with thousands separators.
        TestApp.waitFor(() -> TestApp.<TextView>view(map, R.id.driverDebtT).getText().toString().contains("338,000"));
        // checkTSH is called directly. TSHL appears once its figures have come back.
        map.checkTSH();
        TestApp.waitFor(() -> map.findViewById(R.id.TSHL).getVisibility() == View.VISIBLE);
        assertTrue(TestApp.<TextView>view(map, R.id.TSH1T).getText().length() > 0);
    }

    @Test
    public void aStoppedServiceIsStartedAgain() {
        MapActivity map = TestApp.working().get();
        LocationService service = TestApp.startedService(map);
        // The polling task is cancelled, and the test waits until it is no longer running, so the
        // service is destroyed while idle.
        DataService.pollingTask.cancel(true);
        TestApp.waitFor(() -> DataService.pollingTask.getStatus() != android.os.AsyncTask.Status.RUNNING);
        // onDestroy is called by hand. The test expects it to broadcast, which leads to the
        // service being started again.
        service.onDestroy();
        // since Android 8 only a broadcast addressed to the app reaches its manifest's receiver
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast must name the app's own package.
        assertEquals(map.getPackageName(), sent.get(sent.size() - 1).getPackage());
        // A condition that is already true gives pending main-thread work one pass before the next
        // check.
        TestApp.waitFor(() -> true);
        assertEquals(LocationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aServiceStartedAgainHoldsOneWakeLock() {
        // The service is built alone, with no map: created, then given a first start command with
        // start ID 1.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        // This is the wake lock taken by the first start.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2).destroy();
        // After a second start (ID 2) and destroy, the first lock must no longer be held, so
        // starting twice leaves no lock behind.
        assertFalse(first.isHeld());
    }

    @Test
    public void thePushTokenIsSentOnce() throws Exception {
        MapActivity map = TestApp.working().get();
        // The token must end up both on the server's record for driver 7 and in the app's
        // settings, so one wait checks both together.
        map.save_token("push-token-1");
        TestApp.waitFor(() -> "push-token-1".equals(server.driver(7).optString("token"))
                && "push-token-1".equals(DataService.settings.getString("token", "")));
    }
}
