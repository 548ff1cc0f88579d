/*
 * Drives the account screens reached from the map menu against a server whose data the tests read
 * and change, mostly for driver 7. Each test starts from the map activity that setUp opens,
 * follows the activity a menu row starts, and waits for lists or alerts filled by background
 * requests. The balance, top-up, withdrawal and emergency tests check the input checks made before
 * a request, the alert after it and the money shown. The report tests also check that list rows
 * hide and show fields correctly when a row view is reused.
 */
package com.melrevio.mac30driver;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class AccountTest extends AppTest {
    MapActivity map;

    @Before
    public void setUp() {
        // JUnit runs AppTest's @Before first, so the server is already running when the map screen
        // is built.
        map = TestApp.working().get();
    }

    private <T extends android.app.Activity> T open(int menuRow, Class<T> type) {
        // The click starts the target activity, and TestApp.follow gives back that started
        // activity typed as the caller asks.
        map.findViewById(menuRow).performClick();
        return TestApp.follow(map, type).get();
    }

    private static void rows(ListView list, int count) {
        // Lists fill from a background reply, so the count is polled rather than read once;
        // waiting for an exact count also rules out a list that is still loading.
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
    }

    @Test
    public void balanceShowsTheHistoryByStatus() throws Exception {
        // a refused payment with no previous debt on record
        synchronized (server) {
            server.payments.add(new JSONObject().put("DriverID", 7).put("PayPrice", 50000).put("Status", 30).put("Date", "2026/12/01")
                    .put("Time", "09:30").put("Ref", "").put("Typ", 1).put("PrvDebt", JSONObject.NULL));
        }
        BalanceActivity balance = open(R.id.menu1Lay, BalanceActivity.class);
        ListView list = balance.findViewById(R.id.list);
        // The list shows two rows at first; the first toggle of onlySucT leaves one and relabels
        // the toggle, and the second shows three.
        rows(list, 2);
        assertEquals("موجودی شما : 338,000 ريال", TestApp.<TextView>view(balance, R.id.balanceT).getText().toString());
        balance.findViewById(R.id.onlySucT).performClick();
        rows(list, 1);
        assertEquals("فقط پرداخت ها", TestApp.<TextView>view(balance, R.id.onlySucT).getText().toString());
        balance.findViewById(R.id.onlySucT).performClick();
        rows(list, 3);
        // Binding all three rows of the last state checks that none of them, the refused payment
        // with a null PrvDebt included, throws while rendering.
        for (int i = 0; i < 3; i++) list.getAdapter().getView(i, null, list);
    }

    /** The payment page as the web view shows it, handed to the page's script interface on the web view's own thread. */
    private void pageFinished(PayActivity pay) throws Exception {
        String url = pay.getIntent().getStringExtra("url");
        String html;
        // The page is fetched from the intent's url extra, the same address the web view loads.
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Object viewer = shadowOf((WebView) pay.findViewById(R.id.webView1)).getJavascriptInterface("HtmlViewer");
        // The method is looked up by name on the registered object and made accessible, so it can
        // be called whatever its declared visibility.
        Method show = viewer.getClass().getDeclaredMethod("showHTML", String.class);
        show.setAccessible(true);
        // The call runs on its own thread and join waits for it, so the page is handed over off
        // the test thread and fully handled before the test goes on.
        Thread web = new Thread(() -> {
            try {
                show.invoke(viewer, html);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        web.start();
        web.join();
    }

    @Test
    public void aTopUpIsPaidOnlyWhenTheBankSaysSo() throws Exception {
        BalanceActivity balance = open(R.id.menu1Lay, BalanceActivity.class);
        rows(balance.findViewById(R.id.list), 2);
        balance.findViewById(R.id.bottonB3).performClick();
        TestApp.<TextView>view(balance, R.id.priceE).setText("5000");
        // 5000 is refused with an alert and no payment page opens; 100000 below goes through to
        // PayActivity.
        balance.findViewById(R.id.bottonB2).performClick();
        assertTrue(TestApp.alertText().contains("حداقل"));

        TestApp.<TextView>view(balance, R.id.priceE).setText("100000");
        balance.findViewById(R.id.bottonB2).performClick();
        PayActivity pay = TestApp.follow(balance, PayActivity.class).get();
        pageFinished(pay);
        // The first load ends in the failure alert because the server has not yet marked the
        // payment paid.
        TestApp.waitFor(() -> TestApp.alertText().contains("ناموفق"));

        // After driver 7's payment is marked paid, the same intent loaded again gives the success
        // alert, and answering its positive button finishes the pay screen.
        server.setPaid(7);
        PayActivity again = Robolectric.buildActivity(PayActivity.class, pay.getIntent()).setup().get();
        pageFinished(again);
        TestApp.waitFor(() -> TestApp.alertText().contains("موفقيت"));
        TestApp.answer(BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
        // the gateway's amount is in rials, as the app counts: booked whole
        balance.onResume();
        // onResume reloads the balance, which goes from 338,000 up by the whole 100000 entered to
        // 438,000.
        TestApp.waitFor(() -> "موجودی شما : 438,000 ريال".equals(TestApp.<TextView>view(balance, R.id.balanceT).getText().toString()));
    }

    @Test
    public void aWithdrawalIsCheckedThenRecorded() throws Exception {
        BalanceActivity balance = open(R.id.menu1Lay, BalanceActivity.class);
        rows(balance.findViewById(R.id.list), 2);
        balance.findViewById(R.id.payableB).performClick();
        // The amount is checked before the card: 10000 is refused as too low and 900000 as too
        // high. A 10-digit card is then refused and a 16-digit one passes, the confirm dialog is
        // answered, and the card is kept as lastCard.
        TestApp.<TextView>view(balance, R.id.payablepriceE).setText("10000");
        balance.payableStartClick(null);
        assertTrue(TestApp.alertText().contains("حداقل"));
        TestApp.<TextView>view(balance, R.id.payablepriceE).setText("900000");
        balance.payableStartClick(null);
        assertTrue(TestApp.alertText().contains("حداکثر"));
        TestApp.<TextView>view(balance, R.id.payablepriceE).setText("100000");
        TestApp.<TextView>view(balance, R.id.payableCardE).setText("6037991234");
        balance.payableStartClick(null);
        assertTrue(TestApp.alertText().contains("کارت"));
        TestApp.<TextView>view(balance, R.id.payableCardE).setText("6037991234567890");
        balance.payableStartClick(null);
        TestApp.answer(BUTTON_POSITIVE);
        TestApp.waitFor(() -> TestApp.alertText().contains("برداشت با موفقیت"));
        assertEquals("6037991234567890", DataService.settings.getString("lastCard", ""));
    }

    @Test
    public void emergencyCreditIsGivenOnceEveryEmergencyDays() throws Exception {
        BalanceActivity balance = open(R.id.menu1Lay, BalanceActivity.class);
        balance.findViewById(R.id.emergencyB).performClick();
        // The first request grants the credit, and a second one on the same day is refused.
        TestApp.waitFor(() -> TestApp.alertText().contains("ثبت و اعمال"));
        balance.findViewById(R.id.emergencyB).performClick();
        TestApp.waitFor(() -> TestApp.alertText().contains("قبلا"));
        // emergency_day (3) days later it is given again
        String threeDaysAgo = LocalDate.now().minusDays(3).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        synchronized (server) {
            // Typ 17 picks out the emergency records, and backdating them stands for the three
            // days passing.
            for (JSONObject p : server.payments) if (p.optInt("Typ") == 17) p.put("Date", threeDaysAgo);
        }
        balance.findViewById(R.id.emergencyB).performClick();
        TestApp.waitFor(() -> TestApp.alertText().contains("ثبت و اعمال"));
    }

    @Test
    public void incomeGiftsAndViolationsAreReported() {
        IncomeActivity income = open(R.id.menu12Lay, IncomeActivity.class);
        // Waiting on the day total also waits for the report to load; the day's commission checked
        // next is one tenth of it, 12,000 of 120,000.
        TestApp.waitFor(() -> "120,000".equals(TestApp.<TextView>view(income, R.id.dayPriceT).getText().toString()));
        assertEquals("12,000", TestApp.<TextView>view(income, R.id.dayCPriceT).getText().toString());
        // the money of the day's charge gift; the other gift lowers the commission
        assertEquals("20,000", TestApp.<TextView>view(income, R.id.monthCGiftT).getText().toString());
        GiftsReportActivity gifts = open(R.id.menu33Lay, GiftsReportActivity.class);
        rows(gifts.findViewById(R.id.list), 2);
        ViolationReportActivity violations = open(R.id.menu705Lay, ViolationReportActivity.class);
        ListView list = violations.findViewById(R.id.list);
        rows(list, 2);
        // a row hidden for a report without a result, used again for a reviewed one
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.lines).getVisibility());
        // Passing row as convertView reuses the view that was hidden for position 0, so position 1
        // must make lines visible again.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, row, list).findViewById(R.id.lines).getVisibility());
    }

    @Test
    public void rideReportsByKindAndADoneRideOpens() throws Exception {
        // A ride for driver 7 in state 3 is added before the report loads.
        server.addRide(new JSONObject().put("Name", "امید")).put("State", 3).put("DriverID", 7);
        ServiceReportActivity report = open(R.id.menu2Lay, ServiceReportActivity.class);
        ListView list = report.findViewById(R.id.list);
        rows(list, 2);
        // a done ride with no reason shows where it went, also in a row hidden for one with no address
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.addressT).getVisibility());
        row = list.getAdapter().getView(0, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.addressT).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.addressT)).getText().toString().contains("به : حرم"));
        // Clicking the first row opens the ride's detail screen for that ride.
        shadowOf(list).performItemClick(0);
        ServiceShowActivity show = TestApp.follow(report, ServiceShowActivity.class).get();
        assertTrue(TestApp.<TextView>view(show, R.id.nameT).getText().toString().contains("زهرا موسوی"));
        // Choosing the cancelled kind reloads the list with one ride, whose row still shows a fare
        // of 0 and today's date.
        report.findViewById(R.id.typL).performClick();
        TestApp.choose("سرویس های لغو (کنسل) شده");
        TestApp.waitFor(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0).toString().contains("کاوه"));
        // a cancelled ride has no fare, yet its row shows one and its date
        assertEquals("0", rowText(list, R.id.priceT));
        assertTrue(rowText(list, R.id.dateT).contains(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))));
        // a kind with no rides clears the list of the kind before
        report.findViewById(R.id.typL).performClick();
        TestApp.choose("سرویس های رد شد");
        TestApp.waitFor(() -> TestApp.alertText().contains("برای نمايش وجود ندارد"));
        // The empty kind ends in an alert, and the list is hidden, not left showing the cancelled
        // ride.
        assertEquals(View.GONE, list.getVisibility());
    }

    private static String rowText(ListView list, int id) {
        // Row 0 is bound into a fresh view each time, so no text from another bind carries over.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void aSupportRequestIsSentAndListed() {
        SupportReportActivity support = open(R.id.menu35Lay, SupportReportActivity.class);
        ListView list = support.findViewById(R.id.list);
        rows(list, 1);
        support.findViewById(R.id.newSupportb).performClick();
        NewSupportActivity request = TestApp.follow(support, NewSupportActivity.class).get();
        // Sending with the field empty is refused with an alert before any request is made.
        request.findViewById(R.id.sendB).performClick();
        assertTrue(TestApp.alertText().contains("متن درخواست"));
        TestApp.<TextView>view(request, R.id.desE).setText("کرایه دیروز دو بار کم شده است");
        request.findViewById(R.id.sendB).performClick();
        TestApp.waitFor(request::isFinishing);
        // onResume reloads the list, which then holds the new request as a second row.
        support.onResume();
        rows(list, 2);
        // a row hidden for the new request with no reply, used again for the answered one
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.line).getVisibility());
        row = list.getAdapter().getView(0, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.line).getVisibility());
        assertEquals("نتیجه بررسی: بررسی و اصلاح شد", ((TextView) row.findViewById(R.id.resT)).getText().toString());
    }

    @Test
    public void settingsAreSavedAndReadBack() {
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity setting = screen.get();
        ((CheckBox) setting.findViewById(R.id.ttsNoMsg)).setChecked(true);
        ((CheckBox) setting.findViewById(R.id.chatSound)).setChecked(false);
        ((Spinner) setting.findViewById(R.id.maptypeC)).setSelection(0);
        // The settings must be saved by the time pause and stop return; the asserts read
        // DataService and its settings store directly.
        screen.pause().stop();
        assertTrue(DataService.ttsNoMsg);
        assertEquals("ONLINE", DataService.settings.getString("maptype", ""));
        // A second screen built from scratch must show the saved values.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.ttsNoMsg)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.chatSound)).isChecked());
        assertEquals(0, ((Spinner) again.findViewById(R.id.maptypeC)).getSelectedItemPosition());
        // The update button must open the app's download address on the same server the tests use.
        again.findViewById(R.id.updateB).performClick();
        Intent update = shadowOf(again).getNextStartedActivity();
        assertEquals("http://" + server.address() + "/mc/download/appDriver.apk", update.getDataString());
    }

    @Test
    public void aNewPasswordIsCheckedAndUsedFromThenOn() throws Exception {
        map.findViewById(R.id.menu6Lay).performClick();
        SettingActivity setting = TestApp.follow(map, SettingActivity.class).get();
        setting.findViewById(R.id.passwordchangeB).performClick();
        PasswordActivity password = TestApp.follow(setting, PasswordActivity.class).get();
        TestApp.<TextView>view(password, R.id.prvPassE).setText(TestApp.PASSWORD);
        TestApp.<TextView>view(password, R.id.newPassE).setText("Sabz+gol7");
        TestApp.<TextView>view(password, R.id.irrPassE).setText("Sabz+gol8");
        // Unequal new and repeated passwords are refused with an alert; equal ones are sent, and
        // the screen closes.
        password.findViewById(R.id.msgB).performClick();
        assertTrue(TestApp.alertText().contains("یکسان"));
        TestApp.<TextView>view(password, R.id.irrPassE).setText("Sabz+gol7");
        password.findViewById(R.id.msgB).performClick();
        TestApp.waitFor(password::isFinishing);
        // The server now holds the new password for driver 7, and the income request below must
        // still be accepted.
        assertEquals("Sabz+gol7", server.driver(7).getString("password"));
        // the next call is accepted with the new password
        IncomeActivity income = open(R.id.menu12Lay, IncomeActivity.class);
        TestApp.waitFor(() -> "120,000".equals(TestApp.<TextView>view(income, R.id.dayPriceT).getText().toString()));
    }

    @Test
    public void aboutHelpAndTheOperatorAreReachedFromTheMenu() {
        // The About screen opens from its menu row, the help row opens a web address, and the
        // operator row starts an ACTION_CALL intent.
        open(R.id.menu7Lay, About.class);
        map.findViewById(R.id.helpURLLay).performClick();
        assertEquals("http://127.0.0.1/help", shadowOf(map).getNextStartedActivity().getDataString());
        map.findViewById(R.id.callOPLay).performClick();
        Intent call = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02155550000", call.getDataString());
    }
}
