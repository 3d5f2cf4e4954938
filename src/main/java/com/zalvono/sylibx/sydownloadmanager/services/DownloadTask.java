/*
 * Downloads one HTTP or HTTPS URL into a working file in the download directory and, on success,
 * renames it to the final file name. When the working file already exists and can be appended to,
 * it resumes with a Range request and counts the existing bytes separately. The constructor fixes
 * both paths and the append decision, onPreExecute checks connectivity, and doInBackground runs
 * the chain that ends in copy. Failures are stored in a field and reported to the listener from
 * onPostExecute on the UI thread. Progress getters read the size fields that copy updates, and
 * abort stops the copy loop through a volatile flag.
 */
package com.zalvono.sylibx.sydownloadmanager.services;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;

import com.zalvono.sylib.util.NetworkUtils;
import com.zalvono.sylibx.sydownloadmanager.errors.DownloadIncompleteException;
import com.zalvono.sylibx.sydownloadmanager.errors.NoEnoughStorageException;
import com.zalvono.sylibx.sydownloadmanager.errors.PermissionDeniedException;
import com.zalvono.sylibx.sydownloadmanager.models.DownloadData;
import com.zalvono.sylibx.sydownloadmanager.models.WebDavDownloadData;
import com.zalvono.sylibx.sydownloadmanager.net.HttpWebConnection;
import com.zalvono.sylibx.sydownloadmanager.net.HttpsWebConnection;
import com.zalvono.sylibx.sydownloadmanager.net.WebConnection;
import com.zalvono.sylibx.sydownloadmanager.utils.StorageUtils;
import com.zalvono.sylibx.synofile.SynoFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;

public class DownloadTask extends AsyncTask<Void, Long, Long> {

    public static final String TAG = "DownloadTask";
    private static final int BUFFER_SIZE = 8192;
    /**
     * Progress is published at most once per 500 ms; the first chunk always publishes because the
     * previous time starts at 0.
     */
    private static final int MIN_TICK_MILLIS_SECS = 500;

    private final Context mContext;
    private final DownloadData mDownloadData;
    private final DownloadTaskListener mListener;
    private boolean mIsComplete = false;
    /**
     * This is volatile because abort can run on another thread while copy keeps checking it
     * between chunks.
     */
    private volatile boolean mIsAborted = false;
    private boolean mIsDownloading = false;
    private final SynoFile mFile;
    private final SynoFile mTempFile;
    /**
     * This is decided once and drives both the Range header and the open mode used for writing.
     */
    private final boolean mCanAppend;
    private long mDownloadSize;
    private long mTotalSize;
    /**
     * These are the bytes already in the working file when resuming; mDownloadSize counts only
     * bytes received in this run.
     */
    private long mPreviousFileSize;
    /**
     * doInBackground stores this and onPostExecute hands it to the listener.
     */
    private Exception exception;
    private WebConnection mConn;

    public DownloadTask(final Context context,
                        final DownloadData mDownloadData,
                        final DownloadTaskListener listener) {
        this.mContext = context;
        this.mDownloadData = mDownloadData;
        this.mListener = listener;
        this.mFile = new SynoFile(mDownloadData.getDownloadPath() + "/" + mDownloadData.getFileName());
        // With the temp option off, the working file and the final file are the same path, for
        // example "a.zip"; otherwise it is "a.zip.sydownload".
        final String tempName = mDownloadData.getFileName() + (mDownloadData.useTempFile() ? StorageUtils.TEMP_SUFFIX : "");
        this.mTempFile = new SynoFile(mDownloadData.getDownloadPath() + "/" + tempName);
        // This probe may briefly create and delete the working file.
        this.mCanAppend = isAppendable(this.mTempFile);
        // A size of 0 or less is left unset, so download takes it from the response length.
        if (mDownloadData.getTotalSize() > 0) {
            mTotalSize = mDownloadData.getTotalSize();
        }
    }

    public DownloadData getDownloadData() {
        return mDownloadData;
    }

