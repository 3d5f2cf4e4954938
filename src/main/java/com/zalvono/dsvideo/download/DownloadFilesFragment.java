/*
 * Shows a video's files so the user can pick one to download; the files arrive as a Parcelable
 * array under "video_files". onCreate splits them into original and converted groups and builds
 * one flat adapter list, adding section headers only when converted files exist. A click hands the
 * file to the host activity's Callbacks, which onAttach requires. Without offline conversion
 * support, the click is passed on only when no download row exists for that file id on the current
 * server, and the adapter greys out rows that already have one.
 */
package com.zalvono.dsvideo.download;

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

import com.zalvono.dsvideo.BasicFragment;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ToolbarActivity;
import com.zalvono.dsvideo.VideoItem;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DownloadFilesFragment extends BasicFragment {
    private Callbacks mCallbacks;

    private ListView mListView;
    /**
     * Flat list that the adapter and the click handler index by position; header entries carry a
     * null file.
     */
    private List<DownloadfileItem> mAdapterFiles = new ArrayList<DownloadfileItem>();
    /**
     * Grouped lists used only while mAdapterFiles is being built.
     */
    private List<DownloadfileItem> mOriginFiles = new ArrayList<DownloadfileItem>();
    private List<DownloadfileItem> mConvertFiles = new ArrayList<DownloadfileItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getParcelableArray returns a Parcelable[], so Arrays.copyOf with VideoItem.File[].class
        // builds a correctly typed array; it throws ArrayStoreException if any element is of
        // another type.
        Parcelable [] parcelables = null;
        VideoItem.File [] files = null;
        if(getArguments() != null) {
            parcelables = getArguments().getParcelableArray("video_files");
            if (parcelables != null) {
                files = Arrays.copyOf(parcelables, parcelables.length, VideoItem.File[].class);
            }
        }

        // With no arguments or no array, every list stays empty and the view shows no rows.
        if(files == null)return;

        //separate files into convert and origin
        for(VideoItem.File file : files){
            if(file.isConvertFile()) mConvertFiles.add(new DownloadfileItem(DownloadfileItem.TYPE_CONVERT, file.getFileName(), file));
            else                     mOriginFiles.add(new DownloadfileItem(DownloadfileItem.TYPE_ORIGIN, file.getFileName(), file));
        }

        //show headers only in case there are convert files
        if(mConvertFiles.size() > 0){
            //put origin file into adapter list
            mAdapterFiles.add(new DownloadfileItem(DownloadfileItem.TYPE_HEADER, getString(R.string.conversion_quality_origin), null));
            // Example: two originals and one converted file give header, original, original,
            // header, converted, which is five rows.
            mAdapterFiles.addAll(mOriginFiles);

            //put convert file into adapter list
            mAdapterFiles.add(new DownloadfileItem(DownloadfileItem.TYPE_HEADER, getString(R.string.offline_conversion_tab_title), null));
            mAdapterFiles.addAll(mConvertFiles);
        }else {
            //just put origin file into adapter list
            mAdapterFiles.addAll(mOriginFiles);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list, container, false);
        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Ignores clicks once detached from the activity, and clicks on header rows, which
                // have no file.
                if(getBasicActivity() == null) return;
                VideoItem.File file = mAdapterFiles.get(position).getFile();
                if(file == null) return;

                // With offline conversion the file is always passed on and the list redrawn.
                // Otherwise it is passed on only when no row matches this server's IP and the file
                // id; unlike getView, this query does not exclude subtitle rows.
                if(Utils.isSupportOfflineConversion()) {
                    mCallbacks.onDownloadFileSelected(file);
                    ((DownloadFileAdapter) mListView.getAdapter()).notifyDataSetChanged();
                } else {
                    Cursor c = getBasicActivity()
                            .getContentResolver()
                            .query(DownloadContentProvider.FILES_DOWNLOAD_URI,
                                    null,
                                    "fileUrl" + " like " + DatabaseUtils.sqlEscapeString("%" + ConnectionManager.getRealIp() + "%") + " and "
                                            + "fileId" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(file.getId())), null, null);

                    // A null cursor counts as no existing download.
                    if (c == null || c.getCount() <= 0) {
                        mCallbacks.onDownloadFileSelected(file);
                    }
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof ToolbarActivity) {
            ToolbarActivity activity = (ToolbarActivity)getActivity();
            activity.updateToolBarTitle(R.string.fileselection_title);
        }

        mListView.setAdapter(new DownloadFileAdapter(getActivity()));
        // Keeps this fragment instance, and the lists built in onCreate, across configuration
        // changes, so onCreate does not run again.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach when the host cannot receive the selection, because the click handler
        // calls mCallbacks without a null check.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment keeps no reference to the old activity.
        mCallbacks = null;
    }

    private class DownloadFileAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        private Context mContext;

        public DownloadFileAdapter(Context context){
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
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
            return position;
        }

        /**
         * Returns the item's TYPE_ constant, which lies in 0 to TYPE_COUNT-1 as the ListView
         * recycler requires.
         */
        @Override
        public int getItemViewType(int position) {
            return mAdapterFiles.get(position).getType();
        }

        @Override
        public int getViewTypeCount() {
            return DownloadfileItem.TYPE_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView always has the same view type as this position, so only a
            // null one needs inflating.
            View view = convertView;
            int type = getItemViewType(position);
            if (convertView == null) {
                switch (type) {
                    case DownloadfileItem.TYPE_HEADER:
                        view = mInflater.inflate(R.layout.player_profile_header, parent, false);
                        break;
                    case DownloadfileItem.TYPE_ORIGIN:
                    case DownloadfileItem.TYPE_CONVERT:
                        view = mInflater.inflate(R.layout.video_file_list_item, parent, false);
                        break;
                }
            }

            DownloadfileItem item = mAdapterFiles.get(position);
            TextView titleView;
            switch (type){
                case DownloadfileItem.TYPE_HEADER:
                    titleView = (TextView) view.findViewById(R.id.profile_header);
                    titleView.setText(item.getTitle());
                    break;
                case DownloadfileItem.TYPE_ORIGIN:
                case DownloadfileItem.TYPE_CONVERT:
                    VideoItem.File file = item.getFile();
                    titleView = (TextView) view.findViewById(R.id.title);
                    TextView infoView = (TextView) view.findViewById(R.id.info);

                    titleView.setText(file.getFileName());
                    infoView.setText(String.format(Locale.US, "(%s, %s)", file.getDuration(),
                            Utils.convertByteToDisplaySize(Long.valueOf(file.getFileSize()))));

                    // With offline conversion support, the lookup below is skipped and the row's
                    // enabled state is left as it is.
                    if(Utils.isSupportOfflineConversion()) {
                        break;
                    }
                    // Looks up non-subtitle download rows for this file id on the current server.
                    // Enabled state is set in both branches because a recycled view may carry the
                    // previous row's state.
                    Cursor c = mContext
                            .getContentResolver()
                            .query(DownloadContentProvider.FILES_DOWNLOAD_URI,
                                    null,
                                    "fileUrl" + " like " + DatabaseUtils.sqlEscapeString("%" + ConnectionManager.getRealIp() + "%") + " and "
                                            + "fileId" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(file.getId())) + " and "
                                            + "videoType" + "!=" + DatabaseUtils.sqlEscapeString(Common.VideoType.SUBTITLE.name().toLowerCase(
                                            Locale.ENGLISH)), null, null);

                    if(c != null && c.getCount() > 0){
                        titleView.setEnabled(false);
                        infoView.setEnabled(false);
                    }else {
                        titleView.setEnabled(true);
                        infoView.setEnabled(true);
                    }

                    if(c != null && !c.isClosed()) {
                        c.close();
                    }
                    break;
            }
            return view;
        }

    }

    /**
     * One list row: either a header with a title and a null file, or an original or converted
     * entry whose file is what gets selected.
     */
    public static class DownloadfileItem {

        /**
         * Also used as the adapter's view types, so the values must stay contiguous from 0 and
         * TYPE_COUNT must equal their number.
         */
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_ORIGIN = 1;
        public static final int TYPE_CONVERT = 2;
        public static final int TYPE_COUNT = 3;

        private int mType;
        private String mTitle;
        private VideoItem.File mFile;

        public DownloadfileItem(int type, String title, VideoItem.File file){
            mType = type;
            mTitle = title;
            mFile = file;
        }

        public int getType(){
            return mType;
        }
        public String getTitle(){
            return mTitle;
        }
        public VideoItem.File getFile(){
            return mFile;
        }
    }

    /**
     * Implemented by the host activity, which receives the chosen file.
     */
    public interface Callbacks {
        void onDownloadFileSelected(VideoItem.File file);
    }
}
