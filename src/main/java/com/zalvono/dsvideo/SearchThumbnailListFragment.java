/*
 * Creates a ThumbnailListFragment set up for search results: the arguments carry the library,
 * loader type, collection id and query, with the filter flag on and the smart flag off. Each
 * incoming batch of videos is passed straight to the adapter's addVideoList.
 */
package com.zalvono.dsvideo;

import android.os.Bundle;

import com.zalvono.dsvideo.vos.video.LibraryListVo;

import java.util.List;

public class SearchThumbnailListFragment extends ThumbnailListFragment {

    public static SearchThumbnailListFragment newInstance(LibraryListVo.Library library, String loaderType, String collectionId, String query) {
        SearchThumbnailListFragment searchThumbnailFragment = new SearchThumbnailListFragment();
        Bundle args = new Bundle();
        args.putSerializable("library", library);
        args.putString("loader_type", loaderType);
        args.putBoolean("has_filter", true);
        args.putString("collection_id", collectionId);
        args.putBoolean("is_smart", false);
        args.putString("query", query);
        searchThumbnailFragment.setArguments(args);
        return searchThumbnailFragment;
    }

    @Override
    public void addVideoList(List<VideoItem> videoList) {
        mAdapter.addVideoList(videoList);
    }
}
