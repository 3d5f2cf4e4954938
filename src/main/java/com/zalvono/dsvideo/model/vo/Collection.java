/*
 * Models a video collection whose title decides special handling: three reserved title constants
 * mark the built-in favorite, watchlist and shared-list collections. For those three, the getters
 * return fixed ids, localized display names and default poster drawables. The optional additional
 * block carries sharing details, and the share getters read it with fixed fallbacks when any link
 * in the chain is null. Preview videos are turned into poster URIs through the shared connection
 * manager instance, and collections order by title, ignoring case.
 */
package com.zalvono.dsvideo.model.vo;

import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.net.WebApiConnectionManager;

import java.util.ArrayList;
import java.util.List;

public class Collection implements Comparable<Collection>{

    private static String TYPE_SMART = "smart";
    private static String TYPE_ORIGIN = "original";

    /**
     * Fixed ids that getId returns for the three built-in titles, in place of whatever id the
     * object holds.
     */
    private static final String FAVORITE_ID = "-1";
    private static final String WATCHLIST_ID = "-2";
    private static final String SHARE_LIST_ID = "-3";

    public static final String FAVORITE_NAME = "syno_favorite";
    public static final String WATCHLIST_NAME = "syno_watchlist";
    public static final String SHARE_LIST_NAME = "syno_default_shared";

    /**
     * Only id and title are set by the constructor; the other fields have no setters here.
     */
    String id, title, type, library_type;
    CollectionListVo.CollectionAdditional additional;

    List<PreviewVideo> preview_video;

    public Collection(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Title wins over the stored id: a collection titled WATCHLIST_NAME and holding id "42"
     * reports "-2". Callers using getId for built-ins therefore get the fixed value even after
     * setId.
     */
    public String getId() {
        if(FAVORITE_NAME.equals(title)){
            return FAVORITE_ID;
        }else if(WATCHLIST_NAME.equals(title)){
            return WATCHLIST_ID;
        }else if(SHARE_LIST_NAME.equals(title)){
            return SHARE_LIST_ID;
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public List<PreviewVideo> getPreviewVideos() {
        return preview_video;
    }

    /**
     * Returns null, not an empty list, when no preview videos were set, while an empty preview
     * list yields an empty list. Each URL comes from the connection manager's getPosterUri with
     * the video's id and type, in list order.
     */
    public List<String> getPreviewUrls() {
        if (preview_video == null) {
            return null;
        }
        List<String> previewUrls = new ArrayList<>();
        for (int i=0; i<preview_video.size(); i++) {
            final PreviewVideo previewVideo = preview_video.get(i);
            previewUrls.add(WebApiConnectionManager.getInstance().getPosterUri(previewVideo.getId(), previewVideo.getType()));
        }
        return previewUrls;
    }


    /**
     * Any other collection falls back to the raw title, so a null title gives null here.
     */
    public String getDisplayTitle(){
        String displayName = title;
        if(FAVORITE_NAME.equals(title)){
            displayName = App.getContext().getString(R.string.playlist_favorite);
        }else if(WATCHLIST_NAME.equals(title)){
            displayName = App.getContext().getString(R.string.playlist_watchlist);
        }else if(SHARE_LIST_NAME.equals(title)){
            displayName = App.getContext().getString(R.string.playlist_shared_list);
        }
        return displayName;
    }

    /**
     * Matching is exact and case-sensitive on the title, the same test that getId, getDisplayTitle
     * and getDefaultPoster use.
     */
    public boolean isBuildInCollection(){
        if(FAVORITE_NAME.equals(title)){
            return true;
        }else if(WATCHLIST_NAME.equals(title)){
            return true;
        }else if(SHARE_LIST_NAME.equals(title)){
            return true;
        }
        return false;
    }

    public boolean isShareListCollection(){
        if(SHARE_LIST_NAME.equals(title)){
            return true;
        }
        return false;
    }

    public int getDefaultPoster(){
        if(FAVORITE_NAME.equals(title)){
            return R.drawable.default_fav;
        }else if(WATCHLIST_NAME.equals(title)){
            return R.drawable.default_watchlist;
        }else if(SHARE_LIST_NAME.equals(title)){
            return R.drawable.default_share;
        }
        return R.drawable.default_playlist;
    }

    /**
     * False when type is null, since the constant is the receiver of equals.
     */
    public boolean isSmartCollection(){
        return TYPE_SMART.equals(type);
    }

    public CollectionListVo.CollectionAdditional getAddtional(){
        return additional;
    }

    public boolean isEnableSharing(){
        if(additional == null || additional.getSharingInfo() == null){
            return false;
        }
        return additional.getSharingInfo().isEnableSharing();
    }

    /**
     * Reports "none" when there is no additional block or no sharing info; otherwise it returns
     * the status as stored, which may itself be null.
     */
    public String getShareStatus(){
        if(additional == null || additional.getSharingInfo() == null){
            return "none";
        }
        return additional.getSharingInfo().getStatus();
    }

    /**
     * The dates fall back to the string "0" rather than null, whichever part of the chain is
     * missing; getShareUrl falls back to an empty string the same way.
     */
    public String getAvailableDate(){
        if(additional == null || additional.getSharingInfo() == null || additional.getSharingInfo().getDateAvailable() == null){
            return "0";
        }
        return additional.getSharingInfo().getDateAvailable();
    }

    public String getExpireDate(){
        if(additional == null || additional.getSharingInfo() == null || additional.getSharingInfo().getDateExpired() == null){
            return "0";
        }
        return additional.getSharingInfo().getDateExpired();
    }

    public String getShareUrl(){
        if(additional == null || additional.getSharingInfo() == null || additional.getSharingInfo().getUrl() == null){
            return "";
        }
        return additional.getSharingInfo().getUrl();
    }

    /**
     * Case-insensitive title order. Both titles must be non-null: compareToIgnoreCase throws on a
     * null argument, and a null receiver cannot be called.
     */
    @Override
    public int compareTo(Collection another) {
        return getTitle().compareToIgnoreCase(another.getTitle());
    }

}
