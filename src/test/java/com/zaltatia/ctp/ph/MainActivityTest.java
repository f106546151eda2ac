/*
 * Launches MainActivity under Robolectric against TrackingServer. The first test checks that a
 * first start sends INSTALL with the build's application ID and version name, and that a later
 * start sends ACTIVE with the advertising ID cached in the activity's preferences. The second test
 * checks that an INSTALL that got no answer is sent again on the next start, with no ACTIVE.
 */
package com.zaltatia.ctp.ph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zaltatia.stubs.AppHost;
import com.zaltatia.stubs.TrackingServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = TrackingServer.start();
        // start() returns the one server of the process, so requests left by earlier tests must be
        // cleared here.
        server.requests.clear();
        // This routes the app's AsyncTasks to the background thread that launch() waits for
        // through settle().
        AppHost.countTasks();
    }

    @Test
    public void firstStartSendsInstallThenLaterStartsSendActiveWithTheCachedAdvertisingId() throws Exception {
        MainActivity first = AppHost.launch();
        List<TrackingServer.Request> install = server.withAction("INSTALL");
        assertEquals(1, server.requests.size());
        assertEquals("com.zaltatia.ctp.ph", install.get(0).get("appname"));
        assertEquals("1.8.3", install.get(0).get("appVersion"));
        assertEquals("{\"Result\":1}", install.get(0).answer);
        // The ID cached by the first start must come back unchanged as AAIDorIDFV in the later
        // ACTIVE.
        String aaid = first.getPreferences(Context.MODE_PRIVATE).getString("gsn_tracker_key_aaid", "");
        assertFalse(aaid.isEmpty());

        server.requests.clear();
        AppHost.launch();
        List<TrackingServer.Request> active = server.withAction("ACTIVE");
        assertEquals(1, server.requests.size());
        assertEquals(aaid, active.get(0).get("AAIDorIDFV"));
        assertEquals("{\"Result\":1}", active.get(0).answer);
    }

    @Test
    public void installIsSentAgainWhenTheFirstGotNoAnswer() throws Exception {
        // With the server stopped, the first INSTALL is refused and never answered with Result 1.
        // The app therefore still counts as a first open, and the second launch must send INSTALL
        // again.
        server.stop();
        AppHost.launch();
        server = TrackingServer.start();
        AppHost.launch();
        assertEquals(1, server.withAction("INSTALL").size());
        assertTrue(server.withAction("ACTIVE").isEmpty());
    }
}
