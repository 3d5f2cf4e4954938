/*
 * Serializable resolution bounds, holding one from/to range for x and another for y, with
 * constructor arguments in x_from, x_to, y_from, y_to order.
 */
package com.zalvono.dsvideo.vos;

import java.io.Serializable;

public class ResolutionFromTo implements Serializable {

    int x_from;
    int x_to;
    int y_from;
    int y_to;
    public ResolutionFromTo(int x_from, int x_to, int y_from, int y_to) {
        this.x_from = x_from;
        this.x_to = x_to;
        this.y_from = y_from;
        this.y_to = y_to;
    }
}
