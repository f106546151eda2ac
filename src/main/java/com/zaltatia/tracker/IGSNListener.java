package com.zaltatia.tracker;

/**
 * Set with GSNTracker.setListener; told of every install source the app reports.
 */
public interface IGSNListener {
    void onInstallReferrer(String source);
}
