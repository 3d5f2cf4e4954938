/*
 * Lists the files of one video, received as a "video_files" parcelable array, so the user can pick
 * one to download. onCreate sorts the files into original and converted ones and builds one flat
 * row list, with section headers only when converted files exist. A ListView adapter draws header
 * rows and file rows with separate layouts, and clicks pass the chosen file to the host activity
 * through Callbacks, which onAttach requires. When offline conversion is not supported, both
 * drawing and clicking query the download content provider. Files that already have a record for
 * the current server are then shown disabled and are not passed on.
 */
package com.zalvono.dsvideo.download.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalvono.dsvideo.BasicFragment;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ToolbarActivity;
import com.zalvono.dsvideo.VideoItem;
import com.zalvono.dsvideo.download.DownloadContentProvider;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A fragment of download files list.
 */
public class DownloadFilesFragment extends BasicFragment {
    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface Callbacks {
        void onDownloadFileSelected(VideoItem.File file);
    }

    /**
     * This is the list the adapter shows and the click handler indexes, so a list position is an
     * index into it; the other two lists only sort files while it is built.
     */
    private final List<DownloadFileItem> mAdapterFiles = new ArrayList<>();
    private final List<DownloadFileItem> mOriginFiles = new ArrayList<>();
    private final List<DownloadFileItem> mConvertFiles = new ArrayList<>();

    private Callbacks mCallbacks;
    private ListView mListView;

    /**
     * One row of the list; header rows carry a title and a null file.
     */
    public static class DownloadFileItem {
        /**
         * These double as ListView view types, so each value must lie between 0 and TYPE_COUNT
         * minus one.
         */
        public final static int TYPE_HEADER = 0;
        public final static int TYPE_ORIGIN = 1;
        public final static int TYPE_CONVERT = 2;
        public final static int TYPE_COUNT = 3;

        private final int mType;
        private final String mTitle;
        private final VideoItem.File mFile;

        public DownloadFileItem(int type, String title, VideoItem.File file) {
            mType = type;
            mTitle = title;
            mFile = file;
        }

        public int getType() {
            return mType;
        }

        public String getTitle() {
            return mTitle;
        }

