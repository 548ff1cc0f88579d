/*
 * Keeps the device and Wi-Fi awake while a background loop posts the driver's position to the
 * server, then turns each reply into sounds, speech, notifications and local broadcasts. onCreate
 * replaces any PollingTask held in DataService. The task's loop sleeps DataService.connecttime
 * between rounds, tracks GPS fixes and posting failures, and publishes either one-character status
 * codes or raw replies. onProgressUpdate runs on the UI thread and maps the codes to "network"
 * broadcasts, while replies go to checkAnswer, which parses the JSON and calls the go* methods.
 * Those methods update shared DataService fields and broadcast intents such as "service",
 * "message", "turn", "debt", "svrcancel" and "svrpublic".
 */
package com.melrevio.mac30driver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that keeps one PollingTask polling the server and turns each reply into
 * sounds, speech, notifications and local broadcasts.
 */
public class LocationService extends Service {

    /**
     * Holds the latest player created by playSound. Each call replaces it, and that player's
     * completion listener releases it.
     */
    MediaPlayer mp = null;
    /**
     * Set in onCreate so other code can reach the running instance. Nothing here clears it.
     */
    public static LocationService my = null;

	/**
	 * Both locks are created and acquired on the first onStartCommand and released in onDestroy.
	 */
	PowerManager.WakeLock wakeLock;
	WifiManager.WifiLock wifiLock;