    public long getDownloadSize() {
        // Example: 4000 resumed bytes plus 1000 received in this run gives 5000.
        return mDownloadSize + mPreviousFileSize;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public boolean isComplete() {
        return mIsComplete;
    }

    public boolean isAborted() {
        return mIsAborted;
    }

    public boolean isDownloading() {
        return mIsDownloading;
    }

    public void abort() {
        mIsAborted = true;
        this.cancel(true);
        this.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mIsComplete = false;
        mIsAborted = false;

        // With no network the task is cancelled, so AsyncTask skips onPostExecute and onFinal
        // comes only from here.
        if (!NetworkUtils.isNetworkConnected(mContext)) {
            if (mListener != null) {
                mListener.onException(mDownloadData, this, new NetworkErrorException("Internet unavailable"));
                mListener.onFinal();
            }
            abort();
        } else if (mListener != null) {
            mListener.onPreExecute(mDownloadData);
        }
    }

    @Override
    protected Long doInBackground(Void... voids) {

        // This is true when onPreExecute aborted for lack of network.
        if (this.isCancelled()) {
            return null;
        }

        try {
            return doNetworkAction();
        }
        catch (Exception e) {
            // -1 marks that no response code could be read.
            int httpRespCode = -1;
            try {
                if (mConn != null) {
                    httpRespCode = mConn.getRespCode();
                }
            }
            catch (IOException ignored) { }

            // A 401 response replaces whatever exception was thrown.
            if (httpRespCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                this.exception = new PermissionDeniedException("401: Unauthorized");
            } else {
                this.exception = e;
            }

            // Returning null means the outcome is reported through the stored exception.
            return null;
        }
    }

    private WebConnection getWebConnection(final String protocol) {
        // Any scheme other than https gets a plain connection; doNetworkAction has already
        // rejected schemes that are not http.
        if (protocol.equalsIgnoreCase("https")) {
            return new HttpsWebConnection(mContext,
                                          mDownloadData.getUserInputAddress(),
                                          mDownloadData.getQuickConnectID());
        } else {
            return new HttpWebConnection(mContext);
        }
    }

    private Long doNetworkAction() throws Exception {
        // A malformed URL throws here and is caught by doInBackground.
        URL url = new URL(mDownloadData.getUrl());
        final String protocol = url.getProtocol();

        // Other schemes are reported as an exception.
        if (!protocol.equalsIgnoreCase("http") &&
                !protocol.equalsIgnoreCase("https")) {
            throw new IOException("Unsupported protocol: " + protocol);
        }

        return download(url, protocol);
    }

    private long download(URL url, final String protocol) throws NetworkErrorException, IOException, CertificateException {

        mConn = getWebConnection(protocol);
        if (null == mConn) {
            return -1;
        }

        try {
            mConn.openConnection(url, "GET");

            // WebDAV downloads send the stored ETag and authorization value with the request.
            if (mDownloadData instanceof WebDavDownloadData) {
                mConn.setRequestProperty("If-None-Match", ((WebDavDownloadData) mDownloadData).getHeaderETag());
                mConn.setRequestProperty("Authorization", ((WebDavDownloadData) mDownloadData).getHeaderAuth());
            }

            if (mTempFile.exists()) {
                if (mCanAppend) {
                    // Example: a 4000-byte working file sends "bytes=4000-" and records 4000 as
                    // the resumed size.
                    mConn.addRequestProperty("Range", "bytes=" + String.valueOf(mTempFile.length()) + "-");
                    mPreviousFileSize = mTempFile.length();
                } else {
                    // The file cannot be appended to, so it is recreated empty instead of resumed.
                    mTempFile.delete();
                    mTempFile.createNewFile();
                }
            } else {
                mTempFile.createNewFile();
            }

            mIsDownloading = true;

            mConn.connect();

            // The certificate is checked after connecting and before any body is read.
            mConn.verifyCertificate();

            // A server that ignores the range sends the whole body, so the temp file starts over.
            if (mPreviousFileSize > 0 && mConn.getRespCode() == HttpURLConnection.HTTP_OK) {
                mPreviousFileSize = 0;
                mTempFile.delete();
                mTempFile.createNewFile();
            }

            if (mTotalSize <= 0) {
                // Example: a 206 response carrying 6000 bytes after 4000 resumed gives 10000. An
                // unknown length of -1 with nothing resumed stays -1 until after the copy.
                mTotalSize = mConn.getContentLength() + mPreviousFileSize;
            }

            // If the final file already has the expected size, its length is returned without
            // reading the body.
            if (mFile.exists() && mTotalSize == mFile.length()) {
                // already downloaded, skip this time
                mConn.disconnect();
                return mFile.length();
            } else if (mTempFile.exists() && mTotalSize == mTempFile.length()) {
                // already downloaded, skip this time
                mConn.disconnect();
                // If the working file is already complete, onPostExecute still renames it.
                return mPreviousFileSize;
            } else if (mTotalSize - mTempFile.length() > StorageUtils.getAvailableStorage(mDownloadData.getDownloadPath())) {
                mConn.disconnect();
                throw new NoEnoughStorageException("SD card no memory");
            } else {
                final InputStream inputStream = mConn.getInputStream();
                // Append keeps the resumed bytes; after the 200 reset the file is empty, so
                // appending to it starts from zero.
                final SynoFile.OpenMode openMode = mCanAppend ? SynoFile.OpenMode.Append : SynoFile.OpenMode.WriteOnly;
                final long downloadSize = copy(inputStream, mTempFile.getOutputStream(openMode));

                // check data completeness
                if (mTotalSize <= 0) {
                    // For an unknown length, the total becomes what was actually received.
                    mTotalSize = mPreviousFileSize + downloadSize;
                }
                // if not complete, throw exception. onPostExecute will call onException later
                if (mPreviousFileSize + downloadSize != mTotalSize
                        && mTotalSize != -1
                        && !mIsAborted) {
                        throw new DownloadIncompleteException(
                                "Download incomplete: " + downloadSize + " != " + mTotalSize);
                    }
                return downloadSize;
            }
        } finally {
            // This runs on every path, including after the earlier disconnects.
            mConn.disconnect();
        }
    }

    /**
     * Reads in 8192-byte chunks until end of stream or abort and returns the bytes written in this
     * call, or -1 for a null stream. Both streams are closed even when a read or write fails.
     */
    public long copy(final InputStream input, final OutputStream output)
            throws IOException, NetworkErrorException {
        if (null == input || null == output) {
            return -1;
        }

        long count = 0;
        int n;
        long previousTime = 0;
        long currentTime;
        byte[] buffer = new byte[BUFFER_SIZE];

        final BufferedInputStream bufferedInputStream = new BufferedInputStream(input, BUFFER_SIZE);

        try {
            while (!mIsAborted) {
                n = bufferedInputStream.read(buffer, 0, BUFFER_SIZE);
                if (n == -1) {
                    break;
                }
                output.write(buffer, 0, n);
                count += n;
                // The shared counters are updated on every chunk, so getters see progress between
                // publishes.
                mDownloadSize = count;
                mDownloadData.setDownloadSize(count);

                currentTime = System.currentTimeMillis();
                if (currentTime - previousTime > MIN_TICK_MILLIS_SECS) {
                    // UI notification
                    publishProgress(mDownloadSize + mPreviousFileSize, mTotalSize);
                    previousTime = currentTime;
                }
            }
        } finally {
            try {
                output.close();
            } finally {
                bufferedInputStream.close();
            }
        }

        return count;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);

        // Despite the names, the first value is bytes done and the second is the total size; both
        // go to the listener unchanged.
        long percentage = values[0];
        long count = values[1];

        if (mListener != null) {
            mListener.onUpdateProgress(mDownloadData, percentage, count);
        }
    }

