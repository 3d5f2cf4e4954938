/*
 * Binds download rows from a cursor to list items showing a thumbnail, title, date, progress, a
 * status line and, for finished downloads, a video-type label. newView inflates each item once and
 * keeps its child views in a ViewHolder set as the tag; bindView reads that holder back and has
 * applyViewForDownload fill it from the row the cursor points at. Unlike the grid cells, item
 * sizes come entirely from the layout.
 */
package com.zalvono.dsvideo.download;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.utils.Utils;

import java.text.DecimalFormat;
import java.util.Locale;

public class DownloadListCursorAdapter extends DownloadCursorAdapter {

    public DownloadListCursorAdapter(Context context, Cursor c, int flags, boolean isLogin) {
        super(context, c, flags, isLogin);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.download_list_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.poster = (ImageView)view.findViewById(R.id.thumbnail);
        holder.fileName = (TextView)view.findViewById(R.id.title);
        holder.year = (TextView)view.findViewById(R.id.year);
        holder.shortcut = (ImageView)view.findViewById(R.id.shortcut);
        holder.posterOuter = view.findViewById(R.id.thumbnail_outer);
        holder.progressLayout = (RelativeLayout)view.findViewById(R.id.download_progress);
        holder.progress = (ProgressBar)view.findViewById(R.id.progress);
        holder.size = (TextView)view.findViewById(R.id.size);
        holder.percent = (TextView)view.findViewById(R.id.percent);
        holder.status = (TextView)view.findViewById(R.id.download_status);
        holder.videoType = (TextView)view.findViewById(R.id.video_type);
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();
        applyViewForDownload(cursor, holder);
    }

    private void applyViewForDownload(final Cursor cursor, ViewHolder holder) {
        // Captured before the cursor moves on to other rows, so the shortcut's popup menu is built
        // for this row's position.
        final int itemPosition = cursor.getPosition();
        String videoType = cursor.getString(cursor.getColumnIndex("videoType"));
        String fileName = cursor.getString(cursor.getColumnIndex("filename"));
        String date = cursor.getString(cursor.getColumnIndex("date"));
        byte[] poster = cursor.getBlob(cursor.getColumnIndex("poster"));
        String downloadSize = cursor.getString(cursor.getColumnIndex("downloadSize"));
        String fileSize = cursor.getString(cursor.getColumnIndex("fileSize"));
        double progress = cursor.getDouble(cursor.getColumnIndex("progress"));
        String status = cursor.getString(cursor.getColumnIndex("status"));
        int errorCode = cursor.getInt(cursor.getColumnIndex("errorCode"));
        // Upper-casing with a fixed English locale keeps the mapping independent of the device
        // language; a value of "tvshow_episode" becomes TVSHOW_EPISODE. A name with no matching
        // constant throws IllegalArgumentException.
        Common.VideoType playType = Common.VideoType.valueOf(videoType.toUpperCase(Locale.ENGLISH));
        holder.fileName.setText(fileName);
        holder.year.setText(date);

        holder.shortcut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getPopupMenu(cursor, itemPosition, v).show();
            }
        });

        if (poster != null) {
            Bitmap bm = BitmapFactory.decodeByteArray(poster, 0, poster.length);
            holder.poster.setImageBitmap(bm);
        } else {
            Drawable drawable = new ColorDrawable(Color.BLACK);
            holder.poster.setImageDrawable(drawable);
        }

        // Same visibility rules as the grid cells: progress only while downloading, status text
        // only for waiting, paused or failed rows.
        if (status.equalsIgnoreCase("downloading") ) {
            holder.progressLayout.setVisibility(View.VISIBLE);
        } else {
            holder.progressLayout.setVisibility(View.GONE);
        }

        if (status.equalsIgnoreCase("downloading") == true ||
                status.equalsIgnoreCase("completed") == true) {
            holder.status.setVisibility(View.GONE);
        } else {
            if (status.equalsIgnoreCase("waiting") == true) {
                holder.status.setText(R.string.download_waiting);
            } else if (status.equalsIgnoreCase("paused") == true) {
                holder.status.setText(R.string.download_paused);
            } else if (status.equalsIgnoreCase("failed") == true) {
                String errorString = mContext.getString(R.string.download_error);
                String messageString = mContext.getString(getStatusMessageResId(errorCode));
                holder.status.setText(errorString + ": " + messageString);
            }
            holder.status.setVisibility(View.VISIBLE);
        }

        // Only completed rows show the type label. TVSHOW and TVSHOW_EPISODE share the TV show
        // label, and any type not listed keeps the movie label set before the switch.
        if (status.equalsIgnoreCase("completed")) {
            int videoTypeResId = R.string.tab_movie;
            switch (playType) {
                case HOME_VIDEO:
                    videoTypeResId = R.string.tab_home_video;
                    break;
                case TVSHOW:
                case TVSHOW_EPISODE:
                    videoTypeResId = R.string.tab_tvshow;
                    break;
                case TV_RECORD:
                    videoTypeResId = R.string.tab_tv_recorder;
                    break;
                default:
                    break;
            }
            holder.videoType.setText(videoTypeResId);

            holder.videoType.setVisibility(View.VISIBLE);
        } else {
            holder.videoType.setVisibility(View.GONE);
        }

        // On seven-inch screens held in portrait the percentage is hidden, leaving the bar and
        // size text to show progress.
        if (mContext.getResources().getBoolean(R.bool.seven_inch_screen) &&
                mContext.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            holder.percent.setVisibility(View.GONE);
        } else {
            holder.percent.setVisibility(View.VISIBLE);
        }

        // Truncated for the bar but rounded for the label, so 99.6 fills the bar to 99 and reads
        // 100%.
        holder.progress.setProgress((int)progress);

        DecimalFormat df = new DecimalFormat("#");
        holder.percent.setText(df.format(progress) + "%");

        // Both sizes are parsed as longs, so a non-numeric string throws NumberFormatException;
        // with either one null the size text keeps its previous value.
        if (downloadSize != null && fileSize != null) {

            holder.size.setText(Utils.convertByteToDisplaySize(Long.parseLong(downloadSize)) + "/" +
                    Utils.convertByteToDisplaySize(Long.parseLong(fileSize)));
        }
    }

    /**
     * One item's child views; videoType is the label shown only for completed rows.
     */
    public static class ViewHolder {
        public TextView fileName;
        public TextView year;
        public View posterOuter;
        public ImageView poster;
        public ImageView shortcut;

        public RelativeLayout progressLayout;
        public ProgressBar progress;
        public TextView size;
        public TextView percent;
        public TextView status;
        public TextView videoType;
    }
}
