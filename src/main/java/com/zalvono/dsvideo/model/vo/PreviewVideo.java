/*
 * Id and optional type of one video used as a preview poster.
 */
package com.zalvono.dsvideo.model.vo;

public class PreviewVideo {
    String id;
    String type;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
