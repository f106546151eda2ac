package com.zaltatia.tracker;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues bulk log entries and, GSNTracker.TIME_INTERVAL_BULK_LOG ms after the first one, hands
 * the queue as one JSON array to GSNTracker.processBulkLog, then empties it.
 */
public class BulkLogMgr {
    private static BulkLogMgr _inst = null;
    private final List<String> _logs = new ArrayList<String>();
    private Handler _handler;
    private boolean _isScheduled;
    private final Runnable _runnableSend = new Runnable() {
        @Override
        public void run() {
            String bulkData;
            synchronized (_logs) {
                bulkData = "[" + String.join(",", _logs) + "]";
                _logs.clear();
                _isScheduled = false;
            }
            GSNTracker.processBulkLog(bulkData);
        }
    };

    public static synchronized BulkLogMgr getInstance() {
        if (_inst == null) {
            _inst = new BulkLogMgr();
        }
        return _inst;
    }

    /**
     * Sends run on the main thread's Handler.
     */
    public void init(Activity activity) {
        _handler = new Handler(activity.getMainLooper());
    }

    /**
     * One entry: the action and its eight data values by position.
     */
    public void addLog(String action, String data1, String data2, String data3, String data4, String data5, String data6, String data7, String data8) {
        try {
            JSONObject log = new JSONObject();
            log.put("Action", action);
            String[] data = {data1, data2, data3, data4, data5, data6, data7, data8};
            for (int i = 0; i < data.length; i++) {
                log.put("Data" + (i + 1), data[i]);
            }
            addCustomLog(log.toString());
        } catch (Exception e) {
            Log.i(GSNTracker.SDK_VERSION, "addLog error " + e.getMessage());
        }
    }

    /**
     * The log goes into the batch as it is given.
     */
    public void addCustomLog(String log) {
        synchronized (_logs) {
            _logs.add(log);
            if (!_isScheduled && _handler != null) {
                _isScheduled = true;
                _handler.postDelayed(_runnableSend, GSNTracker.TIME_INTERVAL_BULK_LOG);
            }
        }
    }
}
