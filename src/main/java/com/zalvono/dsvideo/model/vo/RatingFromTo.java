package com.zalvono.dsvideo.model.vo;

import java.io.Serializable;

/**
 * Serializable rating range whose from and to bounds are set at construction.
 */
public class RatingFromTo implements Serializable {
    int from;
    int to;

    public RatingFromTo(int from, int to){
        this.from = from;
        this.to = to;
    }
}
