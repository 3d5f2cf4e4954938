/*
 * Entry point an app uses for shared login history. A single process-wide instance, bound to one
 * app name, delegates storage to DistributeSyncStorage and keeps auto-login state in
 * AutoLoginSetting. Reads pass through a HistoryFilter, which by default keeps only records with
 * an account and no path. getLoginInfo prefers the auto-login record when one is set and still has
 * a password, and otherwise reports the first filtered record. Save and delete calls go to the
 * auto-login setting before storage.
 */
package com.zalvono.sylib.history;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareHistoryManager {
    private static final String TAG = ShareHistoryManager.class.getSimpleName();
    public static final int DSM_DEFAULT_HTTP_PORT = 5000;
    public static final int DSM_DEFAULT_HTTPS_PORT = 5001;
    public static final int WEBDAV_DEFAULT_HTTP_PORT = 5005;
    public static final int WEBDAV_DEFAULT_HTTPS_PORT = 5006;
    public static final int PHOTO_DEFAULT_HTTP_PORT = 80;
    public static final int PHOTO_DEFAULT_HTTPS_PORT = 443;

    private static ShareHistoryManager sInstance;
    private HistoryOperation mHistoryOperationImpl;
    private String mSynoAPP;
    private HistoryFilter mFilter;
    private AutoLoginSetting mAutoLoginSetting;

    public enum SynoService {
        DSM,
        WEBDAV,
        PHOTO,
        FILE,
        AUDIO,
        DOWNLOAD,
        CAM,
        VIDEO,
        NOTE;

        /**
         * Only WEBDAV and PHOTO have their own defaults, and every other service uses the DSM
         * pair.
         */
        public int getDefaultHttpPort() {
            int port;
            switch (this) {
                case WEBDAV:
                    port = WEBDAV_DEFAULT_HTTP_PORT;
                    break;
                case PHOTO:
                    port = PHOTO_DEFAULT_HTTP_PORT;
                    break;
                // DSM and every service without a case of its own land here, e.g. FILE gives 5000
                // and, below, 5001.
                case DSM:
                default:
                    port = DSM_DEFAULT_HTTP_PORT;
                    break;
            }
            return port;
        }

        public int getDefaultHttpsPort() {
            int port;
            switch (this) {
                case WEBDAV:
                    port = WEBDAV_DEFAULT_HTTPS_PORT;
                    break;
                case PHOTO:
                    port = PHOTO_DEFAULT_HTTPS_PORT;
                    break;
                case DSM:
                default:
                    port = DSM_DEFAULT_HTTPS_PORT;
                    break;
            }
            return port;
        }
    }

    public interface HistoryFilter {
        List<HistoryRecord> filterHistory(List<HistoryRecord> origRecords);
    }

    public interface QueryLoginInfoListener {
        public void onGetAutoLoginInfo(HistoryRecord info);
        public void onGetLatestLoginInfo(HistoryRecord info);
        public void onQueryLoginInfoFail();

        /**
         * The latest record with its password; records here always carry it, so getLoginInfo
         * reports the latest through onGetLatestLoginInfo and this stays empty.
         */
        default void onGetLatestLoginFullInfo(HistoryRecord info) {
        }
    }

    /**
     * The first call's context and app name are kept in a static field, and later calls return
     * that instance and ignore their arguments.
     */
    public static ShareHistoryManager getInstance(Context c, String appName) {
        if (sInstance == null) {
            sInstance = new ShareHistoryManager(c, appName);
        }
        return sInstance;
    }

    private ShareHistoryManager(Context c, String appName) {
        this.mSynoAPP = appName;
        mHistoryOperationImpl = DistributeSyncStorage.getInstance(c);
        mAutoLoginSetting = new AutoLoginSetting(c);
        mFilter = new DefaultFilter();
    }

    public void setHistoryFilter(HistoryFilter filter) {
        mFilter = filter;
    }

    public void queryHistoryFromOtherApp(HistoryQueryListener listener) {
        mHistoryOperationImpl.queryHistoryFromOtherApp(mSynoAPP, listener);
    }

    public void getLoginInfo(QueryLoginInfoListener listener) {
        if (listener == null) {
            return;
        }

        boolean isAutoLogin = mAutoLoginSetting.isAutoLogin();
        HistoryRecord dummyRecord = mAutoLoginSetting.getDummyAutoLoginRecord();
        // Auto-login needs both the flag and a stored address. The stored record supplies only the
        // address, account and path used to look up the full record.
        if (isAutoLogin && !TextUtils.isEmpty(dummyRecord.getAddress())) {
            HistoryRecord record = mHistoryOperationImpl.getHistory(mSynoAPP, dummyRecord.getAddress(), dummyRecord.getAccount(), dummyRecord.getPath());
            if (record != null && !TextUtils.isEmpty(record.getPassword())) {
                listener.onGetAutoLoginInfo(record);
                return;
            } else {
                // If no record is found or it has no password, auto-login is turned off and the
                // flow falls through to the latest record.
                mAutoLoginSetting.diableAutoLogin();
            }
        }

        // Get latest record
        List<HistoryRecord> records = getAllHistory();
        if (records != null && records.size() > 0) {
            // Index 0 is reported as the latest, so this depends on storage returning records
            // newest first and on the filter keeping that order, which DefaultFilter does.
            listener.onGetLatestLoginInfo(records.get(0));
        } else {
            listener.onQueryLoginInfoFail();
        }
    }

    public List<HistoryRecord> getAllHistory() {
        List<HistoryRecord> allHistoryRecords = mHistoryOperationImpl.getAllHistory(mSynoAPP);
        // After setHistoryFilter(null), the storage list is returned unfiltered.
        if (mFilter != null) {
            allHistoryRecords = mFilter.filterHistory(allHistoryRecords);
        }
        return allHistoryRecords;
    }

    /**
     * The same records as getAllHistory(); they always carry their passwords here, whatever
     * withPassword asks.
     */
    public List<HistoryRecord> getAllHistory(boolean withPassword) {
        return getAllHistory();
    }

    public void saveLoginInfo(HistoryRecord record, boolean isAutoLogin) {
        // The auto-login setting is updated from the record before storage saves it.
        mAutoLoginSetting.saveAutoLoginInfo(record, isAutoLogin);
        mHistoryOperationImpl.saveLoginInfo(mSynoAPP, record, isAutoLogin);
    }

    public void deleteHistory(HistoryRecord recordToDel) {
        // The auto-login setting sees the record before storage deletes it.
        mAutoLoginSetting.disableAutoLoginIfNeed(recordToDel);
        mHistoryOperationImpl.deleteHistory(recordToDel);
    }

    public void deleteAllHistory() {
        mAutoLoginSetting.diableAutoLogin();
        mHistoryOperationImpl.deleteAllHistory();
    }

    public void disableAutoLogin() {
        mAutoLoginSetting.diableAutoLogin();
    }

    private class DefaultFilter implements HistoryFilter {
        @Override
        public List<HistoryRecord> filterHistory(List<HistoryRecord> origRecords) {
            // Builds a new list in the original order and expects a non-null input. Example: a
            // record with path "/share", or one with an empty account, is dropped.
            List<HistoryRecord> filtedRecords = new ArrayList<HistoryRecord>();
            for (HistoryRecord record : origRecords) {
                if (TextUtils.isEmpty(record.getPath()) && !TextUtils.isEmpty(record.getAccount())) {
                    filtedRecords.add(record);
                }
            }
            return filtedRecords;
        }

    }
}
