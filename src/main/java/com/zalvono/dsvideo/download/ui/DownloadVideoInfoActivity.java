/*
 * Hosts DownloadVideoInfoFragment with the launching intent's extras and keeps the
 * "download_file_url" extra, which identifies the downloaded file's database row. When the
 * fragment reports Play, the row's lastPlayPosition decides whether to start from the beginning or
 * ask to resume, and then an external video player is launched. Player packages are tried in a
 * fixed order, then any app that can view video, and an error dialog closes the activity if none
 * is found. Results sent back with request code 0 store the returned position in the row, so the
 * next Play can offer to resume.
 */
package com.zalvono.dsvideo.download.ui;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ToolbarActivity;
import com.zalvono.dsvideo.download.DownloadContentProvider;
import com.zalvono.dsvideo.utils.SynologyLog;
import com.zalvono.sylibx.synofile.SynoFile;

public class DownloadVideoInfoActivity extends ToolbarActivity implements DownloadVideoInfoFragment.Callbacks {

    /**
     * Used as the fileUrl key both for reading the saved position and for writing it back. It
     * stays null if the extra is absent.
     */
    private String mDownloadFileUrl;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();

        // With no intent or no extras the activity keeps its toolbar but shows no fragment.
        if (intent == null) return;

        Bundle args = intent.getExtras();

        if (args == null) return;

        if (args.containsKey("download_file_url")) {
            mDownloadFileUrl = args.getString("download_file_url");
        }

        // All extras are passed to the fragment unchanged.
        final DownloadVideoInfoFragment mFragment = DownloadVideoInfoFragment.newInstance(args);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, mFragment)
                .commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up button behaves like back.
            case android.R.id.home:
                onBackPressed();
            default: //do nothing
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPlayPressed(final SynoFile file) {
        // Reads every column of the rows whose fileUrl matches, and each matching row is handled
        // by the loop below.
        Cursor cursor = getContentResolver().query(
                DownloadContentProvider.FILES_DOWNLOAD_URI,
                null,
                "fileUrl = ?",
                new String[]{mDownloadFileUrl},
                null);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            final String position = cursor.getString(cursor.getColumnIndex("lastPlayPosition"));
            // An empty or "0" position means nothing was saved, so playback starts at 1. Any other
            // value is parsed as an int if the user chooses Yes, while No also starts at 1.
            if (TextUtils.isEmpty(position) || position.equalsIgnoreCase("0")) {
                playVideo(file, 1);
            } else {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.alert_auto_resume_play)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int which) {
                                        playVideo(file, Integer.parseInt(position));
                                    }
                                })
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int which) {
                                        playVideo(file, 1);
                                    }
                                }).show();
            }
        }
        // The cursor is closed only after every row has been handled.
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    private void playVideo(final SynoFile file, final int position) {
        SynologyLog.d(" playVideo file = " + Uri.fromFile(file));
        try {
            // Any exception from getting the URI or launching an activity is caught below, where
            // its text is shown in a dialog that finishes the activity.
            Uri videoUri = file.getUri(true);
            grantUriPermission(this.getPackageName(), videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            SynologyLog.d(" videoUri = " + videoUri);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(videoUri, "video/*");
            // "position" tells the player where to start, and "return_result" asks it to send a
            // result back to onActivityResult.
            intent.putExtra("position", position);

            intent.putExtra("return_result", true);

            // This flag passes read access for videoUri on to whichever app receives the intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The first two player packages are launched with an explicit activity and request
            // code 0. A third package, and then any matching app (package set to null), use
            // request code 1. Only code 0 results are saved in onActivityResult.
            intent.setPackage("com.mxtech.videoplayer.pro");

            // Support version free and pro
            if (Common.isIntentAvailable(intent)) {
                intent.setClassName("com.mxtech.videoplayer.pro",
                        "com.mxtech.videoplayer.ActivityScreen");
                startActivityForResult(intent, 0);
            }
            else {
                intent.setPackage("com.mxtech.videoplayer.ad");
                if (Common.isIntentAvailable(intent)) {
                    intent.setClassName("com.mxtech.videoplayer.ad","com.mxtech.videoplayer.ad.ActivityScreen");
                    startActivityForResult(intent, 0);
                }
                else {
                    intent.setPackage("com.inisoft.mediaplayer.a");
                    if (Common.isIntentAvailable(intent)) {
                        startActivityForResult(intent, 1);
                    }
                    else {
                        intent.setPackage(null);
                        if (Common.isIntentAvailable(intent))
                            startActivityForResult(intent, 1);
                        else
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.error_thirdparty_player)
                                    .setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        final DialogInterface dialog, final int which) {
                                                    DownloadVideoInfoActivity.this.finish();
                                                }
                                            }).show();
                    }
                }
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            SynologyLog.d(e.toString());
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(e.toString())
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int which) {
                                    DownloadVideoInfoActivity.this.finish();
                                }
                            }).show();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A player that returns no data leaves the saved position unchanged.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 0:
                // If the player returns data without "position", 0 is stored as "0", which
                // onPlayPressed later treats as no saved position.
                int position = 0;
                if (data.hasExtra("position")) {
                    position = data.getIntExtra("position", 0);
                }
                ContentValues values = new ContentValues();
                values.put("lastPlayPosition", Integer.toString(position));
                // Writes the position to every row whose fileUrl matches, which are the same rows
                // that onPlayPressed read.
                getContentResolver().update(
                        DownloadContentProvider.FILES_DOWNLOAD_URI,
                        values,
                        "fileUrl = ?",
                        new String[]{mDownloadFileUrl});
                break;
            default:
                break;
        }
    }
}
