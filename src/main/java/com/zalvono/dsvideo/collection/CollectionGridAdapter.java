/*
 * Shows collections as grid cells. Each cell's drawing is delegated to CollageGridViewConverter,
 * and each cell gets a click handler that builds a popup menu of actions for that collection.
 * Which entries appear depends on whether sharing is supported and whether the collection is
 * built-in. A chosen entry hands the collection to the CollectionOperation set through
 * setListener. The listener is read only when a menu item is clicked, so it can be set any time
 * after construction.
 */
package com.zalvono.dsvideo.collection;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.group.CollageGridViewConverter;
import com.zalvono.dsvideo.vos.video.CollectionListVo.Collection;

import java.util.List;

public class CollectionGridAdapter extends BaseAdapter {
    /**
     * Item ids for the popup menu entries; onMenuItemClick switches on them, so each value must
     * stay distinct.
     */
    private static final int ACTION_RENAME = 0;
    private static final int ACTION_DELETE = 1;
    private static final int ACTION_EDIT = 2;
    private static final int ACTION_SHARE = 3;

    private List<Collection> mCollections;
    private Context mContext;
    private CollectionOperation mListener;
    /**
     * Decides the menu layout: when true, Edit takes the place of Rename and Share can appear.
     */
    private boolean mIsSupportSharing;

    public CollectionGridAdapter(Context ctx, List<Collection> collections, boolean isSupportSharing) {
        mContext = ctx;
        mCollections = collections;
        mIsSupportSharing = isSupportSharing;
    }

    public void setListener(CollectionOperation listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty instead of throwing.
        return mCollections != null ? mCollections.size() : 0;
    }

    @Override
    public long getItemId(int arg0) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return arg0;
    }

    @Override
    public Object getItem(int arg0) {
        return mCollections != null ? mCollections.get(arg0) : 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Captured as final so both click handlers act on the collection bound to this cell at the
        // time getView ran.
        final Collection collection = mCollections.get(position);

        return CollageGridViewConverter.convertCollectionCollageView(
                Common.VideoType.COLLECTION, mContext, mIsSupportSharing, mCollections.get(position), position, convertView, parent, new OnClickListener() {
                    @Override
                    public void onClick(View shortcut) {
                        PopupMenu menu = new PopupMenu(mContext, shortcut);
                        Menu popupMenu = menu.getMenu();
                        // Example menus: with sharing supported, a collection that is not built-in
                        // and has sharing enabled gets Edit, Delete and Share. Without sharing
                        // support the same collection gets Rename and Delete. A built-in
                        // collection without sharing support gets an empty menu.
                        if (mIsSupportSharing) {
                            popupMenu.add(Menu.NONE, ACTION_EDIT, 0, R.string.edit);
                        }
                        if (!collection.isBuildInCollection()) {
                            if (!mIsSupportSharing) {
                                popupMenu.add(Menu.NONE, ACTION_RENAME, 0, R.string.rename);
                            }
                            popupMenu.add(Menu.NONE, ACTION_DELETE, 0, R.string.delete);
                        }
                        if (mIsSupportSharing && collection.isEnableSharing()) {
                            popupMenu.add(Menu.NONE, ACTION_SHARE, 0, R.string.share);
                        }
                        menu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // With no listener set, returning false reports the click as
                                // unhandled.
                                if (mListener == null) return false;
                                switch (item.getItemId()) {
                                    case ACTION_RENAME:
                                        mListener.renameCollection(collection);
                                        break;
                                    case ACTION_DELETE:
                                        mListener.deleteCollection(collection);
                                        break;
                                    case ACTION_EDIT:
                                        mListener.editCollection(collection);
                                        break;
                                    // After showing the share link, control falls into the default
                                    // branch, which only breaks.
                                    case ACTION_SHARE:
                                        mListener.showShareLink(collection);
                                    default:
                                        break;
                                }
                                return true;
                            }
                        });

                        menu.show();
                    }

                });
    }
}
