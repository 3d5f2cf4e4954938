/*
 * Shows the entries of one video category as a list of names and, when one is tapped, fetches that
 * entry's video list and passes it to a callback. newInstance stores the video type, category,
 * library id, callback, downloader and metadata in fields, and setMetadata later pushes new
 * metadata into the adapter once it exists. The list's empty view also serves as a loading
 * indicator: it shows a spinner unless the metadata reports a total of zero. refresh clears the
 * metadata and asks the downloader for fresh data. An item tap shows a blocking progress dialog
 * until the list request returns.
 */
package com.zalvono.dsvideo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.IdNamePair;
import com.zalvono.dsvideo.vos.video.MetadataVo;
import com.zalvono.dsvideo.vos.video.VideoListVo;

public class CategoryContentListFragment extends Fragment implements AdapterView.OnItemClickListener, Refreshable{
    
    /**
     * Supplied by the creator; refresh calls it with a listener that feeds the result back through
     * setMetadata.
     */
    public interface MetaDataDownloader {
        public void downloadMetaData(ConnectionManager.MetadataListener listener);
    }
    
    /**
     * Receives the video list fetched for a tapped entry, together with that entry's id.
     */
    public interface Callbacks {
        public void onMetaDataItemClicked(VideoListVo response, String categoryId);
    }
    
    private Callbacks mListener;
    
    private MainFragmentPagerActivity.VideoType mVideoType;
    private MainFragmentPagerActivity.VideoCategory mCategory;
    private ListView mListView;
    private BaseAdapter mAdapter;
    private MetadataVo.Metadata mMetadata;
    private String mLibraryId;
    ProgressDialog mDialog;
    private MetaDataDownloader mMetaDataDownloader;
    
    /**
     * Fields are assigned directly; setRetainInstance(true) in onActivityCreated keeps this
     * instance, and so these fields, across activity recreation. At this point no adapter or list
     * exists yet, so setMetadata only stores the value.
     */
    static CategoryContentListFragment newInstance(MainFragmentPagerActivity.VideoType videoType, MainFragmentPagerActivity.VideoCategory category, String libraryId, MetadataVo.Metadata metadata, Callbacks listener, MetaDataDownloader downloader) {
        CategoryContentListFragment f = new CategoryContentListFragment();
        f.mVideoType = videoType;
        f.mCategory = category;
        f.mLibraryId = libraryId;
        f.mListener = listener;
        f.mMetaDataDownloader = downloader;
        f.setMetadata(metadata);
        return f;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The dialog is rebuilt whenever the fragment attaches to a new activity. It cannot be
        // cancelled, so the user waits until the list request calls back.
        if (mDialog == null || mDialog.getOwnerActivity() != activity) {
            mDialog = new ProgressDialog(activity);
            mDialog.setOwnerActivity(activity);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setIndeterminate(true);
            mDialog.setMessage(getString(R.string.loading));
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pager_list, container, false);
        mListView = (ListView) v.findViewById(R.id.list);
        mListView.setEmptyView(v.findViewById(R.id.empty_view));
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built from whatever metadata was stored before the view existed; later setMetadata calls
        // update this adapter in place.
        mAdapter = new CategoryContentListAdapter(getActivity(), mMetadata);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Needed because the setMetadata call made from newInstance ran before mListView existed,
        // so the empty view was never set up then.
        setupEmptyView(mMetadata);
        setRetainInstance(true);
    }
    
    /**
     * Can be called before the view exists, in which case it only stores the value and
     * onActivityCreated applies it later.
     */
    public void setMetadata(MetadataVo.Metadata metadata){
        mMetadata = metadata;
        if (mAdapter != null) {
            ((CategoryContentListAdapter) mAdapter).setMetadata(mMetadata);
            mAdapter.notifyDataSetChanged();
        }
        setupEmptyView(metadata);
    }
    
