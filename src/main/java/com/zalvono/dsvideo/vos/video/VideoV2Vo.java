/*
 * Describes a video in the second response format. Genres and people are plain string arrays, and
 * watch ratio, backdrop and poster times, the parental-control flag and the certificate are real
 * fields. The rating is stored as an integer scaled by ten and turned into a float on read. Ids
 * and a second rating come from parsing the extra JSON string each time they are requested.
 */
package com.zalvono.dsvideo.vos.video;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

public class VideoV2Vo extends VideoVo {
    /**
     * If nothing assigns it, the -1 default stays and getRating passes it through as -1.0.
     */
    private int rating = -1;

    private String tvshow_backdrop_mtime;
    private String certificate;
    private Additional additional;

    /**
     * Delegates to Additional; without it the ratio is 0, not the -1 that VideoV1Vo returns.
     */
    public float getWatchRatio() {
        if (additional != null) {
            return additional.getWatchRatio();
        } else {
            return 0.0f;
        }
    }

    /**
     * Divides by ten, e.g. a stored 75 reads as 7.5.
     */
    @Override
    public float getRating() {
        if (rating == -1)
            return -1.0f;
        return rating / 10.0f;
    }

    public String getCertificate() {
        return certificate;
    }

    public Additional getAdditional() {
        return additional;
    }

    /**
     * True only when Additional exists and carries a backdrop time; the TV-show backdrop is
     * checked separately by hasTvShowBackdrop.
     */
    public boolean hasBackDrop() {
        return additional != null && additional.getBackDropMTime() != null;
    }

    public String getTvShowBackDropMTime() {
        return tvshow_backdrop_mtime;
    }

    public boolean hasTvShowBackdrop() {
        return tvshow_backdrop_mtime != null;
    }


    public static class Additional {
        String[] genre;
        String[] actor;
        String[] writer;
        String[] director;
        private FileVo[] file;
        String summary;
        String extra;
        List<CollectionListVo.Collection> collection;
        String backdrop_mtime;
        String poster_mtime;
        /**
         * Explicitly false by default, so a video counts as not parental-controlled unless the
         * flag is set.
         */
        boolean is_parental_controlled = false;
        float watched_ratio;


        /**
         * The genre and people arrays are returned as stored, whereas VideoV1Vo builds new name
         * arrays.
         */
        public String[] getGenres() {
            return genre;
        }

        public String[] getActors() {
            return actor;
        }

        public String[] getWriters() {
            return writer;
        }

        public String[] getDirectors() {
            return director;
        }

        public String getSummary() {
            return summary;
        }

        public FileVo[] getFiles() {
            return file;
        }

        public List<CollectionListVo.Collection> getCollections() {
            return collection;
        }

        public String getExtra() {
            return extra;
        }

        /**
         * Each call builds a Gson and parses extra into Extra, returning its Imdb id. An empty
         * extra, a null parse result or malformed JSON (stack trace printed) all yield null.
         */
        public String getImdbId() {
            if (!TextUtils.isEmpty(extra)) {
                try {
                    Gson gson = new Gson();
                    Extra _extra = gson.fromJson(extra, Extra.class);
                    if (_extra != null) {
                        return _extra.getImdbId();
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public String getAtMovieId() {
            if (!TextUtils.isEmpty(extra)) {
                try {
                    Gson gson = new Gson();
                    Extra _extra = gson.fromJson(extra, Extra.class);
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
         * Only this format exposes the Tmdb id; it uses the same parse and the same null fallback.
         */
        public String getTmdbId() {
            if (!TextUtils.isEmpty(extra)) {
                try {
                    Gson gson = new Gson();
                    Extra _extra = gson.fromJson(extra, Extra.class);
                    if (_extra != null) {
                        return _extra.getTmdbId();
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * This rating is parsed from extra and is separate from the scaled top-level rating; it is
         * -1 when extra is empty or unparseable.
         */
        public float getRating() {
            if (!TextUtils.isEmpty(extra)) {
                try {
                    Gson gson = new Gson();
                    Extra _extra = gson.fromJson(extra, Extra.class);
                    if (_extra != null) {
                        return _extra.getRating();
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
            return -1.0f;
        }

        public float getWatchRatio() {
            return watched_ratio;
        }

        public String getBackDropMTime() {
            return backdrop_mtime;
        }

        public boolean IsParentalControlled() {
            return is_parental_controlled;
        }

        public String getPosterMtime() {
            return poster_mtime;
        }
    }
}
