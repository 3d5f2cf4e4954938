/*
 * Extends the base video model with an integer rating, a certificate and an optional additional
 * block. That block holds credits, summary, files, collections and watch state. It also keeps an
 * extra string of JSON, which the id and rating getters parse with Gson on each call into the
 * Extra type inherited from VideoVo. A parse failure is printed and treated as no data.
 */
package com.zalvono.dsvideo.model.vo;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

public class VideoV2Vo extends VideoVo{

    private Additional additional;
    /**
     * -1 marks no rating; any other value counts in tenths.
     */
    private int rating = -1;
    private String certificate;

    public static class Additional{
        String[] genre, actor, director;
        String[] writer;
        String summary, extra;
        private FileVo[] file;
        List<Collection> collection;
        boolean is_parental_controlled = false;
        float watched_ratio;

        public String[] getGenres(){
            return genre;
        }

        public String[] getActors(){
            return actor;
        }

        public String[] getWriters(){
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

        public List<Collection> getCollections() {
            return collection;
        }

        public String getExtra() {
            return extra;
        }

        /**
         * Parses extra afresh on every call. Returns null for an empty extra, a null parse result
         * or malformed JSON.
         */
        public String getImdbId(){
            if(!TextUtils.isEmpty(extra)){
                try{
                    final Extra extraInfo = new Gson().fromJson(extra, Extra.class);
                    if (extraInfo != null) {
                        return extraInfo.getImdbId();
                    }
                }catch (JsonSyntaxException exception){
                    exception.printStackTrace();
                }

            }
            return null;
        }

        public String getAtMovieId(){
            if(!TextUtils.isEmpty(extra)){
                try{
                    final Extra extraInfo = new Gson().fromJson(extra, Extra.class);
                    if (extraInfo != null) {
                        return extraInfo.getAtMovieId();
                    }
                }catch (JsonSyntaxException exception){
                    exception.printStackTrace();
                }

            }
            return null;
        }

        /**
         * Returns -1 when extra is empty or cannot be parsed; otherwise it returns
         * Extra.getRating. Since that value is never below 0, -1 here only means no usable extra.
         */
        public float getRating() {
            if(!TextUtils.isEmpty(extra)){
                try{
                    final Extra extraInfo = new Gson().fromJson(extra, Extra.class);
                    if (extraInfo != null) {
                        return extraInfo.getRating();
                    }
                }catch (JsonSyntaxException exception){
                    exception.printStackTrace();
                }

            }
            return -1F;
        }

        public float getWatchRatio() {
            return watched_ratio;
        }

        public boolean isParentalControlled() {
            return is_parental_controlled;
        }
    }

    /**
     * 0 when there is no additional block.
     */
    public float getWatchRatio(){
        if (additional != null){
            return additional.getWatchRatio();
        }
        return 0.0F;
    }

    /**
     * Example: a stored rating of 75 gives 7.5, while the -1 sentinel passes through as -1.
     */
    public float getRating(){
        if(rating == -1){
            return -1F;
        }
        return (float)rating/10;
    }

    public String getCertificate() {
        return certificate;
    }

    public Additional getAdditional() {
        return additional;
    }
}
