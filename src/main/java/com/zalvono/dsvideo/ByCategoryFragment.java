/*
 * Lists the browse categories for one video type and, when one is tapped, fetches its content and
 * passes it to the listener given to newInstance. onActivityCreated picks the category labels for
 * TV recordings or for other types and binds them to ByCatogeryAdapter, which adds an icon per
 * position. onItemClick maps the tapped position to a VideoCategory, shows a non-cancellable
 * progress dialog and issues one of three requests: folder content, the full video list, or
 * metadata for the category. Success hands the category and the result to the listener; errors
 * only close the dialog.
 */
package com.zalvono.dsvideo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvono.dsvideo.MainFragmentPagerActivity.VideoCategory;
import com.zalvono.dsvideo.MainFragmentPagerActivity.VideoType;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.ConnectionManager.GetFolderContentListener;
import com.zalvono.dsvideo.net.ConnectionManager.MetadataListener;
import com.zalvono.dsvideo.net.ConnectionManager.VideoListListener;
import com.zalvono.dsvideo.vos.video.FolderContentVo;
import com.zalvono.dsvideo.vos.video.MetadataVo;
import com.zalvono.dsvideo.vos.video.VideoListVo;

public class ByCategoryFragment extends Fragment implements OnItemClickListener {
    
    ListView mListView;
    /**
     * Receives the category and the fetched result; it is set only through newInstance and called
     * only on success.
     */
    private OnByCategoryFragmentChangeListener mListener;
    VideoType mVideoType;
    String mLibraryId;
    
    ProgressDialog mDialog;
    
    /**
     * The type, library id and listener are set directly on the new instance rather than passed as
     * arguments, so they live only in this instance's fields.
     */
    static ByCategoryFragment newInstance(VideoType type, String libId, OnByCategoryFragmentChangeListener listener) {
        ByCategoryFragment f = new ByCategoryFragment();
        f.mVideoType = type;
        f.mLibraryId = libId;
        f.mListener = listener;
        return f;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // A retained instance attaches again without being rebuilt, so the dialog is rebuilt for
        // each new activity.
        if (mDialog == null || mDialog.getOwnerActivity() != activity) {
            mDialog = new ProgressDialog(activity);
            mDialog.setOwnerActivity(activity);
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setMessage(getString(R.string.loading));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
        View v = inflater.inflate(R.layout.list, container, false);
        mListView = (ListView)v.findViewById(R.id.list);
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String[] categories;
        // TV recordings use their own label array, whose order must match
        // getTVRecordResByCagegoryType and the offset applied in onItemClick.
        if (mVideoType == VideoType.TV_RECORD) {
            categories = getResources().getStringArray(R.array.tv_record_categories);
        } else {
            categories = getResources().getStringArray(R.array.categories);
        }
        mListView.setAdapter(new ByCatogeryAdapter(getActivity(), categories, mVideoType));
        mListView.setTextFilterEnabled(true);
        mListView.setOnItemClickListener(this);
        // Retaining the instance keeps those fields when the activity is re-created, which is why
        // onAttach rebuilds the dialog for the new activity.
        setRetainInstance(true);
    }
    
    public interface OnByCategoryFragmentChangeListener {
        public void OnByCategoryFragmentChange(VideoCategory category, Object obj);
    }
    
    /**
     * Shows each category label with an icon chosen by its position, so the label order in the
     * string arrays must match the positions in the icon switches.
     */
    public static class ByCatogeryAdapter extends BaseAdapter {
        private Context mContext;
        private String[] mTypes;
        private VideoType mVideoType;
        
        public ByCatogeryAdapter(Context context, String[] type, VideoType videotype) {
            mContext = context;
            mTypes = type;
            mVideoType = videotype;
        }
        
        @Override
        public int getCount() {
            return (null != mTypes) ? mTypes.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return (null != mTypes) ? mTypes[position] : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text = null;
            if (convertView == null) {
                // Each row layout is itself a TextView, so a recycled view is cast back and reused
                // as is.
                text = (TextView)((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.category_content_list_item, parent, false);
            } else {
                text = (TextView)convertView;
            }
            if (null != mTypes) {
                text.setText(mTypes[position]);
                if (mVideoType == VideoType.TV_RECORD) {
                    text.setCompoundDrawablesWithIntrinsicBounds(getTVRecordResByCagegoryType(position), 0 , 0, 0);
                } else {
                    text.setCompoundDrawablesWithIntrinsicBounds(getResByCagegoryType(position), 0 , 0, 0);
                }
            }
            return text;
        }
        
        /**
         * Maps a position in the general category list to its icon. Any position beyond 6 returns
         * 0, which setCompoundDrawablesWithIntrinsicBounds treats as no drawable.
         */
        public int getResByCagegoryType(int position) {
            int res = 0;
            switch(position) {
            case 0: res = R.drawable.category_all;
                break;         
            case 1: res = R.drawable.category_year;
                break;            
            case 2: res = R.drawable.category_director;
                break;            
            case 3: res = R.drawable.category_writer;
                break;            
            case 4: res = R.drawable.category_actor;
                break;            
            case 5: res = R.drawable.category_genre;
                break; 
            case 6: res = R.drawable.category_folder;
                break;
            }           
            return res;
        }
        
        /**
         * The same mapping for the four TV recording categories; any later position returns 0 and
         * gets no icon.
         */
        public int getTVRecordResByCagegoryType(int position) {
            int res = 0;
            switch(position) {
            case 0: res = R.drawable.category_all;
                break;
            case 1: res = R.drawable.category_date;
                break;
            case 2: res = R.drawable.category_channel;
                break;
            case 3: res = R.drawable.category_title;
                break;
            }
            return res;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        final VideoCategory category;
        // Position 0 maps straight to the first VideoCategory for every type. Other TV recording
        // positions skip ahead by 8, so position 1 selects values()[9] and position 3 selects
        // values()[11].
        if (mVideoType == VideoType.TV_RECORD && position != 0) {
            category = VideoCategory.values()[position + 8];
        } else {
            category = VideoCategory.values()[position];
        }
        // The dialog cannot be cancelled, so each callback below dismisses it, and an error leaves
        // the listener uncalled.
        mDialog.show();
        if (category == VideoCategory.FOLDER) {
            ConnectionManager.getFolderContent("", mVideoType.toString(), mLibraryId, 0, 1000, new GetFolderContentListener() {
                @Override
                public void onGetFilderContent(FolderContentVo result) {
                    mListener.OnByCategoryFragmentChange(category, result);
                    mDialog.dismiss();
                }
                
                @Override
                public void onGetError(int errCode) {
                    mDialog.dismiss();
                }
            });
        } else if (category == VideoCategory.ALL) {
            ConnectionManager.getVideoListByVideoType(mVideoType, VideoCategory.ALL, "", mLibraryId, 0, 1000, new VideoListListener() {
                @Override
                public void onGetVideoList(VideoListVo result) {
                    mListener.OnByCategoryFragmentChange(category, result);
                    mDialog.dismiss();
                }
                
                @Override
                public void onGetError(int errCode) {
                    mDialog.dismiss();
                }
            });
        } else {
            // Every other category fetches metadata for that category and library instead of a
            // video list.
            ConnectionManager.getMetaByTypeAndCategory(mVideoType, category, mLibraryId, new MetadataListener() {
                @Override
                public void onGetMetadata(MetadataVo result) {
                    mListener.OnByCategoryFragmentChange(category, result);
                    mDialog.dismiss();
                }
                
                @Override
                public void onGetError(int errCode) {
                    mDialog.dismiss();
                }
            });
        }
    }
}
