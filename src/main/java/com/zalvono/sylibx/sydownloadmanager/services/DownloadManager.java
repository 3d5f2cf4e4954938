/*
 * Holds the in-memory state of all downloads in two lists, tasks handed to the executor and paused
 * tasks, and moves DownloadTask objects between them on add, pause, resume, delete and completion.
 * It is a process-wide singleton built on the application context. startManage reloads unfinished
 * work from the content provider, rerunning rows that were downloading or waiting and parking rows
 * that were paused or failed. Every task gets a listener from newDownloadTask, which turns task
 * callbacks into local broadcasts for DownloadForegroundService and into status updates on the
 * provider row with the same url. Tasks are matched by url through equalUrls.
 */
package com.zalvono.sylibx.sydownloadmanager.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.sylibx.sydownloadmanager.errors.DownloadExceptionMap;
import com.zalvono.sylibx.sydownloadmanager.models.DownloadData;
import com.zalvono.sylibx.sydownloadmanager.models.WebDavDownloadData;
import com.zalvono.sylibx.sydownloadmanager.providers.SynoDownloadContentProvider;
import com.zalvono.sylibx.sydownloadmanager.utils.StorageUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {

    public static final String TAG = DownloadManager.class.getSimpleName();
    /**
     * Starting value for mThreadPoolSize; the executor below is built with its own fixed sizes.
     */
    public static final int DEFAULT_THREAD_POOL_SIZE = 3;
    private int mThreadPoolSize = DEFAULT_THREAD_POOL_SIZE;
    /**
     * Core and maximum size are both one, with an unbounded queue, so submitted tasks run one
     * after another in submission order. Being static, it is shared across the class.
     */
    private static final Executor DOWNLOAD_EXECUTOR = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    private static DownloadManager sInstance;

    private Context mContext;
    /**
     * Tasks taken off the executor; each one is a fresh DownloadTask ready to be executed on
     * resume.
     */
    private List<DownloadTask> mPausingTasks;
    /**
     * Tasks submitted to the executor, whether running or still queued behind the single worker.
     */
    private List<DownloadTask> mDownloadTasks;

    /**
     * Set by startManage and cleared by close; in this class only the getter reads it.
     */
    private boolean isRunning = false;

    public Uri getProviderAuthority() {
        Uri mProviderAuthority = null;
        try {
            PackageManager pm = mContext.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            String auth = aBundle != null ? aBundle.getString("DownloadContnetProviderAuth") : null;
            if (auth != null) {
                mProviderAuthority = Uri.parse("content://" + auth);
            } else {
                mProviderAuthority = SynoDownloadContentProvider.DOWNLOAD_URI;
            }
        } catch (PackageManager.NameNotFoundException e) {
            mProviderAuthority = SynoDownloadContentProvider.DOWNLOAD_URI;
        }
        return mProviderAuthority;
    }

    /**
     * Double-checked creation under the class lock. The first caller's context supplies the
     * application context, and startManage runs right after construction, so the instance is
     * returned already restored from the provider.
     */
    public static DownloadManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new DownloadManager(context);
                    sInstance.startManage();
                }
            }
        }
        return sInstance;
    }

    private DownloadManager(Context context) {
        // Keeping the application context stops the singleton from referencing the service or
        // activity that created it.
        mContext = context.getApplicationContext();
        mThreadPoolSize = DEFAULT_THREAD_POOL_SIZE;
        mDownloadTasks = new ArrayList<>();
        mPausingTasks = new ArrayList<>();
    }

    @Deprecated
    public void setThreadPoolSize(int threadPoolSize) {
        mThreadPoolSize = threadPoolSize;
    }

    public void startManage() {
        isRunning = true;
        checkUncompleteTasks();
    }

    /**
     * Moves every submitted task to the paused list; none runs again until a resume call.
     */
    public void close() {
        isRunning = false;
        pauseAllTasks();
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Counts tasks in mDownloadTasks whose isDownloading is false; paused tasks are not included.
     */
    public int getQueueTaskCount() {
        int taskCount = 0;
        for(DownloadTask task : mDownloadTasks){
            if(!task.isDownloading()) {
                taskCount++;
            }
        }
        return taskCount;
    }

    /**
     * Counts submitted tasks not counted as queued, e.g. 5 submitted with 4 not downloading gives
     * 1.
     */
    public int getDownloadingTaskCount() {
        return mDownloadTasks.size() - getQueueTaskCount();
    }

    public int getPausingTaskCount() {
        return mPausingTasks.size();
    }

    /**
     * Comes to mDownloadTasks.size() plus mPausingTasks.size(), because the first two terms add
     * back up to the submitted list's size.
     */
    public int getTotalTaskCount() {
        return getQueueTaskCount() + getDownloadingTaskCount() + getPausingTaskCount();
    }

    /**
     * Rebuilds the lists from the provider. Rows that were downloading or waiting are recreated as
     * DownloadData or WebDavDownloadData, chosen by download_type, submitted through addTask and
     * set back to waiting. Rows that were paused or failed go into the paused list without
     * running.
     */
    public void checkUncompleteTasks() {
        Cursor cursor = mContext.getContentResolver().query(getProviderAuthority(), null,
                "status" + " = ? or " +
                        "status" + " = ? ",
                new String[] { DownloadForegroundService.STATUS_DOWNLOADING, DownloadForegroundService.STATUS_WAITING }, null);
        if(cursor != null) {
            while(cursor.moveToNext()){
                // Column names must match those written by DownloadForegroundService;
                // getColumnIndexOrThrow throws IllegalArgumentException when one is absent.
                String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                String downloadUrl = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                long totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("total_size"));
                String downloadPath = cursor.getString(cursor.getColumnIndexOrThrow("download_path"));
                String downloadType = cursor.getString(cursor.getColumnIndexOrThrow("download_type"));
                String userInputAddress = cursor.getString(cursor.getColumnIndexOrThrow("userInputAddress"));
                String quickConnectID = cursor.getString(cursor.getColumnIndexOrThrow("quickconnectID"));
                // WebDAV rows also carry the ETag and auth headers, which are restored on the data
                // before the task is built.
                if (downloadType.equals(SynoDownloadContentProvider.ENUM_DOWNLOAD_TYPE.WEBDAV.name())) {
                    WebDavDownloadData webDavDownloadData = new WebDavDownloadData(filename, downloadUrl, downloadPath, totalSize, userInputAddress, quickConnectID);
                    String headerETag = cursor.getString(cursor.getColumnIndexOrThrow("headerETag"));
                    String headerAuth = cursor.getString(cursor.getColumnIndexOrThrow("headerAuth"));
                    webDavDownloadData.setHeaderETag(headerETag);
                    webDavDownloadData.setHeaderAuth(headerAuth);
                    addTask(webDavDownloadData);
                }
                else {
                    addTask(new DownloadData(filename, downloadUrl, downloadPath, totalSize, userInputAddress, quickConnectID));
                }

                // The row goes back to waiting; onPreExecute sets downloading later, when the task
                // starts.
                ContentValues contentValues = new ContentValues();
                contentValues.put("status", DownloadForegroundService.STATUS_WAITING);
                mContext.getContentResolver().update(getProviderAuthority(), contentValues, "url" + " = ? ", new String[] {downloadUrl});
            }
            cursor.close();
        }

        cursor = mContext.getContentResolver().query(getProviderAuthority(), null,
                "status" + " = ? or " +
                "status" + " = ? ",
                new String[] { DownloadForegroundService.STATUS_PAUSED, DownloadForegroundService.STATUS_FAILED }, null);
        if(cursor != null) {
            while(cursor.moveToNext()){
                String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                String downloadUrl = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                long totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("total_size"));
                String downloadPath = cursor.getString(cursor.getColumnIndexOrThrow("download_path"));
                String downloadType = cursor.getString(cursor.getColumnIndexOrThrow("download_type"));
                String userInputAddress = cursor.getString(cursor.getColumnIndexOrThrow("userInputAddress"));
                String quickConnectID = cursor.getString(cursor.getColumnIndexOrThrow("quickconnectID"));
                if (downloadType.equals(SynoDownloadContentProvider.ENUM_DOWNLOAD_TYPE.WEBDAV.name())) {
                    WebDavDownloadData webDavDownloadData = new WebDavDownloadData(filename, downloadUrl, downloadPath, totalSize, userInputAddress, quickConnectID);
                    String headerETag = cursor.getString(cursor.getColumnIndexOrThrow("headerETag"));
                    String headerAuth = cursor.getString(cursor.getColumnIndexOrThrow("headerAuth"));
                    webDavDownloadData.setHeaderETag(headerETag);
                    webDavDownloadData.setHeaderAuth(headerAuth);
                    // Calling pauseTask on a task that was never submitted aborts it, finds
                    // nothing to remove from mDownloadTasks, and stores another fresh task built
                    // from the same data in the paused list.
                    pauseTask(newDownloadTask(webDavDownloadData));
                }
                else {
                    pauseTask(newDownloadTask(new DownloadData(filename, downloadUrl, downloadPath, totalSize, userInputAddress, quickConnectID)));
                }
            }
            cursor.close();
        }
    }

    /**
     * Builds a task with the shared listener, records it and then submits it; a task added while
     * another is running waits in the single-thread executor's queue.
     */
    public void addTask(DownloadData d) {
        DownloadTask dt = newDownloadTask(d);
        mDownloadTasks.add(dt);
        dt.executeOnExecutor(DOWNLOAD_EXECUTOR);
    }

    /**
     * Removes every submitted task whose url matches, aborts it and stores a new task built from
     * the same DownloadData in the paused list, so a later resume starts a fresh object instead of
     * re-executing the aborted one.
     */
    public synchronized void pauseTask (String url) {
        Iterator<DownloadTask> it = mDownloadTasks.iterator();
        while (it.hasNext()) {
            DownloadTask task = it.next();
            if (equalUrls(task.getDownloadData().getUrl(), url)) {
                task.abort();
                DownloadData d = task.getDownloadData();
                mPausingTasks.add(newDownloadTask(d));
                // Removal goes through the iterator so the loop can go on over the remaining
                // tasks.
                it.remove();
            }
        }
    }

    /**
     * Used by onException and by the restore path. Removing a task that is not in mDownloadTasks
     * has no effect, but a fresh copy is still added to the paused list.
     */
    public synchronized void pauseTask(DownloadTask task) {
        if(task != null){
            task.abort();
            DownloadData d = task.getDownloadData();
            mDownloadTasks.remove(task);
            mPausingTasks.add(newDownloadTask(d));
        }
    }

    /**
     * Each submitted task is aborted and replaced by a fresh copy in the paused list; the
     * submitted list is cleared only after the loop, so the iteration is not disturbed.
     */
    public synchronized void pauseAllTasks() {
        for(DownloadTask task : mDownloadTasks) {
            task.abort();
            DownloadData d = task.getDownloadData();
            mPausingTasks.add(newDownloadTask(d));
        }
        mDownloadTasks.clear();
    }

    /**
     * Moves matching paused tasks back into the submitted list and executes them. The i-- after
     * remove keeps the index on the element that shifted into the freed slot: removing index 1 of
     * [a, b, c] moves c to index 1, and i-- followed by i++ visits index 1 again.
     */
    public synchronized void resumeTask(String url) {
        for (int i = 0; i < mPausingTasks.size(); i++) {
            DownloadTask task = mPausingTasks.get(i);
            if (equalUrls(task.getDownloadData().getUrl(), url)) {
                mDownloadTasks.add(task);
                task.executeOnExecutor(DOWNLOAD_EXECUTOR);
                mPausingTasks.remove(i--);
            }
        }
    }

    /**
     * Runs the given task even if it was not in the paused list.
     */
    public synchronized void resumeTask(DownloadTask task) {
        if(task != null){
            mPausingTasks.remove(task);
            mDownloadTasks.add(task);
            task.executeOnExecutor(DOWNLOAD_EXECUTOR);
        }
    }

    /**
     * Submits every paused task in list order, then empties the paused list.
     */
    public synchronized void resumeAllTasks() {
        for(DownloadTask task : mPausingTasks) {
            mDownloadTasks.add(task);
            task.executeOnExecutor(DOWNLOAD_EXECUTOR);
        }
        mPausingTasks.clear();
    }

    /**
     * Searches submitted tasks first. On the first url match it deletes files, aborts the task,
     * removes it and returns without looking at the paused list. Only when no submitted task
     * matches are all matching paused tasks dropped, and their files stay on disk.
     */
    public synchronized void deleteTask(String url, boolean withDL){
        Iterator<DownloadTask> it = mDownloadTasks.iterator();
        while (it.hasNext()) {
            DownloadTask task = it.next();
            DownloadData d = task.getDownloadData();
            if (equalUrls(d.getUrl(), url)) {
                // delete download file
                if(withDL) {
                    StorageUtils.delete(d.getDownloadPath());
                } else {
                    StorageUtils.delete(d.getDownloadPath(), d.getFileName());
                }

                task.abort();
                it.remove();
                return;
            }
        }

        Iterator<DownloadTask> it2 = mPausingTasks.iterator();
        while (it2.hasNext()) {
            DownloadTask task = it2.next();
            DownloadData d = task.getDownloadData();
            if (equalUrls(d.getUrl(), url)) {
                it2.remove();
            }
        }
    }

    /**
     * Files are deleted only for submitted tasks; paused tasks are just discarded.
     */
    public synchronized void deleteAllTasks(){
        Iterator<DownloadTask> it = mDownloadTasks.iterator();
        while (it.hasNext()) {
            DownloadTask task = it.next();
            DownloadData d = task.getDownloadData();
            // delete download file
            StorageUtils.delete(d.getDownloadPath(), d.getFileName());
            task.abort();
            it.remove();
        }
        mPausingTasks.clear();
    }

    /**
     * Removing a task that is not in the list changes nothing.
     */
    public synchronized void completeTask(DownloadTask task){
        mDownloadTasks.remove(task);
    }
    
    private boolean equalUrls(String url1, String url2) {
        return url1.split("_sid")[0].equalsIgnoreCase(url2.split("_sid")[0]);
    }

    /**
     * Wraps a DownloadData in a task. Its listener turns each callback into a local broadcast for
     * DownloadForegroundService, and on start, completion and failure it also updates the provider
     * row with the same url.
     */
    private DownloadTask newDownloadTask(DownloadData d){
        return new DownloadTask(mContext, d, new DownloadTaskListener() {
            @Override
            public void onPreExecute(DownloadData d) {
                Intent intent = new Intent(DownloadForegroundService.INTENT_PRE_EXECUTE);
                intent.putExtra(DownloadForegroundService.DOWNLOAD_DATA, d);
                intent.putExtra(DownloadForegroundService.STATUS, DownloadForegroundService.STATUS_DOWNLOADING);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                ContentValues contentValues = new ContentValues();
                contentValues.put("status", DownloadForegroundService.STATUS_DOWNLOADING);
                // The provider matches the exact url string, unlike equalUrls.
                mContext.getContentResolver().update(getProviderAuthority(), contentValues, "url" + " = ?", new String[]{d.getUrl()});
            }

            @Override
            public void onUpdateProgress(DownloadData d, long downloadedSize, long totalSize) {
                Intent intent = new Intent(DownloadForegroundService.INTENT_UPDATE_PROGRESS);

                intent.putExtra(DownloadForegroundService.DOWNLOAD_DATA, d);
                intent.putExtra(DownloadForegroundService.STATUS, DownloadForegroundService.STATUS_DOWNLOADING);
                intent.putExtra(DownloadForegroundService.DOWNLOAD_SIZE, downloadedSize);
                intent.putExtra(DownloadForegroundService.TOTAL_SIZE, totalSize);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }

            @Override
            public void onComplete(DownloadData d, DownloadTask task) {
                // The task's measured size replaces the stored total, both on the data sent in the
                // broadcast and in the row.
                long totalSize = task.getTotalSize();
                d.setTotalSize(totalSize);
                mDownloadTasks.remove(task);
                // DownloadForegroundService listens for this action and leaves the foreground
                // state when it arrives.
                Intent intent = new Intent(DownloadForegroundService.INTENT_COMPLETED);
                intent.putExtra(DownloadForegroundService.DOWNLOAD_DATA, d);
                intent.putExtra(DownloadForegroundService.STATUS, DownloadForegroundService.STATUS_COMPLETED);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                ContentValues contentValues = new ContentValues();
                contentValues.put("status", DownloadForegroundService.STATUS_COMPLETED);
                contentValues.put("total_size", totalSize);
                mContext.getContentResolver().update(getProviderAuthority(), contentValues, "url" + " = ?", new String[]{d.getUrl()});
            }

            @Override
            public void onException(DownloadData d, DownloadTask task, Exception e) {
                Log.e(TAG, "exception: ", e);
                // Moves the failed task to the paused list as a fresh copy, so a resume can retry
                // it.
                pauseTask(task);
                // The exception is mapped to an integer code that goes into both the broadcast and
                // the row's error_code column.
                int downloadError = DownloadExceptionMap.getErrInfo(e);
                Intent intent = new Intent(DownloadForegroundService.INTENT_EXCEPTION);
                intent.putExtra(DownloadForegroundService.DOWNLOAD_DATA, d);
                intent.putExtra(DownloadForegroundService.STATUS, DownloadForegroundService.STATUS_FAILED);
                intent.putExtra(DownloadForegroundService.ERROR_CODE, downloadError);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                ContentValues contentValues = new ContentValues();
                contentValues.put("status", DownloadForegroundService.STATUS_FAILED);
                contentValues.put("error_code", downloadError);
                mContext.getContentResolver().update(getProviderAuthority(), contentValues, "url" + " = ?", new String[]{d.getUrl()});
            }

            @Override
            public void onFinal() {

            }
        });
    }

}
