/*
 * Shares login history among apps that hold a common broadcast permission. The local copy is a
 * ShareHistoryVo stored as Gson JSON under one preference key. The read methods use that copy
 * directly. saveLoginInfo, deleteHistory and deleteAllHistory only send permission-guarded
 * broadcasts, and the store changes only in the onReceive callbacks. queryHistoryFromOtherApp asks
 * one other app for its full history; the reply arrives in onReceiveSendAll, which merges local
 * entries into it, saves the result, and then calls the listener stored by the query.
 */
package com.zalvono.sylib.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zalvono.sylib.history.ShareHistoryVo.ShareHistoryData;

import java.util.ArrayList;
import java.util.List;

public class DistributeSyncStorage implements HistoryOperation, HistoryEventReceiver.HistoryEventListener {
    private static final String PREF_NAME = "share_login_history.pref";
    private static final String KEY_HISTORY = "key_history";
    /**
     * Created on first use with that call's context; later calls return the same instance and
     * ignore their argument.
     */
    private static DistributeSyncStorage sInstance;

    private Context mContext;
    private SharedPreferences mPref;
    /**
     * mApp and mHistoryQueryListener are set by queryHistoryFromOtherApp and read by
     * onReceiveSendAll. A new query overwrites both.
     */
    private String mApp;
    private HistoryQueryListener mHistoryQueryListener;

