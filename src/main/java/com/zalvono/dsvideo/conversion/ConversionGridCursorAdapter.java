/*
 * Grid adapter for offline conversion tasks. newView inflates a grid item and caches its subviews
 * in a ViewHolder stored as the view's tag. bindView sizes the poster frame and calls
 * applyViewForConvert, which fills in the status text and colour, the progress and percentage, the
 * file name, the info layout's position rules and the poster image. It also wires the row's
 * shortcut button to the inherited popup menu of stop, restart and delete actions.
 */
package com.zalvono.dsvideo.conversion;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;

import java.text.DecimalFormat;
import java.util.Locale;

public class ConversionGridCursorAdapter extends ConversionCursorAdapter {

    public ConversionGridCursorAdapter(Context context, Cursor cursor, int flags, boolean isLogin) {
        super(context, cursor, flags, isLogin);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.conversion_grid_item, parent, false);

        // The holder is kept in the view's tag so that bindView on a recycled view can skip the
        // findViewById lookups.
        final ViewHolder mViewHolder = new ViewHolder();
        mViewHolder.fileName = (TextView)view.findViewById(R.id.title);
        mViewHolder.posterOuter = view.findViewById(R.id.poster_outer);
        mViewHolder.infoLayout = view.findViewById(R.id.info_layout);
        mViewHolder.poster = (ImageView) view.findViewById(R.id.poster);
        mViewHolder.shortcut = (ImageView) view.findViewById(R.id.shortcut);

        mViewHolder.progressLayout = (RelativeLayout) view.findViewById(R.id.conversion_progress);

