/*
 * Callback signalling that a history query has completed.
 */
package com.zalvono.sylib.history;

public interface HistoryQueryListener {
    void onHistoryQueryComplete();
}
