/*
 * Finishes an active service: it works out the distance, the elapsed time and a tariff price,
 * shows a summary, lets the user adjust the final price and extras, checks the entry, and posts
 * the result to the server. onCreate runs init, then calcData, which calls setText and setPayable.
 * It then starts getPaymentTask, which can set DataService.Payment and run calcData again. While
 * the screen is resumed, a 500 ms timer re-renders the text whenever Payment differs from the
 * value last shown. endBClick and endCuBClick apply the same kinds of checks and then call
 * endSvrTask with payType 0 or 1. All shared state lives in static DataService fields, which the
 * success path clears.
 */
package com.melrevio.mac30driver;

import android.app.KeyguardManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no service data of its own: it reads and writes the static DataService fields, which other
 * screens see too, so any field cleared here is cleared for the whole app.
 */
public class EndSvrActivity extends AppCompatActivity {
    TextView placesDes, msgPayT;
    Button payDueB;
    EditText priceE, desE, geterNameE, geterMobileE;
    AlertDialog progDialog;
    /**
     * True only between onResume and onPause. endSvrTask uses it to choose between a dialog, which
     * needs a visible screen, and a Toast followed by finish.
     */
    boolean isInside = false;
    /**
     * servicePrice is BPrice plus SPrice from the service JSON. calculatedPrice is the tariff
     * result from calcData, and km is the distance that result was based on; endSvrTask also sends
     * km.
     */
    double servicePrice = 0, calculatedPrice = 0, km;
    /**
     * Despite the name, this holds elapsed seconds since DataService.startTime. Every consumer
     * divides it by 60 or formats it through GetTimeString.
     */
    long min;
    /**
     * savePriceMode is set by setText when the service has no price and CALC_OWN_ZERO is on. It
     * makes endB save a price through savePriceTask instead of ending the service. dueBIsVisible
     * mirrors the visibility that init gives the due button.
     */
    boolean savePriceMode, dueBIsVisible;
    /**
     * The Payment value that setText last rendered. The timer compares against it so it redraws
     * only when Payment changes.
     */
    double shownPayment = 0;
    /**
     * A per-screen counter sent as "no" with every endsvr post, so each attempt carries a new
     * number.
     */
    int post_no = 0;
    public ListView list;
    Button serviceM;

