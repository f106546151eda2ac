package com.zaltatia.ctp.ph;

import android.app.Activity;
import android.os.Bundle;

import com.zaltatia.tracker.GSNTracker;

/**
 * Launcher: starts the tracker with the app's info, then sends INSTALL or ACTIVE.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GSNTracker.initTracker(this);
        GSNTracker.setAppInfo(BuildConfig.APPLICATION_ID, BuildConfig.VERSION_NAME);
        GSNTracker.sendTracking();
    }
}
