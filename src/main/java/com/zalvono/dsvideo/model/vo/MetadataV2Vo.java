/*
 * Page of metadata strings together with their total count.
 */
package com.zalvono.dsvideo.model.vo;

import java.util.List;

public class MetadataV2Vo {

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
