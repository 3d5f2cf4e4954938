/*
 * Response wrapper for a page of metadata values kept as plain strings with a total count.
 * getMetadata returns null when data was never set.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo;

import java.util.List;

public class MetadataV2Vo extends BaseVo {
    private MetadataV2 data;

    public MetadataV2 getMetadata() {
        return data;
    }

    public class MetadataV2 {
        private int total;
        private int offset;
        private List<String> metadatas;

        public List<String> getMetadatas() {
            return metadatas;
        }

        public int getTotal() {
            return total;
        }
    }
}
