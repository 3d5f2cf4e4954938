/*
 * Drives playback of one video against a server web API: it loads video details, picks a file,
 * fetches playback settings, audio tracks, subtitles and track info in the background, then
 * chooses a stream format and launches either the in-app player activity or an outside player app.
 * One shared instance, replaced by createInstance and tied to a UI fragment by setBindFragment,
 * holds all selections, ready flags and task handles. Server requests run as NetworkTask objects
 * on the thread pool and report back through completion and exception listeners. The expected
 * order is a file selection, then openPlayerPage once the four ready flags are set, then an
 * open-stream call, with closeStream before any reopen and setWatchStatus when playback ends.
 * Open-stream failures become dialogs that retry with another format, ask for a PIN, or report
 * failure through OpenStreamListener.
 */
package com.zalvono.dsvideo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.model.SubtitleItem;
import com.zalvono.dsvideo.model.SubtitleSearchItem;
import com.zalvono.dsvideo.model.Video;
import com.zalvono.dsvideo.model.VideoItem;
import com.zalvono.dsvideo.model.VideoItems;
import com.zalvono.dsvideo.model.vo.AudioTrackVo;
import com.zalvono.dsvideo.model.vo.PlaybackSettingVo;
import com.zalvono.dsvideo.model.vo.StreamInfoVo;
import com.zalvono.dsvideo.model.vo.SubtitleSearchResultVo;
import com.zalvono.dsvideo.model.vo.SubtitleV2Vo;
import com.zalvono.dsvideo.model.vo.TrackInfoVo;
import com.zalvono.dsvideo.net.ErrorCode;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.ui.ParentalControlDialogFragment;
import com.zalvono.dsvideo.ui.PlaybackOverlayActivity;
import com.zalvono.sylib.net.NetworkTask;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlayControlHelper {

    /**
     * Request codes passed to startActivityForResult, so that onActivityResult can tell which
     * player returned and which extras to read.
     */
    private static final int REQUEST_CODE_MXPLAYER = 1357;
    private static final int REQUEST_CODE_OTHER_PLAYER = 1358;
    private static final int REQUEST_CODE_VLC = 1359;
    /**
     * The bound fragment's activity; dialogs, string lookups and local broadcasts all use it, so
     * setBindFragment must run before any of them.
     */
    private Context mContext;
    private Fragment mFragment;
    /**
     * Identity of the current video; setVideoItem overwrites id and type, while the collection and
     * TV show ids stay as passed to createInstance.
     */
    private String mVideoId;
    private String mCollectionId;
    private String mTVShowId;
    private String mVideoType;
    private VideoItem mVideoItem;
    private OpenStreamListener mOpenStreamListener;

    /**
     * Position of the current video inside the list last given to GetRelatedVideosListener; 0
     * until a related-list fetch sets it.
     */
    private int mRelatedVideoInitIndex = 0;

    /**
     * The file chosen for playback; the audio track and subtitle selections refer to it.
     */
    private VideoItem.File mSelectedFile;
    /**
     * Video codec profile from the track-info call; canVideoCodecPlayRaw compares it against the
     * unsupported-profile list, so it stays null until getTrackInfo succeeds.
     */
    private String mVideoCodecProfile;

    /**
     * Saved per-file audio and subtitle choice; selectDefaultAudioTrack and setDefaultSubtitle
     * read it, which is why it is fetched before those loads start.
     */
    private PlaybackSettingVo mPlaybackSettingVo;

    private AudioTrackVo.TrackInfo[] mAudioTracks;
    private AudioTrackVo.TrackInfo mSelectedAudioTrack;
    /**
     * The selection before the latest selectAudioTrack call; handleNotSupportAudioTrack uses it to
     * go back when the user declines playing raw.
     */
    private AudioTrackVo.TrackInfo mPreviousSelectedAudioTrack;

    private List<SubtitleV2Vo> mSubtitles;
    private SubtitleItem mSelectedSubtitle;
    private List<SubtitleItem> mSubtitleItems;
    private List<SubtitleSearchItem> mSearchSubs;
    private StreamInfoVo mStreamInfoVo;

    /**
     * Each flag is cleared by resetData and set when its load succeeds or fails; readyToPlay needs
     * all four to be true.
     */
    private boolean mIsPlaybackSettingReady;
    private boolean mIsAudioTrackReady;
    private boolean mIsSubtitleReady;
    private boolean mIsTrackInfoReady;
    private boolean mInfoLoaded;

    /**
     * True only after the user picks a track by hand; selectDefaultAudioTrack clears it, and
     * handleNotSupportAudioTrack uses it to choose between the raw-play dialog and the track list.
     */
    private boolean mIsAudioTrackSelectByUser;

    /**
     * Set when openPlayerPage is called before the loads finish; the load callbacks check it and
     * retry the open.
     */
    private boolean mPlayPending = false;

    private GetAudioTrackListener mGetAudioTrackListener;

    private WebApiConnectionManager mCM;
    /**
     * The single shared helper; createInstance replaces it, so a new instance drops all selections
     * and task handles of the old one.
     */
    private static PlayControlHelper sInstance;
    /**
     * Start position passed to the players, in milliseconds; resumePlayBackThenOpenStream resets
     * it to 0 and the resume dialog may set it from the file's saved position.
     */
    private long mPlayPositionMilliSecs;

    /**
     * One handle per kind of request, so that starting a new request of a kind aborts the earlier
     * one of that kind first.
     */
    private NetworkTask<Void, Void, Void> mSetPlaybackSettingTask;
    private NetworkTask<Void, Void, Void> mSetWatchStatusTask;
    private NetworkTask<Void, Void, VideoItems> mVideoInfoTask;
    private NetworkTask<Void, Void, PlaybackSettingVo> mGetPlaybackSettingTask;
    private NetworkTask<Void, Void, VideoItems> mRelatedVideosTask;
    private NetworkTask<Void, Void, AudioTrackVo> mAudioTrackTask;
    private NetworkTask<Void, Void, TrackInfoVo> mTrackInfoTask;
    private NetworkTask<Void, Void, List<SubtitleV2Vo>> mSubtitleTask;
    private NetworkTask<Void, Void, SubtitleSearchResultVo> mSearchSubtitleTask;
    private NetworkTask<Void, Void, SubtitleV2Vo> mDownloadSubtitleTask;
    private NetworkTask<Void, Void, StreamInfoVo> mOpenStreamTask;
    private NetworkTask<Void, Void, Void> mCloseStreamTask;

    private PlayControlHelper(String videoId, String videoType, String tvShowId, String collectionId) {

        this.mVideoId = videoId;
        this.mVideoType = videoType;
        this.mTVShowId = tvShowId;
        this.mCollectionId = collectionId;

        // Server requests below all go through this shared connection manager.
        mCM = WebApiConnectionManager.getInstance();
    }

    /**
     * Replaces the shared instance with a fresh one for the given video; a caller must then call
     * setBindFragment before anything that shows a dialog or sends a broadcast.
     */
    public static PlayControlHelper createInstance(String videoId, String videoType, String tvShowId, String collectionId) {
        sInstance = new PlayControlHelper(videoId, videoType, tvShowId, collectionId);
        return sInstance;
    }

    /**
     * When no instance exists the welcome page is shown and null is still returned, so callers get
     * null in that case.
     */
    public static PlayControlHelper getInstance() {
        if (sInstance == null) {
            Utils.showWelcomePage();
        }
        return sInstance;
    }

    /**
     * Stores the fragment and takes its current activity as the context; if called before the
     * fragment is attached, mContext is null.
     */
    public void setBindFragment(Fragment f) {
        this.mFragment = f;
        this.mContext = mFragment.getActivity();
    }

    /**
     * Loads the video's details from the cache or the server and stores them in mVideoItem. With
     * ignoreCache the cached entry is dropped first, which forces a server fetch; setWatchStatus
     * and setIsWatched use this to pull fresh watch ratios.
     */
    public void getVideoInfo(boolean ignoreCache, final GetVideoInfoListener listener) {
        // Clearing the pending flag means a play request made before this reload is not carried
        // out automatically when later loads finish.
        mPlayPending = false;
        final CacheManager cm = CacheManager.getInstance();
        if (ignoreCache) {
            cm.removeVideoItemCache(mVideoType, mVideoId);
        }

        // Stays false until an item has been delivered, so isInfoLoaded reports false during a
        // server fetch.
        mInfoLoaded = false;
        if (mVideoInfoTask != null) {
            mVideoInfoTask.abort();
        }

        // On a cache hit the listener is called right away on the calling thread, before this
        // method returns.
        if (cm.getVideoItemCache(mVideoType, mVideoId) != null) {
            mVideoItem = cm.getVideoItemCache(mVideoType, mVideoId);
            if (listener != null) {
                listener.onGetVideoInfo(mVideoItem);
            }
            mInfoLoaded = true;
        }else {
            mVideoInfoTask = new NetworkTask<Void, Void, VideoItems>() {
                @Override
                protected VideoItems doNetworkAction() throws IOException {
                    return mCM.getVideoInfo(mVideoId, mVideoType);
                }
            }.setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
                @Override
                public void onComplete(VideoItems videoItems) {
                    // The server reply is treated as a list whose first entry is this video; that
                    // item is cached under the same type and id key.
                    VideoItem videoItem = videoItems.getItems().get(0);
                    cm.putVideoItemCache(mVideoType, mVideoId, videoItem);
                    mVideoItem = videoItem;
                    if(listener !=null) {
                        listener.onGetVideoInfo(mVideoItem);
                    }

                    mInfoLoaded = true;
                }
            });
            mVideoInfoTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception e) {
                    if (e instanceof WebApiException) {
                        int error = ((WebApiException) e).getError();
                        // Error 105 sends the user to the welcome page; other errors leave
                        // mInfoLoaded false and never call the listener.
                        if (error == 105) {
                            Utils.showWelcomePage(mFragment);
                        }
                    }
                }
            });
            mVideoInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Adopts an item the caller already has, without a fetch, and then picks its largest file;
     * enablePlayControl false skips all playback loads.
     */
    public void setVideoItem(VideoItem videoItem, boolean enablePlayControl) {
        mVideoItem = videoItem;
        mVideoId = videoItem.getId();
        mVideoType = videoItem.getType();

        mInfoLoaded = true;
        selectLargestFile(enablePlayControl);
    }

    public VideoItem getVideoItem() {
        return mVideoItem;
    }

    public boolean isInfoLoaded() {
        return mInfoLoaded;
    }

    public String getVideoType() {
        return mVideoType;
    }

    /**
     * Clears every per-file result so a newly selected file never shows the previous file's
     * tracks, subtitles or codec profile; mPlaybackSettingVo is not cleared here and is
     * overwritten only by a later successful settings fetch.
     */
    private void resetData() {
        mIsPlaybackSettingReady = false;
        mIsAudioTrackReady = false;
        mIsSubtitleReady = false;
        mIsTrackInfoReady = false;
        mSelectedAudioTrack = null;
        mPreviousSelectedAudioTrack = null;
        mSelectedSubtitle = null;
        mAudioTracks = null;
        mSubtitles = null;
        mSubtitleItems = null;
        mVideoCodecProfile = null;
    }

    public void selectLargestFile() {
        selectLargestFile(true);
    }

    /**
     * selectLargestFile() default select largest file.
     */
    private void selectLargestFile(boolean enablePlayControl) {
        // Picks the file with the greatest numeric size and selects it. For sizes "700", "1500"
        // and "900" the second file is chosen. Because the current pick is parsed on each
        // comparison, an unparsable size on files[0] makes every comparison throw, so files[0]
        // stays chosen.
        VideoItem.File[] files = mVideoItem.getAdditional().getFiles();

        VideoItem.File selectedFile = files[0];
        if(files.length > 1) {
            for (int i = 1; i < files.length; i++) {
                VideoItem.File file = files[i];

                try {
                    if(Long.valueOf(selectedFile.getFileSize()) < Long.valueOf(file.getFileSize()))
                        selectedFile = file;
                }catch (NumberFormatException e){
                    // Skip files whose size can't be parsed.
                }
            }
        }

        selectFile(selectedFile, null, enablePlayControl);
    }

    public void selectFile(VideoItem.File file, GetAudioTrackListener listener) {
        selectFile(file, listener, true);
    }

    /**
     * Resets per-file state, stores the file and listener, then either starts the loads or marks
     * everything ready. Marking all four flags true without loading lets readyToPlay pass with no
     * audio tracks, subtitles or codec profile.
     */
    private void selectFile(VideoItem.File file, GetAudioTrackListener listener, boolean enablePlayControl) {
        resetData();

        mSelectedFile = file;
        mGetAudioTrackListener = listener;

        if(enablePlayControl) {
            // When playback settings are supported, the settings fetch runs first and starts the
            // other three loads from its callbacks, because the default audio track and subtitle
            // depend on the saved settings.
            if (Utils.supportPlaybackSetting()) {
                getPlaybackSettings();
            } else {
                mIsPlaybackSettingReady = true;
                getAudioTracksFromDS();
                getSubtitles();
                getTrackInfo();
            }
        }else{
            mIsPlaybackSettingReady = true;
            mIsAudioTrackReady = true;
            mIsSubtitleReady = true;
            mIsTrackInfoReady = true;
        }
    }

    /**
     * Fetches saved settings for the selected file, then starts the audio, subtitle and track-info
     * loads whether the fetch succeeds or fails, so a failed settings call never blocks playback.
     */
    private void getPlaybackSettings() {
        if(mGetPlaybackSettingTask != null){
            mGetPlaybackSettingTask.abort();
        }

        mGetPlaybackSettingTask = new NetworkTask<Void, Void, PlaybackSettingVo>() {
            @Override
            protected PlaybackSettingVo doNetworkAction() throws IOException {
                return mCM.getPlaybackSetting(mSelectedFile.getId());
            }
        }.setOnCompleteListener(new NetworkTask.OnCompleteListener<PlaybackSettingVo>() {
            @Override
            public void onComplete(PlaybackSettingVo vo) {
                mPlaybackSettingVo = vo;
                mIsPlaybackSettingReady = true;

                getAudioTracksFromDS();
                getSubtitles();
                getTrackInfo();
            }
        });

        mGetPlaybackSettingTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                // On failure mPlaybackSettingVo keeps whatever it held before, and the defaults
                // fall back to the first audio track and first subtitle only when it is null.
                mIsPlaybackSettingReady = true;

                getAudioTracksFromDS();
                getSubtitles();
                getTrackInfo();
            }
        });

        mGetPlaybackSettingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public VideoItem.File getSelectedFile() {
        return mSelectedFile;
    }

    public AudioTrackVo.TrackInfo getSelectedAudioTrack() {
        return mSelectedAudioTrack;
    }

    /**
     * Finds the selected track's index by comparing ids with each entry of mAudioTracks; returns 0
     * when nothing is loaded, nothing is selected or no id matches.
     */
    public int getSelectedAudioTrackNumber() {

        if ((mAudioTracks != null) && (mAudioTracks.length > 0) && (mSelectedAudioTrack != null)) {
            for (int i=0; i<mAudioTracks.length; i++) {
                if (mAudioTracks[i].getId().equals(mSelectedAudioTrack.getId())){

                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Converts the selected track's index into an index that skips tracks needing remux, since
     * those are not counted in the renumbered list. Example: codecs ac3 (needing remux), aac, aac
     * give the map 0, 0, 1, so selecting the third track returns 1; a selected track that needs
     * remux also maps to 0.
     */
    public int getSelectedAudioTrackNumForExoPlayer() {

        if ((mAudioTracks == null) || (mAudioTracks.length == 0)) {
            return 0;

        } else {
            int[] audioTrackMap = new int[mAudioTracks.length]; // Map original audio track number to the new audio track number for ExoPlayer
            int newAudioTrackNum = 0;

            for (int i=0; i<mAudioTracks.length; i++) {
                if (needRemux(mAudioTracks[i].getCodec())) {
                    audioTrackMap[i] = 0;  // remux tracks map to 0

                } else {
                    audioTrackMap[i] = newAudioTrackNum;
                    newAudioTrackNum++;
                }
            }

            return audioTrackMap[getSelectedAudioTrackNumber()];
        }
    }

    public int getRelatedVideoInitIndex() {
        return mRelatedVideoInitIndex;
    }

    /**
     * Starts the related-list fetch for the current video; a collection id takes priority over the
     * video type, and an unrecognized type calls nothing, so the listener is never invoked.
     */
    public void getRelatedVideos(final GetRelatedVideosListener listener) {
        mRelatedVideoInitIndex = 0;
        if (mCollectionId != null) {
            getCollectionVideos(listener);
        }else {
            switch (mVideoType) {
                case "movie":
                    getRelatedMovies(listener);
                    break;
                case "tvshow_episode":
                    getTVShowEpisodes(listener);
                    break;
                case "home_video":
                    getNearDateVideos("home_video", listener);
                    break;
                case "tv_record":
                    getNearDateVideos("tv_record", listener);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Uses the cached collection list when present, otherwise fetches up to 1000 items from offset
     * 0 and caches the full reply. In both cases the listener gets the list with the current video
     * removed.
     */
    private void getCollectionVideos(final GetRelatedVideosListener listener) {
        if(mRelatedVideosTask != null){
            mRelatedVideosTask.abort();
        }

        final CacheManager cm = CacheManager.getInstance();
        if (cm.getCollectionVideoListCache(mCollectionId) != null) {
            if (listener != null) {
                listener.onGetRelatedVideos(
                        createNewListWithoutSelf(
                                cm.getCollectionVideoListCache(mCollectionId).getItems()));
            }
        }else {
            mRelatedVideosTask = new NetworkTask<Void, Void, VideoItems>() {
                @Override
                protected VideoItems doNetworkAction() throws IOException {
                    return mCM.getCollectionVideos(mCollectionId, 0, 1000);
                }
            }.setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
                @Override
                public void onComplete(VideoItems videoItems) {
                    cm.putCollectionVideoListCache(mCollectionId, videoItems);
                    if (listener != null) {
                        listener.onGetRelatedVideos(createNewListWithoutSelf(videoItems.getItems()));
                    }
                }
            });
            mRelatedVideosTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception e) {
                }
            });
            mRelatedVideosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Copies the list without the current video and records where the video stood. Example: for A,
     * B, C with the current video at index 2, the result is A, B and the index 2 is not below the
     * new size 2, so the loop lowers it to 1. If the video is absent the index stays 0; on an
     * empty list the loop stops at 0.
     */
    private List<VideoItem> createNewListWithoutSelf(List<VideoItem> videoItems){
        List<VideoItem> newVideoItemList = new ArrayList<VideoItem>();
        for (int i = 0; i < videoItems.size(); i++) {
            VideoItem videoItem = videoItems.get(i);
            if(videoItem.getId().equals(mVideoId) &&
                    videoItem.getType().equals(mVideoType)){
                mRelatedVideoInitIndex = i;
            }else{
                newVideoItemList.add(videoItem);
            }
        }

        while(mRelatedVideoInitIndex >= newVideoItemList.size()){
            if(mRelatedVideoInitIndex<=0){
                break;
            }
            --mRelatedVideoInitIndex;
        }

        return newVideoItemList;
    }

    /**
     * Fetches up to 30 related movies from offset 0 and passes them on unchanged;
     * mRelatedVideoInitIndex stays at the 0 set by getRelatedVideos.
     */
    private void getRelatedMovies(final GetRelatedVideosListener listener) {

        if(mRelatedVideosTask != null){
            mRelatedVideosTask.abort();
        }

        mRelatedVideosTask = new NetworkTask<Void, Void, VideoItems>() {
            @Override
            protected VideoItems doNetworkAction() throws IOException {
                return mCM.getRelatedMovies(mVideoId, 0, 30);
            }
        }.setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
            @Override
            public void onComplete(VideoItems videoItems) {
                if(listener != null) {
                    listener.onGetRelatedVideos(videoItems.getItems());
                }
            }
        });
        mRelatedVideosTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
            }
        });
        mRelatedVideosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches all episodes of the show in the video's library, keeps only those in the current
     * video's season, sorts them by VideoItem's natural order and records where the current
     * episode sits; the current episode stays in the list.
     */
    private void getTVShowEpisodes(final GetRelatedVideosListener listener) {
        if(mRelatedVideosTask != null){
            mRelatedVideosTask.abort();
        }

        mRelatedVideosTask = new NetworkTask<Void, Void, VideoItems>() {
            @Override
            protected VideoItems doNetworkAction() throws IOException {
                return mCM.getTVShowEpisodes(mVideoItem.getLibraryId(), mTVShowId);
            }
        }.setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
            @Override
            public void onComplete(VideoItems videoItems) {
                int sn = mVideoItem.getSeason();
                List<VideoItem> episodes = new ArrayList<VideoItem>();
                for (VideoItem videoItem : videoItems.getItems()) {
                    if (videoItem.getSeason() == sn) {
                        episodes.add(videoItem);
                    }
                }
                Collections.sort(episodes);
                for (int i=0; i<episodes.size(); i++) {
                    VideoItem videoItem = episodes.get(i);
                    if(videoItem.getId().equals(mVideoId) &&
                            videoItem.getType().equals(mVideoType)){
                        mRelatedVideoInitIndex = i;
                        break;
                    }
                }
                if(listener != null){
                    listener.onGetRelatedVideos(episodes);
                }
            }
        });
        mRelatedVideosTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
            }
        });
        mRelatedVideosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches up to 1000 videos of the given type in the library, sorts them by date, and returns
     * up to 3 videos before and 7 after the current one, leaving the current one out.
     */
    private void getNearDateVideos(final String TYPE, final GetRelatedVideosListener listener) {
        if(mRelatedVideosTask != null){
            mRelatedVideosTask.abort();
        }

        mRelatedVideosTask = new NetworkTask<Void, Void, VideoItems>() {
            @Override
            protected VideoItems doNetworkAction() throws IOException {
                return mCM.getRelatedVideos(mVideoItem.getLibraryId(), TYPE, 0, 1000);
            }
        }.setOnCompleteListener(new NetworkTask.OnCompleteListener<VideoItems>() {
            @Override
            public void onComplete(VideoItems videoItems) {
                List<VideoItem> videos = new ArrayList<>(videoItems.getItems());
                List<VideoItem> result = new ArrayList<>();
                // Dates are parsed as yyyy-MM-dd HH:mm:ss in US locale; a pair that fails to parse
                // compares as equal and keeps the order the sort leaves them in.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Collections.sort(videos, new Comparator<VideoItem>() {
                    @Override
                    public int compare(VideoItem lhs, VideoItem rhs) {
                        try {
                            Date lDate = sdf.parse(lhs.getDate());
                            Date rDate = sdf.parse(rhs.getDate());
                            return lDate.compareTo(rDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });

                // If the current video is not found, index 0 is used, so only videos from index 1
                // onward are picked.
                int selectedIndex = 0;
                for (int i = 0; i < videos.size(); i++) {
                    if (videos.get(i).getId().equals(mVideoItem.getId())) {
                        selectedIndex = i;
                        break;
                    }
                }

                final int PICK_BEFORE_COUNT = 3;
                final int PICK_AFTER_COUNT = 7;
                // Earlier videos are added nearest first. Example: with 20 videos and the current
                // one at index 1, only index 0 is taken before it, then indexes 2 to 8 after it.
                for (int i = 1; i <= PICK_BEFORE_COUNT; i++) {
                    int index = selectedIndex - i;
                    if (index < 0)
                        break;
                    result.add(videos.get(index));
                }

                for (int i = 1; i <= PICK_AFTER_COUNT; i++) {
                    int index = selectedIndex + i;
                    if (index >= videos.size())
                        break;
                    result.add(videos.get(index));
                }

                if(listener != null){
                    listener.onGetRelatedVideos(result);
                }
            }
        });
        mRelatedVideosTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
            }
        });
        mRelatedVideosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public AudioTrackVo.TrackInfo[] getAudioTracks(){
        return mAudioTracks;
    }

    /**
     * Loads the selected file's audio tracks, picks the default, marks audio ready, informs the
     * listener given to selectFile, and retries a pending open.
     */
    private void getAudioTracksFromDS() {
        if(mAudioTrackTask != null){
            mAudioTrackTask.abort();
        }

        mAudioTrackTask = new NetworkTask<Void, Void, AudioTrackVo>() {
            @Override
            protected AudioTrackVo doNetworkAction() throws IOException {
                return mCM.getAudioTracks(mSelectedFile.getId());
            }
        }.setOnCompleteListener(new NetworkTask.OnCompleteListener<AudioTrackVo>() {
            @Override
            public void onComplete(AudioTrackVo vo) {

                mAudioTracks = vo.getTracks();
                selectDefaultAudioTrack();
                mIsAudioTrackReady = true;

                if (mGetAudioTrackListener != null) {
                    mGetAudioTrackListener.onGetAudioTrack(mAudioTracks);
                }

                if (mPlayPending) {
                    openPlayerPage();
                }
            }
        });

        mAudioTrackTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                // On failure the flag is still set so readyToPlay can pass with mAudioTracks left
                // null; error 105 shows the welcome page.
                mIsAudioTrackReady = true;

                if (e instanceof WebApiException) {
                    int error = ((WebApiException) e).getError();
                    if (error == 105) {
                        Utils.showWelcomePage(mFragment);
                    }
                }

                if (mPlayPending) {
                    openPlayerPage();
                }
            }
        });

        mAudioTrackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Picks the track whose id matches the saved setting; since the loop does not stop, the last
     * match wins. With no match, or no saved settings, the first track is used. resetData having
     * cleared mSelectedAudioTrack is what lets the null check detect a missing match.
     */
    private void selectDefaultAudioTrack(){
        if(mAudioTracks != null && mAudioTracks.length > 0) {
            if (mPlaybackSettingVo != null){
                String audioTrack = mPlaybackSettingVo.getAudioTrack();
                for (AudioTrackVo.TrackInfo track: mAudioTracks) {
                    if (track.getId().equals(audioTrack)) {
                        selectAudioTrack(track);
                    }
                }
                if (mSelectedAudioTrack == null) {
                    selectAudioTrack(mAudioTracks[0]);
                }

            } else {
                selectAudioTrack(mAudioTracks[0]);
            }
            mIsAudioTrackSelectByUser = false;
        }
    }

    /**
     * Marks the choice as the user's own and saves it to the server together with the current
     * subtitle choice.
     */
    public void selectAudioTrackAndSavePlayback(AudioTrackVo.TrackInfo selectedAudioTrack){
        mIsAudioTrackSelectByUser = true;
        selectAudioTrack(selectedAudioTrack);
        savePlaybackSetting();
    }

    /**
     * Keeps the prior selection so a rejected track can be undone.
     */
    private void selectAudioTrack(AudioTrackVo.TrackInfo selectedAudioTrack){
        mPreviousSelectedAudioTrack = mSelectedAudioTrack;
        mSelectedAudioTrack = selectedAudioTrack;
    }

    /**
     * True only when there is more than one track to choose from.
     */
    public boolean needSelectAudioTrack(){
        return (mAudioTracks != null && mAudioTracks.length > 1)? true : false;
    }

    /**
     * Loads the selected file's track info and stores its video profile for canVideoCodecPlayRaw;
     * success and failure both set the ready flag and retry a pending open.
     */
    private void getTrackInfo() {
        if(mTrackInfoTask != null){
            mTrackInfoTask.abort();
        }

        mTrackInfoTask = new NetworkTask<Void, Void, TrackInfoVo>() {
            @Override
            protected TrackInfoVo doNetworkAction() throws IOException {
                return mCM.getTrackInfo(mSelectedFile.getId());
            }
        }.setOnCompleteListener(new NetworkTask.OnCompleteListener<TrackInfoVo>() {
            @Override
            public void onComplete(TrackInfoVo vo) {
                mIsTrackInfoReady = true;

                mVideoCodecProfile = vo.getVideo().getProfile();
                if (mPlayPending) {
                    openPlayerPage();
                }
            }
        });

        mTrackInfoTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                mIsTrackInfoReady = true;
                if (mPlayPending) {
                    openPlayerPage();
                }
            }
        });

        mTrackInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the file's subtitles, builds the SubtitleItem list and chooses the default subtitle
     * before marking subtitles ready.
     */
    private void getSubtitles() {
        if(mSubtitleTask != null){
            mSubtitleTask.abort();
        }

        mSubtitleTask = new NetworkTask<Void, Void, List<SubtitleV2Vo>>() {
            @Override
            protected List<SubtitleV2Vo> doNetworkAction() throws IOException {
                return mCM.getSubtitles(mSelectedFile.getId());
            }
        }.setOnCompleteListener(new NetworkTask.OnCompleteListener<List<SubtitleV2Vo>>() {
            @Override
            public void onComplete(List<SubtitleV2Vo> vo) {
                mSubtitles = vo;
                createSubs();
                setDefaultSubtitle();

                mIsSubtitleReady = true;

                if (mPlayPending) {
                    openPlayerPage();
                }
            }
        });

        mSubtitleTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                // On failure mSubtitleItems stays as resetData left it; error 105 shows the
                // welcome page.
                mIsSubtitleReady = true;

                if (e instanceof WebApiException) {
                    int error = ((WebApiException) e).getError();
                    if (error == 105) {
                        Utils.showWelcomePage(mFragment);
                    }
                }
            }
        });

        mSubtitleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Searches for subtitles for the selected file; results already downloaded are dropped, and
     * the rest are stored in mSearchSubs and passed to the listener.
     */
    public void searchSubtitle(final SearchSubtitleListener listener) {
        if(mSearchSubtitleTask != null){
            mSearchSubtitleTask.abort();
        }

        mSearchSubtitleTask = new NetworkTask<Void, Void, SubtitleSearchResultVo>() {
            @Override
            protected SubtitleSearchResultVo doNetworkAction() throws IOException {
                return mCM.searchSubtitle(mSelectedFile.getId());
            }
        }.setOnCompleteListener(new NetworkTask.OnCompleteListener<SubtitleSearchResultVo>() {
            @Override
            public void onComplete(SubtitleSearchResultVo vo) {
                List<SubtitleSearchItem> items = new ArrayList<SubtitleSearchItem>();
                for (SubtitleSearchResultVo.SubtitleSearchObject sub : vo.getSubtitles()) {
                    if(!sub.isDownloaded()) {
                        SubtitleSearchItem item = new SubtitleSearchItem(sub);
                        items.add(item);
                    }
                }
                mSearchSubs = items;
                if (listener != null) {
                    listener.onSubtitleSearch(items);
                }

            }
        });

        mSearchSubtitleTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                if (listener != null) {
                    listener.onSearchFail(e);
                }
            }
        });

        mSearchSubtitleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancelSearchSubtitle(){
        if(mSearchSubtitleTask != null){
            mSearchSubtitleTask.abort();
        }
    }

    /**
     * Asks the server to download one search result for the selected file, identified by its
     * plugin id and download id, and reports the resulting subtitle or the failure.
     */
    public void downloadSubtitle(final SubtitleSearchResultVo.SubtitleSearchObject subObject,
                                 final DownloadSubtitleListener listener) {
        if(mDownloadSubtitleTask != null){
            mDownloadSubtitleTask.abort();
        }

        mDownloadSubtitleTask = new NetworkTask<Void, Void, SubtitleV2Vo>() {
            @Override
            protected SubtitleV2Vo doNetworkAction() throws IOException {
                return mCM.downloadSubtitle(mSelectedFile.getId(),
                        subObject.getPluginId(), subObject.getDownloadId());
            }
        }.setOnCompleteListener(new NetworkTask.OnCompleteListener<SubtitleV2Vo>() {
            @Override
            public void onComplete(SubtitleV2Vo vo) {
                if (listener != null) {
                    listener.onSubtitleDownload(vo);
                }
            }
        });

        mDownloadSubtitleTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                if (listener != null) {
                    listener.onDownloadFail(e);
                }
            }
        });
        mDownloadSubtitleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Transcoding is used only when both the user setting and the support check allow it.
     */
    private boolean canTranscode() {
        return GeneralConfig.enableTranscode() && GeneralConfig.supportTranscode();
    }

    /**
     * Decides whether an HLS transcode is needed. Forced cases come first; otherwise the file's
     * frame bitrate is compared against the play profile's limit. Example: with profile hd_low and
     * a bitrate of 600000, 600000 > 524288, so it transcodes. Any other profile never transcodes
     * for bitrate alone.
     */
    private boolean needTranscode() {
        if (!canTranscode()) return false;

        if (isForcedTranscode()) return true;

        boolean needTranscode = false;
        long ori = mSelectedFile.getFrameBitrate();
        String resolution =  Utils.getPlayProfile();

        if(resolution.equals("hd_medium")) {
            if(ori>2097152){
                needTranscode = true;
            }
        }else if(resolution.equals("hd_low")){
            if(ori>524288){
                needTranscode = true;
            }
        }

        return needTranscode;
    }

    /**
     * Forces a transcode when the video codec or profile is on an unsupported list, or when the
     * picture exceeds 1920 by 1080 in its orientation. Example: 3840 by 2160 is landscape and 3840
     * > 1920, so transcoding is forced; 1080 by 1920 is portrait within limits, so it is not.
     */
    private boolean isForcedTranscode() {
        if (!canVideoCodecPlayRaw()) return true;

        boolean isForcedTranscode = false;
        double x = Double.parseDouble(mSelectedFile.getResolutionX());
        double y = Double.parseDouble(mSelectedFile.getResolutionY());
        //landscape
        if(x > y) {
            if (x > 1920 || y > 1080) {
                isForcedTranscode = true;
            }
        }else{
            if (y > 1920 || x > 1080) {
                isForcedTranscode = true;
            }
        }
        return isForcedTranscode;
    }

    /**
     * Closes any open stream before opening a new one; closeStream always calls back, even when
     * the close request fails.
     */
    public void reOpenStream(OpenStreamListener listener) {
        mOpenStreamListener = listener;
        closeStream(new CloseStreamListener() {
            @Override
            public void onStreamClosed() {
                openStream();
            }
        });
    }

    /**
     * Chooses the stream format. When the container is playable in-app, or an outside player is
     * forced, it tries transcode, then remux for an audio codec that needs it, then raw. Otherwise
     * it transcodes when allowed and falls back to raw.
     */
    private void openStream() {
        if ((canExoPlayerPlayRaw()) || (GeneralConfig.isForceOpenThirdPartyPlayer())) {
            if (needTranscode()) {
                openHLSStream(false, false, true);
            } else if (selectedTrackNeedRemux()) {
                openRemuxStream(false);
            } else {
                openRawStream();
            }
        } else if (canTranscode()) {
            openHLSStream(false, false, true);
        } else {
            openRawStream();
        }
    }

    /**
     * Opens an HLS stream with the current play profile and selected audio track. forceOpenVTE is
     * passed straight to the server, fromRemux marks a call made after a remux failure, and
     * autoFallback lets unhandled errors drop to a raw stream instead of an error dialog.
     */
    private void openHLSStream(final boolean forceOpenVTE, final boolean fromRemux, final boolean autoFallback) {
        final String profile =  Utils.getPlayProfile();
        // The track id is read here, before the task starts, so a selection change during the
        // request does not affect this call.
        final String trackId = (mSelectedAudioTrack == null) ? null : mSelectedAudioTrack.getId();

        if(mOpenStreamTask != null){
            mOpenStreamTask.abort();
        }

        mOpenStreamTask = new NetworkTask<Void, Void, StreamInfoVo>() {
            @Override
            protected StreamInfoVo doNetworkAction() throws IOException {
                return mCM.openStream(mSelectedFile.getId(), "hls", profile, trackId, forceOpenVTE);
            }
        }.setOnCompleteListener(new NetworkTask.OnCompleteListener<StreamInfoVo>() {
            @Override
            public void onComplete(StreamInfoVo vo) {
                mStreamInfoVo = vo;
                notifyOpenStreamSuccess();
            }
        });

        mOpenStreamTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                if (e instanceof WebApiException) {
                    WebApiException we = (WebApiException) e;
                    int error = ((WebApiException) e).getError();

                    // Errors 444 to 448 offer the user a raw stream instead; cancelling reports
                    // failure to the listener.
                    if ((error == 444)
                            || (error == 445)
                            || (error == 446)
                            || (error == 447)
                            || (error == 448)) {

                        String msg = ErrorCode.getErrStrWithCode(error);
                        final AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                .setMessage(msg)
                                .setPositiveButton(R.string.play_raw, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openRawStream();
                                    }
                                })
                                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        notifyOpenStreamFail();
                                    }
                                })
                                .setCancelable(false)
                                .create();

                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
                            }
                        });

                        alertDialog.show();

                    } else if ((error == 449) || (error == 450)) {

                        String msg = ErrorCode.getErrStrWithCode(error);
                        final AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                .setMessage(msg)
                                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openHLSStream(true, fromRemux, autoFallback);
                                    }
                                })
                                .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        notifyOpenStreamFail();
                                    }
                                })
                                .setCancelable(false)
                                .create();

                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
                            }
                        });

                        alertDialog.show();

                    } else if (error == 439) {
                        handleNotSupportAudioTrack(error);

                    } else if (error == 1400
                            || error == 1401) {
                        handleParentControlError(error);

                    } else if (error == 105) {
                        Utils.showWelcomePage(mFragment);
                    } else {
                        // fromRemux stops a remux failure that fell back to HLS from going back to
                        // remux, which would loop between the two formats.
                        if (selectedTrackNeedRemux() && !fromRemux) {
                            openRemuxStream(forceOpenVTE);
                        } else if (autoFallback) {
                            openRawStream();
                        } else {
                            showError(we.getErrorString(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    notifyOpenStreamFail();
                                }
                            });
                        }
                    }
                } else {
                    showError(e.getMessage(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyOpenStreamFail();
                        }
                    });
                }
            }
        });

        mOpenStreamTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reopens as remux without automatic raw fallback, so an unhandled server error shows a dialog
     * instead of silently playing raw.
     */
    public void reOpenRemuxStream(OpenStreamListener listener) {
        mOpenStreamListener = listener;
        closeStream(new CloseStreamListener() {
            @Override
            public void onStreamClosed() {
                openRemuxStream(false, false);
            }
        });
    }

    /**
     * The one-argument form keeps automatic raw fallback on.
     */
    private void openRemuxStream(final boolean forceOpenVTE) {
        openRemuxStream(forceOpenVTE, true);
    }

    /**
     * Opens an HLS remux stream with the selected audio track and no profile; error handling
     * mirrors openHLSStream with its own retry and fallback order.
     */
    private void openRemuxStream(final boolean forceOpenVTE, final boolean autoFallback) {
        final String trackId = (mSelectedAudioTrack == null) ? null : mSelectedAudioTrack.getId();

        if(mOpenStreamTask != null){
            mOpenStreamTask.abort();
        }

        mOpenStreamTask = new NetworkTask<Void, Void, StreamInfoVo>() {
            @Override
            protected StreamInfoVo doNetworkAction() throws IOException {
                return mCM.openStream(mSelectedFile.getId(), "hls_remux", null, trackId, forceOpenVTE);
            }
        }.setOnCompleteListener(new NetworkTask.OnCompleteListener<StreamInfoVo>() {
            @Override
            public void onComplete(StreamInfoVo vo) {
                mStreamInfoVo = vo;
                notifyOpenStreamSuccess();
            }
        });

        mOpenStreamTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                if (e instanceof WebApiException) {
                    WebApiException we = (WebApiException) e;
                    int error = we.getError();

                    if ((error == 449)
                            || (error == 450)) {

                        String msg = ErrorCode.getErrStrWithCode(error);
                        final AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                .setMessage(msg)
                                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The retry uses the one-argument form, so it runs with
                                        // autoFallback true even if this call had it false.
                                        openRemuxStream(true);
                                    }
                                })
                                .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        notifyOpenStreamFail();
                                    }
                                })
                                .setCancelable(false)
                                .create();

                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
                            }
                        });

                        alertDialog.show();

                    } else if ((error == 1400)
                            || (error == 1401)) {
                        handleParentControlError(error);

                    } else if (error == 439) {
                        handleNotSupportAudioTrack(error);

                    } else if (error == 105) {
                        Utils.showWelcomePage(mFragment);
                    } else if (error == 421
                            && canTranscode()) {
                        openHLSStream(forceOpenVTE, true, autoFallback);
                    } else if (autoFallback) {
                        openRawStream();
                    } else {
                        showError(we.getErrorString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notifyOpenStreamFail();
                            }
                        });
                    }
                } else {
                    showError(e.getMessage(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyOpenStreamFail();
                        }
                    });
                }
            }
        });

        mOpenStreamTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the file as-is, with no profile, no audio track and forceOpenVTE false; this is the
     * last fallback, so its errors only show a message, a PIN dialog or the welcome page.
     */
    private void openRawStream() {

        if(mOpenStreamTask != null){
            mOpenStreamTask.abort();
        }

        mOpenStreamTask = new NetworkTask<Void, Void, StreamInfoVo>() {
            @Override
            protected StreamInfoVo doNetworkAction() throws IOException {
                return mCM.openStream(mSelectedFile.getId(), "raw", null, null, false);
            }
        }.setOnCompleteListener(new NetworkTask.OnCompleteListener<StreamInfoVo>() {
            @Override
            public void onComplete(StreamInfoVo vo) {
                mStreamInfoVo = vo;
                notifyOpenStreamSuccess();
            }
        });

        mOpenStreamTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                if (e instanceof WebApiException) {
                    int error = ((WebApiException) e).getError();
                    if ((error == 105)){
                        Utils.showWelcomePage(mFragment);
                    } else if ((error == 1400)
                            || (error == 1401)) {
                        handleParentControlError(error);

                    } else {
                        showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notifyOpenStreamFail();
                            }
                        });
                    }
                } else {
                    showError(e.getMessage(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyOpenStreamFail();
                        }
                    });
                }
            }
        });

        mOpenStreamTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles error 439. When the user chose the track or there is at most one track, it offers
     * raw playback, and declining goes back to the previous different track or reports failure.
     * Otherwise it lists the tracks so the user can pick another and reopen. If the track list is
     * null, the list branch shows nothing.
     */
    private void handleNotSupportAudioTrack(int error) {
        if (mIsAudioTrackSelectByUser || (getAudioTracks() != null && getAudioTracks().length <= 1)) {
            String msg = ErrorCode.getErrStrWithCode(error, mSelectedFile.getAudioCodec());
            final AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                    .setMessage(msg)
                    .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openRawStream();
                        }
                    })
                    .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reference comparison with the current track; reverting also saves
                            // the reverted choice and marks it as the user's.
                            if (mPreviousSelectedAudioTrack != null && (mPreviousSelectedAudioTrack != mSelectedAudioTrack)) {
                                selectAudioTrackAndSavePlayback(mPreviousSelectedAudioTrack);
                                openStream();
                            } else {
                                notifyOpenStreamFail();
                            }
                        }
                    })
                    .setCancelable(false)
                    .create();

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
                }
            });

            alertDialog.show();

        } else {
            // Reads through the shared instance, which is normally this same object.
            PlayControlHelper pCH = PlayControlHelper.getInstance();
            final AudioTrackVo.TrackInfo[] trackInfos = pCH.getAudioTracks();

            if (trackInfos != null && trackInfos.length > 0) {
                int trackTotal = trackInfos.length;
                int trackIndex = pCH.getSelectedAudioTrackNumber();
                String[] tracks = new String[trackTotal];
                for (int i=0; i<trackTotal; i++){
                    tracks[i] = trackInfos[i].getDisplayName();
                }

                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.audio_track)
                        .setCancelable(false)
                        .setSingleChoiceItems(tracks, trackIndex,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        selectAudioTrackAndSavePlayback(trackInfos[which]);
                                        openStream();
                                        dialog.dismiss();
                                    }
                                })
                        .show();
            }

        }
    }

    /**
     * Shows the PIN dialog for errors 1400 and 1401 inside the bound fragment; a correct PIN
     * reruns the whole openStream decision and cancelling tells the listener the user gave up.
     */
    private void handleParentControlError(int error) {
        ParentalControlDialogFragment fragment = ParentalControlDialogFragment.newInstance(ErrorCode.getErrStrWithCode(error));

        fragment.setCallback(new ParentalControlDialogFragment.ParentalControlCallback() {
            @Override
            public void OnPinCodeEntered() {
                openStream();
            }

            @Override
            public void OnCanceled() {
                if (mOpenStreamListener != null) {
                    mOpenStreamListener.onGiveUpInputPinCode();
                }
            }
        });

        fragment.show(mFragment.getChildFragmentManager(), "ParentalControlDialogFragment");
    }

    /**
     * Reports the opened stream; nothing is sent when no listener is set or no stream info was
     * stored.
     */
    private void notifyOpenStreamSuccess() {
        if (mStreamInfoVo == null || mOpenStreamListener == null) {
            return;
        }
        mOpenStreamListener.onStreamOpened(mStreamInfoVo);
    }

    private void notifyOpenStreamFail() {
        if(mOpenStreamListener == null) {
            return;
        }
        mOpenStreamListener.onStreamOpenFailed();
    }

    /**
     * Decides remux by the selected track's codec, using the outside-player rule when an outside
     * player is forced; with no selected track it returns false.
     */
    public boolean selectedTrackNeedRemux() {
        if (mSelectedAudioTrack != null) {
            String codec = mSelectedAudioTrack.getCodec();
            if (GeneralConfig.isForceOpenThirdPartyPlayer()) {
                return needRemuxForThirdPartyPlayer(codec);
            } else {
                return needRemux(codec);
            }
        } else {
            return false;
        }
    }

    /**
     * Remux applies only where supported, and only for ac3 or dts audio that the device does not
     * pass through. Example: a dts track without dts pass-through returns true; aac never does.
     */
    private boolean needRemux(String codec) {
        if (!GeneralConfig.supportRemux()) return false;

        boolean needReformatAC3 = "ac3".equals(codec) && !Utils.isAc3PassThrough();
        boolean needReformatDTS = "dts".equals(codec) && !Utils.isDtsPassThrough();
        boolean needRemux = needReformatAC3 || needReformatDTS;
        return needRemux;
    }

    /**
     * For outside players only ac3 without third-party pass-through needs remux; dts is not
     * checked here.
     */
    private boolean needRemuxForThirdPartyPlayer(String codec) {
        boolean needRemux = GeneralConfig.supportRemux()
                            && "ac3".equals(codec)
                            && !Utils.isAc3PassThroughThirdParty();
        return needRemux;
    }

    /**
     * False when the file's video codec is on the unsupported codec list or the profile from track
     * info is on the unsupported profile list; a null profile matches no list entry.
     */
    private boolean canVideoCodecPlayRaw() {
        for (String unSupportVideoCodec : Constants.UNSUPPORT_CODEC_FOR_EXOPLAYER) {
            if(unSupportVideoCodec.equals(mSelectedFile.getVideoCodec())) {
                return false;
            }
        }

        for (String unSupportVideoProfile : Constants.UNSUPPORT_PROFILE_FOR_EXOPLAYER) {
            if(unSupportVideoProfile.equals(mVideoCodecProfile)) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when the file's container type string contains any playable format as a substring.
     */
    private boolean canExoPlayerPlayRaw() {
        boolean canExoPlayerPlayRaw = false;

        for (String format : Constants.PLAYABLE_FORMAT_FOR_EXOPLAYER) {
            if (mSelectedFile.getContainerType().contains(format)) {
                canExoPlayerPlayRaw = true;
                break;
            }
        }

        return canExoPlayerPlayRaw;
    }

    /**
     * Decides whether the opened stream should go to an outside player. Forced settings always say
     * yes, and a raw stream that needed remux says yes. A raw stream also goes outside for a dts
     * track without pass-through, an unsupported video codec or profile, or an unplayable
     * container.
     */
    public boolean needOpenThirdPartyPlayer(String streamType, boolean needRemux) {
        if (GeneralConfig.isForceOpenThirdPartyPlayer()) {
            return true;
        }

        if (!"raw".equals(streamType)) {
            // Other stream types are played by the built-in player
            return false;
        }

        if(needRemux){
            return true;
        }

        boolean isDtsRawTrack = (mSelectedAudioTrack != null) && (mSelectedAudioTrack.getCodec().equals("dts"));
        boolean needOpenThirdPartyPlayerForAudio = !Utils.isDtsPassThrough() && isDtsRawTrack;

        return (needOpenThirdPartyPlayerForAudio || !canVideoCodecPlayRaw() || !canExoPlayerPlayRaw());
    }

    /**
     * Starts a fresh playback: the position is reset, any open stream is closed, and then the user
     * may be asked whether to resume.
     */
    public void resumePlayBackThenOpenStream(OpenStreamListener listener) {
        mOpenStreamListener = listener;
        mPlayPositionMilliSecs = 0;
        closeStream(new CloseStreamListener() {
            @Override
            public void onStreamClosed() {
                askResumeWatchStatus();
            }
        });
    }

    /**
     * Also requires a selected file, so a helper whose file was never chosen never reports ready.
     */
    public boolean readyToPlay() {
        return mIsAudioTrackReady && mIsSubtitleReady && mIsTrackInfoReady && mIsPlaybackSettingReady && mSelectedFile != null;
    }

    public void setWatchPosition(long watchMilliSecs) {
        mPlayPositionMilliSecs = watchMilliSecs;
    }

    public long getPlayPositionMilliSecs() {
        return mPlayPositionMilliSecs;
    }

    /**
     * Asks about resuming only when the file is partly watched, with a ratio strictly between 0
     * and 1. Yes converts the saved position from seconds to milliseconds, for example 754 becomes
     * 754000; No keeps position 0.
     */
    private void askResumeWatchStatus() {
        if (mSelectedFile.getWatchedRatio() > 0 && mSelectedFile.getWatchedRatio() < 1) {
            final AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                    .setMessage(R.string.resume_play_confirm)
                    .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPlayPositionMilliSecs = mSelectedFile.getPosition() * 1000;
                            openStream();
                        }
                    })
                    .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openStream();
                        }
                    })
                    .setCancelable(false)
                    .create();

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
                }
            });

            alertDialog.show();

        } else {
            openStream();
        }
    }

    public void closeStream() {
        closeStream(null);
    }

    /**
     * Releases the open stream on the server. With no stream the callback runs at once. On success
     * and on failure the stored stream is cleared before the callback, so callers can always open
     * a new stream afterwards.
     */
    private void closeStream(final CloseStreamListener listener) {
        if (mStreamInfoVo == null) {
            if (listener != null) {
                listener.onStreamClosed();
            }
            return;
        }

        if(mCloseStreamTask != null){
            mCloseStreamTask.abort();
        }

        mCloseStreamTask = new NetworkTask<Void, Void, Void>() {
            @Override
            protected Void doNetworkAction() throws IOException {
                mCM.closeStream(mStreamInfoVo);
                return null;
            }
        }.setOnCompleteListener(new NetworkTask.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Void vo) {
                mStreamInfoVo = null;
                if (listener != null) {
                    listener.onStreamClosed();
                }
            }
        });
        mCloseStreamTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                mStreamInfoVo = null;
                if (listener != null) {
                    listener.onStreamClosed();
                }
            }
        });
        mCloseStreamTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setWatchStatus(long watchMilliSecs){
        setWatchStatus(watchMilliSecs, null);
    }

    /**
     * Saves the watch position for the selected file in whole seconds, dropping the remainder, so
     * 125999 ms is sent as 125. On success the video info is reloaded past the cache to refresh
     * watch ratios; on failure only the listener is called.
     */
    public void setWatchStatus(final long watchMilliSecs, final SetWatchStatusListener listener){
        if(mSetWatchStatusTask != null){
            mSetWatchStatusTask.abort();
        }

        mSetWatchStatusTask = new NetworkTask<Void, Void, Void>() {
            @Override
            protected Void doNetworkAction() throws IOException {
                mCM.setWatchStatus(mSelectedFile.getId(), (int) (watchMilliSecs / 1000));
                return null;
            }
        }.setOnCompleteListener(new NetworkTask.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Void vo) {
                if(listener != null){
                    listener.onWatchStatusSet();
                }
                getVideoInfo(true, new GetVideoInfoListener() {
                    @Override
                    public void onGetVideoInfo(VideoItem videoItem) {
                        updateVideoAndFileWatchRatio(videoItem);
                    }
                });
            }
        });

        mSetWatchStatusTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                if(listener != null){
                    listener.onWatchStatusSet();
                }
            }
        });

        mSetWatchStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Marks the whole video watched or unwatched by id and type, then reloads its info past the
     * cache to refresh the ratios.
     */
    public void setIsWatched(final boolean isWatched){
        if(mSetWatchStatusTask != null){
            mSetWatchStatusTask.abort();
        }

        mSetWatchStatusTask = new NetworkTask<Void, Void, Void>() {
            @Override
            protected Void doNetworkAction() throws IOException {
                mCM.setIsWatched(mVideoId, mVideoType, isWatched);
                return null;
            }
        }.setOnCompleteListener(new NetworkTask.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Void vo) {
                getVideoInfo(true, new GetVideoInfoListener() {
                    @Override
                    public void onGetVideoInfo(VideoItem videoItem) {
                        updateVideoAndFileWatchRatio(videoItem);
                    }
                });
            }
        });

        mSetWatchStatusTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                if (e instanceof WebApiException) {
                    int error = ((WebApiException) e).getError();
                    if (error == 105){
                        Utils.showWelcomePage(mFragment);
                    }
                }
            }
        });

        mSetWatchStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Swaps the selected file for the freshly loaded entry with the same id, pushes the new ratios
     * into the cache and broadcasts action_update_view so screens redraw. mVideoItem already holds
     * the fresh item because getVideoInfo sets it before calling its listener.
     */
    private void updateVideoAndFileWatchRatio(VideoItem videoItem) {
        if (mSelectedFile != null) {
            for (VideoItem.File videoFile : videoItem.getAdditional().getFiles()) {
                if (videoFile.getId().equals(mSelectedFile.getId())) {
                    mSelectedFile = videoFile;
                    break;
                }
            }
        }

        CacheManager cacheManager = CacheManager.getInstance();
        cacheManager.updateVideoWatchRatio(mVideoItem);

        LocalBroadcastManager.getInstance(mContext)
                .sendBroadcast(new Intent("action_update_view"));
    }

    /**
     * Builds subtitle items with their download URLs from the server list. When the list is empty
     * or null and auto-download is supported and enabled for a movie or episode, a single
     * placeholder item with id discover is added instead. Otherwise mSubtitleItems keeps its
     * earlier value.
     */
    private void createSubs() {
        if (mSubtitles != null && mSubtitles.size() > 0) {
            mSubtitleItems = new ArrayList<>();
            for (SubtitleV2Vo vo : mSubtitles) {
                String name = vo.getSubtitleName();
                String url = mCM.getSubtitleUrlV2(mSelectedFile.getId(), vo.getId(), false);
                SubtitleItem item = new SubtitleItem(vo.getId(), name, url);
                mSubtitleItems.add(item);
            }
        }else if(Utils.supportAutoDlSubtitle()){
            boolean isMovieOrTVShowEpisode = false;
            if(mVideoType.equals("movie") ||
                    mVideoType.equals("tvshow_episode")){
                isMovieOrTVShowEpisode = true;
            }

            if(GeneralConfig.isAutoDownloadSubtitle() && isMovieOrTVShowEpisode){
                mSubtitleItems = new ArrayList<>();
                mSubtitleItems.add(
                        new SubtitleItem("discover",
                                mContext.getString(R.string.auto_download_subtitle),
                                mCM.getAutoDLSubtitleUrl(mSelectedFile.getId())));

            }
        }
    }

    /**
     * Clears the selection first, so each call broadcasts at least once. With saved settings a
     * subtitle is chosen only when subtitles are shown: the first item when nothing was ever
     * selected, otherwise the item whose id matches. Without saved settings the first item is
     * chosen.
     */
    private void setDefaultSubtitle() {
        setSelectedSubtitle(null);
        if (hasSubtitle()) {
            if (mPlaybackSettingVo != null) {
                if (mPlaybackSettingVo.isShowSubtitle()) {
                    if (mPlaybackSettingVo.neverSelectSubtitle()) {
                        setSelectedSubtitle(mSubtitleItems.get(0));
                    } else {
                        String selectedSubId = mPlaybackSettingVo.getSubtitleId();
                        for (SubtitleItem item : mSubtitleItems) {
                            if (item.getId().equals(selectedSubId)) {
                                setSelectedSubtitle(item);
                            }
                        }
                    }
                }
            } else {
                setSelectedSubtitle(mSubtitleItems.get(0));
            }
        }
    }

    public boolean hasSubtitle() {
        return mSubtitleItems != null && mSubtitleItems.size() > 0;
    }

    public List<SubtitleItem> getSubtitleItems() {
        return mSubtitleItems;
    }

    public SubtitleItem getSelectedSubtitle() {
        return mSelectedSubtitle;
    }

    /**
     * Falls back to the localized no-subtitle label when nothing is selected.
     */
    public String getSelectedSubtitleName() {
        if (getSelectedSubtitle() == null) {
            return mContext.getString(R.string.no_subtitle);
        } else {
            return getSelectedSubtitle().getName();
        }
    }

    public List<SubtitleSearchItem> getSearchSubs() {
        return mSearchSubs;
    }

    /**
     * Saves the new subtitle together with the current audio track choice.
     */
    public void setSelectedSubtitleAndSavePlayback(SubtitleItem selectedSubtitle) {
        setSelectedSubtitle(selectedSubtitle);
        savePlaybackSetting();
    }

    /**
     * Every change, including clearing to null, is announced by local broadcast.
     */
    private void setSelectedSubtitle(SubtitleItem selectedSubtitle) {
        this.mSelectedSubtitle = selectedSubtitle;
        notifySubtitleChanged();
    }

    private void notifySubtitleChanged() {
        Intent intent = new Intent("action_update_selected_subtitle");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Saves the current audio track and subtitle ids for the selected file. The ids are read when
     * the task runs, not when it is created, and no completion or exception listener is attached.
     */
    private void savePlaybackSetting() {
        if (!Utils.supportPlaybackSetting()) {
            return;
        }

        if(mSetPlaybackSettingTask != null){
            mSetPlaybackSettingTask.abort();
        }

        mSetPlaybackSettingTask = new NetworkTask<Void, Void, Void>() {
            @Override
            protected Void doNetworkAction() throws IOException {
                String audioTrackId = (mSelectedAudioTrack == null)? null : mSelectedAudioTrack.getId();
                String subtitleId = (mSelectedSubtitle == null) ? null : mSelectedSubtitle.getId();

                mCM.savePlaybackSetting(mSelectedFile.getId(), audioTrackId, subtitleId);
                return null;
            }
        };

        mSetPlaybackSettingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * When any load is still running, the open is remembered in mPlayPending. The audio, subtitle
     * and track-info success callbacks, and the audio and track-info failure callbacks, call this again, so
     * the player opens once the last of those finishes. getVideoInfo clears the pending flag.
     */
    public void openPlayerPage() {
        if (readyToPlay()) {
            mPlayPending = false;
            openExoPlayer();
        } else {
            mPlayPending = true;
        }
    }

    /**
     * Starts the in-app player activity with a Video built from the current item; the id goes
     * through Long.valueOf, so a non-numeric id throws NumberFormatException. The collection and
     * show ids are passed on as extras.
     */
    private void openExoPlayer() {
        Intent intent = new Intent(mFragment.getActivity(), PlaybackOverlayActivity.class);
        intent.putExtra("Video",
                new Video.VideoBuilder()
                        .id(Long.valueOf(mVideoItem.getId()))
                        .title(mVideoItem.getDisplayTitle())
                        .description(mVideoItem.getDescription())
                        .category(mVideoItem.getType())
                        .cardImageUrl(mVideoItem.getPosterUrl())
                        .bgImageUrl(mVideoItem.getBackdropUrl())
                        .build());
        intent.putExtra("collection_id", mCollectionId);
        intent.putExtra("tvshow_id", mTVShowId);

        mFragment.startActivity(intent);
    }

    /**
     * Reloads subtitles without resetting the selection, then opens the outside player whether the
     * load succeeded or failed, so the player gets whatever subtitle list is available.
     */
    public void getThirdPartySubtitles(final Fragment fragment) {
        if(mSubtitleTask != null){
            mSubtitleTask.abort();
        }

        mSubtitleTask = new NetworkTask<Void, Void, List<SubtitleV2Vo>>() {
            @Override
            protected List<SubtitleV2Vo> doNetworkAction() throws IOException {
                return mCM.getSubtitles(mSelectedFile.getId());
            }
        }.setOnCompleteListener(new NetworkTask.OnCompleteListener<List<SubtitleV2Vo>>() {
            @Override
            public void onComplete(List<SubtitleV2Vo> vo) {
                mSubtitles = vo;
                createSubs();
                openThirdPartyPlayer(fragment);
            }
        });

        mSubtitleTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                if (e instanceof WebApiException) {
                    int error = ((WebApiException) e).getError();
                    if (error == 105) {
                        Utils.showWelcomePage(mFragment);
                    }
                }
                openThirdPartyPlayer(fragment);
            }
        });

        mSubtitleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hands the open stream to an outside player; mStreamInfoVo must already hold an opened
     * stream. It tries the first package only when Utils.isSwissComm() is true and a handler
     * exists, then the next two packages with subtitles and start position added, then any app
     * that can view video. If none exists it closes the stream and finishes the activity.
     */
    public void openThirdPartyPlayer(final Fragment fragment) {
        if (!fragment.isAdded()) {
            return;
        }

        String url  = mCM.getStreamUrl(mStreamInfoVo.getStreamId(), mStreamInfoVo.getFormat());

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url),"video/*");
        intent.setPackage("org.videolan.vlc");
        if (Utils.isSwissComm() && Utils.isIntentAvailable(intent)) {
            intent.putExtra("position", (int) mPlayPositionMilliSecs);
            intent.setComponent(new ComponentName("org.videolan.vlc","org.videolan.vlc.gui.video.VideoPlayerActivity"));
            PinCodeManager.skipClearPinCodeOnce();
            fragment.startActivityForResult(intent, REQUEST_CODE_VLC);
            return;
        }

        // Subtitle names and URIs are put as parallel arrays in list order.
        if (hasSubtitle()) {
            String [] subTitleName = new String[mSubtitleItems.size()];
            Uri [] uriSubTitle = new Uri[subTitleName.length];
            for (int i = 0; i < uriSubTitle.length; i++) {
                subTitleName[i] = mSubtitleItems.get(i).getName();
                uriSubTitle[i] = Uri.parse(mSubtitleItems.get(i).getUri());
            }
            intent.putExtra("subs.name", subTitleName);
            intent.putExtra("subs", uriSubTitle);
        }

        // The position extra is sent in milliseconds; onActivityResult reads the position the
        // player returns.
        intent.putExtra("position", (int) mPlayPositionMilliSecs);
        intent.putExtra("return_result", true);
        intent.setPackage("com.mxtech.videoplayer.pro");
        if (Utils.isIntentAvailable(intent)) {
            PinCodeManager.skipClearPinCodeOnce();
            fragment.startActivityForResult(intent, REQUEST_CODE_MXPLAYER);
            return;
        }

        intent.setPackage("com.mxtech.videoplayer.ad");
        if (Utils.isIntentAvailable(intent)) {
            PinCodeManager.skipClearPinCodeOnce();
            fragment.startActivityForResult(intent, REQUEST_CODE_MXPLAYER);
            return;
        }

        // Clearing the package lets any app that handles the video intent take it.
        intent.setPackage(null);
        if (Utils.isIntentAvailable(intent)) {
            if (GeneralConfig.showMXPlayerInstallHint() && !Utils.isSwissComm()) {
                final AlertDialog alertDialog =  new AlertDialog.Builder(mContext)
                        .setMessage(R.string.recommend_install_mxplayer)
                        .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The store scheme is tried first; if no app handles it, the web
                                // page is opened instead, and the activity finishes either way.
                                try {
                                    fragment.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));
                                } catch (ActivityNotFoundException e) {
                                    fragment.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad")));
                                }
                                fragment.getActivity().finish();
                            }
                        }).setNegativeButton(R.string.play, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PinCodeManager.skipClearPinCodeOnce();
                                fragment.startActivityForResult(intent, REQUEST_CODE_OTHER_PLAYER);
                            }
                        }).setNeutralButton(R.string.dont_remind, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GeneralConfig.setIsShowMXPlayerInstallHint(false);
                                fragment.startActivityForResult(intent, REQUEST_CODE_OTHER_PLAYER);
                            }
                        })
                        .create();

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
                    }
                });
                alertDialog.show();
            } else {
                fragment.startActivityForResult(intent, REQUEST_CODE_OTHER_PLAYER);
            }

            return;
        }

        new AlertDialog.Builder(mContext)
                .setMessage(R.string.error_thirdparty_player)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeStream();
                        fragment.getActivity().finish();
                    }
                })
                .show();
    }

    /**
     * Saves the position an outside player reports. A null result returns early without closing
     * the stream. The other-player code only closes the stream. The first package's code reads an
     * int position, the second reads a long extra_position where -1 means missing, and a missing
     * position saves the full duration, which counts as watched to the end.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        closeStream();

        if (requestCode == REQUEST_CODE_OTHER_PLAYER) {
            return;
        }

        if (mSelectedFile == null) {
            return;
        }
        int durationSecs = Utils.getSecondsFromHMS(mSelectedFile.getDuration());
        long watchMilliSecs = durationSecs * 1000L;

        if (requestCode == REQUEST_CODE_MXPLAYER) {
            if (data.hasExtra("position")) {
                int pos = data.getIntExtra("position", 0);
                setWatchStatus(pos);
            } else {
                setWatchStatus(watchMilliSecs);
            }
        } else if (requestCode == REQUEST_CODE_VLC) {
            long position = data.getLongExtra("extra_position", -1);
            if(position == -1){
                setWatchStatus(watchMilliSecs);
            }else{
                setWatchStatus(position);
            }
        }
    }

    /**
     * Treats the video as finished unless the end time is non-negative and at most 95 percent of
     * the duration. Example: for a 3600 s file the cutoff is 3420 s, so ending at 3000000 ms is
     * not the end; a negative end time or no selected file counts as the end.
     */
    public boolean isVideoWatchToEnd(int endTimeMilliSecs) {
        boolean isWatchToEnd = true;
        if (mSelectedFile != null) {
            int durationSecs = Utils.getSecondsFromHMS(mSelectedFile.getDuration());
            //If position time variance diff within 5 percent of the total,
            //assume the video playback is actually watched "till to the end"
            if (endTimeMilliSecs >= 0 && ((endTimeMilliSecs / 1000) <= (int) (durationSecs * 0.95))) {
                isWatchToEnd = false;
            }
        }
        return isWatchToEnd;
    }

    /**
     * Aborts every pending request handle except mCloseStreamTask, so a close already in flight
     * still runs and clears mStreamInfoVo.
     */
    public void clearTasks(){
        if(mVideoInfoTask != null){
            mVideoInfoTask.abort();
        }
        if(mGetPlaybackSettingTask != null){
            mGetPlaybackSettingTask.abort();
        }
        if(mSetPlaybackSettingTask != null){
            mSetPlaybackSettingTask.abort();
        }
        if(mRelatedVideosTask != null){
            mRelatedVideosTask.abort();
        }
        if(mAudioTrackTask != null){
            mAudioTrackTask.abort();
        }
        if(mTrackInfoTask != null){
            mTrackInfoTask.abort();
        }
        if(mSubtitleTask != null){
            mSubtitleTask.abort();
        }
        if(mSetWatchStatusTask != null){
            mSetWatchStatusTask.abort();
        }
        if(mOpenStreamTask != null){
            mOpenStreamTask.abort();
        }
        if(mSearchSubtitleTask != null){
            mSearchSubtitleTask.abort();
        }
        if(mDownloadSubtitleTask != null){
            mDownloadSubtitleTask.abort();
        }
    }

    private void showError(String msg) {
        showError(msg, null);
    }

    /**
     * Shows a message with an OK button that runs the given listener; nothing is shown when the
     * fragment is no longer attached.
     */
    private void showError(String msg, DialogInterface.OnClickListener onClickListener) {
        if (!mFragment.isAdded()) {
            return;
        }

        new AlertDialog.Builder(mContext)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .show();
    }

    public interface GetVideoInfoListener {
        void onGetVideoInfo(VideoItem result);
    }

    public interface GetRelatedVideosListener {
        void onGetRelatedVideos(List<VideoItem> videoItems);
    }

    public interface GetAudioTrackListener {
        void onGetAudioTrack(AudioTrackVo.TrackInfo[] tracks);
    }

    public interface SearchSubtitleListener {
        void onSubtitleSearch(List<SubtitleSearchItem> searchSubtitleItem);
        void onSearchFail(Exception e);
    }

    public interface DownloadSubtitleListener {
        void onSubtitleDownload(SubtitleV2Vo sub);
        void onDownloadFail(Exception e);
    }

    /**
     * onGiveUpInputPinCode is called when the user cancels the parental-control PIN dialog.
     */
    public interface OpenStreamListener {
        void onStreamOpened(StreamInfoVo streamInfoVo);
        void onStreamOpenFailed();
        void onGiveUpInputPinCode();
    }

    public interface CloseStreamListener {
        void onStreamClosed();
    }

    public interface SetWatchStatusListener{
        void onWatchStatusSet();
    }
}
