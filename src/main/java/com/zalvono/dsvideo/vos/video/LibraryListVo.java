package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.filter.FilterData;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.BaseVo;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class LibraryListVo extends BaseVo {
    private Libraries data;

    public Libraries getData() {
        return data;
    }

    public static class Libraries {
        private List<Library> libraries;

        public List<Library> getLibraries() {
            return libraries;
        }
    }

    /**
     * A video library, or one of the fixed drawer entries built in the app (downloads, collections
     * and the built-in library "0" of each type). It travels in fragment arguments, so it is
     * Serializable, filter included.
     */
    public static class Library implements Serializable {
        private String id;
        private String title;
        private String type;
        /**
         * Absent from replies of servers that cannot hide libraries; such libraries are visible.
         */
        private Boolean visible;

        /**
         * Not part of the reply: set by the constructor, or by initFilterData for parsed libraries.
         */
        private FilterData filterData;

        public Library(String title, String id, String type) {
            this.title = title;
            this.id = id;
            this.type = type;
            initFilterData();
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        /**
         * The type as received or given, e.g. "movie" or "file_download".
         */
        public String getType() {
            return type;
        }

        /**
         * The type as a Common.VideoType, in either letter case. "file_download" is DOWNLOAD.
         */
        public Common.VideoType getVideoType() {
            if (Common.FILE_DOWNLOAD.equalsIgnoreCase(type)) {
                return Common.VideoType.DOWNLOAD;
            }
            return Common.VideoType.valueOf(type.toUpperCase(Locale.US));
        }

        /**
         * Id followed by type, e.g. "3movie"; ids alone repeat across types.
         */
        public String getUniqueKey() {
            return id + type;
        }

        public boolean isVisible() {
            return visible == null || visible;
        }

        /**
         * Gives the library an empty filter. Several conditions per category can be picked only
         * where the server lists videos with version 2 or later of the movie API, which takes
         * them.
         */
        public void initFilterData() {
            int listVersion;
            try {
                listVersion = ConnectionManager.getApiMaxVersion("SYNO.VideoStation.Movie");
            } catch (IOException e) {
                listVersion = 1;
            }
            filterData = new FilterData(listVersion);
        }

        public FilterData getFilterData() {
            return filterData;
        }
    }
}
