package com.melrevio.mac30driver;

import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapActivity extends AppCompatActivity {
    AlertDialog progDialog;
    public boolean isInside;

    /**
     * Sends the driver's answer for service svcId to the server on a background thread and applies
     * the reply on the UI thread. progDialog must be set before calling, because show() runs
     * without a null check. noNotify stays true until the reply is handled.
     */
    protected void okSvrTask(final int op, final int svcId, final int cnt, final int code){
        DataService.noNotify=true;
        progDialog.show();
        ExecutorService executors;
        executors = Executors.newSingleThreadExecutor();
        executors.execute(()->{
            // Example: op=1, svcId=42, cnt=3, code=7 gives "ok=1&do=2&id=" + idS +
            // "&d=42&c=3&code=7". Only idS is not an int, and it is appended as is, without URL
            // encoding.
            final String payload = "ok=" + String.valueOf(op) + "&do=2&id=" + DataService.idS
                    + "&d=" + String.valueOf(svcId)
                    + "&c=" + String.valueOf(cnt)
                    + "&code=" + String.valueOf(code);
            boolean isCurrent;
            int prevSid = 0;
            // isCurrent is true only when the request concerns the service held in
            // DataService.SID. Only then is SID touched on success, on most refusals and on
            // exceptions.
            if (DataService.SID == svcId){
                isCurrent = true;
            }else{
                isCurrent = false;
            }
            // Mark the current service as pending while the server answers
            if (isCurrent){
                prevSid = DataService.SID;
                // -1 marks the current service as waiting for the server. Every branch below that
                // sees finalIsCurrent replaces it, with the saved id or with 0.
                DataService.SID = -1;
            }
            DataService.noCheckServer=true;
            final String respSvc = DataService.post("other",payload);
            // Lambdas can capture only effectively final locals, and prevSid and isCurrent are
            // assigned more than once, so they are copied here.
            int finalPrevSid = prevSid;
            boolean finalIsCurrent = isCurrent;
            runOnUiThread(()->{
                DataService.noNotify=false;
                if(progDialog!=null) progDialog.dismiss();
                try {
                    // Replies are matched with contains() in this order, so any reply holding
                    // "true" anywhere wins over every refusal code below.
                    if (respSvc.contains("true")) {
                        DataService.noCheckServer=true;
                        // On success, op 1 keeps the service as current by restoring its id and
                        // sets status 3. Ops 0 and 2 drop it and set status 1. Op 5 and any other
                        // op only drop it.
                        if (op == 1) {
                            if (finalIsCurrent) {
                                setStatus(3);
                                DataService.SID= finalPrevSid;
                            }
                            Toast.makeText(MapActivity.this, "\u062a\u0627\u064a\u064a\u062f \u0633\u0631\u0648\u064a\u0633 \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f", Toast.LENGTH_LONG).show();
                            if (!DataService.voiceC.isEmpty())playLocalFile(DataService.voiceC);
                        } else if (op == 0) {
                            if (finalIsCurrent) {
                                setStatus(1);
                                DataService.SID = 0;
                            }
                            Toast.makeText(MapActivity.this, "\u0631\u062f \u0633\u0631\u0648\u064a\u0633 \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f", Toast.LENGTH_LONG).show();
                        } else if (op == 2) {
                            if (finalIsCurrent) {
                                setStatus(1);
                                DataService.SID = 0;
                            }
                            Toast.makeText(MapActivity.this, "\u06a9\u0646\u0633\u0644 \u0634\u062f\u0646 \u0633\u0631\u0648\u064a\u0633 \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f", Toast.LENGTH_LONG).show();
                        } else if (op == 5) {
                            if (finalIsCurrent) {
                                DataService.SID = 0;
                            }
                            Toast.makeText(MapActivity.this, "\u0633\u0631\u0648\u06cc\u0633 \u0627\u0634\u062a\u0631\u0627\u06a9\u06cc \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u062b\u0628\u062a \u0634\u062f.", Toast.LENGTH_LONG).show();
                        }else {
                            if (finalIsCurrent) {
                                DataService.SID = 0;
                            }
                        }
                    } else if (respSvc.contains("nocredit")) {
                        if(finalIsCurrent) {
                            DataService.SID = 0;
                            setStatus(1);
                        }
                        // A dialog is used only while isInside is true. Otherwise the same text
                        // goes to a Toast.
                        if (isInside) {
                            DataService.showAlert(MapActivity.this, "\u0627\u0639\u062a\u0628\u0627\u0631 \u067e\u0627\u06cc\u06cc\u0646/\u0645\u0631\u062e\u0635\u06cc", "\u0634\u0645\u0627 \u062e\u0627\u0631\u062c \u0627\u0632 \u0633\u0631\u0648\u06cc\u0633 \u0647\u0633\u062a\u06cc\u062f \u0634\u0627\u06cc\u062f \u0628\u0647 \u062f\u0644\u06cc\u0644 \u0627\u0639\u062a\u0628\u0627\u0631 \u067e\u0627\u06cc\u06cc\u0646 (\u0628\u062f\u0647\u06cc) \u0648 \u06cc\u0627 \u0645\u0631\u062e\u0635\u06cc \u0633\u0627\u0639\u062a\u06cc. \u0628\u0631\u0627\u06cc \u062a\u0627\u06cc\u06cc\u062f \u0633\u0631\u0648\u06cc\u0633 \u0628\u0627\u064a\u062f \u062f\u0631 \u062d\u0627\u0644\u062a \u0622\u0645\u0627\u062f\u0647 \u0633\u0631\u0648\u064a\u0633 \u0628\u0627\u0634\u064a\u062f", getString(R.string.ok), "", 0, null);
                        } else {
                            Toast.makeText(MapActivity.this, "\u0634\u0645\u0627 \u062e\u0627\u0631\u062c \u0627\u0632 \u0633\u0631\u0648\u06cc\u0633 \u0647\u0633\u062a\u06cc\u062f \u0634\u0627\u06cc\u062f \u0628\u0647 \u062f\u0644\u06cc\u0644 \u0627\u0639\u062a\u0628\u0627\u0631 \u067e\u0627\u06cc\u06cc\u0646 (\u0628\u062f\u0647\u06cc) \u0648 \u06cc\u0627 \u0645\u0631\u062e\u0635\u06cc \u0633\u0627\u0639\u062a\u06cc. \u0628\u0631\u0627\u06cc \u062a\u0627\u06cc\u06cc\u062f \u0633\u0631\u0648\u06cc\u0633 \u0628\u0627\u064a\u062f \u062f\u0631 \u062d\u0627\u0644\u062a \u0622\u0645\u0627\u062f\u0647 \u0633\u0631\u0648\u064a\u0633 \u0628\u0627\u0634\u064a\u062f", Toast.LENGTH_LONG).show();
                        }
                    } else if (respSvc.contains("false_other")) {
                        if(finalIsCurrent) {
                            DataService.SID = 0;
                            setStatus(1);
                        }
                        if (isInside) {
                            DataService.showAlert(MapActivity.this, "\u062a\u0648\u0633\u0637 \u0631\u0627\u0646\u0646\u062f\u0647 \u062f\u064a\u06af\u0631 \u062f\u0631\u064a\u0627\u0641\u062a \u0634\u062f", "\u0627\u064a\u0646 \u0633\u0631\u0648\u064a\u0633 \u062a\u0648\u0633\u0637 \u0631\u0627\u0646\u0646\u062f\u0647 \u062f\u064a\u06af\u0631 \u0642\u0628\u0644 \u0627\u0632 \u0634\u0645\u0627 \u062a\u0627\u064a\u064a\u062f \u0634\u062f.", getString(R.string.ok), "", 0, null);
                        } else {
                            Toast.makeText(MapActivity.this, "\u0627\u064a\u0646 \u0633\u0631\u0648\u064a\u0633 \u062a\u0648\u0633\u0637 \u0631\u0627\u0646\u0646\u062f\u0647 \u062f\u064a\u06af\u0631 \u0642\u0628\u0644 \u0627\u0632 \u0634\u0645\u0627 \u062a\u0627\u064a\u064a\u062f \u0634\u062f.", Toast.LENGTH_LONG).show();
                        }
                    } else if (respSvc.contains("false_cancel_time")) {
                        // For the current service, this refusal and the next three put back the id
                        // saved before the request, so the service stays active.
                        DataService.SID = finalPrevSid;
                        if (isInside) {
                            DataService.showAlert(MapActivity.this, "\u0627\u062a\u0645\u0627\u0645 \u0641\u0631\u0635\u062a \u0644\u063a\u0648 \u0633\u0641\u0631", "\u0627\u0632 \u0632\u0645\u0627\u0646 \u062f\u0631\u06cc\u0627\u0641\u062a \u0633\u0631\u0648\u06cc\u0633 \u0645\u062f\u062a \u0632\u06cc\u0627\u062f\u06cc \u06af\u0630\u0634\u062a\u0647 \u0627\u0633\u062a. \u0627\u0645\u06a9\u0627\u0646 \u0644\u063a\u0648 \u0633\u0641\u0631 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f. \u062f\u0631\u0635\u0648\u0631\u062a \u0646\u06cc\u0627\u0632 \u0628\u0627 \u0645\u0631\u06a9\u0632 \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f", getString(R.string.ok), "", 0, null);
                        } else {
                            Toast.makeText(MapActivity.this, "\u0627\u0632 \u0632\u0645\u0627\u0646 \u062f\u0631\u06cc\u0627\u0641\u062a \u0633\u0631\u0648\u06cc\u0633 \u0645\u062f\u062a \u0632\u06cc\u0627\u062f\u06cc \u06af\u0630\u0634\u062a\u0647 \u0627\u0633\u062a. \u0627\u0645\u06a9\u0627\u0646 \u0644\u063a\u0648 \u0633\u0641\u0631 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f. \u062f\u0631\u0635\u0648\u0631\u062a \u0646\u06cc\u0627\u0632 \u0628\u0627 \u0645\u0631\u06a9\u0632 \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f", Toast.LENGTH_LONG).show();
                        }
                    } else if (respSvc.contains("false_cancel_max")) {
                        DataService.SID = finalPrevSid;
                        if (isInside) {
                            DataService.showAlert(MapActivity.this, "\u0645\u0628\u0644\u063a \u0628\u0627\u0644\u0627\u06cc \u0633\u0631\u0648\u06cc\u0633", "\u0627\u0645\u06a9\u0627\u0646 \u0644\u063a\u0648 \u0633\u0631\u0648\u06cc\u0633 \u0628\u0627 \u0645\u0628\u0644\u063a \u0628\u0627\u0644\u0627 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f.", getString(R.string.ok), "", 0, null);
                        } else {
                            Toast.makeText(MapActivity.this, "\u0627\u0645\u06a9\u0627\u0646 \u0644\u063a\u0648 \u0633\u0631\u0648\u06cc\u0633 \u0628\u0627 \u0645\u0628\u0644\u063a \u0628\u0627\u0644\u0627 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f.", Toast.LENGTH_LONG).show();
                        }
                    } else if (respSvc.contains("more_svr")) {
                        DataService.SID = finalPrevSid;
                        if (isInside) {
                            DataService.showAlert(MapActivity.this, "\u0633\u0631\u0648\u06cc\u0633 \u0632\u06cc\u0627\u062f", "\u0634\u0645\u0627 \u0641\u0639\u0644\u0627 \u062f\u0631 \u062d\u0627\u0644 \u0627\u0646\u062c\u0627\u0645 \u0633\u0631\u0648\u06cc\u0633 \u0647\u0633\u062a\u06cc\u062f \u0648 \u0646\u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0633\u0631\u0648\u06cc\u0633 \u062f\u06cc\u06af\u0631\u06cc \u0631\u0627 \u062a\u0627\u06cc\u06cc\u062f \u06a9\u0646\u06cc\u062f", getString(R.string.ok), "", 0, null);
                        } else {
                            Toast.makeText(MapActivity.this, "\u0634\u0645\u0627 \u0641\u0639\u0644\u0627 \u062f\u0631 \u062d\u0627\u0644 \u0627\u0646\u062c\u0627\u0645 \u0633\u0631\u0648\u06cc\u0633 \u0647\u0633\u062a\u06cc\u062f \u0648 \u0646\u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0633\u0631\u0648\u06cc\u0633 \u062f\u06cc\u06af\u0631\u06cc \u0631\u0627 \u062a\u0627\u06cc\u06cc\u062f \u06a9\u0646\u06cc\u062f", Toast.LENGTH_LONG).show();
                        }
                    } else if (respSvc.contains("false_cancel_cnt")) {
                        DataService.SID = finalPrevSid;
                        if (isInside) {
                            DataService.showAlert(MapActivity.this, "\u062a\u0639\u062f\u0627\u062f \u0632\u06cc\u0627\u062f \u0644\u063a\u0648 \u0633\u0641\u0631", "\u062a\u0639\u062f\u0627\u062f \u0644\u063a\u0648 \u0633\u0641\u0631 \u0634\u0645\u0627 \u0628\u0631\u0627\u06cc \u0627\u0645\u0631\u0648\u0632 \u0628\u06cc\u0634 \u0627\u0632 \u062a\u0639\u062f\u0627\u062f \u0645\u062c\u0627\u0632 \u0627\u0633\u062a. \u0627\u0645\u06a9\u0627\u0646 \u0644\u063a\u0648 \u0628\u06cc\u0634\u062a\u0631 \u0633\u0641\u0631 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", getString(R.string.ok), "", 0, null);
                        } else {
                            Toast.makeText(MapActivity.this, "\u062a\u0639\u062f\u0627\u062f \u0644\u063a\u0648 \u0633\u0641\u0631 \u0634\u0645\u0627 \u0628\u0631\u0627\u06cc \u0627\u0645\u0631\u0648\u0632 \u0628\u06cc\u0634 \u0627\u0632 \u062a\u0639\u062f\u0627\u062f \u0645\u062c\u0627\u0632 \u0627\u0633\u062a. \u0627\u0645\u06a9\u0627\u0646 \u0644\u063a\u0648 \u0628\u06cc\u0634\u062a\u0631 \u0633\u0641\u0631 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // For an unrecognized reply the current service gets its saved id back.
                        // When isInside is false, nothing is shown.
                        if (isInside)
                            DataService.showAlert(MapActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                        if(finalIsCurrent)DataService.SID = finalPrevSid;
                    }
                } catch (Exception e) {
                    // Any exception while handling the reply drops the current service (SID=0), so
                    // SID never stays at -1.
                    if(finalIsCurrent)DataService.SID =0 ;
                }
            });
            // This runs on the worker after the UI work is queued. shutdown() lets the thread end
            // once this task returns. Each call creates its own executor.
            executors.shutdown();
        });
    }

    /**
     * Reports the driver as ready at the current position and sets status 1 when the server
     * accepts. Nothing here reads or changes DataService.SID. progDialog must be non-null before
     * this is called.
     */
    protected void GoReady(){
        DataService.noNotify=true;
        progDialog.show();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(()->{
            // Uses DataService.id, not idS as in okSvrTask. With lat 35.7 and lng 51.4 the body
            // ends in "&lat=35.7&lng=51.4".
            final String payload = "enter=1&id="+DataService.id+"&lat=" + String.valueOf(DataService.lat) + "&lng=" + String.valueOf(DataService.lng);
            final String respCar = DataService.post("enter",payload);
            runOnUiThread(()->{
                DataService.noNotify=false;
                if(progDialog!=null)progDialog.dismiss();
                if (respCar.contains("true")) {
                    setStatus(1);
                    Toast.makeText(MapActivity.this, "\u0622\u0645\u0627\u062f\u0647 \u0628\u0647 \u06a9\u0627\u0631 \u0634\u0645\u0627 \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f", Toast.LENGTH_LONG).show();
                } else if (respCar.contains("outofservice")) {
                    if (isInside) {
                        DataService.showAlert(MapActivity.this, "\u062e\u0627\u0631\u062c \u0627\u0632 \u0633\u0631\u0648\u06cc\u0633", "\u0631\u0627\u0646\u0646\u062f\u0647 \u06af\u0631\u0627\u0645\u06cc \u0634\u0645\u0627 \u062e\u0627\u0631\u062c \u0627\u0632 \u0633\u0631\u0648\u06cc\u0633 \u0647\u0633\u062a\u06cc\u062f. \u062f\u0631\u0635\u0648\u0631\u062a \u0639\u062f\u0645 \u0627\u0637\u0644\u0627\u0639 \u0627\u0632 \u062f\u0644\u06cc\u0644 \u0622\u0646\u060c \u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0628\u0627 \u0645\u0631\u06a9\u0632 \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f", getResources().getString(R.string.yes), "", 0, null);
                    } else {
                        Toast.makeText(MapActivity.this, "\u0631\u0627\u0646\u0646\u062f\u0647 \u06af\u0631\u0627\u0645\u06cc \u0634\u0645\u0627 \u062e\u0627\u0631\u062c \u0627\u0632 \u0633\u0631\u0648\u06cc\u0633 \u0647\u0633\u062a\u06cc\u062f. \u062f\u0631\u0635\u0648\u0631\u062a \u0639\u062f\u0645 \u0627\u0637\u0644\u0627\u0639 \u0627\u0632 \u062f\u0644\u06cc\u0644 \u0622\u0646\u060c \u0645\u06cc \u062a\u0648\u0627\u0646\u06cc\u062f \u0628\u0627 \u0645\u0631\u06a9\u0632 \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f", Toast.LENGTH_LONG).show();
                    }
                } else if (respCar.contains("lowcredit")) {
                    // The minimum credit is rounded before formatting, so 1499.6 is shown as 1500.
                    String msg = "\u0645\u0648\u062c\u0648\u062f\u06cc \u0634\u0645\u0627 \u06a9\u0645\u062a\u0631 \u0627\u0632 \u0645\u0628\u0644\u063a \u062d\u062f\u0627\u0642\u0644 "+DataService.format.format(Math.round(DataService.minCredit))+" \u0627\u0633\u062a. \u0628\u0631\u0627\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0633\u06cc\u0633\u062a\u0645 \u0648 \u062f\u0631\u064a\u0627\u0641\u062a \u0633\u0631\u0648\u064a\u0633 \u062d\u0633\u0627\u0628 \u062e\u0648\u062f \u0631\u0627 \u0634\u0627\u0631\u0698 \u06a9\u0646\u064a\u062f";
                    // "lowcreditdate" also contains "lowcredit", so both replies enter this branch
                    // and only this check tells them apart.
                    if (respCar.contains("lowcreditdate"))
                        msg = "\u0627\u0639\u062a\u0628\u0627\u0631 \u0634\u0645\u0627 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a \u0644\u0637\u0641\u0627 \u0646\u0633\u0628\u062a \u0628\u0647 \u062a\u0645\u062f\u064a\u062f \u0627\u0639\u062a\u0628\u0627\u0631 \u062e\u0648\u062f \u0627\u0642\u062f\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f";
                    if (isInside) {
                        DataService.showAlert(MapActivity.this, "\u0639\u062f\u0645 \u0627\u0639\u062a\u0628\u0627\u0631", msg, getResources().getString(R.string.yes), "", 0, null);
                    } else {
                        Toast.makeText(MapActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Unrecognized replies give no feedback when isInside is false.
                    if (isInside)
                        DataService.showAlert(MapActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", 0, null);
                }
            });
            executor.shutdown();
        });
    }

    /**
     * Returns the response body as one string. readLine() drops line terminators, so "a\nb" comes
     * back as "ab". Any failure before the loop finishes returns "", because data is set only
     * after reading completes. An IOException from close() in finally can still be thrown to the
     * caller.
     */
    private String downloadUrl(String myUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(myUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            // InputStreamReader without a charset uses the platform default to decode the body.
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();

        } catch (Exception e) {
        } finally {
            if (iStream != null) iStream.close();
            if (urlConnection != null) urlConnection.disconnect();
        }
        return data;
    }
}
