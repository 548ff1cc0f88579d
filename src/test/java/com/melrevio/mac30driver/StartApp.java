package com.melrevio.mac30driver;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.DispatchServer;

/**
 * The README's start command, not part of the test run: starts the stand-in server, points the
 * app at it and launches MapActivity under Robolectric (the app's host here) with the user's
 * grants, then follows the screens that open, the login as the seed's driver and the start of the
 * day, and the map with its menu closed. Each screen is written to target/screens/ as a PNG and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    int shot;

    @Test
    public void run() throws Exception {
        DispatchServer server = TestApp.start();
        try {
            ActivityController<MapActivity> map = TestApp.launch();
            show(map.get());
            map.pause();
            LoginActivity login = TestApp.follow(map.get(), LoginActivity.class).get();
            show(login);
            TestApp.signIn(login, "0" + TestApp.MOBILE, TestApp.PASSWORD);
            map.resume();
            map.pause();
            StartActivity start = TestApp.follow(map.get(), StartActivity.class).get();
            TestApp.waitFor(() -> TestApp.texts(start.findViewById(R.id.nameT)).size() > 0);
            show(start);
            start.findViewById(R.id.startB).performClick();
            map.resume();
            show(map.get());
            // the menu open at the start closes with a tap beside it
            map.get().findViewById(R.id.blackLy).performClick();
            show(map.get());
        } finally {
            TestApp.stop(server);
        }
    }

    void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, ++shot + "-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " (" + file + ")");
        for (String text : TestApp.texts(root)) System.out.println("   " + text.replace('\n', ' '));
    }
}
