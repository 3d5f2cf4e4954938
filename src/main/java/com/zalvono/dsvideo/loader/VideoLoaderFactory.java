package com.zalvono.dsvideo.loader;

import com.zalvono.dsvideo.vos.video.LibraryListVo;

/**
 * Builds the loader for a video list fragment's "loader_type" argument.
 */
public final class VideoLoaderFactory {

    /**
     * Group types of the TV recording list API: by channel name and by program title.
     */
    private static final int RECORDING_GROUP_CHANNEL = 0;
    private static final int RECORDING_GROUP_PROGRAM = 1;

    private VideoLoaderFactory() {
    }

    /**
     * collectionId is used by "COLLECTION" and "SEARCH_V1"; query is the keyword of "SEARCH_V1"
     * and the group title of the two recording types. Returns null for an unknown or null type.
     */
    public static VideoListLoader getLoaderByType(String type, LibraryListVo.Library library,
                                                  String collectionId, String query) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "ALL":
                return new AllVideoListLoader(library);
            case "JUST_ADD":
                return new JustAddVideoListLoader(library);
            case "JUST_WATCH":
                return new JustWatchVideoListLoader(library);
            case "JUST_RELEASE":
                return new JustReleaseListLoader(library);
            case "COLLECTION":
                // The collection loader takes the collection's id from its library, so it gets a
                // copy of the library under that id; its cache entry is then per collection.
                return new CollectionVideoListLoader(new LibraryListVo.Library(
                        library.getTitle(), collectionId, library.getType()));
            case "RECORDING_BY_CHANNEL":
                return new RecordingGroupVideoListLoader(library, query, RECORDING_GROUP_CHANNEL);
            case "RECORDING_BY_PROGRAM":
                return new RecordingGroupVideoListLoader(library, query, RECORDING_GROUP_PROGRAM);
            case "SEARCH_V1":
                return new VideoSearchLoaderV1(library, collectionId, query);
            case "SEARCH_V2":
                return new VideoSearchLoaderV2(library);
            default:
                return null;
        }
    }
}