    // onPostExecute will be called in UI thread
    @Override
    protected void onPostExecute(Long fileLen) {
        super.onPostExecute(fileLen);

        // This is set even when an exception is about to be reported.
        mIsComplete = true;

        // An aborted or cancelled task makes no listener calls here.
        if (isCancelled() || isAborted()) {
            return;
        } else if (this.exception != null) {
            if (mListener != null) {
                mListener.onException(mDownloadData, this, this.exception);
            }
        } else {
            // The working file takes the final name before onComplete is called.
            mTempFile.renameTo(mFile);
            if (mListener != null) {
                mListener.onComplete(mDownloadData, this);
            }
        }

        // onFinal follows onException or onComplete.
        if (mListener != null) {
            mListener.onFinal();
        }
    }

    /**
     * 1) check if temp file exist
     * 2) create temp file if not exist
     * 3) try to open temp file in append mode and check it is writable
     * 4) delete temp file if created
     * @param file
     * @return
     */
    private boolean isAppendable(final SynoFile file) {
        boolean exist = file.exists();
        // A file that cannot be created cannot be appended to.
        if (!exist && !file.createNewFile()) {
            return false;
        }

        boolean canWrite;
        try (OutputStream outputStream = file.getOutputStream(SynoFile.OpenMode.Append)){
            if (outputStream == null) return false;
            // Writability is checked while the append stream is open.
            canWrite = file.canWrite();
        } catch (Exception e) {
            return false;
        } finally {
            // Only a file created by this probe is removed, so an existing partial download is
            // kept.
            if (!exist) file.delete();
        }
        return canWrite;
    }
}
