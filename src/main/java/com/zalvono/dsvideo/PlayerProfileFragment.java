/*
 * Shows a dialog where the user picks one subtitle for a video file and hands the choice, together
 * with an audio id, back to the host activity. onCreate reads the file id, the preselected
 * subtitle id and the video type from the arguments, and decides whether searching for subtitles
 * is offered. setupViews wires the list and buttons, then getSubtitles fetches the server list
 * into mSubItems. refreshData turns mSubItems into the PlayerProfileItem rows that ProfileAdapter
 * draws. Clicks change the selection, and OK either reports it through Callback or first downloads
 * a chosen search result. The host must implement Callback, and any network tasks still running
 * are aborted on detach.
 */
package com.zalvono.dsvideo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.Nullable;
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

/**
 * Subtitle (& Audio) Selector
 */
public class PlayerProfileFragment extends BasicDialogFragment implements
        AdapterView.OnItemClickListener {

  public static final String TAG = PlayerProfileFragment.class.getSimpleName();

  /**
   * Implemented by the host activity; either argument is null when nothing of that kind is
   * selected.
   */
  public interface Callback {
    void onPlayerProfileSelected(String selectedSub, String selectedAudio);
  }

  private View mLoadingView;
  private ListView mListView;
  private TextView mMessageText;
  private BaseAdapter mAdapter;
  private List<PlayerProfileItem> mProfileItems;
  private String mFileId;
  private Callback mCallback;
  /**
   * Raw result of the last list fetch; it is only read while mSubItems is being rebuilt.
   */
  private SubtitleV2Vo.SubtitleV2[] mSubtitles;
  /**
   * Source list for the rows: the server subtitles, plus any search results appended by
   * getSearchSubtitles.
   */
  private List<SubItem> mSubItems;
  /**
   * Current subtitle choice, or null for none; a search result here has a null subId until it is
   * downloaded.
   */
  private SubItem mSubItem;
  /**
   * Subtitle id from the arguments, selected automatically when the server list arrives.
   */
  private String mInitSubtitleId;
  private String mAudioId;
  private NetworkTask mSubtitleTask;
  private NetworkTask mSearchSubTask;
  private NetworkTask mDownloadSubTask;
  private MaterialProgressBar mProgressBar;
  /**
   * Set once in onCreate; when true the cancel button becomes a search button.
   */
  private boolean mEnableSearchSub;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundle = getArguments();
    // Without arguments the dialog closes at once and the fields keep their defaults.
    if (bundle == null) {
      dismiss();
    } else {
      mFileId = bundle.getString("file_id");
      mInitSubtitleId = bundle.getString("subtitle_id");
      String videoType = bundle.getString("type");

      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBasicActivity());

      boolean isNeedSearchSubs = false;

      // Check video type
      if (Common.VideoType.MOVIE.toString().equalsIgnoreCase(videoType) ||
          Common.VideoType.TVSHOW_EPISODE.toString().equalsIgnoreCase(videoType) ||
          Common.VideoType.TVSHOW.toString().equalsIgnoreCase(videoType)) {
        isNeedSearchSubs = true;
      }

      // Check subtitle plugin status
      boolean supportSearchSub = sharedPref.getBoolean("can_search_sub", false);
      mEnableSearchSub = isNeedSearchSubs && supportSearchSub;

      // Starting with empty lists lets search results be appended and the adapter count rows
      // before the first fetch returns.
      mSubItems = new ArrayList<>();
      mProfileItems = new ArrayList<>();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_player_profile, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    setupViews(view);
  }

  private void setupViews(View v) {

    mListView = (ListView) v.findViewById(R.id.list);
    mAdapter = new ProfileAdapter(getContext());
    mListView.setAdapter(mAdapter);
    mListView.setOnItemClickListener(this);

    TextView mOK = (TextView) v.findViewById(R.id.ok);
    TextView mCancel = (TextView) v.findViewById(R.id.cancel);
    mMessageText = (TextView) v.findViewById(R.id.message);

    mProgressBar = (MaterialProgressBar) v.findViewById(R.id.material_progressbar);
    mProgressBar.setVisibility(View.GONE);

    mLoadingView = v.findViewById(R.id.loading);

    // A downloaded subtitle is reported at once; a search result is downloaded first and reported
    // by downloadSearchSub; with no selection a null subtitle is reported. When no callback is
    // attached the click does nothing.
    mOK.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mCallback != null) {
          if (mSubItem != null) {
            if (mSubItem.isDownloaded) {
              mCallback.onPlayerProfileSelected(mSubItem.subId, mAudioId);
              dismiss();
            } else {
              downloadSearchSub(mSubItem);
            }
          } else {
            mCallback.onPlayerProfileSelected(null, mAudioId);
            dismiss();
          }
        }
      }
    });

    // One button serves either as cancel or as the trigger for a subtitle search.
    if (mEnableSearchSub) {
      mCancel.setText(R.string.search_subtitle);
    }

    mCancel.setOnClickListener(new View.OnClickListener() {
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

    // Without a file id there is nothing to fetch, so the list is hidden and the message view
    // stays visible.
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

    // Failing here, at attach time, means the OK button and the download listener can pass the
    // selection on through mCallback.
    if (!(activity instanceof Callback)) {
      throw new IllegalStateException("Activity must implement fragment's callbacks.");
    }
    mCallback = (Callback) activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Each task that was started is aborted, and the callback is cleared so the download listener
    // no longer reports to a detached host.
    mCallback = null;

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
   * Rebuilds every row from mSubItems and then notifies the adapter; an empty or null list shows
   * the no-subtitle message instead.
   */
  private void refreshData() {
    if (mSubItems != null && mSubItems.size() > 0) {
      mMessageText.setVisibility(View.GONE);
      mListView.setVisibility(View.VISIBLE);
      mLoadingView.setVisibility(View.GONE);

      mProfileItems = new ArrayList<>();
      for (SubItem subItem : mSubItems) {
        PlayerProfileItem item = new PlayerProfileItem(
                PlayerProfileItem.TYPE_SUB,
                subItem.subName,
                subItem.subId,
                subItem);

        // Search results have no subtitle id until downloaded
        if (mSubItem != null && (mSubItem == subItem
                || (mSubItem.subId != null && mSubItem.subId.equals(subItem.subId)))) {
          item.isSelected = true;
        }

        mProfileItems.add(item);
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

    // Header rows cannot be selected, so clicks on them are ignored.
    PlayerProfileItem currentItem = mProfileItems.get(position);
    int type = currentItem.getType();
    if (type == PlayerProfileItem.TYPE_HEADER) return;

    // Works like radio buttons within one row type: clicking B while A is selected selects B and
    // clears A, and clicking B again leaves nothing selected. equals is not overridden, so only
    // the clicked instance matches.
    for (PlayerProfileItem item : mProfileItems) {
      if (item.equals(currentItem)) {
        item.isSelected = !item.isSelected;
        if (type == PlayerProfileItem.TYPE_SUB) {
          if (item.isSelected) {
            mSubItem = item.getSubItem();
          } else {
            mSubItem = null;
          }
        } else if (type == PlayerProfileItem.TYPE_AUDIO) {
          if (item.isSelected) {
            mAudioId = item.getId();
          } else {
            mAudioId = null;
          }
        }
      } else {
          if (item.getType() == type) {
            item.isSelected = false;
          }
      }
    }

    mAdapter.notifyDataSetChanged();
  }

  /**
   * Replaces mSubItems with the server list, which drops any search results appended earlier. Both
   * error paths still call refreshData, so the current list is shown again, or the no-subtitle
   * message if it is empty.
   */
  public void getSubtitles() {
    mListView.setVisibility(View.GONE);
    mMessageText.setVisibility(View.GONE);
    mLoadingView.setVisibility(View.VISIBLE);

    mSubtitleTask = ConnectionManager.getSubtitleListV2(mFileId, new ConnectionManager.SubtitleV2Listener() {
      @Override
      public void onGetSubtitle(SubtitleV2Vo result) {
        mSubtitles = result.getData();
        mSubItems = new ArrayList<>();
        for (SubtitleV2Vo.SubtitleV2 sub : mSubtitles) {
          String name = sub.getDisplayTitle();
          SubItem item = new SubItem(sub.getId(), name);
          mSubItems.add(item);
          if (mInitSubtitleId != null && mInitSubtitleId.equals(item.subId)) {
            mSubItem = item;
          }
        }
        refreshData();
      }

      @Override
      public void onGetError(int error) {
        refreshData();
      }

      @Override
      public void onCertFingerprintError(CertificateFingerprintException ex) {
        refreshData();
      }
    });
  }

  /**
   * Appends only results that are not already downloaded and whose composed name is not yet
   * listed, then redraws.
   */
  private void getSearchSubtitles() {
    mProgressBar.setVisibility(View.VISIBLE);
    mSearchSubTask = ConnectionManager.searchSubtitle(mFileId, new ConnectionManager.onSubtitleSearchListener() {
      @Override
      public void onGetError(int error) {
        mProgressBar.setVisibility(View.GONE);
        Toast.makeText(getBasicActivity(), R.string.no_search_result, Toast.LENGTH_SHORT).show();
        mAdapter.notifyDataSetChanged();
      }

      @Override
      public void onCertFingerprintError(CertificateFingerprintException ex) {
        mProgressBar.setVisibility(View.GONE);
      }

      @Override
      public void onSubtitleSearch(SubtitleSearchResultVo result) {
        List<SubtitleSearchResultVo.SubtitleSearchObject> searchSubs = result.getData().getSubtitles();
        if (searchSubs.size() == 0) {
          Toast.makeText(getBasicActivity(), R.string.no_search_result, Toast.LENGTH_SHORT).show();
        } else {
          for (SubtitleSearchResultVo.SubtitleSearchObject searchResult : searchSubs) {
            if (!searchResult.isDownloaded() && !checkIfNameExist(searchResult)) {
              String name = createSearchSubName(searchResult);
              SubItem item = new SubItem(name,
                      searchResult.getPluginId(),
                      searchResult.getDownloadId(),
                      false);
              mSubItems.add(item);
            }
          }
        }
        // The progress bar and list are updated only while the fragment is still attached.
        if (isAdded()) {
          mProgressBar.setVisibility(View.GONE);
          refreshData();
        }
      }
    });
  }

  /**
   * On success the item is marked downloaded and given the new server id, so the row stays
   * selected when matched by id. On a plain error only the progress dialog closes, so the user can
   * retry with OK.
   */
  private void downloadSearchSub(final SubItem item) {
    showProgressDialog();
    mDownloadSubTask = ConnectionManager.downloadSubtitle(mFileId, item.pluginId, item.downloadId, new ConnectionManager.onSubtitleDownloadedListener() {
      @Override
      public void onGetError(int error) {
        dismissProgressDialog();
      }

      @Override
      public void onCertFingerprintError(CertificateFingerprintException ex) {
        dismissProgressDialog();
        dismiss();
      }

      @Override
      public void onSubtitleDownloaded(DownloadedSubtitleVo result) {
        item.isDownloaded = true;
        item.subId = result.getData().getId();
        if (mCallback != null) {
          mCallback.onPlayerProfileSelected(item.subId, mAudioId);
        }
        if (isAdded()) {
          dismissProgressDialog();
          dismiss();
        }
      }
    });
  }

  /**
   * Returns true for an empty file name, which makes the caller skip that result; otherwise it
   * compares the composed name with every listed subName.
   */
  private boolean checkIfNameExist(SubtitleSearchResultVo.SubtitleSearchObject searchResult) {
    if (!TextUtils.isEmpty(searchResult.getFileName())) {
      for (SubItem item : mSubItems) {
        if (item.subName.equals(createSearchSubName(searchResult))) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  /**
   * For example, plugin title "P", language "en" and file "a.srt" give "[P - en]a.srt".
   */
  private String createSearchSubName(SubtitleSearchResultVo.SubtitleSearchObject searchResult) {
    return "[" + searchResult.getpluginTitle() + " - " + searchResult.getLanguageId() + "]" + searchResult.getFileName();
  }

  /**
   * The two-argument constructor builds a server subtitle (local and downloaded); the
   * four-argument one builds a search result that carries the plugin and download ids needed for
   * downloading.
   */
  public static class SubItem {
    String subId;
    String subName;

    String pluginId;
    String downloadId;
    boolean isLocal = true;
    boolean isDownloaded = true;

    public SubItem(String subId, String subName) {
      this.subId = subId;
      this.subName = subName;
    }

    public SubItem(String subName, String pluginId, String downloadId, boolean isDownloaded) {
      this.isLocal = false;
      this.isDownloaded = isDownloaded;
      this.subName = subName;
      this.pluginId = pluginId;
      this.downloadId = downloadId;
    }

    @Override
    public String toString() {
      return subName;
    }
  }

  /**
   * Reads mProfileItems directly, so refreshData can replace that list and then only needs to call
   * notifyDataSetChanged.
   */
  private class ProfileAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    public ProfileAdapter(Context context) {
      mInflater = (LayoutInflater) context
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
      return position;
    }

    /**
     * ListView requires each getItemViewType value to lie below this count; the three type
     * constants are 0 to 2.
     */
    @Override
    public int getViewTypeCount() {
      return PlayerProfileItem.TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
      return mProfileItems.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = null;
      int type = getItemViewType(position);

      // ListView recycles views by view type, so a non-null convertView already has the layout
      // that matches this row's type.
      if (convertView == null) {
        switch (type) {
          case PlayerProfileItem.TYPE_HEADER:
            view = mInflater.inflate(R.layout.player_profile_header, parent, false);
            break;
          case PlayerProfileItem.TYPE_SUB:
          case PlayerProfileItem.TYPE_AUDIO:
            view = mInflater.inflate(R.layout.player_profile_list_item, parent, false);
            break;
        }
      } else {
        view = convertView;
      }

      PlayerProfileItem item = mProfileItems.get(position);
      switch (type) {
        case PlayerProfileItem.TYPE_HEADER:
          ((TextView) view.findViewById(R.id.profile_header)).setText(item.getTitle());
          break;
        case PlayerProfileItem.TYPE_SUB:
        case PlayerProfileItem.TYPE_AUDIO:
          CheckedTextView title = (CheckedTextView) view.findViewById(R.id.title);
          title.setText(item.getTitle());
          title.setChecked(item.isSelected);
          break;
      }
      return view;
    }
  }

  /**
   * One list row; isSelected is changed both by onItemClick and by refreshData when a selection is
   * restored.
   */
  public static class PlayerProfileItem {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_SUB = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_COUNT = 3;

    boolean isSelected;
    private int mType;
    private String mTitle;
    private String mId;
    private SubItem mSubItem;

    public PlayerProfileItem(int type, String title, String id, SubItem item) {
      mType = type;
      mTitle = title;
      mId = id;
      mSubItem = item;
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
}
