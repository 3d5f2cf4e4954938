/*
 * Builds a grid fragment set up for search results. The factory packs the library, loader type,
 * collection id and query into the fragment arguments, and each video list received is passed to
 * the adapter.
 */
package com.zalvono.dsvideo;

import android.os.Bundle;

import com.zalvono.dsvideo.vos.video.LibraryListVo;

import java.util.List;

public class SearchTwoColumnGridFragment extends TwoColumnGridFragment {

    public static SearchTwoColumnGridFragment newInstance(LibraryListVo.Library library, String loaderType, String collectionId, String keyword) {
        SearchTwoColumnGridFragment fragment = new SearchTwoColumnGridFragment();

        Bundle args = new Bundle();
        args.putSerializable("library", library);
        args.putString("loader_type", loaderType);
        // The filter flag is always set and the smart flag always cleared, whatever the caller
        // passes.
        args.putBoolean("has_filter", true);
        args.putString("collection_id", collectionId);
        args.putBoolean("is_smart", false);
        args.putString("query", keyword);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void addVideoList(final List<VideoItem> list) {
        mAdapter.addVideoList(list);
    }
}
