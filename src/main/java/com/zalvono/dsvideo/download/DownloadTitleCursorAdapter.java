/*
 * Binds rows of the download list from a cursor. newView inflates each row once and caches its
 * subviews in a ViewHolder. bindView reads the videoType, filename, downloadSize, fileSize,
 * progress, status and errorCode columns and sets the icon, name, progress bar, percent, sizes and
 * status text. The shortcut button opens the popup from getQuickAction with the cursor and the
 * row's position.
 */
package com.zalvono.dsvideo.download;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvono.dsvideo.MainFragmentPagerActivity.VideoType;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.utils.Utils;

import java.text.DecimalFormat;
import java.util.Locale;

public class DownloadTitleCursorAdapter extends DownloadCursorAdapter {

    public DownloadTitleCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.download_title_item, parent, false);
        ViewHolder holder = new ViewHolder();

        holder.icon = (ImageView) v.findViewById(R.id.icon);
        holder.fileName = (TextView) v.findViewById(R.id.filename);
        holder.shortcut = (ImageView) v.findViewById(R.id.shortcut);
        holder.progressLayout = (RelativeLayout) v.findViewById(R.id.download_progress);
        holder.progress = (ProgressBar) v.findViewById(R.id.progress);
        holder.size = (TextView) v.findViewById(R.id.size);
        holder.percent = (TextView) v.findViewById(R.id.percent);
        holder.status = (TextView) v.findViewById(R.id.download_status);

        // Keeps long file names to one line so rows stay the same height.
        holder.fileName.setMaxLines(1);

        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        // The position is captured now because the shared cursor moves as other rows bind; the
        // click listener hands it to getQuickAction with the cursor.
        final int itemPosition = cursor.getPosition();
        String videoTypeString = cursor.getString(cursor.getColumnIndex("videoType"));
        String fileName = cursor.getString(cursor.getColumnIndex("filename"));
        String downloadSize = cursor.getString(cursor.getColumnIndex("downloadSize"));
        String fileSize = cursor.getString(cursor.getColumnIndex("fileSize"));
        double downloadProgress = cursor.getDouble(cursor.getColumnIndex("progress"));
        String status = cursor.getString(cursor.getColumnIndex("status"));
        int errorCode = cursor.getInt(cursor.getColumnIndex("errorCode"));

        ViewHolder holder = (ViewHolder) view.getTag();

        // Uppercasing in the English locale maps a stored value such as "tv_record" to TV_RECORD
        // whatever the device locale is; valueOf throws when no constant matches.
        VideoType type = VideoType.valueOf(videoTypeString.toUpperCase(Locale.ENGLISH));

        switch (type) {
        case MOVIE:
            holder.icon.setImageResource(R.drawable.icon_movie);
            break;
        case TV_RECORD:
            holder.icon.setImageResource(R.drawable.icon_recording);
            break;
        case HOME_VIDEO:
            holder.icon.setImageResource(R.drawable.icon_homevideo);
            break;
        case TVSHOW:
        // Episodes share the TV show icon.
        case TVSHOW_EPISODE:
            holder.icon.setImageResource(R.drawable.icon_tvshow);
            break;
        default:
            holder.icon.setImageResource(R.drawable.icon_movie);
            break;
        }

        holder.fileName.setText(fileName);
        holder.shortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getQuickAction(cursor, itemPosition).show(v);
            }
        });

        // The progress bar, size and percent group is shown only while the status is
        // "downloading"; status matching ignores case.
        if (status.equalsIgnoreCase("downloading")) { // Downloading
            holder.progressLayout.setVisibility(View.VISIBLE);
        } else {
            holder.progressLayout.setVisibility(View.GONE);
        }

        // No status line is shown for downloading or completed items. A failed item shows the
        // error label and the message for its errorCode, joined by ": ".
        if (status.equalsIgnoreCase("downloading") || status.equalsIgnoreCase("completed")) {
            holder.status.setVisibility(View.GONE);
        } else if (status.equalsIgnoreCase("waiting")) {
            holder.status.setText(R.string.download_waiting);
            holder.status.setVisibility(View.VISIBLE);

        } else if (status.equalsIgnoreCase("paused")) {
            holder.status.setText(R.string.download_paused);
            holder.status.setVisibility(View.VISIBLE);
        } else if (status.equalsIgnoreCase("failed")) {
            String error = mContext.getString(R.string.download_error);
            String message = mContext.getString(getStatusMessageResId(errorCode));
            holder.status.setText(error + ": " + message);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.VISIBLE);
        }

        // The bar truncates and the text rounds: 42.7 sets the bar to 42, while DecimalFormat("#")
        // with its default HALF_EVEN mode prints "43%".
        holder.progress.setProgress((int) downloadProgress);
        DecimalFormat df = new DecimalFormat("#");
        holder.percent.setText(df.format(downloadProgress) + "%");

        // Both sizes are stored as byte-count strings and shown as "downloaded/total";
        // Long.parseLong throws NumberFormatException on a null or non-numeric value.
        holder.size.setText(Utils.convertByteToDisplaySize(Long.parseLong(downloadSize)) + "/"
                + Utils.convertByteToDisplaySize(Long.parseLong(fileSize)));
    }

    /**
     * Row view cache stored in the view tag by newView and read back in bindView.
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView fileName;
        public ImageView shortcut;
        public RelativeLayout progressLayout;
        public ProgressBar progress;
        public TextView size;
        public TextView percent;
        public TextView status;
    }
}
