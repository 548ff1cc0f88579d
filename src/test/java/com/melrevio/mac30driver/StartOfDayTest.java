/*
 * Checks the start-of-day screen that the map opens after login: it loads the driver's name,
 * credit and daily counts from the server, its start button finishes it and sets
 * DataService.working once the map resumes, and its other buttons open the report screens or close
 * the app.
 */
package com.melrevio.mac30driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class StartOfDayTest extends AppTest {

    static String text(StartActivity s, int id) {
        return TestApp.<TextView>view(s, id).getText().toString();
    }

    @Test
    public void theDayIsShownAndWorkStarts() {
        ActivityController<MapActivity> map = TestApp.loggedIn();
        map.pause();
        StartActivity start = TestApp.follow(map.get(), StartActivity.class).get();
        // The fields fill in after a server reply, so the test waits on the name before reading
        // the formatted values, such as the thousands separators in credit and daily price.
        TestApp.waitFor(() -> text(start, R.id.nameT).length() > 0);
        assertEquals("رضا احمدی کد 107", text(start, R.id.nameT));
        assertEquals("338,000", text(start, R.id.creditT));
        assertEquals("1", text(start, R.id.dayCNTT));
        assertEquals("120,000", text(start, R.id.dayPriceT));
        assertEquals("1", text(start, R.id.cancelCNTT));
        start.findViewById(R.id.startB).performClick();
        assertTrue(start.isFinishing());
        map.resume();
        assertTrue(DataService.working);
    }

    @Test
    public void itsButtonsOpenTheReportsOrCloseTheApp() {
        ActivityController<MapActivity> map = TestApp.loggedIn();
        StartActivity start = TestApp.follow(map.get(), StartActivity.class).get();
        start.findViewById(R.id.creditB).performClick();
        TestApp.follow(start, BalanceActivity.class);
        start.findViewById(R.id.incomeB).performClick();
        TestApp.follow(start, IncomeActivity.class);
        start.findViewById(R.id.svrreportB).performClick();
        TestApp.follow(start, ServiceReportActivity.class);
        start.findViewById(R.id.exitB).performClick();
        assertTrue(DataService.closeApp);
        assertTrue(start.isFinishing());
    }
}
