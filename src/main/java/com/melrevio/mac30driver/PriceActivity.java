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
        allowOnLockScreen();
        setContentView(R.layout.activity_price);
        init();

        desE.setText("");
        double p = 0;
        int ip = 0;
        try {
            if (!DataService.service.isNull("BPrice")) {
                p = DataService.service.getDouble("BPrice");
            }
            if (!DataService.service.isNull("SPrice")) {
                p += DataService.service.getDouble("SPrice");
            }

        } catch (JSONException e) {
        }

        ip = (int) Math.round(p);
        priceE.setText(String.valueOf(ip));

        if ((int) Math.round(p) == 0)
            priceE.setEnabled(true);

    }

    private double round_value(double v) {
        int n = DataService.roundcnt;
        if (DataService.isrial)
            n = n * 10;

        double res = (Math.round(v / n)) * n;
        if (DataService.roundto500) {
            String sp = String.valueOf((int) res);
            int ssp = sp.length() - String.valueOf(n).length();
            if (ssp < sp.length() - 2 && ssp > 0) {
                if (Character.getNumericValue(sp.charAt(ssp)) >= 7)
                    res = Integer.parseInt(String.valueOf(Integer.parseInt(sp.substring(0, ssp)) + 1) + "0" + sp.substring(ssp + 1));
                else if (Character.getNumericValue(sp.charAt(ssp)) <= 2)
                    res = Integer.parseInt(sp.substring(0, ssp) + "0" + sp.substring(ssp + 1));
                else
                    res = Integer.parseInt(sp.substring(0, ssp) + "5" + sp.substring(ssp + 1));
            }
        }
        return res;
    }


    private void allowOnLockScreen() {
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
        for (int i = 0; i < DataService.serviceListName.length; i++) {
            popupMenu.getMenu().add(0, i, i, DataService.serviceListName[i]);
        }


        popupMenu.setOnMenuItemClickListener(menuItem -> {

            int n = menuItem.getItemId();
            String des = desE.getText().toString();
            String s = "";
            try {
                if (!DataService.service.isNull("Des")) {
                    s = DataService.service.getString("Des");
                }
            } catch (JSONException e) {
            }

            double p = 0.0;
            double np = 0.0;
            try {
                p = Double.parseDouble(priceE.getText().toString());
            } catch (Exception e) {
            }

            if (s.contains(DataService.serviceListName[n])) {
                Toast.makeText(this, "این مورد قبلا در مرکز به سرویس اضافه شده است", Toast.LENGTH_LONG).show();
                return true;
            } else if (des.contains(DataService.serviceListName[n])) {
                des = des.replace(DataService.serviceListName[n], "");
                if (DataService.serviceListIsPersent[n]) {
                    np = Math.round(p / ((DataService.serviceListPrice[n] / 100.0) + 1) / 100) * 100;
                } else {
                    np = p - DataService.serviceListPrice[n];
                }
                if (np < 0) {
                    np = 0;
                }
            } else {
                des = des + " " + DataService.serviceListName[n];
                if (DataService.serviceListIsPersent[n]) {
                    np = p + Math.round((p * DataService.serviceListPrice[n]) / 10000) * 100;
                } else {
                    np = p + DataService.serviceListPrice[n];
                }
            }

            desE.setText(des);
            priceE.setText(String.valueOf((int) Math.round(round_value(np))));


            return false;
        });

        popupMenu.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        isInside = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInside = false;

    }

    public void endBClick(View v) {

        try {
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
        priceE.setEnabled(!DataService.noChangeFinalPrice);

        desE = findViewById(R.id.desE);
        desE.setEnabled(!DataService.noChangeDes);


        placesDes.setTypeface(DataService.Titr);
        progDialog = DataService.getProcessBox(this, true);

    }

    protected void savePriceTask(int SID, double price, String des) {

        des = DataService.SetPrNumbers(des);
        String finalDes = des;
        DataService.noNotify = true;
        progDialog.show();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String resualt = "";
            try {
                resualt = DataService.post("edit_price", "id=" + DataService.idS + "&svrid=" + SID + "&p=" + price + "&des=" + URLEncoder.encode(finalDes, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }

            String finalResualt = resualt;
            runOnUiThread(() -> {
                DataService.noNotify = false;

                if (progDialog != null) {
                    progDialog.dismiss();
                }

                if (finalResualt.length() > 3 && finalResualt.contains("{") && finalResualt.contains("}")) {
                    try {
                        JSONObject res = new JSONObject(finalResualt.substring(finalResualt.indexOf("{"), finalResualt.lastIndexOf("}") + 1));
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
            executor.shutdown();
        });

    }

}
