/*
 * Runs one network call off the main thread through AsyncTask and reports its outcome on the UI
 * thread through optional listeners and subclass hooks. The subclass supplies doNetworkAction.
 * doInBackground catches any exception it throws and stores it in fields instead of letting it
 * escape. onPostExecute reads those fields and picks exactly one of four outcomes: no network
 * path, IOException, other exception, or success. Callers set listeners through chainable setters
 * before calling execute, and the finish listener runs after the chosen outcome unless the task
 * was cancelled or aborted.
 */
package com.zalvono.sylib.net;

import android.accounts.NetworkErrorException;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;

public abstract class NetworkTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private OnPreExecuteListener mPreExecuteListener;
    private OnProgressUpdateListener<Progress> mProgressUpdateListener;

    private OnCompleteListener<Result> mCompleteListener;
    /**
     * doInBackground writes the captured failures on the background thread, and onPostExecute
     * reads them. At most one of mException and mIOException is set per run, and mNetworkException
     * is only ever set alongside mIOException.
     */
    private Exception mException;
    private OnExceptionListener mExceptionListener;
    private OnExceptionListener mGenericExceptionListener;
    private IOException mIOException;
    private OnIOExceptionListener mIOExceptionListener;
    private OnFinishListener mFinishListener;
    private NetworkErrorException mNetworkException;
    private OnNetworkUnavailableListener mNetworkUnavailableListener;

    /**
     * onPreExecute resets both flags. onPostExecute sets mIsCompleted to true even when it then
     * returns early for a cancelled or aborted task.
     */
    private boolean mIsCompleted = false;
    private boolean mIsAborted = false;

    public NetworkTask() {}

    public boolean isCompleted() {
        return mIsCompleted;
    }

    public boolean isAborted() {
        return mIsAborted;
    }

    public static interface OnPreExecuteListener {
        void onPreExecute();
    }

    public static interface OnProgressUpdateListener<Progress> {
        void onProgressUpdate(Progress... values);
    }

    public static interface OnCompleteListener<Result> {
        void onComplete(Result result);
    }

    public static interface OnExceptionListener {
        void onException(Exception e);
    }

    public static interface OnIOExceptionListener {
        void onIOException(IOException e);
    }

    public static interface OnFinishListener {
        void onFinish();
    }

    public static interface OnNetworkUnavailableListener {
        void onNetworkException(NetworkErrorException e);
    }

    public NetworkTask<Params, Progress, Result> setOnPreExecuteListener(OnPreExecuteListener preExecuteListener) {
        this.mPreExecuteListener = preExecuteListener;
        return this;
    }

    public NetworkTask<Params, Progress, Result> setOnProgressUpdateListener(OnProgressUpdateListener<Progress> progressUpdateListener) {
        this.mProgressUpdateListener = progressUpdateListener;
        return this;
    }

    public NetworkTask<Params, Progress, Result> setOnCompleteListener(OnCompleteListener<Result> completeListener) {
        this.mCompleteListener = completeListener;
        return this;
    }

    public NetworkTask<Params, Progress, Result> setOnExceptionListener(OnExceptionListener l) {
        mExceptionListener = l;
        return this;
    }

    /**
     * The generic listener hears both IOExceptions and other exceptions. A caller that also sets
     * the IO or plain exception listener gets two calls for one failure.
     */
    public NetworkTask<Params, Progress, Result> setOnGenericExceptionListener(OnExceptionListener l) {
        mGenericExceptionListener = l;
        return this;
    }

    public NetworkTask<Params, Progress, Result> setOnIOExceptionListener(OnIOExceptionListener l) {
        mIOExceptionListener = l;
        return this;
    }

    public NetworkTask<Params, Progress, Result> setOnFinishListener(OnFinishListener finishListener) {
        this.mFinishListener = finishListener;
        return this;
    }

    public NetworkTask<Params, Progress, Result> setOnNetworkUnavailableListener(OnNetworkUnavailableListener l) {
        mNetworkUnavailableListener = l;
        return this;
    }

    /**
     * True for the IOExceptions the system raises when the device has no network path at all: the
     * name cannot be resolved, or no route leads anywhere.
     */
    private static boolean isNetworkUnavailable(IOException e) {
        // A ConnectException is also a SocketException, so a refused connection falls through to
        // the message check. Unless its message contains the phrase, it counts as an ordinary
        // IOException.
        if (e instanceof UnknownHostException || e instanceof NoRouteToHostException) {
            return true;
        }
        String message = e.getMessage();
        // The null check guards against getMessage returning null. A SocketException with no
        // message is treated as an ordinary IOException.
        return e instanceof SocketException && message != null && message.contains("Network is unreachable");
    }

    /**
     * The flag is set before cancel(true), which also interrupts the background thread if it is
     * running. onPostExecute then skips every hook and listener, including the finish listener.
     */
    public void abort() {
        mIsAborted = true;
        this.cancel(true);
    }

    /**
     * Runs on the background thread. Its return value becomes the task's result, and any exception
     * it throws is captured rather than propagated.
     */
    protected abstract Result doNetworkAction() throws IOException;
    protected void onPostSuccess(Result result) {}
    protected void onPostFault(Exception e) {}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mIsCompleted = false;
        mIsAborted = false;
        if (mPreExecuteListener != null) {
            mPreExecuteListener.onPreExecute();
        }
    }

    @Override
    protected Result doInBackground(Params... params) {
        // The params passed to execute are never handed to doNetworkAction, so a subclass has to
        // keep its inputs in its own fields. If the task is already cancelled, the action is
        // skipped and null is returned with no failure recorded.
        Result result = null;
        if (!isCancelled()) {
            try {
                return doNetworkAction();
            } catch (IOException e) {
                e.printStackTrace();
                mIOException = e;
                if (isNetworkUnavailable(e)) {
                    mNetworkException = new NetworkErrorException("Network unavailable", e);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mException = e;
            }
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        super.onProgressUpdate(values);
        if (mProgressUpdateListener != null) {
            mProgressUpdateListener.onProgressUpdate(values);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        mIsCompleted = true;

        if (isCancelled() || isAborted()) {
            return;
        }

        // With no network path and a listener for that case, only that listener hears of it.
        // Otherwise the failure takes the IOException path below.
        if (mNetworkException != null && mNetworkUnavailableListener != null) {
            // The subclass hook still receives the original IOException first; only the IO and
            // generic listeners are skipped. For example, an UnknownHostException with both the
            // network and IO listeners set reaches onPostFault, then the network listener, then
            // the finish listener.
            onPostFault(mIOException);
            mNetworkUnavailableListener.onNetworkException(mNetworkException);
        } else if (mIOException != null) {
            // IOException is checked first. It reaches the IO and generic listeners but never
            // mExceptionListener.
            // The subclass hook runs before any listener.
            onPostFault(mIOException);

            if (mIOExceptionListener != null) {
                mIOExceptionListener.onIOException(mIOException);
            }

            if (mGenericExceptionListener != null) {
                mGenericExceptionListener.onException(mIOException);
            }
        } else if (mException != null) {
            onPostFault(mException);

            if (mExceptionListener != null) {
                mExceptionListener.onException(mException);
            }

            if (mGenericExceptionListener != null) {
                mGenericExceptionListener.onException(mException);
            }
        } else {
            // Success is inferred from the absence of any recorded failure, so a null result from
            // doNetworkAction still counts as success.
            onPostSuccess(result);

            if (mCompleteListener != null) {
                mCompleteListener.onComplete(result);
            }
        }

        // Runs after whichever outcome was reported, success or failure.
        if (mFinishListener != null) {
            mFinishListener.onFinish();
        }
    }
}
