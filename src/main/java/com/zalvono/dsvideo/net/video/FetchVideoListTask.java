/*
 * Fetches one page of videos of a given type, optionally within one library and filtered by a
 * category, and parses the JSON reply into a VideoListVo. doNetworkAction turns the category into
 * both a sort order and a filter parameter, adds paging by offset and limit, looks up the API name
 * for the type in VideoStationAPI, and streams the response straight into Gson.
 */
package com.zalvono.dsvideo.net.video;

import com.google.gson.Gson;
import com.zalvono.dsvideo.MainFragmentPagerActivity;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.VideoStationAPI;
import com.zalvono.dsvideo.net.WebAPI;
import com.zalvono.dsvideo.vos.video.VideoListVo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FetchVideoListTask extends NetworkTask<Void, Void, VideoListVo> {
    private static final String API_METHOD = "list";
    private static final int API_VERSION = 1;

    /**
     * Holds the result of the most recent call; doNetworkAction also returns it.
     */
    private VideoListVo videoListVo;
    private WebAPI webapi;

    private MainFragmentPagerActivity.VideoType mVideoType;
    private String mLibraryId;
    private MainFragmentPagerActivity.VideoCategory mCategory;
    private String mCategoryId;
    private int mOffset;
    private int mLimit;

    public FetchVideoListTask(String ip, int port, boolean isHttps, MainFragmentPagerActivity.VideoType type, String libraryId,
            MainFragmentPagerActivity.VideoCategory category, String categoryId, int offset, int limit) {
        this.webapi = WebAPI.getInstance(ip, port, isHttps);
        mVideoType = type;
        mLibraryId = libraryId;
        mCategory = category;
        mCategoryId = categoryId;
        mOffset = offset;
        mLimit = limit;
    }

    @Override
    public VideoListVo doNetworkAction() throws IOException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        String categoryKey = "";
        // For every category but ALL, the filter parameter's name is the constant's toString text
        // in lower case, using the English locale so the device locale cannot change letters; for
        // example RECENTLY_ADDED becomes recently_added.
        if(mCategory != MainFragmentPagerActivity.VideoCategory.ALL) {
            categoryKey = mCategory.toString().toLowerCase(Locale.ENGLISH);
        }
        // Recently watched sorts by last watch time and recently released by year, both newest
        // first; recently added sorts by record date only for TV recordings, and every other case,
        // including recently added for other types, sorts by title ascending.
        if (mCategory == MainFragmentPagerActivity.VideoCategory.RECENTLY_WATCHED) {
            params.add(new BasicNameValuePair("sort_by", "last_watched"));
            params.add(new BasicNameValuePair("sort_direction", "desc"));
        } else if (mCategory == MainFragmentPagerActivity.VideoCategory.RECENTLY_RELEASE) {
            params.add(new BasicNameValuePair("sort_by", "year"));
            params.add(new BasicNameValuePair("sort_direction", "desc"));
        } else if (mCategory == MainFragmentPagerActivity.VideoCategory.RECENTLY_ADDED
                && mVideoType == MainFragmentPagerActivity.VideoType.TV_RECORD) {
            params.add(new BasicNameValuePair("sort_by", "record_date"));
            params.add(new BasicNameValuePair("sort_direction", "desc"));
        } else {
            params.add(new BasicNameValuePair("sort_by", "title"));
            params.add(new BasicNameValuePair("sort_direction", "asc"));
        }
        // The library filter is sent only when an id was given.
        if (mLibraryId != null) {
            params.add(new BasicNameValuePair("library_id", mLibraryId));
        }
        params.add(new BasicNameValuePair(categoryKey, mCategoryId));
        params.add(new BasicNameValuePair("offset", String.valueOf(mOffset)));
        params.add(new BasicNameValuePair("limit", String.valueOf(mLimit)));
        // Asks for each entry's genres as well.
        params.add(new BasicNameValuePair("additional", "genre"));

        String apiName = VideoStationAPI.getApiNameByVideoType(mVideoType);
        HttpResponse resp = webapi.doRequest(apiName, API_METHOD, API_VERSION, params);
        InputStream is = resp.getEntity().getContent();
        // InputStreamReader without a charset decodes the body with the platform default charset.
        BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
        try {
            videoListVo = new Gson().fromJson(bReader, VideoListVo.class);
        } finally {
            // Closing the reader also closes the underlying stream, even when parsing throws.
            bReader.close();
        }
        return videoListVo;
    }
}
