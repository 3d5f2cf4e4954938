/*
 * Builds the grid from a VerticalGridPresenter, so setGridPresenter must come before the view is
 * created: onViewCreated asks the presenter for the view holder and puts it in browse_grid_dock.
 * The adapter may be set before or after that, because setAdapter and onViewCreated both bind it
 * through updateAdapter, which does nothing while there is no view holder. Item selections pass
 * through an internal listener that first updates the title and then forwards to the caller's
 * listener.
 */
package com.zalvono.dsvideo.leanback.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.BrandedSupportFragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

import com.zalvono.dsvideo.R;

/**
 * A branded vertical grid of cards, as leanback's VerticalGridSupportFragment, with a loading, an
 * empty and a main view. The layout (custom_vertical_grid_fragment, or a subclass's own from its
 * onCreateView) holds grid_frame with the grid's dock browse_grid_dock, loading_view and
 * empty_view. showTitle is told whether the first row is selected; the layouts hold no leanback
 * title view, so the subclasses draw their own titles (CollectionGirdFragment and VideoGridFragment
 * hide theirs by it).
 */
public class CustomVerticalGridFragment extends BrandedSupportFragment {
    private ObjectAdapter mAdapter;
    private VerticalGridPresenter mGridPresenter;
    private VerticalGridPresenter.ViewHolder mGridViewHolder;
    private OnItemViewSelectedListener mOnItemViewSelectedListener;
    private OnItemViewClickedListener mOnItemViewClickedListener;
    private View mLoadingView;
    private View mEmptyView;

    /**
     * With 5 columns, positions 0 to 4 form the first row, so the title shows; selecting position
     * 5 hides it.
     */
    private final OnItemViewSelectedListener mViewSelectedListener = new OnItemViewSelectedListener() {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (mGridViewHolder != null) {
                showTitle(mGridViewHolder.getGridView().getSelectedPosition() < mGridPresenter.getNumberOfColumns());
            }
            if (mOnItemViewSelectedListener != null) {
                mOnItemViewSelectedListener.onItemSelected(itemViewHolder, item, rowViewHolder, row);
            }
        }
    };

    /**
     * The internal selection listener is always installed. A click listener set earlier is passed
     * on here, so the two setters may be called in either order.
     */
    public void setGridPresenter(VerticalGridPresenter gridPresenter) {
        mGridPresenter = gridPresenter;
        mGridPresenter.setOnItemViewSelectedListener(mViewSelectedListener);
        if (mOnItemViewClickedListener != null) {
            mGridPresenter.setOnItemViewClickedListener(mOnItemViewClickedListener);
        }
    }

    public void setAdapter(ObjectAdapter adapter) {
        mAdapter = adapter;
        updateAdapter();
    }

    /**
     * Only stored: mViewSelectedListener reads this field on each selection, so it may change at
     * any time.
     */
    public void setOnItemViewSelectedListener(OnItemViewSelectedListener listener) {
        mOnItemViewSelectedListener = listener;
    }

    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        mOnItemViewClickedListener = listener;
        if (mGridPresenter != null) {
            mGridPresenter.setOnItemViewClickedListener(listener);
        }
    }

    /**
     * The grid, or null while the fragment has no view.
     */
    public VerticalGridView getVerticalGridView() {
        return mGridViewHolder == null ? null : mGridViewHolder.getGridView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A subclass's own layout must also hold browse_grid_dock, which onViewCreated uses
        // without a null check; loading_view and empty_view may be left out.
        return inflater.inflate(R.layout.custom_vertical_grid_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewGroup gridDock = view.findViewById(R.id.browse_grid_dock);
        // Throws if setGridPresenter has not been called by now.
        mGridViewHolder = mGridPresenter.onCreateViewHolder(gridDock);
        gridDock.addView(mGridViewHolder.view);
        mLoadingView = view.findViewById(R.id.loading_view);
        mEmptyView = view.findViewById(R.id.empty_view);
        // Binds an adapter that was set before the view existed.
        updateAdapter();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without a holder, updateAdapter, getVerticalGridView and the title update on selection
        // all skip until the view is created again.
        mGridViewHolder = null;
    }

    private void updateAdapter() {
        if (mGridViewHolder != null) {
            mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);
        }
    }

    public void showLoadingView() {
        show(true, false);
    }

    public void showEmptyView() {
        show(false, true);
    }

    public void showMainView() {
        show(false, false);
    }

    /**
     * As in the rows fragment, both views are set on each call, so at most one of them shows.
     */
    private void show(boolean loading, boolean empty) {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }
}
