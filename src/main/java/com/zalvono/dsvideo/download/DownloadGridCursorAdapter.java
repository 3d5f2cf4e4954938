/*
 * Binds download rows from a cursor to grid cells that show a poster with the title, date, a
 * progress strip and a status line laid over it. newView inflates each cell once and keeps its
 * child views in a ViewHolder set as the view's tag. bindView, which runs for every row shown
 * including recycled cells, reads that holder back and sizes the poster and overlays from the grid
 * image size for downloads. applyViewForDownload then fills them from the current cursor row and
 * picks which overlay the title block sits above.
 */
package com.zalvono.dsvideo.download;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.utils.Utils;

import java.text.DecimalFormat;

public class DownloadGridCursorAdapter extends DownloadCursorAdapter {

    public DownloadGridCursorAdapter(Context context, Cursor c, int flags, boolean isLogin) {
        super(context, c, flags, isLogin);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.download_grid_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.fileName = (TextView)view.findViewById(R.id.title);
        holder.year = (TextView)view.findViewById(R.id.year);
        holder.posterOuter = view.findViewById(R.id.poster_outer);
        holder.infoLayout = view.findViewById(R.id.info_layout);
        holder.poster = (ImageView)view.findViewById(R.id.poster);
        holder.shortcut = (ImageView)view.findViewById(R.id.shortcut);
        holder.progressLayout = (RelativeLayout)view.findViewById(R.id.download_progress);
        holder.progress = (ProgressBar)view.findViewById(R.id.progress);
        holder.size = (TextView)view.findViewById(R.id.size);
        holder.percent = (TextView)view.findViewById(R.id.percent);
        holder.status = (TextView)view.findViewById(R.id.download_status);
        // The holder tag is the only link between newView and bindView; bindView casts it back
        // without checks, so every view given to bindView must come from newView.
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String convertTaskState = cursor.getString(cursor
                .getColumnIndex("convert_task_state"));

        ViewHolder holder = (ViewHolder)view.getTag();

        // Every size below comes from this one width and height. The poster gets exactly that
        // size, and the progress strip, status line and info block copy its width in turn, so the
        // overlays line up with the poster edges; with a 200 by 300 size, the frame is 300 tall
        // and centred and each overlay is 200 wide.
        Common.Size size = Common.getGridImageSize(Common.VideoType.DOWNLOAD);
        FrameLayout.LayoutParams frameParams =
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, size.getHeight());
        frameParams.gravity = Gravity.CENTER;

        holder.posterOuter.setLayoutParams(frameParams);

        RelativeLayout.LayoutParams posterParams =
                new RelativeLayout.LayoutParams(size.getWidth(), size.getHeight());

        holder.poster.setLayoutParams(posterParams);

        RelativeLayout.LayoutParams progressParams =
                new RelativeLayout.LayoutParams(posterParams.width, LayoutParams.WRAP_CONTENT);