        mViewHolder.progress = (ProgressBar)view.findViewById(R.id.progress);
        mViewHolder.size = (TextView)view.findViewById(R.id.size);
        mViewHolder.percent = (TextView) view.findViewById(R.id.percent);
        mViewHolder.status = (TextView) view.findViewById(R.id.conversion_status);
        view.setTag(mViewHolder);
        return view;
    }

    @Override
    public void bindView(View convertView, Context context, final Cursor cursor) {
        String videoType = cursor.getString(cursor.getColumnIndex("videoType" ));

        ViewHolder mViewHolder = (ViewHolder)convertView.getTag();
        // Clears any click listener left on a recycled view; taps are handled only by the shortcut
        // button.
        convertView.setOnClickListener(null);

        Common.VideoType.valueOf(videoType.toUpperCase(Locale.ENGLISH));
        // The poster frame always uses the height of the DOWNLOAD grid image size, wraps its width
        // and is centred, whatever the row's video type.
        final Common.Size gridImageSize = Common.getGridImageSize(Common.VideoType.DOWNLOAD);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, gridImageSize.getHeight());
        params.gravity = Gravity.CENTER;
        mViewHolder.posterOuter.setLayoutParams(params);

        applyViewForConvert(cursor, mViewHolder);

    }

    private void applyViewForConvert(final Cursor cursor, ViewHolder mViewHolder) {
        // The row position is captured now because the shared cursor will have moved by the time
        // the shortcut is tapped.
        final int itemPosition = cursor.getPosition();
        int errCode = cursor.getInt(cursor.getColumnIndex("errorCode"));
        double progress = cursor.getDouble(cursor.getColumnIndex("convert_task_progress"));
        int remainingTime = cursor.getInt(cursor.getColumnIndex("convert_task_time_left"));
        String fileName = cursor.getString(cursor.getColumnIndex("filename" ));
        String state = cursor.getString(cursor.getColumnIndex("convert_task_state"));
        byte[] poster = cursor.getBlob(cursor.getColumnIndex("poster"));

        // The progress bar area is shown only while the task is in the process state.
        if (state.equalsIgnoreCase("process")) {
            mViewHolder.progressLayout.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.progressLayout.setVisibility(View.GONE);
        }

        // A state outside these five leaves the status text and colour as they were on the
        // recycled view.
        if (state.equalsIgnoreCase("done")) {
            mViewHolder.status.setText(R.string.offline_conversion_state_done);
            mViewHolder.status.setTextColor(mContext.getResources().getColor(R.color.conversion_completed));
        } else if (state.equalsIgnoreCase("process")) {
            String remaining;
            // A negative remaining time is shown as unknown. Otherwise the value is split into
            // minutes and zero-padded seconds without wrapping into hours: 125 gives "2:05", and
            // 3700 gives "61:40".
            if(remainingTime < 0) {
                remaining = mContext.getString(R.string.unknown);
            } else {
                int sec = remainingTime%60;
                int min = remainingTime/60;
                DecimalFormat formatter = new DecimalFormat("00");
                String secStr = formatter.format(sec);
                remaining = min + ":" + secStr;
            }
            mViewHolder.status.setText(mContext.getString(R.string.offline_conversion_time_left, remaining));
            mViewHolder.status.setTextColor(mContext.getResources().getColor(R.color.conversion_process));

        } else if (state.equalsIgnoreCase("wait")) {
            mViewHolder.status.setText(R.string.offline_conversion_state_wait);
            mViewHolder.status.setTextColor(mContext.getResources().getColor(R.color.conversion_wait));
        } else if (state.equalsIgnoreCase("stop")) {
            mViewHolder.status.setText(R.string.offline_conversion_state_stop);
            mViewHolder.status.setTextColor(mContext.getResources().getColor(R.color.conversion_stopped));
        }
        else if (state.equalsIgnoreCase("error")) {
            mViewHolder.status.setText(mContext.getString(R.string.download_error));
            mViewHolder.status.setTextColor(mContext.getResources().getColor(R.color.conversion_failed));
        }
        mViewHolder.status.setVisibility(View.VISIBLE);

        if (state.equalsIgnoreCase("process")) {
            mViewHolder.percent.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.percent.setVisibility(View.GONE);
        }

        // The progress fraction is scaled to 0-100. For example, 0.456 becomes 45.6; the bar gets
        // 45 because the cast truncates, while the label reads "46%" because DecimalFormat rounds.
        // The text is set even when the label is hidden.
        double percent = progress * 100;

        mViewHolder.progress.setProgress((int)percent);
        DecimalFormat formatter = new DecimalFormat("#");
        String percentStr = formatter.format(percent) + "%";
        mViewHolder.percent.setText(percentStr);

        mViewHolder.fileName.setText(fileName);

        // The click passes the cursor and position captured at bind time; getPopupMenu switches to
        // the adapter's current cursor if this one has since been closed.
        mViewHolder.shortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getPopupMenu(cursor, itemPosition, v).show();
            }
        });

        // The LayoutParams persist on recycled views, so each branch clears the opposing rule with
        // 0. The info layout sits above the progress bar when that bar is visible, and otherwise
        // aligns with the poster's bottom edge.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mViewHolder.infoLayout.getLayoutParams();
        if(mViewHolder.progressLayout.getVisibility() != View.GONE) {
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            lp.addRule(RelativeLayout.ABOVE, R.id.conversion_progress);
            mViewHolder.infoLayout.setLayoutParams(lp);
        } else {
            lp.addRule(RelativeLayout.ABOVE, 0);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.poster);
            mViewHolder.infoLayout.setLayoutParams(lp);
        }


        // With no poster blob, the ImageView is cleared.
        if(poster != null) {
            // If the bytes cannot be decoded, decodeByteArray returns null, which also leaves the
            // ImageView empty.
            Bitmap bitmapPoster = BitmapFactory.decodeByteArray(poster, 0, poster.length);
            mViewHolder.poster.setImageBitmap(bitmapPoster);
        } else {
            mViewHolder.poster.setImageDrawable(null);
        }
    }

    /**
     * Holds the subview references found once in newView, so that applyViewForConvert can update
     * them on each bind.
     */
    public static class ViewHolder {
        public TextView fileName;
        public View posterOuter;
        public View infoLayout;
        public ImageView poster;
        public RelativeLayout progressLayout;
        public ProgressBar progress;
        public ImageView shortcut;
        public TextView size;
        public TextView percent;
        public TextView status;
    }

}
