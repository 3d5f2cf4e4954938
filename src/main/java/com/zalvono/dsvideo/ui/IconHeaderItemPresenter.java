/*
 * Draws side-menu headers as an icon plus label, both taken from the DrawerItem header of each
 * PageRow, and fades each header according to how selected it is. onCreateViewHolder reads the
 * unselected alpha from resources and starts every new view at that alpha, which
 * onSelectLevelChanged then raises toward 1.
 */
package com.zalvono.dsvideo.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.model.DrawerItem;

public class IconHeaderItemPresenter extends RowHeaderPresenter {
    private float mUnselectedAlpha;

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // Expects a PageRow whose header item is a DrawerItem; any other item fails the casts with
        // ClassCastException.
        PageRow row = (PageRow) item;
        DrawerItem drawerItem = (DrawerItem) row.getHeaderItem();

        View rootView = viewHolder.view;
        rootView.setFocusable(true);
        ImageView iconView = (ImageView) rootView.findViewById(R.id.header_icon);
        Drawable drawable = rootView.getResources().getDrawable(drawerItem.getIconRes(), null);
        iconView.setImageDrawable(drawable);

        TextView label = (TextView) rootView.findViewById(R.id.header_label);
        label.setText(drawerItem.getName());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        final Resources res = parent.getResources();
        // getFraction with base 1 returns the fraction itself, which is the alpha of a fully
        // unselected header.
        mUnselectedAlpha = res.getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1);

        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.icon_header_item, null);
        rootView.setAlpha(mUnselectedAlpha);
        return new ViewHolder(rootView);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }

    @Override
    protected void onSelectLevelChanged(ViewHolder holder) {
        // Interpolates linearly from the unselected alpha at level 0 up to 1 at level 1; with an
        // unselected alpha of 0.5 and level 0.5, the result is 0.5 + 0.5 * 0.5 = 0.75.
        holder.view.setAlpha(mUnselectedAlpha + holder.getSelectLevel() *
                (1.0f - mUnselectedAlpha));
    }
}