        // Anchored to the poster's bottom edge so the strip lies over the lower part of the image
        // instead of below it.
        progressParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.poster);
        holder.progressLayout.setLayoutParams(progressParams);

        RelativeLayout.LayoutParams statusParams =
                new RelativeLayout.LayoutParams(progressParams.width, LayoutParams.WRAP_CONTENT);

        statusParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.poster);
        holder.status.setLayoutParams(statusParams);

        // Built fresh with no rules on every bind because applyViewForDownload adds a positioning
        // rule to the info block's params; reusing a recycled cell's params would keep the rule
        // from the row it showed before.
        RelativeLayout.LayoutParams infoLayoutParams =
                new RelativeLayout.LayoutParams(statusParams.width, LayoutParams.WRAP_CONTENT);

        holder.infoLayout.setLayoutParams(infoLayoutParams);

        applyViewForDownload(cursor, holder);
    }

    private void applyViewForDownload(final Cursor cursor, ViewHolder holder) {
        // Captured now because the same cursor is moved to other rows as later cells bind; the
        // click listener passes both cursor and position to getPopupMenu so the menu is built for
        // this row.
        final int itemPosition = cursor.getPosition();

        int errorCode = cursor.getInt(cursor.getColumnIndex("errorCode"));
        String status = cursor.getString(cursor.getColumnIndex("status"));
        byte[] poster = cursor.getBlob(cursor.getColumnIndex("poster"));
        String downloadSize = cursor.getString(cursor.getColumnIndex("downloadSize"));
        String fileSize = cursor.getString(cursor.getColumnIndex("fileSize"));
        double progress = cursor.getDouble(cursor.getColumnIndex("progress"));
        String fileName = cursor.getString(cursor.getColumnIndex("filename"));
        String date = cursor.getString(cursor.getColumnIndex("date"));

        holder.fileName.setText(fileName);
        holder.year.setText(date);

        // The progress strip shows only while downloading, and the status line below is hidden for
        // downloading and completed rows and shown for waiting, paused or failed ones.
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
                // A failed row reads as the generic error label, a colon, and the message
                // getStatusMessageResId picks for the row's errorCode.
                String errorString = mContext.getString(R.string.download_error);
                String messageString = mContext.getString(getStatusMessageResId(errorCode));
                holder.status.setText(errorString + ": " + messageString);
            }
            holder.status.setVisibility(View.VISIBLE);
        }

        RelativeLayout.LayoutParams infoLayoutParams =
                (RelativeLayout.LayoutParams) holder.infoLayout.getLayoutParams();

        // Places the title block above whichever overlay is visible, the progress strip taking
        // precedence over the status line; with neither shown the block drops to the poster's
        // bottom edge.
        if (holder.progressLayout.getVisibility() != View.GONE) {
            infoLayoutParams.addRule(RelativeLayout.ABOVE, R.id.download_progress);
            holder.infoLayout.setLayoutParams(infoLayoutParams);
        } else if (holder.status.getVisibility() != View.GONE) {
            infoLayoutParams.addRule(RelativeLayout.ABOVE, R.id.download_status);
            holder.infoLayout.setLayoutParams(infoLayoutParams);
        } else {
            infoLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.poster);
            holder.infoLayout.setLayoutParams(infoLayoutParams);
        }

        // Rows without a poster blob get a plain black image, so a recycled cell does not keep the
        // previous row's poster.
        if (poster != null) {
            Bitmap bm = BitmapFactory.decodeByteArray(poster, 0, poster.length);
            holder.poster.setImageBitmap(bm);
        } else {
            Drawable drawable = new ColorDrawable(Color.BLACK);
            holder.poster.setImageDrawable(drawable);
        }

        holder.shortcut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getPopupMenu(cursor, itemPosition, v).show();
            }
        });

        holder.progressLayout.setBackgroundResource(R.color.transparent_75);
        // The bar gets the truncated value while DecimalFormat rounds the label, so a progress of
        // 42.7 sets the bar to 42 and shows 43%.
        holder.progress.setProgress((int)progress);

        DecimalFormat df = new DecimalFormat("#");
        holder.percent.setText(df.format(progress) + "%");

        // Both sizes are byte counts stored as strings and parsed as longs, so a non-numeric value
        // throws NumberFormatException; with either one null the size text is left as it was.
        if (downloadSize != null && fileSize != null) {

            holder.size.setText(Utils.convertByteToDisplaySize(Long.parseLong(downloadSize)) + "/" +
                    Utils.convertByteToDisplaySize(Long.parseLong(fileSize)));
        }
    }

    /**
     * Child views looked up once in newView so each bind skips repeated findViewById calls.
     */
    public static class ViewHolder {
        public TextView fileName;
        public TextView year;
        public View posterOuter;
        public View infoLayout;
        public ImageView poster;
        public ImageView shortcut;

        public RelativeLayout progressLayout;
        public ProgressBar progress;
        public TextView size;
        public TextView percent;
        public TextView status;
    }
}
