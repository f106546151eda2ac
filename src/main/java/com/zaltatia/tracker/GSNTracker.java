/*
 * Collects device, app and account details once per session and reports install, first-open,
 * source, login, periodic alive and optional debug events to a regional HTTP tracking endpoint,
 * and posts batched logs separately. A single static instance, created by initTracker, holds all
 * state. The public static methods are thin wrappers that forward to instance methods, and most of
 * them swallow exceptions. Each sender posts to the activity's UI thread, where a URL builder
 * stamps the shared actionTime and actionType fields, computes an MD5 signature from them and
 * hands the URL to an AsyncTask that runs the request off the main thread. Replies come back
 * through onResponseService, which sets SharedPreferences flags so install and source reports
 * repeat until the server answers with Result 1, and which starts the repeating alive loop after a
 * login reply.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all tracker state in one instance reached through the static _inst, so initTracker must
 * run first. The wrappers without a try block (activeGame, installGame, getActivity, getReferrer,
 * getReferrerParam, clearCache) dereference _inst directly and throw while it is null. The others
 * catch the error and only log it.
 */
public class GSNTracker {
    private static final String ACTION_ACTIVE_APP = "ACTIVE";
    private static final String ACTION_ALIVE = "ALIVE";
    private static final String ACTION_INSTALL = "INSTALL";
    private static final String ACTION_LOGIN = "LOGIN";
    private static final String ACTION_SOURCE = "SOURCE";
    protected static final String APP_OS = "Android";
    /**
     * Substrings removed by filterString, in this order: carriage return, line feed and pipe, then
     * their percent-encoded forms (backslash-r, backslash-n and pipe), so none of them reaches a
     * request value.
     */
    protected static final String[] FILTER_STRING = {"\r", "\n", "|", "%5Cr", "%5Cn", "%7C"};
    protected static final String FILTER_REPLACE = "";
    /**
     * How many trailing characters of actionTime (in generateActionTime) and of the advertising ID
     * (in generateBulkLogSignature) go into a signature. Shorter values are used whole.
     */
    protected static final int LENGHT_SIGNATURE_SPLIT = 6;
    protected static final String DEFAULT_PARTNER = "GSN";
    /**
     * Keys in the activity's private preferences. KEY_FIRST_OPEN stays true until an INSTALL reply
     * with Result 1. KEY_SOURCE caches sourceInfo until a SOURCE reply succeeds, after which
     * KEY_SOURCE_LOG becomes true and blocks further source sends. The two FB keys do the same for
     * the Facebook source, and KEY_SAVE_AAID caches the advertising ID so later launches skip the
     * lookup.
     */
    protected static final String KEY_FIRST_OPEN = "gsn_tracker_first_time_open";
    protected static final String KEY_SOURCE = "gsn_tracker_source_download";
    protected static final String KEY_SOURCE_LOG = "gsn_tracker_source_send_log";
    protected static final String KEY_SOURCE_FB = "gsn_tracker_source_download_fb";
    protected static final String KEY_SOURCE_FB_LOG = "gsn_tracker_source_fb_send_log";
    protected static final String KEY_SAVE_AAID = "gsn_tracker_key_aaid";
    public static final String SOURCE_GOOGLE = "GG";
    public static final String SOURCE_FACEBOOK = "FB";
    /**
     * Alive intervals in milliseconds: 2 * 60 * 1000 = 120000 and 30 * 1000 = 30000. clear()
     * starts every instance at 30000.
     */
    private static final int TIME_REPEAT_LOG_ALIVE_LONG = 2 * 60 * 1000;
    private static final int TIME_REPEAT_LOG_ALIVE_SHORT = 30 * 1000;
    public static final String ACTION_STEP_START = "STEP_START";
    public static final String ACTION_STEP_PORTAL = "STEP_PORTALLISTGAME";
    public static final String LOG_LOAD_START = "LOAD_START";
    public static final String LOG_LOAD_SUCCESS = "LOAD_SUCCESS";
    public static final String LOG_IMAGE_LOADFAIL = "IMAGE_LOADFAIL";
    public static final String LOG_JS_ERROR = "JS_ERROR";
    public static final String LOG_UPDATE_ERROR = "UPDATE_ERROR";
    public static final String LOG_GAME_STEP = "GAME_STEP";
    public static final String LOG_LOGIN_FAIL = "LOGIN_FAIL";
    public static final String LOG_SCREEN_VIEW = "SCREEN_VIEW";
    public static final String LOG_CUSTOM = "CUSTOM_LOG";

    public static final String QC_GSN_TAG = "qcgsn";
    public static final int LOCAL_TEST = 0;
    public static final int LOCAL_VIETNAM = 1;
    public static final int LOCAL_SEA = 2;
    public static final int LOCAL_INDIA = 3;
    public static final int LOCAL_BRAZIL = 4;
    public static final int TIME_INTERVAL_BULK_LOG = 200;
    public static final String SDK_VERSION = "GSNTracker 3.9.3";
    public static final String SDK_VERSION_SHORT = "3.9.3";
    // URL SANDBOX
    protected static final String URL_TEST = "https://203.0.113.28/TrackClickInstall/log_directclient.php?";
    protected static final String URL_DEBUG_TEST = "https://203.0.113.28/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DIRECT_TEST = "https://203.0.113.28/TrackClickInstall/log_directstep.php?";
    protected static final String URL_BULK_LOG_TEST = "https://203.0.113.28/TrackClickInstall/log_directstep.php?";
    // URL PRODUCT
    protected static final String URL_PRODUCT = "https://vn.tracker.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_DEBUG_PRODUCT = "https://vn.tracker.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DIRECT_PRODUCT = "https://vn.tracker.example/TrackClickInstall/log_directstep.php?";
    /**
     * The regional bulk endpoints have no trailing ? because TrackerPostServices sends the
     * parameters as the POST body, not as a query.
     */
    protected static final String URL_BULK_LOG_PRODUCT = "https://vn.tracker.example/ClientLog/log_bulk.php";
    // URL SEA
    protected static final String URL_SEA = "https://sea.tracker.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_DEBUG_SEA = "https://sea.tracker.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DIRECT_SEA = "https://sea.tracker.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_BULK_LOG_SEA = "https://sea.tracker.example/ClientLog/log_bulk.php";
    // URL INDIA
    protected static final String URL_INDIA = "https://in.tracker.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_DEBUG_INDIA = "https://in.tracker.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DIRECT_INDIA = "https://in.tracker.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_BULK_LOG_INDIA = "https://in.tracker.example/ClientLog/log_bulk.php";
    // URL BRAZIL
    protected static final String URL_BRAZIL = "https://br.tracker.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_DEBUG_BRAZIL = "https://br.tracker.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DIRECT_BRAZIL = "https://br.tracker.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_BULK_LOG_BRAZIL = "https://br.tracker.example/ClientLog/log_bulk.php";

    /**
     * Parameter SDK
     */
    private static GSNTracker _inst = null;
    /**
     * Activity whose UI thread runs every send and whose private preferences hold the first-open,
     * source and AAID state. It is null until initApp sets it, and every sender skips its request
     * while it is null.
     */
    protected Activity _activity;
    private IGSNListener listener;
    /**
     * Set by initInstallReferrer. getReferrerURL and getReferrerURLParam return empty strings
     * until it reports success.
     */
    private GSNInstallReferrer _installReferrer;

