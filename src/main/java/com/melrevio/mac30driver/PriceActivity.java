/*
 * Lets the driver set the final price and add extra services for the current trip before ending
 * it, even over the lock screen. onCreate prefills the price as BPrice plus SPrice from
 * DataService.service. serviceMClick toggles entries of DataService.serviceListName in the
 * description and adds or removes their charge, passing the result through round_value. endBClick
 * validates the amount, and savePriceTask posts it to "edit_price" on a background thread. The
 * screen closes when the server answers with res 1. Whether the price and description fields can
 * be edited depends on DataService flags read in init.
 */
package com.melrevio.mac30driver;

import android.app.KeyguardManager;
import android.os.Build;
import android.os.Bundle;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceActivity extends AppCompatActivity {

    EditText priceE, desE;
    Button serviceM;
    TextView placesDes;
    public ListView list;
    AlertDialog progDialog;
    boolean isInside = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the layout is set, so the window already has its lock-screen behaviour
        // when it first appears.
        allowOnLockScreen();
        setContentView(R.layout.activity_price);
        init();

        desE.setText("");
        // A missing or null field counts as zero, so BPrice 45000 with a null SPrice gives 45000.
        // A JSONException keeps whatever had been summed up to that point.
        double price = 0;
        try {
            if (!DataService.service.isNull("BPrice")) {
                price = DataService.service.getDouble("BPrice");
            }
            if (!DataService.service.isNull("SPrice")) {
                price += DataService.service.getDouble("SPrice");
            }

        } catch (JSONException e) {
        }

        priceE.setText(String.valueOf((int) Math.round(price)));

        // A zero price re-enables the field even when init disabled it through noChangeFinalPrice,
        // so the driver can still type an amount.
        if ((int) Math.round(price) == 0)
            priceE.setEnabled(true);

    }

    /**
     * Rounds v to the nearest multiple of inc, which is roundcnt, or ten times roundcnt when
     * isrial is set. For example, roundcnt 100 with isrial gives inc 1000, so 12340 becomes
     * round(12.34) × 1000 = 12000.
     */
    private double round_value(double v) {
        int inc = DataService.roundcnt;
        if (DataService.isrial)
            inc = inc * 10;

        double price = (Math.round(v / inc)) * inc;
        // The optional 500-step pass works on the digit at rounderPos, the one just left of inc's
        // zero run. With inc 1000, "12000" has rounderPos 1. A digit of 2 or less becomes 0
        // (10000), a digit of 7 or more carries into the prefix (17000 becomes 20000), and 3 to 6
        // becomes 5 (15000). The pass is skipped unless the price is longer than inc and inc has
        // at least three digits.
        if (DataService.roundto500) {
            String priceStr = String.valueOf((int) price);
            int rounderPos = priceStr.length() - String.valueOf(inc).length();
            if (rounderPos < priceStr.length() - 2 && rounderPos > 0) {
                if (Character.getNumericValue(priceStr.charAt(rounderPos)) >= 7)
                    price = Integer.parseInt(String.valueOf(Integer.parseInt(priceStr.substring(0, rounderPos)) + 1) + "0" + priceStr.substring(rounderPos + 1));
                else if (Character.getNumericValue(priceStr.charAt(rounderPos)) <= 2)
                    price = Integer.parseInt(priceStr.substring(0, rounderPos) + "0" + priceStr.substring(rounderPos + 1));
                else
                    price = Integer.parseInt(priceStr.substring(0, rounderPos) + "5" + priceStr.substring(rounderPos + 1));
            }
        }
        return price;
    }


    private void allowOnLockScreen() {
        // Android 8.1 and later use the activity's own lock-screen methods. Older versions get the
        // equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);

            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    public void serviceMClick(View v) {

        PopupMenu popupMenu = new PopupMenu(this, serviceM);
        // Each menu item id is its index, so the listener can look up the matching slot in the
        // parallel arrays serviceListName, serviceListPrice and serviceListIsPersent.
        for (int i = 0; i < DataService.serviceListName.length; i++) {
            popupMenu.getMenu().add(0, i, i, DataService.serviceListName[i]);
        }


        popupMenu.setOnMenuItemClickListener(menuItem -> {

            int id = menuItem.getItemId();
            String des = desE.getText().toString();
            String svrDes = "";
            try {
                if (!DataService.service.isNull("Des")) {
                    svrDes = DataService.service.getString("Des");
                }
            } catch (JSONException e) {
            }

            double price = 0.0;
            double newPrice = 0.0;
            try {
                price = Double.parseDouble(priceE.getText().toString());
            } catch (Exception e) {
            }

            // A service already named in the server's description cannot be toggled here.
            // Returning early leaves the price and description unchanged.
            if (svrDes.contains(DataService.serviceListName[id])) {
                Toast.makeText(this, "این مورد قبلا در مرکز به سرویس اضافه شده است", Toast.LENGTH_LONG).show();
                return true;
            } else if (des.contains(DataService.serviceListName[id])) {
                // Toggling off removes the name and undoes the charge. A percentage charge is
                // divided back out and rounded to hundreds: 11000 at 10% gives 11000 / 1.1 / 100 =
                // 100, times 100 = 10000. A fixed charge is subtracted, and the result is floored
                // at 0.
                des = des.replace(DataService.serviceListName[id], "");
                if (DataService.serviceListIsPersent[id]) {
                    newPrice = Math.round(price / ((DataService.serviceListPrice[id] / 100.0) + 1) / 100) * 100;
                } else {
                    newPrice = price - DataService.serviceListPrice[id];
                }
                if (newPrice < 0) {
                    newPrice = 0;
                }
            } else {
                // Toggling on appends the name. A percentage charge adds the percentage rounded to
                // hundreds: 10000 at 10% gives 100000 / 10000 = 10, times 100 = 1000, so the price
                // becomes 11000.
                des = des + " " + DataService.serviceListName[id];
                if (DataService.serviceListIsPersent[id]) {
                    newPrice = price + Math.round((price * DataService.serviceListPrice[id]) / 10000) * 100;
                } else {
                    newPrice = price + DataService.serviceListPrice[id];
                }
            }

            desE.setText(des);
            // The new price goes through round_value before display, and that also happens when
            // the percent steps had already rounded it.
            priceE.setText(String.valueOf((int) Math.round(round_value(newPrice))));


            return false;
        });

        popupMenu.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // isInside is true only between onResume and onPause, which tracks whether this screen is
        // in the foreground.
        isInside = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside = false;

    }

    public void endBClick(View v) {

        try {
            // Blank text gets its own alert. Non-numeric text fails to parse, leaves price at 0,
            // and then gets the same alert below.
            if (priceE.getText().toString().trim().isEmpty()) {
                DataService.showAlert(this, "مبلغ نادرست", "مبلغ وارد نشده است.", getString(R.string.ok), "", 0, null);
                return;
            }

            double price = 0.0d;

            try {

                price = Double.parseDouble(priceE.getText().toString());
            } catch (Exception e) {
            }

            if (price == 0) {
                DataService.showAlert(this, "مبلغ نادرست", "مبلغ وارد نشده است.", getString(R.string.ok), "", 0, null);
                return;
            }

            // DataService.SID identifies the trip whose price is being saved.
            savePriceTask(DataService.SID, price, desE.getText().toString());

        } catch (Exception e) {
        }

    }

    public void backClick(View v) {
        finish();
    }

    private void init() {

        TextView t = findViewById(R.id.titleT);
        t.setTypeface(DataService.Titr);

        placesDes = findViewById(R.id.msgT);
        serviceM = findViewById(R.id.serviceM);

        priceE = findViewById(R.id.priceE);
        // The noChange flags decide whether the driver may edit the price and the description.
        priceE.setEnabled(!DataService.noChangeFinalPrice);

        desE = findViewById(R.id.desE);
        desE.setEnabled(!DataService.noChangeDes);


        placesDes.setTypeface(DataService.Titr);
        progDialog = DataService.getProcessBox(this, true);

    }

    protected void savePriceTask(int svrId, double price, String des) {

        des = DataService.SetPrNumbers(des);
        // The copy is needed because des is reassigned above and the lambda can only capture an
        // effectively final variable.
        String finalDes = des;
        DataService.noNotify = true;
        progDialog.show();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String result = "";
            try {
                // The price is concatenated as a double, so 12000 is sent as "12000.0". Only the
                // description is URL-encoded.
                result = DataService.post("edit_price", "id=" + DataService.idS + "&svrid=" + svrId + "&p=" + price + "&des=" + URLEncoder.encode(finalDes, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }

            String finalResult = result;
            runOnUiThread(() -> {
                DataService.noNotify = false;

                if (progDialog != null) {
                    progDialog.dismiss();
                }

                // The reply may wrap its JSON in other text, so the span from the first "{" to the
                // last "}" is cut out and parsed. Replies of three characters or fewer, or without
                // braces, go straight to the generic error.
                if (finalResult.length() > 3 && finalResult.contains("{") && finalResult.contains("}")) {
                    try {
                        JSONObject res = new JSONObject(finalResult.substring(finalResult.indexOf("{"), finalResult.lastIndexOf("}") + 1));
                        // Only res equal to 1 closes the screen. Otherwise the server's msg is
                        // shown when present, and any parse failure falls to the generic error.
                        if (res.has("res") && res.getInt("res") == 1) {
                            finish();
                        } else if (res.has("msg")) {
                            DataService.showAlert(this, getString(R.string.serverErr), res.getString("msg"), getString(R.string.ok), "", 0, null);
                        } else {
                            DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                        }
                    } catch (Exception e) {
                        DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                    }
                } else {
                    DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                }

            });
            // The executor is shut down from inside its own task after the UI work is queued, so
            // its thread ends once this task returns.
            executor.shutdown();
        });

    }

}
