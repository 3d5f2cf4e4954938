/*
 * Built once through VideoBuilder and passed between components as a Parcelable. writeToParcel and
 * the Parcel constructor must handle the same eight fields in the same order, because a Parcel is
 * read back by position, not by name.
 */
package com.zalvono.dsvideo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The video the player shows, handed to PlaybackOverlayActivity in the extra "Video". The player
 * fills in videoUrl (the stream's address) and studio (the stream's format: raw, hls, hls_remux)
 * once the stream is open.
 */
public class Video implements Parcelable {
    public long id;
    public String category;
    public String title;
    public String description;
    public String bgImageUrl;
    public String cardImageUrl;
    public String videoUrl;
    public String studio;

    /**
     * Copies only the builder's six fields, so videoUrl and studio start null until they are
     * assigned directly.
     */
    private Video(VideoBuilder builder) {
        id = builder.id;
        category = builder.category;
        title = builder.title;
        description = builder.description;
        bgImageUrl = builder.bgImageUrl;
        cardImageUrl = builder.cardImageUrl;
    }

    /**
     * Reads in exactly the order writeToParcel writes: the long id first, then seven strings.
     * Reordering either side would shift every later value into the wrong field.
     */
    protected Video(Parcel in) {
        id = in.readLong();
        category = in.readString();
        title = in.readString();
        description = in.readString();
        bgImageUrl = in.readString();
        cardImageUrl = in.readString();
        videoUrl = in.readString();
        studio = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(category);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(bgImageUrl);
        dest.writeString(cardImageUrl);
        // The late-filled fields are written too, so a Video parcelled after the stream opens
        // keeps its address and format; before that, they travel as null.
        dest.writeString(videoUrl);
        dest.writeString(studio);
    }

    @Override
    public int describeContents() {
        // 0 because none of the fields is a file descriptor.
        return 0;
    }

    /**
     * Parcelable requires a static field named CREATOR; the framework uses it to rebuild Video
     * objects and arrays.
     */
    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    /**
     * Any field left unset stays null, or 0 for id.
     */
    public static class VideoBuilder {
        private long id;
        private String category;
        private String title;
        private String description;
        private String bgImageUrl;
        private String cardImageUrl;

        public VideoBuilder id(long id) {
            this.id = id;
            return this;
        }

        public VideoBuilder category(String category) {
            this.category = category;
            return this;
        }

        public VideoBuilder title(String title) {
            this.title = title;
            return this;
        }

        public VideoBuilder description(String description) {
            this.description = description;
            return this;
        }

        public VideoBuilder bgImageUrl(String bgImageUrl) {
            this.bgImageUrl = bgImageUrl;
            return this;
        }

        public VideoBuilder cardImageUrl(String cardImageUrl) {
            this.cardImageUrl = cardImageUrl;
            return this;
        }

        public Video build() {
            return new Video(this);
        }
    }
}
