/*
 * Renders each row of a conversion-task cursor as a list item. newView inflates the item layout
 * and stores its child views in a ViewHolder set as the view's tag. bindView reads that holder
 * back and fills it from the current row through applyViewForConvert. The row's state string
 * decides which widgets are visible and what status text and color appear. The stored progress
 * fraction is turned into a bar value and a percent label, and the shortcut icon opens the base
 * class's popup menu for that row.
 */
package com.zalvono.dsvideo.conversion;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvono.dsvideo.R;

import java.text.DecimalFormat;

public class ConversionListCursorAdapter extends ConversionCursorAdapter {
    public static final String TAG = "ConversionListCursorAdapter";

    public ConversionListCursorAdapter(Context context, Cursor c, int flags, boolean shouldReceiveNotification) {
        super(context, c, flags, shouldReceiveNotification);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The view is inflated against parent with attachToRoot false, so it gets the parent's
        // layout params while the list itself attaches it.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.conversion_list_item ,parent, false);

        ViewHolder viewHolder = new ViewHolder();

        viewHolder.poster = (ImageView) view.findViewById(R.id.poster);
        viewHolder.fileName = (TextView) view.findViewById(R.id.title);
        viewHolder.shortcut = (ImageView) view.findViewById(R.id.shortcut);
        viewHolder.progress = (ProgressBar) view.findViewById(R.id.progress);
        viewHolder.percent = (TextView) view.findViewById(R.id.percent);
        viewHolder.status = (TextView) view.findViewById(R.id.conversion_status);
        viewHolder.videoType = (TextView) view.findViewById(R.id.video_type);

        view.setTag(viewHolder);

        return view;
    }

    /**
     * The holder comes from the tag set in newView, so it assumes the view was produced there.
     * Clearing the row's own click listener leaves the shortcut icon as the item's only click
     * target.
     */
    @Override
    public void bindView(final View view, Context context, final Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        applyViewForConvert(cursor, viewHolder);
        view.setOnClickListener(null);
    }

    private void applyViewForConvert(final Cursor cursor, ViewHolder viewHolder) {
        // The position is captured now because the click listener runs later, after the cursor may
        // have moved to other rows.
        final int itemPosition = cursor.getPosition();
        cursor.getInt(cursor.getColumnIndex("errorCode"));
        double progress = cursor.getDouble(cursor.getColumnIndex("convert_task_progress"));
        int timeLeft = cursor.getInt(cursor.getColumnIndex("convert_task_time_left"));
        String state = cursor.getString(cursor.getColumnIndex("convert_task_state"));
        String fileName = cursor.getString(cursor.getColumnIndex("filename"));
        cursor.getString(cursor.getColumnIndex("title"));
        byte[] poster = cursor.getBlob(cursor.getColumnIndex("poster"));
        String type = cursor.getString(cursor.getColumnIndex("videoType"));
        String quality = cursor.getString(cursor.getColumnIndex("convert_task_quality"));

        // For example, type "movie" and quality "480p" give "movie- 480p".
        viewHolder.videoType.setText(type + "- " + quality);

        String percent;
        // The state column must be non-null, since every branch here calls a method on it;
        // comparisons ignore case.
        if (state.equalsIgnoreCase("process")) {
            viewHolder.progress.setVisibility(View.VISIBLE);
        } else {
            viewHolder.progress.setVisibility(View.GONE);
        }

        // A state outside these five leaves the status text and color unchanged.
        if (state.equalsIgnoreCase("done")) {
            viewHolder.status.setText(R.string.offline_conversion_state_done);
            viewHolder.status.setTextColor(mContext.getResources().getColor(R.color.conversion_completed));

        } else if (state.equalsIgnoreCase("process")) {
            String timeLeftText;
            // A negative time left is the marker for an unknown estimate.
            if (timeLeft < 0) {
                timeLeftText = mContext.getString(R.string.unknown);
            } else {
                // Time left is in seconds and shown as minutes:seconds with the minutes uncapped.
                // For example, 125 gives "2:05" and 3700 gives "61:40".
                int seconds = timeLeft % 60;
                timeLeftText = timeLeft / 60 + ":" + new DecimalFormat("00").format(seconds);
            }
            viewHolder.status.setText(mContext.getString(R.string.offline_conversion_time_left, timeLeftText));
            viewHolder.status.setTextColor(mContext.getResources().getColor(R.color.conversion_process));

        } else if (state.equalsIgnoreCase("wait")) {
            viewHolder.status.setText(R.string.offline_conversion_state_wait);
            viewHolder.status.setTextColor(mContext.getResources().getColor(R.color.conversion_wait));

        } else if (state.equalsIgnoreCase("stop")) {
            viewHolder.status.setText(R.string.offline_conversion_state_stop);
            viewHolder.status.setTextColor(mContext.getResources().getColor(R.color.conversion_stopped));
        } else if (state.equalsIgnoreCase("error")) {
            viewHolder.status.setText(mContext.getString(R.string.download_error));
            viewHolder.status.setTextColor(mContext.getResources().getColor(R.color.conversion_failed));
        }
        viewHolder.status.setVisibility(View.VISIBLE);

        // A stopped task keeps its percent label visible, so the point where it halted still
        // shows.
        if (state.equalsIgnoreCase("process") || state.equalsIgnoreCase("stop")) {
            viewHolder.percent.setVisibility(View.VISIBLE);
        } else {
            viewHolder.percent.setVisibility(View.GONE);
        }

        // Progress is stored as a fraction. For example, 0.456 becomes 45.6: the bar gets 45 by
        // truncation, while the "#" format rounds the label to "46%".
        progress = progress * 100;
        viewHolder.progress.setProgress((int) progress);

        percent = new DecimalFormat("#").format(progress) + "%";
        viewHolder.percent.setText(percent);

        viewHolder.fileName.setText(fileName);
        // A new listener is set on each bind and replaces the one left from an earlier row on a
        // recycled view.
        viewHolder.shortcut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getPopupMenu(cursor, itemPosition, v).show();
            }
        });

        // Only rows with a stored poster blob show an image; other rows clear it.
        if (poster != null) {
            // decodeByteArray returns null for bytes it cannot decode, which clears the image just
            // like a missing poster.
            Bitmap bmp = BitmapFactory.decodeByteArray(poster, 0, poster.length);
            viewHolder.poster.setImageBitmap(bmp);
        } else {
            viewHolder.poster.setImageBitmap(null);
        }
    }

    /**
     * Holds the child views looked up once in newView, so bindView avoids calling findViewById on
     * every bind.
     */
    public static class ViewHolder {
        public ImageView poster;
        public TextView fileName;
        public ImageView shortcut;
        public ProgressBar progress;
        public TextView percent;
        public TextView status;
        public TextView videoType;
    }
}
