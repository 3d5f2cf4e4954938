/*
 * Holds one video entry for display, built from a VideoV2Vo response object: the static factory
 * copies its fields, converts the nested additional block and its file list, and works out poster
 * and backdrop URLs up front through WebApiConnectionManager. Display getters then branch on the
 * type string, treating "tvshow_episode" differently for title, description and mapper id. The
 * nested Additional object can be null on an item, so item-level accessors fall back to defaults
 * when it is missing. The nested File class describes one file of the video, sorts by file name,
 * and can be passed between Android components as a Parcelable.
 */
package com.zalvono.dsvideo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.model.vo.Collection;
import com.zalvono.dsvideo.model.vo.VideoV2Vo;
import com.zalvono.dsvideo.model.vo.VideoVo;
import com.zalvono.dsvideo.net.WebApiConnectionManager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class VideoItem implements Comparable<VideoItem> {

    private String id;
    private String libraryId;
    private String title;
    private String tagline;
    private String date;
    private int season;
    private int episode;
    private String channel_name;
    private String tvshow_id;
    /**
     * Id of the last watched entry, set from outside through setLastWatchedId and compared against
     * this item's id.
     */
    private String lastWatchedId;
    /**
     * Null when the response had no additional block, which is why the watch ratio and rating
     * accessors check it first.
     */
    private Additional additional;
    private String type;
    private long last_watched;
    private String certificate;
    private String mapper_id;
    private String tvshow_mapper_id;
    /**
     * A value of -1 makes getRating fall back to the rating in the additional block.
     */
    private float rating;

    private String posterUrl;
    private String backdropUrl;

    private boolean isPublicShare;
    /**
     * True only when the response object carried its own type string; set in createFromVideoV2Vo.
     */
    private boolean isFromCollection;

    /**
     * The type argument is a fallback used when the response object has an empty type, for example
     * when listing a library of a known kind.
     */
    public static VideoItem createFromVideoV2Vo(VideoV2Vo videoV2Vo, String type) {
        VideoItem videoItem = new VideoItem();
        videoItem.id = videoV2Vo.getId();
        videoItem.libraryId = videoV2Vo.getLibraryId();
        videoItem.title = videoV2Vo.getTitle();
        videoItem.tagline = videoV2Vo.getTagline();
        videoItem.date = videoV2Vo.getDate();
        videoItem.season = videoV2Vo.getSeason();
        videoItem.episode = videoV2Vo.getEpisode();
        videoItem.channel_name = videoV2Vo.getChannelName();
        videoItem.tvshow_id = videoV2Vo.getTVShowId();
        videoItem.additional = Additional.createFromVideoV2Vo(videoV2Vo.getAdditional());
        // Type must be settled here, before the URL lines below, because getPosterUri receives
        // getType() and getMapperId() branches on it.
        videoItem.type = TextUtils.isEmpty(videoV2Vo.getType()) ? type : videoV2Vo.getType();
        videoItem.last_watched = videoV2Vo.getLastWatched();
        videoItem.certificate = videoV2Vo.getCertificate();
        videoItem.mapper_id = videoV2Vo.getMapperId();
        videoItem.tvshow_mapper_id = videoV2Vo.getTVShowMapperId();
        videoItem.rating = videoV2Vo.getRating();

        // Both URLs are computed once at construction and cached, so later type or id changes
        // would not refresh them.
        videoItem.posterUrl = WebApiConnectionManager.getInstance().getPosterUri(videoItem.getId(), videoItem.getType());
        videoItem.backdropUrl = WebApiConnectionManager.getInstance().getBackDropUrl(videoItem.getMapperId());

        // Reassigns the same type as above and records where it came from: an empty type in the
        // response means the caller's fallback was used and the item is not from a collection.
        if (TextUtils.isEmpty(videoV2Vo.getType())) {
            videoItem.type = type;
            videoItem.isFromCollection = false;
        } else {
            videoItem.type = videoV2Vo.getType();
            videoItem.isFromCollection = true;
        }
        return videoItem;
    }

    /**
     * Orders by ascending episode number only, ignoring season; episode 2 against episode 5 gives
     * 2 - 5 = -3, so 2 sorts first.
     */
    @Override
    public int compareTo(VideoItem another) {
        return this.episode - another.getEpisode();
    }

    public String getId() {
        return id;
    }

    public String getLibraryId() { return libraryId; }

    public String getTitle() {
        return title;
    }

    public String getTagline() {
        return tagline;
    }

    public String getDate() {
        return date;
    }

    public int getSeason() {
        return season;
    }

    public int getEpisode() {
        return episode;
    }

    public String getChannelName() {
        return channel_name;
    }

    public String getTVShowId() {
        return tvshow_id;
    }

    public Additional getAdditional() {
        return additional;
    }

    public void setAdditional(Additional additional) {
        this.additional = additional;
    }

    public String getType() {
        return type;
    }

    public long getLastWatched() { return last_watched; }

    public String getCertificate() {
        return certificate;
    }

    /**
     * Silently does nothing when there is no additional block.
     */
    public void setWatchRatio(float cur) {
        if (additional != null) {
            additional.setWatchRatio(cur);
        }
    }

    public float getWatchRatio() {
        if (additional != null) {
            return additional.getWatchRatio();
        }

        return 0.0f;
    }

    /**
     * Compares the float exactly; with no additional block both this and isWatched return false,
     * and any ratio strictly between 0 and 1, such as 0.4, is neither watched nor unwatched.
     */
    public boolean isUnWatched() {
        if (additional != null) {
            return additional.getWatchRatio() == 0f;
        }

        return false;
    }

    public boolean isWatched() {
        if (additional != null) {
            return additional.getWatchRatio() == 1.0f;
        }

        return false;
    }

    /**
     * The item's own rating wins unless it is -1; otherwise the additional block's rating is used,
     * and -1 is returned when neither exists.
     */
    public float getRating() {
        if (rating != -1) {
            return rating;
        } else if (additional != null) {
            return additional.getRating();
        }

        return -1f;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public String getBackdropUrl() {
        return backdropUrl;
    }

    /**
     * Episodes resolve to the show's mapper id, so an episode's backdrop URL built in the factory
     * is the show's backdrop.
     */
    public String getMapperId() {
        if ("tvshow_episode".equals(getType())) {
            return tvshow_mapper_id;
        }
        return mapper_id;
    }

    public void setIsPublicShare(boolean isPublicShare) {
        this.isPublicShare = isPublicShare;
    }

    public boolean isPublicShare() {
        return isPublicShare;
    }

    public boolean isFromCollection() {
        return isFromCollection;
    }

    public void setLastWatchedId(String lastWatchedId) {
        this.lastWatchedId = lastWatchedId;
    }

    /**
     * Throws if id is null; with no last watched id set, the result is false.
     */
    public boolean isLastWatchedVideoInTVShow() {
        return id.equals(lastWatchedId);
    }

    /**
     * Episodes show their tagline as the title, other types their title; an empty or null result
     * becomes the localized "unknown" string.
     */
    public String getDisplayTitle() {
        String title;
        if ("tvshow_episode".equals(getType())) {
            title = getTagline();
        } else {
            title = getTitle();
        }

        if (TextUtils.isEmpty(title)) {
            title = App.getContext().getString(R.string.unknown);
        }
        return title;
    }

    /**
     * For episodes the "{0}" placeholder in the episode_title string is replaced with the number,
     * so episode 3 gives that template with "3" in place; episode 0 or below gives "unknown".
     * Other types return the date, which may be null.
     */
    public String getDescription() {
        String description;
        if ("tvshow_episode".equals(getType())) {
            description = getEpisode() > 0 ? App.getContext().getString(R.string.episode_title).replace("{0}", String.valueOf(getEpisode())) : App.getContext().getString(R.string.unknown);
        } else {
            description = getDate();
        }
        return description;
    }

    /**
     * Optional detail block for a video, holding genres, people, summary, files, collections,
     * watch ratio, rating and external ids.
     */
    public static class Additional {

        private String[] genre;
        private String[] actor;
        private String[] writer;
        private String[] director;
        private String summary;
        private File[] files;
        private List<Collection> collections;
        private float watched_ratio;
        private float rating;
        private String imdbId;
        private String atMovieId;
        private boolean isParentalControlled;

        /**
         * Returns null for a null input. The file array is converted element by element and then
         * sorted by file name; it stays null when the response has no files.
         */
        public static Additional createFromVideoV2Vo(VideoV2Vo.Additional additionalV2Vo) {
            if (additionalV2Vo == null) {
                return null;
            }
            Additional additional = new Additional();
            additional.genre = additionalV2Vo.getGenres();
            additional.actor = additionalV2Vo.getActors();
            additional.writer = additionalV2Vo.getWriters();
            additional.director = additionalV2Vo.getDirectors();
            additional.summary = additionalV2Vo.getSummary();
            additional.collections = additionalV2Vo.getCollections();
            additional.imdbId = additionalV2Vo.getImdbId();
            additional.atMovieId = additionalV2Vo.getAtMovieId();
            additional.rating = additionalV2Vo.getRating();
            additional.watched_ratio = additionalV2Vo.getWatchRatio();
            additional.isParentalControlled = additionalV2Vo.isParentalControlled();
            VideoVo.FileVo[] fileVos = additionalV2Vo.getFiles();
            if (fileVos != null) {
                File[] files = new File[fileVos.length];
                for (int i = 0; i < fileVos.length; i++) {
                    files[i] = File.createFromVideoVo(fileVos[i]);
                }
                Arrays.sort(files);
                additional.files = files;
            }
            return additional;
        }

        public String[] getGenres() {
            return genre;
        }

        public String getGenreString() {
            if (genre == null) {
                return "";
            }

            return StringUtils.join(genre, " | ");
        }

        /**
         * Keeps only the first limit genres; with ["A", "B", "C"] and limit 2 the result is "A |
         * B", and limit 0 gives an empty string. A negative limit on a non-empty array throws
         * NegativeArraySizeException from the array allocation.
         */
        public String getGenreStringWithLimit(int limit) {
            if (genre == null) {
                return "";
            }

            if (genre.length <= limit) {
                return StringUtils.join(genre, " | ");
            } else {
                String[] genres = new String[limit];
                System.arraycopy(genre, 0, genres, 0, limit);
                return StringUtils.join(genres, " | ");
            }
        }

        public String[] getActors() {
            return actor;
        }

        public String getActorString() {
            if (actor == null) {
                return "";
            }

            return StringUtils.join(actor, ", ");
        }

        public String[] getWriters() {
            return writer;
        }

        public String getWriterString() {
            if (writer == null) {
                return "";
            }

            return StringUtils.join(writer, ", ");
        }

        public String[] getDirectors() {
            return director;
        }

        public String getDirectorString() {
            if (director == null) {
                return "";
            }

            return StringUtils.join(director, ", ");
        }

        public String getSummary() {
            return summary;
        }

        public File[] getFiles() {
            return files;
        }

        public List<Collection> getCollections() {
            return collections;
        }

        public void setCollections(List<Collection> collections) {
            this.collections = collections;
        }

        public float getWatchRatio() {
            return watched_ratio;
        }

        public void setWatchRatio(float watchRatio) {
            watched_ratio = watchRatio;
        }

        public float getRating() {
            return rating;
        }

        public String getImdbId() {
            return imdbId;
        }

        public String getAtMovieId() {
            return atMovieId;
        }

        public boolean isParentalControlled() {
            return isParentalControlled;
        }
    }

    /**
     * One file of a video with its codec, bitrate, resolution and path details plus a per-file
     * watch ratio and position.
     */
    public static class File implements Parcelable, Serializable, Comparable<File> {
        private static final long serialVersionUID = 1L;

        private long audio_bitrate;
        private String audio_codec;
        private int channel;
        private String container_type;
        private String duration;
        private String filesize;
        private long frame_bitrate;
        private String id;
        private String path;
        private String display_x;
        private String display_y;
        private String resolutionx;
        private String resolutiony;
        private String sharepath;
        private long video_bitrate;
        private String video_codec;
        private boolean conversion_produced;
        private int position;
        private float watched_ratio;

        public static File createFromVideoVo(VideoVo.FileVo fileVo) {
            File file = new File();
            file.audio_bitrate = fileVo.getAudioBitRate();
            file.audio_codec = fileVo.getAudioCodec();
            file.channel = fileVo.getChannel();
            file.container_type = fileVo.getContainerType();
            file.duration = fileVo.getDuration();
            file.filesize = fileVo.getFilesize();
            file.frame_bitrate = fileVo.getFrameBitrate();
            file.id = fileVo.getId();
            file.path = fileVo.getPath();
            file.display_x = fileVo.getDisplayX();
            file.display_y = fileVo.getDisplayY();
            file.resolutionx = fileVo.getResolutionx();
            file.resolutiony = fileVo.getResolutiony();
            file.sharepath = fileVo.getSharepath();
            file.video_bitrate = fileVo.getVideoBitrate();
            file.video_codec = fileVo.getVideoCodec();
            file.conversion_produced = fileVo.isConvertFile();
            file.position = fileVo.getPosition();
            file.watched_ratio = fileVo.getWatchedRatio();
            return file;
        }

        public File() {
        }

        public boolean isConvertFile() {
            return conversion_produced;
        }

        public long getAudioBitRate() {
            return audio_bitrate;
        }

        public String getAudioCodec() {
            return audio_codec;
        }

        public int getChannel() {
            return channel;
        }

        public String getContainerType() {
            return container_type;
        }

        public String getDuration() {
            return duration;
        }

        public String getFileSize() {
            return filesize;
        }

        public long getFrameBitrate() {
            return frame_bitrate;
        }

        /**
         * Below 1024 the raw value is shown, so 1023 gives "1023 bps"; otherwise it is divided by
         * 1024 with one decimal, so 2048 gives "2.0 Kbps". Locale.US keeps the decimal separator a
         * dot.
         */
        public String getHumanReadableFrameBitrate() {
            if (frame_bitrate < 1024) {
                return frame_bitrate + " bps";
            } else {
                return String.format(Locale.US, "%.1f Kbps", frame_bitrate / 1024f);
            }
        }

        public String getId() {
            return id;
        }

        public String getPath() {
            return path;
        }

        /**
         * Takes the text after the last slash, so "/video/a.mkv" gives "a.mkv"; with no slash
         * lastIndexOf returns -1 and the whole path is kept.
         */
        public String getFileName() {
            if (path != null) {
                return path.substring(path.lastIndexOf("/") + 1, path.length());
            } else {
                return "";
            }
        }

        public String getDisplayX() {
            return display_x;
        }

        public String getDisplayY() {
            return display_y;
        }

        public String getResolutionX() {
            return resolutionx;
        }

        public String getResolutionY() {
            return resolutiony;
        }

        public String getSharepath() {
            return sharepath;
        }

        public long getVideoBitrate() {
            return video_bitrate;
        }

        public String getVideoCodec() {
            return video_codec;
        }

        public void setWatchedRatio(float watchRatio) {
            watched_ratio = watchRatio;
        }

        public float getWatchedRatio() {
            return watched_ratio;
        }

        public void setPosition(int p) {
            this.position = p;
        }

        public int getPosition() {
            return position;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(audio_bitrate);
            dest.writeString(audio_codec);
            dest.writeInt(channel);
            dest.writeString(container_type);
            dest.writeString(duration);
            dest.writeString(filesize);
            dest.writeLong(frame_bitrate);
            dest.writeString(id);
            dest.writeString(path);
            dest.writeString(display_x);
            dest.writeString(display_y);
            dest.writeString(resolutionx);
            dest.writeString(resolutiony);
            dest.writeString(sharepath);
            dest.writeLong(video_bitrate);
            dest.writeString(video_codec);
            // The flag is stored as the string "true" or "false" and parsed back with
            // Boolean.valueOf, which gives false for null or any other text.
            dest.writeString(String.valueOf(conversion_produced));
            dest.writeInt(position);
            dest.writeFloat(watched_ratio);
        }

        public File(Parcel in) {
            audio_bitrate = in.readLong();
            audio_codec = in.readString();
            channel = in.readInt();
            container_type = in.readString();
            duration = in.readString();
            filesize = in.readString();
            frame_bitrate = in.readLong();
            id = in.readString();
            path = in.readString();
            display_x = in.readString();
            display_y = in.readString();
            resolutionx = in.readString();
            resolutiony = in.readString();
            sharepath = in.readString();
            video_bitrate = in.readLong();
            video_codec = in.readString();
            conversion_produced = Boolean.valueOf(in.readString());
            position = in.readInt();
            watched_ratio = in.readFloat();
        }

        /**
         * Required by Android to rebuild File objects and arrays from a Parcel.
         */
        public static final Parcelable.Creator<File> CREATOR = new Parcelable.Creator<File>() {
            @Override
            public File createFromParcel(Parcel in) {
                return new File(in);
            }

            @Override
            public File[] newArray(int size) {
                return new File[size];
            }
        };

        /**
         * Sorts by the name after the last slash, so files in different folders are ordered by
         * name alone; this is the order used in Additional.createFromVideoV2Vo.
         */
        @Override
        public int compareTo(File another) {
            return this.getFileName().compareTo(another.getFileName());
        }
    }
}
