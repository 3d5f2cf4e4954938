/*
 * Base video model holding identity, library, episode and date fields, plus two nested types.
 * FileVo describes one media file and can travel in a Parcel or through Java serialization; its
 * Parcel constructor and writeToParcel must keep the same field order. Extra maps a metadata JSON
 * block whose three source keys are set by SerializedName annotations. From it Extra derives ids,
 * preferring one source over another, and a rating, taking the highest value found. Videos order
 * by episode number.
 */
package com.zalvono.dsvideo.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.R;

import java.io.Serializable;

public class VideoVo implements Comparable<VideoVo>{

    private String id;
    private String library_id;
    private String record_date;
    private String tagline;
    private String channel_name;
    private String time;
    private String title;
    private int season;
    private int episode;
    private String mapper_id;
    private String tvshow_mapper_id;
    private String tvshow_id;
    private String type;
    private String original_available;
    private long last_watched;
    /**
     * File entries sort by the name after the last slash in their path, using plain case-sensitive
     * String order.
     */
    public static class FileVo implements Parcelable, Serializable, java.lang.Comparable<FileVo>{

		/**
		 * Sets the stream version id explicitly instead of letting it be computed from the class
		 * shape.
		 */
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
		private String display_x;
		private String display_y;
        private boolean conversion_produced = false;
        private int position;
        private float watched_ratio;

		/**
		 * Required by the Parcelable contract; createFromParcel delegates to the Parcel
		 * constructor.
		 */
		public static final Creator<FileVo> CREATOR = new Creator<FileVo>() {
			@Override
			public FileVo[] newArray(int size) {
				return new FileVo[size];
			}
			
			@Override
			public FileVo createFromParcel(Parcel source) {
				return new FileVo(source);
			}
		};
		
		/**
		 * Reads in exactly the order writeToParcel writes. Adding, removing or reordering a field
		 * on one side without the other shifts every later value. display_x and display_y are not
		 * part of the parcel, so they are null on an instance built here.
		 */
		public FileVo(Parcel in){
			audio_bitrate	= in.readLong();
			audio_codec	= in.readString();
			channel	= in.readInt();
			container_type	= in.readString();
			duration	= in.readString();
			filesize	= in.readString();
			frame_bitrate	= in.readLong();
			id	= in.readString();
			path	= in.readString();
			resolutionx	= in.readString();
			resolutiony	= in.readString();
            sharepath	= in.readString();
            video_bitrate	= in.readLong();
            video_codec	= in.readString();
            // The flag travels as the text "true" or "false", and Boolean.valueOf maps anything
            // else, including null, to false.
            conversion_produced   = Boolean.valueOf(in.readString());
            position = in.readInt();
            watched_ratio = in.readFloat();
		}

		public long getAudioBitRate(){
			return audio_bitrate;
		}

		public String getAudioCodec(){
			return audio_codec;
		}

		public int getChannel(){
			return channel;
		}

		public String getContainerType(){
			return container_type;
		}

		public String getDuration(){
			return duration;
		}

		public String getFilesize(){
			return filesize;
		}

		public long getFrameBitrate(){
			return frame_bitrate;
		}

		public String getId(){
			return id;
		}

		public String getPath(){
			return path;
		}

		/**
		 * Example: "/media/show/ep1.mkv" gives "ep1.mkv". A path with no slash is returned whole,
		 * and a null path gives an empty string.
		 */
		public String getFileName(){
			return path != null ? path.substring(path.lastIndexOf("/")+1, path.length()) : "";
		}

		public String getDisplayX(){
			return display_x;
		}

		public String getDisplayY(){
			return display_y;
		}

		public String getResolutionx() {
			return resolutionx;
		}

		public String getResolutiony() {
			return resolutiony;
		}

        public String getSharepath(){
            return sharepath;
        }

		public long getVideoBitrate(){
			return video_bitrate;
		}

		public String getVideoCodec(){
			return video_codec;
		}

        public boolean isConvertFile(){
            return conversion_produced;
        }

        public int getPosition(){
            return position;
        }

        public float getWatchedRatio(){
            return watched_ratio;
        }

		/**
		 * No file descriptors are written, so 0.
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The order here is the contract that the Parcel constructor relies on.
		 */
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
			dest.writeString(resolutionx);
			dest.writeString(resolutiony);
            dest.writeString(sharepath);
            dest.writeLong(video_bitrate);
            dest.writeString(video_codec);
            // Written as a string so that the reader can rebuild it with Boolean.valueOf.
            dest.writeString(String.valueOf(conversion_produced));
            dest.writeInt(position);
            dest.writeFloat(watched_ratio);
		}