    public static DistributeSyncStorage getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new DistributeSyncStorage(context);
        }
        return sInstance;
    }

    private DistributeSyncStorage(Context context) {
        mContext = context;
        mPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key or JSON that fails to parse falls back to a new empty ShareHistoryVo, so
     * callers never get null. The next save then replaces the unreadable value.
     */
    private ShareHistoryVo readFromPreference() {
        String data = mPref.getString(KEY_HISTORY, null);

        Gson gson = new Gson();
        ShareHistoryVo shareHistoryVo = null;

        try {
            shareHistoryVo = gson.fromJson(data, ShareHistoryVo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        if(shareHistoryVo == null) {
            shareHistoryVo = new ShareHistoryVo();
        }

        return shareHistoryVo;
    }

    /**
     * commit writes synchronously, so each read-modify-write in the onReceive callbacks is stored
     * before the method returns.
     */
    @SuppressLint("CommitPrefEdits")
    private void saveToPreference(ShareHistoryVo shareHistoryVo) {
        Gson gson = new Gson();
        String data = gson.toJson(shareHistoryVo);

        mPref.edit().putString(KEY_HISTORY, data).commit();
    }

    // ================== Implement HistoryOperation ==================
    @Override
    public HistoryRecord getHistory(String app, String address, String account, String path) {
        // Matches on address, account and path only; app is used just to build the returned
        // record.
        ShareHistoryVo shareHistoryVo = readFromPreference();
        ShareHistoryVo.ShareHistoryData data = shareHistoryVo.getShareHistoryData(address, account, path);
        return data != null ? ShareHistoryVo.ShareHistoryData.convertToHistoryRecord(app, data) : null;
    }

    @Override
    public List<HistoryRecord> getAllHistory(String app) {
        // Every stored entry is converted with the caller's app name. An empty store gives an
        // empty list, never null.
        ShareHistoryVo shareHistoryVo = readFromPreference();

        List<HistoryRecord> records = new ArrayList<HistoryRecord>();

        List<ShareHistoryData> datas = shareHistoryVo.getShareHistories();
        if(datas != null) {
            for(ShareHistoryData data : datas) {
                HistoryRecord record = ShareHistoryVo.ShareHistoryData.convertToHistoryRecord(app, data);
                records.add(record);
            }
        }

        return records;
    }

    @Override
    public void saveLoginInfo(String app, HistoryRecord record, boolean isAutoLogin) {
        Intent intent = new Intent("com.zalvono.history.ADD_OR_UPDATE");
        intent.putExtra("com.zalvono.history.SYNO_APP", app);
        intent.putExtra("com.zalvono.history.HISTORY_RECORD", new Gson().toJson(record));
        intent.putExtra("com.zalvono.history.AUTO_LOGIN", isAutoLogin);
        mContext.sendBroadcast(intent, "com.zalvono.PERMISSION_HISTORY_DATA");
    }

    @Override
    public void deleteHistory(HistoryRecord recordToDel) {
        // Sends only the record to delete; matching happens on the receiving side in
        // onReceiveDeleteOne.
        Intent intent = new Intent("com.zalvono.history.DELETE_ONE");
        intent.putExtra("com.zalvono.history.HISTORY_RECORD", new Gson().toJson(recordToDel));
        mContext.sendBroadcast(intent, "com.zalvono.PERMISSION_HISTORY_DATA");
    }

    @Override
    public void deleteAllHistory() {
        Intent intent = new Intent("com.zalvono.history.DELETE_ALL");
        mContext.sendBroadcast(intent, "com.zalvono.PERMISSION_HISTORY_DATA");
    }

    @Override
    public void queryHistoryFromOtherApp(String app, HistoryQueryListener listener) {
        // Kept for onReceiveSendAll, which runs later when the reply arrives.
        mApp = app;
        mHistoryQueryListener = listener;

        Intent intent = new Intent("com.zalvono.history.REQUEST_ALL");

        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);

        // Ask the first other app holding the history permission to send its records
        boolean isSendBroadCast = false;
        if (receivers != null && receivers.size() > 0) {
            for (ResolveInfo resolveInfo : receivers) {
                String packageName = resolveInfo.activityInfo.packageName;
                boolean isGranted = pm.checkPermission("com.zalvono.PERMISSION_HISTORY_DATA", packageName) == PackageManager.PERMISSION_GRANTED;
                // This app's own package is skipped. The loop stops at the first match, so at most
                // one app is asked, and source_package tells it which package to reply to.
                if(!mContext.getPackageName().equals(packageName) && isGranted) {
                    intent.setPackage(packageName);
                    intent.putExtra("com.zalvono.history.source_package", mContext.getPackageName());
                    mContext.sendBroadcast(intent, "com.zalvono.PERMISSION_HISTORY_DATA");
                    isSendBroadCast = true;
                    break;
                }
            }
        }


        // If no other app qualifies, completion is reported at once. Otherwise it waits for
        // onReceiveSendAll.
        if(!isSendBroadCast && mHistoryQueryListener != null) {
            mHistoryQueryListener.onHistoryQueryComplete();
        }
    }

    // ================== Implement HistoryEventListener ==================
    @Override
    public void onReceiveAddOrUpdate(String app, HistoryRecord record, boolean isAutoLogin) {
        ShareHistoryVo shareHistoryVo = readFromPreference();
        // Wraps the record with its app name and auto-login flag; addOrUpdateHistoryData decides
        // whether it adds a new entry or replaces an existing one.
        ShareHistoryData newData = new ShareHistoryData(app, record, isAutoLogin);
        shareHistoryVo.addOrUpdateHistoryData(app, newData, isAutoLogin);
        saveToPreference(shareHistoryVo);
    }

    @Override
    public void onReceiveDeleteOne(HistoryRecord recordToDel) {
        ShareHistoryVo shareHistoryVo = readFromPreference();
        // Built from the record alone, only so deleteHistoryData can find the matching entry.
        ShareHistoryData dummyData = new ShareHistoryData(recordToDel);
        shareHistoryVo.deleteHistoryData(dummyData);
        saveToPreference(shareHistoryVo);
    }

    @Override
    public void onReceiveDeleteAll() {
        ShareHistoryVo shareHistoryVo = readFromPreference();
        shareHistoryVo.clear();
        saveToPreference(shareHistoryVo);
    }

    @Override
    public void onReceiveRequestAll(String senderPackageName) {
        // The reply is addressed only to the requesting package and carries the whole local store
        // as JSON.
        Intent intent = new Intent("com.zalvono.history.SEND_ALL");
        intent.setPackage(senderPackageName);
        ShareHistoryVo shareHistoryVo = readFromPreference();
        intent.putExtra("com.zalvono.history.ALL_REOCRD", new Gson().toJson(shareHistoryVo));
        mContext.sendBroadcast(intent, "com.zalvono.PERMISSION_HISTORY_DATA");
    }

    @Override
    public void onReceiveSendAll(ShareHistoryVo otherHistoryVo) {
        // The incoming history is the base. Each local entry is added or updated into it under
        // mApp with the flag true, and the merged result replaces the local store. When mApp is
        // null, the incoming history is saved unchanged.
        ShareHistoryVo oldHistoryVo = readFromPreference();
        if(mApp != null) {
            if(oldHistoryVo.getShareHistories() != null) {
                for(ShareHistoryData data : oldHistoryVo.getShareHistories()) {
                    otherHistoryVo.addOrUpdateHistoryData(mApp, data, true);
                }
            }
        }
        saveToPreference(otherHistoryVo);
        if(mHistoryQueryListener != null) {
            mHistoryQueryListener.onHistoryQueryComplete();
        }
    }
}
