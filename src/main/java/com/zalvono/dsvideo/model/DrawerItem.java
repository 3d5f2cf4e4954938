/*
 * A leanback HeaderItem for a navigation drawer entry that carries one of five TYPE_ values, an
 * icon resource and an optional Library. Items are made through the nested Builder, which collects
 * the values and copies them onto a new item in build().
 */
package com.zalvono.dsvideo.model;

import androidx.leanback.widget.HeaderItem;

import com.zalvono.dsvideo.model.vo.Library;

public class DrawerItem extends HeaderItem{
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_SETTING = 1;
    public static final int TYPE_LIBRARY = 2;
    public static final int TYPE_HOME_PAGE = 3;
    public static final int TYPE_COLLECTION = 4;

    /**
     * These fields are package-private and set only by Builder.applyValues. A DrawerItem made
     * directly with its constructor keeps type 0 (TYPE_HEADER), icon 0 and a null library.
     */
    int type;
    int iconRes;
    String title;
    Library library;

    /**
     * Only HeaderItem receives the title here. The title field that getTitle returns stays null
     * until applyValues fills it.
     */
    public DrawerItem(String title) {
        super(title);
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public Library getLibrary() {
        return library;
    }

    public static class Builder {
        /**
         * A builder whose type() is never called produces TYPE_LIBRARY items.
         */
        int type = TYPE_LIBRARY;
        int iconRes;
        String title;
        Library library;

        public Builder(String header) {
            title = header;
        }

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder icon(int res) {
            this.iconRes = res;
            return this;
        }

        public Builder library(Library library) {
            this.library = library;
            return this;
        }

        /**
         * Each call creates a new item from the builder's current values, so one builder can
         * produce several items.
         */
        public DrawerItem build() {
            DrawerItem item = new DrawerItem(title);
            applyValues(item);
            return item;
        }

        private void applyValues(DrawerItem item) {
            item.type = type;
            item.iconRes = iconRes;
            item.title = title;
            item.library = library;
        }
    }

}
