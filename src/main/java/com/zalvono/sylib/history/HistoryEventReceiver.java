/*
 * Receives history broadcasts and passes each known action to the listener returned by
 * DistributeSyncStorage.getInstance. JSON extras are first decoded with Gson into a HistoryRecord
 * or a ShareHistoryVo. The action and extra-key constants are the contract every sender must use.
 * For add/update, delete-one and send-all, decoding and dispatch errors are caught and printed, so
 * a bad payload is dropped and the broadcast does not crash. Actions that match no constant are
 * ignored.
 */
package com.zalvono.sylib.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

public class HistoryEventReceiver extends BroadcastReceiver {
    /**
     * These exact strings are shared with senders, so changing a value breaks any broadcast that
     * still uses the old one.
     */
    public static final String PERMISSION = "com.zalvono.PERMISSION_HISTORY_DATA";
    public static final String ACTION_ADD_OR_UPDATE = "com.zalvono.history.ADD_OR_UPDATE";
    public static final String ACTION_DELETE_ONE = "com.zalvono.history.DELETE_ONE";
    public static final String ACTION_DELETE_ALL = "com.zalvono.history.DELETE_ALL";
    public static final String ACTION_REQUEST_ALL = "com.zalvono.history.REQUEST_ALL";
    public static final String ACTION_SEND_ALL = "com.zalvono.history.SEND_ALL";

    public static final String KEY_SYNO_APP = "com.zalvono.history.SYNO_APP";
    public static final String KEY_SOURCE_PACKAGE = "com.zalvono.history.source_package";
    public static final String KEY_HISTORY_RECORD = "com.zalvono.history.HISTORY_RECORD";
    public static final String KEY_HISTORY_ALL_RECORD = "com.zalvono.history.ALL_REOCRD";
    public static final String KEY_IS_AUTO_LOGIN = "com.zalvono.history.AUTO_LOGIN";

    /**
     * Implemented by the object DistributeSyncStorage.getInstance returns, with one method per
     * action constant.
     */
    public interface HistoryEventListener {
        public void onReceiveAddOrUpdate(String app, HistoryRecord data, boolean isAutoLogin);
        public void onReceiveDeleteOne(HistoryRecord data);
        public void onReceiveDeleteAll();
        public void onReceiveRequestAll(String sourcePackage);
        public void onReceiveSendAll(ShareHistoryVo vo);
    }

    public void onReceive(Context context, Intent intent) {
        // The listener is fetched on every broadcast, before the action is checked.
        HistoryEventListener listener = DistributeSyncStorage.getInstance(context);
        String action = intent.getAction();
        if (ACTION_ADD_OR_UPDATE.equals(action)) {
            Log.d("HistoryEventReceiver", "ACTION_ADD_OR_UPDATE");
            try {
                // String.valueOf turns a missing extra into the text "null", so the listener never
                // receives a null app.
                String app = String.valueOf(intent.getStringExtra(KEY_SYNO_APP));
                String jsonString = intent.getStringExtra(KEY_HISTORY_RECORD);
                // Gson returns null for a null string, so a missing record extra reaches the
                // listener as a null record. Malformed JSON throws and is caught below.
                HistoryRecord data = new Gson().fromJson(jsonString, HistoryRecord.class);
                boolean isAutoLogin = intent.getBooleanExtra(KEY_IS_AUTO_LOGIN, false);
                listener.onReceiveAddOrUpdate(app, data, isAutoLogin);
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else if (ACTION_DELETE_ONE.equals(action)) {
            Log.d("HistoryEventReceiver", "ACTION_DELETE_ONE");
            try {
                String jsonString = intent.getStringExtra(KEY_HISTORY_RECORD);
                HistoryRecord recordToDel = new Gson().fromJson(jsonString, HistoryRecord.class);
                listener.onReceiveDeleteOne(recordToDel);
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else if (ACTION_DELETE_ALL.equals(action)) {
            Log.d("HistoryEventReceiver", "ACTION_DELETE_ALL");
            listener.onReceiveDeleteAll();
        } else if (ACTION_REQUEST_ALL.equals(action)) {
            Log.d("HistoryEventReceiver", "ACTION_REQUEST_ALL");
            // Nothing is decoded here, and a missing extra is passed on as null.
            String sourcePackage = intent.getStringExtra(KEY_SOURCE_PACKAGE);
            listener.onReceiveRequestAll(sourcePackage);
        } else if (ACTION_SEND_ALL.equals(action)) {
            Log.d("HistoryEventReceiver", "ACTION_SEND_ALL");
            try {
                String jsonString = intent.getStringExtra(KEY_HISTORY_ALL_RECORD);
                ShareHistoryVo vo = new Gson().fromJson(jsonString, ShareHistoryVo.class);
                listener.onReceiveSendAll(vo);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
