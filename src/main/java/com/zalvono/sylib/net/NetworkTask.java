package com.zalvono.sylib.net;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Wraps AsyncTask so a subclass supplies only doNetworkAction. The outcome is delivered on the UI
 * thread to either the fault path or the success path, and then to onFinish.
 */
public abstract class NetworkTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private OnPreExecuteListener mPreExecuteListener;
    private OnProgressUpdateListener<Progress> mProgressUpdateListener;

    private OnCompleteListener<Result> mCompleteListener;
    private Exception mException;
    private OnExceptionListener mExceptionListener;
    private OnExceptionListener mGenericExceptionListener;
    private IOException mIOException;
    private OnIOExceptionListener mIOExceptionListener;
    private OnFinishListener mFinishListener;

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

    public void setOnPreExecuteListener(OnPreExecuteListener preExecuteListener) {
        this.mPreExecuteListener = preExecuteListener;
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener<Progress> progressUpdateListener) {
        this.mProgressUpdateListener = progressUpdateListener;
    }

    public void setOnCompleteListener(OnCompleteListener<Result> completeListener) {
        this.mCompleteListener = completeListener;
    }

    public void setOnExceptionListener(OnExceptionListener l) {
        mExceptionListener = l;
    }

    public void setOnGenericExceptionListener(OnExceptionListener l) {
        mGenericExceptionListener = l;
    }

    public void setOnIOExceptionListener(OnIOExceptionListener l) {
        mIOExceptionListener = l;
    }

    public void setOnFinishListener(OnFinishListener finishListener) {
        this.mFinishListener = finishListener;
    }

    public void abort() {
        // The flag is set before cancel(true), which may interrupt the running action.
        // onPostExecute then skips every callback.
        mIsAborted = true;
        this.cancel(true);
    }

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
        // Stays null when the task was cancelled before starting or when the action threw.
        Result result = null;
        if (!isCancelled()) {
            try {
                return doNetworkAction();
            } catch (IOException e) {
                e.printStackTrace();
                // Stored rather than rethrown, so it can be reported from onPostExecute on the UI
                // thread.
                mIOException = e;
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
        // Marked completed even for a cancelled run, before the early return below.
        mIsCompleted = true;

        // Cancelled or aborted runs get no fault, success or finish callback.
        if (isCancelled() || isAborted()) {
            return;
        }

        // IOException is checked first. It reaches the IO and generic listeners but never
        // mExceptionListener.
        if (mIOException != null) {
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
            onPostSuccess(result);

            if (mCompleteListener != null) {
                mCompleteListener.onComplete(result);
            }
        }

        // Reached after either branch, so it fires once per run that was not cancelled, whether it
        // succeeded or failed.
        if (mFinishListener != null) {
            mFinishListener.onFinish();
        }
    }
}
