/*
 * Draws browse-row headers as an icon and a title taken from each row's DrawerItem, and fades them
 * between a resource-defined unselected alpha and full opacity. onCreateViewHolder stores that
 * alpha in the holder and starts it at select level 0. onBindViewHolder fills or clears the views,
 * and leanback then calls onSelectLevelChanged, which sets the alpha and picks a marquee or an end
 * ellipsis for the title. Unbinding resets the level and the views, so a recycled holder shows
 * nothing stale.
 */
package com.zalvono.dsvideo.presenter;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.model.DrawerItem;

public class HeaderPresenter extends RowHeaderPresenter {
    private final int mLayoutResourceId;

    public HeaderPresenter() {
        mLayoutResourceId = R.layout.row_header;
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View root = inflater.inflate(mLayoutResourceId, parent, false);
        ViewHolder viewHolder = new ViewHolder(root);
        // The fraction is read once per holder, because onSelectLevelChanged needs it on every
        // level change.
        viewHolder.mUnselectAlpha = parent.getResources()
                .getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1);
        setSelectLevel(viewHolder, 0f);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
        // The item must be a Row whose header item is a DrawerItem, or the casts throw
        // ClassCastException; a null item takes the clearing branch.
        DrawerItem drawerItem = (item == null) ? null : (DrawerItem) ((Row) item).getHeaderItem();

        ViewHolder headerViewHolder = (ViewHolder) holder;
        if (drawerItem == null) {
            headerViewHolder.mTitle.setText(null);
            headerViewHolder.mIcon.setImageDrawable(null);

            if (isNullItemVisibilityGone()) {
                holder.view.setVisibility(View.GONE);
            }
        } else {
            // This is needed because a recycled holder may have been hidden by the null branch.
            holder.view.setVisibility(View.VISIBLE);
            headerViewHolder.mIcon.setImageResource(drawerItem.getIconRes());
            headerViewHolder.mTitle.setText(drawerItem.getName());
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder holder) {
        ViewHolder headerViewHolder = (ViewHolder) holder;
        setSelectLevel(headerViewHolder, 0f);
        headerViewHolder.mTitle.setText(null);
        headerViewHolder.mIcon.setImageDrawable(null);
    }


    @Override
    protected void onSelectLevelChanged(RowHeaderPresenter.ViewHolder holder) {
        ViewHolder headerHolder = (ViewHolder) holder;
        float value = holder.getSelectLevel();
        // The alpha is a linear blend from the unselected alpha up to 1: with an unselected alpha
        // of 0.5, level 0 gives 0.5, level 0.5 gives 0.75 and level 1 gives 1.0.
        holder.view.setAlpha(headerHolder.mUnselectAlpha + value * (1.0f - headerHolder.mUnselectAlpha));

        // Only an exact level of 1 starts the marquee, so partial levels during the selection
        // animation keep the end ellipsis.
        if (value == 1f) {
            updateTitleTextEllipsize(headerHolder.mTitle, true);
        } else {
            updateTitleTextEllipsize(headerHolder.mTitle, false);
        }
    }

    protected void updateTitleTextEllipsize(TextView view, boolean selected) {
        TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;
        if (selected) {
            ellipsize = TextUtils.TruncateAt.MARQUEE;
        }
        view.setSelected(selected);
        view.setEllipsize(ellipsize);
    }

    public static class ViewHolder extends RowHeaderPresenter.ViewHolder {
        ImageView mIcon;
        TextView mTitle;
        float mUnselectAlpha;

        public ViewHolder(View view) {
            super(view);
            mIcon = (ImageView) view.findViewById(R.id.icon);
            mTitle = (TextView) view.findViewById(R.id.title);
        }
    }
}
