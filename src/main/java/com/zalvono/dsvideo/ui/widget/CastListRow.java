package com.zalvono.dsvideo.ui.widget;

import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ObjectAdapter;

/**
 * Behaves exactly as a ListRow; only its distinct class sets it apart.
 */
public class CastListRow extends ListRow {
    public CastListRow(HeaderItem header, ObjectAdapter adapter) {
        super(header, adapter);
    }
}
