/*
 * Converts version 1 and version 2 video value objects into one client model: a VideoItem with its
 * core fields, a nested Additional with credits, summary, collections, watch ratio and files, and
 * a File for each media file. Each VideoItem factory copies fields from its Vo and calls the
 * matching Additional factory, which builds its File entries through File.createFromVideoVo.
 * VideoItems order by episode number and File entries by file name; only the version 2 path sorts
 * the file array that way. File can also travel on its own as a Parcelable or Serializable, and
 * its parcel layout is the fixed field order shared by writeToParcel and the Parcel constructor.
 */
package com.zalvono.dsvideo;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvono.dsvideo.vos.video.CollectionListVo;
import com.zalvono.dsvideo.vos.video.VideoV1Vo;
import com.zalvono.dsvideo.vos.video.VideoV2Vo;
import com.zalvono.dsvideo.vos.video.VideoVo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class VideoItem implements Comparable<VideoItem>{
	private String id;
	private String title;
	private String tagline;
	private String date;
	private String channel_name;
	private int season;
	private int episode;
	private Additional additional;
	private String tvshow_id;
	private String tvShowBackDropMTime; // for tvshow
	private String type;
	private long last_watched;
	private String certificate;
	/**
	 * Read through getRating, which treats -1 as no rating of the item's own; the factories store
	 * whatever the Vo returns.
	 */
	private float rating;
	private String mapper_id;
	private String tvshow_mapper_id;
	/**
	 * Neither factory sets this, so it stays false until setIsPublicShare is called.
	 */
	private boolean isPublicShare;

	/**
	 * Version 1 mapping: certificate is not copied, so getCertificate returns null for these
	 * items, and additional is null when the Vo has no additional block.
	 */
	public static VideoItem createFromVideoV1Vo(VideoV1Vo vo) {
		VideoItem videoItem = new VideoItem();
		videoItem.id = vo.getId();
		videoItem.title = vo.getTitle();
		videoItem.tagline = vo.getTagline();
		videoItem.date = vo.getDate();
		videoItem.season = vo.getSeason();
		videoItem.episode = vo.getEpisode();
		videoItem.channel_name = vo.getChannelName();
		videoItem.tvshow_id = vo.getTVShowId();
		videoItem.additional = Additional.createFromVideoV1Vo(vo.getAdditional());
		videoItem.type = vo.getType();
		videoItem.last_watched = vo.getLastWatched();
		videoItem.mapper_id = vo.getMapperId();
		videoItem.tvshow_mapper_id = vo.getTVShowMapperId();
		videoItem.rating = vo.getRating();
		videoItem.tvShowBackDropMTime = vo.getTvShowBackDropMTime();
		return videoItem;
	}
	
	/**
	 * Same mapping as the version 1 factory plus the certificate; the Additional built here also
	 * has its file list sorted by file name.
	 */
	public static VideoItem createFromVideoV2Vo(VideoV2Vo vo) {
		VideoItem videoItem = new VideoItem();
		videoItem.id = vo.getId();
		videoItem.title = vo.getTitle();
		videoItem.tagline = vo.getTagline();
		videoItem.date = vo.getDate();
		videoItem.season = vo.getSeason();
		videoItem.episode = vo.getEpisode();
		videoItem.channel_name = vo.getChannelName();
		videoItem.tvshow_id = vo.getTVShowId();
		videoItem.additional = Additional.createFromVideoV2Vo(vo.getAdditional());
		videoItem.type = vo.getType();
		videoItem.last_watched = vo.getLastWatched();
		videoItem.certificate = vo.getCertificate();
		videoItem.mapper_id = vo.getMapperId();
		videoItem.tvshow_mapper_id = vo.getTVShowMapperId();
		videoItem.rating = vo.getRating();
		videoItem.tvShowBackDropMTime = vo.getTvShowBackDropMTime();
		return videoItem;
	}
	
	@Override
	public int compareTo(VideoItem another) {
		// Orders by ascending episode only, so episode 3 against episode 5 gives -2 and sorts
		// first; season is not compared, so equal episode numbers from different seasons compare
		// as equal.
		return this.episode - another.getEpisode();
	}
	
	public String getId() {
		return id;
	}
	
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
	
	public long getLastWatched() {
		return last_watched;
	}
	
	public String getCertificate() {
		return certificate;
	}

	/**
	 * Has no effect when there is no additional data, so the ratio is not stored anywhere in that
	 * case.
	 */
	public void setWatchRatio(float ratio) {
		if(additional != null) {
			additional.setWatchRatio(ratio);
		}
	}
	
	/**
	 * Example: rating -1 with an additional rating of 7.5 returns 7.5; rating 0 returns 0 without
	 * looking at additional.
	 */
	public float getRating() {
		// Prefer the item's own rating field.
		if(rating != -1)
			return rating;

		// Else fall back to the rating in the additional data
		else if(additional != null)
			return additional.getRating();
		
		// Else return -1 to indicate user did not rate it, yet.
		else
			return -1;
	}
	
	public String getMapperId() {
		return mapper_id;
	}
	
	public String getTVShowMapperId() {
		return tvshow_mapper_id;
	}
	
	public void setIsPublicShare(boolean isPublicShare) {
		this.isPublicShare = isPublicShare;
	}
	
	public boolean isPublicShare() {
		return this.isPublicShare;
	}
	
	public String getTvShowBackDropMTime() {
		return tvShowBackDropMTime;
	}
	
	public boolean hasTvShowBackdrop() {
		return (tvShowBackDropMTime != null);
	}
	
	/**
	 * Uses the nested class's private getter, which the enclosing class may call; false when there
	 * is no additional block or it has no backdrop time.
	 */
	public boolean hasBackDrop() {
		return (additional != null && additional.getBackDropMTime() != null);
	}
	
	/**
	 * Nested class for additional field
	 */
	public static class Additional {
		private String[] genre;
		private String[] actor;
		private String[] writer;
		private String[] director;
		private String summary;
		private File[] files;
		private List<CollectionListVo.Collection> collections;
		private float watched_ratio;
		private String backDropMTime;
		private float rating;
		private String imdbId;
		private String atMovieId;
		private boolean is_parental_controlled;
		private String poster_mtime;
		private String tmdbId;
		
		/**
		 * A null input gives null, which the VideoItem factory stores as is. Files are converted
		 * one by one and keep the order received; a null file list stays null rather than becoming
		 * an empty array.
		 */
		public static Additional createFromVideoV1Vo(VideoV1Vo.Additional videoItem) {
			if( videoItem == null ) {
				return null;
			}
			Additional additional = new Additional();
			additional.genre = videoItem.getGenres();
			additional.actor = videoItem.getActors();
			additional.writer = videoItem.getWriters();
			additional.director = videoItem.getDirectors();
			additional.summary = videoItem.getSummary();
			additional.collections = videoItem.getCollections();
			additional.imdbId = videoItem.getImdbId();
			additional.atMovieId = videoItem.getAtMovieId();
			additional.rating = videoItem.getRating();
			additional.watched_ratio = videoItem.getWatchRatio();
			additional.backDropMTime = videoItem.getBackDropMTime();
			additional.poster_mtime = videoItem.getPoster_mtime();
			VideoVo.FileVo[] fileVos = videoItem.getFiles();
			if( fileVos != null ) {
				File[] files = new File[fileVos.length];
				for( int i = 0; i < fileVos.length; i++  ) {
					files[i] = File.createFromVideoVo(fileVos[i]);
				}
				additional.files = files;
			}
			else {
				additional.files = null;
			}
			return additional;
		}
		
		/**
		 * Also copies tmdbId and the parental-control flag, which the version 1 path leaves at
		 * null and false.
		 */
		public static Additional createFromVideoV2Vo(VideoV2Vo.Additional videoItem) {
			if( videoItem == null ) {
				return null;
			}
			Additional additional = new Additional();
			additional.genre = videoItem.getGenres();
			additional.actor = videoItem.getActors();
			additional.writer = videoItem.getWriters();
			additional.director = videoItem.getDirectors();
			additional.summary = videoItem.getSummary();
			additional.collections = videoItem.getCollections();
			additional.imdbId = videoItem.getImdbId();
			additional.atMovieId = videoItem.getAtMovieId();
			additional.tmdbId = videoItem.getTmdbId();
			additional.rating = videoItem.getRating();
			additional.watched_ratio = videoItem.getWatchRatio();
			additional.backDropMTime = videoItem.getBackDropMTime();
			additional.is_parental_controlled = videoItem.IsParentalControlled();
			additional.poster_mtime = videoItem.getPosterMtime();
			VideoVo.FileVo[] fileVos = videoItem.getFiles();
			if( fileVos != null ) {
				File[] files = new File[fileVos.length];
				for( int i = 0; i < fileVos.length; i++  ) {
					files[i] = File.createFromVideoVo(fileVos[i]);
				}
				// Sorts with File.compareTo, so only the part after the last slash counts:
				// /b/a.mkv comes before /a/b.mkv.
				Arrays.sort(files);
				additional.files = files;
			} 
			else {
				additional.files = null;
			}
			return additional;
		}
		
		public String[] getGenres(){
			return genre;
		}
		
		/**
		 * Joins with " | ": [Drama, Comedy] builds "Drama | Comedy | " and then drops the last
		 * three characters to give "Drama | Comedy". A null array gives null and an empty array
		 * gives an empty string.
		 */
		public String getGenreString() {
			String genreString = null;
			if( genre != null ) {
				genreString = "";
				for( String g : genre ) {
					genreString += g + " | ";
				}
				// Without this check an empty array would leave an empty string, and substring
				// with end -3 would throw.
				if( genre.length > 0 ) {
					genreString = genreString.substring(0, genreString.length() - 3);
				}
			}
			return genreString;
		}
		
		public String[] getActors(){
			return actor;
		}
		
		/**
		 * Same joining as getGenreString with a two-character separator: [A, B] gives "A, B".
		 */
		public String getActorString() {
			String actorString = null;
			if( actor != null ) {
				actorString = "";
				for( String g : actor ) {
					actorString += g + ", ";
				}
				if( actor.length > 0 ) {
					actorString = actorString.substring(0, actorString.length() - 2);
				}
			}
			return actorString;
		}
		
		public String[] getWriters(){
			return writer;
		}
		
		/**
		 * Same joining as getActorString, over the writers.
		 */
		public String getWriterString() {
			String writerString = null;
			if( writer != null ) {
				writerString = "";
				for( String g : writer ) {
					writerString += g + ", ";
				}
				if( writer.length > 0 ) {
					writerString = writerString.substring(0, writerString.length() - 2);
				}
			}
			return writerString;
		}
		
		public String[] getDirectors(){
			return director;
		}
		
		/**
		 * Same joining as getActorString, over the directors.
		 */
		public String getDirectorString() {
			String directorString = null;
			if( director != null ) {
				directorString = "";
				for( String g : director ) {
					directorString += g + ", ";
				}
				if( director.length > 0 ) {
					directorString = directorString.substring(0, directorString.length() - 2);
				}
			}
			return directorString;
		}
		
		public String getSummary(){
			return summary;
		}
		
		/**
		 * Returns the stored array itself, possibly null; for version 2 data it is already sorted
		 * by file name.
		 */
		public File[] getFiles(){
			return files;
		}
		
		public List<CollectionListVo.Collection> getCollections() {
			return collections;
		}
		
		public void setCollections(List<CollectionListVo.Collection> collections) {
			this.collections = collections;
		}
		
		public float getWatchRatio() {
			return this.watched_ratio;
		}
		
		public void setWatchRatio(float ratio) {
			this.watched_ratio = ratio;
		}
		
		/**
		 * Private, and within this file called only by VideoItem.hasBackDrop.
		 */
		private String getBackDropMTime() {
			return backDropMTime;
		}
		
		public float getRating() {
			return this.rating;
		}
		
		public String getImdbId() {
			return this.imdbId;
		}
		
		public String getAtMovieId() {
			return this.atMovieId;
		}
		
		public String getTmdbId() {
			return this.tmdbId;
		}
		
		public boolean IsParentalControlled(){
			return this.is_parental_controlled;
		}
		
		public String getPosterMtime() {
			return poster_mtime;
		}
	}
	
	public static class File implements Parcelable, Serializable, Comparable<File> {
		/**
		 * Java serialization compares this value when reading, so changing it stops previously
		 * serialized File objects from loading.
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
		private boolean conversion_produced;
		
		/**
		 * Copies one file Vo field by field; a null argument throws NullPointerException at the
		 * first getter call.
		 */
		public static File createFromVideoVo(VideoVo.FileVo file) {
			File item = new File();
			item.audio_bitrate = file.getAudioBitRate();
			item.audio_codec = file.getAudioCodec();
			item.channel = file.getChannel();
			item.container_type = file.getContainerType();
			item.duration = file.getDuration();
			item.filesize = file.getFilesize();
			item.frame_bitrate = file.getFrameBitrate();
			item.id = file.getId();
			item.path = file.getPath();
			item.resolutionx = file.getResolutionx();
			item.resolutiony = file.getResolutiony();
			item.sharepath = file.getSharepath();
			item.video_bitrate = file.getVideoBitrate();
			item.video_codec = file.getVideoCodec();
			item.conversion_produced = file.isConvertFile();
			return item;
		}
		
		/**
		 * Needed by createFromVideoVo, which fills the fields after construction, since the class
		 * also declares the Parcel constructor.
		 */
		public File() {
			
		}
		
		/**
		 * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in
		 * one method but not the other shifts every later value. The boolean is read back from an
		 * int, where any nonzero value means true.
		 */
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
			resolutionx = in.readString();
			resolutiony = in.readString();
			sharepath = in.readString();
			video_bitrate = in.readLong();
			video_codec = in.readString();
			conversion_produced = in.readInt() != 0;
		}
		
		public boolean isConvertFile() {
			return this.conversion_produced;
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
		
		public String getId() {
			return id;
		}
		
		public String getPath() {
			return path;
		}
		
		public String getFileName() {
			// Keeps the text after the last slash: "/movies/a.mkv" gives "a.mkv". A path without a
			// slash gives lastIndexOf -1, so the whole path is returned; a null path gives an
			// empty string.
			return ( path != null ) ? path.substring(path.lastIndexOf("/") + 1) : "";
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

		@Override
		public int describeContents() {
			// No file descriptors are written, so no content flags are reported.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// This write order is the wire format that File(Parcel) reads back; keep both in step.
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
			dest.writeInt(conversion_produced ? 1 : 0);
		}
		
		/**
		 * Required by the Parcelable contract to rebuild File objects and arrays from a Parcel.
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

		@Override
		public int compareTo(File another) {
			// String.compareTo is case-sensitive, so uppercase names sort before lowercase ones,
			// as with B.mkv before a.mkv; a null path compares as an empty name and sorts first.
			return this.getFileName().compareTo(another.getFileName());
		}
	}
}
