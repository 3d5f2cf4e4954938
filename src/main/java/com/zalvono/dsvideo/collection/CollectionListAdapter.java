/*
 * Binds each collection to a row inflated from a list layout, reusing rows through a ViewHolder
 * kept in the view's tag. For each row it decides whether the shortcut button and the share-status
 * icon are shown, then sets the title and icon. It also attaches a shortcut click handler that
 * builds a popup menu, and a chosen entry is forwarded to the CollectionOperation given through
 * setListener. Sharing support and built-in status decide which of edit, rename, delete and share
 * appear, by the same rules as the grid adapter.
 */
package com.zalvono.dsvideo.collection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;

import com.zalvono.dsvideo.ImageViewHolder;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.vos.video.CollectionListVo.Collection;

import java.util.List;

public class CollectionListAdapter extends BaseAdapter {
    /**
     * Popup menu item ids; the switch in onMenuItemClick depends on them being distinct.
     */
    private static final int ACTION_RENAME = 0;
    private static final int ACTION_DELETE = 1;
    private static final int ACTION_EDIT = 2;
    private static final int ACTION_SHARE = 3;

    private List<Collection> mCollections;
    private Context mContext;
    private CollectionOperation mListener;
    /**
     * When true, the menu offers Edit and Share, and the row can show a share-status icon.
     */
    private boolean mIsSupportSharing;

    public CollectionListAdapter(Context ctx, List<Collection> collections, boolean isSupportSharing) {
        mContext = ctx;
        mCollections = collections;
        mIsSupportSharing = isSupportSharing;
    }

    public void setListener(CollectionOperation listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return mCollections != null ? mCollections.size() : 0;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public Object getItem(int arg0) {
        return mCollections != null ? mCollections.get(arg0) : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and has its child views looked up once. A recycled row gets
        // its holder from the tag, so the layout must keep these view ids.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.collection_content_list_item, parent, false);

            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.title);
            holder.shortcut = (ImageView) convertView.findViewById(R.id.shortcut);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.shareStatus = (ImageView) convertView.findViewById(R.id.share_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Held as final so the menu handlers act on this row's collection.
        final Collection collection = mCollections.get(position);

        boolean isEnableSharing = collection.isEnableSharing();

        // Set shortcut visible
        if (collection.isShareListCollection()) {
            // Share-list collections never get a shortcut. A built-in collection without sharing
            // support would get an empty menu (no edit, rename, delete or share), so its shortcut
            // is hidden too.
            holder.shortcut.setVisibility(View.GONE);
        } else if (!mIsSupportSharing && collection.isBuildInCollection()) {
            holder.shortcut.setVisibility(View.GONE); // no shortcut for built-in collections without sharing support
        } else {
            holder.shortcut.setVisibility(View.VISIBLE);
        }

        // Only when support sharing to show share status
        if (isEnableSharing && mIsSupportSharing) {
            // The status string picks the icon: "valid" shows the sharing icon, "invalid" or
            // "expired" the failure icon, and "none" hides it. Any other value leaves the icon's
            // image and visibility unchanged.
            String shareStatus = collection.getShareStatus();
            if ("valid".equals(shareStatus)) {
                holder.shareStatus.setImageResource(R.drawable.icon_sharing);
                holder.shareStatus.setVisibility(View.VISIBLE);
            } else if ("invalid".equals(shareStatus) || "expired".equals(shareStatus)) {
                holder.shareStatus.setImageResource(R.drawable.icon_sharing_fail);
                holder.shareStatus.setVisibility(View.VISIBLE);
            } else if ("none".equals(shareStatus)) {
                holder.shareStatus.setVisibility(View.GONE);
            }
        } else {
            // Recycled rows may have shown a status, so the icon is hidden explicitly whenever
            // sharing is off for the row or unsupported.
            holder.shareStatus.setVisibility(View.GONE);
        }

        holder.titleText.setText(collection.getDisplayTitle());
        holder.icon.setImageResource(collection.getIconRes());
        // A new listener is set on every bind and replaces the one left by the recycled row, so
        // the menu always targets the collection now at this position.
        holder.shortcut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View shortcut) {
                PopupMenu menu = new PopupMenu(mContext, shortcut);
                Menu popupMenu = menu.getMenu();
                // Menu contents: Edit only with sharing support. Rename only without it and only
                // for collections that are not built-in. Delete for any collection that is not
                // built-in. Share only when sharing is both supported and enabled for the
                // collection.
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
                        // Returning false without a listener leaves the click unhandled.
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
                            case ACTION_SHARE:
                                // The share case falls into default, which only breaks.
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
        return convertView;
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder extends ImageViewHolder {
        TextView titleText;
        ImageView shortcut;
        ImageView shareStatus;
        ImageView icon;
    }
}
