/*
 * Holds the shared history list carried by the send-all broadcast: one ShareHistoryData per
 * address/account/path, ordered newest first by timestamp. Adding, deleting and getShareHistories
 * re-sort the list in place. Adding a record that matches an existing entry updates that entry
 * instead. The timestamp is refreshed, the password is replaced only when passwords are saved, and
 * the app's extra data is merged through HistoryExtraData.update. convertToHistoryRecord turns an
 * entry back into a HistoryRecord as one app sees it.
 */
package com.zalvono.sylib.history;

import com.zalvono.sylib.history.ShareHistoryManager.SynoService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareHistoryVo {

    private List<ShareHistoryData> mShareHistories;
    public ShareHistoryVo() {
        this(new ArrayList<ShareHistoryData>());
    }

    public ShareHistoryVo(List<ShareHistoryData> histories) {
        // The list is stored as passed, so the caller and this object share it.
        mShareHistories = histories;
    }

    /**
     * Sorts the stored list and returns that same list, so changes made by callers change this
     * object.
     */
    public List<ShareHistoryData> getShareHistories() {
        Collections.sort(mShareHistories);
        return mShareHistories;
    }

    public ShareHistoryData getShareHistoryData(ShareHistoryData data) {
        return getShareHistoryData(data.getAddress(), data.getAccount(), data.getPath());
    }

    public ShareHistoryData getShareHistoryData(String address, String account, String path) {
        for (ShareHistoryData data : mShareHistories) {
            // Requires an exact, case-sensitive match on all three fields. The first match is
            // returned, or null when none matches.
            if (data.getAddress().equals(address) && data.getAccount().equals(account) && data.getPath().equals(path)) {
                return data;
            }
        }
        return null;
    }

    public void addOrUpdateHistoryData(String app, ShareHistoryData data, boolean isSavePassword) {
        ShareHistoryData oldData = getShareHistoryData(data);
        if (oldData != null) {
            updateHistoryData(app, oldData, data, isSavePassword);
        } else {
            // A new entry keeps the timestamp set when it was built, and the sort below puts it in
            // place.
            mShareHistories.add(data);
        }
        Collections.sort(mShareHistories);
    }

    private void updateHistoryData(String app, ShareHistoryData oldData, ShareHistoryData newData, boolean isSavePassword) {
        if (isSavePassword) {
            // With isSavePassword false the old password stays, even if the new data carries a
            // different one.
            oldData.setPassword(newData.getPassword());
        }
        oldData.setTimeStamp(System.currentTimeMillis());
        // Only the given app's login data and its service's port are merged, and other apps' data
        // stays as it was.
        oldData.updateExtra(app, newData.getExtraData());
    }

    public void deleteHistoryData(ShareHistoryData data) {
        ShareHistoryData dataFinded = getShareHistoryData(data);
        if (dataFinded != null) {
            mShareHistories.remove(dataFinded);
        }
        Collections.sort(mShareHistories);
    }

    public void clear() {
        mShareHistories.clear();
    }

    public static class ShareHistoryData implements Comparable<ShareHistoryData> {
        private String mAddress = "";
        private String mAccount = "";
        private String mPath = "";
        private String mPassword = "";
        private long mTimeStamp = 0;
        private HistoryExtraData mExtraData;

        public ShareHistoryData(String app, HistoryRecord record, boolean isSavePassword) {
            mAddress = record.getAddress();
            mAccount = record.getAccount();
            mPath = record.getPath();
            mPassword = record.getPassword();
            mTimeStamp = System.currentTimeMillis();
            mExtraData = new HistoryExtraData(app,
                                              record.getService(),
                                              record.getHttpPort(),
                                              record.getHttpsPort(),
                                              record.isHttps(),
                                              isSavePassword,
                                              record.getSession());
        }

        public ShareHistoryData(HistoryRecord record) {
            // Uses the app name "com.zalvono.dsaudio" with password saving off.
            this("com.zalvono.dsaudio", record, false);
        }

        public static HistoryRecord convertToHistoryRecord(String app, ShareHistoryData data) {
            HistoryExtraData extra = data.getExtraData();
            boolean isHttps = extra.getIsHttpsByApp(app);
            boolean isSavePassword = extra.getIsSavePasswordByApp(app);
            // Missing app data falls back to the service defaults, e.g. DSM 5000/5001.
            int httpPort = extra.getHttpPortByApp(app);
            int httpsPort = extra.getHttpsPortByApp(app);
            SynoService service = extra.getServiceByApp(app);
            // The stored password is given only to apps whose own entry saves passwords, and all
            // others get an empty string.
            String password = isSavePassword ? data.getPassword() : "";
            String session = extra.getSessionByApp(app);

            HistoryRecord converted = new HistoryRecord(data.getAddress(), data.getAccount(), data.getPath(),
                                                        httpPort, httpsPort, password, isHttps, service, session);
            return converted;
        }

        public void updateExtra(String app, HistoryExtraData newExtra) {
            mExtraData.update(app, newExtra);
        }

        public String getAddress() {
            return mAddress;
        }

        public void setAddress(String address) {
            this.mAddress = address;
        }

        public String getAccount() {
            return mAccount;
        }

        public void setAccount(String account) {
            this.mAccount = account;
        }

        public String getPath() {
            return mPath;
        }

        public void setPath(String path) {
            this.mPath = path;
        }

        public String getPassword() {
            return mPassword;
        }

        public void setPassword(String password) {
            this.mPassword = password;
        }

        public long getTimeStamp() {
            return mTimeStamp;
        }

        public void setTimeStamp(long timestamp) {
            this.mTimeStamp = timestamp;
        }

        public HistoryExtraData getExtraData() {
            return mExtraData;
        }

        public int compareTo(ShareHistoryData another) {
            // The arguments are swapped so newer entries sort first. Example: timestamps 100 and
            // 200 are ordered 200, 100.
            return Long.valueOf(another.getTimeStamp()).compareTo(getTimeStamp());
        }
    }
}