        public VideoItem.File getFile() {
            return mFile;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VideoItem.File[] files = null;
        if (getArguments() != null) {
            final Parcelable[] args = getArguments().getParcelableArray("video_files");
            if (args != null) {
                // Copying with a target class turns the Parcelable array into a File array, and an
                // element of any other type makes the copy throw.
                files = Arrays.copyOf(args, args.length, VideoItem.File[].class);
            }
        }
        // With no files, every list stays empty and the list view shows no rows.
        if (files == null) return;

        // Files keep their given order within each of the two groups.
        for (final VideoItem.File file : files) {
            if (file.isConvertFile()) {
                mConvertFiles.add(new DownloadFileItem(DownloadFileItem.TYPE_CONVERT, file.getFileName(), file));
            } else {
                mOriginFiles.add(new DownloadFileItem(DownloadFileItem.TYPE_ORIGIN, file.getFileName(), file));
            }
        }

        // For example, two original files and one converted file give five rows: header, original,
        // original, header, converted. With no converted files, only the originals are shown, with
        // no header.
        if (mConvertFiles.size() > 0) {
            mAdapterFiles.add(new DownloadFileItem(DownloadFileItem.TYPE_HEADER,
                    getString(R.string.conversion_quality_origin), null));
            mAdapterFiles.addAll(mOriginFiles);

            mAdapterFiles.add(new DownloadFileItem(DownloadFileItem.TYPE_HEADER,
                    getString(R.string.offline_conversion_tab_title), null));
            mAdapterFiles.addAll(mConvertFiles);
        } else {
            mAdapterFiles.addAll(mOriginFiles);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.list, container, false);

        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored while no activity is attached.
                if (getBasicActivity() == null) return;

                final VideoItem.File file = mAdapterFiles.get(position).getFile();
                // Header rows have no file, so clicking a header does nothing.
                if (null == file) return;

                // With conversion support, every file can be selected, and the list is redrawn
                // after the callback.
                if (Utils.isSupportOfflineConversion()) {
                    mCallbacks.onDownloadFileSelected(file); //Callback to DownloadFileSelected.
                    ((DownloadFileAdapter) mListView.getAdapter()).notifyDataSetChanged();
                } else {
                    // Select the file only if it has no download record yet
                    Cursor cursor = getBasicActivity().getContentResolver().query(DownloadContentProvider.FILES_DOWNLOAD_URI, null, "fileUrl like " + DatabaseUtils.sqlEscapeString("%" + ConnectionManager.getRealIp() + "%") + " and fileId = " + DatabaseUtils.sqlEscapeString(String.valueOf(file.getId())), null, null);
                    // A null cursor or zero rows means no download record matches this file id
                    // with a URL containing the current server address; sqlEscapeString quotes
                    // both values, and the % signs make the address match anywhere in the URL.
                    if (cursor == null || cursor.getCount() <= 0) {
                        mCallbacks.onDownloadFileSelected(file);  //Callback to DownloadFileSelected.
                    }
                    // The cursor is closed whether or not the file was selected.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // The title is updated only when the host is a ToolbarActivity.
        if (activity instanceof ToolbarActivity) {
            ((ToolbarActivity) getActivity()).updateToolBarTitle(R.string.fileselection_title);
        }

        // The adapter is set here, once an activity is available to serve as its context.
        mListView.setAdapter(new DownloadFileAdapter(activity));
        // The retained instance keeps the built row lists through configuration changes, so
        // onCreate does not need to rebuild them.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host without the callbacks fails at once, not on the first click.
        if (activity instanceof Callbacks) {
            mCallbacks = (Callbacks)activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallbacks = null;
    }

    /**
     * Reads the outer mAdapterFiles directly, so the rows always match what the click handler
     * indexes.
     */
    private class DownloadFileAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final Context mContext;

        public DownloadFileAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mAdapterFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return mAdapterFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Together with getViewTypeCount, this makes ListView hand back only a recycled view
            // of the same layout, so a non-null convertView can be reused without checking its
            // layout.
            return mAdapterFiles.get(position).getType();
        }

        @Override
        public int getViewTypeCount() {
            return DownloadFileItem.TYPE_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);

            // Inflate a new view if necessary.
            if (convertView == null) {
                switch (type) {
                    case DownloadFileItem.TYPE_ORIGIN:
                    case DownloadFileItem.TYPE_CONVERT:
                        convertView = mInflater.inflate(R.layout.video_file_list_item, parent, false);
                        break;
                    case DownloadFileItem.TYPE_HEADER:
                        convertView = mInflater.inflate(R.layout.player_profile_header, parent, false);
                        break;
                }
            }

            final DownloadFileItem item = mAdapterFiles.get(position);

            switch (type) {
                case DownloadFileItem.TYPE_ORIGIN:
                case DownloadFileItem.TYPE_CONVERT:
                    final VideoItem.File file = item.getFile();
                    final TextView name = (TextView) convertView.findViewById(androidx.media.R.id.title);
                    final TextView info = (TextView) convertView.findViewById(R.id.info);

                    // Customize display.
                    name.setText(file.getFileName());
                    // Formats as "(duration, size)", with the byte count turned into a readable
                    // size, and uses a fixed locale so the output does not change with device
                    // settings.
                    info.setText(String.format(Locale.US, "(%s, %s)",
                            file.getDuration(),
                            Utils.convertByteToDisplaySize(Long.valueOf(file.getFileSize()).longValue())));

                    // Without conversion support, this query runs each time a file row is drawn.
                    if (!Utils.isSupportOfflineConversion()) {
                        //Check if it is already downloaded, then disable select.
                        String subtitleType = Common.VideoType.SUBTITLE.name().toLowerCase(Locale.ENGLISH);
                        // Subtitle records are left out, so only a downloaded video file disables
                        // the row.
                        Cursor cursor = mContext.getContentResolver().query(DownloadContentProvider.FILES_DOWNLOAD_URI, null, "fileUrl like " + DatabaseUtils.sqlEscapeString("%" + ConnectionManager.getRealIp() + "%") + " and fileId = " + DatabaseUtils.sqlEscapeString(String.valueOf(file.getId())) +" and videoType!=" + DatabaseUtils.sqlEscapeString(subtitleType),
                                null, null);
                        // Both branches set the enabled state, because a recycled row would
                        // otherwise keep the state of the file it showed before.
                        if (cursor != null && cursor.getCount() > 0) {
                            name.setEnabled(false);
                            info.setEnabled(false);
                        }else {
                            name.setEnabled(true);
                            info.setEnabled(true);
                        }
                        if(cursor != null && !cursor.isClosed()){
                            cursor.close();
                        }
                    }

                    break;
                case DownloadFileItem.TYPE_HEADER:
                    // Header rows show the section title set in onCreate.
                    final TextView tv = (TextView) convertView.findViewById(R.id.profile_header);
                    tv.setText(item.getTitle());
                    break;
            }

            return convertView;
        }
    }
}
