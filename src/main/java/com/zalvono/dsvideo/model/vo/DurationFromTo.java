/*
 * Serializable duration range whose from and to bounds are set at construction.
 */
package com.zalvono.dsvideo.model.vo;

import java.io.Serializable;

public class DurationFromTo implements Serializable {
    int from;
    int to;

    public DurationFromTo(int from, int to){
        this.from = from;
        this.to = to;
    }
}
