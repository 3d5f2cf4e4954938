/*
 * Marks a Leanback ListRow as a cast row by its own type, adding no state or behaviour beyond the
 * header and adapter that ListRow holds.
 */
package com.zalvono.dsvideo.ui.widget;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

public class CastListRow extends ListRow {
    public CastListRow(HeaderItem header, ObjectAdapter adapter) {
        super(header, adapter);
    }
}
