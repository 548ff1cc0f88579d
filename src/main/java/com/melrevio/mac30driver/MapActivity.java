package com.melrevio.mac30driver;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MapActivity extends AppCompatActivity {

    AlertDialog progDialog;
    protected ArrayList<Marker> pub_icons;
    /**
     * Blank final field: every constructor must assign it exactly once, so it cannot be set later
     * in onCreate.
     */
    private final boolean prsuDriver;
    TextView menu9T;

    LinearLayout blackLy;
    LinearLayout liout9;

    TextView svrcountT;
    TextView msgcount;
    public boolean isInside, firstEnterance, justStarted, tts_checked;
    Marker Dest2MarkerOSM;

    MediaPlayer mediaPlayer;

    Timer CountDownTimer;
    TimerTask CountDownTask;

    boolean needCheckTSH;
    int chageCounter;

    double lastLat, lastLng;

    boolean posChanged;

    Timer grabTimer;

    LinearLayout navigationL, menu9Lay, blockL;

    LinearLayout bottomTextL;
    TextView bottomTextT, titleT, drivernameT;

    LinearLayout turnTextL, TSHL;
    View TSHLine;
    TextView turnTextT;
    ScrollView sliderLy;
    LinearLayout pSvrL;
    Button bottonB1;
    TextView PopupMsgT, pSvrT;
    TextView blockTimerT;
    ImageView price_change;
    Button bottonB2, bottonB10;
    Bundle savedIState;
    TimerTask grabTimerTask;
    IGeoPoint centerPos;
    ActivityResultLauncher<Intent> ResultLauncher, ResultPubSvrLauncher;
    private ActivityResultLauncher<Intent> storageActivityResultLauncher;
    boolean firstResume;
    long grabStartTime=0, block_Time;
    int svrgrabmin_id =0;
    private IMapController mapController = null;
    private boolean ActivityStarted =false;
    MediaPlayer mp=null;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread, so anything posted here runs on the UI thread.
     */
    final Handler grabHandler = new Handler();
    Marker myPosMarkerOSM, cuMarkerOSM, DestMarkerOSM;
    TextView  TSH1T, TSH2T, driverDebtT;
    Button topB, cuDebtB;
    Timer posTimer;
    TimerTask posTimerTask;
    String block_Des;
    /**
     * Blank finals like prsuDriver: each constructor must assign both exactly once before it
     * returns.
     */
    final Handler posHandler;
    final Handler handler;
    MapView mapView;
    TextView grabTimerT;
    ImageView to2I, toI, fromI, wirelessI,  play;

    private ActivityResultLauncher<Intent> launcher;

    private BroadcastReceiver mServiceReceiver, mTurnReceiver, mDebtReceiver, mNetworkReceiver, mSvrCancelReceiver, mPubSvrReceiver;
    private BroadcastReceiver mMessageReceiver;

    private int lastRMsgT, lastRSvr, lastRSvrCT, lastRSvrT;
    private String lastRMsg;

    protected int def;
    int pub_svr_id;
    boolean pub_svr_is_free;
}
