/*
 * Shows a dialog where the user picks one of a video file's subtitles, or none, and reports the
 * choice to the host activity through Callback. Once the view exists it fetches the file's
 * subtitle list from the server and wraps each entry as a SubItem. refreshData then turns the
 * SubItems into PlayerProfileItem rows, which ProfileAdapter draws as checkable lines. When
 * searching is enabled, the second button runs an online search and appends results that are not
 * yet on the server to the same list; confirming one downloads it first and then reports its new
 * id. mSubItem holds the current choice and is shared by the row click handler, refreshData and
 * the OK button.
 */
package com.zalvono.dsvideo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.DownloadedSubtitleVo;
import com.zalvono.dsvideo.vos.video.SubtitleSearchResultVo;
import com.zalvono.dsvideo.vos.video.SubtitleV2Vo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class PlayerSubtitleFragment extends BasicDialogFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = PlayerSubtitleFragment.class.getSimpleName();
    private static final String ARG_FILE_ID = "file_id";
    private static final String ARG_SUBTITLE_ID = "subtitle_id";
    private static final String ARG_VIDEO_TYPE = "type";
    private static final String ARG_PLAY_DESTINATION = "play_destination";

    /**
     * Puts every input into the argument bundle so it survives re-creation; onCreate reads the
     * values back by the same keys, with the play destination stored as a Serializable.
     */
    public static PlayerSubtitleFragment newInstance(String fileId, String subtitleId, String videoType,
                                                     Common.PlayDestination playDestination) {
        PlayerSubtitleFragment fragment = new PlayerSubtitleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE_ID, fileId);
        args.putString(ARG_SUBTITLE_ID, subtitleId);
        args.putString(ARG_VIDEO_TYPE, videoType);
        args.putSerializable(ARG_PLAY_DESTINATION, playDestination);
        fragment.setArguments(args);
        return fragment;
    }

    private ListView mListView;
    private BaseAdapter mAdapter;

    private String mFileId;
    private String mInitSubtitleId;
    private Common.PlayDestination mPlayDestination;
    private String mVideoType;
    /**
     * True only when the video type is a movie, TV show or episode and the "can_search_sub"
     * preference is on; it turns the cancel button into a search button.
     */
    private boolean mEnableSearchSub;

    private TextView mMessageText;
    private MaterialProgressBar mProgressBar;

    /**
     * Rows the adapter draws, rebuilt from mSubItems in refreshData, so an index here equals a
     * list position in onItemClick.
     */
    private List<PlayerProfileItem> mProfileItems;
    /**
     * Model list: server subtitles, an optional discover entry, then any appended search results.
     */
    private List<SubItem> mSubItems;

    private View mLoadingView;

    /**
     * The pending requests are kept so onDetach can abort them.
     */
    private NetworkTask mSubtitleTask;
    private NetworkTask mSearchSubTask;
    private NetworkTask mDownloadSubTask;

    /**
     * Current choice; null means no subtitle, which the OK button reports as a null id.
     */
    private SubItem mSubItem;

    public interface Callback {
        void onPlayerSubtitleSelected(String subtitleId);
    }

    private Callback mCallback;
    private SubtitleV2Vo.SubtitleV2[] mSubtitles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // Without arguments there is no file to work on, so the dialog closes at once and the
        // fields stay unset.
        if (args == null) {
            dismiss();
            return;
        }

        mFileId = args.getString(ARG_FILE_ID);
        mInitSubtitleId = args.getString(ARG_SUBTITLE_ID);
        mVideoType = args.getString(ARG_VIDEO_TYPE);
        mPlayDestination = (Common.PlayDestination) args.getSerializable(ARG_PLAY_DESTINATION);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBasicActivity());
        final boolean preferenceCanSearchSub = preferences.getBoolean("can_search_sub", false);
        // The comparison ignores case against the enum names; for example a MOVIE type with the
        // preference off stays disabled.
        mEnableSearchSub = (Common.VideoType.MOVIE.toString().equalsIgnoreCase(mVideoType) ||
                Common.VideoType.TVSHOW_EPISODE.toString().equalsIgnoreCase(mVideoType) ||
                Common.VideoType.TVSHOW.toString().equalsIgnoreCase(mVideoType)) && preferenceCanSearchSub;
        // Starting with empty lists means the adapter and refreshData never meet null before the
        // first response.
        mSubItems = new ArrayList<>();
        mProfileItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_player_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    private void setupViews(View root) {
        mListView = (ListView) root.findViewById(R.id.list);

        // The adapter reads mProfileItems straight from the fragment, so replacing that list and
        // calling notifyDataSetChanged is enough to redraw.
        mAdapter = new ProfileAdapter(getContext());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        final TextView ok = (TextView) root.findViewById(R.id.ok);
        final TextView cancel = (TextView) root.findViewById(R.id.cancel);
        mMessageText = (TextView) root.findViewById(R.id.message);
        mProgressBar = (MaterialProgressBar) root.findViewById(R.id.material_progressbar);
        mProgressBar.setVisibility(View.GONE);
        mLoadingView = root.findViewById(R.id.loading);
        // Without a callback (detached) nothing happens. A chosen subtitle already on the server
        // is reported and the dialog closes; a search result not yet downloaded is downloaded
        // first, and the dialog stays open until that request answers. With nothing chosen, null
        // is reported.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback == null) {
                    return;
                }
                if (mSubItem != null) {
                    if (mSubItem.isDownloaded) {
                        mCallback.onPlayerSubtitleSelected(mSubItem.subId);
                        dismiss();
                    } else {
                        downloadSearchSub(mSubItem);
                    }
                } else {
                    mCallback.onPlayerSubtitleSelected(null);
                    dismiss();
                }
            }
        });

        if (mEnableSearchSub) {
            cancel.setText(R.string.search_subtitle);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEnableSearchSub) {
                    getSearchSubtitles();
                } else {
                    dismiss();
                }
            }
        });

        setupToolbar();
        // Without a file id no request is made: the list is hidden and the message text stays
        // visible.
        if (mFileId != null) {
            mMessageText.setVisibility(View.GONE);
            getSubtitles();
        } else {
            mListView.setVisibility(View.GONE);
        }
    }

    private void setupToolbar() {
        setToolbarTitle(R.string.subtitle_title);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity that lacks Callback throws, so mCallback is a Callback while
        // attached; onDetach sets it back to null, which is why its users check for null.
        if (!(activity instanceof Callback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallback = (Callback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
        // Pending requests are aborted so their listeners do not run against a detached fragment.
        if (mSubtitleTask != null) {
            mSubtitleTask.abort();
        }
        if (mSearchSubTask != null) {
            mSearchSubTask.abort();
        }
        if (mDownloadSubTask != null) {
            mDownloadSubTask.abort();
        }
    }

    /**
     * Rebuilds every row from mSubItems and checks the one matching mSubItem; a null or empty list
     * shows the no-subtitle message instead. The loading view is hidden in both branches.
     */
    private void refreshData() {
        if (mSubItems != null && mSubItems.size() > 0) {
            mMessageText.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            mProfileItems = new ArrayList<>();
            for (final SubItem subItem : mSubItems) {
                final PlayerProfileItem profileItem = new PlayerProfileItem(PlayerProfileItem.TYPE_SUB,
                        subItem.subName,
                        subItem.subId,
                        subItem);
                // Search results have no id until downloaded, so they are matched by identity
                if (mSubItem != null && (mSubItem == subItem
                        || (mSubItem.subId != null && mSubItem.subId.equals(subItem.subId)))) {
                    profileItem.isSelected = true;
                }
                mProfileItems.add(profileItem);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            mMessageText.setVisibility(View.VISIBLE);
            mMessageText.setText(R.string.no_subtitle);
            mListView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the clicked row and unchecks every other row of the same type, so at most one
        // subtitle stays checked; clicking a checked row again clears mSubItem. PlayerProfileItem
        // does not override equals, so the match is by identity. Header rows ignore clicks.
        final PlayerProfileItem profileItem = mProfileItems.get(position);

        final int type = profileItem.getType();
        if (type == PlayerProfileItem.TYPE_HEADER) {
            return;
        }
        for (PlayerProfileItem item: mProfileItems) {
            if (item.equals(profileItem)) {
                item.isSelected = !item.isSelected;
                if (item.isSelected) {
                    mSubItem = item.getSubItem();
                } else {
                    mSubItem = null;
                }
            } else if (item.getType() == type) {
                item.isSelected = false;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the list and shows the loading view until the server answers. A response replaces
     * mSubItems and preselects the entry whose id equals the initial subtitle id. Either error
     * callback calls refreshData with the current list, which on first load is empty and so shows
     * the no-subtitle message.
     */
    public void getSubtitles() {
        mListView.setVisibility(View.GONE);
        mMessageText.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        mSubtitleTask = ConnectionManager.getSubtitleListV2(mFileId, new ConnectionManager.SubtitleV2Listener() {
            @Override
            public void onGetSubtitle(SubtitleV2Vo subtitleV2Vo) {
                // A response that arrives after the fragment has left its activity is dropped
                // before it touches views or resources.
                if (!isAdded()) {
                    return;
                }
                mSubtitles = subtitleV2Vo.getData();
                mSubItems = new ArrayList<>();
                for (SubtitleV2Vo.SubtitleV2 subtitle : mSubtitles) {
                    final SubItem subItem = new SubItem(subtitle.getId(), subtitle.getDisplayTitle());
                    mSubItems.add(subItem);
                    if (mInitSubtitleId != null && mInitSubtitleId.equals(subItem.subId)) {
                        mSubItem = subItem;
                    }
                }
                // With no server subtitles and Utils.needAutoDownloadSub true, a placeholder with
                // id "discover" is appended. It is preselected when Utils.isAutoDownloadSubId
                // accepts the initial id.
                if (Utils.needAutoDownloadSub(mVideoType, mPlayDestination) && mSubtitles.length == 0) {
                    final SubItem subItem = new SubItem("discover",
                            getString(R.string.discover_subtitle));
                    mSubItems.add(subItem);
                    if (Utils.isAutoDownloadSubId(mInitSubtitleId)) {
                        mSubItem = subItem;
                    }
                }
                refreshData();
            }

            @Override
            public void onGetError(int code) {
                refreshData();
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                refreshData();
            }
        });
    }

    /**
     * Shows the small progress bar during the search. Results are appended to mSubItems, not put
     * in place of it, so repeated searches add up, while checkIfNameExist keeps out names already
     * listed.
     */
    private void getSearchSubtitles() {
        mProgressBar.setVisibility(View.VISIBLE);
        mSearchSubTask = ConnectionManager.searchSubtitle(mFileId, new ConnectionManager.onSubtitleSearchListener() {
            @Override
            public void onGetError(int code) {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(getBasicActivity(), R.string.no_search_result, Toast.LENGTH_SHORT).show();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSubtitleSearch(SubtitleSearchResultVo subtitleSearchResultVo) {
                final List<SubtitleSearchResultVo.SubtitleSearchObject> searchObjectList
                        = subtitleSearchResultVo.getData().getSubtitles();
                // An empty result only raises a toast; the list is still refreshed below.
                if (searchObjectList.size() == 0) {
                    Toast.makeText(getBasicActivity(), R.string.no_search_result, Toast.LENGTH_SHORT).show();
                } else {
                    // skip subtitles already on the server
                    for (SubtitleSearchResultVo.SubtitleSearchObject object : searchObjectList) {
                        // add the subtitle only if its name is not in the list yet
                        if (!object.isDownloaded() && !checkIfNameExist(object)) {
                            final String subName = createSearchSubName(object);
                            // A search result gets no subId and isDownloaded false, so the OK
                            // button sends it to downloadSearchSub.
                            final SubItem subItem = new SubItem(subName,
                                                                object.getPluginId(),
                                                                object.getDownloadId(),
                                                                false);
                            mSubItems.add(subItem);
                        }
                    }
                }
                if (isAdded()) {
                    mProgressBar.setVisibility(View.GONE);
                    refreshData();
                }
            }
        });
    }

    /**
     * Shows a progress dialog while the chosen search result is downloaded to the server. On
     * success the item is marked downloaded and takes the server-assigned id, so it then behaves
     * like a server subtitle. The id is reported even if the fragment is gone, but the dialogs
     * close only while it is still added. A plain error closes just the progress dialog, leaving
     * the picker open to try again; a certificate error closes both.
     */
    private void downloadSearchSub(final SubItem item) {
        showProgressDialog();
        mDownloadSubTask = ConnectionManager.downloadSubtitle(mFileId, item.pluginId, item.downloadId,
                new ConnectionManager.onSubtitleDownloadedListener() {
            @Override
            public void onGetError(int code) {
                dismissProgressDialog();
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                dismissProgressDialog();
                dismiss();
            }

            @Override
            public void onSubtitleDownloaded(DownloadedSubtitleVo subtitleVo) {
                item.isDownloaded = true;
                item.subId = subtitleVo.getData().getId();
                if (mCallback != null) {
                    mCallback.onPlayerSubtitleSelected(item.subId);
                }
                if (isAdded()) {
                    dismissProgressDialog();
                    dismiss();
                }
            }
        });
    }

    /**
     * A result with an empty file name counts as existing, so it is never added. Otherwise its
     * built display name is compared with each listed subName, stopping at the first match.
     */
    private boolean checkIfNameExist(final SubtitleSearchResultVo.SubtitleSearchObject object) {
        if (TextUtils.isEmpty(object.getFileName())) {
            return true;
        }
        boolean nameExist = false;
        for (final SubItem subItem : mSubItems) {
            nameExist = subItem.subName.equals(createSearchSubName(object));
            if (nameExist) {
                break;
            }
        }
        return nameExist;
    }

    private String createSearchSubName(final SubtitleSearchResultVo.SubtitleSearchObject object) {
        // For example, plugin title P, language eng and file a.srt give "[P - eng]a.srt".
        return "[" + object.getpluginTitle() + " - " + object.getLanguageId() + "]" + object.getFileName();
    }

    /**
     * One subtitle choice. The two-argument constructor makes a server entry, local and already
     * downloaded. The four-argument one makes a search result that carries plugin and download
     * ids, with subId null until the download returns an id.
     */
    public static class SubItem {
        public String subId;
        public String subName;
        public String pluginId;
        public String downloadId;
        public boolean isLocal = false;
        public boolean isDownloaded = false;

        public SubItem(String subId, String subName) {
            this.subId = subId;
            this.subName = subName;
            isLocal = true;
            isDownloaded = true;
        }

        public SubItem(String subName, String pluginId, String downloadId, boolean isDownloaded) {
            this.subName = subName;
            this.pluginId = pluginId;
            this.downloadId = downloadId;
            this.isDownloaded = isDownloaded;
        }

        @Override
        public String toString() {
            return subName;
        }
    }

    /**
     * One list row. The type picks the layout in the adapter and groups rows for single choice in
     * onItemClick. Only isSelected changes after construction. TYPE_COUNT must stay above every
     * type value, since ListView needs getItemViewType below getViewTypeCount.
     */
    public static class PlayerProfileItem {
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_SUB = 1;
        public static final int TYPE_AUDIO = 2;

        public static final int TYPE_COUNT = 3;
        private final int mType;
        private final String mTitle;
        private final String mId;
        private final SubItem mSubItem;
        boolean isSelected;

        public PlayerProfileItem(int type, String title, String id, SubItem subItem) {
            mType = type;
            mTitle = title;
            mId = id;
            mSubItem = subItem;
        }

        public int getType() {
            return mType;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getId() {
            return mId;
        }

        public SubItem getSubItem() {
            return mSubItem;
        }
    }

    /**
     * Draws mProfileItems from the enclosing fragment, with one view type per row type, so
     * recycled views are reused only for rows of the same kind.
     */
    private class ProfileAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public ProfileAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mProfileItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mProfileItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            final PlayerProfileItem profileItem = mProfileItems.get(position);
            return profileItem.getType();
        }

        @Override
        public int getViewTypeCount() {
            return PlayerProfileItem.TYPE_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int viewType = getItemViewType(position);
            // A new view is inflated only when no recycled one is passed in; an unknown type would
            // leave convertView null.
            if (convertView == null) {
                switch (viewType) {
                    case PlayerProfileItem.TYPE_HEADER:
                        convertView = mInflater.inflate(R.layout.player_profile_header, parent, false);
                        break;
                    case PlayerProfileItem.TYPE_SUB:
                    case PlayerProfileItem.TYPE_AUDIO:
                        convertView = mInflater.inflate(R.layout.player_profile_list_item, parent, false);
                        break;
                }
            }
            final PlayerProfileItem profileItem = mProfileItems.get(position);
            switch (viewType) {
                case PlayerProfileItem.TYPE_HEADER:
                    final TextView headerTitle = convertView.findViewById(R.id.profile_header);
                    headerTitle.setText(profileItem.getTitle());
                    break;
                case PlayerProfileItem.TYPE_SUB:
                case PlayerProfileItem.TYPE_AUDIO:
                    // The list item layout must hold a CheckedTextView with this title id; its
                    // check mark mirrors isSelected.
                    final CheckedTextView itemTitle = convertView.findViewById(androidx.media.R.id.title);
                    itemTitle.setText(profileItem.getTitle());
                    itemTitle.setChecked(profileItem.isSelected);
                    break;
            }
            return convertView;
        }
    }
}
