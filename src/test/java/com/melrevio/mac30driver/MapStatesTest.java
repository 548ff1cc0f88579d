/*
 * Drives MapActivity through the driver's service states under Robolectric and checks both the
 * screen and the server's record for driver 7. Each test changes server settings before building
 * the map with TestApp.working(), so the map starts with them. It then clicks views and waits on
 * DataService.pageStatus, a toast or a server value. The title and goReady helpers are static
 * because RideTest reuses them.
 */
package com.melrevio.mac30driver;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MapStatesTest extends AppTest {

    /**
     * Returns the title bar text as a String, so it can be compared with a literal or with a
     * string resource.
     */
    static String title(MapActivity map) {
        return TestApp.<TextView>view(map, R.id.titleT).getText().toString();
    }

    /**
     * Presses bottonB10 and returns only once the shared static DataService.pageStatus reads 1.
     * Callers must pass a map that is still in its first state, where bottonB10 is shown.
     */
    static void goReady(MapActivity map) {
        map.findViewById(R.id.bottonB10).performClick();
        TestApp.waitFor(() -> DataService.pageStatus == 1);
    }

    @Test
    public void readyForServiceThenOnLeave() throws Exception {
        MapActivity map = TestApp.working().get();
        // A freshly built working map opens in its first state, with its initial title literal and
        // bottonB10 visible.
        assertEquals("خارج از سرويس", title(map));
        assertEquals(View.VISIBLE, map.findViewById(R.id.bottonB10).getVisibility());
        goReady(map);
        assertEquals(map.getString(R.string.readyToSrv), title(map));
        // Going ready changes the app's state and also the server's record: status 1 for driver 7,
        // matching pageStatus 1.
        assertEquals(1, server.driver(7).getInt("status"));

        // menu9Lay asks for confirmation first. The positive answer brings pageStatus back to 0,
        // and the server status follows to 0.
        map.findViewById(R.id.menu9Lay).performClick();
        TestApp.answer(BUTTON_POSITIVE);
        TestApp.waitFor(() -> DataService.pageStatus == 0);
        assertEquals(0, server.driver(7).getInt("status"));
    }

    @Test
    public void theLowCreditNoticeShowsOnTheFirstEntranceOnly() throws Exception {
        // The minimum credit is raised before the map is built, so the check made at entry already
        // sees it.
        server.settings.put("mincredit", 500000);
        ActivityController<MapActivity> screen = TestApp.working();
        MapActivity map = screen.get();
        String notice = "اعتبار شما کم است";
        // an alert while the map is in front, a toast otherwise
        TestApp.waitFor(() -> ShadowToast.showedToast(notice) || TestApp.alertText().equals(notice));
        // Only an alert needs an answer; a toast needs none.
        if (TestApp.alertText().equals(notice)) TestApp.answer(BUTTON_POSITIVE);
        // back from the balance screen: the debt is checked again, quietly
        TestApp.<TextView>view(map, R.id.drivernameT).setText("");
        screen.pause().resume();
        TestApp.waitFor(() -> TestApp.<TextView>view(map, R.id.drivernameT).length() > 0);
        // The second check, after resume, must not raise the alert again.
        assertNotEquals(notice, TestApp.alertText());
    }

    @Test
    public void inTheTurnStateBottonB10OpensTheZones() {
        // This flag is cleared before the map is built. In the ready state bottonB10 then carries
        // its turn label and opens Zone.
        DataService.freeSvrInMain = false;
        MapActivity map = TestApp.working().get();
        goReady(map);
        assertEquals("نوبت", TestApp.<TextView>view(map, R.id.bottonB10).getText().toString());
        map.findViewById(R.id.bottonB10).performClick();
        // follow checks that the map started Zone.
        TestApp.follow(map, Zone.class);
    }

    @Test
    public void theMenuFollowsTheLoginSwitches() throws Exception {
        // All three switches are off before login. The chat, message, recording and call-operator
        // entries are hidden, while menu9Lay and help stay visible.
        server.settings.put("P_Chat", false).put("P_MSG", false).put("callToOpNumber", "");
        MapActivity map = TestApp.working().get();
        assertEquals(View.GONE, map.findViewById(R.id.menu5Lay).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.menu3Lay).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.rec).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.callOPLay).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.menu9Lay).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.helpURLLay).getVisibility());
    }

    @Test
    public void anOwnServiceIsRegistered() throws Exception {
        // ownsvr makes menu7Lay register an own service. After confirming, a toast reports it and
        // the server status becomes 3.
        server.settings.put("ownsvr", true);
        MapActivity map = TestApp.working().get();
        goReady(map);
        map.findViewById(R.id.menu7Lay).performClick();
        TestApp.answer(BUTTON_POSITIVE);
        TestApp.waitFor(() -> "سرويس حضوری در سرور ثبت شد".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, server.driver(7).getInt("status"));
    }

    @Test
    public void exitEndsTheDayAndLeavesTheTurn() throws Exception {
        MapActivity map = TestApp.working().get();
        goReady(map);
        // The driver is placed in zone 1 on the server, so that leaving the turn shows as the zone
        // going back to 0.
        server.driver(7).put("zone", 1);
        map.findViewById(R.id.menu8Lay).performClick();
        TestApp.answer(BUTTON_POSITIVE);
        // working is already false right after the confirmation, before the map hands over to
        // StartActivity.
        assertFalse(DataService.working);
        TestApp.follow(map, StartActivity.class);
        // The zone reset reaches the server later than the screen change, so the test waits for
        // it.
        TestApp.waitFor(() -> server.driver(7).optInt("zone") == 0);
    }
}
