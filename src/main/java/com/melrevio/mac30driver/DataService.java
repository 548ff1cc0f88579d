/*
 * Keeps the driver app's shared state in static fields and supplies network, location, text and
 * dialog helpers that read and write that state. loadSettings has to run before updatePos or
 * addShortcut, because it is the only shown code that sets settings; it also restores the distance
 * total, driver id and server address. updatePos stores each location fix in lat, lng, speed and
 * SKM, and postPos later reads those fields to build a position report. post adds the login fields
 * to a request and tries up to three server addresses through postOne. The IP field stays on the
 * last address tried, so the next call starts there.
 */
package com.melrevio.mac30driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataService {

    /**
     * Callback for showAlert. It is a separate type from android.content.DialogInterface, which is
     * why the listeners below use the fully qualified name.
     */
    interface DialogInterface {

        /**
         * Receives 1 when the first button of a showAlert dialog is pressed and 2 when the second
         * one is.
         */
        public void onDialogFinished(int ok);

    }

    /**
     * Set by every showAlert call, so it always holds the callback of the most recent dialog,
     * including null.
     */
    public static DialogInterface myCallBack;

    public static int recFName = 1;
    /**
     * IP is the address that post uses right now; IP1, IP2 and IP3 are the addresses it falls back
     * through. An empty IP3 takes that address out of the rotation.
     */
    public static String DriverName, D_Name, IP = "4512", IP1 = "203.0.113.10:4512",IP3="",
            IP2 = "203.0.113.20:4512", call_url = "";

    public static TextToSpeech tts;
    public static boolean FCMActive;
    /**
     * SKM is a running total in metres. updatePos adds to it and saves it under "skm", and
     * loadSettings reads it back on start.
     */
    public static double Payment, Commission, SKM;
    public static String moneyStr = "", payURL;
    public static boolean freeSvrInMain = true, NoSHowNewSvr = false,
            SAVE_DEST = false, working = false, showGrabTimer = false, svrSeen = true, noNotify = false, calcreal = false, isrial = false, DONotShowSvr = false,
            isNear = false, OK_LONG_CLICK = false, P_Chat, P_FreeSvr, P_PSvr, P_Vacation, P_OwnSvr, P_Phone, P_MSG, P_CuBlock,
            CHANGE_TYPE, isothercurency = false, NoCancelSvr = true, novacation = false,checkOtherApps=false,noStoragePrCheck=false,
            directCalc, onlyOneMap, ownsvr, payinternal;

    public static int publicServiceID;

    public static double version = 25, lat = 0, lng = 0, speed = 0, CancelSvrMaxPrice = 0;

    public static String uu = "", pp = "", msgfile = "";
    public static String goOutOfZone = "0";
    public static JSONObject finalDEBT = null;
    public static ArrayList<JSONObject> pSvrList = new ArrayList<JSONObject>();
    public static int FROMDISTANCEMAXTIME = 0, nearDistance = 0, fromDistance = 0, destDistance = 0, D_Code = 0, canceledCallID;
    public static int id, cuID;
    public static String idS, D_Pic, driverMobile = "";

    public static long startTime = 0;
    public static boolean expired = false, roundto500 = false, see_turns_code = false, see_turns = false, noChat = false, SHOW_ZONE_SVRS = false,
            noEnterZone = false, destmenu = false, oneHour=false,playCall=false;
    public static double startZoom = 11, endZoom = 16;

    public static JSONObject TSH = null;

    public static JSONArray pub_svr_list = null, CancelSvrDes = null;
    public static JSONObject service;

    public static double cuDebt;
    public static double latNorth = 36.522881, latSouth = 36.164505, longEast = 59.793069, longWest = 59.254761;
    public static boolean is_inside_svr_list = false, noChangeFinalPrice = false, noChangeDes = false, onZeroAddCalPrice = false,CALC_OWN_ZERO=false;


    public static Typeface Titr, Yekan;
    public static JSONArray voiceList = null;
    public static double SMin, payDef;

    /**
     * Created in loadSettings with grouping. For example, 1234567 is formatted as "1,234,567".
     */
    public static DecimalFormat format;

    public static String roadPos = "";
    public static String mapType="OSM",download_url = "",mapProvider="OSMPublicTransport";
    public static int taskCount;
    /**
     * Null until loadSettings runs. updatePos and addShortcut dereference it.
     */
    public static SharedPreferences settings;

    public static final String ADDRESS = "com.melrevio.mac30driver.settings";

    public static String callToOpNumber = "", cuDebtName = "", helpURL = "";

    public static JSONArray zones;
    public static ArrayList<Istgah> zoneList = new ArrayList<Istgah>();
    public static double[] carTypKmPrice, carTypExtraKM, carTypExtraKMPrice, carTypMinKM, carTypMinPrice, carTypBackInc, carTypNightInc, carTypStartPrice, stopMinPrice;
    public static int[] carTypNightStart, carTypNightEnd,carTypIds;
    public static String[] carTypName, totalPrice, ownPrice, msgs,serviceListName;

    public static boolean [] serviceListIsPersent;
    public static double [] serviceListPrice;

    public static boolean ttsOK = false,ttsNoPubSvr=false, ttsNoFreeSvr=false, ttsNoSvr=false, ttsNoMsg=false, tts_active = false;

    public static boolean gotLogin = false, nocallcu = false, isclientserver = false, noDuePay = false, nogooff = false, noturnout = false, nolowerpay = false, nonosvr = false,
            collectpos = false, chatSound = true, noCheckServer = false, canReqPayment = false, loadTurn = false, save_cu_pos = false, noVoiceMsg = true;

    public static int emergency_day = 0, emergency_value = 0;

    public static double minCredit;

    public static MapActivity mapActivity = null;
    public static ChatActivity chatActivity = null;
    public static MapActivity.checkTask cTask = null;
    public static int carType = 1, minPay = 0, minWithdraw = 20000, svrmintime = 0, min_svr_price = 0, cuDebtID = 0;
    public static boolean closeApp = false, loggedIn = false,
            isAcurate = false, showturn = true, locating = false;
	
	public static int GRABTIMERPER=300,GRABTIMERSTART=120;
	
    public static int connecttime=3500, roundcnt = 1000;

    public static JSONArray svr_list = null;
    public static int SID = 0, STyp = 0, callID = 0, pageStatus = 0, playVoice = 0;

    public static boolean pub_icon_block = false;
    public static String voiceA = "";
    public static String voiceB = "";
    public static String voiceC = "";
    public static String voiceD = "";
    public static String voiceE = "";
    public static String voiceF = "";
    public static String voiceG = "";
    public static String voiceH = "";
    public static String voiceI = "";
    public static String voiceJ = "";
    public static String voiceK = "";

    /**
     * Sets up shared state from the saved preferences and always returns true. Installing a
     * default CookieManager lets HttpURLConnection keep cookies between the requests made by
     * postOne.
     */
    public static boolean loadSettings(FragmentActivity act) {

        CookieHandler.setDefault(new CookieManager());


        format = new DecimalFormat("#,###");

        settings = act.getSharedPreferences(DataService.ADDRESS, Context.MODE_PRIVATE);
        // a saved "server" address takes the place of the fixed ones
        if (settings.contains("server")) { IP = IP1 = settings.getString("server", IP1); IP2 = ""; }


        try {
            // An unparsable saved value is ignored, so SKM keeps whatever value it already had.
            SKM = Double.parseDouble(settings.getString("skm", "0"));

        } catch (Exception e) {
        }

        id = settings.getInt("id", 0);

        idS = id + "";

        String savedMapType = "";

        DriverName = settings.getString("Name", "");

        if (settings.contains("chatid"))
            chatID = settings.getInt("chatid", 0);
        else
            chatID = 0;

        chatSound = settings.getBoolean("chatSound", true);
        // When onlyOneMap is set, the saved map type is ignored and mapType keeps its default.
        if (!onlyOneMap) {
            try {
                if (DataService.settings.contains("maptype")) {
                    savedMapType = DataService.settings.getString("maptype", "");
                }
            } catch (Exception ex) {
            }
            // keep the current map type unless a usable one was saved
            if (savedMapType.length() > 2)
                mapType = savedMapType;
        }
        return true;
    }

    /**
     * Replaces each '=', '&', single quote and double quote with a space, so user text cannot add
     * or split form fields in a request body. For example, "a=b&c" becomes "a b c".
     */
    public static String setInputPostParam(String msg) {
        msg = msg.replace('=', ' ');
        msg = msg.replace('&', ' ');
        msg = msg.replace("'", " ");
        msg = msg.replace('"', ' ');
        return msg;
    }

    /**
     * Removes one leading "0", then a leading "98", then up to three more leading zeros. For
     * example, "0981234" becomes "981234" and then "1234". A string that does not start with these
     * prefixes is returned unchanged.
     */
    public static String roundMobile(String mobile) {
        if (mobile.startsWith("0"))
            mobile = mobile.substring(1);

        if (mobile.startsWith("98"))
            mobile = mobile.substring(2);

        if (mobile.startsWith("0"))
            mobile = mobile.substring(1);

        if (mobile.startsWith("0"))
            mobile = mobile.substring(1);

        if (mobile.startsWith("0"))
            mobile = mobile.substring(1);

        return mobile;
    }

    /**
     * postCNT cycles through 0 to 3 and chooses whether postPos sends coordinates. postCNTPublic
     * counts to 2 to decide when "&pub=1" is added.
     */
    public static int postCNT = 0, postCNTPublic = 0;
    public static boolean isFirst = true;

    /**
     * Builds one position report and sends it to "pos" through post, returning the server reply or
     * "" when every address fails. The extra flags depend on shared state and on call counters, so
     * each call changes what the next one sends.
     */
    public static String postPos() {
        String param = "";

        try {
            // The near check only runs while a service with a destination is held, nearDistance is
            // set and pageStatus is 4. Because isNear becomes true after the first hit, "&near=1"
            // is sent at most once until something resets isNear.
            if (service != null)
                if (nearDistance > 0 && pageStatus == 4 && !isNear)
                    if(!service.isNull("Tolat"))
                        if (service.getDouble("Tolat")>0) {
                            // approximate planar distance in km
                            double km = Math.sqrt(Math.pow(Math.abs(lat - service.getDouble("Tolat")) * 112.3931987, 2) +
                                    Math.pow(Math.abs(lng - service.getDouble("Tolng")) * 87.4607581, 2));
                            if (km * 1000 < nearDistance) {
                                param = "&near=1";
                                isNear = true;
                            }
                        }

        } catch (JSONException e) {
        }


        // Adds "&w=0" to every report sent while the driver is not working.
        if (!working)
            param = param + "&w=0";

        // Only the first report after the process starts carries "&f=1".
        if (isFirst) {
            isFirst = false;
            param = param + "&f=1";
        }
        // With CHANGE_TYPE set, every report asks for "&pub=1". Otherwise, postCNTPublic makes
        // every second report ask for it.
        if (CHANGE_TYPE)
            param = param + "&pub=1";
        else {
            postCNTPublic++;
            if (postCNTPublic == 2) {
                postCNTPublic = 0;
                param = param + "&pub=1";
            }
        }

        if (CHANGE_TYPE)
            return post("pos", "x=" + lat + "&y=" + lng + "&s=" + speed + "&id=" + idS + "&sid=" + SID
                    + param);
        else {
            // Over each cycle of four calls, the first sends coordinates and the other three send
            // only id and sid. When loadTurn is set, "&tu=1" goes out on the first and third
            // calls. The counter runs 0 to 1 (full), then 2, then 3 (with tu), then 4, which
            // resets it to 0.
            switch (postCNT) {
                case 0:
                    postCNT++;
                    if (loadTurn)
                        param = param + "&tu=1";
                    return post("pos", "x=" + lat + "&y=" + lng + "&s=" + speed + "&id=" + idS + "&sid=" + SID
                            + param);

                default:
                    postCNT++;
                    if (postCNT == 3 && loadTurn)
                        param = param + "&tu=1";
                    if (postCNT > 3) {
                        postCNT = 0;
                    }
                    return post("pos", "id=" + idS + "&sid=" + SID + param);
            }
        }
    }

    /**
     * Makes sure that each listed key holds a real value. isNull is true for a missing key as well
     * as for a JSON null, so missing keys are added too. Text fields get "" and numeric fields get
     * 0. The same object is changed and returned, and a JSONException leaves the fields handled so
     * far in place.
     */
    public static JSONObject regulateService(JSONObject s) {
        try {
            if (s.isNull("Des")) {
                s.remove("Des");
                s.put("Des", "");
            }
            if (s.isNull("FromAddress")) {
                s.remove("FromAddress");
                s.put("FromAddress", "");
            }
            if (s.isNull("DestName")) {
                s.remove("DestName");
                s.put("DestName", "");
            }
            if (s.isNull("ToAddress")) {
                s.remove("ToAddress");
                s.put("ToAddress", "");
            }
            if (s.isNull("To2Address")) {
                s.remove("To2Address");
                s.put("To2Address", "");
            }
            if (s.isNull("Name")) {
                s.remove("Name");
                s.put("Name", "");
            }
            if (s.isNull("Min")) {
                s.remove("Min");
                s.put("Min", "");
            }
            if (s.isNull("Weight")) {
                s.remove("Weight");
                s.put("Weight", 0);
            }
            if (s.isNull("OValue")) {
                s.remove("OValue");
                s.put("OValue", "");
            }
            if (s.isNull("Willback")) {
                s.remove("Willback");
                s.put("Willback", 0);
            }
            if (s.isNull("BPrice")) {
                s.remove("BPrice");
                s.put("BPrice", 0);
            }
            if (s.isNull("SPrice")) {
                s.remove("SPrice");
                s.put("SPrice", 0);
            }
            if (s.isNull("Fromlat")) {
                s.remove("Fromlat");
                s.put("Fromlat", 0);
            }

            if (s.isNull("Tolat")) {
                s.remove("Tolat");
                s.put("Tolat", 0);
            }

            if (s.isNull("To2lat")) {
                s.remove("To2lat");
                s.put("To2lat", 0);
            }

            if (s.isNull("Fromlng")) {
                s.remove("Fromlng");
                s.put("Fromlng", 0);
            }

            if (s.isNull("Tolng")) {
                s.remove("Tolng");
                s.put("Tolng", 0);
            }

            if (s.isNull("To2lng")) {
                s.remove("To2lng");
                s.put("To2lng", 0);
            }


        } catch (JSONException pe) {
        }
        return s;
    }

    /**
     * Turns "H:M" into minutes, so "2:30" gives 150. Text without a colon is taken as hours, so
     * "5" gives 300. Anything that fails to parse, such as "2:30:15", whose tail "30:15" is not an
     * integer, gives 0.
     */
    public static int timeToNumber(String time) {
        int p = time.indexOf(':');
        try {
            if (p == -1) {
                return (Integer.parseInt(time)) * 60;
            } else
                return (Integer.parseInt(time.substring(0, p))) * 60 +
                        (Integer.parseInt(time.substring(p + 1, time.length())));
        } catch (Exception e) {
        }
        return 0;
    }

    public static String getUrl(String ip, String methodName) {
        return "http://" + ip + "/mc/driver/" + methodName + ".php";
    }

    /**
     * Adds uu and pp to the body, then tries the current address and at most two more. The first
     * non-empty reply is returned; postOne gives "" when a request fails.
     */
    public static String post(String methodName, String conData) {
        String reqURL;
        String nextIP;
        if (IP.isEmpty()) {
            IP = IP1;
        }

        try {
            if (conData.isEmpty()) {
                // Only pp is URL-encoded, so uu must not contain form delimiters.
                conData = "uu=" + uu + "&pp=" + URLEncoder.encode(DataService.pp, "UTF-8");
            } else {
                conData += "&uu=" + uu + "&pp=" + URLEncoder.encode(DataService.pp, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {

        }
        reqURL = getUrl(IP, methodName);

        String res = postOne(reqURL, conData);

        if (!res.isEmpty())
            return res;

        // fall back to the next server address
        nextIP = "";
        // The order is IP1, then IP2, then IP3 if it is set, otherwise back to IP1. If IP matches
        // none of them, no fallback is tried.
        if (IP.equals(IP1)) {
            nextIP = IP2;
        } else if (IP.equals(IP2)) {
            if (!IP3.isEmpty()) {
                nextIP = IP3;
            } else
                nextIP = IP1;
        } else if (IP.equals(IP3)) {
            nextIP = IP1;
        }

        if (nextIP.isEmpty()) {
            return "";
        }
        // The change stays after the call, so later requests start at the address that last worked
        // or was last tried.
        IP = nextIP;

        reqURL = getUrl(IP, methodName);

        res = postOne(reqURL, conData);

        if (!res.isEmpty()) {
            return res;
        }

        nextIP = "";
        if (IP.equals(IP1)) {
            nextIP = IP2;
        } else if (IP.equals(IP2)) {
            if (!IP3.isEmpty()) {
                nextIP = IP3;
            } else
                nextIP = IP1;
        } else if (IP.equals(IP3)) {
            nextIP = IP1;
        }

        if (nextIP.isEmpty()) {
            return "";
        }
        IP = nextIP;

        reqURL = getUrl(IP, methodName);

        res = postOne(reqURL, conData);

        return res;
    }

    /**
     * Makes one request to the given address, with no fallback, and leaves IP unchanged.
     */
    public static String postIP(String ip, String methodName, String conData) {
        String reqURL;

        try {
            if (conData.isEmpty()) {
                conData = "uu=" + uu + "&pp=" + URLEncoder.encode(DataService.pp, "UTF-8");
            } else {
                conData += "&uu=" + uu + "&pp=" + URLEncoder.encode(DataService.pp, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {

        }
        reqURL = getUrl(ip, methodName);
        return postOne(reqURL, conData);
    }

    /**
     * Sends one form-encoded POST and returns the whole response body. An empty string means
     * failure: a bad URL, a timeout, or an HTTP error status, which makes getInputStream throw. An
     * empty body also comes back as "".
     */
    public static String postOne(String reqURL, String conData) {

        String response = "";
        HttpURLConnection connection = null;

        try {
            URL url = new URL(reqURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            // A request can take up to 14 s to connect and 25 s to read. Because post may try
            // three addresses in a row, a caller can wait more than two minutes.
            connection.setConnectTimeout(14000);
            connection.setReadTimeout(25000);

            connection.setRequestProperty("Content-Language", "fa-IR");

            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(
                    connection.getOutputStream());
            wr.writeBytes(conData);
            wr.flush();
            wr.close();

            //Get Response
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer res = new StringBuffer();
            // readLine removes the line breaks, so a response of several lines comes back joined
            // with no separators.
            while ((line = rd.readLine()) != null) {
                res.append(line);
            }
            rd.close();
            response = res.toString();
            return response;

        } catch (Exception e) {
            response = "";
        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Formats a number of seconds as counts, each followed by a fixed label. Above 3600 it shows
     * hours and minutes and drops the seconds, so 3725 gives 1 and 2. Above 60 it shows minutes
     * and seconds, so exactly 3600 gives 60 and 0. Otherwise it shows seconds only. Text that is
     * not numeric throws NumberFormatException.
     */
    public static String GetTimeString(String second) {
        double t;
        String str = "";

        double s = Double.parseDouble(second);
        if (s > 3600) {
            t = Math.floor(s / 3600);
            s = s - (3600 * t);
            str = Math.round(t) + " \u0633\u0627\u0639\u062a \u0648 ";
            t = Math.floor(s / 60);
            str += Math.round(t) + " \u062f\u0642\u064a\u0642\u0647 ";
        } else if (s > 60) {
            t = Math.floor(s / 60);
            s = s - (60 * t);
            str = Math.round(t) + " \u062f\u0642\u064a\u0642\u0647 \u0648 ";
            t = Math.floor(s);
            str += Math.round(t) + " \u062b\u0627\u0646\u064a\u0647 ";
        } else {
            str = Math.round(s) + " \u062b\u0627\u0646\u064a\u0647 ";
        }

        return str;
    }

    /**
     * Splits on a literal separator and keeps empty pieces. For example, ("a,,b", ",") gives ["a",
     * "", "b"], and a string without the separator gives a one-element list.
     */
    public static ArrayList<String> explode(String str, String split) {
        ArrayList<String> arr = new ArrayList<String>();
        int pos = str.indexOf(split);
        while (pos != -1) {
            arr.add(str.substring(0, pos));
            str = str.substring(pos + split.length());
            pos = str.indexOf(split);
        }
        arr.add(str);
        return arr;
    }

    /**
     * Fills arr with the fields that end in '|' and always returns true. Text after the last '|'
     * is not added, so "a|b|c" gives ["a", "b"].
     */
    public static boolean explodeOr(String str, ArrayList<String> arr) {
        arr.clear();
        int pos = 0;
        String temp = "";

        while (pos < str.length()) {
            if (str.charAt(pos) == '|') {
                arr.add(temp);
                temp = "";
            } else {
                temp = temp + str.charAt(pos);
            }
            pos++;
        }
        return true;
    }

    /**
     * Skips everything up to and including the first '[', then collects the pieces that end in
     * '/'. Text after the last '/' is dropped, and ']' is kept as an ordinary character. Without a
     * '[' it returns false and leaves arr empty.
     */
    public static boolean explodeEslash(String str, ArrayList<String> arr) {
        arr.clear();
        int pos = 0;

        pos = str.indexOf('[');
        if (pos == -1) {
            return false;
        }

        String temp = "";

        pos++;
        while (pos < str.length()) {
            if (str.charAt(pos) == '/') {
                arr.add(temp);
                temp = "";
            } else {
                temp = temp + str.charAt(pos);
            }
            pos++;
        }
        return true;
    }

    /**
     * The distance and speed are measured against the previous lat and lng, so those fields are
     * overwritten only afterwards. Nothing is added when either point is at 0,0, which includes
     * the first fix.
     */
    public static void updatePos(Location location) {
        Location start = new Location("a");
        if (lat != 0 && lng != 0 && location.getLatitude() != 0 && location.getLongitude() != 0) {
            start.setLatitude(lat);
            start.setLongitude(lng);

            // distanceTo returns metres, and the new total is saved on every update so that it
            // survives a restart.
            SKM += location.distanceTo(start);
            SharedPreferences.Editor editor = DataService.settings.edit();
            editor.putString("skm", SKM + "");
            editor.apply();

            if (lastTime > 0) {
                // km per hour since the previous update
                speed = location.distanceTo(start) / 1000 / ((System.currentTimeMillis() - lastTime) / 3.6E06);
                speed = Math.round(speed);
            }

            lastTime = System.currentTimeMillis();
        }
        lat = location.getLatitude();
        lng = location.getLongitude();
        // the fix reports metres per second; speed is kept in km per hour
        if (location.getSpeed() > 0)
            speed = location.getSpeed() * 3.6;
        // Speeds below 5 km/h are reported as 0. This applies whichever source the speed came
        // from.
        if (speed < 5) speed = 0;
    }

    public static double lastTime = 0;


    /**
     * Shows a dialog that the user cannot dismiss. It always has button b1, which reports 1, and
     * has button b2, which reports 2, only when b2 is not "". The message is read as HTML. Any
     * exception while building or showing the dialog is swallowed, and no callback is made in that
     * case.
     */
    public static void showAlert(Activity act, String title, String msg, String b1, String b2, int icon, final DialogInterface callBack) {

        myCallBack = callBack;

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(act, R.style.MyAlertDialogStyle);
            builder.setTitle(title).setCancelable(false);
            if (icon > 0) {
                builder.setIcon(icon);
            }
            builder.setMessage(Html.fromHtml(msg)).
                    setPositiveButton(b1, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface d, int arg1) {
                            if (callBack != null)
                                callBack.onDialogFinished(1);
                        }
                    });

            if (b2 != "") {
                builder.setNegativeButton(b2, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface d, int arg1) {
                        if (callBack != null)
                            callBack.onDialogFinished(2);
                    }
                });
            }

            builder.show();
        } catch (Exception ex) {
        }

    }

    /**
     * Needs settings to have been set by loadSettings, because it records "shAdded" after sending
     * the launcher broadcast.
     */
    public static void addShortcut(Context act) {
        // Adds a home screen shortcut to MapActivity
        Intent shortcutIntent = new Intent(act, MapActivity.class);

        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, act.getResources().getString(R.string.app_namefa));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(
                        act,
                        R.mipmap.ic_launcher));

        addIntent
                .setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra("duplicate", false);//does not allow duplicates
        act.sendBroadcast(addIntent);


        SharedPreferences.Editor edit = DataService.settings.edit();
        edit.putBoolean("shAdded", true);
        edit.apply();
    }

    /**
     * Returns true when either the GPS provider or the network provider is on, and false if the
     * lookup throws.
     */
    public static boolean isGPSEnabled(Context act) {
        try {
            // getting GPS or network status
            LocationManager locManager = (LocationManager) act
                    .getSystemService(Context.LOCATION_SERVICE);
            return locManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Moves characters with codes 1776 to 1786 down by 1728 and copies every other character as it
     * is. For example, code 1776 becomes 48, which is '0'.
     */
    public static String SetPrNumbers(String num) {
        String out = "";
        for (int i = 0; i < num.length(); i++) {
            if (num.charAt(i) > 1775 && num.charAt(i) < 1787) {
                out += (char) (num.charAt(i) - 1728);
            } else
                out += num.charAt(i);
        }
        return out;
    }

    /**
     * Sets closeApp before finishing the activity, so code that checks the flag can stop. The
     * polling task is cancelled with interruption only while it is running.
     */
    public static void closeTheApp(Activity act) {
        closeApp = true;

        if (pollingTask != null)
            if (pollingTask.getStatus() == AsyncTask.Status.RUNNING)
                DataService.pollingTask.cancel(true);

        act.finish();
    }

    public static LocationService.PollingTask pollingTask = null;

    public static int chatID = 0, chatLastID = 0;

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
     * is how false is reached.
     */
    public static boolean isAppInstalled(PackageManager pm, String uri) {
        boolean appInstalled = false;
        try {
            pm.getPackageInfo(uri, 0);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    /**
     * Builds the loading dialog but does not show it; the caller must call show and dismiss.
     */
    public static AlertDialog getProcessBox(Context act, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setCancelable(cancelable);
        builder.setView(R.layout.layout_loading_dialog);

        return builder.create();
    }

    /**
     * Formats seconds as "HH:MM:SS" and leaves out the hour part when it is 0. For example, 3725
     * gives "01:02:05" and 125 gives "02:05". Hours of 100 or more are printed in full.
     */
    public static String numberToTime(int time) {
        String text = "";
        int p = (int) Math.ceil(time / 3600);

        if (p == 0) {
            text = "";
        } else if (p < 10) {
            text = "0" + String.valueOf(p) + ":";
        } else {
            text = String.valueOf(p) + ":";
        }
        time %= 3600;

        p = (int) Math.ceil(time / 60);
        if (p == 0) {
            text += "00";
        } else if (p < 10) {
            text += "0" + p;
        } else {
            text += String.valueOf(p);
        }

        time %= 60;

        if (time == 0) {
            text += ":00";
        } else if (time < 10) {
            text += ":0" + String.valueOf(time);
        }
        else {
            text += ":" + String.valueOf(time);
        }
        return text;
    }
}
