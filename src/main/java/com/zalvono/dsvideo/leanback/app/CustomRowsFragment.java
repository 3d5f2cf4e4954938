/*
 * Wraps leanback's rows list in a layout that adds a title and optional loading and empty views.
 * onCreateView inflates the layout, lets the superclass build its rows inside rows_dock and makes
 * a TitleHelper over title_view. onViewCreated then ties row selection to showTitle. setTitle may
 * be called before the view exists: the title is kept in mTitle and applied when the view is
 * created.
 */
package com.zalvono.dsvideo.leanback.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.leanback.widget.CustomTitleView;

/**
 * Rows with a title above them: the layout of {@link #getLayoutResourceId()} holds a
 * CustomTitleView (id title_view) and the container (id rows_dock) that takes the rows. The title
 * shows while the first row is selected and hides below it. A layout may also hold a loading_view
 * and an empty_view, which the show methods switch.
 */
public class CustomRowsFragment extends RowsSupportFragment {
    private TitleHelper mTitleHelper;
    private String mTitle;
    private View mLoadingView;
    private View mEmptyView;

    /**
     * A title helper whose title view is the CustomTitleView.
     */
    public static class TitleHelper extends androidx.leanback.widget.TitleHelper {
        TitleHelper(ViewGroup sceneRoot, CustomTitleView titleView) {
            super(sceneRoot, titleView);
        }

        @Override
        public CustomTitleView getTitleView() {
            return (CustomTitleView) super.getTitleView();
        }
    }

    public int getLayoutResourceId() {
        return R.layout.fragment_rows;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(getLayoutResourceId(), container, false);
        ViewGroup dock = root.findViewById(R.id.rows_dock);
        // The superclass's rows view is built with the dock as its parent and then added by hand,
        // so the rows sit inside this layout instead of replacing it.
        dock.addView(super.onCreateView(inflater, dock, savedInstanceState));
        mTitleHelper = new TitleHelper(root, (CustomTitleView) root.findViewById(R.id.title_view));
        // Applies a title set before the view existed; mTitle is still null here if setTitle was
        // never called.
        mTitleHelper.getTitleView().setTitle(mTitle);
        // findViewById gives null when the layout lacks these views, and show() checks for that.
        mLoadingView = root.findViewById(R.id.loading_view);
        mEmptyView = root.findViewById(R.id.empty_view);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getVerticalGridView().addOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child,
                                                  int position, int subposition) {
                // Position 0 is the first row; the <= also covers -1, RecyclerView's NO_POSITION,
                // so the title shows when nothing is selected.
                showTitle(position <= 0);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // With the helper cleared, setTitle and showTitle do nothing until the next onCreateView,
        // while mTitle keeps the last title.
        mTitleHelper = null;
        super.onDestroyView();
    }

    public TitleHelper getTitleHelper() {
        return mTitleHelper;
    }

    public void setTitle(String title) {
        mTitle = title;
        if (mTitleHelper != null) {
            mTitleHelper.getTitleView().setTitle(title);
        }
    }

    public void showTitle(boolean show) {
        if (mTitleHelper != null) {
            mTitleHelper.showTitle(show);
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
     * Each call sets both views, so at most one of them is visible; (false, false) hides both and
     * leaves the rows showing.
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
