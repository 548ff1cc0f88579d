package com.melrevio.mac30driver;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.tilesource.FileBasedTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MapActivity extends AppCompatActivity {

    private IMapController mapController = null;
    /**
     * This is set to true only in startapp().
     */
    private boolean ActivityStarted = false;

    Marker myPosMarkerOSM;
    Marker cuMarkerOSM;
    Marker DestMarkerOSM;
    Marker Dest2MarkerOSM;
    MapView mapView;
    ActivityResultLauncher<Intent> ResultLauncher;
    ActivityResultLauncher<Intent> ResultPubSvrLauncher;
    private ActivityResultLauncher<Intent> launcher;
    boolean pub_svr_is_free;
    int pub_svr_id;
    private BroadcastReceiver mMessageReceiver;
    private BroadcastReceiver mSvrCancelReceiver;
    private BroadcastReceiver mPubSvrReceiver;
    private BroadcastReceiver mTurnReceiver;
    private BroadcastReceiver mDebtReceiver;
    private BroadcastReceiver mNetworkReceiver;
    private BroadcastReceiver mServiceReceiver;

    protected void checkAndRun() {

        if (checkAllPermissions())
            startapp();

    }

    /**
     * Asks for at most one missing permission group per call and returns false as soon as it does.
     * The result callback calls checkAndRun() again, so the groups are walked one at a time in
     * this order: storage, location, background location, audio, then overlay. It returns true
     * only when every step is granted or skipped.
     */
    private boolean checkAllPermissions() {
        boolean askdectected = false;

        // When noStoragePrCheck is set, both the storage step and the audio step are skipped.
        if (!DataService.noStoragePrCheck) {
            boolean hasStorage = false;
            if (Build.VERSION.SDK_INT >= 30) {
                if (Environment.isExternalStorageManager())
                    hasStorage = true;
            } else {
                int write = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int read = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE);

                if (write == PackageManager.PERMISSION_GRANTED && read == PackageManager.PERMISSION_GRANTED)
                    hasStorage = true;
            }
            if (!hasStorage) {
                askdectected = true;
                requestStoragePermission();
            }

        }
        // Returning here keeps only one permission request pending at a time.
        if (askdectected) return false;

        //if location permission is not granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            askdectected = true;
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    21
            );
        }
        if (askdectected) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                askdectected = true;
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        },
                        22
                );
            }
        }
        if (askdectected) return false;
        if (!DataService.noStoragePrCheck) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.RECORD_AUDIO
                        }, 23
                );
                return false;
            }
        }

        SharedPreferences pref = getSharedPreferences("com.melrevio.mac30driver.settings", MODE_PRIVATE);
        // The overlay prompt is skipped for good once the stored "noDrawOverlays" flag is true.
        if (!(pref.contains("noDrawOverlays") &&
                pref.getBoolean("noDrawOverlays", false)) && !canDrawOverlays(this)) {
            DataService.showAlert(this, "\u0646\u0645\u0627\u06cc\u0634 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0633\u0631\u0648\u06cc\u0633",
                    "\u0628\u0631\u0627\u06cc \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0646\u0645\u0627\u06cc\u0634 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0633\u0631\u0648\u06cc\u0633 \u0647\u0627\u06cc \u0645\u0631\u06a9\u0632\u060c \u0627\u0632 \u0644\u06cc\u0633\u062a \u0628\u0631\u0646\u0627\u0645\u0647 \u0647\u0627\u060c \u0628\u0631\u0646\u0627\u0645\u0647 '" + getString(R.string.app_name) + "' \u0631\u0627 \u06cc\u0627\u0641\u062a\u0647 \u0648 \u0633\u067e\u0633 \u0645\u062c\u0648\u0632 \u0622\u0646 \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f",
                    getString(R.string.ok), "\u0646\u06cc\u0627\u0632\u06cc \u0646\u062f\u0627\u0631\u0645",
                    0, new DataService.DialogInterface() {
                        @Override
                        public void onDialogFinished(int selected) {
                            // Only choice 1 opens the overlay settings page. Any other choice
                            // stores the opt-out, so this dialog is not shown again.
                            if (selected == 1) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            } else {
                                SharedPreferences.Editor editor = getSharedPreferences("com.melrevio.mac30driver.settings", MODE_PRIVATE).edit();
                                editor.putBoolean("noDrawOverlays", true);
                                editor.apply();
                            }
                        }

                    });
            return false;
        }

        return true;
    }

    /**
     * On 8.1 and later the settings flag is taken as the answer. Below that, a negative flag is
     * checked by actually adding a zero-size, non-touchable overlay view. If the add succeeds the
     * permission is taken as working, and any exception counts as no permission.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) return Settings.canDrawOverlays(context);
        if (Settings.canDrawOverlays(context)) return true;
        try {
            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (mgr == null) return false; //getSystemService might return null
            View viewToAdd = new View(context);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
            viewToAdd.setLayoutParams(params);
            mgr.addView(viewToAdd, params);
            // The probe view is removed at once, so the check leaves nothing on screen.
            mgr.removeView(viewToAdd);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private ActivityResultLauncher<Intent> storageActivityResultLauncher;

    /**
     * On Android 11 and later, all-files access is granted on a system settings page rather than a
     * runtime dialog, and the result arrives through storageActivityResultLauncher. If the page
     * for this package cannot be opened, the general all-files page is used instead.
     */
    private void requestStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //Android is 11 (R) or above
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                intent.setData(uri);
                storageActivityResultLauncher.launch(intent);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                storageActivityResultLauncher.launch(intent);
            }
        } else {
            //Below android 11
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE

                    },
                    20
            );
        }

    }

    /**
     * Request codes 20 to 23 match the requests in checkAllPermissions(). A grant re-enters
     * checkAndRun() to reach the next step, and a denial ends in showErClose(). Code 21 re-runs
     * without reading the result, so a refused location request is simply asked again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 21) {
            checkAndRun();

        } else if (requestCode == 20) {
            if (grantResults.length > 0) {
                final boolean write = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // Results come back in the order they were requested: index 0 is write, index 1 is
                // read.
                final boolean read = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (write && read) {
                    checkAndRun();
                } else
                    showErClose();
            } else
                showErClose();
        } else if (requestCode == 22) {
            if (grantResults.length > 0) {
                final boolean write = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (write) {
                    checkAndRun();
                } else
                    showErClose();
            } else
                showErClose();
        }else if (requestCode == 23) {
            if (grantResults.length > 0) {
                final boolean write = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (write) {
                    checkAndRun();
                } else
                    showErClose();
            } else
                showErClose();
        } else if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // This repeats the top-button action now that CALL_PHONE is granted.
                    this.topBClick(null);
                }else{
                    Toast.makeText(this, "\u0627\u062c\u0627\u0632\u0647 \u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc \u0628\u0647 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u062f\u0627\u062f\u0647 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a!", Toast.LENGTH_LONG).show();
                }
            }
        }else if (requestCode == 96) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // This dials DataService.callToOpNumber directly. It runs only once CALL_PHONE
                    // is confirmed granted.
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + DataService.callToOpNumber)));
                }else{
                    Toast.makeText(this, "\u0627\u062c\u0627\u0632\u0647 \u062a\u0645\u0627\u0633 \u062a\u0644\u0641\u0646\u06cc \u0628\u0647 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u062f\u0627\u062f\u0647 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The dialog has only an exit button, and any choice closes the app.
     */
    private void showErClose() {
        DataService.showAlert(this, getString(R.string.error), "\u0628\u0647 \u062f\u0644\u06cc\u0644 \u0639\u062f\u0645 \u062a\u0627\u06cc\u06cc\u062f \u0645\u062c\u0648\u0632 \u0627\u0645\u06a9\u0627\u0646 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f",
                getString(R.string.exit), "",
                0, new DataService.DialogInterface() {
                    @Override
                    public void onDialogFinished(int selected) {
                        DataService.closeTheApp(MapActivity.this);
                    }

                });
    }

    /**
     * ActivityStarted and DataService.mapActivity are set first, and settings are loaded before
     * anything reads mapType, the zoom range or the bounds below.
     */
    private void startapp() {
        ActivityStarted = true;
        DataService.mapActivity = this;

        DataService.loadSettings(this);

        // These panels are hidden in onCreate and shown only once every permission step has
        // passed.
        findViewById(R.id.sliderLy).setVisibility(View.VISIBLE);
        findViewById(R.id.bakPan).setVisibility(View.VISIBLE);

        mapView = (MapView) findViewById(R.id.map_view);
        boolean notExist = false;
        // "ONLINE" uses downloaded MAPNIK tiles with zoom 1 to 20. Any other value uses the
        // offline file with zoom and area taken from DataService.
        if (DataService.mapType.equals("ONLINE")) {
            Configuration.getInstance().setUserAgentValue("com.google.firebase.encoders.json");
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            mapView.setMultiTouchControls(true);
            mapView.setMinZoomLevel(1.0);
            mapView.setMaxZoomLevel(20.0);
        } else {
            // Offline mode never fetches tiles over the network. Only the local sqlite file is
            // used.
            mapView.setUseDataConnection(false);
            File mapFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid/map.sqlite");

            // The bundled map is copied only when the file is missing, so an existing map.sqlite
            // is never overwritten. The copy goes in 1024-byte chunks.
            if (!mapFile.exists()) {
                File def_folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid/");
                if (!def_folder.exists())
                    def_folder.mkdirs();

                AssetManager mgr = this.getAssets();

                try {
                    InputStream ist = mgr.open("map.sqlite");
                    OutputStream ost = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid/map.sqlite");
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = ist.read(buffer)) != -1) {
                        ost.write(buffer, 0, length);
                    }
                    ist.close();
                    ost.flush();
                    ost.close();
                } catch (IOException e) {
                    Toast.makeText(this, "\u0641\u0627\u06cc\u0644 \u0646\u0642\u0634\u0647 \u0628\u0647 \u062d\u0627\u0641\u0638\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u06a9\u067e\u06cc \u0646\u0634\u062f. \u0645\u062c\u0648\u0632 \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u062d\u0627\u0641\u0638\u0647 \u0631\u0627 \u0635\u0627\u062f\u0631 \u06a9\u0646\u06cc\u062f \u06cc\u0627 \u0627\u06cc\u0646\u06a9\u0647 \u0641\u0627\u06cc\u0644 \u0646\u0642\u0634\u0647 \u0631\u0627 \u062f\u0633\u062a\u06cc \u06a9\u067e\u06cc \u0646\u0645\u0627\u06cc\u06cc\u062f", Toast.LENGTH_LONG).show();
                }
                // A fresh File is built so that exists() below reflects the result of the copy.
                mapFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid/map.sqlite");
            }
            if (mapFile.exists()) {
                try {
                    // A failure while setting up the offline provider is turned into a crash
                    // rather than leaving a half-configured map.
                    OfflineTileProvider tileProvider = new OfflineTileProvider(new SimpleRegisterReceiver(this), new File[]{mapFile});
                    mapView.setTileProvider(tileProvider);
                    mapView.setTileSource(FileBasedTileSource.getSource(DataService.mapProvider));
                    mapView.setMinZoomLevel((double) DataService.startZoom);
                    mapView.setMaxZoomLevel((double) DataService.endZoom);
                    // Scrolling is limited to the same bounds that define the start point, with a
                    // margin of 0 pixels.
                    mapView.setScrollableAreaLimitLatitude(DataService.latNorth, DataService.latSouth, 0);
                    mapView.setScrollableAreaLimitLongitude(DataService.longWest, DataService.longEast, 0);

                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            } else {
                Toast.makeText(this, "\u0641\u0627\u06cc\u0644 \u0646\u0642\u0634\u0647 \u0628\u0647 \u062d\u0627\u0641\u0638\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u06a9\u067e\u06cc \u0646\u0634\u062f. \u0645\u062c\u0648\u0632 \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u062d\u0627\u0641\u0638\u0647 \u0631\u0627 \u0635\u0627\u062f\u0631 \u06a9\u0646\u06cc\u062f \u06cc\u0627 \u0627\u06cc\u0646\u06a9\u0647 \u0641\u0627\u06cc\u0644 \u0646\u0642\u0634\u0647 \u0631\u0627 \u062f\u0633\u062a\u06cc \u06a9\u067e\u06cc \u0646\u0645\u0627\u06cc\u06cc\u062f", Toast.LENGTH_LONG).show();
                // When this is set, the controller and markers are not created, so mapController
                // and all four marker fields stay null.
                notExist = true;
            }

        }
        if (!notExist) {
            try {

                mapController = mapView.getController();
                mapController.setZoom((double) 15.0);
                // The start point is the midpoint of the bounds. For example, latNorth 36 and
                // latSouth 34 give latitude 35.
                GeoPoint startPoint = new GeoPoint((DataService.latNorth + DataService.latSouth) / 2,
                        (DataService.longWest + DataService.longEast) / 2);
                mapController.setCenter(startPoint);
                mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
                mapView.setMultiTouchControls(true);

                // Each marker is anchored at bottom-centre so the tip of the pin sits on its
                // point. Each starts hidden at the map centre, and the null info window means a
                // tap opens no popup.
                cuMarkerOSM = new Marker(mapView);
                cuMarkerOSM.setAnchor(0.5f, 1.0f);
                cuMarkerOSM.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.mipmap.pos_from, null));
                cuMarkerOSM.setInfoWindow(null);
                cuMarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2,
                        (DataService.longWest + DataService.longEast) / 2));
                cuMarkerOSM.setVisible(false);
                mapView.getOverlays().add(cuMarkerOSM);

                DestMarkerOSM = new Marker(mapView);
                DestMarkerOSM.setAnchor(0.5f, 1.0f);
                DestMarkerOSM.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.mipmap.pos_to, null));
                DestMarkerOSM.setInfoWindow(null);
                DestMarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2,
                        (DataService.longWest + DataService.longEast) / 2));
                DestMarkerOSM.setVisible(false);
                mapView.getOverlays().add(DestMarkerOSM);

                Dest2MarkerOSM = new Marker(mapView);
                Dest2MarkerOSM.setAnchor(0.5f, 1.0f);
                Dest2MarkerOSM.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.mipmap.pos_to2, null));
                Dest2MarkerOSM.setInfoWindow(null);
                Dest2MarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2,
                        (DataService.longWest + DataService.longEast) / 2));
                Dest2MarkerOSM.setVisible(false);
                mapView.getOverlays().add(Dest2MarkerOSM);

                // osmdroid draws overlays in list order, so this marker, added last, is drawn
                // above the other three.
                myPosMarkerOSM = new Marker(mapView);
                myPosMarkerOSM.setAnchor(0.5f, 1.0f);
                myPosMarkerOSM.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.mipmap.pos_my, null));
                myPosMarkerOSM.setInfoWindow(null);
                myPosMarkerOSM.setPosition(new GeoPoint((DataService.latNorth + DataService.latSouth) / 2,
                        (DataService.longWest + DataService.longEast) / 2));
                myPosMarkerOSM.setVisible(false);
                // This marker is disabled as well as hidden.
                myPosMarkerOSM.setEnabled(false);
                mapView.getOverlays().add(myPosMarkerOSM);

            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        boolean shAdded = DataService.settings.getBoolean("shAdded", false);
        // The shortcut is added only while the "shAdded" setting is false.
        if (!shAdded)
            DataService.addShortcut(this.getApplicationContext());

        init();
        // Each receiver gets only broadcasts whose action matches its name exactly.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("message"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, new IntentFilter("service"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkReceiver, new IntentFilter("network"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mSvrCancelReceiver, new IntentFilter("svrcancel"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mTurnReceiver, new IntentFilter("turn"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mDebtReceiver, new IntentFilter("debt"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mPubSvrReceiver, new IntentFilter("svrpublic"));

        findViewById(R.id.navigationL).setOnClickListener(v -> MapActivity.this.navigation_click());

        findViewById(R.id.navigationL).setOnLongClickListener(v -> {
            MapActivity.this.navigation_longclick();
            return true;
        });

        // On RESULT_OK this accepts DataService.publicServiceID with code 5. Any exception from
        // okSvrTask is dropped.
        ResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        try {
                            MapActivity.this.okSvrTask(5, DataService.publicServiceID, 0, 0);
                        } catch (Exception err) {

                        }
                    }
                });
        setStatus(DataService.pageStatus);
        this.startPosTimer();

        // The login screen is opened on top of the map every time startapp() runs.
        Intent loginIntent=new Intent(this, LoginActivity.class);
        startActivity(loginIntent);

    }

    Bundle savedIState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allowOnLockScreen();
        setContentView(R.layout.activity_map);
        DataService.closeApp = false;
        savedIState = savedInstanceState;
        findViewById(R.id.sliderLy).setVisibility(View.GONE);
        findViewById(R.id.bakPan).setVisibility(View.GONE);

        // Launchers registered here exist before checkAndRun() at the end of onCreate, which can
        // lead to them being launched.
        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        MapActivity.this.showSvrText();
                    }
                });
        ResultPubSvrLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        try {
                            // pub_svr_is_free and pub_svr_id must be set before
                            // ResultPubSvrLauncher is launched, because this callback reads them
                            // afterwards. A free service gets a report, and any other service is
                            // accepted with code 5.
                            if (pub_svr_is_free) {
                                MapActivity.this.getReport(pub_svr_id);
                            } else {
                                MapActivity.this.okSvrTask(5, pub_svr_id, 0, 0);
                            }
                        } catch (Exception err) {

                        }
                    }
                });
        // This runs last, so the layout and launchers are ready before startapp() can run.
        checkAndRun();


    }
}
