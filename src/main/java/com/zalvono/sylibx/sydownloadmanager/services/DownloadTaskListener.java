/*
 * Receives DownloadTask callbacks: start or an early error, progress, then an error or completion,
 * with onFinal last unless the task was aborted or cancelled.
 */
package com.zalvono.sylibx.sydownloadmanager.services;

import com.zalvono.sylibx.sydownloadmanager.models.DownloadData;

public interface DownloadTaskListener {

    void onPreExecute(final DownloadData data);

    /**
     * DownloadTask passes bytes done, including resumed bytes, as percentage and the total size as
     * count.
     */
    void onUpdateProgress(final DownloadData downloadData, long percentage, long count);

    void onException(DownloadData downloadData, final DownloadTask task, final Exception e);

    void onComplete(final DownloadData downloadData, final DownloadTask task);

    void onFinal();
}
