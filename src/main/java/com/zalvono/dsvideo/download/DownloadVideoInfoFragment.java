/*
 * Shows the stored details of one downloaded video, picked by the download file URL in the
 * arguments, and lets the user pause, resume, delete or play it. setupView fills the static
 * metadata once from a direct query on the download files table. A CursorLoader on the same row
 * runs while the fragment is resumed and refreshes status, progress and error text, then
 * invalidates the options menu so onCreateOptionsMenu can choose a menu for the latest mStatus.
 * The path, name, id and status fields filled from the row are shared with the menu, delete and
 * play handlers, and play goes through a storage read permission request before the hosting
 * activity's Callbacks is called.
 */
package com.zalvono.dsvideo.download;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.appcompat.app.AlertDialog;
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

import com.zalvono.dsvideo.BasicFragment;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.DialogHelper;
import com.zalvono.dsvideo.utils.PermissionUtil;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.lib.downloadmanager.providers.SynoDownloadContentProvider;
import com.zalvono.sylib.util.FileUtils;
import com.zalvono.sylib.util.IOUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

public class DownloadVideoInfoFragment extends BasicFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Request code passed to the permission request and matched again in
     * onRequestPermissionsResult to start playback.
     */
    public static final int REQUEST_OFFLINE_READ_EXTERNAL_PERMISSION = 11;
    private static final String TAG = DownloadVideoInfoFragment.class.getSimpleName();
    /**
     * Same id is used by initLoader, destroyLoader and onCreateLoader, so all three must agree on
     * it.
     */
    private static final int LOADER_ID =  2;
    /**
     * Dialog id handed to DialogHelper when the read permission is refused.
     */
    private static final int DIALOG_ID_NO_PERMISSION  = 0;
    /**
     * True while the cast text is collapsed to one ellipsized line, matching the state setupView
     * starts it in; each click on the cast view flips it.
     */
    boolean mIsCastTruncate = true;

    /**
     * Set in onAttach and cleared in onDetach, so it is only usable while the fragment is
     * attached.
     */
    private Callbacks mCallbacks;

    private TextView mTagline;
    private TextView mGenre;
    private TextView mDate;
    private TextView mDirectorTitle;
    private TextView mDirector;
    private TextView mWriterTitle;
    private TextView mWriter;
    private TextView mCastTitle;
    private TextView mCast;
    private TextView mSummaryTitle;
    private TextView mSummary;
    private ImageView mPoster;
    private TextView mPercent;
    private RelativeLayout mProgressLayout;
    private ProgressBar mProgress;
    private TextView mSize;
    private TextView mDownloadStatus;

    private View mReferenceLayout;
    private TextView mReferenceTitle;
    private TextView mImdbRef;
    private TextView mAtMovieRef;

    /**
     * Filled by setFragmentData from the row's videoId column and used unquoted in the subtitle
     * where clause.
     */
    private String mVideoId;
    /**
     * Built as downloadPath + "/" + filename, e.g. "/storage/Video" and "a.mp4" give
     * "/storage/Video/a.mp4"; the play button and permission result both open this path.
     */
    private String mFilePath;
    private String mFileName;
    private String mDownloadPath;
    /**
     * Key of the download row; every query, update and delete here selects on fileUrl = this
     * value.
     */
    private String mDownloadFileUrl;
    /**
     * Compared case-insensitively with waiting, downloading, paused, failed and completed; it
     * stays null until a row is read, and the loader overwrites it on each refresh.
     */
    private String mStatus;
    private Common.VideoType mVideoType;
    private View mPlay;

    public DownloadVideoInfoFragment() {
        // Required empty public constructor
    }

    /**
     * The bundle is expected to carry the "download_file_url" and "type" keys that onCreate reads.
     */
    public static DownloadVideoInfoFragment newInstance(Bundle bundles) {
        DownloadVideoInfoFragment fragment = new DownloadVideoInfoFragment();
        fragment.setArguments(bundles);
        return  fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement Callbacks, otherwise attaching fails at once with
        // IllegalStateException instead of failing later on play.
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
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("download_file_url")) {
                mDownloadFileUrl = bundle.getString("download_file_url");
            }
            if (bundle.containsKey("type")) {
                // The type string is upper-cased with an English locale to match enum constant
                // names, e.g. "subtitle" becomes SUBTITLE; a value with no matching constant makes
                // valueOf throw IllegalArgumentException.
                mVideoType = Common.VideoType.valueOf(bundle.getString("type").toUpperCase(Locale.ENGLISH));
            }
        }
        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        getLoaderManager().getLoader(LOADER_ID);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download_video_info, container, false);
        setupView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starting the loader on each resume makes the status and progress fresh every time the
        // screen comes back to the foreground.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onPause() {
        // The loader is destroyed on pause, so no cursor updates touch the views while the
        // fragment is not in the foreground; onResume creates it again.
        getLoaderManager().destroyLoader(LOADER_ID);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Before any row has been read there is no menu; the invalidate in onLoadFinished rebuilds
        // it once mStatus is known.
        if(TextUtils.isEmpty(mStatus)) {
            return;
        }
        // Completed gets the completed menu, waiting and downloading share one menu, paused and
        // failed share another; any other status leaves the menu empty.
        if (mStatus.equalsIgnoreCase("completed")) {
            inflater.inflate(R.menu.download_completed, menu);
        } else if (mStatus.equalsIgnoreCase("waiting") || mStatus.equalsIgnoreCase("downloading")) {
            inflater.inflate(R.menu.download_downloading, menu);
        } else if (mStatus.equalsIgnoreCase("paused") || mStatus.equalsIgnoreCase("failed")) {
            inflater.inflate(R.menu.download_paused, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // One ContentValues serves both the resume and the pause branch; only the status column is
        // written.
        ContentValues values = new ContentValues();
        switch (item.getItemId()) {
            case R.id.resume:

                // The status is checked again because the menu may be older than the latest loader
                // result; resume writes waiting only from paused or failed, and the item is
                // consumed either way.
                if (mStatus.equalsIgnoreCase("paused") || mStatus.equalsIgnoreCase("failed")) {
                    //start download
                    values.put("status", "waiting");
                    getBasicActivity().getContentResolver().update(DownloadContentProvider.FILES_DOWNLOAD_URI, values, "fileUrl = ?", new String[]{mDownloadFileUrl});
                }
                return true;
            case R.id.pause:
                // Pause only moves a waiting or downloading row to paused; other states are left
                // as they are.
                if (mStatus.equalsIgnoreCase("waiting") || mStatus.equalsIgnoreCase("downloading")) {
                    values.put("status", "paused");
                    getBasicActivity().getContentResolver().update(DownloadContentProvider.FILES_DOWNLOAD_URI, values, "fileUrl = ?", new String[]{mDownloadFileUrl});
                }
                return true;

            case R.id.delete:
                AlertDialog.Builder deleteSelectedDialog = new AlertDialog.Builder(getBasicActivity())
                        .setTitle(mFileName)
                        .setMessage(R.string.str_delete_selected_confirm)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //rm all folders included in the video
                                FileUtils.rmDir(getBasicActivity(), new File(mDownloadPath), true);
                                // The video's own row is removed by fileUrl; the subtitle rows are
                                // separate rows with videoType SUBTITLE, so they are removed next
                                // by removeSubtitles.
                                getBasicActivity().getContentResolver().delete(DownloadContentProvider.FILES_DOWNLOAD_URI, "fileUrl = ?", new String[]{mDownloadFileUrl});

                                //delete subtitles
                                removeSubtitles();
                                // Removes the download-manager row for this video only.
                                getBasicActivity().getContentResolver().delete(SynoDownloadContentProvider.DOWNLOAD_URI, "url = ?", new String[]{mDownloadFileUrl});
                                // The row backing this screen is gone at this point, so the host
                                // activity is closed rather than left showing stale data.
                                getBasicActivity().finish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null);
                deleteSelectedDialog.show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Deletes the subtitle files and rows that belong to the current video, matching them by video
     * id, server address and a file name prefix.
     */
    private void removeSubtitles() {
        // The base name drops only the last extension, e.g. "Movie.part1.mkv" gives "Movie.part1",
        // so "Movie.part1.en.srt" still matches the prefix; a name without a dot is used whole.
        int dotIndex = mFileName.lastIndexOf('.');
        String baseName;

        if (dotIndex >= 0) {
            baseName = mFileName.substring(0, dotIndex);
        } else {
            baseName = mFileName;
        }

        // Subtitle rows must share mVideoId, have the address from ConnectionManager.getRealIp
        // inside their fileUrl, and have a filename starting with the base name; sqlEscapeString
        // quotes the name and type values.
        String whereClause = "videoId = " + mVideoId + " and fileUrl like '%" + ConnectionManager.getRealIp()  + "%' and filename like " + DatabaseUtils.sqlEscapeString(baseName + "%") + " and videoType = " + DatabaseUtils.sqlEscapeString(Common.VideoType.SUBTITLE.toString());
        // The files are deleted first because deleteSubtitlesFiles finds their names by querying
        // the same rows that the next line deletes.
        deleteSubtitlesFiles(whereClause);
        getBasicActivity().getContentResolver().delete(DownloadContentProvider.FILES_DOWNLOAD_URI, whereClause, null);
    }

    /**
     * Deletes each matching subtitle file from the subtitles directory in Common, then removes
     * that directory if nothing is left in it.
     */
    private void deleteSubtitlesFiles(String whereClause) {
        // Only the filename column is needed, since each file sits directly in the subtitles
        // directory.
        Cursor c = getBasicActivity().getContentResolver().query(DownloadContentProvider.FILES_DOWNLOAD_URI,  new String[]{"filename"}, whereClause, null, null);

        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String name = c.getString(0);
                    FileUtils.deleteFile(getBasicActivity(), new File(Common.MXPLAYER_DEFAULT_SUBTITLES_URI + "/" + name));
                }
            } finally {
                IOUtils.closeSilently(c);
            }
        }

        IOUtils.closeSilently(c);

        File dir = new File(Common.MXPLAYER_DEFAULT_SUBTITLES_URI);
        // The directory is removed only when it is empty, so subtitles belonging to other videos
        // are kept.
        if (dir.isDirectory() && dir.list().length == 0) {
            FileUtils.rmDir(getBasicActivity(), dir, true);
        }
    }

    /**
     * Binds the views, sets the labels, layout and click handlers, then fills the fields and views
     * from the database through setFragmentData.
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
        mProgressLayout = (RelativeLayout) view.findViewById(R.id.download_progress);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        mSize = (TextView) view.findViewById(R.id.size);
        mPercent = (TextView) view.findViewById(R.id.percent);
        mDownloadStatus = (TextView) view.findViewById(R.id.download_status);

        mReferenceLayout = view.findViewById(R.id.reference_layout);
        mReferenceTitle = (TextView) view.findViewById(R.id.reference_title);
        mImdbRef = (TextView) view.findViewById(R.id.reference_imdb);
        mAtMovieRef = (TextView) view.findViewById(R.id.reference_atmovie);

        // Each section label gets a " : " suffix, e.g. a title_director string of "Director" shows
        // as "Director : ".
        mDirectorTitle.setText(getString(R.string.title_director).concat(" : "));
        mWriterTitle.setText(getString(R.string.title_writer).concat(" : "));
        mCastTitle.setText(getString(R.string.title_actor).concat(" : "));
        mSummaryTitle.setText(getString(R.string.title_summary).concat(" : "));
        mReferenceTitle.setText(getString(R.string.reference).concat(" : "));

        if(mAtMovieRef.getText().equals("movies")){
            mAtMovieRef.setText("@movies");
        }

        // underline at ref
        mImdbRef.setPaintFlags(mImdbRef.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mAtMovieRef.setPaintFlags(mAtMovieRef.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The poster size depends on mVideoType; the progress strip and status text get the same
        // width and bottom gravity so they sit along the poster's lower edge.
        Common.Size infoImageSize = Common.getInfoImageSize(mVideoType);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(infoImageSize.getWidth(), infoImageSize.getHeight());
        params.gravity = Gravity.CENTER;
        mPoster.setLayoutParams(params);

        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(params.width, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.BOTTOM;
        mProgressLayout.setLayoutParams(progressParams);
        mDownloadStatus.setLayoutParams(progressParams);

        // The cast list starts collapsed to one line; the click handler below switches between
        // this and unlimited lines.
        mCast.setMaxLines(1);
        mCast.setEllipsize(TextUtils.TruncateAt.END);
        mCast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIsCastTruncate) {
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
                // Clicks are ignored unless mFilePath names an existing regular file; playback
                // itself only starts once the permission result arrives.
                if (!TextUtils.isEmpty(mFilePath)){
                    File file = new File(mFilePath);
                    if (file.exists() && file.isFile()){
                        readVideoPermissionCheck(REQUEST_OFFLINE_READ_EXTERNAL_PERMISSION);
                    }

                }
            }
        });

        setFragmentData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so the fields filled from the
        // row survive a rotation.
        setRetainInstance(true);
    }

    /**
     * Runs a query on the calling thread and returns quietly when there is no activity or no
     * cursor; if several rows match, the values from the last one are the ones kept.
     */
    private void setFragmentData() {
        if (getBasicActivity() == null) {
            return;
        }
        Cursor c = getBasicActivity().getContentResolver().query(DownloadContentProvider.FILES_DOWNLOAD_URI, null, "fileUrl = ?", new String[]{mDownloadFileUrl}, null);
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            String videoId = c.getString(c.getColumnIndex("videoId"));
            String title = c.getString(c.getColumnIndex("title"));
            String tagline = c.getString(c.getColumnIndex("tagline"));
            String genre = c.getString(c.getColumnIndex("genre"));
            String date = c.getString(c.getColumnIndex("date"));
            String director = c.getString(c.getColumnIndex("director"));
            String writer = c.getString(c.getColumnIndex("writer"));
            String cast = c.getString(c.getColumnIndex("cast"));
            String summary = c.getString(c.getColumnIndex("summary"));
            String fileName = c.getString(c.getColumnIndex("filename"));
            String downloadPath = c.getString(c.getColumnIndex("downloadPath"));
            String status = c.getString(c.getColumnIndex("status"));
            mVideoId = videoId;
            mStatus = status;
            mFileName = fileName;
            mDownloadPath = downloadPath;
            mFilePath = downloadPath + "/" + fileName;
            byte[] poster = c.getBlob(c.getColumnIndex("poster"));

            setTitle(title);
            // Empty fields hide their views (and labels) but the text is still set, so a hidden
            // view just holds an empty value.
            if (TextUtils.isEmpty(tagline)) {
                mTagline.setVisibility(View.GONE);
            }
            mTagline.setText(tagline);

            if (TextUtils.isEmpty(genre)) {
                mGenre.setVisibility(View.GONE);
            }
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

            // The play button shows only for a completed download; otherwise it stays hidden while
            // keeping its layout space.
            if(status.equalsIgnoreCase("completed")){
                mPlay.setVisibility(View.VISIBLE);
            }else{
                mPlay.setVisibility(View.INVISIBLE);
            }

            if (poster != null) {
                // The poster is stored as an encoded image blob and decoded at full size; a
                // missing blob shows a plain black drawable instead.
                Bitmap posterBitmap = BitmapFactory.decodeByteArray(poster, 0, poster.length);
                mPoster.setImageBitmap(posterBitmap);
            } else {
                mPoster.setImageDrawable(new ColorDrawable(Color.BLACK));
            }
        }
        if (!c.isClosed()) {
            c.close();
        }
    }
    private void onPlayPressed(File file){
        // Hands playback to the hosting activity through the Callbacks it had to implement in
        // onAttach.
        mCallbacks.onPlayPressed(file);
    }
    private void readVideoPermissionCheck(int permission){
        // PermissionUtil makes the request with the given code; the outcome is handled in
        // onRequestPermissionsResult.
        PermissionUtil.requestPermission(this, "android.permission.READ_EXTERNAL_STORAGE", permission);
    }
    @Override
    public void onRequestPermissionsResult(int permission, @NonNull String[] requestPermissions, @NonNull int[] grantResults) {
        // Playback starts only when every requested permission is granted and the code matches;
        // any refusal shows the no-permission dialog instead.
        if (PermissionUtil.areAllGranted(grantResults)) {
            //权限请求成功
            switch (permission){
                case REQUEST_OFFLINE_READ_EXTERNAL_PERMISSION:
                    onPlayPressed(new File(mFilePath));
                    break;
            }
        }else{
            //权限请求失败
            DialogHelper.showNoReadPermissionDialog(getActivity(), DIALOG_ID_NO_PERMISSION);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only LOADER_ID gets a loader, using the same fileUrl selection as setFragmentData; any
        // other id returns null.
        switch (id) {
            case LOADER_ID:
                return new CursorLoader(getActivity(), DownloadContentProvider.FILES_DOWNLOAD_URI, null, "fileUrl = ?", new String[]{mDownloadFileUrl}, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {

            // Every row refreshes mStatus, which the options menu and the pause and resume checks
            // read afterwards.
            mStatus = cursor.getString(cursor.getColumnIndex("status"));
            String downloadSize = cursor.getString(cursor.getColumnIndex("downloadSize"));
            String fileSize = cursor.getString(cursor.getColumnIndex("fileSize"));

            // Progress is a percentage stored as a double, e.g. 42.7 sets the bar to 42 by the int
            // cast, while DecimalFormat("#") rounds the label to "43%".
            double percent = cursor.getDouble(cursor.getColumnIndex("progress"));
            int errorCode = cursor.getInt(cursor.getColumnIndex("errorCode"));
            if(mStatus.equalsIgnoreCase("completed")){
                mPlay.setVisibility(View.VISIBLE);
            }else{
                // Unlike setFragmentData, a non-completed status here removes the play button from
                // the layout.
                mPlay.setVisibility(View.GONE);
            }
            if (mStatus.equalsIgnoreCase("downloading")) {
                mProgressLayout.setVisibility(View.VISIBLE);
                mProgressLayout.setBackgroundResource(R.color.transparent_75);
                mProgress.setProgress((int) percent);
                DecimalFormat myFormatter = new DecimalFormat("#");
                mPercent.setText(myFormatter.format(percent) + "%");
                // Sizes are stored as text and parsed as byte counts before formatting; a
                // non-numeric value makes Long.parseLong throw NumberFormatException.
                String downloadSizeStr = Utils.convertByteToDisplaySize(Long.parseLong(downloadSize));
                String totalFileSizeStr = Utils.convertByteToDisplaySize(Long.parseLong(fileSize));
                mSize.setText(downloadSizeStr + "/" + totalFileSizeStr);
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
                String preStatus = getString(R.string.download_error);
                // The failure text joins two strings, e.g. error code 407 shows the download_error
                // text, then ": ", then the no_space text.
                String postStatus = getString(getStatusMessageResId(errorCode));
                mDownloadStatus.setText(preStatus + ": " + postStatus);
            } else {
                mDownloadStatus.setVisibility(View.GONE);
            }
            // Rebuilding the menu after each row lets onCreateOptionsMenu pick the menu for the
            // status just read.
            ActivityCompat.invalidateOptionsMenu(getBasicActivity());
        }
    }

    /**
     * Maps a stored error code to a string resource: 0 gives the finished text, 401, 402, 405 and
     * 408 share the connection error, and any unlisted code, e.g. 500, falls back to error_unknow.
     */
    private int getStatusMessageResId(int statusCode) {
        int retval = 0;
        switch (statusCode) {
            case 0:
                retval = R.string.download_task_finished;
                break;
            case 403:
                retval = R.string.error_timeout;
                break;
            case 401:
            case 402:
            case 405:
            case 408:
                retval = R.string.error_connection;
                break;
            case 404:
                retval = R.string.error_no_permission;
                break;
            case 406:
                retval = R.string.error_file_exist;
                break;
            case 407:
                retval = R.string.no_space;
                break;
            default:
                retval = R.string.error_unknow;
        }
        return retval;
    }

    /**
     * No cursor is kept in a field, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Contract the host activity must implement; it receives the local file to play once the read
     * permission is granted.
     */
    public interface Callbacks{
        void onPlayPressed(File file);
    }
}
