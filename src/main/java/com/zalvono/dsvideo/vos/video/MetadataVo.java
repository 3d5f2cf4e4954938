/*
 * Response wrapper for a page of metadata entries as IdNamePair objects. data and its list start
 * initialized, so an unfilled wrapper yields an empty list and total zero rather than null.
 */
package com.zalvono.dsvideo.vos.video;

import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.dsvideo.vos.IdNamePair;

import java.util.ArrayList;
import java.util.List;

public class MetadataVo extends BaseVo {
    private Metadata data = new Metadata();

    public Metadata getMetadata() {
        return data;
    }

    public class Metadata {
        private int total = 0;
        private int offset = 0;
        private List<IdNamePair> metadatas = new ArrayList<>();

        public List<IdNamePair> getMetadatas() {
            return metadatas;
        }

        public int getTotal() {
            return total;
        }
    }
}
