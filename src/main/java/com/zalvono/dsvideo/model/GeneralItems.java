package com.zalvono.dsvideo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a server list: the items in response order, plus the page's offset and the total
 * the server reports. Subclasses fill offset and total from the response they convert.
 */
public class GeneralItems<T> {
    protected int offset;
    protected int total;
    private List<T> items = new ArrayList<>();

    public void addItem(T item) {
        items.add(item);
    }

    public List<T> getItems() {
        return items;
    }

    public int getOffset() {
        return offset;
    }

    public int getTotal() {
        return total;
    }
}
