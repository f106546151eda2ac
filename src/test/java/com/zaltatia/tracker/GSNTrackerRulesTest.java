/*
 * Tests single GSNTracker members on an instance that has only its activity set, so no request is
 * sent and no server is needed. It covers value filtering and URL encoding, the three signature
 * formulas checked against an MD5 computed here, and how answers to INSTALL, SOURCE, SOURCEFB and
 * LOGIN change the stored state.
 */
package com.zaltatia.tracker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltatia.ctp.ph.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The rules the jobs rest on: value filtering, signatures and the handling of the server's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class GSNTrackerRulesTest {
    private GSNTracker tracker;
    private SharedPreferences pref;

    @Before
    public void setUp() {
        tracker = new GSNTracker();
        // The activity is only built, not started, so onCreate and its tracking calls never run.
        // Its preferences are the ones the tracker reads and writes.
        tracker._activity = Robolectric.buildActivity(MainActivity.class).get();
        pref = tracker._activity.getPreferences(Context.MODE_PRIVATE);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // %032x pads the number to 32 hex digits, which keeps the leading zero bytes that
        // BigInteger would otherwise drop.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void filterAndFormatRemoveLineBreaksAndBarsThenEncode() {
        // Raw CR, LF and "|" are removed, and so are their escaped forms %5Cr, %5Cn and %7C.
        assertEquals("abcd", GSNTracker.filterString("a\r\nb|c%5Cr%5Cn%7Cd"));
        // Removing the inner %5Cr leaves "%5Cr", which must also go to give "". This shows that
        // the removal repeats until no match is left.
        assertEquals("", GSNTracker.filterString("%5%5CrCr"));
        assertNull(GSNTracker.filterString(null));
        // A space becomes "+" and "&" becomes "%26" after the bar is removed. Null gives "" here,
        // while filterString keeps null.
        assertEquals("a+bc%26", GSNTracker.formatString("a b|c&"));
        assertEquals("", GSNTracker.formatString(null));
    }

    @Test
    public void signaturesUseTheLastSixCharactersAndKeepLeadingZeros() throws Exception {
        tracker.partnerId = "GSN";
        tracker.appName = "app";
        tracker.uniqueId = "0";
        tracker.actionTime = "1234567890123";
        tracker.actionType = "INSTALL";
        // The last six characters of "1234567890123" are "890123", so the signed text is partnerId
        // + appName + uniqueId + "890123" + actionType.
        tracker.initSignature();
        // this hash starts with byte 0x04, so a dropped leading zero shows
        assertEquals(md5("GSNapp0890123INSTALL"), tracker.signature);
        assertEquals("04", tracker.signature.substring(0, 2));
        // The log variant signs the same fields without partnerId.
        tracker.initSignatureLog();
        assertEquals(md5("app0890123INSTALL"), tracker.signature);

        tracker.actionTime = "123";
        assertEquals("123", tracker.generateActionTime());
        tracker.AAIDorIDFV = "abc";
        // "abc" is shorter than six characters, so it is signed whole. From "0000-1a2b3c" only
        // "1a2b3c" is kept.
        assertEquals(md5("GSNapp0abc[1]"), tracker.generateBulkLogSignature("[1]"));
        tracker.AAIDorIDFV = "0000-1a2b3c";
        assertEquals(md5("GSNapp01a2b3c[1]"), tracker.generateBulkLogSignature("[1]"));
    }

    @Test
    public void installAndSourceAnswersActOnlyOnResultOne() {
        // An answer of 0, an empty answer and one that is not JSON all leave the app a first open.
        // Only Result 1, given here as the string "1", clears that state.
        tracker.onResponseService("INSTALL", "{\"Result\":0}");
        tracker.onResponseService("INSTALL", "");
        tracker.onResponseService("INSTALL", "not json");
        assertTrue(tracker.checkFirstOpenApp());
        tracker.onResponseService("INSTALL", "{\"Result\":\"1\"}");
        assertFalse(tracker.checkFirstOpenApp());

        tracker.sourceInfo = "cached";
        tracker.saveSource();
        // A rejected SOURCE keeps the cached source so that it can be sent again.
        tracker.onResponseService("SOURCE", "{\"Result\":0}");
        assertTrue(pref.contains(GSNTracker.KEY_SOURCE));
        // An accepted SOURCEFB marks only the FB source as logged and leaves the cached plain
        // source in place. Only an accepted SOURCE removes it.
        tracker.onResponseService("SOURCEFB", "{\"Result\":1}");
        assertTrue(pref.contains(GSNTracker.KEY_SOURCE));
        assertTrue(tracker.checkSoureLoggedFB());
        assertFalse(tracker.checkSoureLogged());
        tracker.onResponseService("SOURCE", "{\"Result\":1}");
        assertFalse(pref.contains(GSNTracker.KEY_SOURCE));
        assertTrue(tracker.checkSoureLogged());
    }

    @Test
    public void loginAnswerStartsAliveUnlessItHasNoResult() {
        // An answer of 999 and an answer with no Result both leave alive logging off, while Result
        // 0 starts it. idle() runs whatever was posted to the main looper before the flag is read.
        tracker.onResponseService("LOGIN", "{\"Result\":999}");
        tracker.onResponseService("LOGIN", "{}");
        shadowOf(getMainLooper()).idle();
        assertFalse(tracker._isStartAliveLog);
        tracker.onResponseService("LOGIN", "{\"Result\":0}");
        shadowOf(getMainLooper()).idle();
        assertTrue(tracker._isStartAliveLog);
    }
}
