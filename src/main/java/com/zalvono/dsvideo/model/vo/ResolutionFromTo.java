/*
 * Serializable resolution range with separate from and to bounds on the x and y axes, all set at
 * construction.
 */
package com.zalvono.dsvideo.model.vo;

import java.io.Serializable;

public class ResolutionFromTo implements Serializable {
    int x_from;
    int x_to;
    int y_from;
    int y_to;

    public ResolutionFromTo(int x_from, int x_to, int y_from, int y_to){
        this.x_from = x_from;
        this.x_to = x_to;
        this.y_from = y_from;
        this.y_to = y_to;
    }
}