    protected Context _context;
    /**
     * startLogAlive creates the handler and the runnable together, and initTracker uses both to
     * cancel the previous instance's loop.
     */
    protected Handler _handlerAlive;
    protected Runnable _runnableAlive;
    /**
     * True when loadCache found a source cached under KEY_SOURCE, meaning an earlier SOURCE send
     * was never confirmed; sendTracking then sends it again.
     */
    protected boolean _isCacheSource;
    protected boolean _testSDK;
    /**
     * isEnableLog gates every load, error, step, screen and custom log and is false after clear().
     * It does not affect install, active, login, source, alive or bulk sends.
     */
    protected boolean isEnableLog;
    /**
     * _isEnableAliveLog only makes sendLogAlive skip a tick. _isStartAliveLog keeps startLogAlive
     * from scheduling a second loop.
     */
    protected boolean _isEnableAliveLog;
    protected boolean _isStartAliveLog;
    /**
     * The alive runnable reads this field each time it reposts, so a new value applies from the
     * next tick.
     */
    protected int _timeAliveInterval;
    /**
     * The previously logged screen and when it was logged. sendLogScreenView reports both and then
     * overwrites them, so the first report names SCREEN_DEFAULT and measures from clear().
     */
    protected String lastScreenView = "";
    protected long lastTimeScreenView = 0;
    /**
     * Milliseconds at initApp, as text, sent unchanged with every request of this instance.
     */
    protected String sessionStartTime;
    /**
     * partnerID#applicationName#uniqueID#actionTime#actionType
     */
    protected String signature;
    /**
     * Thong tin game
     */
    protected String appName;
    /**
     * Sent as the appname, appVersion and appOS parameters. setAppInfo fills all three, and appOS
     * stays empty until it is called.
     */
    protected String appVersion;
    protected String appOS;
    /**
     * Starts as DEFAULT_PARTNER and is part of most signatures, so changing it changes every sig
     * that follows.
     */
    protected String partnerId;
    /**
     * Endpoints chosen by changeLocalURL. clear() sets only urlRequest and urlLog (to the Vietnam
     * product values), so urlDirect and urlBulkLog hold nothing until changeLocalURL is called.
     */
    protected String urlRequest;
    protected String urlLog;
    protected String urlDirect;
    protected String urlBulkLog;
    /**
     * Set by login: zName is stored URL-encoded and zId raw. Only the ALIVE URL carries them.
     */
    protected String zId;
    protected String zName;
    /**
     * Filled once by initApp, each already filtered and URL-encoded by formatString. Builders
     * append them without further encoding, and signatures hash the encoded uniqueId.
     */
    protected String osVersion;
    protected String deviceModel;
    protected String uniqueId;
    /**
     * Advertising ID as formatted by setAAID. It is empty until the cached or fetched value
     * arrives, so requests built before that carry an empty AAIDorIDFV.
     */
    protected String AAIDorIDFV;
    protected String networkOperator;
    protected String networkName;
    protected String deviceIP;
    /**
     * Thong tin theo thoi gian thuc
     */
    protected String actionType;
    /**
     * Scratch state shared by every URL builder. Each builder writes the current time and its
     * action here first and then derives the signature from them, so both must be set before any
     * signature call.
     */
    protected String actionTime;
    /**
     * URL-encoded JSON with IP, model, device ID, an empty MAC and the OS version, built once in
     * initApp.
     */
    protected String deviceInfo;
    protected String packageName;
    /**
     * sourceInfo, sourceInfoFB and accountInfo hold URL-encoded JSON built by the install and
     * login wrappers, ready to be appended as single parameters.
     */
    protected String sourceInfo;
    protected String sourceInfoFB;
    protected String accountInfo;
    /**
     * Appended to URLs exactly as given, without formatString.
     */
    protected String nativeVersion;
    protected String jsVersion;

    /**
     * Construction
     */
    public GSNTracker() {
        // Gives every field its default value before initApp fills in the device details.
        clear();
    }