	/**
	 * Cancels any earlier PollingTask and starts a fresh one on THREAD_POOL_EXECUTOR. Plain
	 * execute() would use AsyncTask's serial executor, where this endless loop would block every
	 * other AsyncTask queued there.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        my = this;
        if (DataService.pollingTask != null)
            DataService.pollingTask.cancel(true);
        // The constructor bumps DataService.taskCount, which marks every older task as stale for
        // the exit check in its loop.
        DataService.pollingTask = new PollingTask(this);
        DataService.pollingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

	/**
	 * Runs on every start command, so the ongoing notification is rebuilt and posted again each
	 * time. The service is put in the foreground before the locks are taken.
	 */
	public int onStartCommand(Intent intent, int flags, int id) {

        Intent notificationIntent = new Intent(this, MapActivity.class);

        // Tapping the notification brings an existing MapActivity to the front instead of stacking
        // a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_IMMUTABLE states the mutability that newer Android versions require on every
        // PendingIntent. FLAG_UPDATE_CURRENT reuses request code 0 and refreshes its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Notification channels exist only from API 26 (O), so older devices take the channel-less
        // builder in the else branch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the id given to NotificationCompat.Builder below, or the
            // notification is not shown on API 26 and later.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "com.melrevio.mac30driver",
                    "Driver Service",
                    NotificationManager.IMPORTANCE_NONE
            );

            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"com.melrevio.mac30driver")
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Working With Server")
                    .setContentIntent(contentIntent)
                    .setPriority(5)
                    .setCategory(Notification.CATEGORY_SERVICE);
            final Notification notification = builder.build();
            // FLAG_NO_CLEAR keeps "clear all" from removing the status notification.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // The same notification is posted under id 0 and passed to startForeground under id
            // 1337. Only the foreground one is tied to the service and removed by
            // stopForeground(true).
            nm.notify(0, notification);
            startForeground(1337, notification);

        }
        else
        {
            Notification notification =
                    new Notification.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Working With Server")
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            nm.notify(0, notification);
            startForeground(1337, notification);

        }

		// The wake lock and Wi-Fi lock keep the polling loop and its network traffic going while
		// the screen is off. They are taken once, on the first start; onDestroy releases them.
		if (wakeLock == null) {
			// A PARTIAL_WAKE_LOCK keeps the CPU running with the screen off. acquire() without a
			// timeout holds it until release().
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TAG");
			wakeLock.acquire();

			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			// WIFI_MODE_FULL keeps the Wi-Fi radio associated and active while the device would
			// otherwise let it sleep.
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "TAG");
			wifiLock.acquire();
		}

        // START_STICKY has the system recreate the service after a kill and call onStartCommand
        // again, possibly with a null intent. The intent is not read here.
        return START_STICKY;
	}

    /**
     * Cancels polling and releases the locks. If DataService.closeApp is not set, meaning the stop
     * was not an app exit, it also sends the restore broadcast.
     */
    @Override
    public void onDestroy() {
        try {
            if (DataService.pollingTask != null)
            DataService.pollingTask.cancel(true);
        }catch (Exception e){}
        try {
            // wakeLock is still null if onStartCommand never ran; the exception is swallowed, and
            // wifiLock.release() is skipped with it.
            wakeLock.release();
            wifiLock.release();
        }catch (Exception e){}

        /////////////// RESTORE APP ///////////////////
        if (!DataService.closeApp) {
            // setPackage limits delivery to receivers in this app's own package.
            Intent broadcastIntent = new Intent("com.melrevio.mac30driver").setPackage(getPackageName());
            broadcastIntent.putExtra("yourvalue", "torestore");
            sendBroadcast(broadcastIntent);
        }
        super.onDestroy();
    }

    /**
     * Drops foreground state and removes the id 1337 notification. The service keeps running.
     */
    private void stop(){
        stopForeground(true);
    }

    /**
     * Binding clients get the Messenger's binder, but IncomingHandler ignores every message, so
     * sending messages has no effect.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return mMessenger.getBinder();
    }

    // Handler of incoming messages from clients.
    class IncomingHandler extends Handler {
        /**
         * Empty body: every incoming Message is dropped.
         */
        @Override
        public void handleMessage(Message msg) {
        }
    }

    // Target we publish for clients to send messages to IncomingHandler.

    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * The progress type is String. It carries either "1" to "4" as status codes or a whole server
     * reply, and both reach onProgressUpdate on the UI thread.
     */
    class PollingTask extends AsyncTask<Void, String, Void> {
        ArrayList<String> list;
        /**
         * Back-reference used to dispatch replies to the go* methods and to stop the service when
         * the loop ends.
         */
        LocationService locationService;
        /**
         * This task's position in creation order, compared with DataService.taskCount to detect
         * that a newer task exists.
         */
        int taskNumber;
        /**
         * Minutes since midnight of the last position stored in DataService.roadPos. It is used to
         * keep at most one stored point per clock minute.
         */
        int lastDT = 0;
        int newDT = 0;
        public PollingTask(LocationService locationService) {
            list= new ArrayList<>();
            this.locationService = locationService;
            // taskCount is incremented for every new task. The loop exits once a newer task exists,
            // so at most one keeps posting.
            taskNumber = DataService.taskCount;
            DataService.taskCount++;
        }

        /**
         * Loops until DataService.closeApp is set, a newer task takes over, or the task is
         * cancelled. Each round is a GPS-fix check, a sleep, optional skips, then one postPos
         * call.
         */
        @Override
        protected Void doInBackground(Void... params) {
            int failCount = 0;
            boolean locationOff = false;
            int roundsSinceCheck = 0;
            // -1 means no fix has been seen yet. Only a positive latitude arms the check, so no
            // "no GPS" report is made before the first fix.
            int noFixRounds = -1;
            do {
                //// NO GPS TEST //////
                if (noFixRounds == -1){
                    if (DataService.lat > 0.0){
                        noFixRounds = 0;
                    }
                }
                else {
                    // Example: after a fix, four rounds in a row with lat 0 publish "3" once,
                    // exactly at the fourth. When a fix returns after four or more such rounds,
                    // "4" is published and the counter resets to 0.
                    if (DataService.lat == 0.0){
                        noFixRounds++;
                        if (noFixRounds == 4)
                            publishProgress("3");
                    }
                    else{
                        if (noFixRounds > 3)
                            publishProgress("4");
                        noFixRounds = 0;
                    }
                }
                // Checked before the sleep so a cancel takes effect without waiting a full
                // interval, since cancel(true) may also interrupt the sleep.
                if (isCancelled())
                    break;
                // The round length in milliseconds comes from DataService.connecttime, so changing
                // it there changes the polling rate on the next round.
                SystemClock.sleep(DataService.connecttime);
                // noCheckServer skips posting for exactly one round and clears itself.
                if (DataService.noCheckServer)
                    DataService.noCheckServer = false;
                else{
                    // Stale-task exit: a newer task was created, or DataService.pollingTask no longer
                    // points here.
                    if (taskNumber < DataService.taskCount -1 || DataService.pollingTask != this)
                        break;
                    // Posting only happens when notifications are not suppressed and the driver is
                    // logged in. Otherwise rounds just sleep.
                    if (!DataService.noNotify) {
                        if (DataService.loggedIn) {
                            // Re-check GPS every 11 rounds, or every round while it is off
                            if (++roundsSinceCheck >= 11 || locationOff) {
                                // GPS state is read through DataService.mapActivity, so that
                                // activity reference has to be set while the driver is logged in.
                                if (DataService.isGPSEnabled(DataService.mapActivity)) {
                                    roundsSinceCheck = 0;
                                    locationOff = false;
                                } else {
                                    // While GPS stays off, continue skips posting. In a do-while,
                                    // continue still evaluates closeApp before the next round.
                                    if (locationOff) {
                                        if (DataService.closeApp)
                                            break;
                                        continue;
                                    } else {
                                        // First round found with GPS off: the position is zeroed
                                        // so stale coordinates are not posted later, "3" is
                                        // published once, and locationOff makes later rounds
                                        // re-check every time.
                                        DataService.lat = 0;
                                        DataService.lng = 0;
                                        DataService.speed = 0;
                                        publishProgress("3");
                                        locationOff = true;
                                    }
                                }
                            }
                            try {
                                // A reply that trims to empty counts as one failure, and an
                                // exception counts as two. Any non-empty reply resets the count.
                                String res = DataService.postPos();
                                if (res.trim().isEmpty()) {
                                    failCount++;
                                    // "1" is published only when the count equals 4, so a long
                                    // outage reports once until a success resets it.
                                    if (failCount == 4) {
                                        publishProgress("1");
                                    }
                                    // With position collection on and a current service (SID > 0),
                                    // positions that could not be sent are appended to
                                    // DataService.roadPos.
                                    if (DataService.collectpos && DataService.SID > 0){
                                        Calendar cal = Calendar.getInstance();
                                        newDT = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
                                        // At most one point per clock minute is stored. With
                                        // lastDT 600 (10:00), another failure at 10:00 is skipped,
                                        // while one at 10:01 is stored and sets lastDT to 601.
                                        if (newDT <= lastDT && newDT >= lastDT - 5)
                                            continue;
                                        // Seconds since midnight, e.g. 10:01:30 gives 36090. The
                                        // entry becomes "[36090]" followed by lat-lng-speed joined
                                        // with '-'.
                                        int DT = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
                                        DataService.roadPos += "[" + String.valueOf(DT) + "]";
                                        DataService.roadPos += String.valueOf(DataService.lat) + "-" + String.valueOf(DataService.lng) + "-" + String.valueOf(DataService.speed);
                                        lastDT = newDT;

                                    }
                                } else {
                                    // The first success after four or more failures publishes "2",
                                    // so the UI learns the network is back.
                                    if (failCount > 3) {
                                        publishProgress("2");
                                    }

                                    failCount = 0;
                                    // Replies of three characters or fewer are not forwarded. This
                                    // also keeps them from being mistaken for the one-character
                                    // status codes.
                                    if (res.length() > 3) {
                                        publishProgress(res);
                                    }
                                    failCount = 0;
                                }
                            }catch (Exception ex2){
                                // An exception counts double, so two in a row reach 4 and report the
                                // failing network. The extra 4 s sleep slows retries meanwhile.
                                failCount+=2;
                                // Starting from 0, two exceptions in a row reach 4 and report the
                                // failure.
                                if (failCount == 4) {
                                    publishProgress("1");
                                }
                                SystemClock.sleep(4000);
                            }

                        }
                    }
                }
            } while (!DataService.closeApp);
            // stopSelf runs once the loop exits, whichever condition ended it, and leads to
            // onDestroy.
            locationService.stopSelf();
            return null;
        }

        /**
         * Runs on the UI thread. Keys are handled in a fixed order, and any exception ends
         * handling silently, so keys handled before the error keep their effects.
         */
        protected void checkAnswer(String reply) {
            try {
                if (reply.trim().length() == 0)
                    return;
                String json = "";
                if (reply.contains("{")) {
                    if (reply.contains("}")) {
                        // Text around the JSON is ignored. For example, ok{"res":1} followed by a
                        // newline yields {"res":1}. Only replies whose res is 1 are acted on.
                        json = reply.substring(reply.indexOf("{"), reply.lastIndexOf("}") + 1);
                        JSONObject o = new JSONObject(json);
                        if (o.getInt("res") == 1) {
                            // A missing Payment key resets the stored payment to 0 instead of
                            // keeping the old value.
                            if (o.has("Payment"))
                                DataService.Payment = o.getDouble("Payment");
                            else
                                DataService.Payment = 0;
                            // The service object is passed through DataService.regulateService
                            // before goService stores it, announces it and broadcasts "service".
                            if (o.has("svr"))
                                locationService.goService(DataService.regulateService(o.getJSONObject("svr")));
                            if (o.has("turn"))
                                locationService.goTurn(o.getJSONObject("turn"));

                            if (o.has("debt")) {
                                // Debt is re-sent only when its JSON text differs from the last
                                // stored one. The comparison is on toString output, so a change in
                                // key order also counts as new.
                                if (DataService.finalDEBT == null || !o.getJSONObject("debt").toString().equals(DataService.finalDEBT.toString()))
                                    locationService.goDebt(o.getJSONObject("debt"));
                            }
                            // An explicit null clears the stored list, and an array replaces it. A
                            // missing key leaves the list as it was.
                            if (o.has("svr_list")) {
                                int oldCount = 0;
                                if (DataService.svr_list != null)
                                    oldCount = DataService.svr_list.length();
                                if (o.isNull("svr_list"))
                                    DataService.svr_list = null;
                                else
                                    DataService.svr_list = o.getJSONArray("svr_list");
                                /////////////////
                                if (DataService.svr_list != null) {
                                    // If the current service (SID) is in the list, its regulated
                                    // copy is compared field by field with DataService.service.
                                    // Min and OValue are compared only by length, so an edit that
                                    // keeps their length is not noticed.
                                    if (DataService.SID != 0){
                                        for (int i = 0; i < DataService.svr_list.length(); i++) {
                                            if (DataService.svr_list.getJSONObject(i).getInt("ID") == DataService.SID) {
                                                JSONObject svr = DataService.regulateService(DataService.svr_list.getJSONObject(i));
                                                boolean diff = false;
                                                if (!svr.getString("Des").equals(DataService.service.getString("Des"))) {
                                                    diff = true;
                                                }
                                                else if (!svr.getString("FromAddress").equals(DataService.service.getString("FromAddress")))
                                                    diff = true;
                                                else if (!svr.getString("DestName").equals(DataService.service.getString("DestName")))
                                                    diff = true;
                                                else if (!svr.getString("ToAddress").equals(DataService.service.getString("ToAddress")))
                                                    diff = true;
                                                else if (!svr.getString("Name").equals(DataService.service.getString("Name")))
                                                    diff = true;
                                                else if (svr.getString("Min").length() != DataService.service.getString("Min").length())
                                                    diff = true;
                                                else if (!svr.getString("Weight").equals(DataService.service.getString("Weight")))
                                                    diff = true;
                                                else if (svr.getString("OValue").length() != DataService.service.getString("OValue").length())
                                                    diff = true;
                                                else if (svr.getInt("Willback") != DataService.service.getInt("Willback"))
                                                    diff = true;
                                                else if (svr.getDouble("BPrice") != DataService.service.getDouble("BPrice"))
                                                    diff = true;
                                                else if (svr.getDouble("SPrice") != DataService.service.getDouble("SPrice"))
                                                    diff = true;
                                                // A changed service replaces DataService.service,
                                                // refreshes cuID when CuID is present, and sends
                                                // "+", which plays the service-changed sound.
                                                if (diff) {
                                                    DataService.service = svr;
                                                    try {
                                                        DataService.cuID = DataService.service.getInt("CuID");
                                                    } catch (Exception ex2) {
                                                    }
                                                    locationService.goMessage("+");
                                                }

                                                break;
                                            }
                                        }
                                    }
                                    // "*" is sent when the list size changed and the new list has
                                    // more than one entry. For example, 1 to 2 plays the sound,
                                    // but 3 to 1 does not.
                                    if (DataService.svr_list.length() != oldCount && DataService.svr_list.length() > 1)
                                        locationService.goMessage("*");
                                }
                            }

                            if (o.has("msgs")) {
                                // Each Body goes through goMessage, which may delay JSON bodies by
                                // their "do" seconds.
                                for (int i = 0; i < o.getJSONArray("msgs").length(); i++)
                                    locationService.goMessage(o.getJSONArray("msgs").getJSONObject(i).getString("Body"));
                            }
                            if (o.has("chatid")){
                                // Only a change in chatid is acted on. The chat sound is triggered
                                // only when the new id is above DataService.chatID.
                                int newChatID = o.getInt("chatid");
                                if (DataService.chatLastID != newChatID) {
                                    DataService.chatLastID = newChatID;
                                    if (newChatID > DataService.chatID)
                                        locationService.goMessage("CHATDFMK");
                                }
                            }
                            // restyp passes its own code. The other keys map to fixed codes 1 to
                            // 4, and several such keys in one reply each trigger a separate
                            // cancel.
                            if (o.has("restyp"))
                                locationService.goSvrCancel(o.getInt("restyp"));
                            if (o.has("svrcancel"))
                                locationService.goSvrCancel(1);
                            if (o.has("svrcancelag"))
                                locationService.goSvrCancel(2);
                            if (o.has("svrend"))
                                locationService.goSvrCancel(3);
                            if (o.has("otherdriver"))
                                locationService.goSvrCancel(4);

                            // An explicit null clears the public list and an array replaces it.
                            // goSvrPos ignores values equal to the stored one.
                            if (o.has("svr_pub")) {
                                if (o.isNull("svr_pub"))
                                    locationService.goSvrPos(null);
                                else
                                    locationService.goSvrPos(o.getJSONArray("svr_pub"));
                            }
                        }
                    }
                }
            }catch (Exception ex){
                // Every parse or handling error is dropped here, so a malformed reply just changes
                // nothing from the failing key onward.
                ex.getMessage();
            }

        }
        /**
         * Runs on the UI thread. "1"/"2" mean the server connection failed or recovered, and
         * "3"/"4" mean the GPS fix was lost or regained. Anything else is a server reply.
         */
        protected void onProgressUpdate(String... progress) {

            String msg = progress[0];
            // == matches because doInBackground passes these same string literals, which Java
            // interns. Replies are longer than three characters, so they fall through to
            // checkAnswer.
            if (msg == "1")
                goNetwork(true, false);
            else if (msg == "2")
                goNetwork(true, true);
            else if (msg == "3")
                goNetwork(false, false);
            else if (msg == "4")
                goNetwork(false, true);
            else
                checkAnswer(progress[0]);

        }

        @Override
        protected  void onPostExecute(Void r){
        }

    }

    /**
     * Sends a "network" local broadcast. isNetwork is true for server-connection status and false
     * for GPS status, and isWorking is true when that one has recovered.
     */
    private void goNetwork(boolean isNetwork, boolean isWorking){
        Intent intent = new Intent("network");
        intent.putExtra("isNetwork", isNetwork);
        intent.putExtra("isWorking", isWorking);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /**
     * A string with the chat marker, one whose first character is not '{', or one with no '}'
     * after the start is handed on immediately without parsing.
     */
    private void goMessage(String msg){
        // JSON messages may carry "do", a delay in seconds. The message is handed on after that
        // delay without holding the calling thread, which is the UI thread when reached from
        // checkAnswer.
        if (msg.contains("CHATDFMK") || msg.charAt(0) != '{' || msg.indexOf('}') <= 0){
            goDoMessage(msg);
            return;
        }
        try {
            JSONObject o = new JSONObject(msg);
            // Example: {"do":5,...} is posted to the main looper and delivered 5000 ms later. A do
            // of 0 or less, or invalid JSON, delivers it at once.
            if (o.has("do") && o.getInt("do") > 0){
                new Handler(Looper.getMainLooper()).postDelayed(() -> goDoMessage(msg), o.getInt("do") * 1000L);
            }
            else
                goDoMessage(msg);
        }catch (JSONException ex)
        { goDoMessage(msg);}
        catch (Exception ex2)
        { goDoMessage(msg);}

    }

    /**
     * Chooses a sound or speech for the message, may post a notification, and ends with a
     * "message" local broadcast. Free-service messages are the exception: they only produce sound
     * and return early.
     */
    private void goDoMessage(String msg){

        // For the free-service marker, the text between the first ':' and ":=:" is spoken as the
        // address and the text after ":=:" as the destination. For example, "marker:Main
        // St:=:Airport" yields address "Main St" and destination "Airport".
        if (msg.contains("سرویس آزاد")){
            if (DataService.P_FreeSvr) {

                if (DataService.ttsOK && !DataService.ttsNoFreeSvr) {

                    int addressStart = msg.indexOf(':');
                    int destStart = msg.indexOf(":=:");
                    if (addressStart != -1 && destStart != -1) {
                        String speech = "سرویس آزاد. آدرس. " + msg.substring(addressStart + 1, destStart);
                        String dest = msg.substring(destStart + 3);
                        if (!dest.trim().isEmpty())
                            speech += ". مقصد. " + dest;
                        // QUEUE_ADD appends to speech already queued instead of cutting it off.
                        DataService.tts.speak(speech, TextToSpeech.QUEUE_ADD, null, null);
                    } else {
                        // Without both separators, the custom voiceE recording from external
                        // storage is used when one is named, and otherwise built-in sound 3.
                        if (DataService.voiceE.length() > 0)
                            playLocalFile(DataService.voiceE);
                        else
                            playSound(3);
                    }
                } else {
                    if (DataService.voiceE.length() > 0)
                        playLocalFile(DataService.voiceE);
                    else
                        playSound(3);
                }
            }
            return;
        }
        Intent intent = new Intent("message");
        // Chat messages only play a sound when chatSound is on, then are broadcast like any other.
        if (msg.contains("CHATDFMK")) {
            if (DataService.chatSound)
                playSound(4);
        }
        else if (!msg.contains("msgfile")) {
            // Messages containing "msgfile" skip this whole block and are only broadcast.
            // One-character messages are the codes sent by checkAnswer: "*" for a changed list and
            // "+" for a changed current service.
            if (msg.length() == 1) {

                if (msg.contains("*")) {
                    if (DataService.voiceH.length() > 0)
                        playLocalFile(DataService.voiceH);
                    else
                        playSound(2);
                }
                else if (msg.contains("+")) {
                    if (DataService.voiceG.length() > 0)
                        playLocalFile(DataService.voiceG);
                    else
                        playSound(4);
                }
            }
            else {
                // For an "ABC" message with voiceI set, the first three characters are dropped
                // before notifying and broadcasting.
                if (msg.contains("ABC") && !DataService.voiceI.isEmpty()) {
                    playLocalFile(DataService.voiceI);
                    msg = msg.substring(3);
                }
                else if (msg.contains("{") && msg.contains("}")) {
                    // JSON shared-service messages get a sound only when TTS is unusable or turned
                    // off for them. Otherwise this method plays nothing for them.
                    if (!DataService.ttsOK || DataService.ttsNoPubSvr) {
                        if (!DataService.voiceK.isEmpty())
                            playLocalFile(DataService.voiceK);
                        else
                            playSound(2);
                    }
                } else {
                    if (!DataService.ttsOK || DataService.ttsNoMsg) {
                        if (!DataService.voiceF.isEmpty())
                            playLocalFile(DataService.voiceF);
                        else
                            playSound(2);
                    }
                }
                // A system notification is posted only while MapActivity reports it is not inside.
                // Id 2 makes each new message replace the previous message notification.
                if (!DataService.mapActivity.isInside) {
                    if (msg.contains("{") && msg.contains("}"))
                        generateNotification("سرویس اشتراکی", "سرویس اشتراکی از مرکز. لطفا بررسی و تایید کنید.", 2);
                    else
                        generateNotification("پيام از مرکز", msg, 2);
                }
            }
        }
        // msg may already have lost its "ABC" prefix at this point.
        intent.putExtra("msg", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Reads this process's importance. True when it is foreground or visible, false for service or
     * background levels.
     */
    public boolean foregrounded() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }

    /**
     * Stores the new service and marks it unseen, which also resets playCount in playSound. It
     * then speaks the address and destination, or falls back to a sound when speech is off or
     * unavailable.
     */
    private void goService(JSONObject service) {
        DataService.service = DataService.regulateService(service);
        DataService.svrSeen = false;
        if (DataService.DONotShowSvr || !DataService.ttsOK || DataService.ttsNoSvr) {

            if (!DataService.voiceJ.isEmpty())
                playLocalFile(DataService.voiceJ);
            else
                playSound(1);
        } else {
            String speech = "";
            try {
                // If FromAddress is missing, speech stays empty and the sound is used instead. If
                // only DestName is missing, the address part is still spoken.
                speech = "سرویس. آدرس. " + DataService.service.getString("FromAddress");
                String destName = DataService.service.getString("DestName");
                if (!destName.trim().isEmpty())
                    speech += ". مقصد. " + destName;
            }catch (JSONException Ex){}
            if (!DataService.ttsOK || speech.isEmpty()) {

                if (!DataService.voiceJ.isEmpty())
                    playLocalFile(DataService.voiceJ);
                else
                    playSound(1);
            } else {

                DataService.tts.speak(speech, TextToSpeech.QUEUE_ADD, null, null);

            }
        }
        // Id 1 keeps a single new-service notification. The "service" broadcast has no extras, so
        // receivers read DataService.service.
        if (!DataService.mapActivity.isInside) {
            generateNotification("سرويس", "سرويس جديد", 1);
        }
        Intent intent = new Intent("service");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }
    /**
     * Broadcasts the turn's ID and no. If either key is missing, no broadcast is sent.
     */
    private void goTurn(JSONObject turn){

        try {
            Intent intent = new Intent("turn");
            intent.putExtra("ID", turn.getInt("ID"));
            intent.putExtra("no", turn.getInt("no"));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }catch (JSONException ex) {

        }

    }
    private void goDebt(JSONObject debt){

        try {
            Intent intent = new Intent("debt");
            // Stored before broadcasting, so receivers read it from DataService and the next
            // checkAnswer compares against it.
            DataService.finalDEBT = debt;
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }catch (Exception ex) {

        }

    }

    /**
     * Returns early when nothing changed: both lists null, or the same JSON text. Otherwise the
     * new list is stored and "svrpublic" is broadcast.
     */
    private void goSvrPos(JSONArray publicList) {
        if (publicList == null){
            if (DataService.pub_svr_list == null)
                return;
        }
        else
        if (DataService.pub_svr_list != null)
            if (publicList.toString().equals(DataService.pub_svr_list.toString()))
                return;
        // This wait runs on the calling thread, which is the UI thread when reached from
        // checkAnswer.
        int waits = 0;
        // Waits at most 20 × 100 ms = 2 s for pub_icon_block to clear, then replaces the list
        // anyway.
        while (DataService.pub_icon_block && waits++ < 20)
            SystemClock.sleep(100);
        DataService.pub_svr_list = publicList;
        Intent intent = new Intent("svrpublic");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * typ comes from checkAnswer (1 to 4, or the server's restyp). Built-in sound 1 always plays,
     * with no custom-voice lookup.
     */
    private void goSvrCancel(int typ){
        Intent intent = new Intent("svrcancel");
        playSound(1);
        if (!DataService.mapActivity.isInside)
        {
            generateNotification("وضعيت سرويس", "سرويس کنسل شد", 3);
        }
        intent.putExtra("typ", typ);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    //////////////////////////////////////////////
    private void generateNotification_below26(String title, String text, int id) {
        // Channel-less builder for API levels below 26. It uses DataService.mapActivity as its
        // context, so that reference must be set.
        Intent intent = new Intent(DataService.mapActivity, MapActivity.class);
        NotificationManager nm = (NotificationManager)DataService.mapActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(DataService.mapActivity, id,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification =
                new Notification.Builder(DataService.mapActivity)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .build();
        nm.notify(id, notification);
    }

    /**
     * id is 1 for services, 2 for messages and 3 for cancels, so each kind replaces its own
     * previous notification and gets its own PendingIntent.
     */
    private void generateNotification(String title, String text, int id) {

        // Channels exist only from API 26 (O), so older devices use the channel-less builder.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            generateNotification_below26(title,text,id);
            return;
        }

        try {
            Intent intent = new Intent(DataService.mapActivity, MapActivity.class);
            NotificationManager nm = (NotificationManager) DataService.mapActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent contentIntent = PendingIntent.getActivity(DataService.mapActivity, id,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String NOTIFICATION_CHANNEL_ID = "notification_mac30driver_channel";
            // Creating a channel that already exists only updates its name and description.
            // Importance, lights and vibration keep the values from the first creation.
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription("نوتیفیکیشن ها از " + getString(R.string.app_name));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds, starting with a 100 ms
            // delay.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            nm.createNotificationChannel(notificationChannel);
            nm.notify(id,
                    new Notification.Builder(DataService.mapActivity, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build());
        }
        catch (Exception e){}
    }

    /////////////////////////////////////////////

    int playCount = 0;
    private void playSound(int sound)
    {

        // playCount returns to 0 whenever the current service has not yet been seen.
        if (!DataService.svrSeen) {
            playCount = 0;
        }
        try {
            AssetFileDescriptor afd = null;
            // Codes: 1 for new or cancelled services, 2 for messages and list changes, 3 for free
            // services, and 4 for chat and changed services. Any other value also plays alarm4.
            if (sound == 1)
                afd = getAssets().openFd("sound/alarm1.mp3");
            else if (sound == 2)
                afd = getAssets().openFd("sound/alarm2.mp3");
            else if (sound == 3)
                afd = getAssets().openFd("sound/alarm3.mp3");
            else
                afd = getAssets().openFd("sound/alarm4.mp3");
            // A new player is made on each call, so sounds can overlap. openFd works only on
            // assets stored uncompressed, and an IOException is logged with nothing played.
            mp = new MediaPlayer();
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            // prepare() is synchronous and runs on the calling thread before playback starts.
            mp.prepare();
            mp.start();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Plays <external storage>/map30voice/<name>.wav asynchronously. When the file is absent, the
     * player is never given a source and nothing plays.
     */
    public void playLocalFile(String fileName)
    {

        try {
            final MediaPlayer mp = new MediaPlayer();
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts only once asynchronous preparation finishes, so the caller
                    // does not wait for decoding.
                    mp.start();
                }
            });

            // Routes the sound through the media stream, so its loudness follows the media volume
            // rather than the alarm or ringer volume.
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/map30voice/" + fileName + ".wav");
            if (file.exists()){
                mp.setDataSource(this, Uri.fromFile(file));
                mp.prepareAsync();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }
        }
        catch (IOException ex) {
            // file could not be read
        }

    }
}
