package com.melrevio.mac30driver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class MapActivity extends AppCompatActivity {
    public boolean isInside;
    public boolean firstEnterance;
    LinearLayout blockL;
    TextView blockTimerT;
    TextView driverDebtT;
    boolean needCheckTSH;
    TextView drivernameT;
    ImageView play;
    ActivityResultLauncher<Intent> ResultPubSvrLauncher;
    AlertDialog progDialog;
    TimerTask CountDownTask;
    long block_Time;
    Timer CountDownTimer;
    protected int def;
    final Handler handler;

    protected void LoadCall(String to) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            BufferedReader reader = null;
            StringBuilder sb = null;
            try {
                if (DataService.driverMobile.charAt(0) != '0') {
                    DataService.driverMobile = "0" + DataService.driverMobile;
                }
                String callee = to.charAt(0) != '0' ? "0" + to : to;
                // Defined URL  where to send data
                URL url = new URL(DataService.call_url.replace("[DR]", DataService.driverMobile.trim()).replace("[CU]", callee.trim()));

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                conn.setConnectTimeout(45 * 1000);
                conn.setRequestMethod("GET");

                // Get the server response

                conn.connect();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    sb = new StringBuilder();
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    // Read Server Response
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line + "\n");
                    }
                }

                conn.disconnect();
                if (sb != null) {
                    String text = sb.toString();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            service.shutdown();
        });
    }

    protected void checkDebt() {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            String res = DataService.post("checkdept", "");
            runOnUiThread(() -> {
                if (res.length() > 4 && res.contains("{") && res.contains("}")) {
                    String json = res.substring(res.indexOf("{"), res.lastIndexOf("}") + 1);
                    try {
                        JSONObject o = new JSONObject(json);
                        if (o.getBoolean("res")) {
                            drivernameT.setText(o.getString("name"));


                            if (o.has("err_Des") && o.getString("err_Des").length() > 3) {
                                driverDebtT.setText(o.getString("err_Des"));
                                driverDebtT.setTextColor(Color.RED);
                            } else {
                                if (o.getInt("type") > 1) {
                                    if (o.has("days") && Math.abs(o.getInt("days")) < 31) {
                                        if (o.getInt("days") > 0)
                                            driverDebtT.setText("بدهی : " + o.getInt("days") + " روز ");
                                        else
                                            driverDebtT.setText("اعتبار : " + Math.abs(o.getInt("days")) + " روز ");

                                    } else
                                        driverDebtT.setText("اعتبار تا : " + o.getString("debt"));

                                } else if (o.getDouble("debt") > 0)
                                    driverDebtT.setText("اعتبار : " + String.format(Locale.getDefault(), "%,d", (int) Math.round(o.getDouble("debt"))) + " بدهکار");
                                else if (o.getDouble("debt") == 0)
                                    driverDebtT.setText("اعتبار : 0");
                                else
                                    driverDebtT.setText("اعتبار : " + String.format(Locale.getDefault(), "%,d", (int) Math.round(o.getDouble("debt") * -1)) + " ");
                                DataService.expired = o.getBoolean("expire");
                                if (o.getBoolean("expire"))
                                    driverDebtT.setTextColor(Color.RED);
                                else
                                    driverDebtT.setTextColor(getColor(R.color.colorText));
                                if ((o.has("statusch") && o.getBoolean("statusch"))
                                        || (o.has("msg") && (firstEnterance && !o.getString("msg").contains("آماده")))) {
                                    if (isInside)
                                        DataService.showAlert(this, "اعتبار", o.getString("msg"), getResources().getString(R.string.yes), "", 0, null);
                                    else
                                        Toast.makeText(this, o.getString("msg"), Toast.LENGTH_LONG).show();
                                }
                            }
                            if (o.getInt("Status") == 0 && o.getLong("Block_Time") > 0L) {
                                goBlock(o.getLong("Block_Time") + 5, o.getString("Block_Des"));
                            } else if (blockL.getVisibility() == View.VISIBLE) {
                                blockL.setVisibility(View.GONE);
                            }
                        }

                    } catch (Exception ignored) {

                    }

                }
            });
            service.shutdown();

        });


    }

    protected void downloadVoices() {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            if (DataService.voiceList != null)
                for (int i = 0; i < DataService.voiceList.length(); i++) {
                    int fid = 0;
                    try {
                        fid = DataService.voiceList.getInt(i);
                    } catch (Exception e) {
                    }
                    if (fid > 0) {
                        String ss = String.valueOf(fid);
                        checkDownloadFile(ss);
                    }

                }
            if (!DataService.voiceA.isEmpty())
                checkDownloadFile(DataService.voiceA);
            if (!DataService.voiceB.isEmpty())
                checkDownloadFile(DataService.voiceB);
            if (!DataService.voiceC.isEmpty())
                checkDownloadFile(DataService.voiceC);
            if (!DataService.voiceD.isEmpty())
                checkDownloadFile(DataService.voiceD);
            if (!DataService.voiceE.isEmpty())
                checkDownloadFile(DataService.voiceE);
            if (!DataService.voiceF.isEmpty())
                checkDownloadFile(DataService.voiceF);
            if (!DataService.voiceG.isEmpty())
                checkDownloadFile(DataService.voiceG);
            if (!DataService.voiceH.isEmpty())
                checkDownloadFile(DataService.voiceH);
            if (!DataService.voiceI.isEmpty())
                checkDownloadFile(DataService.voiceI);
            if (!DataService.voiceJ.isEmpty())
                checkDownloadFile(DataService.voiceJ);
            if (!DataService.voiceK.isEmpty())
                checkDownloadFile(DataService.voiceK);
            service.shutdown();
        });
    }

    private static File voiceFile(String name) {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/");
        File f = new File(folder, name + ".wav");
        try {
            if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
                return null;
        } catch (IOException e) {
            return null;
        }
        return f;
    }

    protected void checkDownloadFile(String name) {
        File f = voiceFile(name);
        if (f == null)
            return;
        if (!f.exists()) {
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/");
            if (!folder.exists()) {
                folder.mkdirs();
            }

            downloadFile(name);
        }

    }

    protected void downloadFile(String name) {
        File target = voiceFile(name);
        if (target == null)
            return;
        try {
            URL u = new URL("http://" + DataService.IP + "/mc/uploads/def/" + name + ".wav");
            URLConnection conn = u.openConnection();
            conn.connect();
            int contentLength = conn.getContentLength();

            InputStream input = new BufferedInputStream(u.openStream(), 8192);

            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/");
            if (!folder.exists()) {
                folder.mkdir();
            }
            OutputStream output = new FileOutputStream(target);

            byte[] data = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();

        } catch (Exception e) {
        }

    }

    protected void downloadPlayMsgVoive() {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/temp.wav");
            if (file.exists())
                file.delete();

            try {
                URL url = new URL("http://" + DataService.IP + "/mc/uploads/" + DataService.msgfile + ".wav");
                URLConnection connection = url.openConnection();
                connection.connect();

                // Download file
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/");
                if (!folder.exists()) {
                    folder.mkdir();
                }
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/temp.wav");

                byte[] data = new byte[1024];

                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();

            } catch (Exception ex) {
            }
            runOnUiThread(() -> {
                play.setVisibility(View.VISIBLE);
                playMsgFile();
            });
            service.shutdown();

        });

    }

    protected void PrepairCallFile(int callid) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            String res = DataService.post("prepairCallFile","id=" + callid);
            runOnUiThread(() -> {
                if (res.contains("false"))
                    Toast.makeText(this, "فایل مکالمه موجود نیست", Toast.LENGTH_SHORT).show();
                else
                    playCallFile(callid);

            });
            service.shutdown();

        });
    }

    public void startCountDownTimer() {
        if (CountDownTimer != null)
            return;

        this.CountDownTimer = new Timer();

        initializeCountDownTask();

        CountDownTimer.schedule(CountDownTask, 0, 1000);
    }

    public void stopCountDownTask() {
        if (CountDownTimer != null) {
            CountDownTimer.cancel();
            CountDownTimer = null;
        }
    }

    public void initializeCountDownTask() {

        def = 0;
        blockL.setVisibility(View.VISIBLE);

        CountDownTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        def = Math.round(block_Time - System.currentTimeMillis() / 1000);
                        if (def <= 0 || blockL.getVisibility() == View.GONE) {
                            blockTimerT.setText("00:00");
                            blockL.setVisibility(View.GONE);
                            checkDebt();

                            stopCountDownTask();
                        } else {
                            blockTimerT.setText(DataService.numberToTime(def));
                        }

                    }
                });
            }
        };
    }

    class checkTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            // Every minute, restart the location service if it is not running
            while (!DataService.closeApp) {
                SystemClock.sleep(60 * 1000);
                if (DataService.loggedIn && (DataService.ast == null || DataService.ast.getStatus() != AsyncTask.Status.RUNNING)) {
                    try {
                        if (DataService.ast != null)
                            DataService.ast.cancel(true);
                    } catch (Exception ignored) {
                    }
                    startService(new Intent(getBaseContext(), LocationService.class));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {

        }
    }

    protected void upTask(String page, String vars, int estgh) {
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            DataService.noCheckServer = true;

            String res = DataService.post(page, "id=" + DataService.idS + "&d=" + vars + "&c=" + DataService.callID + "&t=" + estgh);

            DataService.noCheckServer = true;
            service.shutdown();
        });
    }

    protected void save_token(String refreshedToken) {

        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            String res = "";
            try {
                res = DataService.post("token", "id=" + DataService.idS + "&t=" + refreshedToken);

            } catch (Exception e) {

            }
            if (res.contains("true")) {
                SharedPreferences.Editor editor = DataService.settings.edit();
                editor.putString("token", refreshedToken);
                editor.apply();
            }
            service.shutdown();
        });

    }
    protected void checkTSH() {
        needCheckTSH = false;
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {

            String res = DataService.post("reportTSH", "id=" + DataService.idS);
            runOnUiThread(() -> {
                if (res.length() > 4 && res.contains("{") && res.contains("}")) {
                    String json = res.substring(res.indexOf("{"), res.lastIndexOf("}") + 1);
                    try {
                        JSONObject o = new JSONObject(json);
                        if (o.getInt("res") == 1) {
                            DataService.TSH = o.getJSONObject("TSH");
                            setTSH();
                        }

                    } catch (Exception ignore) {
                    }
                }
            });
            service.shutdown();
        });
    }

    int pub_svr_id;
    boolean pub_svr_is_free;

    protected void loadSetSvr(int svrid, boolean isFree) {
        pub_svr_id = svrid;
        pub_svr_is_free = isFree;
        DataService.noNotify = true;
        progDialog.show();
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            String res = DataService.post("svr_data", "id=" + DataService.idS + "&svrid=" + pub_svr_id);

            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null)
                    progDialog.dismiss();
                if (res.length() > 4 && res.contains("{") && res.contains("}")) {
                    String json = res.substring(res.indexOf("{"), res.lastIndexOf("}") + 1);
                    try {
                        JSONObject o = new JSONObject(json);
                        if (o.getInt("res") == 0) {
                            DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                        } else if (o.getInt("res") != -1 && o.getJSONObject("svr").getInt("Status") <= -5) {
                            if (o.getInt("res") == 1) {

                                Intent serviceshow = new Intent(MapActivity.this, ServiceShowActivity.class);
                                Bundle bnm = new Bundle();
                                bnm.putString("svr", o.getJSONObject("svr").toString());
                                bnm.putBoolean("needok", true);
                                serviceshow.putExtras(bnm);
                                ResultPubSvrLauncher.launch(serviceshow);
                            }
                        } else {
                            DataService.showAlert(this, getString(R.string.error), "سرویس توسط راننده دیگری دریافت شده است", getString(R.string.ok), "", 0, null);

                        }

                    } catch (Exception ignored) {

                    }
                }
            });

            service.shutdown();

        });
    }

    protected void getReport(int svrid) {

        DataService.noNotify = true;
        progDialog.show();
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> {
            String res = DataService.post("doreserve", "id=" + svrid);
            runOnUiThread(() -> {
                DataService.noNotify = false;
                if (progDialog != null)
                    progDialog.dismiss();
                if (res.contains("true")) {
                    Toast.makeText(this, "\u0633\u0631\u0648\u064a\u0633 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u062b\u0628\u062a \u0648 \u062a\u0627\u06cc\u06cc\u062f \u0634\u062f", Toast.LENGTH_LONG).show();

                } else if (res.contains("nofree")) {
                    DataService.showAlert(this, "اعتبار پایین/مرخصی", "راننده گرامی شما در وضعیت آماده سرویس نیستید. اگر سرویسی دارد ابتدا آن را تکمیل کنید یا اینکه ممکن است اعتبار شما تمام شده باشد یا در مرخصی باشید", getString(R.string.ok), "", 0, null);

                } else if (res.contains("other")) {
                    DataService.showAlert(this, "اطلاع", "سرویس قبل از شما توسط راننده ی دیگری انتخاب و تایید شده است", getString(R.string.ok), "", 0, null);
                } else {
                    DataService.showAlert(this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                }
            });
            service.shutdown();

        });
    }
}
