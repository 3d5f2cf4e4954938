/*
 * Describes a video in the first response format, whose extra details sit in Additional. Genres
 * and people arrive as id/name pairs and are flattened into name arrays. The Imdb id, the
 * AtMovieId value and a rating are parsed on demand from the extra JSON string. At the top level,
 * rating, TV-show backdrop time and watch ratio are fixed placeholders, since no such fields are
 * declared here.
 */
package com.zalvono.dsvideo.vos.video;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zalvono.dsvideo.vos.IdNamePair;

import java.util.List;

public class VideoV1Vo extends VideoVo {
    private Additional additional;

    public Additional getAdditional() {
        return additional;
    }

    /**
     * Fixed at -1 regardless of data; a rating, if any, is only reachable through
     * Additional.getRating.
     */
    @Override
    public float getRating() {
        return -1.0f;
    }

    /**
     * Always null, because this format declares no TV-show backdrop time.
     */
    @Override
    public String getTvShowBackDropMTime() {
        return null;
    }

    /**
     * Always -1, unlike VideoV2Vo, which yields 0 when it has no additional data.
     */
    @Override
    public float getWatchRatio() {
        return -1.0f;
    }

    public static class Additional {
        private List<CollectionListVo.Collection> collection;
        private IdNamePair[] genre;
        private IdNamePair[] actor;
        private IdNamePair[] writer;
        private IdNamePair[] director;
        private VideoVo.FileVo[] files;
        private String summary;
        private String extra;
        String poster_mtime;

        /**
         * Maps each id/name pair to its name, keeping order and length; a missing genre array
         * gives null rather than an empty array. The actor, writer and director getters below
         * follow the same pattern.
         */
        public String[] getGenres() {
            if (genre == null) return null;

            String[] genres = new String[genre.length];
            for (int i = 0; i < genre.length; i++) {
                genres[i] = genre[i].getName();
            }
            return genres;
        }

        public String[] getActors() {
            if (actor == null) return null;

            String[] actors = new String[actor.length];
            for (int i = 0; i < actor.length; i++) {
                actors[i] = actor[i].getName();
            }
            return actors;
        }

        public String[] getWriters() {
            if (writer == null) return null;

            String[] writers = new String[writer.length];
            for (int i = 0; i < writer.length; i++) {
                writers[i] = writer[i].getName();
            }
            return writers;
        }

        public String[] getDirectors() {
            if (director == null) return null;

            String[] directors = new String[director.length];
            for (int i = 0; i < director.length; i++) {
                directors[i] = director[i].getName();
            }
            return directors;
        }

        public String getSummary() {
            return summary;
        }

        public VideoVo.FileVo[] getFiles() {
            return files;
        }

        public List<CollectionListVo.Collection> getCollections() {
            return collection;
        }

        /**
         * The only setter in Additional, letting callers replace the collection list after the
         * object is built.
         */
        public void setCollections(List<CollectionListVo.Collection> collections) {
            this.collection = collections;
        }

        public String getExtra() {
            return extra;
        }

        /**
         * Parses extra into VideoVo.Extra with a new Gson on each call and returns its Imdb id. An
         * empty extra, a null parse result, or malformed JSON (stack trace printed) all give null.
         */
        public String getImdbId() {
            if (!TextUtils.isEmpty(extra)) {
                try {
                    Gson gson = new Gson();
                    Extra _extra = gson.fromJson(extra, VideoVo.Extra.class);
                    if (_extra != null) {
                        return _extra.getImdbId();
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Uses the same parse as getImdbId but returns the AtMovieId value.
         */
        public String getAtMovieId() {
            if (!TextUtils.isEmpty(extra)) {
                try {
                    Gson gson = new Gson();
                    Extra _extra = gson.fromJson(extra, VideoVo.Extra.class);
                    if (_extra != null) {
                        return _extra.getAtMovieId();
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Uses the same parse again, but falls back to -1 instead of null when extra is empty or
         * unparseable.
         */
        public float getRating() {
            if (!TextUtils.isEmpty(extra)) {
                try {
                    Gson gson = new Gson();
                    Extra _extra = gson.fromJson(extra, VideoVo.Extra.class);
                    if (_extra != null) {
                        return _extra.getRating();
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
            return -1.0f;
        }

        public String getPoster_mtime() {
            return poster_mtime;
        }

        /**
         * Fixed placeholders, because this format declares no backdrop time or watch ratio in
         * Additional.
         */
        public String getBackDropMTime() {
            return null;
        }

        public float getWatchRatio() {
            return -1.0f;
        }
    }
}
