package com.melrevio.mac30driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
    DispatchServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
    }

    @After
    public void tearDown() {
        TestApp.stop(server);
    }

    @Test
    public void launcherLoadsTheMapThenOpensLogin() {
        MapActivity map = TestApp.launch().get();
        assertEquals(View.VISIBLE, map.findViewById(R.id.sliderLy).getVisibility());
        assertTrue(DataService.Titr != null && DataService.Yekan != null);
        LoginActivity login = TestApp.follow(map, LoginActivity.class).get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.signupL).getVisibility());
    }

    @Test
    public void loginAppliesTheServerSettings() {
        TestApp.loggedIn();
        assertTrue(DataService.loggedIn);
        assertEquals(7, DataService.id);
        assertEquals("رضا احمدی", DataService.D_Name);
        assertEquals(2, DataService.zoneList.size());
        assertEquals(2, DataService.msgs.length);
    }
}
