/*
 * Pairs a video id with its type; nothing here reads them back.
 */
package com.zalvono.dsvideo.model.vo;

public class CollectionVideo {

    String video_id, video_type;


    public CollectionVideo(String id, String type){
        video_id = id;
        video_type = type;
    }
}
