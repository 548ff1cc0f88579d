package com.melrevio.mac30driver;
import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;

/**
 * Main driver screen. The bottom buttons change meaning with DataService.pageStatus, which runs
 * from 0 to 4, and most state is read from and written to DataService.
 */
public class MapActivity extends AppCompatActivity {
    private IMapController mapController = null;
    TextView msgcount, PopupMsgT;
    String block_Des;
    boolean needCheckTSH;

    public void blockLClick(View v){
        DataService.showAlert(this, "مسدودی", "دلیل مسدودی : "+block_Des, getResources().getString(R.string.yes), "", 0, null);
    }

    public void msg_list_click(View v) {
        msgcount.setVisibility(View.GONE);
        Intent myIntent = new Intent(this, ChatActivity.class);
        Bundle b = new Bundle();
        b.putInt("id", DataService.chatID);
        myIntent.putExtras(b);
        // The bundle already holds the old chatID, so ChatActivity opens from the previous marker.
        // Only after that is the marker moved to chatLastID and persisted.
        DataService.chatID = DataService.chatLastID;
        SharedPreferences.Editor ed = DataService.settings.edit();
        ed.putInt("chatid", DataService.chatID);
        ed.apply();
        startActivity(myIntent);
    }


    public void turnTextClick(View v) {
        // The zone-disabled check comes before the expiry check, so a driver who is blocked for
        // both reasons sees only the zone message.
        if (DataService.noEnterZone) {
            DataService.showAlert(this, "عدم نوبت دهی", "امکان ورود به نوبت توسط مرکز غیرفعال شده است. منتظر سرویس اشتراکی باشید و یا از بخش سرویس های آزاد استفاده نمایید", getResources().getString(R.string.yes), "", 0, null);
            return;
        }

        if (DataService.expired) {
            DataService.showAlert(this, "اعتبار", "راننده گرامی اعتبار شما برای سرویس دهی اتمام یافته است لطفا نسبت به تمدید آن اقدام نمایید", getResources().getString(R.string.yes), "", 0, null);
            return;
        }

        startActivity(new Intent(this, Zone.class));
    }

    public void topBClick(View v) {
        stopSound();
        if (DataService.pageStatus == 3 || DataService.pageStatus == 4) {
            // The receiver choice is offered only in status 4, and only when the address holds a
            // number longer than 7 characters. Button index 1 calls that number; any other result
            // calls the passenger.
            if (DataService.pageStatus == 4 && extractNumberToAddress().length() > 7)
                DataService.showAlert(this, "تماس", "آیا با مسافر (فرستنده) تماس گرفته شود و یا با گیرنده؟", "   گیرنده   ", "   فرستنده   ", 0, new DataService.DialogInterface() {
                    @Override
                    public void onDialogFinished(int btnIndex) {
                        if (btnIndex == 1) {
                            callGetter();
                        } else callCu();
                    }
                });
            else callCu();
        }
    }

    private void callGetter() {
        String num = extractNumberToAddress();
        callNumber(num);
    }

    private void callCu() {
        if (!DataService.P_Phone) {
            DataService.showAlert(this, "عدم مجوز تماس", "شما امکان تماس با مسافر را ندارید. می توانید با مرکز تماس بگیرید", getResources().getString(R.string.yes), "", 0, null);
        } else {
            try {
                // "Number" wins if it is longer than 7 characters after trimming. Otherwise
                // "Mobile" is used if it is longer than 9. Otherwise the empty string makes
                // callNumber show the unknown-number toast. A missing "Mobile" key throws and is
                // swallowed, so nothing is dialled or shown.
                String num = (DataService.service.has("Number") && DataService.service.getString("Number").trim().length() > 7) ? DataService.service.getString("Number").trim() : (DataService.service.getString("Mobile").trim().length() > 9) ? DataService.service.getString("Mobile").trim() : "";
                callNumber(num);

            } catch (JSONException ignored) {
            }
        }
    }

