/*
 * Drives GSNTracker's static API after a real MainActivity launch, against TrackingServer. A
 * request that comes back with Result 1 also proves that its sig matched the server's formula.
 * Main-looper time is advanced by hand and AppHost.settle() waits for background sends, so timed
 * jobs (alive, bulk) are checked to the millisecond. The tests cover login and alive, install
 * sources and their resending, region hosts, debug and step logs, bulk logs, the referrer and
 * clearCache.
 */
package com.zaltatia.tracker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zaltatia.stubs.AppHost;
import com.zaltatia.stubs.PlayStore;
import com.zaltatia.stubs.TrackingServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracker's jobs through its public calls, with the app's MainActivity started first, against
 * the tracking server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GSNTrackerTest {
    private static final String ACCEPTED = "{\"Result\":1}";
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = TrackingServer.start();
        AppHost.countTasks();
        // One launch with one clear puts every test past the start-up INSTALL or ACTIVE.
        AppHost.launch();
        server.requests.clear();
    }

    /**
     * This requires exactly one request of the action and that it was accepted, which means its
     * signature was correct.
     */
    private TrackingServer.Request only(String actionType) {
        List<TrackingServer.Request> found = server.withAction(actionType);
        assertEquals(1, found.size());
        assertEquals(ACCEPTED, found.get(0).answer);
        return found.get(0);
    }

    /**
     * This moves the main looper's clock forward, running the delayed posts that fall due, then
     * waits for any sends those posts started.
     */
    private void passTime(int millis) throws InterruptedException {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.settle();
    }

    @Test
    public void loginSendsTheAccountAndStartsAliveUntilDisabled() throws Exception {
        GSNTracker.setTimeAliveInterval(1000);
        GSNTracker.login("123", "zing", "1", "Nam A");
        AppHost.settle();
        JSONObject account = new JSONObject(only("LOGIN").get("accountinfo"));
        assertEquals("123", account.getString("AccountID"));
        assertEquals("zing", account.getString("AccountType"));
        assertEquals("1", account.getString("OpenAccount"));
        assertEquals("Nam A", account.getString("ZingName"));

        // No ALIVE is sent at 999 ms, and exactly one is sent at 1000 ms, so the first ALIVE comes
        // one interval after login.
        passTime(999);
        assertTrue(server.withAction("ALIVE").isEmpty());
        passTime(1);
        TrackingServer.Request alive = only("ALIVE");
        assertEquals("Nam A", alive.get("ZingName"));
        assertEquals("123", alive.get("ZingID"));

        // Once disabled, no further ALIVE is sent over three intervals.
        GSNTracker.setEnableAlive(false);
        passTime(3000);
        assertEquals(1, server.withAction("ALIVE").size());

        // Enabling alive again and relaunching, without a new login, still sends no ALIVE.
        GSNTracker.setEnableAlive(true);
        AppHost.launch();
        passTime(3000);
        assertEquals(1, server.withAction("ALIVE").size());
    }

    @Test
    public void installSourceIsSentUntilAcceptedAndTellsTheListener() throws Exception {
        List<String> heard = new ArrayList<String>();
        GSNTracker.setListener(heard::add);
        // The empty source sends nothing and is not passed to the listener, so "ads" gives the
        // only SOURCE.
        GSNTracker.install("");
        GSNTracker.install("ads");
        AppHost.settle();
        assertEquals(new JSONObject("{\"Source\":\"ads\"}").toString(),
                new JSONObject(only("SOURCE").get("sourceinfo")).toString());

        // After "ads" is accepted, neither call sends SOURCE again, yet the listener hears each
        // source: "ads", "ads", "gg".
        GSNTracker.install("ads", "channel", "creative", "site");
        GSNTracker.installSource("gg");
        AppHost.settle();
        assertEquals(1, server.withAction("SOURCE").size());
        assertEquals(List.of("ads", "ads", "gg"), heard);
    }

    @Test
    public void unansweredSourceIsResentAfterARestart() throws Exception {
        // With the server down, the SOURCE goes unanswered and stays cached. The next launch
        // resends it with channel, creative and site as ReferrerClick, AppInstall and
        // InstantLaunch. Once that is accepted, a further launch sends none.
        server.stop();
        GSNTracker.install("ads", "channel", "creative", "site");
        AppHost.settle();
        server = TrackingServer.start();
        AppHost.launch();
        JSONObject source = new JSONObject(only("SOURCE").get("sourceinfo"));
        assertEquals("channel", source.getString("ReferrerClick"));
        assertEquals("creative", source.getString("AppInstall"));
        assertEquals("site", source.getString("InstantLaunch"));

        AppHost.launch();
        assertEquals(1, server.withAction("SOURCE").size());
    }

    @Test
    public void facebookSourceIsAnsweredAsItsOwnAction() throws Exception {
        GSNTracker.installSourceFB("fb");
        AppHost.settle();
        JSONObject source = new JSONObject(only("SOURCE").get("sourceinfo"));
        assertEquals("FB", source.getString("Type"));

        // With "fb" accepted, "fb2" sends nothing, while "gg" still goes out with Type GG. The two
        // kinds are tracked apart.
        GSNTracker.installSourceFB("fb2");
        GSNTracker.installSource("gg");
        AppHost.settle();
        assertEquals(2, server.withAction("SOURCE").size());
        assertEquals("GG", new JSONObject(server.withAction("SOURCE").get(1).get("sourceinfo")).getString("Type"));
    }

    @Test
    public void activeGameAndInstallGameSendTheGivenApp() throws Exception {
        // The app name and version are taken from the arguments, not from the launching app.
        // installGame also takes the partner ID.
        GSNTracker.activeGame("com.other.game", "2.0");
        GSNTracker.installGame("P2", "com.third.game", "3.1");
        AppHost.settle();
        TrackingServer.Request active = only("ACTIVE");
        assertEquals("com.other.game", active.get("appname"));
        assertEquals("2.0", active.get("appVersion"));
        TrackingServer.Request install = only("INSTALL");
        assertEquals("P2", install.get("partnerid"));
        assertEquals("com.third.game", install.get("appname"));
        assertEquals("3.1", install.get("appVersion"));
    }

    @Test
    public void debugLogsGoOutOnlyAfterSetEnableLog() throws Exception {
        // With logging off, debug logs send nothing.
        GSNTracker.logLoadStart();
        AppHost.settle();
        assertTrue(server.requests.isEmpty());

        GSNTracker.setEnableLog(true);
        GSNTracker.logLoadStart();
        GSNTracker.logLoadSuccess(true);
        GSNTracker.logUpdateError("update failed");
        GSNTracker.logJSError("main.js", "42", "undefined x", "77");
        GSNTracker.logImageLoadFail("bg.png");
        GSNTracker.logLoginFail("zing", "E1", "nam", "wrong password");
        AppHost.settle();
        assertEquals(6, server.requests.size());
        for (TrackingServer.Request request : server.requests) {
            // All six debug logs go to one endpoint, and every one is accepted under the debug
            // formula, which leaves out partnerid.
            assertEquals("vn.tracker.example/TrackClickInstall/log_direct_debug.php", request.host + request.path);
            assertEquals(ACCEPTED, request.answer);
        }
        // Passing true to logLoadSuccess gives the Message "SKIP_UPDATE".
        assertEquals("SKIP_UPDATE", only("LOAD_SUCCESS").get("Message"));
        assertEquals("update failed", only("UPDATE_ERROR").get("ErrorMessage"));
        TrackingServer.Request js = only("JS_ERROR");
        // The arguments map in call order to FileName, LineNo, ErrorMessage and versionCode:
        // "main.js", "42", "undefined x", "77".
        assertEquals("main.js 42 77 undefined x",
                js.get("FileName") + " " + js.get("LineNo") + " " + js.get("versionCode") + " " + js.get("ErrorMessage"));
        assertEquals("bg.png", only("IMAGE_LOADFAIL").get("ErrorMessage"));
        TrackingServer.Request login = only("LOGIN_FAIL");
        assertEquals("zing E1 nam wrong password",
                login.get("LoginType") + " " + login.get("ErrorType") + " " + login.get("AccountName") + " " + login.get("ErrorMessage"));
    }

    @Test
    public void stepLogsReachTheRegionStepEndpoint() throws Exception {
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_SEA);
        GSNTracker.setEnableLog(true);
        GSNTracker.logGameStep("load", "start", "ok", "12", "x");
        // The real 300 ms pause ensures that the first screen view's TimeLastScreen is at least
        // 300. The second screen view follows at once, so its value stays below 300 and its
        // LastScreen is "lobby".
        Thread.sleep(300);
        GSNTracker.logScreenView("lobby", "a");
        GSNTracker.logScreenView("table", "b");
        GSNTracker.logCustom("buy", "item");
        AppHost.settle();
        assertEquals(4, server.requests.size());
        for (TrackingServer.Request request : server.requests) {
            assertEquals("sea.tracker.example/TrackClickInstall/log_directstep.php", request.host + request.path);
            assertEquals(ACCEPTED, request.answer);
        }
        assertEquals("load", only("GAME_STEP").get("StepName"));
        TrackingServer.Request lobby = server.withAction("SCREEN_VIEW").get(0);
        TrackingServer.Request table = server.withAction("SCREEN_VIEW").get(1);
        assertEquals("SCREEN_DEFAULT", lobby.get("LastScreen"));
        assertEquals("lobby", table.get("LastScreen"));
        assertTrue(Long.parseLong(table.get("TimeLastScreen")) < 300);
        assertTrue(Long.parseLong(lobby.get("TimeLastScreen")) >= 300);
        assertEquals("buy", only("CUSTOM_LOG").get("LogName"));
    }

    @Test
    public void changeLocalURLSendsToTheChosenRegion() throws Exception {
        // hosts is indexed by the region constant itself, so its order follows the constants from
        // LOCAL_TEST to LOCAL_BRAZIL.
        String[] hosts = {"203.0.113.28", "vn.tracker.example", "sea.tracker.example", "in.tracker.example", "br.tracker.example"};
        for (int local = GSNTracker.LOCAL_TEST; local <= GSNTracker.LOCAL_BRAZIL; local++) {
            GSNTracker.changeLocalURL(local);
            // Each request still reaches the region chosen just before, so the out-of-range 9
            // leaves the choice unchanged.
            GSNTracker.changeLocalURL(9);
            server.requests.clear();
            GSNTracker.activeGame("com.zaltatia.ctp.ph", "1.8.3");
            AppHost.settle();
            assertEquals(hosts[local], only("ACTIVE").host);
        }
    }

    @Test
    public void bulkLogsGoAsOneSignedPostAfterTheInterval() throws Exception {
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_SEA);
        GSNTracker.addLogStepStart("s1", "e1", "d1", "n1", "p1", "g1", "t1");
        GSNTracker.addLogStepPortalList("s2", "e2", "d2", "n2", "p2", "g2", "t2", "x2");
        GSNTracker.addBulkLog("{\"Player\":\"João Trần\"}");
        // The bulk send is a delayed main-looper post from the first entry, so it fires exactly at
        // TIME_INTERVAL_BULK_LOG and not 1 ms sooner.
        passTime(GSNTracker.TIME_INTERVAL_BULK_LOG - 1);
        assertTrue(server.requests.isEmpty());
        passTime(1);
        assertEquals(1, server.requests.size());
        TrackingServer.Request post = server.requests.get(0);
        // This is a single POST to the region's bulk endpoint, accepted under the bulk formula
        // (last six characters of AAIDorIDFV plus BulkJSON).
        assertEquals("POST sea.tracker.example/ClientLog/log_bulk.php " + ACCEPTED, post.method + " " + post.host + post.path + " " + post.answer);
        JSONArray bulk = new JSONArray(post.get("BulkJSON"));
        assertEquals(3, bulk.length());
        assertEquals("STEP_START", bulk.getJSONObject(0).getString("Action"));
        assertEquals("s1", bulk.getJSONObject(0).getString("Data1"));
        // Data8 holds the last of the seven arguments, t1. The portal-list call fills it with its
        // eighth argument, x2.
        assertEquals("t1", bulk.getJSONObject(0).getString("Data8"));
        assertEquals("STEP_PORTALLISTGAME", bulk.getJSONObject(1).getString("Action"));
        assertEquals("x2", bulk.getJSONObject(1).getString("Data8"));
        // The custom entry keeps its non-ASCII text through the form encoding.
        assertEquals("João Trần", bulk.getJSONObject(2).getString("Player"));

        server.requests.clear();
        // processBulkLog sends the given array at once, without waiting for the interval.
        GSNTracker.processBulkLog("[{\"Direct\":1}]");
        AppHost.settle();
        assertEquals("[{\"Direct\":1}]", server.requests.get(0).get("BulkJSON"));
        assertEquals(ACCEPTED, server.requests.get(0).answer);
    }

    @Test
    public void referrerIsReadFromThePlayStore() throws Exception {
        // Before a Play Store package exists the referrer is "". A relaunch after the install
        // reads it through the referrer service.
        assertEquals("", GSNTracker.getReferrer());
        PlayStore.install(RuntimeEnvironment.getApplication(), "utm_source=ads&utm_campaign=summer");
        AppHost.launch();
        assertEquals("utm_source=ads&utm_campaign=summer", GSNTracker.getReferrer());
        assertEquals("summer", GSNTracker.getReferrerParam("utm_campaign"));
        assertEquals("", GSNTracker.getReferrerParam("utm_term"));
    }

    @Test
    public void clearCacheResetsFirstOpenOnlyInTestMode() throws Exception {
        // Outside test mode clearCache keeps the first-open state, so ACTIVE is sent. After
        // setTestSDK(true) it resets that state, and INSTALL is sent again.
        GSNTracker.clearCache();
        GSNTracker.sendTracking();
        AppHost.settle();
        only("ACTIVE");

        GSNTracker.setTestSDK(true);
        GSNTracker.clearCache();
        GSNTracker.sendTracking();
        AppHost.settle();
        only("INSTALL");
    }
}
