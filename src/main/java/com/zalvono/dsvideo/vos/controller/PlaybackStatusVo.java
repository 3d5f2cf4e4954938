/*
 * Playback status response together with the value types it nests. PlayStatus holds timing, state,
 * media ids, needed codecs, TV show or collection context, and the audio and subtitle choices. Its
 * audio and subtitle accessors each choose between two sources, preferring audio_id and the nested
 * subtitle object. TVshowPlayBack, CollectionPlayBack, CollectionPlayBack2 and RemoteSubtitle have
 * constructors, so client code can build them too, and their id getters return the int ids as
 * strings.
 */
package com.zalvono.dsvideo.vos.controller;

import android.text.TextUtils;

import com.zalvono.dsvideo.vos.BaseVo2;
import com.zalvono.dsvideo.vos.ErrorCodeVo2;

import java.util.List;

public class PlaybackStatusVo extends BaseVo2<ErrorCodeVo2> {
    PlayStatus data;

    public PlayStatus getPlayStatus(){
        return data;
    }

    /**
     * Only getAudioId and getSubtitleId do more than return a single field.
     */
    public static class PlayStatus{
        /**
         * Both are doubles, so fractional values are kept; this class does not fix their units.
         */
        double duration;
        double position;
        String state;
        String title;
        String uri;
        String client_id;
        String type;
        String video_id;
        String file_id;
        List<String> need_codecs;
        TVshowPlayBack tvshow_info;
        String repeat_mode;
        CollectionPlayBack collection_info;
        String tagline;
        String audio_track;
        String audio_id;
        String subtitle_id;
        RemoteSubtitle subtitle;

        public double getDuration() {
            return duration;
        }

        public double getPosition() {
            return position;
        }

        public String getState() {
            return state;
        }

        public String getTitle() {
            return title;
        }

        public String getUri() {
            return uri;
        }

        public String getClientId() {
            return client_id;
        }

        public String getVideoType() {
            return type;
        }

        public String getFileId() {
            return file_id;
        }

        public String getVideoId() {
            return video_id;
        }

        public List<String> getNeedCodecs() {
            return need_codecs;
        }

        public TVshowPlayBack getTVshowInfo(){
            return tvshow_info;
        }

        public CollectionPlayBack getCollectionInfo(){
            return collection_info;
        }

        public String getTagline(){
            return tagline;
        }

        public String getRepeatMode() {
            return repeat_mode;
        }

        /**
         * Uses audio_id unless it is null or empty, and then falls back to audio_track. For
         * example, with audio_id "" and audio_track "2" it returns "2".
         */
        public String getAudioId() {
            if (!TextUtils.isEmpty(audio_id)) {
                return audio_id;
            }

            return audio_track;
        }

        /**
         * A present subtitle object wins even if its id is null; subtitle_id is returned only when
         * subtitle is absent.
         */
        public String getSubtitleId() {
            if (subtitle != null) {
                return subtitle.getId();
            }
            return subtitle_id;
        }

        public RemoteSubtitle getSubtitle() {
            return subtitle;
        }
    }

    /**
     * Holds a show id with season and episode numbers.
     */
    public static class TVshowPlayBack{
        int id;
        int season ;
        int episode ;

        public TVshowPlayBack(int id, int season, int episode){
            this.id = id;
            this.season = season;
            this.episode = episode;
        }

        /**
         * Converts the int id, so an id of 0 comes back as "0" and never as null.
         */
        public String getTVshowId (){
            return String.valueOf(id);
        }

        public int getSeason (){
            return season;
        }

        public int getEpisode(){
            return episode;
        }
    }

    public static class CollectionPlayBack{
        int id;

        public CollectionPlayBack(int id){
            this.id = id;
        }

        public String getCollectionId (){
            return String.valueOf(id);
        }
    }

    /**
     * Like CollectionPlayBack but also carries sort_by and sort_direction, which have no getters
     * here.
     */
    public static class CollectionPlayBack2 {
        int id;
        String sort_by;
        String sort_direction;

        public CollectionPlayBack2(int id, String sort_by, String sort_direction) {
            this.id = id;
            this.sort_by = sort_by;
            this.sort_direction = sort_direction;
        }

        public String getCollectionId (){
            return String.valueOf(id);
        }
    }

    /**
     * id and codepage are set only through the constructor in this class.
     */
    public static class RemoteSubtitle {
        String id;
        String codepage;

        public RemoteSubtitle(String id, String codepage) {
            this.id = id;
            this.codepage = codepage;
        }

        public String getId() {
            return id;
        }

        public String getCodepage() {
            return codepage;
        }
    }
}
