/*
 * Exercises the screens a working driver reaches from the map: zones and their turn lists, the
 * chat with the centre, text and voice messages, notices and push notifications. Each test starts
 * from TestApp.working, opens a menu item and follows the activity it starts, then waits on list
 * adapters or files, since results arrive from background requests. The server inherited from
 * AppTest both supplies the seeded data and is read afterwards to check the outcome, such as
 * driver 7's zone or the last inbox entry.
 */
package com.melrevio.mac30driver;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public class ZonesAndMessagesTest extends AppTest {
    /**
     * The working map, kept in a field so that zones() can set it and the test calling zones() can
     * use it afterwards.
     */
    MapActivity map;

    /**
     * Brings the map to ready through MapStatesTest.goReady, opens the zone list from menu4Lay and
     * waits until at least two zones are loaded; the zone tests then pick rows by position.
     */
    private Zone zones() {
        map = TestApp.working().get();
        MapStatesTest.goReady(map);
        map.findViewById(R.id.menu4Lay).performClick();
        Zone zone = TestApp.follow(map, Zone.class).get();
        ListView list = zone.findViewById(R.id.list);
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        return zone;
    }

    @Test
    public void theDriverEntersAZoneAndLeavesIt() throws Exception {
        Zone zone = zones();
        ListView list = zone.findViewById(R.id.list);
        // Tapping the first zone and confirming sends an enter request; the screen finishes on
        // success and the server records zone 1 for driver 7.
        shadowOf(list).performItemClick(0);
        TestApp.answer(BUTTON_POSITIVE);
        TestApp.waitFor(zone::isFinishing);
        assertEquals(1, server.driver(7).getInt("zone"));

        map.findViewById(R.id.menu4Lay).performClick();
        Zone second = TestApp.follow(map, Zone.class).get();
        // Reopened while inside a zone, the list is headed by the current zone and holds three
        // rows against two before; the first row and confirmation leave the zone, setting it back
        // to 0.
        TestApp.waitFor(() -> TestApp.<TextView>view(second, R.id.balanceT).getText().toString().contains("میدان آزادی"));
        ListView rows = second.findViewById(R.id.list);
        TestApp.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        shadowOf(rows).performItemClick(0);
        TestApp.answer(BUTTON_POSITIVE);
        TestApp.waitFor(second::isFinishing);
        assertEquals(0, server.driver(7).getInt("zone"));
    }

    @Test
    public void aZoneFarFromTheDriverIsRefused() throws Exception {
        Zone zone = zones();
        // The second zone, with the simulated location that TestApp.start sets, is refused with an
        // alert, and the driver's zone on the server stays 0.
        shadowOf((ListView) zone.findViewById(R.id.list)).performItemClick(1);
        TestApp.answer(BUTTON_POSITIVE);
        TestApp.waitFor(() -> TestApp.alertText().contains("محدوده"));
        assertEquals(0, server.driver(7).getInt("zone"));
    }

    @Test
    public void theMenuRefusesZonesWhenTheCentreClosedThem() throws Exception {
        // With noEnterZone set the menu handler shows an alert and starts no activity.
        server.settings.put("noEnterZone", true);
        map = TestApp.working().get();
        map.menu4Click(null);
        assertTrue(TestApp.alertText().contains("نوبت"));
        assertEquals(null, shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void aZonesRidesAndItsTurnListAreShown() throws Exception {
        // Two rides in zone 1, one with an address and reason and one with neither, so the ride
        // list below holds a row of each kind.
        server.addRide(new JSONObject().put("Name", "سمیرا").put("FromAddress", "میدان شهدا").put("Des", "با چمدان").put("Zone", 1));
        server.addRide(new JSONObject().put("Name", "امید").put("Zone", 1));
        Zone zone = zones();
        ListView list = zone.findViewById(R.id.list);
        // the long press opens the zone's rides and is not also taken as a tap
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        ServiceZoneReportActivity rides = TestApp.follow(zone, ServiceZoneReportActivity.class).get();
        ListView rows = rides.findViewById(R.id.list);
        TestApp.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        // The address text joins the from-address and the reason, each indented, with a blank line
        // between them.
        assertEquals("    از : میدان شهدا\n\n    دلیل : با چمدان", address(rows.getAdapter().getView(1, null, rows)).getText().toString());
        // a row hidden for a ride with no address, used again for one with it
        View row = rows.getAdapter().getView(2, null, rows);
        assertEquals(View.GONE, address(row).getVisibility());
        // Passing the hidden row back as convertView must make the adapter show the address again
        // rather than leave it gone.
        assertEquals(View.VISIBLE, address(rows.getAdapter().getView(0, row, rows)).getVisibility());

        server.driver(7).put("zone", 1);
        // Drivers 7 and 8 both placed in zone 1 make the turn list two entries long; driver 8's
        // zoneSince is Long.MAX_VALUE.
        server.driver(8).put("zone", 1).put("zoneSince", Long.MAX_VALUE);
        zone.findViewById(R.id.turnListB).performClick();
        TurnList turns = TestApp.follow(zone, TurnList.class).get();
        ListView queue = turns.findViewById(R.id.list);
        TestApp.waitFor(() -> queue.getAdapter() != null && queue.getAdapter().getCount() == 2);
    }

    private static TextView address(View row) {
        return row.findViewById(R.id.addressT);
    }

    @Test
    public void chatIsReadSentAndReloadedOnNews() throws Exception {
        for (int i = 2; i <= 6; i++) server.centerChat("پیام " + i);
        map = TestApp.working().get();
        // Creates and starts the LocationService the map started last, as the system would.
        TestApp.startedService(map);
        // the driver has read up to the line with id 3: the badge counts the rest, and the chat
        // opens there, at its third line
        DataService.chatID = 3;
        TestApp.waitFor(() -> "3".equals(TestApp.<TextView>view(map, R.id.msgcount).getText().toString()));
        map.findViewById(R.id.msgcount).performClick();
        ChatActivity chat = TestApp.follow(map, ChatActivity.class).get();
        ListView lines = chat.findViewById(R.id.list);
        // Six lines in all, one besides the five added here, and the selection at position 2 is
        // where the chat opens.
        TestApp.waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() == 6);
        assertEquals(2, lines.getSelectedItemPosition());
        // A two-letter message is refused by an alert before anything is sent; the longer one is
        // sent and appears as a seventh line.
        TestApp.<TextView>view(chat, R.id.msgE).setText("سل");
        chat.sendClick(null);
        assertTrue(TestApp.alertText().contains("وارد نشده"));
        TestApp.<TextView>view(chat, R.id.msgE).setText("سلام به مرکز");
        chat.sendClick(null);
        TestApp.waitFor(() -> lines.getAdapter().getCount() == 7);
        // A centre line added on the server reaches the open chat without any action, raising the
        // count to 8.
        server.centerChat("پیام جدید مرکز");
        TestApp.waitFor(() -> lines.getAdapter().getCount() == 8);
        // a second line a moment later reloads the chat too
        server.centerChat("پیام دیگر مرکز");
        TestApp.waitFor(() -> lines.getAdapter().getCount() == 9);
        // the centre cleared its chat: its lines are no longer shown
        assertTrue(lines.getChildCount() > 0);
        // showList with an empty array must empty the list; the looper runs 100 ms on so the list
        // lays out its children again.
        chat.showList(new JSONArray());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(0, lines.getChildCount());
    }

    @Test
    public void messagesFromTheCentreAreShownAndAnswered() throws Exception {
        map = TestApp.working().get();
        map.findViewById(R.id.menu3Lay).performClick();
        MsgActivity msg = TestApp.follow(map, MsgActivity.class).get();
        // The seed gives two messages, as DataService.msgs counts after login.
        assertEquals(2, ((ListView) msg.findViewById(R.id.list)).getAdapter().getCount());
        // "ok" only raises an alert; the longer text is sent, confirmed by the msg_send_server
        // toast and found as the last inbox entry.
        TestApp.<TextView>view(msg, R.id.message).setText("ok");
        msg.sendBClick(null);
        assertTrue(TestApp.alert() != null);
        TestApp.<TextView>view(msg, R.id.message).setText("در ترافیک هستم");
        msg.sendBClick(null);
        TestApp.waitFor(() -> msg.getString(R.string.msg_send_server).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("در ترافیک هستم", server.inbox.get(server.inbox.size() - 1).getString("msg"));
    }

    @Test
    public void aVoiceMessageIsRecordedAndSent() throws Exception {
        map = TestApp.working().get();
        // The map's rec control opens the voice screen; the screen's own rec starts recording and
        // a second press stops it.
        map.findViewById(R.id.rec).performClick();
        MsgVoiceActivity voice = TestApp.follow(map, MsgVoiceActivity.class).get();
        voice.findViewById(R.id.rec).performClick();
        assertEquals(View.VISIBLE, voice.findViewById(R.id.recordingT).getVisibility());
        // the recorder's output, as the microphone would have written it
        Files.write(new File(voice.getCacheDir(), "msg1.3gp").toPath(), new byte[]{35, 33, 65, 77, 82});
        voice.findViewById(R.id.rec).performClick();
        assertTrue(voice.findViewById(R.id.sendB).isEnabled());
        voice.findViewById(R.id.sendB).performClick();
        TestApp.waitFor(voice::isFinishing);
        assertEquals("voice", server.inbox.get(server.inbox.size() - 1).getString("kind"));
        // The recording counter stands at 2 after the file written as msg1 was sent.
        assertEquals(2, DataService.recFName);
    }

    @Test
    public void voicesOfTheCentreAreFetchedAndPlayed() throws Exception {
        map = TestApp.working().get();
        File voices = new File(Environment.getExternalStorageDirectory(), "map30voice");
        // Once working, the map downloads the voice files 11 and a1 into map30voice on external
        // storage; the test waits for both before going on.
        TestApp.waitFor(() -> new File(voices, "11.wav").exists() && new File(voices, "a1.wav").exists());
        // the chat is read: nothing but the voices comes from the centre
        DataService.chatID = 1;
        TestApp.startedService(map);
        // A voice file on the server and a message naming it: the app fetches it as temp.wav, four
        // bytes long, and shows the play control.
        server.putFile("/mc/uploads/m5.wav", new byte[]{82, 73, 70, 70});
        server.message(7, "{\"msgfile\":\"m5\"}");
        TestApp.waitFor(() -> new File(voices, "temp.wav").length() == 4 && map.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals("m5", DataService.msgfile);
        // a second voice a few seconds later, its message as long as the first
        server.putFile("/mc/uploads/m6.wav", new byte[]{82, 73, 70, 70, 36});
        server.message(7, "{\"msgfile\":\"m6\"}");
        // The new file replaces temp.wav and is one byte longer, so the length tells which voice
        // was fetched.
        TestApp.waitFor(() -> new File(voices, "temp.wav").length() == 5);
        assertEquals("m6", DataService.msgfile);
    }

    @Test
    public void aVoiceCutOffMidwayLeavesNoFile() throws Exception {
        map = TestApp.working().get();
        File voices = new File(Environment.getExternalStorageDirectory(), "map30voice"), cutVoice = new File(voices, "b2.wav");
        TestApp.waitFor(() -> new File(voices, "11.wav").exists() && new File(voices, "a1.wav").exists());
        // A local socket accepting connections in turn serves the voice download.
        try (ServerSocket line = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // a server whose connection drops after the first bytes of the file
            Thread dropping = new Thread(() -> {
                // Serves up to two connections in the same way and stops on any socket error.
                for (int i = 0; i < 2; i++) {
                    try (Socket s = line.accept()) {
                        s.getInputStream().read(new byte[4096]);
                        // Promises 100000 bytes but sends only four, then after half a second
                        // resets the connection by closing with zero linger.
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\nRIFF".getBytes(StandardCharsets.US_ASCII));
                        s.getOutputStream().flush();
                        Thread.sleep(500);
                        s.setSoLinger(true, 0);
                    } catch (IOException | InterruptedException e) {
                        return;
                    }
                }
            });
            dropping.start();
            // IP, voiceList and voiceA are set so that downloadVoices fetches b2 from this socket.
            DataService.IP = "127.0.0.1:" + line.getLocalPort();
            DataService.voiceList = null;
            DataService.voiceA = "b2";
            map.downloadVoices();
            // Waits up to ten seconds for the thread before the try block closes the socket.
            dropping.join(10000);
        }
        // The partial b2.wav must be deleted once the download fails.
        TestApp.waitFor(() -> !cutVoice.exists());
    }

    @Test
    public void noticesAreListed() {
        map = TestApp.working().get();
        // The seed has one notice; the list is visible once it is loaded.
        map.findViewById(R.id.menu62Lay).performClick();
        NotifyListActivity notices = TestApp.follow(map, NotifyListActivity.class).get();
        ListView list = notices.findViewById(R.id.list);
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void aPushNotificationOpensTheMapAndCarriesItsPicture() throws Exception {
        TestApp.working();
        FirebaseMessageReceiver receiver = Robolectric.setupService(FirebaseMessageReceiver.class);
        Bundle push = new Bundle();
        // The gcm.n keys make RemoteMessage carry a notification payload with title, body and
        // image; the image URL points at the test server so the large icon can be loaded.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "اطلاعیه");
        push.putString("gcm.n.body", "جلسه رانندگان فردا ساعت ۱۰");
        push.putString("gcm.n.image", "http://" + server.address() + "/mc/pi/107.png");
        // onMessageReceived is called directly on the set-up service rather than through the
        // messaging library.
        receiver.onMessageReceived(new RemoteMessage(push));
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Notification id 0 is expected, with the body as its content text, a large icon from the
        // image and a content intent aimed at MapActivity.
        Notification shown = shadowOf(nm).getNotification(0);
        assertNotNull(shown);
        assertEquals("جلسه رانندگان فردا ساعت ۱۰", shadowOf(shown).getContentText().toString());
        assertNotNull(shown.getLargeIcon());
        assertEquals(MapActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