    private void callNumber(String num) {
        if (num.length() < 8)
            Toast.makeText(MapActivity.this, "شماره تماس مسافر نامشخص است", Toast.LENGTH_LONG).show();
        else {
            // A 10-digit number without a leading zero becomes 11 digits.
            if (num.charAt(0) != '0')
                num = "0" + num;

            // A call_url shorter than 5 characters means dialling directly. Otherwise the call
            // goes through LoadCall. If the permission is missing it is only requested here, and
            // this tap places no call.
            if (DataService.call_url.length() < 5) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                else
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num)));

            } else {
                LoadCall(num);
                Toast.makeText(MapActivity.this, "تماس امن با مسافر. لطفا حدود 45 ثانیه صبر نمایید", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void bottonB1Click(View v) {
        stopSound();
        // Any press of this button marks the service as seen, whatever the status.
        DataService.svrSeen = true;
        if (DataService.pageStatus == 0) {
            GoReady();
        } else if (DataService.pageStatus == 1) {
            DataService.showAlert(this, "خروج از کار", "مطمئن به خروج و اتمام کار هستید؟ (از نوبت خارج خواهید شد)", "تاييد", "انصراف", 0, new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(int btnIndex) {
                    if (btnIndex == 1) {
                        DataService.working = false;
                        DataService.goOutOfZone = "1";
                        Intent intent1 = new Intent(MapActivity.this, StartActivity.class);
                        startActivity(intent1);
                    }
                }
            });
        } else if (DataService.pageStatus == 2) {
            // With OK_LONG_CLICK set, a plain tap does not accept the service.
            if (!DataService.OK_LONG_CLICK) {
                okSvrTask(1, DataService.SID, DataService.callID, 0);
                // The grab time is in epoch seconds and is persisted together with the service id
                // it belongs to. It starts the FROMDISTANCEMAXTIME window checked in status 3.
                grabStartTime = (long) Math.floor(System.currentTimeMillis() / 1000);
                svrgrabmin_id = DataService.SID;
                SharedPreferences.Editor ed = DataService.settings.edit();
                ed.putLong("svrgrabmin", grabStartTime);
                ed.putInt("svrgrabmin_id", DataService.SID);
                ed.apply();
            }
        } else if (DataService.pageStatus == 3) {
            try {
                // approximate distance in meters between the driver and the pickup point
                if (DataService.fromDistance>0 && (DataService.FROMDISTANCEMAXTIME==0 || (DataService.FROMDISTANCEMAXTIME*60)>=((long)Math.floor(System.currentTimeMillis() / 1000)-grabStartTime)) && (DataService.lat == 0 || DataService.lng == 0) && !DataService.service.isNull("Fromlat") && !DataService.service.isNull("Fromlng") && DataService.service.getDouble("Fromlat") > 0.0 && DataService.service.getDouble("Fromlng") > 0.0) {
                    DataService.showAlert(this, "موقعیت نامشخص", "دستگاه هنوز موقعیت شما را نیافته است. بعد از موقعیت یابی می توانید سوار شدن مسافر را ثبت نمایید", "تاييد", "", 0, null);
                } else if (DataService.fromDistance>0 && (DataService.FROMDISTANCEMAXTIME==0 || (DataService.FROMDISTANCEMAXTIME*60)>=((long)Math.floor(System.currentTimeMillis() / 1000)-grabStartTime)) && DataService.lat > 0 && DataService.lng > 0 && !DataService.service.isNull("Fromlat") && !DataService.service.isNull("Fromlng") && DataService.service.getDouble("Fromlat") > 0.0 && DataService.service.getDouble("Fromlng") > 0.0 && (Math.sqrt(Math.pow(Math.abs(DataService.lat - DataService.service.getDouble("Fromlat"))*112.3931987,2)+Math.pow(Math.abs(DataService.lng - DataService.service.getDouble("Fromlng"))*87.4607581,2))*1000.0>DataService.fromDistance)) {
                    DataService.showAlert(this, "فاصله زیاد", "فاصله شما از مبدا مسافر زیاد است. لطفا در زمان سوار کردن مسافر، گزینه سوار شدن مسافر را بزنید.", "تاييد", "", 0, null);
                } else {
                    // The trip distance, start position and start time are reset before reporting
                    // the grab, so the metering starts at boarding.
                    DataService.isNear = false;
                    DataService.startTime = (int) Math.floor(System.currentTimeMillis() / 1000);
                    SharedPreferences.Editor ed = DataService.settings.edit();
                    ed.putString("skm", "0");
                    ed.putString("startLat", String.valueOf(DataService.lat));
                    ed.putString("startLng", String.valueOf(DataService.lng));
                    ed.putLong("svrmin", DataService.startTime);
                    ed.apply();
                    DataService.SKM = 0;
                    if (DataService.save_cu_pos) {
                        DataService.showAlert(this, "ثبت موقعیت مسافر", "آیا موقعیت فعلی به عنوان موقعیت آدرس مبدا مسافر نیز ثبت شود؟ بعدا برای رهیابی استفاده خواهد شد", "تاييد", "انصراف", 0, new DataService.DialogInterface() {
                            @Override
                            public void onDialogFinished(int btnIndex) {
                                int isRequest = 0;
                                if (btnIndex == 1) {
                                    isRequest = 1;
                                }
                                // isRequest is 1 only for the confirm button. The grab is sent and
                                // status 4 is set whichever button closes the dialog.
                                upTask("grab", String.valueOf(DataService.SID), isRequest);
                                setStatus(4);
                            }
                        });
                    } else {
                        upTask("grab", String.valueOf(DataService.SID), 0);
                        setStatus(4);
                    }
                }
            } catch (JSONException ignored) {
            }
        } else if (DataService.pageStatus == 4) {
            startActivity(new Intent(MapActivity.this, EndSvrActivity.class));
        }
    }

    public void bottonB2Click(View v) {
        stopSound();
        if (DataService.pageStatus == 1)
            startActivity(new Intent(this, ReserveReportActivity.class));
        else if (DataService.pageStatus == 2)
            DataService.showAlert(this, "رد سرويس", "مطمئن به رد اين سرويس هستيد؟", "تاييد", "انصراف", 0, new DataService.DialogInterface() {
                @Override
                public void onDialogFinished(int btnIndex) {
                    if (btnIndex == 1) {
                        okSvrTask(0, DataService.SID, DataService.callID, 0);
                        needCheckTSH = true;
                    }
                }
            });
        else if (DataService.pageStatus == 3) {
            // A null BPrice or SPrice counts as 0. A JSON error keeps whatever had been summed so
            // far.
            double p = 0;
            try {
                if (!DataService.service.isNull("BPrice"))
                    p = DataService.service.getDouble("BPrice");
                if (!DataService.service.isNull("SPrice"))
                    p += DataService.service.getDouble("SPrice");
            } catch (JSONException ignored) {
            }

            // Cancelling is blocked only when the limit is positive and the sum is strictly above
            // it.
            if (DataService.CancelSvrMaxPrice > 0 && p > DataService.CancelSvrMaxPrice)
                DataService.showAlert(this, "مبلغ بالای سرویس", "امکان لغو سرویس برای مبلغ پایه بالاتر یا برابر با " + DataService.format.format(DataService.CancelSvrMaxPrice) + " وجود ندارد.", "تاييد", "", 0, null);
            else if (DataService.CancelSvrDes == null || DataService.CancelSvrDes.length() == 0)
                DataService.showAlert(this, "انصراف مسافر از سرويس", "اين سرويس کنسل خواهد شد. آیا مسافر اين سرويس را کنسل کرده است؟", "تاييد", "انصراف", 0, new DataService.DialogInterface() {
                    @Override
                    public void onDialogFinished(int btnIndex) {
                        if (btnIndex == 1) {
                            okSvrTask(2, DataService.SID, DataService.callID, 0);
                        }
                    }
                });
            else {
                ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenu);
                final PopupMenu popupMenu1 = new PopupMenu(ctw, findViewById(R.id.linearLayout_top));
                try {
                    // If one entry fails to parse, the entries after it are dropped and the
                    // earlier ones stay in the menu.
                    for (int c = 0; c < DataService.CancelSvrDes.length(); c++) {
                        popupMenu1.getMenu().add(Menu.NONE, DataService.CancelSvrDes.getJSONObject(c).getInt("ID"), c, DataService.CancelSvrDes.getJSONObject(c).getString("Des"));
                    }
                } catch (JSONException e) {
                }

                popupMenu1.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        okSvrTask(2, DataService.SID, DataService.callID, item.getItemId());
                        return false;
                    }
                });
                popupMenu1.show();
            }
        } else if (DataService.pageStatus == 4) {
            try {
                // When SAVE_DEST is set, a destination must be chosen (a null or 0 DestID) before
                // the stop toggle is reachable.
                if (DataService.SAVE_DEST && (DataService.service.isNull("DestID") || DataService.service.getInt("DestID") == 0)) {
                    Intent myIntent = new Intent(this, DestListActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("id", DataService.SID);
                    myIntent.putExtras(b);
                    startActivity(myIntent);
                } else {
                    // toggle the stop state and accumulate the stopped seconds
                    boolean stoped = DataService.settings.getBoolean("stoped", false);
                    SharedPreferences.Editor ed = DataService.settings.edit();

                    ed.putBoolean("stoped", !stoped);
                    // The first press stores the stop moment. The next press adds the elapsed
                    // seconds to stopmin; for example, stopping at 1000 and resuming at 1090 adds
                    // 90.
                    if (!stoped)
                        ed.putLong("stoptime", (int) Math.floor(System.currentTimeMillis() / 1000));
                    else
                        ed.putLong("stopmin", DataService.settings.getLong("stopmin", 0) + ((int) Math.floor(System.currentTimeMillis() / 1000) - DataService.settings.getLong("stoptime", 0)));
                    ed.apply();
                    // The status is set to 4 again so the screen reflects the new stop state.
                    setStatus(4);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    long grabStartTime = 0;
    int svrgrabmin_id = 0;
    public void PopupMsgClick(View v) {
        PopupMsgT.setVisibility(View.GONE);
        stopSound();
    }

    public void myposClick(View v) {
        // Only lat is tested, so a fix with lat set and lng still 0 is centred on anyway.
        if (DataService.lat == 0) {
            Toast.makeText(this, getResources().getString(R.string.gpsNotFindYet), Toast.LENGTH_LONG).show();
        } else {
            if (mapController != null) {
                mapController.setZoom(15.0);
                mapController.setCenter(new GeoPoint(DataService.lat, DataService.lng));
            }
            if (DataService.isAcurate)
                Toast.makeText(MapActivity.this, getResources().getString(R.string.yourpos), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(MapActivity.this, getResources().getString(R.string.yourcustompos), Toast.LENGTH_SHORT).show();
        }
    }

    public void menu1Click(View v) {
        showMenu(false);
        startActivity(new Intent(this, BalanceActivity.class));
    }

    public void menu2Click(View v) {
        showMenu(false);
        startActivity(new Intent(this, ServiceReportActivity.class));
    }

    public void menu10Click(View v) {
        showMenu(false);
        startActivity(new Intent(this, ReserveReportActivity.class));
    }

}
