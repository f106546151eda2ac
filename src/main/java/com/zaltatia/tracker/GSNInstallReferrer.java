/*
 * Reads the Play install referrer through InstallReferrerClient and keeps it for later reads. The
 * constructor only starts the connection and returns; the result arrives later in
 * onInstallReferrerSetupFinished. Only an OK answer whose read succeeds fills _referrer, sets
 * _isSuccess and ends the connection. Until then, and after any failure, both getters give the
 * initial "" and false. getKeyReferrerParam parses whatever _referrer holds at the time of the
 * call.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

/**
 * Reads Google Play's install referrer for this app once, on construction. The referrer is a
 * query string such as utm_source=google-play&utm_medium=organic; it is empty until the Play
 * Store answers OK.
 */
public class GSNInstallReferrer {
    private InstallReferrerClient _client;
    private String _referrer = "";
    private boolean _isSuccess = false;

    public GSNInstallReferrer(Context context) {
        try {
            _client = InstallReferrerClient.newBuilder(context).build();
            _client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    Log.i(GSNTracker.SDK_VERSION, "InstallReferrer response " + responseCode);
                    // Any answer other than OK returns here, so _referrer stays "" and _isSuccess
                    // stays false.
                    if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                        return;
                    }
                    try {
                        _referrer = _client.getInstallReferrer().getInstallReferrer();
                        // This is set only after getInstallReferrer() has returned, so a read that
                        // throws leaves the flag false.
                        _isSuccess = true;
                        _client.endConnection();
                    } catch (Exception e) {
                        Log.i(GSNTracker.SDK_VERSION, "InstallReferrer error " + e.getMessage());
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            Log.i(GSNTracker.SDK_VERSION, "InstallReferrer error " + e.getMessage());
        }
    }

    public boolean isGetReffererSuccess() {
        return _isSuccess;
    }

    public String getReferrer() {
        return _referrer;
    }

    /**
     * Value of one parameter of the referrer, "" when it has none.
     */
    public String getKeyReferrerParam(String param) {
        // The "?" turns the bare referrer into a query that Uri can parse. For example, with
        // "utm_source=ads&utm_campaign=summer", the param "utm_campaign" gives "summer", and
        // "utm_term" gives null, which is returned as "".
        String value = Uri.parse("?" + _referrer).getQueryParameter(param);
        return value == null ? "" : value;
    }
}
