/*
 * Walks ride 1 from the offer to the fare through MapActivity and the screens it opens. It also
 * covers rejects, cancels, shared and free rides, and the destination, price, debt, block, support
 * and reservation screens. The helpers offered, atPickup and aboard build on one another. Each
 * calls the one before, then moves DataService.pageStatus on: 2 for an opened offer, 3 for on the
 * way to the pickup, 4 for passenger aboard. Tests change ride 1 or server settings before a
 * helper when the change must be seen at the offer, and after it when it matters only at a later
 * step. Screens that return a result are driven by fetching the started intent from the shadow and
 * passing the result back with receiveResult.
 */
package com.melrevio.mac30driver;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.views.overlay.Marker;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class RideTest extends AppTest {
    /**
     * The map that the helpers build. Tests that skip the helpers assign it themselves.
     */
    MapActivity map;

    /** Ready for service with the polling running, until the first ride is offered and opened. */
    private void offered() {
        // The map starts in the first state, goes ready, and then starts the location service, so
        // the polling can bring the offer.
        map = TestApp.working().get();
        MapStatesTest.goReady(map);
        TestApp.startedService(map);
        // The offer alert is recognised by the start of its positive button's text, since other
        // alerts may also be open.
        TestApp.waitFor(() -> TestApp.alert() != null && TestApp.alert().getButton(BUTTON_POSITIVE).getText().toString().startsWith("مشاهده"));
        TestApp.answer(BUTTON_POSITIVE);
        // Opening the offer puts the map in state 2.
        assertEquals(2, DataService.pageStatus);
    }

    private void atPickup() {
        offered();
        map.findViewById(R.id.bottonB1).performClick();
        // Clicking bottonB1 in state 2 accepts the offer: state 3 with SID 1, which is ride 1 on
        // the server.
        TestApp.waitFor(() -> DataService.pageStatus == 3 && DataService.SID == 1);
    }

    private void aboard() {
        atPickup();
        // The same button in state 3 boards the passenger, giving state 4.
        map.findViewById(R.id.bottonB1).performClick();
        TestApp.waitFor(() -> DataService.pageStatus == 4);
    }

    @Test
    public void anOfferedRideIsAcceptedAndTheDriverGoesToThePickup() throws Exception {
        // a weight given in words does not hide the ride's details
        server.ride(1).put("Weight", "بیست کیلو");
        // The weight is set before the offer, so the offered ride carries the text value.
        offered();
        assertEquals(map.getString(R.string.seeSvr), MapStatesTest.title(map));
        // Ride 1's pickup address appears in the bottom text.
        assertTrue(TestApp.<TextView>view(map, R.id.bottomTextT).getText().toString().contains("بلوار وکیل آباد"));
        map.findViewById(R.id.bottonB1).performClick();
        TestApp.waitFor(() -> DataService.pageStatus == 3);
        assertEquals(map.getString(R.string.goCu), MapStatesTest.title(map));
        // On acceptance the server assigns ride 1 to driver 7, and navigation is offered.
        assertEquals(7, server.ride(1).getInt("DriverID"));
        assertEquals(View.VISIBLE, map.findViewById(R.id.navigationL).getVisibility());
    }

    @Test
    public void theSameOfferOrCancelRepeatedWithinFifteenSecondsIsShownOnce() {
        offered();
        // This dialog count is the baseline for the repeated broadcasts.
        int shown = ShadowDialog.getShownDialogs().size();
        // A repeat of the offer broadcast right after the offer must add no dialog.
        LocalBroadcastManager.getInstance(map).sendBroadcast(new Intent("service"));
        TestApp.waitFor(() -> true);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // There are two identical cancels: the first adds one dialog and the second is dropped,
        // giving baseline + 1.
        LocalBroadcastManager.getInstance(map).sendBroadcast(new Intent("svrcancel").putExtra("typ", 2));
        LocalBroadcastManager.getInstance(map).sendBroadcast(new Intent("svrcancel").putExtra("typ", 2));
        TestApp.waitFor(() -> true);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aRejectedRideGoesBackToTheCentre() throws Exception {
        offered();
        // bottonB2 rejects after a confirmation. The server then lists driver 7 under Rejected and
        // frees the ride (DriverID 0).
        map.findViewById(R.id.bottonB2).performClick();
        TestApp.answer(BUTTON_POSITIVE);
        TestApp.waitFor(() -> DataService.pageStatus == 1);
        assertTrue(server.ride(1).getJSONArray("Rejected").toString().contains("7"));
        assertEquals(0, server.ride(1).getInt("DriverID"));
    }

    @Test
    public void aRideTakenByAnotherDriverIsRefused() throws Exception {
        offered();
        // Ride 1 is given to driver 8 after the offer is shown, so acceptance fails on the server
        // and the map goes back to state 1 with an alert.
        server.ride(1).put("DriverID", 8).put("State", 1);
        map.findViewById(R.id.bottonB1).performClick();
        TestApp.waitFor(() -> DataService.pageStatus == 1 && TestApp.alertText().contains("قبل از شما"));
    }

    @Test
    public void withoutCreditTheRideIsRefused() throws Exception {
        offered();
        // The credit is set negative only after the offer, so the check made when accepting is the
        // one that refuses.
        server.driver(7).put("credit", -500000);
        map.findViewById(R.id.bottonB1).performClick();
        TestApp.waitFor(() -> DataService.pageStatus == 1 && TestApp.alertText().contains("اعتبار"));
        assertEquals(0, server.ride(1).getInt("DriverID"));
    }

    @Test
    public void withLongClickOnlyALongPressAccepts() throws Exception {
        server.settings.put("OK_LONG_CLICK", true);
        offered();
        // With OK_LONG_CLICK a plain click must do nothing. After 300 ms and a pass of pending
        // work, the state is still 2.
        map.findViewById(R.id.bottonB1).performClick();
        Thread.sleep(300);
        TestApp.waitFor(() -> true);
        assertEquals(2, DataService.pageStatus);
        // performLongClick returns true only when a long-click listener handled it, and that
        // listener accepts the ride.
        assertTrue(map.findViewById(R.id.bottonB1).performLongClick());
        TestApp.waitFor(() -> DataService.pageStatus == 3);
        assertEquals(7, server.ride(1).getInt("DriverID"));
    }

    @Test
    public void fromPickupToTheFare() throws Exception {
        // Des names an extra already added by the centre, and the fare screen chooses it again
        // below.
        server.ride(1).put("Des", "بار اضافه");
        aboard();
        // Boarding sets State 2 on the server, and the title turns to the destination text.
        TestApp.waitFor(() -> server.ride(1).optInt("State") == 2);
        assertEquals(map.getString(R.string.goDest), MapStatesTest.title(map));
        // seven kilometres and ten minutes later
        DataService.SKM = 7000;
        // svrmin is kept in seconds. Now minus 600 s gives a ride of ten minutes.
        DataService.settings.edit().putLong("svrmin", System.currentTimeMillis() / 1000 - 600).commit();
        map.findViewById(R.id.bottonB1).performClick();
        EndSvrActivity end = TestApp.follow(map, EndSvrActivity.class).get();
        // start 30000 + (7 - 2) km x 8000 + 10 min x 1000 = 80000
        assertEquals("80000", TestApp.<TextView>view(end, R.id.priceE).getText().toString());
        // the centre already added this extra to the ride
        end.findViewById(R.id.serviceM).performClick();
        TestApp.choose("بار اضافه");
        assertEquals("این مورد قبلا در مرکز به سرویس اضافه شده است", ShadowToast.getTextOfLatestToast());
        assertEquals("80000", TestApp.<TextView>view(end, R.id.priceE).getText().toString());
        // Ending with confirmation closes the ride: State 3 and FinalPrice 80000 on the server,
        // and the map back in state 1.
        end.findViewById(R.id.endB).performClick();
        TestApp.answer(BUTTON_POSITIVE);
        TestApp.waitFor(end::isFinishing);
        assertEquals(3, server.ride(1).getInt("State"));
        assertEquals(80000, server.ride(1).getDouble("FinalPrice"), 0);
        assertEquals(1, DataService.pageStatus);
    }

    @Test
    public void anOnlinePaymentIsDeductedAndCashIsQuestionedOnce() throws Exception {
        aboard();
        // An online payment of 30000 is set after boarding. With the same 7 km and 10 minutes as
        // the fare test, the screen shows 80000 − 30000 = 50000.
        server.ride(1).put("Payment", 30000);
        DataService.SKM = 7000;
        DataService.settings.edit().putLong("svrmin", System.currentTimeMillis() / 1000 - 600).commit();
        map.findViewById(R.id.bottonB1).performClick();
        EndSvrActivity end = TestApp.follow(map, EndSvrActivity.class).get();
        TestApp.waitFor(() -> "50000".equals(TestApp.<TextView>view(end, R.id.priceE).getText().toString()));
        assertEquals(View.VISIBLE, end.findViewById(R.id.cuPayment).getVisibility());
        end.findViewById(R.id.endB).performClick();
        TestApp.answer(BUTTON_POSITIVE);
        // The first end attempt is stopped by an alert about the online payment, and the ride
        // stays in State 2.
        TestApp.waitFor(() -> TestApp.alertText().contains("آنلاین"));
        assertEquals(2, server.ride(1).getInt("State"));
        // After this alert is dismissed, ending again finishes the ride without asking a second
        // time.
        TestApp.answer(BUTTON_POSITIVE);
        end.findViewById(R.id.endB).performClick();
        TestApp.answer(BUTTON_POSITIVE);
        TestApp.waitFor(end::isFinishing);
        assertEquals(3, server.ride(1).getInt("State"));
    }

    @Test
    public void thePassengerCancelsWithAReason() throws Exception {
        // the passenger's own cancel of the day (the seed's) is not the driver's
        server.settings.put("maxCancel", 1);
        // The setting is changed before atPickup, so the cancel limit is in force during the ride.
        atPickup();
        map.findViewById(R.id.bottonB2).performClick();
        // This reason is expected to give State 4 and CancelCode 2 on the server.
        TestApp.choose("مسافر در مبدا نبود");
        TestApp.waitFor(() -> DataService.pageStatus == 1);
        assertEquals(4, server.ride(1).getInt("State"));
        assertEquals(2, server.ride(1).getInt("CancelCode"));
    }

    @Test
    public void aSharedRideRefusedDuringARideLeavesTheRide() throws Exception {
        atPickup();
        // A second ride is added and shared with driver 7 while ride 1 is still in state 3.
        server.share(7, server.addRide(new JSONObject().put("Name", "سمیرا").put("FromAddress", "میدان شهدا").put("BPrice", 90000)).getInt("ID"));
        TestApp.waitFor(() -> TestApp.alertText().contains("اشتراکی"));
        TestApp.answer(BUTTON_POSITIVE);
        // The map opens ServiceShowActivity for a result. Its intent is kept so the result can be
        // handed back by hand.
        Intent asked = shadowOf(map).getNextStartedActivityForResult().intent;
        ServiceShowActivity show = TestApp.follow(map, ServiceShowActivity.class).get();
        show.findViewById(R.id.OKB).performClick();
        // receiveResult returns the ServiceShowActivity's result code to the map.
        shadowOf(map).receiveResult(asked, shadowOf(show).getResultCode(), null);
        // Taking a shared ride during a ride is refused with an alert, and SID stays 1.
        TestApp.waitFor(() -> TestApp.alertText().contains("در حال انجام"));
        assertEquals(1, DataService.SID);
    }

    @Test
    public void aCancelFromThePassengerOpensTheBlockScreenThenTheNextOfferComes() throws Exception {
        atPickup();
        // The next ride is added before the cancel, so the polling offers it once the block screen
        // is done.
        int next = server.addRide(new JSONObject().put("Typ", 1).put("Name", "سمیرا").put("FromAddress", "میدان شهدا").put("Fromlat", 36.29).put("Fromlng", 59.60).put("BPrice", 90000)).getInt("ID");
        // Ride 1 is cancelled on the server; the map goes back to state 1 and opens BlockActivity.
        server.cancelRide(1, 1);
        TestApp.waitFor(() -> DataService.pageStatus == 1);
        BlockActivity block = TestApp.follow(map, BlockActivity.class).get();
        TestApp.<TextView>view(block, R.id.desE).setText("مسافر بی ادب بود");
        block.findViewById(R.id.endB).performClick();
        TestApp.answer(BUTTON_POSITIVE);
        TestApp.waitFor(block::isFinishing);
        // The report is the last entry in the server's inbox, of kind block with cu 31.
        assertEquals("block", server.inbox.get(server.inbox.size() - 1).getString("kind"));
        assertEquals("31", server.inbox.get(server.inbox.size() - 1).getString("cu"));
        TestApp.waitFor(() -> TestApp.alert() != null && TestApp.alert().getButton(BUTTON_POSITIVE).getText().toString().startsWith("مشاهده"));
        TestApp.answer(BUTTON_POSITIVE);
        // The offer after the block screen carries the ID of the ride added above.
        assertEquals(next, DataService.SID);
    }

    @Test
    public void thePassengerIsCalledDirectlyOrThroughTheCallLine() throws Exception {
        atPickup();
        // With no call_url set, topB dials the passenger's number directly through ACTION_CALL.
        map.findViewById(R.id.topB).performClick();
        Intent call = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:09150001111", call.getDataString());

        // [DR] and [CU] in call_url are placeholders. With the URL set, the call goes through the
        // server, which records a call entry carrying the passenger's number.
        DataService.call_url = "http://" + server.address() + "/mc/call.php?dr=[DR]&cu=[CU]";
        map.findViewById(R.id.topB).performClick();
        TestApp.waitFor(() -> !server.inbox.isEmpty() && server.inbox.get(server.inbox.size() - 1).optString("kind").equals("call"));
        assertEquals("09150001111", server.inbox.get(server.inbox.size() - 1).getString("cu"));
    }

    @Test
    public void navigationOpensThePickupThenTheDestination() {
        atPickup();
        map.findViewById(R.id.navigationL).performClick();
        // The geo URI carries ride 1's pickup point at first, then its destination once aboard.
        assertEquals("geo:0,0?q=36.3,59.57", shadowOf(map).getNextStartedActivity().getDataString());
        map.findViewById(R.id.bottonB1).performClick();
        TestApp.waitFor(() -> DataService.pageStatus == 4);
        map.findViewById(R.id.navigationL).performClick();
        assertEquals("geo:0,0?q=36.31,59.59", shadowOf(map).getNextStartedActivity().getDataString());
    }

    @Test
    public void duringTheRideTheDestinationPriceAndDebtAreChanged() throws Exception {
        // a fare without its price is not listed
        server.fares.put(new JSONObject().put("ID", 4).put("Name", "بدون نرخ"));
        aboard();
        // The screen is built directly with id 1, so a chosen fare is applied to ride 1.
        DestListActivity dest = org.robolectric.Robolectric.buildActivity(DestListActivity.class,
                new Intent(map, DestListActivity.class).putExtra("id", 1)).setup().get();
        ListView fares = dest.findViewById(R.id.list);
        // There are three rows, because the fare added without a price is left out.
        TestApp.waitFor(() -> fares.getAdapter() != null && fares.getAdapter().getCount() == 3);
        // The first row is fare 1, which sets DestID 1 and BPrice 250000 on the server.
        shadowOf(fares).performItemClick(0);
        TestApp.waitFor(dest::isFinishing);
        assertEquals(1, server.ride(1).getInt("DestID"));
        assertEquals(250000, server.ride(1).getDouble("BPrice"), 0);

        // price_change opens PriceActivity, and the price typed there, 260000, becomes the ride's
        // BPrice.
        map.findViewById(R.id.price_change).performClick();
        PriceActivity price = TestApp.follow(map, PriceActivity.class).get();
        TestApp.<TextView>view(price, R.id.priceE).setText("260000");
        price.findViewById(R.id.endB).performClick();
        TestApp.waitFor(price::isFinishing);
        assertEquals(260000, server.ride(1).getDouble("BPrice"), 0);

        // cuDebtB shows because ride 1 carries a passenger debt. Its screen is prefilled with
        // 20000, and settling it sends a cudebt entry and zeroes Debt.
        assertEquals(View.VISIBLE, map.findViewById(R.id.cuDebtB).getVisibility());
        map.findViewById(R.id.cuDebtB).performClick();
        CuDebtActivity debt = TestApp.follow(map, CuDebtActivity.class).get();
        assertEquals("20000", TestApp.<TextView>view(debt, R.id.priceE).getText().toString());
        debt.findViewById(R.id.endB).performClick();
        TestApp.answer(BUTTON_POSITIVE);
        TestApp.waitFor(debt::isFinishing);
        assertEquals("cudebt", server.inbox.get(server.inbox.size() - 1).getString("kind"));
        assertEquals(0, server.ride(1).getDouble("Debt"), 0);
    }

    @Test
    public void theRidesOfTheDriverAreListed() throws Exception {
        atPickup();
        // svr_list fills through the polling. One ride is listed, the accepted ride 1.
        TestApp.waitFor(() -> DataService.svr_list != null && DataService.svr_list.length() == 1);
        map.findViewById(R.id.svrcount).performClick();
        SvrListActivity list = TestApp.follow(map, SvrListActivity.class).get();
        ListView rows = list.findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().getItem(0).toString().contains("بلوار وکیل آباد"));
    }

    @Test
    public void aFreeRideOnTheMapIsReserved() throws Exception {
        map = TestApp.working().get();
        MapStatesTest.goReady(map);
        TestApp.startedService(map);
        // pub_icons fills with markers once the polling brings free rides.
        TestApp.waitFor(() -> !map.pub_icons.isEmpty());
        Marker free = map.pub_icons.get(0);
        // a free ride without a place comes first in the list; it has no marker
        DataService.pub_svr_list = new JSONArray().put(new JSONObject().put("ID", 9).put("Fromlat", JSONObject.NULL).put("Status", -5))
                .put(DataService.pub_svr_list.get(0));
        // Marker keeps its click listener in a private field. Reflection fetches it so the test
        // can call it as a tap on the map would.
        Field listener = Marker.class.getDeclaredField("mOnMarkerClickListener");
        listener.setAccessible(true);
        ((Marker.OnMarkerClickListener) listener.get(free)).onMarkerClick(free, map.mapView);
        TestApp.waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent asked = shadowOf(map).getNextStartedActivityForResult().intent;
        ServiceShowActivity show = TestApp.follow(map, ServiceShowActivity.class).get();
        // btns shows because the screen was opened to reserve the ride.
        assertEquals(View.VISIBLE, show.findViewById(R.id.btns).getVisibility());
        show.findViewById(R.id.OKB).performClick();
        shadowOf(map).receiveResult(asked, shadowOf(show).getResultCode(), null);
        // Reserving assigns ride 2 to driver 7 and marks it Reserved.
        TestApp.waitFor(() -> server.ride(2).optInt("DriverID") == 7);
        assertTrue(server.ride(2).getBoolean("Reserved"));
    }

    @Test
    public void aSharedRideFromTheCentreIsTaken() throws Exception {
        map = TestApp.working().get();
        MapStatesTest.goReady(map);
        TestApp.startedService(map);
        server.addRide(new JSONObject().put("Name", "سمیرا").put("FromAddress", "میدان شهدا").put("Fromlat", 36.29).put("Fromlng", 59.60).put("BPrice", 90000));
        // 5 is the ID the test expects the added ride to get on the server.
        int shared = 5;
        server.share(7, shared);
        TestApp.waitFor(() -> TestApp.alertText().contains("اشتراکی"));
        TestApp.answer(BUTTON_POSITIVE);
        ServiceShowActivity show = TestApp.follow(map, ServiceShowActivity.class).get();
        show.findViewById(R.id.OKB).performClick();
        // Taking the shared ride stores its ID in publicServiceID.
        assertEquals(shared, DataService.publicServiceID);
    }

    @Test
    public void theRideScreenPagesThePublicRidesAndOpensSupport() throws Exception {
        map = TestApp.working().get();
        // as the message receiver keeps them: stamped with the time they came
        // the first without an address, done with no distance, and with a second destination
        DataService.pSvrList.add(server.view(server.ride(1)).put("FromAddress", JSONObject.NULL).put("Status", 5)
                .put("To2lat", 36.33).put("To2lng", 59.62).put("tm", System.currentTimeMillis()));
        DataService.pSvrList.add(server.view(server.ride(2)).put("Tolat", 0).put("tm", System.currentTimeMillis()));
        DataService.pSvrList.add(server.view(server.ride(3)).put("tm", System.currentTimeMillis()));
        // needok and isPublic make the screen page through DataService.pSvrList, starting from
        // entry 0.
        org.robolectric.android.controller.ActivityController<ServiceShowActivity> screen = org.robolectric.Robolectric.buildActivity(ServiceShowActivity.class,
                new Intent(map, ServiceShowActivity.class).putExtra("svr", DataService.pSvrList.get(0).toString()).putExtra("needok", true).putExtra("isPublic", true)).setup();
        ServiceShowActivity show = screen.get();
        assertTrue(TestApp.<TextView>view(show, R.id.nameT).getText().toString().contains("مریم کریمی"));
        // The first entry has no address, so addressT is hidden.
        assertEquals(View.GONE, show.findViewById(R.id.addressT).getVisibility());
        // goRight shows because there is a later entry.
        assertEquals(View.VISIBLE, show.findViewById(R.id.goRight).getVisibility());
        show.findViewById(R.id.goRight).performClick();
        assertTrue(TestApp.<TextView>view(show, R.id.nameT).getText().toString().contains("حسن نوری"));
        assertEquals(View.VISIBLE, show.findViewById(R.id.addressT).getVisibility());
        assertEquals(View.VISIBLE, show.findViewById(R.id.kmT).getVisibility());
        // The second entry has Tolat 0 and no second destination, so both destination markers are
        // made fully transparent.
        assertEquals(0, show.DestMarkerOSM.getAlpha(), 0);
        assertEquals(0, show.Dest2MarkerOSM.getAlpha(), 0);
        assertEquals(View.VISIBLE, show.findViewById(R.id.goLeft).getVisibility());
        show.findViewById(R.id.supportB).performClick();
        // Support is opened for the ride on screen, ID 2.
        assertEquals(2, TestApp.follow(show, NewSupportActivity.class).getIntent().getIntExtra("SvrID", 0));
        // back on the screen, the list loses its first ride: the shown one is now the first
        screen.pause().stop().restart().resume();
        // Entry 0 is removed after resume, so the shown ride 2 becomes the first. goLeft hides and
        // goRight stays for ride 3.
        DataService.pSvrList.remove(0);
        TestApp.waitFor(() -> show.findViewById(R.id.goLeft).getVisibility() == View.GONE && show.findViewById(R.id.goRight).getVisibility() == View.VISIBLE);
        show.findViewById(R.id.OKB).performClick();
        // OK takes the ride on screen, ID 2, not the first one opened.
        assertEquals(2, DataService.publicServiceID);
    }

    @Test
    public void freeRidesAreListedAndReserved() throws Exception {
        map = TestApp.working().get();
        // The screen is built directly and expects one free ride from the server.
        ReserveReportActivity report = org.robolectric.Robolectric.buildActivity(ReserveReportActivity.class).setup().get();
        ListView rows = report.findViewById(R.id.list);
        TestApp.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        TextView address = rows.getAdapter().getView(0, null, rows).findViewById(R.id.addressT);
        // The row joins origin and destination, each indented, with a blank line between them.
        assertEquals("    از : خیابان امام رضا ۲۰\n\n    به : فرودگاه", address.getText().toString());
        shadowOf(rows).performItemClick(0);
        Intent asked = shadowOf(report).getNextStartedActivityForResult().intent;
        // RESULT_OK is handed back as if the detail screen had been confirmed, and the ride is
        // then reserved for driver 7.
        shadowOf(report).receiveResult(asked, android.app.Activity.RESULT_OK, null);
        TestApp.waitFor(() -> server.ride(2).optInt("DriverID") == 7);
    }

    @Test
    public void theBoardingIsRefusedFarFromThePickup() throws Exception {
        server.settings.put("fromDistance", 300);
        atPickup();
        // The pickup latitude is 36.3, so 36.32 is about 0.02 × 111 km ≈ 2.2 km away, well past
        // the 300 m allowed.
        DataService.lat = 36.32;
        map.findViewById(R.id.bottonB1).performClick();
        assertTrue(TestApp.alertText().contains("فاصله"));
        // The refusal leaves the map in state 3 and the server's State at 1.
        assertEquals(3, DataService.pageStatus);
        assertEquals(1, server.ride(1).getInt("State"));
    }

    @Test
    public void theCallRecordingIsPlayedWhenTheServerHasIt() throws Exception {
        // no greeting voice: the recording is the first sound the map plays
        server.settings.put("PlayCall", true).put("voiceA", "");
        atPickup();
        // The server has no recording yet, so the first tap shows a toast.
        map.findViewById(R.id.play).performClick();
        TestApp.waitFor(() -> "فایل مکالمه موجود نیست".equals(ShadowToast.getTextOfLatestToast()));
        // Once the file exists on the server, a tap plays it on map.mediaPlayer.
        server.putFile("/mc/uploads/1.mp3", new byte[]{1, 2, 3});
        map.findViewById(R.id.play).performClick();
        TestApp.waitFor(() -> map.mediaPlayer != null && map.mediaPlayer.isPlaying());
        // once it has played, a voice from the centre plays on the same player
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(map.mediaPlayer.isPlaying());
        // A message carrying msgfile sets DataService.msgfile and plays on the same player.
        server.message(7, "{\"msgfile\":\"def/a1\"}");
        TestApp.waitFor(() -> "def/a1".equals(DataService.msgfile) && map.mediaPlayer.isPlaying());
    }

    @Test
    public void aStopIsTimedAndTheFareListFromTheMenuIsOnlyRead() throws Exception {
        aboard();
        // bottonB2 toggles a stop, and its label changes between the stop and move texts.
        map.findViewById(R.id.bottonB2).performClick();
        assertEquals("حرکت", TestApp.<TextView>view(map, R.id.bottonB2).getText().toString());
        // stoptime is set to 120 s ago, so ending the stop adds at least 120 to stopmin.
        DataService.settings.edit().putLong("stoptime", System.currentTimeMillis() / 1000 - 120).commit();
        map.findViewById(R.id.bottonB2).performClick();
        assertEquals("توقف", TestApp.<TextView>view(map, R.id.bottonB2).getText().toString());
        assertTrue(DataService.settings.getLong("stopmin", 0) >= 120);

        // Opened from the menu, the fare list is read-only: a click neither closes it nor sets
        // DestID.
        map.findViewById(R.id.menu71Lay).performClick();
        DestListActivity fares = TestApp.follow(map, DestListActivity.class).get();
        ListView list = fares.findViewById(R.id.list);
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        shadowOf(list).performItemClick(1);
        assertFalse(fares.isFinishing());
        assertEquals(0, server.ride(1).optInt("DestID"));
    }

    @Test
    public void withoutABasePriceTheOwnFareIsSavedFirst() throws Exception {
        // With CALC_OWN_ZERO set and a zero BPrice, endB first offers to save the final price.
        server.settings.put("CALC_OWN_ZERO", true).put("calcreal", false);
        server.ride(1).put("BPrice", 0);
        aboard();
        map.findViewById(R.id.bottonB1).performClick();
        EndSvrActivity end = TestApp.follow(map, EndSvrActivity.class).get();
        assertEquals("ذخیره مبلغ نهایی", TestApp.<TextView>view(end, R.id.endB).getText().toString());
        TestApp.<TextView>view(end, R.id.priceE).setText("95000");
        end.findViewById(R.id.endB).performClick();
        // After saving, endB turns to the regPrice text, and the server holds FinalPrice 95000.
        TestApp.waitFor(() -> end.getString(R.string.regPrice).contentEquals(TestApp.<TextView>view(end, R.id.endB).getText()));
        assertEquals(95000, server.ride(1).getDouble("FinalPrice"), 0);
    }
}
