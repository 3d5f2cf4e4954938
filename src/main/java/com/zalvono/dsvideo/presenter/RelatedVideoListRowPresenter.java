package com.zalvono.dsvideo.presenter;

import androidx.leanback.widget.ListRowPresenter;

/**
 * The row of related videos on the video details screen (its ListRow); the cast row there, a
 * CastListRow, has its own presenter.
 */
public class RelatedVideoListRowPresenter extends ListRowPresenter {
}
