/*
 * Backs the navigation drawer list with a list of DrawerItem entries of three kinds: a header, a
 * settings row and library rows. getView inflates a layout by item type and then binds it. The
 * settings row shows the saved account and ip_port from default shared preferences. A library row
 * shows its title with an icon, and only the selected position is drawn fully opaque.
 * getItemViewType and getViewTypeCount make the list recycle views per type, so a recycled
 * convertView already has the right layout when it is bound.
 */
package com.zalvono.dsvideo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zalvono.dsvideo.vos.video.LibraryListVo;

import java.util.List;

public class DrawerAdapter extends BaseAdapter {

    private final Context       mContext;
    private final LayoutInflater mInflater;
    private final List<DrawerItem> mDrawerItems;

    /**
     * Row drawn at full opacity; defaults to 0. setSelectedItem does not notify the list, so a
     * change shows only when rows are next rebuilt.
     */
    private int mSelectedPos;

    public DrawerAdapter(final Context context, final List<DrawerItem> drawerItems) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mDrawerItems = drawerItems;
    }

    public void setSelectedItem(final int position) {
        mSelectedPos = position;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DrawerItem item = mDrawerItems.get(position);

        // Inflation happens only for fresh rows; a recycled view already matches the type because
        // getItemViewType keeps the types apart.
        if (convertView == null) {
            switch (item.getType()) {
                case DrawerItem.TYPE_HEADER:
                    convertView = mInflater.inflate(R.layout.drawer_list_header, parent, false);
                    break;
                case DrawerItem.TYPE_SETTING:
                    convertView = mInflater.inflate(R.layout.drawer_list_setting_item, parent, false);
                    break;
                case DrawerItem.TYPE_LIBRARY:
                    convertView = mInflater.inflate(R.layout.drawer_list_item, parent, false);
                    break;
                default:
                    // An unknown type gets an empty placeholder view and skips binding.
                    return new View(mContext);
            }
        }

        switch (item.getType()) {
            case DrawerItem.TYPE_SETTING:
                TextView username = convertView.findViewById(R.id.title);
                TextView ipPort = convertView.findViewById(R.id.content);

                // Read on every bind, so edits to the saved account or address show the next time
                // the row is drawn; both default to empty text.
                SharedPreferences preference =
                        PreferenceManager.getDefaultSharedPreferences(mContext);
                String          ipport = preference.getString("ip_port", "");
                String          id = preference.getString("account", "");

                username.setText(id);
                ipPort.setText(ipport);
                break;

            case DrawerItem.TYPE_LIBRARY:
                // The root of the library layout is cast directly to TextView, so drawer_list_item
                // must be a TextView.
                TextView text = (TextView) convertView;
                text.setText(item.getTitle());

                Resources  res  = mContext.getResources();
                Drawable   icon = ResourcesCompat.getDrawable(res, item.getIconRes(), null);

                if (icon != null) {
                    // mutate gives this row its own drawable state, so the alpha set below does
                    // not dim other rows that share the same icon resource.
                    icon = icon.mutate();
                    text.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

                    // Example: with mSelectedPos 2, row 2 gets opaque white text and icon alpha
                    // 0xFF, and every other library row gets about half opacity (0x80) on both
                    // text and icon.
                    if (mSelectedPos == position) {
                        text.setTextColor(0xFFFFFFFF);
                        icon.setAlpha(0xFF);
                    } else {
                        text.setTextColor(0x80FFFFFF);
                        icon.setAlpha(0x80);
                    }
                }
                break;

            default:
                break;
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return mDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mDrawerItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type codes 0 to 2 double as view-type indices, so they must stay below getViewTypeCount.
        return mDrawerItems.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        return DrawerItem.TYPE_COUNT;
    }

    /**
     * The three factories each set the type and the fields their row uses; a header item carries
     * no title, icon or library.
     */
    public static class DrawerItem {
        int type;
        String title;
        int iconRes;
        LibraryListVo.Library library;

        public static final int TYPE_HEADER = 0;
        public static final int TYPE_SETTING = 1;
        public static final int TYPE_LIBRARY = 2;
        /**
         * Number of types above, returned as the view-type count, so it must grow with any new
         * type.
         */
        public static final int TYPE_COUNT = 3;

        public static DrawerItem createHeaderItem() {
            DrawerItem item = new DrawerItem();
            item.type = TYPE_HEADER;
            return item;
        }

        public static DrawerItem createLibraryItem(
                LibraryListVo.Library library,
                int iconRes) {
            DrawerItem item = new DrawerItem();
            item.type = TYPE_LIBRARY;
            // The title is copied from the library when the item is created and is not read from
            // it again.
            item.title = library.getTitle();
            item.iconRes = iconRes;
            item.library = library;
            return item;
        }

        public static DrawerItem createSettingItem(Context context) {
            DrawerItem item = new DrawerItem();
            item.type = TYPE_SETTING;
            item.title = context.getString(R.string.settings);
            item.iconRes = R.drawable.nav_account;
            return item;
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

        public LibraryListVo.Library getLibrary() {
            return library;
        }
    }
}