    /**
     * initTracker(Activity): khoi tao. Can phai goi khi bat dau game
     */
    public static void initTracker(Activity activity) {
        // Order matters: _inst is assigned before initApp because getAAID's callbacks call
        // _inst.setAAID. initApp sets _activity and _context, which initInstallReferrer, loadCache
        // and every preference read rely on. Calling again replaces the instance, stops its ALIVE
        // loop and resets every value set through the setters.
        try {
            Log.i(SDK_VERSION, SDK_VERSION);
            if (_inst != null && _inst._handlerAlive != null) {
                _inst._handlerAlive.removeCallbacks(_inst._runnableAlive);
            }
            _inst = new GSNTracker();
            _inst.initApp(activity);
            _inst.initInstallReferrer();
            _inst.loadCache();
            // Runs only if every earlier step succeeded. Any exception above skips it and all the
            // steps that follow.
            BulkLogMgr.getInstance().init(activity);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "initTracker error " + e.getMessage());
        }
    }

    /**
     * Only switches test mode, which gates clearCache. Unlike changeLocalURL, it leaves the
     * endpoints as they are.
     */
    public static void setTestSDK(boolean local) {
        try {
            _inst._testSDK = local;
            Log.i(SDK_VERSION, "setTestSDK " + _inst._testSDK);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setTestSDK Error");
        }
    }

    /**
     * ChangeLocalURL(int): thay doi local
     */
    public static void changeLocalURL(int local) {
        try {
            // Test mode follows the region, so any region turns it off. An unknown value also
            // turns it off but matches no case and keeps the previous endpoints.
            _inst._testSDK = (local == LOCAL_TEST);
            switch (local) {
                case LOCAL_TEST:
                    _inst.urlRequest = URL_TEST;
                    _inst.urlLog = URL_DEBUG_TEST;
                    _inst.urlDirect = URL_DIRECT_TEST;
                    _inst.urlBulkLog = URL_BULK_LOG_TEST;
                    break;
                case LOCAL_VIETNAM:
                    _inst.urlRequest = URL_PRODUCT;
                    _inst.urlLog = URL_DEBUG_PRODUCT;
                    _inst.urlDirect = URL_DIRECT_PRODUCT;
                    _inst.urlBulkLog = URL_BULK_LOG_PRODUCT;
                    break;
                case LOCAL_SEA:
                    _inst.urlRequest = URL_SEA;
                    _inst.urlLog = URL_DEBUG_SEA;
                    _inst.urlDirect = URL_DIRECT_SEA;
                    _inst.urlBulkLog = URL_BULK_LOG_SEA;
                    break;
                case LOCAL_INDIA:
                    _inst.urlRequest = URL_INDIA;
                    _inst.urlLog = URL_DEBUG_INDIA;
                    _inst.urlDirect = URL_DIRECT_INDIA;
                    _inst.urlBulkLog = URL_BULK_LOG_INDIA;
                    break;
                case LOCAL_BRAZIL:
                    _inst.urlRequest = URL_BRAZIL;
                    _inst.urlLog = URL_DEBUG_BRAZIL;
                    _inst.urlDirect = URL_DIRECT_BRAZIL;
                    _inst.urlBulkLog = URL_BULK_LOG_BRAZIL;
                    break;
            }
            Log.i(SDK_VERSION, "changeLocalURL " + local + " : " + _inst.urlRequest);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "changeLocalURL Error");
        }
    }

    /**
     * setTimeAliveInterval(int): thoi gian lap lai ALIVE (ms). Mac dinh la 30s
     */
    public static void setTimeAliveInterval(int timeAliveCode) {
        try {
            // The runnable reads the value at each reschedule, so it takes effect after the tick
            // already pending. It is used as given, with no lower bound.
            _inst._timeAliveInterval = timeAliveCode;
            Log.i(SDK_VERSION, "setTimeAliveInterval " + _inst._timeAliveInterval);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setTimeAliveInterval Error");
        }
    }

    /**
     * setEnableLog(boolean): dung cho viec bat tat cac log debug khi can
     */
    public static void setEnableLog(boolean isEnable) {
        try {
            _inst.isEnableLog = isEnable;
            Log.i(SDK_VERSION, "setEnableLog " + _inst.isEnableLog);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setEnableLog Error");
        }
    }

    /**
     * Listener
     */
    public static void setListener(IGSNListener sdkListener) {
        try {
            // Only callListener reads it, once for each non-empty source passed to install,
            // installSource or installSourceFB.
            _inst.listener = sdkListener;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setListener Error");
        }
    }

    /**
     * SetPartnerID(string): khai bao partnerID
     */
    public static void setPartnerID(String partnerId) {
        try {
            // Used from the next request on, both as the partnerid parameter and inside
            // signatures. It is not encoded.
            _inst.partnerId = partnerId;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setPartnerId Error");
        }
    }

    /**
     * setAppInfo(string, string): khai bao appName, version
     */
    public static void setAppInfo(String packageName, String version) {
        try {
            // The package name argument becomes appName, and appOS is fixed to Android here.
            _inst.appName = packageName;
            _inst.appVersion = version;
            _inst.appOS = APP_OS;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setAppInfo Error");
        }
    }

    public static void setNativeVersion(String nativeVersion) {
        try {
            _inst.nativeVersion = nativeVersion;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setNativeVersion error ");
        }
    }

    public static void setJSVersion(String jsVersion) {
        try {
            _inst.jsVersion = jsVersion;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setJSVersion error ");
        }
    }

    /**
     * setEnableAlive: dung cho viec bat tat ALIVE khi can
     */
    public static void setEnableAlive(boolean enable) {
        // Does not start or stop the loop. With false, the runnable keeps rescheduling and only
        // the send is skipped, so setting true again resumes alive reports on the next tick.
        try {
            _inst._isEnableAliveLog = enable;
            Log.i(SDK_VERSION, "setEnableAlive " + _inst._isEnableAliveLog);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setEnableAlive Error");
        }
    }

    public static void sendTracking() {
        try {
            // Reports INSTALL while the first open is still unconfirmed and ACTIVE otherwise, then
            // sends again any source an earlier launch left in the cache.
            _inst.sendLogOpenApp();
            if (_inst._isCacheSource) {
                _inst.sendLogSource();
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendTracking Error " + e.getMessage());
        }
    }

    public static Activity getActivity() {
        return _inst.getCurrentActivity();
    }

    public static void login(String zId, String accountType, String openAccount, String zName) {
        // Null arguments become empty strings so the JSON below never contains the text null.
        if (zId == null) {
            zId = "";
        }
        if (accountType == null) {
            accountType = "";
        }
        if (openAccount == null) {
            openAccount = "";
        }
        try {
            if (zName == null) {
                zName = "";
            }
            // zName is stored URL-encoded for the ALIVE request. The raw value, with quotes and
            // backslashes escaped, goes into the account JSON, which is encoded as a whole below.
            _inst.zName = URLEncoder.encode(zName, "utf-8");
            _inst.zId = zId;
            String jsonAccount = "{";
            // ZID
            jsonAccount += "\"AccountID\":\"" + zId + "\",";
            jsonAccount += "\"AccountType\":\"" + accountType + "\",";
            // Mo tai khoan hay khong
            jsonAccount += "\"OpenAccount\":\"" + openAccount + "\",";
            // Backslashes are doubled before quotes are escaped, so the backslash added for a
            // quote is not doubled again: the name a"b becomes a\"b and a\b becomes a\\b. The
            // other three fields are inserted without escaping.
            jsonAccount += "\"ZingName\":\"" + zName.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            jsonAccount += "}";
            // filterString removes line breaks and pipes from the whole JSON, the name included,
            // before the result is URL-encoded once.
            jsonAccount = filterString(jsonAccount);
            try {
                _inst.accountInfo = URLEncoder.encode(jsonAccount, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.accountInfo = "";
            }
            // The reply to this LOGIN request is what starts the alive loop in onResponseService.
            _inst.sendLogLogin();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send Login Error " + e.getMessage());
        }
    }

    /**
     * Install Source
     */
    public static void install(String data, String channel, String creative, String site_id) {
        try {
            // Null or empty data returns before the listener is called or anything is stored.
            if (data == null || data.equals("")) {
                return;
            }
            // The listener gets the raw source first, even when the send below is skipped because
            // a source was already confirmed.
            _inst.callListener(data);
            String jsonSource = "{";
            // Source
            jsonSource += "\"Source\":\"" + data + "\",";
            // Referrer click
            jsonSource += "\"ReferrerClick\":\"" + channel + "\",";
            // App download
            jsonSource += "\"AppInstall\":\"" + creative + "\",";
            // App open
            jsonSource += "\"InstantLaunch\":\"" + site_id + "\"";
            jsonSource += "}";
            jsonSource = filterString(jsonSource);
            try {
                _inst.sourceInfo = URLEncoder.encode(jsonSource, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfo = "";
            }
            // sendLogSource caches sourceInfo and sends it unless KEY_SOURCE_LOG is already true.
            // After the first confirmed source, later calls only update the field and notify the
            // listener.
            _inst.sendLogSource();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    public static void install(String source) {
        try {
            if (source == null || source.equals("")) {
                return;
            }
            _inst.callListener(source);
            String jsonSource = "{";
            // Source
            jsonSource += "\"Source\":\"" + source + "\"";
            jsonSource += "}";
            jsonSource = filterString(jsonSource);
            try {
                _inst.sourceInfo = URLEncoder.encode(jsonSource, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfo = "";
            }
            _inst.sendLogSource();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    public static void installSource(String source) {
        try {
            if (source == null || source.equals("")) {
                return;
            }
            _inst.callListener(source);
            String jsonSource = "{";
            // Source
            jsonSource += "\"Type\":\"" + SOURCE_GOOGLE + "\",";
            jsonSource += "\"Source\":\"" + source + "\"";
            jsonSource += "}";
            jsonSource = filterString(jsonSource);
            try {
                _inst.sourceInfo = URLEncoder.encode(jsonSource, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfo = "";
            }
            _inst.sendLogSource();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    public static void installSourceFB(String source) {
        try {
            if (source == null || source.equals("")) {
                return;
            }
            _inst.callListener(source);
            String jsonSource = "{";
            // Source
            jsonSource += "\"Type\":\"" + SOURCE_FACEBOOK + "\",";
            jsonSource += "\"Source\":\"" + source + "\"";
            jsonSource += "}";
            jsonSource = filterString(jsonSource);
            try {
                _inst.sourceInfoFB = URLEncoder.encode(jsonSource, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfoFB = "";
            }
            _inst.sendLogSourceFB();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    public static void activeGame(String packageName, String version) {
        // Sends ACTIVE whatever the first-open flag says. It has no try block, so it throws when
        // initTracker has not run.
        setAppInfo(packageName, version);
        _inst.sendLogActiveApp();
    }

    public static void installGame(String partnerId, String appName, String version) {
        // Reports an INSTALL with another partner, app and version. Its reply uses the INSTALL
        // label, so Result 1 also marks this app's first open as done.
        _inst.sendLogInstallGame(partnerId, appName, version);
    }

    public static void logLoadStart() {
        // This and the following load, error, step, screen and custom wrappers send nothing unless
        // setEnableLog(true) was called, because each sender returns early while isEnableLog is
        // false.
        try {
            _inst.sendLoadStart();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadStartError");
        }
    }

    public static void logLoadSuccess(boolean isSkipUpdate) {
        try {
            _inst.sendLoadSuccess(isSkipUpdate);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logUpdateError(String message) {
        try {
            _inst.sendUpdateError(message);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logJSError(String fileName, String lineNumber, String message, String versionCode) {
        try {
            _inst.sendLogJSError(fileName, lineNumber, message, versionCode);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logImageLoadFail(String message) {
        try {
            _inst.sendLogImageLoadFail(message);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logLoginFail(String loginType, String errorType, String accountName, String errorMessage) {
        try {
            _inst.sendLogLoginFail(loginType, errorType, accountName, errorMessage);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logGameStep(String stepName, String listOrDetail, String resultCode, String message, String data) {
        try {
            _inst.sendLogGameStep(stepName, listOrDetail, resultCode, message, data);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logGameStep " + e.getMessage());
        }
    }

    public static void logScreenView(String currentScreen, String data) {
        try {
            _inst.sendLogScreenView(currentScreen, data);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logScreenView " + e.getMessage());
        }
    }

    public static void logCustom(String functionName, String data) {
        try {
            _inst.sendLogCustom(functionName, data);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logCustom " + e.getMessage());
        }
    }

    public static String getReferrer() {
        return _inst.getReferrerURL();
    }

    public static String getReferrerParam(String param) {
        return _inst.getReferrerURLParam(param);
    }

    public static void addLogStepStart(String startScene, String endScene, String sceneDetail, String infoAddNew, String previewType, String infoGame, String infoPartition) {
        try {
            // Passes its arguments to BulkLogMgr.addLog by position: an empty string fills the
            // third slot, endScene the fourth, and sceneDetail comes after infoAddNew.
            BulkLogMgr.getInstance().addLog(ACTION_STEP_START, startScene, "", endScene, infoAddNew, sceneDetail, previewType, infoGame, infoPartition);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "addBulkLog error " + e.getMessage());
        }
    }

    public static void addLogStepPortalList(String startScene, String endScene, String sceneDetail, String infoAddNew, String previewType, String infoGame, String infoPartition, String data8) {
        try {
            // The order differs from addLogStepStart: endScene third, sceneDetail fourth,
            // previewType before infoAddNew, and data8 last.
            BulkLogMgr.getInstance().addLog(ACTION_STEP_PORTAL, startScene, endScene, sceneDetail, previewType, infoAddNew, infoGame, infoPartition, data8);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "addBulkLog error " + e.getMessage());
        }
    }

    public static void addBulkLog(String log) {
        try {
            BulkLogMgr.getInstance().addCustomLog(log);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "addBulkLog error " + e.getMessage());
        }
    }

    public static void processBulkLog(String bulkData) {
        try {
            // Posts an already assembled JSON batch at once. Unlike the debug logs, it is not
            // gated by isEnableLog.
            _inst.sendBulkLog(bulkData);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logBulk " + e.getMessage());
        }
    }

    public Activity getCurrentActivity() {
        return _activity;
    }

    /**
     * clear params
     */
    protected void clear() {
        _activity = null;
        _context = null;
        _testSDK = false;
        isEnableLog = false;
        // Alive reports start enabled, so they run as soon as a login reply starts the loop unless
        // setEnableAlive(false) is called.
        _isEnableAliveLog = true;
        _isStartAliveLog = false;
        urlRequest = URL_PRODUCT;
        urlLog = URL_DEBUG_PRODUCT;

        partnerId = DEFAULT_PARTNER;
        appName = "";
        appOS = "";
        appVersion = "";
        uniqueId = "";
        zName = "";
        zId = "";
        actionTime = "";
        actionType = "";
        deviceInfo = "";
        sourceInfo = "";
        accountInfo = "";
        signature = "";
        nativeVersion = "";
        jsVersion = "";
        _timeAliveInterval = TIME_REPEAT_LOG_ALIVE_SHORT;
        lastScreenView = "SCREEN_DEFAULT";
        // The screen timer starts when the instance is built, so the first TimeLastScreen is
        // measured from initTracker.
        lastTimeScreenView = System.currentTimeMillis();
    }

    protected void loadCache() {
        // Must run after initApp, because it reads _activity's preferences.
        SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
        // A present key means sendLogSource saved a source that no successful reply removed. Its
        // saved value replaces the empty sourceInfo so sendTracking can send it again.
        _isCacheSource = pref.contains(KEY_SOURCE);
        if (_isCacheSource) {
            sourceInfo = pref.getString(KEY_SOURCE, "");
        }
    }

    /**
     * Init: khoi tao cho phien choi
     */
    protected void initApp(Activity activity) {
        _activity = activity;
        _context = activity.getApplicationContext();
        sessionStartTime = String.valueOf(System.currentTimeMillis());
        AAIDorIDFV = "";
        // The AAID lookup starts here, after _context is set, because the background fetch uses
        // it.
        getAAID();
        String uniqueName = "uniqueId_error";
        String model = "model_error";
        try {
            // If reading the Android ID throws, the placeholder uniqueId_error is kept.
            // model_error and ip_error work the same way.
            uniqueName = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        String ipAddress = "ip_error";
        try {
            int ip = ((WifiManager) _context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
            // The Wi-Fi address int holds the first octet in its lowest byte, so the bytes are
            // read from low to high: 0x6401A8C0 gives 192.168.1.100.
            ipAddress = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        } catch (Exception e) {
            Log.e("GSNTracker", "Network Error " + e.getMessage());
        }
        try {
            model = Build.MANUFACTURER + "_" + Build.MODEL;
        } catch (Exception e) {
        }
        String sysVersion = Build.VERSION.RELEASE;
        // These telephony calls have no try block. An exception here leaves initApp before any
        // formatted field is set and reaches initTracker's catch.
        TelephonyManager manager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        String carierOperator = manager.getNetworkOperator();
        String carrierName = manager.getNetworkOperatorName();
        String deviceInfo = "{";
        deviceInfo += "\"IP\":\"" + ipAddress + "\",";
        deviceInfo += "\"DeviceModel\":\"" + model + "\",";
        deviceInfo += "\"DeviceID\":\"" + uniqueName + "\",";
        // MAC is sent as an empty string.
        deviceInfo += "\"MAC\":\"" + "" + "\",";
        deviceInfo += "\"OSVersion\":\"" + sysVersion + "\"";
        deviceInfo += "}";
        networkOperator = formatString(carierOperator);
        networkName = formatString(carrierName);
        osVersion = formatString(sysVersion);
        deviceModel = formatString(model);
        uniqueId = formatString(uniqueName);
        packageName = formatString(_context.getPackageName());
        deviceIP = formatString(ipAddress);
        // The JSON is filtered and URL-encoded as one value so it fits in a single deviceinfo
        // parameter.
        this.deviceInfo = formatString(deviceInfo);
    }

    protected void initInstallReferrer() {
        // Created after initApp so _context is set.
        _installReferrer = new GSNInstallReferrer(_context);
    }

    protected void initSignature() {
        String tempActionTime = generateActionTime();
        // Signature for the install, active, login and source URLs: the MD5 of partnerId, appName,
        // uniqueId, the last six digits of actionTime and actionType, joined with no separators,
        // as lower-case hex.
        String string = partnerId + appName + uniqueId + tempActionTime + actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes(), 0, string.length());
            byte[] md5 = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMd5 : md5) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, written ff. A value
                // below 16, such as 10, gives a and is padded to 0a, so the signature is 32 hex
                // characters.
                String h = Integer.toHexString(0xFF & aMd5);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            signature = hexString.toString();
        } catch (Exception e) {
            // On failure a fixed marker replaces the hash, so the request still goes out.
            signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    protected void setAAID(String aaid) {
        // Null is ignored, but an empty string from a failed lookup is stored. getAAID treats an
        // empty cache as missing, so the next launch looks the ID up again.
        if (aaid == null) {
            return;
        }
        try {
            // Requests get the formatted value while the raw value is cached, so the next launch
            // formats it again.
            AAIDorIDFV = formatString(aaid);
            SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(KEY_SAVE_AAID, aaid);
            editor.commit();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setAAID Error");
        }
    }

    protected void startLogAlive() {
        // Called on the UI thread from onResponseService, so new Handler() binds to the main
        // looper and every tick runs there.
        try {
            if (!_isStartAliveLog) {
                // The runnable sends and then reposts itself, so the loop runs until initTracker
                // removes the callback. The first ALIVE goes out one interval after the login
                // reply, not at once.
                _runnableAlive = new Runnable() {
                    @Override
                    public void run() {
                        sendLogAlive();
                        _handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
                    }
                };
                _handlerAlive = new Handler();
                // Set before the first post so later LOGIN replies reuse the running loop.
                _isStartAliveLog = true;
                _handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "start log alive error " + e.getMessage());
        }
    }

    protected String generateSignature(String partnerId, String appName) {
        // Same hash as initSignature, but with the caller's partner and app, and returned instead
        // of stored in signature. It still reads the actionType and actionTime fields, which the
        // caller must set first.
        String tempActionTime = generateActionTime();
        String string = partnerId + appName + uniqueId + tempActionTime + actionType;
        String sig;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes(), 0, string.length());
            byte[] md5 = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMd5 : md5) {
                String h = Integer.toHexString(0xFF & aMd5);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            sig = hexString.toString();
        } catch (Exception e) {
            sig = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
        return sig;
    }

    protected String generateBulkLogSignature(String params) {
        // Hashes partnerId, appName, uniqueId, the last six characters of the advertising ID and
        // the raw batch JSON; actionTime is not used. A 36-character ID contributes characters 30
        // to 35, and an ID not yet fetched contributes nothing.
        String idfvOrAaid = AAIDorIDFV;
        if (idfvOrAaid.length() > LENGHT_SIGNATURE_SPLIT) {
            idfvOrAaid = idfvOrAaid.substring((idfvOrAaid.length() - LENGHT_SIGNATURE_SPLIT), idfvOrAaid.length());
        }

        String string = partnerId + appName + uniqueId + idfvOrAaid + params;
        String sig;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Encodes the whole input as UTF-8, so non-ASCII JSON is hashed byte for byte.
            md.update(string.getBytes(Charset.forName("UTF-8")));
            byte[] md5 = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMd5 : md5) {
                String h = Integer.toHexString(0xFF & aMd5);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            sig = hexString.toString();
        } catch (Exception e) {
            sig = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
        return sig;
    }

    protected void initSignatureLog() {
        String tempActionTime = generateActionTime();
        // Debug-log signature: like initSignature but without partnerId, so it covers appName,
        // uniqueId, the last six digits of actionTime and actionType.
        String string = appName + uniqueId + tempActionTime + actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes(), 0, string.length());
            byte[] md5 = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMd5 : md5) {
                String h = Integer.toHexString(0xFF & aMd5);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            signature = hexString.toString();
        } catch (Exception e) {
            signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    protected void initSignatureDirect() {
        String tempActionTime = generateActionTime();
        // Same inputs as initSignature. The step, screen and custom logs sent to urlDirect use it.
        String string = partnerId + appName + uniqueId + tempActionTime + actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes(), 0, string.length());
            byte[] md5 = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMd5 : md5) {
                String h = Integer.toHexString(0xFF & aMd5);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            signature = hexString.toString();
        } catch (Exception e) {
            signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    protected void callListener(String source) {
        // Runs on the caller's thread, before any request is made.
        if (listener != null) {
            listener.onInstallReferrer(source);
        }
    }

    // log install
    protected void sendLogOpenApp() {
        // Chosen from KEY_FIRST_OPEN, which stays true until an INSTALL reply with Result 1, so a
        // failed install report is sent again on every launch.
        if (checkFirstOpenApp()) {
            sendLogInstall();
        } else {
            sendLogActiveApp();
        }
    }

    protected void sendLogInstall() {
        try {
            // The flag is checked again so this method never reports an install once the first
            // open is confirmed.
            if (!checkFirstOpenApp()) {
                return;
            }
            if (_activity != null) {
                // AsyncTask must be started on the UI thread, so the send is posted there. The URL
                // is built inside the runnable when it runs, so it sees an AAID that arrived in
                // the meantime.
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            new TrackerServices().execute(generateInstallURL(), "INSTALL");
                            qcLog("INSTALL");
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
        }
    }

    protected void sendLogSource() {
        try {
            // Once a source reply has succeeded, KEY_SOURCE_LOG is true and source reports stop
            // for good on this install.
            if (checkSoureLogged()) {
                return;
            }
            // Caching before sending lets loadCache find the value on the next launch if this
            // request gets no successful reply.
            saveSource();
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            new TrackerServices().execute(generateSourceURL(), "SOURCE");
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogSource Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogSource Exception " + e.getMessage());
        }
    }

    protected void sendLogSourceFB() {
        try {
            if (checkSoureLoggedFB()) {
                return;
            }
            saveSourceFB();
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // FB is the third parameter. It is appended to the action label when
                            // the reply comes back, which gives SOURCEFB.
                            new TrackerServices().execute(generateSourceFbURL(), "SOURCE", "FB");
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogSourceFB Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogSource Exception " + e.getMessage());
        }
    }

    // log account
    protected void sendLogLogin() {
        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            new TrackerServices().execute(generateLoginURL(), "LOGIN");
                            qcLog("LOGIN");
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogLogin Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogLogin Exception " + e.getMessage());
        }
    }

    // log active app
    protected void sendLogActiveApp() {
        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            new TrackerServices().execute(generateActiveAppURL(), "ACTIVE");
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "sendLogActiveApp Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogActiveApp Exception " + e.getMessage());
        }
    }

    protected void sendLogAlive() {
        // Returning here while disabled does not stop the loop, because the runnable still reposts
        // itself.
        if (!_isEnableAliveLog) {
            return;
        }
        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            new TrackerServices().execute(generateAliveURL(), "ALIVE");
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "sendLogAlive Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogAlive Exception " + e.getMessage());
        }
    }

    protected void sendLogInstallGame(String partnerGame, String appGame, String versionGame) {
        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // URL and signature use the caller's partner, app and version, while
                            // device fields come from this instance.
                            new TrackerServices().execute(generateInstallGameURL(partnerGame, appGame, versionGame), "INSTALL");
                            Log.i(QC_GSN_TAG, "Action = " + "INSTALL" + ", AppName = " + appGame + ", PartnerID = " + partnerGame + ", Version = " + versionGame);
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
        }
    }

    protected void sendLoadStart() {
        if (!isEnableLog) {
            return;
        }
        try {
            // Each debug sender writes actionTime and actionType and signs before building the
            // URL, because initSignatureLog reads both fields.
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOAD_START;
            initSignatureLog();
            // The device fields were already encoded by initApp. partnerId, appName, appOS and
            // appVersion go in exactly as set.
            String requestLog = urlLog + "partnerid=" + partnerId;
            requestLog += "&appname=" + appName;
            requestLog += "&appOS=" + appOS;
            requestLog += "&appVersion=" + appVersion;
            requestLog += "&uniqueid=" + uniqueId;
            requestLog += "&actiontype=" + actionType;
            requestLog += "&actiontime=" + actionTime;
            requestLog += "&OSVersion=" + osVersion;
            requestLog += "&DeviceModel=" + deviceModel;
            requestLog += "&NetworkOperator=" + networkOperator;
            requestLog += "&NetworkName=" + networkName;
            requestLog += "&AAIDorIDFV=" + AAIDorIDFV;
            requestLog += "&SDKVersion=" + SDK_VERSION_SHORT;
            requestLog += "&IP=" + deviceIP;
            requestLog += "&PackageName=" + packageName;
            requestLog += "&SessionStartTime=" + sessionStartTime;
            requestLog += "&sig=" + signature;
            sendLogDebug(actionType, requestLog);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLoadStart Exception " + e.getMessage());
        }
    }

    protected void sendLoadSuccess(boolean isSkipUpdate) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOAD_SUCCESS;
            initSignatureLog();
            String requestLog = urlLog + "partnerid=" + partnerId;
            requestLog += "&appname=" + appName;
            requestLog += "&appOS=" + appOS;
            requestLog += "&appVersion=" + appVersion;
            requestLog += "&uniqueid=" + uniqueId;
            requestLog += "&actiontype=" + actionType;
            requestLog += "&actiontime=" + actionTime;
            requestLog += "&OSVersion=" + osVersion;
            requestLog += "&DeviceModel=" + deviceModel;
            requestLog += "&NetworkOperator=" + networkOperator;
            requestLog += "&NetworkName=" + networkName;
            requestLog += "&SDKVersion=" + SDK_VERSION_SHORT;
            requestLog += "&IP=" + deviceIP;
            requestLog += "&AAIDorIDFV=" + AAIDorIDFV;
            requestLog += "&PackageName=" + packageName;
            requestLog += "&SessionStartTime=" + sessionStartTime;
            // Message is SKIP_UPDATE when the update step was skipped and empty otherwise.
            requestLog += "&Message=" + formatString(isSkipUpdate ? "SKIP_UPDATE" : "");
            requestLog += "&sig=" + signature;
            sendLogDebug(actionType, requestLog);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLoadSuccess Exception " + e.getMessage());
        }
    }

    protected void sendUpdateError(String message) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_UPDATE_ERROR;
            initSignatureLog();
            String requestLog = urlLog + "partnerid=" + partnerId;
            requestLog += "&appname=" + appName;
            requestLog += "&appOS=" + appOS;
            requestLog += "&appVersion=" + appVersion;
            requestLog += "&uniqueid=" + uniqueId;
            requestLog += "&actiontype=" + actionType;
            requestLog += "&actiontime=" + actionTime;
            requestLog += "&OSVersion=" + osVersion;
            requestLog += "&DeviceModel=" + deviceModel;
            requestLog += "&NetworkOperator=" + networkOperator;
            requestLog += "&NetworkName=" + networkName;
            requestLog += "&SDKVersion=" + SDK_VERSION_SHORT;
            requestLog += "&IP=" + deviceIP;
            requestLog += "&AAIDorIDFV=" + AAIDorIDFV;
            requestLog += "&PackageName=" + packageName;
            requestLog += "&SessionStartTime=" + sessionStartTime;
            // Free-text arguments go through formatString, so null becomes empty, and line breaks
            // and pipes are removed before encoding.
            requestLog += "&ErrorMessage=" + formatString(message);
            requestLog += "&sig=" + signature;
            sendLogDebug(actionType, requestLog);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendUpdateError Exception " + e.getMessage());
        }
    }

    protected void sendLogJSError(String fileName, String lineNumber, String message, String versionCode) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_JS_ERROR;
            initSignatureLog();
            String requestLog = urlLog + "partnerid=" + partnerId;
            requestLog += "&appname=" + appName;
            requestLog += "&appOS=" + appOS;
            requestLog += "&appVersion=" + appVersion;
            requestLog += "&uniqueid=" + uniqueId;
            requestLog += "&actiontype=" + actionType;
            requestLog += "&actiontime=" + actionTime;
            requestLog += "&OSVersion=" + osVersion;
            requestLog += "&DeviceModel=" + deviceModel;
            requestLog += "&NetworkOperator=" + networkOperator;
            requestLog += "&NetworkName=" + networkName;
            requestLog += "&AAIDorIDFV=" + AAIDorIDFV;
            requestLog += "&SDKVersion=" + SDK_VERSION_SHORT;
            requestLog += "&IP=" + deviceIP;
            requestLog += "&PackageName=" + packageName;
            requestLog += "&SessionStartTime=" + sessionStartTime;
            requestLog += "&FileName=" + formatString(fileName);
            requestLog += "&LineNo=" + formatString(lineNumber);
            requestLog += "&versionCode=" + formatString(versionCode);
            requestLog += "&ErrorMessage=" + formatString(message);
            requestLog += "&sig=" + signature;
            sendLogDebug(actionType, requestLog);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogJSError Exception " + e.getMessage());
        }
    }

    protected void sendLogImageLoadFail(String message) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_IMAGE_LOADFAIL;
            initSignatureLog();
            String requestLog = urlLog + "partnerid=" + partnerId;
            requestLog += "&appname=" + appName;
            requestLog += "&appOS=" + appOS;
            requestLog += "&appVersion=" + appVersion;
            requestLog += "&uniqueid=" + uniqueId;
            requestLog += "&actiontype=" + actionType;
            requestLog += "&actiontime=" + actionTime;
            requestLog += "&OSVersion=" + osVersion;
            requestLog += "&DeviceModel=" + deviceModel;
            requestLog += "&NetworkOperator=" + networkOperator;
            requestLog += "&NetworkName=" + networkName;
            requestLog += "&AAIDorIDFV=" + AAIDorIDFV;
            requestLog += "&SDKVersion=" + SDK_VERSION_SHORT;
            requestLog += "&IP=" + deviceIP;
            requestLog += "&PackageName=" + packageName;
            requestLog += "&SessionStartTime=" + sessionStartTime;
            requestLog += "&ErrorMessage=" + formatString(message);
            requestLog += "&sig=" + signature;
            sendLogDebug(actionType, requestLog);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogLoadFail Exception " + e.getMessage());
        }
    }

    protected void sendLogLoginFail(String loginType, String errorType, String accountName, String errorMessage) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOGIN_FAIL;
            initSignatureLog();
            String requestLog = urlLog + "partnerid=" + partnerId;
            requestLog += "&appname=" + appName;
            requestLog += "&appOS=" + appOS;
            requestLog += "&appVersion=" + appVersion;
            requestLog += "&uniqueid=" + uniqueId;
            requestLog += "&actiontype=" + actionType;
            requestLog += "&actiontime=" + actionTime;
            requestLog += "&OSVersion=" + osVersion;
            requestLog += "&DeviceModel=" + deviceModel;
            requestLog += "&NetworkOperator=" + networkOperator;
            requestLog += "&NetworkName=" + networkName;
            requestLog += "&AAIDorIDFV=" + AAIDorIDFV;
            requestLog += "&SDKVersion=" + SDK_VERSION_SHORT;
            requestLog += "&IP=" + deviceIP;
            requestLog += "&PackageName=" + packageName;
            requestLog += "&SessionStartTime=" + sessionStartTime;
            requestLog += "&LoginType=" + formatString(loginType);
            requestLog += "&ErrorType=" + formatString(errorType);
            requestLog += "&AccountName=" + formatString(accountName);
            requestLog += "&ErrorMessage=" + formatString(errorMessage);
            requestLog += "&sig=" + signature;
            sendLogDebug(actionType, requestLog);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogLoginFail Exception " + e.getMessage());
        }
    }

    protected void sendLogGameStep(String stepName, String startOrEnd, String stepStatus, String duration, String extraData) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_GAME_STEP;
            // Sent to urlDirect and signed with initSignatureDirect. The wrapper's listOrDetail,
            // resultCode, message and data arrive here as startOrEnd, stepStatus, duration and
            // extraData and are sent under those names.
            initSignatureDirect();
            String requestLog = urlDirect + "partnerid=" + partnerId;
            requestLog += "&appname=" + appName;
            requestLog += "&appOS=" + appOS;
            requestLog += "&appVersion=" + appVersion;
            requestLog += "&uniqueid=" + uniqueId;
            requestLog += "&actiontype=" + actionType;
            requestLog += "&actiontime=" + actionTime;
            requestLog += "&SDKVersion=" + SDK_VERSION_SHORT;
            requestLog += "&IP=" + deviceIP;
            requestLog += "&OSVersion=" + osVersion;
            requestLog += "&DeviceModel=" + deviceModel;
            requestLog += "&NetworkOperator=" + networkOperator;
            requestLog += "&NetworkName=" + networkName;
            requestLog += "&AAIDorIDFV=" + AAIDorIDFV;
            requestLog += "&SessionStartTime=" + sessionStartTime;
            requestLog += "&PackageName=" + packageName;
            requestLog += "&StepName=" + formatString(stepName);
            requestLog += "&StartOrEnd=" + formatString(startOrEnd);
            requestLog += "&StepStatus=" + formatString(stepStatus);
            requestLog += "&Duration=" + formatString(duration);
            requestLog += "&ExtraData=" + formatString(extraData);
            requestLog += "&sig=" + signature;
            sendLogDebug(actionType, requestLog);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "sendLogStepGame Exception " + e.getMessage());
        }
    }

    protected void sendLogScreenView(String currentScreen, String data) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_SCREEN_VIEW;
            initSignatureDirect();
            // One timestamp serves for both the gap and the stored time: with the previous screen
            // at 10000 ms and now at 12500 ms, TimeLastScreen is 2500.
            long time = System.currentTimeMillis();
            String requestLog = urlDirect + "partnerid=" + partnerId;
            requestLog += "&appname=" + appName;
            requestLog += "&appOS=" + appOS;
            requestLog += "&appVersion=" + appVersion;
            requestLog += "&uniqueid=" + uniqueId;
            requestLog += "&actiontype=" + actionType;
            requestLog += "&actiontime=" + actionTime;
            requestLog += "&SDKVersion=" + SDK_VERSION_SHORT;
            requestLog += "&IP=" + deviceIP;
            requestLog += "&OSVersion=" + osVersion;
            requestLog += "&DeviceModel=" + deviceModel;
            requestLog += "&NetworkOperator=" + networkOperator;
            requestLog += "&NetworkName=" + networkName;
            requestLog += "&AAIDorIDFV=" + AAIDorIDFV;
            requestLog += "&PackageName=" + packageName;
            requestLog += "&SessionStartTime=" + sessionStartTime;
            requestLog += "&ScreenName=" + formatString(currentScreen);
            requestLog += "&LastScreen=" + formatString(lastScreenView);
            requestLog += "&TimeLastScreen=" + (time - lastTimeScreenView);
            requestLog += "&ExtraData=" + formatString(data);
            requestLog += "&sig=" + signature;
            // Updated only when logging is on, because the method returns earlier otherwise. With
            // logging off, the next gap is measured from the last screen that was logged.
            lastScreenView = currentScreen;
            lastTimeScreenView = time;
            sendLogDebug(actionType, requestLog);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + e.getMessage());
        }
    }

    protected void sendLogCustom(String functionName, String data) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_CUSTOM;
            initSignatureDirect();
            // request
            String requestLog = urlDirect + "partnerid=" + partnerId;
            requestLog += "&appname=" + appName;
            requestLog += "&appOS=" + appOS;
            requestLog += "&appVersion=" + appVersion;
            requestLog += "&uniqueid=" + uniqueId;
            requestLog += "&actiontype=" + actionType;
            requestLog += "&actiontime=" + actionTime;
            requestLog += "&SDKVersion=" + SDK_VERSION_SHORT;
            requestLog += "&IP=" + deviceIP;
            requestLog += "&OSVersion=" + osVersion;
            requestLog += "&DeviceModel=" + deviceModel;
            requestLog += "&NetworkOperator=" + networkOperator;
            requestLog += "&NetworkName=" + networkName;
            requestLog += "&AAIDorIDFV=" + AAIDorIDFV;
            requestLog += "&PackageName=" + packageName;
            requestLog += "&SessionStartTime=" + sessionStartTime;
            requestLog += "&LogName=" + formatString(functionName);
            requestLog += "&ExtraData=" + formatString(data);
            requestLog += "&sig=" + signature;
            sendLogDebug(actionType, requestLog);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + e.getMessage());
        }
    }

    protected void sendLogDebug(final String actionType, final String url) {
        // Receives a URL already built on the caller's thread and only posts the request. The
        // isEnableLog check repeats the callers' own check.
        if (!isEnableLog) {
            return;
        }
        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // The label reaches onResponseService, which acts only on INSTALL,
                            // LOGIN, SOURCE and SOURCEFB, so debug replies are only logged.
                            new TrackerServices().execute(url, actionType);
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "sendLogDebug Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogDebug Exception " + e.getMessage());
        }
    }

    protected void sendBulkLog(final String jsonData) {
        try {
            // Not gated by isEnableLog. The POST body is built on the UI thread when the runnable
            // runs.
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // LOG TRACKER
                            new TrackerPostServices().execute(urlBulkLog, generateBulkLog(jsonData));
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "sendLogBulk Thread Exception " + e.getMessage());
                        }

                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogBulk Exception " + e.getMessage());
        }
    }

    // common url
    protected String generateSourceURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = "SOURCE";
        initSignature();
        String url = "partnerid=" + partnerId;
        url += "&appname=" + appName;
        url += "&appOS=" + appOS;
        url += "&appVersion=" + appVersion;
        url += "&uniqueid=" + uniqueId;
        url += "&NetworkOperator=" + networkOperator;
        url += "&NetworkName=" + networkName;
        url += "&AAIDorIDFV=" + AAIDorIDFV;
        url += "&PackageName=" + packageName;
        url += "&SDKVersion=" + SDK_VERSION_SHORT;
        url += "&IP=" + deviceIP;
        url += "&SessionStartTime=" + sessionStartTime;
        url += "&actiontype=" + actionType;
        url += "&actiontime=" + actionTime;
        // sourceInfo is already URL-encoded JSON, so it is appended unchanged. The urlRequest
        // prefix is added last.
        url += "&sourceinfo=" + sourceInfo;
        url += "&sig=" + signature;
        url = urlRequest + url;
        return url;
    }

    protected String generateSourceFbURL() {
        // Same as generateSourceURL but carries sourceInfoFB. The action type sent is still
        // SOURCE; the FB label exists only on the reply side.
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = "SOURCE";
        initSignature();
        String url = "partnerid=" + partnerId;
        url += "&appname=" + appName;
        url += "&appOS=" + appOS;
        url += "&appVersion=" + appVersion;
        url += "&uniqueid=" + uniqueId;
        url += "&NetworkOperator=" + networkOperator;
        url += "&NetworkName=" + networkName;
        url += "&AAIDorIDFV=" + AAIDorIDFV;
        url += "&PackageName=" + packageName;
        url += "&SDKVersion=" + SDK_VERSION_SHORT;
        url += "&IP=" + deviceIP;
        url += "&SessionStartTime=" + sessionStartTime;
        url += "&actiontype=" + actionType;
        url += "&actiontime=" + actionTime;
        url += "&sourceinfo=" + sourceInfoFB;
        url += "&sig=" + signature;
        url = urlRequest + url;
        return url;
    }

    protected String generateInstallURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = "INSTALL";
        initSignature();
        String url = "partnerid=" + partnerId;
        url += "&appname=" + appName;
        url += "&appOS=" + appOS;
        url += "&appVersion=" + appVersion;
        url += "&uniqueid=" + uniqueId;
        url += "&actiontype=" + actionType;
        url += "&actiontime=" + actionTime;
        // Install carries deviceinfo and NativeVersion but no JSVersion, unlike the active and
        // login URLs.
        url += "&deviceinfo=" + deviceInfo;
        url += "&NetworkOperator=" + networkOperator;
        url += "&NetworkName=" + networkName;
        url += "&AAIDorIDFV=" + AAIDorIDFV;
        url += "&PackageName=" + packageName;
        url += "&SDKVersion=" + SDK_VERSION_SHORT;
        url += "&NativeVersion=" + nativeVersion;
        url += "&IP=" + deviceIP;
        url += "&SessionStartTime=" + sessionStartTime;
        url += "&sig=" + signature;
        url = urlRequest + url;
        return url;
    }

    protected String generateBulkLog(String jsonData) {
        // Returns only the form body, not a full URL, and TrackerPostServices posts it to
        // urlBulkLog. actionTime is refreshed although the bulk signature does not read it.
        actionTime = String.valueOf(System.currentTimeMillis());
        // The signature covers the raw JSON before encoding, while BulkJSON carries the encoded
        // form.
        String sig = generateBulkLogSignature(jsonData);
        String encodedJson;
        try {
            encodedJson = URLEncoder.encode(jsonData, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the batch is sent empty but the signature still covers the
            // original JSON.
            encodedJson = "";
        }
        String url = "partnerid=" + partnerId;
        url += "&appname=" + appName;
        url += "&appOS=" + appOS;
        url += "&appVersion=" + appVersion;
        url += "&uniqueid=" + uniqueId;
        url += "&OSVersion=" + osVersion;
        url += "&DeviceModel=" + deviceModel;
        url += "&NetworkOperator=" + networkOperator;
        url += "&NetworkName=" + networkName;
        url += "&AAIDorIDFV=" + AAIDorIDFV;
        url += "&SDKVersion=" + SDK_VERSION_SHORT;
        url += "&PackageName=" + packageName;
        url += "&NativeVersion=" + nativeVersion;
        url += "&JSVersion=" + jsVersion;
        url += "&BulkJSON=" + encodedJson;
        url += "&sig=" + sig;
        return url;
    }

    protected void qcLog(String action) {
        // Writes a one-line summary of the action with this instance's app, partner and version
        // under the qcgsn tag.
        Log.i(QC_GSN_TAG, "Action = " + action + ", AppName = " + appName + ", PartnerID = " + partnerId + ", Version = " + appVersion);
    }

    /**
     * generateInstallGameURL : log INSTALL voi partnerId, appName, version rieng
     */
    protected String generateInstallGameURL(String partnerId, String appName, String appVesion) {
        actionTime = String.valueOf(System.currentTimeMillis());
        // The parameters hide the fields of the same names, so the URL carries the caller's
        // values. actionType is set before generateSignature because that method reads the field.
        actionType = "INSTALL";

        String url = "partnerid=" + partnerId;
        url += "&appname=" + appName;
        url += "&appOS=" + appOS;
        url += "&appVersion=" + appVesion;

        url += "&uniqueid=" + uniqueId;
        url += "&actiontype=" + actionType;
        url += "&actiontime=" + actionTime;
        url += "&deviceinfo=" + deviceInfo;
        url += "&NetworkOperator=" + networkOperator;
        url += "&NetworkName=" + networkName;
        url += "&AAIDorIDFV=" + AAIDorIDFV;
        url += "&PackageName=" + packageName;
        url += "&SDKVersion=" + SDK_VERSION_SHORT;
        url += "&NativeVersion=" + nativeVersion;
        url += "&IP=" + deviceIP;
        url += "&SessionStartTime=" + sessionStartTime;
        url += "&sig=" + generateSignature(partnerId, appName);
        url = urlRequest + url;

        return url;
    }

    protected String generateActiveAppURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = "ACTIVE";
        initSignature();
        String url = "partnerid=" + partnerId;
        url += "&appname=" + appName;
        url += "&appOS=" + appOS;
        url += "&appVersion=" + appVersion;
        url += "&uniqueid=" + uniqueId;
        url += "&actiontype=" + actionType;
        url += "&actiontime=" + actionTime;
        url += "&deviceinfo=" + deviceInfo;
        url += "&NetworkOperator=" + networkOperator;
        url += "&NetworkName=" + networkName;
        url += "&AAIDorIDFV=" + AAIDorIDFV;
        url += "&PackageName=" + packageName;
        url += "&SDKVersion=" + SDK_VERSION_SHORT;
        url += "&NativeVersion=" + nativeVersion;
        url += "&JSVersion=" + jsVersion;
        url += "&IP=" + deviceIP;
        url += "&SessionStartTime=" + sessionStartTime;
        url += "&sig=" + signature;
        url = urlRequest + url;
        return url;
    }

    protected String generateAliveURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = "ALIVE";

        // ALIVE signature has no uniqueId
        String tempActionTime = generateActionTime();
        String string = partnerId + appName + tempActionTime + actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes(), 0, string.length());
            byte[] md5 = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMd5 : md5) {
                String h = Integer.toHexString(0xFF & aMd5);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            signature = hexString.toString();
        } catch (Exception e) {
            signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }

        String url = "partnerid=" + partnerId;
        url += "&appname=" + appName;
        url += "&appOS=" + appOS;
        url += "&appVersion=" + appVersion;
        url += "&uniqueid=" + uniqueId;
        url += "&NetworkOperator=" + networkOperator;
        url += "&NetworkName=" + networkName;
        url += "&AAIDorIDFV=" + AAIDorIDFV;
        url += "&PackageName=" + packageName;
        url += "&SDKVersion=" + SDK_VERSION_SHORT;
        url += "&IP=" + deviceIP;
        url += "&SessionStartTime=" + sessionStartTime;
        url += "&actiontype=" + actionType;
        url += "&actiontime=" + actionTime;
        // zName was already encoded by login and zId is appended raw. Both are empty until login
        // runs.
        url += "&ZingName=" + zName;
        url += "&ZingID=" + zId;
        // fps is always sent as 60; nothing measures it.
        url += "&fps=" + "60";
        url += "&sig=" + signature;
        url = urlRequest + url;
        return url;
    }

    protected String generateLoginURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = "LOGIN";
        initSignature();
        String url = "partnerid=" + partnerId;
        url += "&appname=" + appName;
        url += "&appOS=" + appOS;
        url += "&appVersion=" + appVersion;
        url += "&uniqueid=" + uniqueId;
        url += "&actiontype=" + actionType;
        url += "&actiontime=" + actionTime;
        url += "&deviceinfo=" + deviceInfo;
        // accountinfo carries the encoded JSON built by login.
        url += "&accountinfo=" + accountInfo;
        url += "&NetworkOperator=" + networkOperator;
        url += "&NetworkName=" + networkName;
        url += "&AAIDorIDFV=" + AAIDorIDFV;
        url += "&PackageName=" + packageName;
        url += "&SDKVersion=" + SDK_VERSION_SHORT;
        url += "&NativeVersion=" + nativeVersion;
        url += "&JSVersion=" + jsVersion;
        url += "&IP=" + deviceIP;
        url += "&SessionStartTime=" + sessionStartTime;
        url += "&sig=" + signature;
        url = urlRequest + url;
        return url;
    }

    protected String generateActionTime() {
        // Keeps the last six characters of actionTime: 1234567890123 gives 890123. The signature
        // part therefore repeats every 1000000 ms. Shorter values pass through whole, and
        // actionTime must be set before the call.
        String time = actionTime;
        if (time.length() > LENGHT_SIGNATURE_SPLIT) {
            time = time.substring((actionTime.length() - LENGHT_SIGNATURE_SPLIT), actionTime.length());
        }
        return time;
    }

    /**
     * filterString : cat cac \r \n |
     */
    protected static String filterString(String params) {
        try {
            // Null is returned unchanged. formatString maps null to empty before calling.
            if (params == null) {
                return params;
            }
            for (int i = 0, l = FILTER_STRING.length; i < l; i++) {
                String string = FILTER_STRING[i];
                // The replacement repeats until the pattern is gone, because removing one
                // occurrence can form another: %%5Cr5Cr becomes %5Cr and then empty.
                while (params.indexOf(string) > -1) {
                    params = params.replace(string, FILTER_REPLACE);
                }
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "FilterString error !");
        }
        return params;
    }

    /**
     * formatString : anh xa filterString
     */
    protected static String formatString(String string) {
        // Null becomes empty, then the value is filtered and URL-encoded as UTF-8: A|B C becomes
        // AB+C. If a step throws, a filter_ or exception_ prefix is added to the value as it
        // stood.
        if (string == null) {
            string = "";
        }
        try {
            string = filterString(string);
        } catch (Exception e) {
            string = "filter_" + string;
        }
        try {
            string = URLEncoder.encode(string, "utf-8");
        } catch (Exception e) {
            string = "exception_" + string;
        }
        return string;
    }

    protected void saveSource() {
        SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_SOURCE, sourceInfo);
        // commit writes the change synchronously on the calling thread.
        editor.commit();
    }

    protected void removeSource() {
        // Runs on Result 1 for SOURCE. It clears the cached copy so loadCache stops resending, and
        // sets the flag that makes sendLogSource return early from then on.
        SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(KEY_SOURCE);
        editor.putBoolean(KEY_SOURCE_LOG, true);
        editor.commit();
    }

    protected boolean checkSoureLogged() {
        SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_SOURCE_LOG, false);
    }

    protected void saveSourceFB() {
        SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_SOURCE_FB, sourceInfoFB);
        editor.commit();
    }

    protected void removeSourceFB() {
        // FB counterpart of removeSource, run on Result 1 for SOURCEFB.
        SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(KEY_SOURCE_FB);
        editor.putBoolean(KEY_SOURCE_FB_LOG, true);
        editor.commit();
    }

    protected boolean checkSoureLoggedFB() {
        SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_SOURCE_FB_LOG, false);
    }

    protected boolean checkFirstOpenApp() {
        SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install or cleared preferences counts as a first open.
        return pref.getBoolean(KEY_FIRST_OPEN, true);
    }

    protected void firstOpenSuccess() {
        // Run only on an INSTALL reply with Result 1. From then on, sendLogOpenApp sends ACTIVE.
        SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_FIRST_OPEN, false);
        editor.commit();
    }

    protected String getReferrerURL() {
        // Empty until the install referrer lookup reports success. getReferrerURLParam follows the
        // same rule.
        if (_installReferrer != null && _installReferrer.isGetReffererSuccess()) {
            return _installReferrer.getReferrer();
        }
        return "";
    }

    protected String getReferrerURLParam(String param) {
        if (_installReferrer != null && _installReferrer.isGetReffererSuccess()) {
            return _installReferrer.getKeyReferrerParam(param);
        }
        return "";
    }

    /**
     * onResponse : getResult,
     */
    protected void onResponseService(String actionType, String data) {
        // Runs on the UI thread from onPostExecute, with the action label plus any suffix. An
        // empty or non-JSON body, or one without Result, throws JSONException and stops here with
        // nothing changed.
        Log.i(SDK_VERSION, "onResponseService with action " + actionType + " : " + data);
        // DATA
        JSONObject mainObject = null;
        int resultCode = 999;
        try {
            mainObject = new JSONObject(data);
            // Result is read as a string and then parsed, so both "1" and 1 in the JSON give 1.
            resultCode = Integer.valueOf(mainObject.getString("Result"));
        } catch (JSONException e) {
            mainObject = null;
        }
        if (mainObject == null || resultCode == 999) {
            return;
        }

        // These labels are the ones the senders pass to TrackerServices, compared without regard
        // to case. Every other label, such as ACTIVE, ALIVE or the debug actions, changes nothing.
        if (actionType.equalsIgnoreCase("INSTALL")) {
            if (resultCode == 1) {
                firstOpenSuccess();
            }
        } else if (actionType.equalsIgnoreCase("LOGIN")) {
            // Any parsed result starts the alive loop, not only 1, and startLogAlive ignores
            // repeats while the loop runs. onPostExecute already runs on the UI thread, so
            // runOnUiThread runs the start at once.
            _activity.runOnUiThread(new Runnable() {
                public void run() {
                    startLogAlive();
                }
            });
        } else if (actionType.equalsIgnoreCase("SOURCEFB")) {
            if (resultCode == 1) {
                removeSourceFB();
            }
        } else if (actionType.equalsIgnoreCase("SOURCE")) {
            if (resultCode == 1) {
                removeSource();
            }
        }
    }

    protected void onResponsePostService(String data) {
        Log.i(SDK_VERSION, "onResponse Bulk Log : " + data);
    }

    protected int resultCodeResponse(String data) {
        // Returns 0 when the body is not JSON or has no Result, otherwise the parsed code.
        int resultCode = 0;
        try {
            JSONObject mainObject = new JSONObject(data);
            if (mainObject.has("Result")) {
                resultCode = Integer.valueOf(mainObject.getString("Result"));
            }
        } catch (JSONException e) {
            return 0;
        }
        return resultCode;
    }

    /**
     * Runs a GET request. The parameters are the URL, the action label and an optional suffix, and
     * the reply body goes to onResponseService with label and suffix joined.
     */
    private class TrackerServices extends AsyncTask<String, Void, String> {

        private String actionType = "";
        private String uniqueAction = "";

        @Override
        protected String doInBackground(String... params) {
            String requestUrl = "";
            try {
                // A missing parameter index throws and falls back to an empty string, which is how
                // two-argument calls get an empty suffix.
                requestUrl = params[0];
            } catch (Exception e) {
                requestUrl = "";
            }
            try {
                actionType = params[1];
            } catch (Exception e) {
                actionType = "";
            }
            try {
                uniqueAction = params[2];
            } catch (Exception e) {
                uniqueAction = "";
            }
            Log.i(SDK_VERSION, "TrackerService URL : " + requestUrl);
            try {
                URL url = new URL(requestUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                InputStreamReader stream = new InputStreamReader(connection.getInputStream());
                BufferedReader buff = new BufferedReader(stream);
                StringBuilder data = new StringBuilder();
                String line;
                // Lines are joined without newline characters.
                while ((line = buff.readLine()) != null) {
                    data.append(line);
                }
                buff.close();
                stream.close();
                return data.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any network or HTTP error ends here with an empty body, which onResponseService
            // ignores, so no preference flag changes.
            return "";

        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);
            // Calls the shared _inst, not the enclosing instance, so a reply that arrives after
            // initTracker has replaced the instance updates the new one.
            _inst.onResponseService(actionType + uniqueAction, data);
        }
    }

    private class TrackerPostServices extends AsyncTask<String, Void, String> {

        private String actionType = "";

        @Override
        protected String doInBackground(String... params) {
            // URL
            String requestUrl = "";
            try {
                requestUrl = params[0];
            } catch (Exception e) {
                requestUrl = "";
            }
            String tempData = "";
            byte[] postData;
            try {
                tempData = params[1];
                // A missing body gives an empty POST.
                postData = tempData.getBytes(Charset.forName("UTF-8"));
            } catch (Exception e) {
                postData = new byte[0];
            }
            // The log joins URL and body with ? only for display; the body itself is sent in the
            // request.
            Log.i(SDK_VERSION, "TrackerPostService URL : " + requestUrl + "?" + tempData);
            try {
                URL url = new URL(requestUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.connect();
                // The body is written before the response stream is opened.
                con.getOutputStream().write(postData);
                InputStreamReader stream = new InputStreamReader(con.getInputStream());
                BufferedReader buff = new BufferedReader(stream);
                StringBuilder data = new StringBuilder();
                String line;
                while ((line = buff.readLine()) != null) {
                    data.append(line);
                }
                buff.close();
                stream.close();
                return data.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // The bulk reply is only logged and changes no state.
            _inst.onResponsePostService(response);
        }
    }

    private void getAAID() {
        // get from cache
        SharedPreferences pref = _activity.getPreferences(Context.MODE_PRIVATE);
        String tempAAID = pref.getString(KEY_SAVE_AAID, "");
        // An empty cache, including an empty string stored after a failed lookup, triggers a
        // fetch. Otherwise the cached ID is applied at once, during initApp.
        if (tempAAID == null || tempAAID.equals("")) {
            // The advertising ID lookup blocks, so it runs in doInBackground, and onPostExecute
            // passes the result to setAAID on the UI thread.
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    String idfvOrAaid = "";
                    try {
                        AdvertisingIdClient.Info adInfo = null;
                        try {
                            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // If the lookup failed, adInfo is null and the NullPointerException is
                            // caught, so an empty string is returned.
                            idfvOrAaid = adInfo.getId();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                    }
                    return idfvOrAaid;
                }

                @Override
                protected void onPostExecute(String response) {
                    Log.i(SDK_VERSION, "AAID : " + response);
                    _inst.setAAID(response);
                }
            }.execute();
        } else {
            _inst.setAAID(tempAAID);
        }
    }

    /**
     * Works only in test mode (changeLocalURL(LOCAL_TEST) or setTestSDK(true)). Resets first-open
     * and Google source state; the Facebook source keys and the cached advertising ID are kept.
     */
    public static void clearCache() {
        if (!_inst._testSDK) {
            return;
        }
        // Removing KEY_FIRST_OPEN makes checkFirstOpenApp default to true again, so the next
        // sendTracking reports INSTALL.
        SharedPreferences pref = _inst._activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(KEY_SOURCE);
        editor.remove(KEY_FIRST_OPEN);
        editor.remove(KEY_SOURCE_LOG);
        editor.commit();
    }

}