    /**
     * Created during field initialisation on the main thread, so it posts the timer to the UI
     * looper and setText can touch views.
     */
    Handler timerHandler = new Handler();

    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (DataService.Payment != shownPayment)
                setText();
            // Reposts itself every 500 ms until onPause removes the callback. Without the removal
            // it would keep running after the screen is hidden.
            timerHandler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the window shows over the lock screen from the first
        // frame.
        allowOnLockScreen();
        setContentView(R.layout.activity_endsvr);
        init();
        calcData();
        // Starts after calcData so the screen renders at once with the cached Payment. The server
        // value arrives later and triggers calcData again only if it differs.
        getPaymentTask(DataService.SID);
    }

    /**
     * Recomputes km, servicePrice, min and calculatedPrice from DataService state and then redraws
     * through setText. Any exception (a JSON error, a bad stored coordinate, an array index out of
     * range) is logged and leaves the fields as far as they got.
     */
    public void calcData() {
        calculatedPrice = 0;

        try {
            // Uses the accumulated SKM unless directCalc is on and both the stored start latitude
            // and the current latitude are positive. Only then is the straight-line distance from
            // start to current position used.
            if (!DataService.directCalc || !(Double.parseDouble(DataService.settings.getString("startLat", "0")) > 0 && DataService.lat > 0)) {
                // Truncates to two decimals. With SKM 12345 the result is floor(1234.5) = 1234,
                // then 12.34.
                km = Math.floor((DataService.SKM / 10.0)) / 100.0;
            } else {
                Location startLoc = new Location("gps");
                startLoc.setLatitude(Double.parseDouble(DataService.settings.getString("startLat", "0")));
                startLoc.setLongitude(Double.parseDouble(DataService.settings.getString("startLng", "0")));
                Location endLoc = new Location("gps");
                endLoc.setLatitude(DataService.lat);
                endLoc.setLongitude(DataService.lng);

                // Location.distanceTo gives metres, so the same floor(/10)/100 step turns it into
                // km with two decimals.
                km = Math.floor(startLoc.distanceTo(endLoc) / 10.0F) / 100.0;
            }

            servicePrice = 0;
            if (!DataService.service.isNull("BPrice"))
                servicePrice = DataService.service.getDouble("BPrice");
            if (!DataService.service.isNull("SPrice"))
                servicePrice += DataService.service.getDouble("SPrice");

            // The start time stored under "svrmin" wins over the in-memory value, so the duration
            // survives a restart of the process.
            DataService.startTime = DataService.settings.getLong("svrmin", DataService.startTime);
            // Seconds since start. With now at 1000 s and start at 400 s, min is 600.
            min = (int) Math.floor((System.currentTimeMillis() / 1000.0)) - DataService.startTime;

            // The rounding step. It is ten times larger when isrial is set, which matches
            // round_value.
            int inc = DataService.roundcnt;

            if (DataService.isrial) {
                inc *= 10;
            }
            double origPrice = 0.0;
            // Tariff pricing runs only when calcreal is on, or when the service has no price and
            // onZeroAddCalPrice is on. setText and the price checks use the same condition.
            if (DataService.calcreal || (servicePrice == 0 && DataService.onZeroAddCalPrice)) {
                int typIndex = 0;
                // Maps carType to its index in the parallel tariff arrays. If no id matches, index
                // 0 is used.
                for (int i = 0; i < DataService.carTypIds.length; i++) {
                    if (DataService.carType == DataService.carTypIds[i]) {
                        typIndex = i;
                        break;
                    }
                }
                double calculatedKmPrice = DataService.carTypKmPrice[typIndex];

                // A tariff string longer than 3 characters takes priority: ownPrice first, then
                // totalPrice. Only when both are short does the start/min-km/per-km formula apply.
                if (DataService.ownPrice[typIndex].length() > 3) {
                    calculatedPrice = calcOwnPrice(km, min, DataService.ownPrice[typIndex], typIndex);
                } else if (DataService.totalPrice[typIndex].length() > 3) {
                    calculatedPrice = calcTotalPrice(km, DataService.totalPrice[typIndex], typIndex);
                } else {
                    // Once km reaches the extra-km threshold, every km beyond minKM is billed at
                    // the extra rate, not just the km past the threshold.
                    if (km >= DataService.carTypExtraKM[typIndex])
                        calculatedKmPrice = DataService.carTypExtraKMPrice[typIndex];

                    // Example: start 10000, minKM 2, km 5, rate 3000, min 600 s and minute price
                    // 1200 give 10000 + 3*3000 + 600*1200/60 = 31000. At or below minKM only the
                    // start price and the time part apply.
                    if (km - DataService.carTypMinKM[typIndex] > 0)
                        calculatedPrice = DataService.carTypStartPrice[typIndex] + (km - DataService.carTypMinKM[typIndex]) * calculatedKmPrice + min * DataService.carTypMinPrice[typIndex] / 60.0;
                    else
                        calculatedPrice = DataService.carTypStartPrice[typIndex] + min * DataService.carTypMinPrice[typIndex] / 60.0;
                }
                // For a return trip the price is halved and then raised by BackInc percent of the
                // halved value. 40000 becomes 20000, then 26000 with 30%.
                if (!DataService.service.isNull("Willback") && DataService.service.getInt("Willback") == 1) {
                    calculatedPrice /= 2.0;
                    calculatedPrice += DataService.carTypBackInc[typIndex] / 100.0 * calculatedPrice;
                }

                // Keeps the pre-night price so the night increase is applied to it exactly once.
                origPrice = calculatedPrice;

                if (DataService.carTypNightInc[typIndex] > 0) {
                    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    // The night window may wrap midnight. With start 22 and end 6, hour 23 and
                    // hour 3 match but hour 12 does not. This branch also rounds to inc right
                    // away.
                    if (hour >= DataService.carTypNightStart[typIndex] || hour < DataService.carTypNightEnd[typIndex])
                        calculatedPrice = Math.round(origPrice * (1 + (DataService.carTypNightInc[typIndex] / 100.0)) / inc) * inc;
                }

                // The stopped time under "stopmin" is stored in seconds, so dividing by 60 bills
                // stopMinPrice per minute of stopping.
                if (DataService.stopMinPrice[typIndex] > 0)
                    calculatedPrice += DataService.settings.getLong("stopmin", 0) / 60.0 * DataService.stopMinPrice[typIndex];

            } else {
                calculatedPrice = 0;
            }


            // Applied in both branches. A zero price stays zero, because Math.round(0) is 0.
            calculatedPrice = round_value(calculatedPrice);
            setText();
        } catch (Exception e) {
            Log.e("error", Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Rounds to the nearest inc and can then snap the digit just above inc to 0 or 5. calcData and
     * serviceMClick both use it.
     */
    private double round_value(double calculatedPrice) {
        int inc = DataService.roundcnt;
        if (DataService.isrial) {
            inc *= 10;
        }

        // With inc 1000, 12345 becomes Math.round(12.345) * 1000 = 12000.
        calculatedPrice = Math.round(calculatedPrice / inc) * inc;
        if (DataService.roundto500) {
            String origPriceStr = String.valueOf((int) calculatedPrice);
            // Picks the digit at inc's place. With inc 100 and 12700, rounderPos is 5 - 3 = 2,
            // which points at '7'. The guard needs inc to have at least 3 digits and the price to
            // have more digits than inc.
            int rounderPos = origPriceStr.length() - String.valueOf(inc).length();
            if (rounderPos < origPriceStr.length() - 2 && rounderPos > 0) {
                String newPrice;
                // 7 to 9 carries into the next digit: 12700 becomes "13" + "0" + "00" = 13000. 0
                // to 2 becomes 0, and 3 to 6 becomes 5, so 12400 becomes 12500.
                if (Character.getNumericValue(origPriceStr.charAt(rounderPos)) >= 7) {
                    newPrice = String.valueOf(Integer.parseInt(origPriceStr.substring(0, rounderPos)) + 1) + "0" + origPriceStr.substring(rounderPos + 1);
                } else if (Character.getNumericValue(origPriceStr.charAt(rounderPos)) <= 2) {
                    newPrice = origPriceStr.substring(0, rounderPos) + "0" + origPriceStr.substring(rounderPos + 1);
                } else {
                    newPrice = origPriceStr.substring(0, rounderPos) + "5" + origPriceStr.substring(rounderPos + 1);
                }
                calculatedPrice = Integer.parseInt(newPrice);
            }
        }

        return calculatedPrice;
    }

    private void allowOnLockScreen() {
        // API 27 and later use the Activity methods. Older versions fall back to the window flags,
        // which are deprecated there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    public void serviceMClick(View view) {
        // Each menu item id is its index, and the listener uses that index in the parallel
        // serviceListName, serviceListIsPersent and serviceListPrice arrays.
        PopupMenu popup = new PopupMenu(this, serviceM);

        for (int i = 0; i < DataService.serviceListName.length; i++) {
            popup.getMenu().add(0, i, i, DataService.serviceListName[i]);
        }

        popup.setOnMenuItemClickListener(menuItem -> {
            int id = menuItem.getItemId();
            // newDes holds the extras already stored in the service's Des. A JSON error treats it
            // as empty.
            String newDes = "";
            String des = desE.getText().toString();
            try {
                if (!DataService.service.isNull("Des")) {
                    newDes = DataService.service.getString("Des");
                }
            } catch (JSONException ex) {
                newDes = "";
            }

            // The base is the typed price. If the field is empty, unparsable or 0, servicePrice is
            // used instead.
            double newPrice = 0;
            try {
                newPrice = Double.parseDouble(priceE.getText().toString());
            } catch (Exception ignored) {
            }
            if (newPrice == 0)
                newPrice = servicePrice;

            // An extra already stored in the service cannot be toggled here. Only a Toast is shown
            // and the fields stay unchanged.
            if (newDes.contains(DataService.serviceListName[id])) {
                Toast.makeText(EndSvrActivity.this, "این مورد قبلا در مرکز به سرویس اضافه شده است", Toast.LENGTH_LONG).show();
                return true;
            } else {
                // Toggles by substring. If the name is in the description it is removed and its
                // price is taken off; otherwise it is appended and its price is added.
                if (des.contains(DataService.serviceListName[id])) { //حذف
                    des = des.replace(DataService.serviceListName[id], "");
                    if (DataService.serviceListIsPersent[id]) //درصد دار
                        newPrice = Math.round(newPrice / (1 + (DataService.serviceListPrice[id] / 100.0)) / 100) * 100;
                    else //ثابت
                        newPrice -= DataService.serviceListPrice[id];

                    // Keeps a fixed-price removal from going below zero.
                    if (newPrice < 0)
                        newPrice = 0;
                } else { //افزودن
                    des += " " + DataService.serviceListName[id];
                    if (DataService.serviceListIsPersent[id]) // درصد دار
                        newPrice += Math.round(DataService.serviceListPrice[id] * newPrice / 10_000) * 100;
                    else
                        newPrice += DataService.serviceListPrice[id]; // ثابت
                }

                desE.setText(des);

                // Rounding after the toggle means removing an extra may not restore the exact
                // earlier price.
                newPrice = round_value(newPrice);
                priceE.setText(String.valueOf((int) Math.round(newPrice)));
            }
            return false;
        });

        popup.show();
    }

    /**
     * Builds the HTML summary, refills priceE as the amount still due after Payment, refreshes the
     * discount line and sets the mode of the end button.
     */
    public void setText() {
        String msg;
        // The displayed distance always comes from SKM. In directCalc mode it can differ from the
        // km used for the price.
        msg = "کيلومتر پيموده شده : <b>" + Math.floor((DataService.SKM / 10.0)) / 100.0 + " کيلومتر</b>";
        msg += "<br>مدت زمان سرويس : <b>" + DataService.GetTimeString(String.valueOf(min)) + "</b>";
        if (DataService.settings.getLong("stopmin", 0) > 0)
            msg += "<br>توقف : <b>" + DataService.GetTimeString(String.valueOf(DataService.settings.getLong("stopmin", 0))) + "</b>";
        msg += "<br>مبلغ کرایه سرويس : " + DataService.format.format(Math.round(servicePrice)) + " " + DataService.moneyStr;
        if (DataService.calcreal || (servicePrice == 0 && DataService.onZeroAddCalPrice))
            msg += "<br>مبلغ محاسبه شده : " + DataService.format.format(Math.round(calculatedPrice)) + " " + DataService.moneyStr;

        if (DataService.Payment > 0) {
            msg += "<br>پرداختی آنلاين مسافر : " + DataService.format.format(Math.round(DataService.Payment)) + " " + DataService.moneyStr;

            findViewById(R.id.cuPayment).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.cuPaymentT)).setText("مسافر مبلغ " + DataService.format.format(Math.round(DataService.Payment)) + " " + DataService.moneyStr + " بصورت آنلاین پرداخت کرده است.");
        } else {
            findViewById(R.id.cuPayment).setVisibility(View.GONE);
        }

        msg += "<br><b>مبلغ سرويس با کسر پرداختی : " + " (" + DataService.moneyStr + ")</b>";

        placesDes.setText(Html.fromHtml(msg));

        // Recording the rendered Payment stops the timer from calling this again until Payment
        // changes.
        shownPayment = DataService.Payment;

        if (DataService.calcreal || (servicePrice == 0 && DataService.onZeroAddCalPrice)) {
            // The suggested amount is the price minus Payment. With 50000 calculated and 20000
            // paid, priceE gets 30000. When nothing is left it shows 0 and unlocks both fields,
            // even if init locked them.
            if (Math.round(calculatedPrice - DataService.Payment) <= 0) {
                priceE.setText("0");
                priceE.setEnabled(true);
                desE.setEnabled(true);
            } else {
                priceE.setText(String.valueOf(Math.round(calculatedPrice - DataService.Payment)));
                if (!DataService.calcreal && !DataService.onZeroAddCalPrice) {
                    priceE.setEnabled(true);
                    desE.setEnabled(true);
                }
            }
        } else {
            // Same rule with servicePrice when tariff pricing is off.
            if (Math.round(servicePrice - DataService.Payment) <= 0) {
                priceE.setText("0");
                priceE.setEnabled(true);
                desE.setEnabled(true);
            } else
                priceE.setText(String.valueOf(Math.round(servicePrice - DataService.Payment)));
        }

        // Called only to refresh msgPayT here; its return value is not used.
        setPayable();

        // A service with no price under CALC_OWN_ZERO turns endB into a save-price button.
        // endBClick checks savePriceMode to route the press.
        if (servicePrice == 0 && DataService.CALC_OWN_ZERO) {
            ((Button) findViewById(R.id.endB)).setText("ذخیره مبلغ نهایی");
            savePriceMode = true;
        } else {
            ((Button) findViewById(R.id.endB)).setText(getString(R.string.regPrice));
            savePriceMode = false;
        }
    }

    /**
     * Returns the amount still due after the discount in MoreDes. Without MoreDes it returns the
     * typed price, or 0 if none. On a JSON error it falls back to the typed price.
     */
    public double setPayable() {
        try {
            if (DataService.service.isNull("MoreDes") || DataService.service.getString("MoreDes").trim().isEmpty()) {
                if (!priceE.getText().toString().trim().isEmpty() && !priceE.getText().toString().isEmpty())
                    return Double.parseDouble(priceE.getText().toString());
                return 0;
            }
            String priceS = priceE.getText().toString();
            if (priceS.isEmpty())
                priceS = "0";
            // Payment is added back so a percentage applies to the full fare, then taken off again
            // after the discount.
            double price = Double.parseDouble(priceS) + DataService.Payment;
            String calStr = DataService.service.getString("MoreDes").trim();
            // The last character marks the type: '%' means a percentage. Any other last character
            // means the text before it is subtracted as a fixed amount.
            char typ = calStr.charAt(calStr.length() - 1);
            double cal = Double.parseDouble(calStr.substring(0, calStr.length() - 1));
            // Example: priceE 30000, Payment 20000 and "10%" give 50000 - 5000 - 20000 = 25000.
            if (typ == '%')
                cal = price * cal / 100.0;
            price -= cal;
            price -= DataService.Payment;

            if (price < 0)
                price = 0;

            int round;
            if (!DataService.isrial)
                round = 100;
            else
                round = 1000;

            // Rounds to 100, or to 1000 with isrial. This differs from round_value's roundcnt
            // step.
            price = Math.round(price / round) * round;

            msgPayT.setText("با اعمال کد تخفيف\n" + DataService.format.format(Math.round(price)) + " " + DataService.moneyStr);

            return price;
        } catch (JSONException e) {
            if (!priceE.getText().toString().trim().isEmpty() && !priceE.getText().toString().isEmpty())
                return Double.parseDouble(priceE.getText().toString());
            return 0;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Posts with no delay so a Payment change made while the screen was hidden shows at once.
        timerHandler.postDelayed(timerRunnable, 0);
        isInside = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the timer while hidden. isInside turns false, so endSvrTask replies use Toasts
        // instead of dialogs.
        timerHandler.removeCallbacks(timerRunnable);
        isInside = false;
    }

    /**
     * Checks the minimum duration and the closeness to the destination, validates the price, then
     * confirms and sends payType 0. Any exception that reaches the outer catch, such as an
     * unparsable price, ends the handler with no message.
     */
    public void endBClick(View view) {
        try {
            // Compares the service's "Start" with the current HH:mm through timeToNumber. An end
            // inside svrmintime is refused, and the screen closes when the alert is dismissed. A
            // current time earlier than Start, as after midnight, is not blocked.
            if (DataService.svrmintime > 0) {
                int startTime = DataService.service.getInt("Start");
                String currentTimeStr = new SimpleDateFormat("HH:mm").format(new Date());
                int currentTime = DataService.timeToNumber(currentTimeStr);

                if (currentTime >= startTime && currentTime - startTime <= DataService.svrmintime) {
                    DataService.showAlert(EndSvrActivity.this, "سرویس دهی کوتاه", "مدیریت زمان سرویس دهی را به حداقل " + DataService.svrmintime + " دقیقه محدود کرده است نمی توانید اتمام سرویس را زودتر از این مدت ثبت کنید", getString(R.string.ok), "", 0, new DataService.DialogInterface() {
                        @Override
                        public void onDialogFinished(int result) {
                            finish();
                        }
                    });
                    return;
                }
            }
            try {
                // The "svrgrabmin" setting is compared in seconds against FROMDISTANCEMAXTIME
                // minutes.
                long grabStartTime = DataService.settings.getLong("svrgrabmin", 0);
                // distance checks are skipped once the allowed time since grabbing the service has passed
                if (DataService.destDistance <= 0 || grabStartTime <= 0 || DataService.FROMDISTANCEMAXTIME == 0 || (DataService.FROMDISTANCEMAXTIME * 60) >= (long) Math.floor((System.currentTimeMillis() / 1000.0)) - grabStartTime) {
                    // An outbound trip is checked against the To coordinates. A return trip,
                    // Willback 1, is checked against the From coordinates.
                    if (DataService.service.isNull("Willback") || DataService.service.getInt("Willback") != 1) { // رفت
                        // If a destination is set but there is no GPS fix yet (lat or lng is 0),
                        // the end is refused until a position arrives.
                        if (DataService.destDistance > 0 && (DataService.lat == 0 || DataService.lng == 0) &&
                                !DataService.service.isNull("Tolat") && !DataService.service.isNull("Tolng") &&
                                DataService.service.getDouble("Tolat") > 0 && DataService.service.getDouble("Tolng") > 0) { // وجود مقصد و عدم دریافت جی پی اس و تعیین مقصد
                            DataService.showAlert(EndSvrActivity.this, "موقعیت نامشخص", "دستگاه هنوز موقعیت شما را نیافته است. بعد از موقعیت یابی می توانید اتمام سرویس را ثبت نمایید", "تاييد", "", 0, null);
                            return;
                        } else if (DataService.destDistance > 0 && DataService.lat > 0 && DataService.lng > 0 &&
                                !DataService.service.isNull("Tolat") && !DataService.service.isNull("Tolng") &&
                                DataService.service.getDouble("Tolat") > 0 && DataService.service.getDouble("Tolng") > 0) {
                            // The degree differences are scaled by the two fixed factors, combined
                            // as a right triangle, and multiplied by 1000 before comparison with
                            // destDistance. A latitude difference of 0.001 alone gives 0.1124,
                            // which becomes about 112.4.
                            double dist = Math.sqrt(Math.pow(Math.abs(DataService.lat - DataService.service.getDouble("Tolat")) * 112.3931987, 2) + Math.pow(Math.abs(DataService.lng - DataService.service.getDouble("Tolng")) * 87.4607581, 2));
                            dist = dist * 1000;
                            if (dist > DataService.destDistance) {
                                DataService.showAlert(EndSvrActivity.this, "فاصله زیاد", "فاصله شما از مقصد زیاد است. لطفا در زمان پیاده کردن مسافر، گزینه اتمام سرویس را بزنید.", "تاييد", "", 0, null);
                                return;
                            }
                        }
                    } else { // برگشت
                        if (DataService.destDistance > 0 && (DataService.lat == 0 || DataService.lng == 0) &&
                                !DataService.service.isNull("Fromlat") && !DataService.service.isNull("Fromlng") &&
                                DataService.service.getDouble("Fromlat") > 0 && DataService.service.getDouble("Fromlng") > 0) { // وجود مقصد و عدم دریافت جی پی اس و تعیین مقصد
                            DataService.showAlert(EndSvrActivity.this, "موقعیت نامشخص", "دستگاه هنوز موقعیت شما را نیافته است. بعد از موقعیت یابی می توانید اتمام سرویس را ثبت نمایید", "تاييد", "", 0, null);
                            return;
                        } else if (DataService.destDistance > 0 && DataService.lat > 0 && DataService.lng > 0 &&
                                !DataService.service.isNull("Fromlat") && !DataService.service.isNull("Fromlng") &&
                                DataService.service.getDouble("Fromlat") > 0 && DataService.service.getDouble("Fromlng") > 0) {
                            double dist = Math.sqrt(Math.pow(Math.abs(DataService.lat - DataService.service.getDouble("Fromlat")) * 112.3931987, 2) + Math.pow(Math.abs(DataService.lng - DataService.service.getDouble("Fromlng")) * 87.4607581, 2));
                            dist = dist * 1000;
                            if (dist > DataService.destDistance) {
                                DataService.showAlert(EndSvrActivity.this, "فاصله زیاد", "فاصله شما از مقصد زیاد است. لطفا در زمان پیاده کردن مسافر، گزینه اتمام سرویس را بزنید.", "تاييد", "", 0, null);
                                return;
                            }
                        }
                    }
                }
            } catch (JSONException ignored) {

            }

            // In save-price mode only the price is saved; the service is not ended. The button
            // goes back to normal once savePriceTask reports success.
            if (savePriceMode) {
                savePriceTask(DataService.SID, Double.parseDouble(priceE.getText().toString()));
            } else {
                // An empty price is allowed only with a description.
                if ((priceE.getText().toString().trim().isEmpty() || priceE.getText().toString().isEmpty()) && desE.getText().toString().trim().isEmpty()) {
                    DataService.showAlert(EndSvrActivity.this, "مبلغ نادرست", "مبلغ وارد نشده است. لطفا دلیل را در قسمت توضیح بنويسيد", getString(R.string.ok), "", 0, null);
                    return;
                }

                double finalPrice = priceE.getText().toString().trim().isEmpty() ? 0 : Double.parseDouble(priceE.getText().toString());

                // The minimum counts Payment. With min_svr_price 20000 and 5000 already paid, at
                // least 15000 must be entered.
                if (DataService.min_svr_price > 0 && finalPrice < DataService.min_svr_price - DataService.Payment) {
                    DataService.showAlert(EndSvrActivity.this, "مبلغ کم", "مبلغ وارد شده کمتر از حداقل مبلغ یعنی " + DataService.format.format(DataService.min_svr_price) + " است.", getString(R.string.ok), "", 0, null);
                    return;
                }

                // With nolowerpay the block is absolute. Otherwise the same low-price cases pass
                // once a description is given. Under calcreal a price is low only if it is below
                // both the calculated and the base amount, each net of Payment.
                if (DataService.nolowerpay) {
                    if (DataService.calcreal && finalPrice < (calculatedPrice - DataService.Payment) && finalPrice < (servicePrice - DataService.Payment)) {
                        DataService.showAlert(EndSvrActivity.this, "مبلغ کمتر", "مبلغ وارد شده کمتر از مبلغ محاسبه شده و پايه است.", getString(R.string.ok), "", 0, null);
                        return;
                    } else if (!DataService.calcreal && finalPrice < (servicePrice - DataService.Payment)) {
                        DataService.showAlert(EndSvrActivity.this, "مبلغ کمتر", "مبلغ وارد شده کمتر از مبلغ پايه است.", getString(R.string.ok), "", 0, null);
                        return;
                    }
                } else {
                    if (DataService.calcreal && finalPrice < (calculatedPrice - DataService.Payment) && finalPrice < (servicePrice - DataService.Payment) && desE.getText().toString().trim().isEmpty()) {
                        DataService.showAlert(EndSvrActivity.this, "مبلغ کمتر", "مبلغ وارد شده کمتر از مبلغ محاسبه شده و پايه است. لطفا دليل را در قسمت توضیح وارد کنيد", getString(R.string.ok), "", 0, null);
                        return;
                    } else if (!DataService.calcreal && finalPrice < (servicePrice - DataService.Payment) && desE.getText().toString().trim().isEmpty()) {
                        DataService.showAlert(EndSvrActivity.this, "مبلغ کمتر", "مبلغ وارد شده کمتر از مبلغ پايه است. لطفا دليل را در قسمت توضیح وارد کنيد", getString(R.string.ok), "", 0, null);
                        return;
                    }
                }
                // Sent as "vr" next to the typed price "v", so the server receives both the raw
                // amount and the amount after the discount.
                final double finalPriceVal = setPayable();

                DataService.showAlert(EndSvrActivity.this, "اتمام سرويس", "مبلغ " + Math.round(finalPriceVal) + " " + DataService.moneyStr + " بصورت دريافت نقدی مورد تاييد است؟", getString(R.string.ok), getString(R.string.cancel), 0, new DataService.DialogInterface() {
                    @Override
                    public void onDialogFinished(int result) {
                        // Only the OK result sends. SMin is measured at confirmation time, so time
                        // spent on the dialog counts.
                        if (result == 1) {
                            DataService.SMin = (int) Math.floor((System.currentTimeMillis() / 1000.0)) - DataService.startTime;
                            // Like endCuBClick, this sends the duration computed at the moment of
                            // confirmation.
                            endSvrTask(DataService.SID, String.valueOf(finalPrice), String.valueOf(finalPriceVal), 0, desE.getText().toString(), km, DataService.SMin, geterNameE.getText().toString(), geterMobileE.getText().toString());
                        }
                    }
                });
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Sends the result as payType 1, the path behind the due button. Unlike endBClick, it has no
     * grab-time window, no min_svr_price check and no nolowerpay rule. A typed "0" counts as no
     * price. A JSON error skips only the location checks.
     */
    public void endCuBClick(View view) {
        try {
            if (DataService.svrmintime > 0) {
                int startTime = DataService.service.getInt("Start");
                String currentTimeStr = new SimpleDateFormat("HH:mm").format(new Date());
                int currentTime = DataService.timeToNumber(currentTimeStr);

                if (currentTime >= startTime && currentTime - startTime <= DataService.svrmintime) {
                    DataService.showAlert(EndSvrActivity.this, "سرویس دهی کوتاه", "مدیریت زمان سرویس دهی را به حداقل " + DataService.svrmintime + " دقیقه محدود کرده است نمی توانید اتمام سرویس را زودتر از این مدت ثبت کنید", getString(R.string.ok), "", 0, new DataService.DialogInterface() {
                        @Override
                        public void onDialogFinished(int result) {
                            finish();
                        }
                    });
                    return;
                }
            }

            // The same location rule as in endBClick, with the return-trip branch first.
            if (!DataService.service.isNull("Willback") && DataService.service.getInt("Willback") == 1) { // برگشت
                if (DataService.destDistance > 0 && (DataService.lat == 0 || DataService.lng == 0) &&
                        !DataService.service.isNull("Fromlat") && !DataService.service.isNull("Fromlng") &&
                        DataService.service.getDouble("Fromlat") > 0 && DataService.service.getDouble("Fromlng") > 0) { // وجود مقصد و عدم دریافت جی پی اس و تعیین مقصد
                    DataService.showAlert(EndSvrActivity.this, "موقعیت نامشخص", "دستگاه هنوز موقعیت شما را نیافته است. بعد از موقعیت یابی می توانید اتمام سرویس را ثبت نمایید", "تاييد", "", 0, null);
                    return;
                } else if (DataService.destDistance > 0 && DataService.lat > 0 && DataService.lng > 0 &&
                        !DataService.service.isNull("Fromlat") && !DataService.service.isNull("Fromlng") &&
                        DataService.service.getDouble("Fromlat") > 0 && DataService.service.getDouble("Fromlng") > 0) {
                    double dist = Math.sqrt(Math.pow(Math.abs(DataService.lat - DataService.service.getDouble("Fromlat")) * 112.3931987, 2) + Math.pow(Math.abs(DataService.lng - DataService.service.getDouble("Fromlng")) * 87.4607581, 2));
                    dist = dist * 1000;
                    if (dist > DataService.destDistance) {
                        DataService.showAlert(EndSvrActivity.this, "فاصله زیاد", "فاصله شما از مقصد زیاد است. لطفا در زمان پیاده کردن مسافر، گزینه اتمام سرویس را بزنید.", "تاييد", "", 0, null);
                        return;
                    }
                }
            } else {
                if (DataService.destDistance > 0 && (DataService.lat == 0 || DataService.lng == 0) &&
                        !DataService.service.isNull("Tolat") && !DataService.service.isNull("Tolng") &&
                        DataService.service.getDouble("Tolat") > 0 && DataService.service.getDouble("Tolng") > 0) { // وجود مقصد و عدم دریافت جی پی اس و تعیین مقصد
                    DataService.showAlert(EndSvrActivity.this, "موقعیت نامشخص", "دستگاه هنوز موقعیت شما را نیافته است. بعد از موقعیت یابی می توانید اتمام سرویس را ثبت نمایید", "تاييد", "", 0, null);
                    return;
                } else if (DataService.destDistance > 0 && DataService.lat > 0 && DataService.lng > 0 &&
                        !DataService.service.isNull("Tolat") && !DataService.service.isNull("Tolng") &&
                        DataService.service.getDouble("Tolat") > 0 && DataService.service.getDouble("Tolng") > 0) {
                    double dist = Math.sqrt(Math.pow(Math.abs(DataService.lat - DataService.service.getDouble("Tolat")) * 112.3931987, 2) + Math.pow(Math.abs(DataService.lng - DataService.service.getDouble("Tolng")) * 87.4607581, 2));
                    dist = dist * 1000;
                    if (dist > DataService.destDistance) {
                        DataService.showAlert(EndSvrActivity.this, "فاصله زیاد", "فاصله شما از مقصد زیاد است. لطفا در زمان پیاده کردن مسافر، گزینه اتمام سرویس را بزنید.", "تاييد", "", 0, null);
                        return;
                    }
                }
            }

        } catch (JSONException ignored) {

        }

        // Without a description, an empty field or a literal "0" is refused. Other zero spellings
        // such as "0.0" pass.
        if ((priceE.getText().toString().trim().isEmpty() || priceE.getText().toString().equals("0")) && desE.getText().toString().trim().isEmpty()) {
            DataService.showAlert(EndSvrActivity.this, "مبلغ نادرست", "مبلغ وارد نشده است. لطفا دلیل را در قسمت توضیح بنويسيد", getString(R.string.ok), "", 0, null);
            return;
        }

        // A price that cannot be parsed throws here, because this part is outside any try.
        double finalPrice = priceE.getText().toString().trim().isEmpty() ? 0 : Double.parseDouble(priceE.getText().toString());

        // Below both net amounts under calcreal, or below the net base otherwise, a description is
        // required.
        if (DataService.calcreal && finalPrice < (calculatedPrice - DataService.Payment) && finalPrice < (servicePrice - DataService.Payment) && desE.getText().toString().trim().isEmpty()) {
            DataService.showAlert(EndSvrActivity.this, "مبلغ کمتر", "مبلغ وارد شده کمتر از مبلغ محاسبه شده و پايه است. لطفا دليل را در قسمت توضیح وارد کنيد", getString(R.string.ok), "", 0, null);
            return;
        } else if (!DataService.calcreal && finalPrice < (servicePrice - DataService.Payment) && desE.getText().toString().trim().isEmpty()) {
            DataService.showAlert(EndSvrActivity.this, "مبلغ کمتر", "مبلغ وارد شده کمتر از مبلغ پايه است. لطفا دليل را در قسمت توضیح وارد کنيد", getString(R.string.ok), "", 0, null);
            return;
        }

        final double finalPriceVal = setPayable();

        // The confirmation shows the discounted amount from setPayable.
        DataService.showAlert(EndSvrActivity.this, "اتمام سرويس", "مبلغ " + Math.round(finalPriceVal) + " " + DataService.moneyStr + " بصورت دريافت اعتباری (بدهکاری مشتری) مورد تاييد است؟", getString(R.string.ok), getString(R.string.cancel), 0, new DataService.DialogInterface() {
            @Override
            public void onDialogFinished(int result) {
                if (result == 1) {
                    DataService.SMin = (int) Math.floor((System.currentTimeMillis() / 1000.0)) - DataService.startTime;

                    // payType 1 is the only difference from the endBClick send.
                    endSvrTask(DataService.SID, String.valueOf(finalPrice), String.valueOf(finalPriceVal), 1, desE.getText().toString(), km, DataService.SMin, geterNameE.getText().toString(), geterMobileE.getText().toString());
                }
            }
        });
    }

    /**
     * Parses priceStr as "initPrice-kmPerHour-extraKmPrice". The price grows pro rata with whole
     * minutes, with initPrice as the floor. A km allowance of kmPerHour per 60 minutes is free, and
     * each km beyond it, rounded up, costs extraKmPrice. Any parse failure returns 0.
     */
    public double calcOwnPrice(double km, long min, String priceStr, int typ) {
        // Turns seconds into whole minutes. The long division already truncates, so 150 s becomes
        // 2.
        min = (long) Math.floor(min / 60);

        int i;
        double timePrice, extraKmPrice, kmPerHour, initPrice;
        try {
            // A leading '-' is skipped, so "-60000-10-5000" reads the same as "60000-10-5000".
            i = priceStr.indexOf('-');
            if (i == 0) {
                i = priceStr.indexOf('-', 1);
                initPrice = Double.parseDouble(priceStr.substring(1, i));
            } else
                initPrice = Double.parseDouble(priceStr.substring(0, i));

            i++;
            int pos = priceStr.indexOf('-', i);
            // kmPerHour is the text between the first and the second separator, and extraKmPrice
            // is all the text after it.
            kmPerHour = Double.parseDouble(priceStr.substring(i, pos));

            extraKmPrice = Double.parseDouble(priceStr.substring(pos + 1));

            timePrice = initPrice / 60.0 * min;

            if (timePrice < initPrice)
                timePrice = initPrice;

            // Worked example with "60000-10-5000", 90 minutes and 20 km: timePrice is 60000/60*90
            // = 90000, the allowance is 10/60*90 = 15 km, so extraKm is ceil(5) = 5 and the result
            // is 90000 + 5*5000 = 115000. At 30 minutes timePrice is 30000, which is raised to the
            // 60000 floor.
            int extraKm = (int) Math.ceil(km - kmPerHour / 60.0 * min);

            if (extraKm <= 0)
                return timePrice;

            return timePrice + (extraKm * extraKmPrice);
        } catch (Exception ex) {
            // A malformed string, such as one with a missing '-', ends up here and yields a price
            // of 0.
            return 0;
        }
    }

    /**
     * Picks the per-km rate from "-limit:rate-" brackets, using the first bracket whose limit is
     * at least km. It then charges the start price plus that rate for each km above minKM.
     */
    public double calcTotalPrice(double km, String priceStr, int typ) {
        double rate = 0;
        int colon = priceStr.indexOf(':');

        int dash = priceStr.indexOf('-');
        // Worked example with "-5:3000-10:2500-" and km 7: 7 > 5 moves on to the next bracket, 7
        // <= 10 picks 2500, and the result is start + 2500*(7 - minKM). If km is above every
        // limit, or a rate has no trailing '-', rate stays 0 and only the start price is returned.
        while (colon != -1 && dash != -1 && dash < colon) {
            double limit;
            try {
                // The limit is the text between the current '-' and ':'. If it cannot be parsed
                // the loop stops and the rate stays 0.
                limit = Double.parseDouble(priceStr.substring(dash + 1, colon));
            } catch (Exception ex) {
                break;
            }
            if (km <= limit) {
                // The rate ends at the next '-'. That same '-' opens the next bracket, as the
                // advance below relies on.
                int pos = priceStr.indexOf('-', colon + 1);
                if (pos != -1)
                    rate = Double.parseDouble(priceStr.substring(colon + 1, pos));
                break;
            } else {
                // Both indexes move past the current ':'. The loop stops when either is missing or
                // when the '-' falls after the ':'.
                dash = priceStr.indexOf('-', colon + 1);
                colon = priceStr.indexOf(':', colon + 1);
            }
        }

        // The rate applies only to km above minKM. At or below it, only the start price is
        // returned.
        if (DataService.carTypMinKM[typ] < km)
            return DataService.carTypStartPrice[typ] + rate * (km - DataService.carTypMinKM[typ]);
        else
            return DataService.carTypStartPrice[typ];
    }

    public void backClick(View view) {
        finish();
    }

    /**
     * Binds views and sets their state from DataService flags. It must run before calcData,
     * because setText writes to these views.
     */
    private void init() {
        ((TextView) findViewById(R.id.titleT)).setTypeface(DataService.Titr);
        ((TextView) findViewById(R.id.cuPaymentT)).setTypeface(DataService.Titr);

        placesDes = findViewById(R.id.msgT);
        serviceM = findViewById(R.id.serviceM);
        msgPayT = findViewById(R.id.msgPayT);

        priceE = findViewById(R.id.priceE);
        // This lock is not final: setText enables priceE and desE again whenever nothing is left
        // to pay.
        priceE.setEnabled(!DataService.noChangeFinalPrice);
        geterNameE = findViewById(R.id.geterNameE);
        geterMobileE = findViewById(R.id.geterMobileE);
        desE = findViewById(R.id.desE);
        desE.setEnabled(!DataService.noChangeDes);
        placesDes.setTypeface(DataService.Titr);
        payDueB = findViewById(R.id.endCuB);

        progDialog = DataService.getProcessBox(this, true);

        try {
            // The due button shows when due payment is allowed in general, or when the service has
            // CanDebt true.
            if (!DataService.noDuePay) {
                payDueB.setVisibility(View.VISIBLE);
                dueBIsVisible = true;
            } else if (DataService.service.has("CanDebt") && DataService.service.getBoolean("CanDebt")) {
                payDueB.setVisibility(View.VISIBLE);
                dueBIsVisible = true;
            } else {
                payDueB.setVisibility(View.GONE);
                dueBIsVisible = false;
            }
        } catch (JSONException e) {
            // A JSON error here is rethrown, so it propagates out of onCreate.
            throw new RuntimeException(e);
        }

        // Name and mobile show for car types 3, 4, 5 and 7. endSvrTask sends them only for 3 and
        // 7.
        if (DataService.carType == 3 || DataService.carType == 4 || DataService.carType == 5 || DataService.carType == 7) {
            geterNameE.setVisibility(View.VISIBLE);
            geterMobileE.setVisibility(View.VISIBLE);
        } else {
            geterNameE.setVisibility(View.GONE);
            geterMobileE.setVisibility(View.GONE);
        }

        try {
            if (DataService.service.isNull("MoreDes") || DataService.service.getString("MoreDes").trim().isEmpty()) {
                msgPayT.setVisibility(View.GONE);
            } else {
                msgPayT.setVisibility(View.VISIBLE);
            }
        } catch (JSONException ignored) {

        }

        try {
            // With a discount present, every edit of priceE recomputes the discount line. This
            // includes the edits that setText and serviceMClick make themselves.
            if (!(DataService.service.isNull("MoreDes") || DataService.service.getString("MoreDes").trim().isEmpty())) {
                TextWatcher tw = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        setPayable();
                    }
                };
                priceE.addTextChangedListener(tw);
            }
        } catch (JSONException ignored) {

        }
    }

    /**
     * Posts the end of the service on a background thread and handles the reply on the UI thread.
     * On success it clears the shared service state and closes the screen; the keyword replies
     * show alerts.
     */
    protected void endSvrTask(int id, String price, String realPrice, int payType, String des, double km, double min, String name, String mobile) {
        final String prDes = DataService.SetPrNumbers(des);
        // The duration is sent in rounded minutes. 150 s gives 2.5, which Math.round turns into 3.
        double minutes = Math.round(min / 60.0);
        final String prName = DataService.SetPrNumbers(name);
        // noNotify stays true until the reply is handled on the UI thread.
        DataService.noNotify = true;

        progDialog.show();
        // A new single-thread executor for each call. It is shut down after the UI work has been
        // posted.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String msg = "";
            try {
                // des, name and mobile are URL-encoded, while the two price strings and km are
                // sent as they are.
                String dat = "id=" + DataService.idS + "&d=" + id + "&c=" + DataService.callID + "&typ=" + payType + "&v=" + price + "&vr=" + realPrice
                        + "&des=" + URLEncoder.encode(prDes, "UTF-8") + "&km=" + km + "&min=" + minutes;

                if (DataService.carType == 3 || DataService.carType == 7) {
                    dat += "&name=" + URLEncoder.encode(prName, "UTF-8") + "&mobile=" + URLEncoder.encode(mobile, "UTF-8");
                }

                // The path is appended only when roadPos is longer than 50 characters, and it is
                // sent unencoded.
                if (DataService.roadPos.length() > 50)
                    dat += "&path=" + DataService.roadPos;

                post_no++;
                dat += "&no=" + post_no;

                DataService.noCheckServer = true;


                // Blocking network call, which is why it runs on the executor and not on the UI
                // thread.
                msg = DataService.post("endsvr", dat);


            } catch (UnsupportedEncodingException ignored) {
            }

            // If encoding fails, res stays "" and only the final server-error branch can apply.
            final String res = msg;
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null)
                    progDialog.dismiss();

                // The replies are matched by substring in a fixed order. A reply that contains
                // "true" counts as success even if it holds other keywords.
                if (res.contains("true")) {
                    DataService.noCheckServer = true;
                    DataService.roadPos = "";
                    DataService.service = null;
                    DataService.callID = 0;
                    DataService.STyp = 0;
                    DataService.pageStatus = 1;
                    // With several active services, only the one just ended is removed. This needs
                    // SID, which is why SID is reset only after the filtering.
                    if (DataService.svr_list != null && DataService.svr_list.length() > 1) { // more than 1 active service
                        try {
                            JSONArray svrs = new JSONArray();
                            for (int i = 0; i < DataService.svr_list.length(); i++)
                                if (DataService.svr_list.getJSONObject(i).getInt("ID") != DataService.SID)
                                    svrs.put(DataService.svr_list.get(i));
                            DataService.svr_list = svrs;
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else
                        DataService.svr_list = null;
                    DataService.SID = 0;

                    // "lowcreadit" still means the end was saved. pageStatus is set back to 0, and
                    // a "static" reply swaps in the expiry message.
                    if (res.contains("lowcreadit")) {
                        DataService.pageStatus = 0;
                        String creMsg = "اتمام سرويس ثبت شد. موجودی شما کمتر از مبلغ حداقل " + Math.round(DataService.minCredit) + " " + DataService.moneyStr + " است. برای استفاده از سیستم و دريافت سرويس حساب خود را شارژ کنيد";
                        if (res.contains("static")) {
                            creMsg = "تاريخ اعتبار شما اتمام یافته است. لطفا براي دريافت سرويس های جديد تمديد نماييد";
                        }
                        // Shows a dialog only while resumed. Otherwise a Toast is shown and the
                        // screen closes at once.
                        if (isInside) {
                            DataService.showAlert(EndSvrActivity.this, "اعتبار پايين", creMsg, getResources().getString(R.string.yes), "", 0, new DataService.DialogInterface() {
                                @Override
                                public void onDialogFinished(int result) {
                                    finish();
                                }
                            });
                        } else {
                            Toast.makeText(EndSvrActivity.this, creMsg, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        Toast.makeText(EndSvrActivity.this, "مبلغ سرويس در سرور ثبت شد.", Toast.LENGTH_LONG).show();
                        // A non-empty voiceD sets playVoice to 4.
                        if (!DataService.voiceD.isEmpty())
                            DataService.playVoice = 4;
                        finish();
                    }
                } else if (res.contains("soontime")) {
                    DataService.showAlert(EndSvrActivity.this, "سرویس دهی کوتاه", "مدیریت زمان سرویس دهی را به حداقل " + DataService.svrmintime + " دقیقه محدود کرده است نمی توانید اتمام سرویس را زودتر از این مدت ثبت کنید", getString(R.string.ok), "", 0, new DataService.DialogInterface() {
                        @Override
                        public void onDialogFinished(int result) {
                            finish();
                        }
                    });
                } else if (res.contains("hasPayment")) {
                    // getPaymentTask is asynchronous, so Payment still holds its old value at the
                    // next check. The message without an amount is the one shown, and the timer
                    // updates the screen later.
                    if (DataService.Payment == 0)
                        getPaymentTask(DataService.SID);

                    if (DataService.Payment == 0)
                        DataService.showAlert(EndSvrActivity.this, "پرداخت مسافر", "مسافر مبلغ سرویس را بصورت آنلاین پرداخت کرده است. مطمئن هستید که مبلغ سرویس را بصورت نقدی از مسافر دریافت کرده اید؟ درصورتی که حتما مبلغ نقدی از مسافر دریافت کرده اید مجدد آن را ثبت نمایید.", getString(R.string.ok), "", 0, null);
                    else
                        DataService.showAlert(EndSvrActivity.this, "پرداخت مسافر", "مسافر مبلغ " + DataService.format.format(Math.round(DataService.Payment)) + " " + DataService.moneyStr + " را بصورت آنلاین پرداخت کرده است. مطمئن هستید که علاوه بر آن مبلغ دیگری را بصورت نقدی از مسافر دریافت کرده اید؟ درصورتی که حتما مبلغ نقدی از مسافر دریافت کرده اید مجدد آن را ثبت نمایید.", getString(R.string.ok), "", 0, null);
                } else if (res.contains("maybePayment")) {
                    DataService.showAlert(EndSvrActivity.this, "احتمال پرداخت مسافر", "به نظر میاید مسافر در حال پرداخت مبلغ سرویس بصورت آنلاین است. اگر حتما مبلغ سرویس را بصورت نقدی از مسافر دریافت کرده اید اتمام سرویس را با مبلغ نقدی دریافت شده ثبت کنید.", getString(R.string.ok), "", 0, null);
                } else if (res.contains("nosvr")) {
                    DataService.showAlert(EndSvrActivity.this, "سرويس اتمام يافته است", "سرويس قبلا اتمام يافته است!", getString(R.string.ok), "", 0, new DataService.DialogInterface() {
                        @Override
                        public void onDialogFinished(int result) {
                            finish();
                        }
                    });
                } else if (isInside)
                    DataService.showAlert(EndSvrActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
            });
            // Runs on the executor's own thread after the UI work has been posted; the tasks
            // already queued still finish.
            executor.shutdown();
        });
    }

    /**
     * Fetches the Payment value for the service and recalculates only when it changes.
     */
    protected void getPaymentTask(int id) {
        DataService.noNotify = true;

        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String res = DataService.post("getpayment", "id=" + id);

            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null)
                    progDialog.dismiss();

                // Keeps only the text from the first '{' to the last '}', so text around the JSON
                // is ignored.
                if (res.length() > 3 && res.contains("{") && res.contains("}")) {
                    try {
                        JSONObject obj = new JSONObject(res.substring(res.indexOf("{"), res.lastIndexOf("}") + 1));
                        // Only a positive value that differs from the current one is taken. Then
                        // calcData recomputes the price and setText redraws.
                        if (obj.has("res") && obj.getInt("res") == 1
                                && obj.has("payment") && obj.getDouble("payment") != DataService.Payment && obj.getDouble("payment") > 0) {
                            DataService.Payment = obj.getDouble("payment");
                            calcData();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            executor.shutdown();
        });
    }

    /**
     * Stores a price for a service that has none. On success the end button goes back to its
     * normal role.
     */
    protected void savePriceTask(int id, double price) {
        DataService.noNotify = true;

        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // The price goes out as a Java double string, so 25000 is sent as "25000.0".
            String res = DataService.post("savePrice", "id=" + DataService.idS + "&svrid=" + id + "&p=" + price);

            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null)
                    progDialog.dismiss();

                if (res.length() > 3 && res.contains("{") && res.contains("}")) {
                    try {
                        JSONObject obj = new JSONObject(res.substring(res.indexOf("{"), res.lastIndexOf("}") + 1));
                        // Writing BPrice lets the next calcData include the saved price. The
                        // servicePrice field itself is refreshed only by calcData.
                        if (obj.has("res") && obj.getInt("res") == 1) {
                            savePriceMode = false;
                            DataService.service.put("BPrice", price);
                            ((Button) findViewById(R.id.endB)).setText(getString(R.string.regPrice));
                        } else if (obj.has("msg"))
                            DataService.showAlert(EndSvrActivity.this, getString(R.string.serverErr), obj.getString("msg"), getString(R.string.ok), "", 0, null);
                        else
                            DataService.showAlert(EndSvrActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                    } catch (Exception ignored) {

                    }
                }
            });
            // Same executor pattern as in endSvrTask and getPaymentTask.
            executor.shutdown();
        });
    }
}
