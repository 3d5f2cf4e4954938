/*
 * Shows the details of one downloaded video, picked by the download_file_url argument, and lets
 * the user play, pause, resume or delete it. When the view is created, it reads the matching row
 * once to fill in the metadata and poster, and keeps the video id, file name, path and status. The
 * menu, play button and delete action reuse those values. While the fragment is resumed, a
 * CursorLoader on the same row refreshes the status, progress and error text, then rebuilds the
 * menu to suit the new status. Playing first passes a storage permission check and then hands the
 * file to the hosting activity, which must implement Callbacks.
 */
package com.zalvono.dsvideo.download.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zalvono.dsvideo.BasicFragment;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.download.DownloadContentProvider;
import com.zalvono.dsvideo.download.DownloadPermissionUtils;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.DialogHelper;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.sylibx.sydownloadmanager.providers.SynoDownloadContentProvider;
import com.zalvono.sylibx.synofile.PermissionUtils;
import com.zalvono.sylibx.synofile.SynoFile;

import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.Locale;

public class DownloadVideoInfoFragment extends BasicFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id used by initLoader in onResume and by destroyLoader in onPause; onCreateLoader
     * builds a loader only for this id.
     */
    private static final int LOADER_ID = 2;

    /**
     * Dialog id for the no-permission dialog, shown when storage access is still missing after the
     * permission request returns.
     */
    private static final int DIALOG_ID_NO_PERMISSION = 0;

    // Views
    private TextView mGenre;
    private TextView mDate;
    private ImageView mPoster;
    private View mPlay;
    private ProgressBar mProgress;
    private TextView mPercent;
    private TextView mSize;
    private TextView mDownloadStatus;
    private RelativeLayout mProgressLayout;
    private TextView mTagline;
    private TextView mDirector;
    private TextView mWriter;
    private TextView mCast;
    private TextView mSummary;
    private TextView mReferenceTitle;
    private TextView mImdbRef;
    private TextView mAtMovieRef;
    private TextView mCastTitle;
    private TextView mDirectorTitle;
    private TextView mWriterTitle;
    private TextView mSummaryTitle;


    /**
     * Directory that holds the downloaded file, read from the row in setFragmentData; the delete
     * action removes the file at this path.
     */
    private String mDownloadPath;
    private String mFileName;
    /**
     * Last known status text (completed, waiting, downloading, paused or failed, as compared
     * below), updated by setFragmentData and by each loader result; it decides which menu is
     * inflated and whether pause or resume changes anything.
     */
    private String mStatus;
    private String mVideoId;
    /**
     * Key of this download: every query, update and delete here selects rows whose fileUrl, or url
     * in the download manager, equals it.
     */
    private String mDownloadFileUrl;
    private Common.VideoType mVideoType;
    /**
     * downloadPath + "/" + filename, e.g. "Movies" and "a.mkv" give "Movies/a.mkv"; it stays null
     * until the row is read, and the play button does nothing until then.
     */
    private String mFilePath;
    /**
     * Hosting activity, set in onAttach and cleared in onDetach.
     */
    private Callbacks mCallbacks;

    /**
     * Whether the cast line is cut to one line; it starts true to match the one-line setup in
     * setupView and flips on each tap.
     */
    boolean mIsCastTruncate = true;

    public static DownloadVideoInfoFragment newInstance(Bundle arguments) {
        DownloadVideoInfoFragment fragment = new DownloadVideoInfoFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Implemented by the hosting activity to receive the file to play.
     */
    public interface Callbacks {
        void onPlayPressed(SynoFile file);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, so later play presses can call the activity without a type check.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("download_file_url")) {
                mDownloadFileUrl = args.getString("download_file_url");
            }

            if (args.containsKey("type")) {
                String videoType = args.getString("type");
                // The argument is upper-cased in the English locale, so a lowercase name matches
                // the enum constant; a name with no matching constant makes valueOf throw
                // IllegalArgumentException.
                mVideoType = Common.VideoType.valueOf(videoType.toUpperCase(Locale.ENGLISH));
            }
        }
        // Needed for onCreateOptionsMenu to be called at all; the menu stays empty until a status
        // is known.
        setHasOptionsMenu(true);
        LoaderManager.getInstance(this).getLoader(LOADER_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.download_video_info, container, false);
        setupView(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts or reconnects to the loader only while the fragment is resumed, so progress
        // updates run only while it is in the foreground.
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onPause() {
        // Destroying the loader stops status updates while paused; onResume then creates a fresh
        // one.
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No status yet means no row has been read, so no actions are offered.
        if (TextUtils.isEmpty(mStatus)) {
            return;
        }

        // Completed gets the completed menu, waiting or downloading gets the downloading menu, and
        // paused or failed gets the paused menu; any other status leaves the menu empty.
        if (mStatus.equalsIgnoreCase("completed")) {
            inflater.inflate(R.menu.download_completed, menu);
        } else if (mStatus.equalsIgnoreCase("waiting") ||
                mStatus.equalsIgnoreCase("downloading")) {
            inflater.inflate(R.menu.download_downloading, menu);
        } else if (mStatus.equalsIgnoreCase("paused") ||
                mStatus.equalsIgnoreCase("failed")) {
            inflater.inflate(R.menu.download_paused, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ContentValues values = new ContentValues();
        int id = item.getItemId();
        if (id == R.id.pause) {
            // Pause applies only to a queued or running download; for any other status the tap is
            // consumed with no change.
            if (mStatus.equalsIgnoreCase("waiting")
                    || mStatus.equalsIgnoreCase("downloading")) {
                values.put("status", "paused");
                getBasicActivity().getContentResolver().update(DownloadContentProvider.FILES_DOWNLOAD_URI, values,
                        "fileUrl = ?", new String[]{mDownloadFileUrl});
            }
            return true;
        } else if (id == R.id.resume) {
            // Resume sets a paused or failed download back to waiting, not straight to
            // downloading.
            if (mStatus.equalsIgnoreCase("paused")
                    || mStatus.equalsIgnoreCase("failed")) {
                values.put("status", "waiting");
                getBasicActivity().getContentResolver().update(DownloadContentProvider.FILES_DOWNLOAD_URI, values,
                        "fileUrl = ?", new String[]{mDownloadFileUrl});
            }
            return true;
        } else if (id == R.id.delete) {
            // Asks for confirmation under the file name; Cancel closes the dialog without deleting
            // anything.
            AlertDialog.Builder builder = new AlertDialog.Builder(getBasicActivity());
            builder.setTitle(mFileName)
                    .setMessage(R.string.str_delete_selected_confirm)
                    .setPositiveButton(R.string.yes, (dialog, which)->{
                        // The dialog deletes, in order, the file at mDownloadPath, this file's
                        // row, its subtitle rows, and this file's download-manager entry. It then
                        // closes the activity, since nothing is left to show.
                        SynoFile file = new SynoFile(mDownloadPath);
                        file.delete();
                        getBasicActivity().getContentResolver().delete(DownloadContentProvider.FILES_DOWNLOAD_URI,
                                "fileUrl = ?", new String[]{mDownloadFileUrl});
                        removeSubtitles();
                        getBasicActivity().getContentResolver().delete(SynoDownloadContentProvider.DOWNLOAD_URI,
                                "url = ?", new String[]{mDownloadFileUrl});
                        getBasicActivity().finish();
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes the rows whose videoId equals this video's, whose fileUrl contains the address from
     * ConnectionManager.getRealIp, whose filename starts with this file's name minus its
     * extension, and whose videoType is SUBTITLE.
     */
    private void removeSubtitles() {
        // A mFileName without a '.' is used whole.
        // For example, "movie.mkv" gives the prefix "movie", which matches subtitle rows such as
        // "movie.srt" or "movie.en.srt" for the same videoId on the same server.
        String filenameWithoutSuffix = mFileName.lastIndexOf('.') < 0 ? mFileName
                : mFileName.substring(0, mFileName.lastIndexOf('.'));
        // The filename prefix and the type go through sqlEscapeString, so a quote inside a name
        // does not end the string literal.
        String selection = "videoId = " + mVideoId
                + " and fileUrl like '%" + ConnectionManager.getRealIp() + "%'"
                + " and filename like " + DatabaseUtils.sqlEscapeString(filenameWithoutSuffix + "%")
                + " and videoType = " + DatabaseUtils.sqlEscapeString(Common.VideoType.SUBTITLE.toString());
        getBasicActivity().getContentResolver().delete(DownloadContentProvider.FILES_DOWNLOAD_URI, selection, null);
    }

    /**
     * Binds the views, applies fixed labels and sizes, wires the cast and play taps, then fills
     * the views from the database; it runs from onCreateView, after onCreate has read mVideoType
     * and mDownloadFileUrl.
     */
    private void setupView(View view) {
        mPoster = (ImageView) view.findViewById(R.id.poster);
        mPlay = view.findViewById(R.id.play);
        mTagline = (TextView) view.findViewById(R.id.tagline);
        mGenre = (TextView) view.findViewById(R.id.genre);
        mDate = (TextView) view.findViewById(R.id.date);
        mDirectorTitle = (TextView) view.findViewById(R.id.director_title);
        mDirector = (TextView) view.findViewById(R.id.director);
        mWriterTitle = (TextView) view.findViewById(R.id.writer_title);
        mWriter = (TextView) view.findViewById(R.id.writer);
        mCastTitle = (TextView) view.findViewById(R.id.cast_title);
        mCast = (TextView) view.findViewById(R.id.cast);
        mSummaryTitle = (TextView) view.findViewById(R.id.summary_title);
        mSummary = (TextView) view.findViewById(R.id.summary);
        mProgressLayout = (RelativeLayout) view.findViewById(R.id.progress_layout);
        mProgress = (ProgressBar) view.findViewById(com.zalvono.sylib.ui3.R.id.progress);
        mSize = (TextView) view.findViewById(R.id.progress_size);
        mPercent = (TextView) view.findViewById(com.google.android.material.R.id.percent);
        mDownloadStatus = (TextView) view.findViewById(R.id.status);
        mReferenceTitle = (TextView) view.findViewById(R.id.reference_title);
        mImdbRef = (TextView) view.findViewById(R.id.reference_imdb);
        mAtMovieRef = (TextView) view.findViewById(R.id.reference_atmovie);

        // Each section title gets a trailing " : ", so a title string "Director" is shown as
        // "Director : ".
        mDirectorTitle.setText(getString(R.string.title_director).concat(" : "));
        mWriterTitle.setText(getString(R.string.title_writer).concat(" : "));
        mCastTitle.setText(getString(R.string.title_actor).concat(" : "));
        mSummaryTitle.setText(getString(R.string.title_summary).concat(" : "));
        mReferenceTitle.setText(getString(R.string.reference).concat(" : "));

        // If the layout text is exactly "movies", it is shown with an "@" prefix.
        if(mAtMovieRef.getText().equals("movies")) {
            mAtMovieRef.setText("@movies");
        }

        // Underlines both reference links by adding to the existing paint flags rather than
        // replacing them.
        mImdbRef.setPaintFlags(mImdbRef.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mAtMovieRef.setPaintFlags(mAtMovieRef.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The poster size depends on the video type taken from the arguments, and the poster is
        // centered in its frame.
        Common.Size imageSize = Common.getInfoImageSize(mVideoType);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                imageSize.getWidth(), imageSize.getHeight());
        layoutParams.gravity = Gravity.CENTER;
        mPoster.setLayoutParams(layoutParams);

        // The progress overlay and the status text share one params object: poster width, own
        // height, pinned to the bottom, so both sit across the lower edge of the poster.
        FrameLayout.LayoutParams layoutBottomParams = new FrameLayout.LayoutParams(
                layoutParams.width, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutBottomParams.gravity = Gravity.BOTTOM;
        mProgressLayout.setLayoutParams(layoutBottomParams);
        mDownloadStatus.setLayoutParams(layoutBottomParams);
        // The cast text starts collapsed to one ellipsized line; taps toggle it, and
        // mIsCastTruncate tracks the state.
        mCast.setMaxLines(1);
        mCast.setEllipsize(TextUtils.TruncateAt.END);

        mCast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsCastTruncate) {
                    mCast.setMaxLines(Integer.MAX_VALUE);
                    mCast.setEllipsize(null);
                    mIsCastTruncate = false;
                } else {
                    mCast.setMaxLines(1);
                    mCast.setEllipsize(TextUtils.TruncateAt.END);
                    mIsCastTruncate = true;
                }
            }
        });
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps until setFragmentData has set a file path.
                if (!TextUtils.isEmpty(mFilePath)) {
                    readVideoPermissionCheck();
                }
            }
        });

        // Fills the views at once from a direct query instead of waiting for the loader, which
        // starts only in onResume.
        setFragmentData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance, and therefore its fields, across activity recreation.
        setRetainInstance(true);
    }

    /**
     * Reads the row for mDownloadFileUrl synchronously and fills in the metadata, poster and play
     * button; if several rows match, the values of the last one stay. It returns without change
     * when there is no activity or the query returns null.
     */
    private void setFragmentData() {
        if (getBasicActivity() == null) {
            return;
        }
        Cursor infoCursor = getBasicActivity().getContentResolver().query(
                DownloadContentProvider.FILES_DOWNLOAD_URI, null,
                "fileUrl = ?", new String[]{mDownloadFileUrl}, null);
        if (infoCursor == null) {
            return;
        }
        while (infoCursor.moveToNext()) {
            String videoId = infoCursor.getString(infoCursor.getColumnIndex("videoId"));
            String title = infoCursor.getString(infoCursor.getColumnIndex("title"));
            String tagline = infoCursor.getString(infoCursor.getColumnIndex("tagline"));
            String genre = infoCursor.getString(infoCursor.getColumnIndex("genre"));
            String date = infoCursor.getString(infoCursor.getColumnIndex("date"));
            String director = infoCursor.getString(infoCursor.getColumnIndex("director"));
            String writer = infoCursor.getString(infoCursor.getColumnIndex("writer"));
            String cast = infoCursor.getString(infoCursor.getColumnIndex("cast"));
            String summary = infoCursor.getString(infoCursor.getColumnIndex("summary"));
            String fileName = infoCursor.getString(infoCursor.getColumnIndex("filename"));
            String downloadPath = infoCursor.getString(infoCursor.getColumnIndex("downloadPath"));
            String status = infoCursor.getString(infoCursor.getColumnIndex("status"));

            mVideoId = videoId;
            mStatus = status;
            mFileName = fileName;
            mDownloadPath = downloadPath;
            mFilePath = downloadPath + "/" + fileName;

            // The poster is stored as an encoded image blob; a null blob shows a black placeholder
            // instead.
            byte[] posterBytes = infoCursor.getBlob(infoCursor.getColumnIndex("poster"));
            setTitle(title);
            // Empty optional fields hide their views; director, writer, cast and summary also hide
            // their section titles.
            if (TextUtils.isEmpty(tagline)) mTagline.setVisibility(View.GONE);
            mTagline.setText(tagline);
            if (TextUtils.isEmpty(genre)) mGenre.setVisibility(View.GONE);
            mGenre.setText(genre);
            mDate.setText(date);
            if (TextUtils.isEmpty(director)) {
                mDirectorTitle.setVisibility(View.GONE);
                mDirector.setVisibility(View.GONE);
            }
            mDirector.setText(director);
            if (TextUtils.isEmpty(writer)) {
                mWriterTitle.setVisibility(View.GONE);
                mWriter.setVisibility(View.GONE);
            }
            mWriter.setText(writer);
            if (TextUtils.isEmpty(cast)) {
                mCastTitle.setVisibility(View.GONE);
                mCast.setVisibility(View.GONE);
            }
            mCast.setText(cast);
            if (TextUtils.isEmpty(summary)) {
                mSummaryTitle.setVisibility(View.GONE);
                mSummary.setVisibility(View.GONE);
            }
            mSummary.setText(summary);

            // Play shows only for completed downloads; INVISIBLE keeps its space in the layout.
            if (status.equalsIgnoreCase("completed")) {
                mPlay.setVisibility(View.VISIBLE);
            } else {
                mPlay.setVisibility(View.INVISIBLE);
            }
            if (posterBytes != null) {
                Bitmap posterBitmap = BitmapFactory.decodeByteArray(posterBytes, 0, posterBytes.length);
                mPoster.setImageBitmap(posterBitmap);
            } else {
                mPoster.setImageDrawable(new ColorDrawable(Color.BLACK));
            }
        }
        // The cursor is closed after the loop so the query does not stay open.
        if (!infoCursor.isClosed()) {
            infoCursor.close();
        }
    }

    private void onPlayPressed(SynoFile synoFile)
    {
        mCallbacks.onPlayPressed(synoFile);
    }

    /**
     * If access to mFilePath is already granted, the file goes straight to the activity; otherwise
     * a storage permission request starts, and its answer comes back through onActivityResult with
     * the storage request code. A FileNotFoundException for the path shows the no-destination
     * error instead.
     */
    private void readVideoPermissionCheck() {
        try {
            if (DownloadPermissionUtils.permissionGranted(mFilePath)) {
                onPlayPressed(new SynoFile(mFilePath));
            } else {
                PermissionUtils.checkPermission(this, DownloadPermissionUtils.getREQUEST_CODE_STORAGE(), mFilePath);
            }
        } catch (FileNotFoundException e) {
            showError(getString(R.string.error_dest_no_path));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the storage request code: it checks the permission again, plays on success
        // and shows the no-permission dialog otherwise.
        if (DownloadPermissionUtils.getREQUEST_CODE_STORAGE() == requestCode) {
            try {
                if (DownloadPermissionUtils.permissionGranted(mFilePath)) {
                    onPlayPressed(new SynoFile(mFilePath));
                } else {
                    DialogHelper.showNoDownloadPermissionDialog(getActivity(), DIALOG_ID_NO_PERMISSION);
                }
            } catch (FileNotFoundException e) {
                showError(getString(R.string.error_dest_no_path));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds the same fileUrl query as setFragmentData; any other id gives null.
        int fileInfoId = LOADER_ID;
        if (id == fileInfoId) {
            return new CursorLoader(getActivity(), DownloadContentProvider.FILES_DOWNLOAD_URI, null,
                    "fileUrl = ?", new String[]{mDownloadFileUrl}, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Runs on each result while the fragment is resumed; each row refreshes the status, play
        // button, progress overlay, status text and menu.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                mStatus = cursor.getString(cursor.getColumnIndex("status"));
                String downloadSize = cursor.getString(cursor.getColumnIndex("downloadSize"));
                String fileSize = cursor.getString(cursor.getColumnIndex("fileSize"));
                double progress = cursor.getDouble(cursor.getColumnIndex("progress"));
                int errorCode = cursor.getInt(cursor.getColumnIndex("errorCode"));

                // Unlike setFragmentData, a status other than completed hides play with GONE, so
                // it takes no space.
                if (mStatus.equalsIgnoreCase("completed")) {
                    mPlay.setVisibility(View.VISIBLE);
                } else {
                    mPlay.setVisibility(View.GONE);
                }
                if (mStatus.equalsIgnoreCase("downloading")) {
                    mProgressLayout.setVisibility(View.VISIBLE);
                    mProgressLayout.setBackgroundResource(R.color.transparent_75);
                    // Example: progress 42.6 sets the bar to (int) 42.6 = 42, while
                    // DecimalFormat("#") rounds the label to "43%".
                    mProgress.setProgress((int) progress);
                    DecimalFormat df = new DecimalFormat("#");
                    mPercent.setText(df.format(progress) + "%");
                    // downloadSize and fileSize must hold whole byte counts, because
                    // Long.parseLong throws NumberFormatException on anything else.
                    mSize.setText(Utils.convertByteToDisplaySize(Long.parseLong(downloadSize)) + "/" +
                            Utils.convertByteToDisplaySize(Long.parseLong(fileSize)));
                } else {
                    mProgressLayout.setVisibility(View.GONE);
                }
                if (mStatus.equalsIgnoreCase("waiting")) {
                    mDownloadStatus.setVisibility(View.VISIBLE);
                    mDownloadStatus.setText(R.string.download_waiting);
                } else if (mStatus.equalsIgnoreCase("paused")) {
                    mDownloadStatus.setVisibility(View.VISIBLE);
                    mDownloadStatus.setText(R.string.download_paused);
                } else if (mStatus.equalsIgnoreCase("failed")) {
                    mDownloadStatus.setVisibility(View.VISIBLE);
                    // A failed download shows the error prefix plus a message that
                    // getStatusMessageResId picks from errorCode; for example, 407 gives the
                    // no-space string.
                    String statusPrefix = getString(R.string.download_error);
                    String errorString = getString(getStatusMessageResId(errorCode));
                    mDownloadStatus.setText(statusPrefix + ": " + errorString);
                } else {
                    mDownloadStatus.setVisibility(View.GONE);
                }
                // Rebuilds the options menu so onCreateOptionsMenu picks the entries for the new
                // status.
                getBasicActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Maps a download error code to a message string: 0 gives the finished message, 401, 402, 405
     * and 408 share the connection error, and any code not listed gives the unknown-error string.
     */
    private int getStatusMessageResId(int statusCode) {
        switch (statusCode) {
            case 0:
                return R.string.download_task_finished;
            case 405:
            case 408:
            case 401:
            case 402:
                return R.string.error_connection;
            case 403:
                return R.string.error_timeout;
            case 404:
                return R.string.error_no_permission;
            case 407:
                return R.string.no_space;
            case 406:
                return R.string.error_file_exist;
            default:
                return R.string.error_unknow;
        }
    }

    /**
     * Nothing to release here: the cursor is read only inside onLoadFinished, and no reference to
     * it is kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
