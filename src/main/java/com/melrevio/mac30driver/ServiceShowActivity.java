/*
 * Shows one ride service on a map and in a text summary, and lets the user accept or decline it.
 * The service arrives as a JSON string in the "svr" extra. onCreate first drops stale entries from
 * the shared DataService.pSvrList. It then sets up online or offline tiles and adds three hidden
 * markers, and loaded() binds the views and renders the service through setToSvr. With the
 * "isPublic" extra, arrow images page through pSvrList, and a two-second timer re-renders when the
 * list size or the shown entry's JSON changes. Accepting clears the list and stores the chosen ID
 * in DataService; declining removes the current entry from the list.
 */
package com.melrevio.mac30driver;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.tilesource.FileBasedTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class ServiceShowActivity extends AppCompatActivity {
    MapView mapView;
    private IMapController mapController = null;
    /**
     * These are the pickup (pos_from), destination (pos_to) and second destination (pos_to2)
     * markers. onCreate creates them hidden, and setToSvr moves and shows each one only when its
     * latitude is present and positive.
     */
    Marker cuMarkerOSM, DestMarkerOSM, Dest2MarkerOSM;
    ImageView rightI, leftI;
    /**
     * Position of shownSvr inside DataService.pSvrList. It is -1 when the service is not in the
     * list or the view is not public, and setToSvr resets it on every call.
     */
    int pSvrIndex = -1;

    TextView nameT, kmT, addressT, priceT, startT, endT, dateT, desT;
    /**
     * ID of the last service rendered by setToSvr, or 0 before any. supportClick passes it as
     * "SvrID".
     */
    int ID = 0;

    Timer timer;
    TimerTask timerTask;
    /**
     * Built on the thread that creates the activity, so timer ticks posted through it run on the
     * UI thread and may touch views.
     */
    final Handler handler = new Handler();
    /**
     * List size last seen by the timer. loaded() seeds it before starting the timer, so only later
     * size changes cause a re-render.
     */
    public int cnt = 0;

    /**
     * Service currently on screen. OKClick, fromClick, toClick and the timer all read it; it stays
     * null until the "svr" extra parses.
     */
    JSONObject shownSvr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allowOnLockScreen();
        setContentView(R.layout.activity_service_show);
        // Runs before loaded() so that expired entries are gone before cnt is seeded and pSvrIndex
        // is searched.
        check();
        mapView = findViewById(R.id.map_view);


        // "ONLINE" downloads MAPNIK tiles with a fixed zoom range of 8 to 20. Any other value
        // reads tiles from an sqlite archive on external storage, with zoom and scroll limits
        // taken from DataService.
        if (DataService.mapType.equals("ONLINE")) {

            Configuration.getInstance().setUserAgentValue("com.google.firebase.encoders.json");

            mapView.setTileSource(TileSourceFactory.MAPNIK);
            mapView.setMultiTouchControls(true);

            mapView.setMinZoomLevel(8.0);
            mapView.setMaxZoomLevel(20.0);

        } else {
            mapView.setUseDataConnection(false);


            OfflineTileProvider tileProvider;

            File listFile[];
            File archiveFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/osmdroid/map.sqlite");
            // Returning here skips marker creation and loaded(), so the views stay unfilled and
            // mapController stays null.
            if (!archiveFile.exists()) {
                Toast.makeText(this, "فایل نقشه به حافظه موبایل کپی نشد. مجوز دسترسی به حافظه را صادر کنید یا اینکه فایل نقشه را دستی کپی نمایید", Toast.LENGTH_LONG).show();
                return;
            }
            listFile = new File[1];
            listFile[0] = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/osmdroid/map.sqlite");
            try {
                // If the provider itself cannot be built, onCreate returns just as it does for a
                // missing file. Failures while applying the source or the limits are swallowed in
                // the inner catch, and the provider stays set.
                tileProvider = new OfflineTileProvider(new SimpleRegisterReceiver(this), listFile);

                try {
                    mapView.setTileProvider(tileProvider);
                    // The tile source is looked up by the name held in DataService.mapProvider.
                    mapView.setTileSource(FileBasedTileSource.getSource(DataService.mapProvider));

                    mapView.setMinZoomLevel(DataService.startZoom);
                    mapView.setMaxZoomLevel(DataService.endZoom);
                    mapView.setScrollableAreaLimitLatitude(DataService.latNorth, DataService.latSouth, 0);
                    mapView.setScrollableAreaLimitLongitude(DataService.longWest, DataService.longEast, 0);
                } catch (Exception ignore) {

                }
            } catch (Exception s) {
                return;
            }
        }

        try {
            mapController = mapView.getController();
            mapController.setZoom(15.0);
            // The start point is the midpoint of the DataService bounds, for example latNorth 36
            // and latSouth 34 give latitude 35. These bounds are used in online mode too.
            GeoPoint startPoint = new GeoPoint((DataService.latNorth + DataService.latSouth) / 2, (DataService.longWest + DataService.longEast) / 2);
            mapController.setCenter(startPoint);
            mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);


            mapView.setMultiTouchControls(true);

            // All three markers start hidden at the map center. The center-bottom anchor puts the
            // pin's tip on the point, and a null info window means a tap opens no popup.
            cuMarkerOSM = new Marker(mapView);
            cuMarkerOSM.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            cuMarkerOSM.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_from, null));
            cuMarkerOSM.setInfoWindow(null);

            cuMarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2, (DataService.longWest + DataService.longEast) / 2));

            cuMarkerOSM.setVisible(false);
            mapView.getOverlays().add(cuMarkerOSM);

            DestMarkerOSM = new Marker(mapView);
            DestMarkerOSM.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            DestMarkerOSM.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to, null));
            DestMarkerOSM.setInfoWindow(null);

            DestMarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2, (DataService.longWest + DataService.longEast) / 2));

            DestMarkerOSM.setVisible(false);
            mapView.getOverlays().add(DestMarkerOSM);

            Dest2MarkerOSM = new Marker(mapView);
            Dest2MarkerOSM.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            Dest2MarkerOSM.setIcon(ResourcesCompat.getDrawable(getResources(), R.mipmap.pos_to2, null));
            Dest2MarkerOSM.setInfoWindow(null);

            Dest2MarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2, (DataService.longWest + DataService.longEast) / 2));

            Dest2MarkerOSM.setVisible(false);
            mapView.getOverlays().add(Dest2MarkerOSM);

            // Any exception from view binding or rendering is swallowed here, which leaves the
            // screen partly filled.
            loaded();

        } catch (Exception ignored) {

        }


    }

    private void allowOnLockScreen() {

        // API 27 and later use the activity methods and ask the keyguard to dismiss, with no
        // callback to observe the result. Older versions set the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(ServiceShowActivity.this, null);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    public void loaded() {
        init();

        // The "needok" extra only decides whether the R.id.btns container is shown.
        if (getIntent().hasExtra("needok")) {
            findViewById(R.id.btns).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btns).setVisibility(View.GONE);
        }

        if (getIntent().hasExtra("svr")) {

            try {
                // Bad JSON leaves shownSvr null, and nothing is rendered.
                shownSvr = new JSONObject(getIntent().getStringExtra("svr"));
                setToSvr(shownSvr);

            } catch (JSONException e) {

            }
        }

        if (getIntent().hasExtra("isPublic")) {
            // Seeding cnt with the current size keeps the first tick from re-rendering when
            // nothing changed.
            cnt = DataService.pSvrList.size();
            startTimer();
        }
    }

    /**
     * Renders one service onto every view, then recomputes pSvrIndex and the arrows, then places
     * the markers and the map. Each section sets visibility both ways, so it can be called again
     * with a different service. A JSONException in the text section skips the rest of that
     * section, but the arrows and the map are still updated.
     */
    public void setToSvr(JSONObject svr) {

        try {
            if (getIntent().hasExtra("isPublic")) {
                // In public views every render overwrites publicServiceID, so paging or a timer
                // refresh leaves it holding the last service shown.
                DataService.publicServiceID = svr.getInt("ID");
            }

            if (svr.isNull("Name")) {
                nameT.setText("مسافر : حضوری");
            } else {
                nameT.setText("مسافر : " + svr.getString("Name"));
            }


            // The address is shown only when FromAddress is set. The destination comes from
            // ToAddress, else from a non-blank DestName, else only the origin is shown.
            if (svr.isNull("FromAddress")) {
                addressT.setVisibility(View.GONE);
            } else {
                addressT.setVisibility(View.VISIBLE);

                if (svr.isNull("ToAddress")) {
                    if (svr.isNull("DestName") || svr.getString("DestName").trim().isEmpty()) {
                        addressT.setText("    از : " + svr.getString("FromAddress"));
                    } else {
                        addressT.setText("    از : " + svr.getString("FromAddress") + "\n\n    به : " + svr.getString("DestName"));
                    }

                } else {
                    addressT.setText("    از : " + svr.getString("FromAddress") + "\n\n    به : " + svr.getString("ToAddress"));
                }

            }

            // The color and visibility are reset first because an earlier service may have left kmT
            // red or hidden.
            kmT.setTextColor(getColor(R.color.colorText));
            kmT.setVisibility(View.VISIBLE);
            // A status below 3 shows commission state: missing or 0 means not completed, -1 means
            // no commission, and any other value shows the rounded percent in red. Statuses 3, 4
            // and 6 each show a fixed cancellation label. Status 5 shows the KM value plus MinReal
            // minutes when present. Any other status, or a null status, hides kmT.
            if (!svr.isNull("Status")) {

                if (svr.getInt("Status") < 3) {
                    if (svr.isNull("Commission") || svr.getDouble("Commission")==0) {
                        kmT.setText("تکميل نشده");
                    }else{
                        if (svr.getDouble("Commission")==-1){
                            kmT.setText("بدون کمیسیون :0%");
                        }else{
                            // For example, a Commission of 7.6 rounds to 8 and is shown through
                            // DataService.format followed by a percent sign.
                            kmT.setText("کمیسیون پایین:" + DataService.format.format(Math.round(svr.getDouble("Commission"))) + "%");
                        }

                        kmT.setTextColor(getColor(R.color.colorredbold));
                    }
                } else {

                    if (svr.getInt("Status") == 3) {
                        kmT.setText("کنسل توسط راننده");
                    } else if (svr.getInt("Status") == 4) {
                        kmT.setText("کنسل توسط مسافر");

                    } else if (svr.getInt("Status") == 6) {
                        kmT.setText("کنسل توسط مرکز");
                    }else if (svr.getInt("Status") == 5) {
                        if (svr.isNull("KM")) {
                            kmT.setVisibility(View.GONE);
                        } else {
                            String km = svr.getString("KM");
                            if (svr.isNull("MinReal")) {
                                kmT.setText(km + " کيلومتر ");
                            } else {
                                kmT.setText(km + " کيلومتر در " + svr.getString("MinReal") + " دقيقه");
                            }
                        }


                    } else {
                        kmT.setVisibility(View.GONE);
                    }
                }
            } else {
                kmT.setVisibility(View.GONE);
            }


            String price;
            // A positive FinalPrice wins. Otherwise, a status below 2 shows BPrice plus SPrice
            // rounded (120000 + 15000 gives 135000), or BPrice alone, or "-". A status of 2 or
            // more shows the non-positive FinalPrice if present, or "-". Status must be present
            // here, or getInt throws and the rest of the text section is skipped.
            if (svr.isNull("FinalPrice") || svr.getDouble("FinalPrice")<=0) {
                if (svr.getInt("Status") < 2) {

                    if (svr.isNull("BPrice")) {
                        price = "-";
                    } else {
                        if (svr.isNull("SPrice")) {
                            price = DataService.format.format(Math.round(svr.getDouble("BPrice")));
                        } else {
                            price = DataService.format.format(Math.round(svr.getDouble("BPrice") + svr.getDouble("SPrice")));
                        }
                    }
                } else {

                    if (svr.isNull("FinalPrice")) {
                        price = "-";
                    } else {
                        price = DataService.format.format(Math.round(svr.getDouble("FinalPrice")));
                    }
                }
            } else {
                price = DataService.format.format(Math.round(svr.getDouble("FinalPrice")));
            }



            // For statuses above 2, the rounded Commission is appended in parentheses after the
            // price.
            if (svr.getInt("Status") > 2) {
                if (svr.has("Commission") && !svr.isNull("Commission")) {
                    price += " (" + DataService.format.format(Math.round(svr.getDouble("Commission")))+")";
                }
            }


            priceT.setText(price);

            // Date and Time are required: getString throws on a missing key, which skips the
            // description, the ID and the timing lines.
            dateT.setText(svr.getString("Date") + "  " + svr.getString("Time"));

            if (svr.isNull("Des") || svr.getString("Des").trim().isEmpty()) {
                desT.setVisibility(View.GONE);
            } else {
                desT.setText(svr.getString("Des").trim());
                desT.setVisibility(View.VISIBLE);
            }


            // Stored for supportClick.
            ID = svr.getInt("ID");


            // Values are treated as minutes of a day, and any non-positive one hides the L3 timing
            // block.
            int begin_value = DataService.timeToNumber(svr.getString("Start"));
            int grab_value = DataService.timeToNumber(svr.getString("Grab"));
            int end_value = DataService.timeToNumber(svr.getString("End"));

            if (begin_value > 0 && grab_value > 0 && end_value > 0) {

                int diff = 0;

                // A grab earlier than the begin value wraps past midnight. For example, begin 1430
                // and grab 10 give 1440 - 1430 + 10 = 20.
                if (grab_value >= begin_value) {
                    diff = grab_value - begin_value;
                } else {
                    diff = 1440 - begin_value + grab_value;
                }

                // Sixty minutes or more is formatted by numberToTime; shorter spans print the raw
                // count.
                if (diff >= 60) {
                    startT.setText("شروع تا سوار کردن:" + DataService.numberToTime(diff) + "دقیقه");
                } else {
                    startT.setText("شروع تا سوار کردن:" + diff + "دقیقه");
                }

                diff = 0;
                if (end_value >= grab_value) {
                    diff = end_value - grab_value;
                } else {
                    // This wraps the same way. For example, grab 1435 and end 5 give 5 + (1440 -
                    // 1435) = 10.
                    diff = end_value + (1440 - grab_value);
                }

                if (diff >= 60) {
                    endT.setText("سوار تا پیاده کردن:" + DataService.numberToTime(diff) + "دقیقه");
                } else {
                    endT.setText("سوار تا پیاده کردن:" + diff + "دقیقه");
                }

                findViewById(R.id.L3).setVisibility(View.VISIBLE);


            } else {
                findViewById(R.id.L3).setVisibility(View.GONE);
            }

        } catch (JSONException e) {

        }

        // The arrows are hidden by default, and only public views turn them back on through
        // setNavB.
        rightI.setVisibility(View.GONE);
        leftI.setVisibility(View.GONE);

        pSvrIndex = -1;

        if (getIntent().hasExtra("isPublic")) {
            //find index
            try {
                // This is a linear search by ID. If the shown service is no longer in the list,
                // pSvrIndex stays -1 and no arrow is shown.
                for (int i = 0; i < DataService.pSvrList.size(); i++) {
                    if (svr.getInt("ID") == DataService.pSvrList.get(i).getInt("ID")) {
                        pSvrIndex = i;
                        break;
                    }
                }
            } catch (JSONException e) {
            }
            //end find index


            setNavB();
        }


        try {
            int numMarker = 0;

            // The bounds start inverted so that the first included point sets all four. Points
            // whose latitude is null or not positive are skipped, which hides that marker and its
            // button; the second destination has no button.
            double oNorth = -90, oSouth = 90, oWest = 180, oEast = -180;
            if (svr.isNull("Fromlat") || svr.getDouble("Fromlat") <= 0) {
                findViewById(R.id.fromB).setVisibility(View.GONE);
                cuMarkerOSM.setVisible(false);
            } else {
                numMarker++;
                findViewById(R.id.fromB).setVisibility(View.VISIBLE);
                cuMarkerOSM.setPosition(new GeoPoint(svr.getDouble("Fromlat"), svr.getDouble("Fromlng")));
                cuMarkerOSM.setVisible(true);
                oNorth = Math.max(svr.getDouble("Fromlat"), oNorth);
                oSouth = Math.min(svr.getDouble("Fromlat"), oSouth);
                oWest = Math.min(svr.getDouble("Fromlng"), oWest);
                oEast = Math.max(svr.getDouble("Fromlng"), oEast);
            }

            if (svr.isNull("Tolat") || svr.getDouble("Tolat") <= 0) {
                findViewById(R.id.toB).setVisibility(View.GONE);
                DestMarkerOSM.setVisible(false);
            } else {
                numMarker++;
                findViewById(R.id.toB).setVisibility(View.VISIBLE);
                DestMarkerOSM.setPosition(new GeoPoint(svr.getDouble("Tolat"), svr.getDouble("Tolng")));
                DestMarkerOSM.setVisible(true);
                oNorth = Math.max(svr.getDouble("Tolat"), oNorth);
                oSouth = Math.min(svr.getDouble("Tolat"), oSouth);
                oWest = Math.min(svr.getDouble("Tolng"), oWest);
                oEast = Math.max(svr.getDouble("Tolng"), oEast);
            }

            if (svr.isNull("To2lat") || svr.getDouble("To2lat") <= 0) {
                Dest2MarkerOSM.setVisible(false);
            } else {
                numMarker++;
                Dest2MarkerOSM.setPosition(new GeoPoint(svr.getDouble("To2lat"), svr.getDouble("To2lng")));
                Dest2MarkerOSM.setVisible(true);
                oNorth = Math.max(svr.getDouble("To2lat"), oNorth);
                oSouth = Math.min(svr.getDouble("To2lat"), oSouth);
                oWest = Math.min(svr.getDouble("To2lng"), oWest);
                oEast = Math.max(svr.getDouble("To2lng"), oEast);
            }

            // With a single point all four bounds collapse onto it, so (oNorth, oWest) is that
            // point. With two or three points the map fits their box without animation, and with
            // none the map is left where it was.
            if (numMarker == 1) {
                mapController.setZoom(15.0);
                mapController.setCenter(new GeoPoint(oNorth, oWest));
            } else if (numMarker > 0) {
                BoundingBox boundingBox = new BoundingBox(oNorth, oEast, oSouth, oWest);
                mapView.zoomToBoundingBox(boundingBox, false);
            }

        } catch (Exception ignore) {


        }

    }

    /**
     * The first entry shows only rightI, the last shows only leftI, and any entry between shows
     * both. A list of one, or an index of -1, shows none.
     */
    public void setNavB() {
        rightI.setVisibility(View.GONE);
        leftI.setVisibility(View.GONE);
        if (DataService.pSvrList.size() > 1) {
            if (pSvrIndex == 0) {
                rightI.setVisibility(View.VISIBLE);
            } else if (pSvrIndex == (DataService.pSvrList.size() - 1)) {
                leftI.setVisibility(View.VISIBLE);
            } else if (pSvrIndex != -1) {
                rightI.setVisibility(View.VISIBLE);
                leftI.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The index stops at the last entry, where a press re-renders the same service. From -1 it
     * moves to the first entry.
     */
    public void rightClick(View view) {
        if (pSvrIndex < (DataService.pSvrList.size() - 1)) {
            pSvrIndex++;
        }
        // shownSvr follows the index, for OK, the map buttons and the timer
        setToSvr(shownSvr = DataService.pSvrList.get(pSvrIndex));
    }

    /**
     * The index stops at 0, where a press re-renders the first entry.
     */
    public void leftClick(View view) {
        if (pSvrIndex > 0) {
            pSvrIndex--;
        }
        setToSvr(shownSvr = DataService.pSvrList.get(pSvrIndex));
    }

    public void backClick(View view) {
        finish();
    }

    public void OKClick(View view) {
        // onResume set CANCELED as the default, so only this button reports OK to the caller.
        setResult(Activity.RESULT_OK);
        // Accepting empties the shared public list and records the ID from shownSvr.
        DataService.pSvrList.clear();

        try {
            DataService.publicServiceID = shownSvr.getInt("ID");
        } catch (JSONException ignored) {
        }
        finish();
    }

    /**
     * In public views this removes the entry at pSvrIndex from the shared list. A bad index, such
     * as -1, is swallowed, and the screen still closes.
     */
    public void cancelClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        if (getIntent().hasExtra("isPublic")) {
            try {
                DataService.pSvrList.remove(pSvrIndex);
            } catch (Exception ignore) {

            }
        }
        finish();
    }

    /**
     * Recenters at zoom 15 on the pickup point. fromB is visible only when Fromlat is positive,
     * and a JSON failure is rethrown unchecked.
     */
    public void fromClick(View view) {
        try {
            mapController.setZoom(15.0);
            mapController.setCenter(new GeoPoint(shownSvr.getDouble("Fromlat"), shownSvr.getDouble("Fromlng")));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void supportClick(View v) {
        Intent intent = new Intent(this, NewSupportActivity.class);
        intent.putExtra("SvrID",ID);
        startActivity(intent);
    }

    /**
     * Same as fromClick, but for the Tolat and Tolng destination.
     */
    public void toClick(View view) {

        try {
            mapController.setZoom(15.0);
            mapController.setCenter(new GeoPoint(shownSvr.getDouble("Tolat"), shownSvr.getDouble("Tolng")));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onResume() {
        // The flag stays true only while the activity is in the foreground, between onResume and
        // onPause. Resetting the result on every resume makes a back press or finish report cancel
        // unless OKClick runs.
        DataService.is_inside_svr_list = true;
        setResult(Activity.RESULT_CANCELED);
        super.onResume();


    }

    @Override
    public void onPause() {
        super.onPause();
        DataService.is_inside_svr_list = false;
    }


    @Override
    public void onStop() {
        super.onStop();
        // Only public views start the timer, so only they stop it, and onRestart starts it again.
        if (getIntent().hasExtra("isPublic")){
            stoptimertask();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onStop cancelled the old timer, so a fresh one is started, but only if a service was
        // parsed.
        if (getIntent().hasExtra("isPublic") && shownSvr != null)
            startTimer();
    }

    /**
     * Binds the views and their fonts. It must run before setToSvr, which uses these fields;
     * loaded() calls it first.
     */
    private void init() {

        TextView t = findViewById(R.id.titleT);
        t.setTypeface(DataService.Titr);
        t =  findViewById(R.id.OKB);
        t.setTypeface(DataService.Titr);

        t =  findViewById(R.id.cancelB);
        t.setTypeface(DataService.Titr);

        t =  findViewById(R.id.fromB);
        t.setTypeface(DataService.Yekan);

        t =  findViewById(R.id.toB);
        t.setTypeface(DataService.Yekan);


        leftI = findViewById(R.id.goLeft);
        rightI = findViewById(R.id.goRight);

        nameT = findViewById(R.id.nameT);
        nameT.setTypeface(DataService.Titr);

        kmT = findViewById(R.id.kmT);
        kmT.setTypeface(DataService.Titr);

        addressT = findViewById(R.id.addressT);
        addressT.setTypeface(DataService.Titr);

        priceT = findViewById(R.id.priceT);
        priceT.setTypeface(DataService.Titr);

        startT = findViewById(R.id.startT);
        startT.setTypeface(DataService.Titr);

        endT = findViewById(R.id.endT);
        endT.setTypeface(DataService.Titr);

        dateT = findViewById(R.id.dateT);
        dateT.setTypeface(DataService.Titr);

        desT = findViewById(R.id.desT);
        desT.setTypeface(DataService.Titr);


    }


    /**
     * Each call creates a new Timer. The first tick comes after 2 seconds and then every 2
     * seconds, on the timer's thread, which only posts work to handler.
     */
    public void startTimer() {
        timer = new Timer();
        initializeTimerTask();
        timer.schedule(timerTask, 2000, 2000);
    }

    /**
     * Nulling the timer makes a second call do nothing.
     */
    public void stoptimertask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Each tick first re-renders when the list size changed, which refreshes pSvrIndex and the
     * arrows. It then looks for the entry with the shown ID whose JSON differs, adopts that entry
     * and re-renders it, stopping at the first match.
     */
    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            public void run() {

                handler.post(() -> {

                    // cnt holds the list size last seen, so any change in size finds the shown
                    // service's new index and re-evaluates the arrows.
                    if (cnt != DataService.pSvrList.size()) {
                        cnt = DataService.pSvrList.size();
                        setToSvr(shownSvr);
                    }

                    try {


                        for (int i = 0; i < DataService.pSvrList.size(); i++) {
                            if (shownSvr.getInt("ID") == DataService.pSvrList.get(i).getInt("ID")) {
                                // The whole serialized object is compared, so any field change
                                // triggers a render. Adopting the list entry makes the next tick
                                // compare equal, so the render is not repeated.
                                if (!shownSvr.toString().equals(DataService.pSvrList.get(i).toString())) {
                                    shownSvr=DataService.pSvrList.get(i);
                                    setToSvr(shownSvr);
                                    return;
                                }
                            }
                        }

                    } catch (JSONException ignore) {
                        }

                });
            }
        };
    }


    /**
     * Drops every entry whose "tm" millisecond timestamp is older than two minutes. For example, a
     * now of 1,000,000 gives a cutoff of 880,000. An entry without a numeric tm makes getLong
     * throw, and that is rethrown unchecked out of onCreate.
     */
    public void check() {


        long t = System.currentTimeMillis();

        try {
            //در دو دقیقه حذف می شود
            long cutoff = t - (2 * 60000);


            // Walking backwards keeps indices that are not yet visited valid after a removal.
            for (int i = DataService.pSvrList.size() - 1; i >= 0; i--) {

                // An entry exactly at the cutoff is kept.
                if (DataService.pSvrList.get(i).getLong("tm") < cutoff) {
                    DataService.pSvrList.remove(i);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }


    }
}