        /**
         * Compares the derived file names, so two files in different folders with the same name
         * compare equal.
         */
        @Override
        public int compareTo(FileVo another) {
            return getFileName().compareTo(another.getFileName());
        }
    }


    /**
     * Each of the three fields is filled from the JSON key named in its SerializedName annotation,
     * and any of them is null when its key is absent.
     */
    public static class Extra{
        @SerializedName("com.zalvono.TheTVDB")
        private DB theTVDb;

        @SerializedName("com.zalvono.TheMovieDb")
        private DB theMovieDb;

        @SerializedName("com.zalvono.Synovideodb")
        private DB synoVideoDb;

        /**
         * Prefers the reference in synoVideoDb, then the one in theMovieDb; theTVDb is never
         * consulted for ids. A reference that is present but lacks the id falls through to the
         * next source.
         */
        public String getAtMovieId(){
            if(synoVideoDb != null){
                DB.Reference reference = synoVideoDb.getReference();
                if(reference != null && reference.getAtMovie() != null){
                    return reference.getAtMovie();
                }
            }
            if(theMovieDb != null){
                DB.Reference reference = theMovieDb.getReference();
                if(reference != null && reference.getAtMovie() != null){
                    return reference.getAtMovie();
                }
            }
            return null;
        }

        /**
         * Uses the same source order and fall-through as getAtMovieId.
         */
        public String getImdbId(){
            if(synoVideoDb != null){
                DB.Reference reference = synoVideoDb.getReference();
                if(reference != null && reference.getImdb() != null){
                    return reference.getImdb();
                }
            }
            if(theMovieDb != null){
                DB.Reference reference = theMovieDb.getReference();
                if(reference != null && reference.getImdb() != null){
                    return reference.getImdb();
                }
            }
            return null;
        }

        /**
         * Starts at 0 and keeps the largest Rating value across the sources, so the result is
         * never negative and a missing source never lowers it. Example: synoVideoDb yields 6.5,
         * theMovieDb yields 7.2 and theTVDb is null, giving 7.2.
         */
        public float getRating() {
            float syno_rating = 0;
            if (synoVideoDb!=null) {
                DB.Rating rating = synoVideoDb.getRating();
                if (rating != null) {
                    syno_rating = rating.getSynoVideoRating();
                }
            }

            // choose the highest rating.
            if(theMovieDb != null){
                DB.Rating rating = theMovieDb.getRating();
                if(rating != null && rating.getSynoVideoRating() > syno_rating){
                    syno_rating = rating.getSynoVideoRating();
                }
            }

            if(theTVDb != null){
                DB.Rating rating = theTVDb.getRating();
                if(rating != null && rating.getSynoVideoRating() > syno_rating){
                    syno_rating = rating.getSynoVideoRating();
                }
            }
            return syno_rating;
        }

        public static class DB{
            private Reference reference;
            private Rating rating;

            public Reference getReference() {
                return reference;
            }

            public Rating getRating() {
                return rating;
            }

            public static class Reference{
                private String atmovie;
                private String imdb;

                public String getAtMovie() {
                    return atmovie;
                }

                public String getImdb() {
                    return imdb;
                }
            }

            /**
             * Each source's Rating object holds three scores of its own.
             */
            public static class Rating{
                private float themoviedb;
                private float synovideodb;
                private float thetvdb;

                /**
                 * Returns the largest of the three stored scores, so scores of 0, 7.8 and 6.0 give
                 * 7.8. A score left unset keeps the float default of 0.
                 */
                public float getSynoVideoRating() {
                    return Math.max(Math.max(synovideodb, themoviedb), thetvdb);
                }
            }
        }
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

    public String getLibraryId() {
        return library_id;
    }

    /**
     * Takes the first non-null of original_available, record_date and time, then swaps null or "0"
     * for the localized unknown string. Example: original_available null and record_date "0" picks
     * "0", which becomes the unknown string even if time is set.
     */
    public String getDate(){
        String date = original_available != null ?
        		original_available : 
        			(record_date != null ?
        					record_date : 
        						(time != null ? time : null));
        return date != null && !date.equals("0") ? date : App.getContext().getString(R.string.unknown);
    }

    public int getSeason(){
        return season;
    }

    public int getEpisode(){
        return episode;
    }

    public String getChannelName(){
        return channel_name;
    }

    public String getTVShowMapperId(){
        return tvshow_mapper_id;
    }

    public String getTVShowId(){
        return tvshow_id;
    }

    public String getType() {
        return type;
    }

    public long getLastWatched(){
        return last_watched;
    }

    /**
     * Orders by episode number alone, through subtraction, so season is ignored: season 1 episode
     * 3 sorts after season 2 episode 1.
     */
    @Override
    public int compareTo(VideoVo another) {
        int value = episode - another.getEpisode();
        return value;
    }
}
