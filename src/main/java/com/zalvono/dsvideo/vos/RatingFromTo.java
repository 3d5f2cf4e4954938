/*
 * Serializable pair of integer rating bounds, from and to, set by the constructor.
 */
package com.zalvono.dsvideo.vos;

import java.io.Serializable;

public class RatingFromTo implements Serializable {

    int from;
    int to;

    public RatingFromTo(int from, int to) {
        this.from = from;
        this.to = to;
    }
}
