package com.melrevio.mac30driver;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DispatchServer;

/** A test of the app against a fresh stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    DispatchServer server;

    @Before
    public void startTheStandIn() throws Exception {
        server = TestApp.start();
    }

    @After
    public void stopTheApp() throws Exception {
        TestApp.stop(server);
    }
}