    /**
     * Only a non-null metadata with total 0 shows "no data" without a spinner. Null metadata (for
     * example, right after refresh clears it) or any positive total shows the spinner and the
     * processing text.
     */
    public void setupEmptyView(MetadataVo.Metadata metadata) {
        if (mListView != null) {
            View emptyView = mListView.getEmptyView();
            if (emptyView != null) {
                if (metadata != null && metadata.getTotal() == 0) {
                    emptyView.findViewById(R.id.progress).setVisibility(View.GONE);
                    ((TextView)emptyView.findViewById(R.id.tv_loading)).setText(R.string.no_data);
                } else {
                    emptyView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    ((TextView)emptyView.findViewById(R.id.tv_loading)).setText(R.string.processing);
                }
            }
        }
    }
    
    public static class CategoryContentListAdapter extends BaseAdapter {
        private Context mContext;
        private MetadataVo.Metadata mMetadata;
        
        public CategoryContentListAdapter(Context context, MetadataVo.Metadata metadata) {
            mContext = context;
            mMetadata = metadata;
        }
        
        @Override
        public int getCount() {
            // The count comes from getTotal, not the list size, and getItem and getView index
            // getMetadatas() with positions up to getTotal() - 1, so that list must hold at least
            // getTotal entries.
            return mMetadata != null ? mMetadata.getTotal() : 0;
        }
        
        @Override
        public Object getItem(int position) {
            // With null metadata, getCount returns 0, so the list does not ask for items and this
            // fallback is not reached through it.
            return mMetadata != null ? mMetadata.getMetadatas().get(position) : Integer.valueOf(0);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;            
            // Recycled rows are reused as they are; the inflated layout's root must be a TextView
            // for the cast to hold.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                textView = (TextView) inflater.inflate(R.layout.category_content_list_item,parent, false);
            } else {
                textView = (TextView) convertView;
            }
            if (mMetadata != null) {
                String name = ((IdNamePair) mMetadata.getMetadatas().get(position)).getName();
                // A blank name, or the literal "0", is shown as the localized "unknown" text.
                if (TextUtils.isEmpty(name) || name.equals("0")) {
                    name = mContext.getString(R.string.unknown);
                }
                textView.setText(name);
            }                
            return textView;
        }

        public void setMetadata(MetadataVo.Metadata metadata) {
            mMetadata = metadata;
            notifyDataSetChanged();
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped entry's id is sent with the request and handed back to the callback. A row
        // can only be tapped while mMetadata holds entries.
        final String categoryId = ((IdNamePair) mMetadata.getMetadatas().get(position)).getId();
        mDialog.show();
        // On error, the dialog is only dismissed; the callback is not called, so the tap has no
        // further effect.
        ConnectionManager.getVideoListByVideoType(mVideoType, mCategory, categoryId, mLibraryId, 0, 1000, new ConnectionManager.VideoListListener() {
            
            @Override
            public void onGetVideoList(VideoListVo result) {
                // The callback runs before the dialog closes, while the result is still in the
                // dialog's lifetime.
                mListener.onMetaDataItemClicked(result, categoryId);
                mDialog.dismiss();
            }
            
            @Override
            public void onGetError(int error) {
                mDialog.dismiss();
            }
        });
    }

    @Override
    public void refresh() {
        if (mMetaDataDownloader != null) {
            // Clearing first empties the list and shows the spinner. If the download fails, the
            // spinner is hidden and the list stays empty.
            setMetadata(null);
            // On success, the new metadata replaces the cleared value and refills the list.
            mMetaDataDownloader.downloadMetaData(new ConnectionManager.MetadataListener() {
                
                @Override
                public void onGetMetadata(MetadataVo result) {
                    MetadataVo.Metadata metadata = result.getMetadata();
                    setMetadata(metadata);
                }
                
                @Override
                public void onGetError(int error) {
                    // The spinner is replaced by the "no data" text, as setupEmptyView does for a
                    // total of zero.
                    if (mListView != null && mListView.getEmptyView() != null) {
                        View emptyView = mListView.getEmptyView();
                        emptyView.findViewById(R.id.progress).setVisibility(View.GONE);
                        ((TextView) emptyView.findViewById(R.id.tv_loading)).setText(R.string.no_data);
                    }
                }
            });
        }
    }
}
