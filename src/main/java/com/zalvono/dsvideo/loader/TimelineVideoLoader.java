package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.CacheManager;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.OnTimelineLoadListener;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.VideoItem;
import com.zalvono.dsvideo.VideoItems;
import com.zalvono.dsvideo.main.timeline.TimelineItem;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.timeline.TimelineVo;
import com.zalvono.dsvideo.vos.video.LibraryListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads the home video timeline of one library: the server's dated lists of video ids are grouped
 * by month, and each id is resolved against the library's whole video list. The merged groups are
 * cached per library id.
 */
public class TimelineVideoLoader {

    /**
     * A group takes further dates of its month only while it holds fewer ids than this.
     */
    private static final int GROUP_MIN_SIZE = 5;

    private final LibraryListVo.Library mLibrary;
    private final CacheManager mCacheManager;

    public TimelineVideoLoader(LibraryListVo.Library library) {
        mLibrary = library;
        mCacheManager = CacheManager.getInstance();
    }

    public void refresh(boolean forceUpdate, final OnTimelineLoadListener listener) {
        // Dropping the cached groups forces both requests below to run again.
        if (forceUpdate) {
            mCacheManager.removeTimelineItemCache(mLibrary.getId());
        }

        List<TimelineItem> cached = mCacheManager.getTimelineItemCache(mLibrary.getId());
        if (cached != null) {
            listener.onTimelineLoaded(cached);
            return;
        }

        new Load(listener).start();
    }

    /**
     * One load: two requests run at once and the second to finish merges both results. Each
     * refresh has its own Load, so answers of an earlier one never mix into a later one.
     */
    private class Load {
        private final OnTimelineLoadListener mListener;
        private List<TimelineItem> mTimelineItems;
        private Map<String, VideoItem> mVideoMap;
        private boolean mFailed;

        Load(OnTimelineLoadListener listener) {
            mListener = listener;
        }

        void start() {
            ConnectionManager.getHomeVideoTimeline(mLibrary.getId(), new ConnectionManager.OnGetTimelineListener() {
                @Override
                public void onGetTimeline(TimelineVo vo) {
                    mTimelineItems = grouping(vo.getData().getTimeline());
                    mergeData();
                }

                @Override
                public void onGetError(int error) {
                    onLoadError(error);
                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException e) {

                }
            });

            // A limit of -1 asks for every video of the library in one page.
            ConnectionManager.getVideoList(mLibrary.getVideoType(), Common.VideoCategory.ALL,
                    mLibrary.getId(), null, 0, -1, new ConnectionManager.VideoListListener() {
                        @Override
                        public void onGetVideoList(VideoItems items) {
                            List<VideoItem> videos = items.getVideos();
                            // Indexes videos by id so mergeData can resolve each group's ids.
                            Map<String, VideoItem> videoMap = new HashMap<>(videos.size());
                            for (VideoItem video : videos) {
                                videoMap.put(video.getId(), video);
                            }
                            mVideoMap = videoMap;
                            mergeData();
                        }

                        @Override
                        public void onGetError(int error) {
                            onLoadError(error);
                        }

                        @Override
                        public void onCertFingerprintError(CertificateFingerprintException e) {

                        }
                    });
        }

        /**
         * Only the first failure of a load is reported, and a failed load is never merged.
         */
        private void onLoadError(int error) {
            if (!mFailed) {
                mFailed = true;
                mListener.onGetError(error);
            }
        }

        /**
         * Proceeds once both results exist, whatever their order. Each group gets its videos in
         * ascending date order; a date that fails to parse makes the pair compare as equal.
         */
        private void mergeData() {
            if (mFailed || mTimelineItems == null || mVideoMap == null) {
                return;
            }
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            for (TimelineItem timelineItem : mTimelineItems) {
                for (String id : timelineItem.getIds()) {
                    timelineItem.addVideo(mVideoMap.get(id));
                }
                Collections.sort(timelineItem.getVideos(), (video1, video2) -> {
                    try {
                        Date date1 = formatter.parse(video1.getDate());
                        Date date2 = formatter.parse(video2.getDate());
                        return date1.compareTo(date2);
                    } catch (ParseException e) {
                        return 0;
                    }
                });
            }

            // Caching the merged groups lets a later refresh(false) skip both requests.
            mCacheManager.putTimelineItemCache(mLibrary.getId(), mTimelineItems);
            mListener.onTimelineLoaded(mTimelineItems);
        }
    }

    /**
     * Groups timeline entries of the same month into items of up to GROUP_MIN_SIZE ids. An entry
     * joins the current group only while that group is below GROUP_MIN_SIZE and the entry is in
     * the group's month; otherwise it starts the next group. For entries in months A, A, B, the
     * first two share a group and the third starts a second one.
     */
    private static List<TimelineItem> grouping(List<TimelineVo.Timeline> timelineList) {
        List<TimelineItem> groups = new ArrayList<>();
        TimelineItem current = null;
        for (TimelineVo.Timeline timeline : timelineList) {
            // An entry may come without an id list.
            List<String> ids = timeline.getIds() != null ? timeline.getIds() : new ArrayList<>();
            if (current != null && current.getGroupSize() < GROUP_MIN_SIZE
                    && Utils.sameMonth(timeline.getDate(), current.getEndDate())) {
                current.setStartDate(timeline.getDate());
                current.addIds(ids);
            } else {
                current = new TimelineItem(timeline.getDate());
                current.addIds(ids);
                groups.add(current);
            }
        }
        return groups;
    }
}
