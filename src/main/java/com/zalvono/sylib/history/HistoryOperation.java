/*
 * Storage operations the manager delegates to: listing and looking up records per app, querying
 * other apps with a completion callback, saving and deleting.
 */
package com.zalvono.sylib.history;

import java.util.List;

public interface HistoryOperation {
    List<HistoryRecord> getAllHistory(String synoApp);
    HistoryRecord getHistory(String synoApp, String address, String account, String path);
    void queryHistoryFromOtherApp(String synoApp, HistoryQueryListener listener);
    void saveLoginInfo(String synoApp, HistoryRecord data, boolean isAutoLogin);
    void deleteHistory(HistoryRecord recordToDel);
    void deleteAllHistory();
}
