/*
 * Holds one video record from parsed data, with read-only accessors and a few derived values.
 * Nested Extra looks up external ids and a best rating across up to three per-source DB blocks.
 * Nested FileVo describes one media file and can travel through an Android Parcel or Java
 * serialization. VideoVo instances sort by episode number and FileVo instances by file name.
 * getDate falls back through three date fields and turns a missing or "0" value into a localized
 * "unknown" string, while rating and watch ratio return -1 here to mean none.
 */
package com.zalvono.dsvideo.vos.video;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.R;

import java.io.Serializable;

public class VideoVo implements Comparable<VideoVo> {
    private String id;
    private String title;
    private String mapper_id;
    private String tagline;
    private String original_available;
    private String record_date;
    private String time;
    private int season;
    private int episode;
    private String channel_name;
    private String tvshow_mapper_id;
    private String tvshow_id;
    private String type;
    private long last_watched;

    /**
     * Sorts ascending by episode using the signed difference, e.g. episode 3 against 5 gives -2,
     * so 3 comes first; season is ignored, so equal episode numbers from different seasons compare
     * as equal.
     */
    @Override
    public int compareTo(VideoVo videoVo) {
        return episode - videoVo.getEpisode();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMapperId() {
        return mapper_id;
    }

    public String getTagline() {
        return tagline;
    }

    /**
     * The first non-null of original_available, record_date and time wins even when it is "0";
     * e.g. original_available null and record_date "0" yields "0", which becomes the unknown text
     * below without time being consulted.
     */
    public String getDate() {
        String date = original_available;

        if (date == null) {
            date = record_date;
            if (date == null) {
                date = time;
                if (date == null) {
                    date = null;
                }
            }
        }

        // A missing date and the literal "0" both map to the localized unknown string, so callers
        // never get null; this needs App.getContext() to return a usable context.
        if (date == null || date.equals("0")) {
            return App.getContext().getString(R.string.unknown);
        } else {
            return date;
        }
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

    public String getTVShowMapperId() {
        return tvshow_mapper_id;
    }

    public String getTVShowId() {
        return tvshow_id;
    }

    public String getType() {
        return type;
    }

    public long getLastWatched() {
        return last_watched;
    }

    /**
     * The record has no rating; VideoV2Vo reads its own. -1 means none.
     */
    public float getRating() {
        return -1.0f;
    }

    /**
     * Always null here; this record carries no backdrop time.
     */
    public String getTvShowBackDropMTime() {
        return null;
    }

    /**
     * -1 means the record carries no watch ratio.
     */
    public float getWatchRatio() {
        return -1.0f;
    }


    /**
     * Per-source metadata blocks, mapped by Gson from the three JSON keys in the annotations; any
     * of them may be absent and left null.
     */
    public static class Extra {
        @SerializedName("com.zalvono.Synovideodb")
        private DB synoVideoDb;

        @SerializedName("com.zalvono.TheTVDB")
        private DB theTVDb;

        @SerializedName("com.zalvono.TheMovieDb")
        private DB theMovieDb;

        /**
         * Checks synoVideoDb first, then theMovieDb, returning the first non-null imdb reference;
         * theTVDb is not consulted, and null comes back when neither source has one.
         */
        public String getImdbId() {
            DB.Reference reference;
            DB video = synoVideoDb;

            if (video != null) {
                reference = video.getReference();
                if (reference != null && reference.getImdb() != null) { {
                    return reference.getImdb();
                }}
            }

            video = theMovieDb;
            if (video != null) {
                reference = video.getReference();
                if (reference != null && reference.getImdb() != null) {
                    return reference.getImdb();
                }
            }

            return null;
        }

        /**
         * Same search order as getImdbId, but for the themoviedb reference.
         */
        public String getTmdbId() {
            DB.Reference reference;
            DB video = synoVideoDb;

            if (video != null) {
                reference = video.getReference();
                if (reference != null && reference.getThemoviedb() != null) {
                    return reference.getThemoviedb();
                }
            }

            video = theMovieDb;
            if (video != null) {
                reference = video.getReference();
                if (reference != null && reference.getThemoviedb() != null) {
                    return reference.getThemoviedb();
                }
            }

            return null;
        }

        /**
         * Returns the highest score over all three sources, each source itself the largest of its
         * block's three fields; -1 stays only if no source has a rating block. Any present block
         * lifts the result to at least 0, because its unset float fields default to 0. Example:
         * syno block peaks at 7.5, movie block at 8.0, no TVDB block, result 8.0.
         */
        public float getRating() {
            float rating = -1;

            DB video = synoVideoDb;
            if (video != null) {
                DB.Rating r = video.getRating();
                if (r != null) {
                    rating = r.getSynoVideoRating();
                }
            }

            video = theMovieDb;
            if (video != null) {
                DB.Rating r = video.getRating();
                if (r != null && r.getSynoVideoRating() > rating) {
                    rating = r.getSynoVideoRating();
                }
            }

            video = theTVDb;
            if (video != null) {
                DB.Rating r = video.getRating();
                if (r != null && r.getSynoVideoRating() > rating) {
                    rating = r.getSynoVideoRating();
                }
            }

            return rating;
        }

        public static class DB {
            private Reference reference;
            private Rating rating;

            public Reference getReference() {
                return reference;
            }

            public Rating getRating() {
                return rating;
            }

            public static class Reference {
                private String imdb;
                private String themoviedb;
                private String atmovie;

                public String getAtMovie() {
                    return atmovie;
                }

                public String getImdb() {
                    return imdb;
                }

                public String getThemoviedb() {
                    return themoviedb;
                }
            }

            public static class Rating {
                private float synovideodb;
                private float themoviedb;
                private float thetvdb;

                /**
                 * Returns the largest of the three scores in this block, not only the synovideodb
                 * one; fields missing from the data stay 0.
                 */
                public float getSynoVideoRating() {
                    return Math.max(Math.max(synovideodb, themoviedb), thetvdb);
                }
            }
        }

        /**
         * Same search order as getImdbId, returning the first non-null atmovie reference or null.
         */
        public String getAtMovieId() {
            DB.Reference reference;
            DB video = synoVideoDb;

            if (video != null) {
                reference = video.getReference();
                if (reference != null && reference.getAtMovie() != null) {
                    return reference.getAtMovie();
                }
            }

            video = theMovieDb;
            if (video != null) {
                reference = video.getReference();
                if (reference != null && reference.getAtMovie() != null) {
                    return reference.getAtMovie();
                }
            }
            return null;
        }
    }

    /**
     * Technical details of one media file. Duration, size and resolution are kept as strings, as
     * received.
     */
    public static class FileVo implements Parcelable, Serializable, Comparable<FileVo> {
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
        private String resolutionx;
        private String resolutiony;
        private String sharepath;
        private long video_bitrate;
        private String video_codec;
        private boolean conversion_produced = false;

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one side without
         * the other shifts values into the wrong fields.
         */
        public FileVo(Parcel in) {
            this.audio_bitrate = in.readLong();
            this.audio_codec = in.readString();
            this.channel = in.readInt();
            this.container_type = in.readString();
            this.duration = in.readString();
            this.filesize = in.readString();
            this.frame_bitrate = in.readLong();
            this.id = in.readString();
            this.path = in.readString();
            this.resolutionx = in.readString();
            this.resolutiony = in.readString();
            this.sharepath = in.readString();
            this.video_bitrate = in.readLong();
            this.video_codec = in.readString();
            // The flag travels as text; Boolean.valueOf gives true only for "true" ignoring case,
            // and false for anything else, including null.
            this.conversion_produced = Boolean.valueOf(in.readString());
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

        public String getFilesize() {
            return filesize;
        }

        public long getFrameBitrate() {
            return frame_bitrate;
        }

        public String getId() {
            return id;
        }

        public String getPath() {
            return path;
        }

        /**
         * Returns the part after the last slash, e.g. "/video/a/b.mkv" gives "b.mkv"; a path
         * without a slash is returned whole because lastIndexOf gives -1 and substring starts at
         * 0, and a null path gives "".
         */
        public String getFileName() {
            String filename = "";
            if (path != null) {
                filename = path.substring(path.lastIndexOf("/") + 1);
            }
            return filename;
        }

        public String getResolutionx() {
            return resolutionx;
        }

        public String getResolutiony() {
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

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.audio_bitrate);
            dest.writeString(this.audio_codec);
            dest.writeInt(this.channel);
            dest.writeString(this.container_type);
            dest.writeString(this.duration);
            dest.writeString(this.filesize);
            dest.writeLong(this.frame_bitrate);
            dest.writeString(this.id);
            dest.writeString(this.path);
            dest.writeString(this.resolutionx);
            dest.writeString(this.resolutiony);
            dest.writeString(this.sharepath);
            dest.writeLong(this.video_bitrate);
            dest.writeString(this.video_codec);
            // Written as a string so the Parcel constructor's readString and Boolean.valueOf pair
            // can restore it.
            dest.writeString(String.valueOf(conversion_produced));
        }

        public boolean isConvertFile() {
            return conversion_produced;
        }

        /**
         * Parcelable requires this static creator to rebuild instances; it delegates to the Parcel
         * constructor.
         */
        public static final Parcelable.Creator<FileVo> CREATOR = new Parcelable.Creator<FileVo>() {
            public FileVo createFromParcel(Parcel in) {
                return new FileVo(in);
            }

            public FileVo[] newArray(int size) {
                return new FileVo[size];
            }
        };

        /**
         * Case-sensitive lexicographic order of getFileName results, so a file with a null path,
         * whose name is "", sorts first.
         */
        @Override
        public int compareTo(FileVo fileVo) {
            return this.getFileName().compareTo(fileVo.getFileName());
        }
    }
}
