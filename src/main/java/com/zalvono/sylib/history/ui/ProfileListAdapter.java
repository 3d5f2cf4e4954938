/*
 * Draws ProfileActivity's rows from a list it shares with that activity, using a separate layout
 * for each ProfileType value. Header rows show a title. History rows show the address, account
 * text and a menu button; confirming a delete removes the row here and then asks the activity to
 * delete the stored record. LAN rows show a name and an address, adding the port when it isn't
 * 5000. The delete path casts the context to ProfileActivity, so the adapter must be created with
 * that activity.
 */
package com.zalvono.sylib.history.ui;

import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalvono.dsvideo.R;

import java.util.List;
import java.util.Locale;

public class ProfileListAdapter extends ArrayAdapter<ProfileModel> {

    private final static String TAG = ProfileListAdapter.class.getSimpleName();
    private final Context context;
    /**
     * The same list instance as the activity's mProfileModelList, so every add or remove here
     * changes it.
     */
    private List<ProfileModel> profiles;

    /**
     * These equal the ProfileType values that getItemViewType returns, and TYPE_MAX_COUNT is their
     * count.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_HISTORY = 1;
    private static final int TYPE_DS_IN_LAN = 2;
    private static final int TYPE_MAX_COUNT = 3;

    public ProfileListAdapter(Context context, List<ProfileModel> profiles) {
        super(context, R.layout.item_profile, profiles);

        this.context = context;
        this.profiles = profiles;
    }

    /**
     * Appends a header row and returns its index; on an empty list this returns 0.
     */
    public int addHeader(String title) {
        ProfileModel profile = new ProfileModel();
        profile.setType(ProfileActivity.ProfileType.PROFILE_HEADER);
        profile.setName(title);
        profiles.add(profile);

        return profiles.size() - 1;
    }

    public void addProfile(ProfileActivity.ProfileType type, ProfileModel profile) {
        profiles.add(profile);
    }

    public void addProfiles(List<ProfileModel> profiles) {
        this.profiles = profiles;
    }

    /**
     * A null entry counts as not a header.
     */
    public boolean isHeader(int position) {
        ProfileModel profileModel = profiles.get(position);
        return profileModel != null && (profileModel.getType() == ProfileActivity.ProfileType.PROFILE_HEADER);
    }

    @Override
    public int getItemViewType(int position) {
        ProfileModel profileModel = profiles.get(position);
        return profileModel.getType().getValue();
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public ProfileModel getItem(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever rows are added or removed.
        return position;
    }

    /**
     * ListView only recycles views of the same view type, so a reused convertView always carries a
     * ViewHolder whose fields fit the current row's layout.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewHolder holder = null;
        int type = getItemViewType(position);

        if (convertView == null) {
            holder = new ViewHolder();

            switch (type) {
                case TYPE_HEADER:
                    convertView = inflater.inflate(R.layout.item_profile_header, parent, false);
                    holder.title = (TextView) convertView.findViewById(R.id.profile_header);
                    convertView.setTag(holder);
                    break;
                case TYPE_HISTORY:
                case TYPE_DS_IN_LAN:
                    convertView = inflater.inflate(R.layout.item_profile, parent, false);
                    holder.title = (TextView) convertView.findViewById(R.id.name);
                    holder.value = (TextView) convertView.findViewById(R.id.value);
                    holder.shortCut = (ImageView) convertView.findViewById(R.id.shortcut);
                    convertView.setTag(holder);
                    break;
            }
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ProfileModel profileModel = profiles.get(position);
        switch (type) {
            case TYPE_HEADER:
                holder.title.setText(profileModel.getName());
                break;
            case TYPE_HISTORY:
                if (true) {
                    holder.title.setText(profileModel.getAddress());
                    holder.shortCut.setVisibility(View.VISIBLE);
                    holder.shortCut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu popupMenu = new PopupMenu(context, v);
                            popupMenu.inflate(R.menu.popup_menu_delete);
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    new AlertDialog.Builder(context)
                                            .setTitle(R.string.str_login_address_ever_login)
                                            .setMessage(R.string.str_delete_selected_confirm)
                                            .setPositiveButton(context.getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The row is dropped from the shared list before
                                                    // the activity updates its own history list and
                                                    // storage.
                                                    profiles.remove(profileModel);
                                                    ProfileListAdapter.this.notifyDataSetChanged();
                                                    ((ProfileActivity) context).onDeleteSelectedHistory(profileModel);
                                                }
                                            })
                                            .setNegativeButton(context.getString(R.string.str_no), null).show();
                                    return true;
                                }
                            });

                            popupMenu.show();
                        }
                    });

                    // Shows the account, with the password masked when one is stored; for account
                    // "admin" with a password, this gives "admin / ********". An empty account
                    // shows nothing, even if a password exists.
                    String information = "";
                    if (!profileModel.getAccount().equalsIgnoreCase("")) {
                        information = profileModel.getAccount();
                        if (!profileModel.getPassword().equalsIgnoreCase("")) {
                            information += " / ********";
                        }
                    }
                    holder.value.setText(information);
                }
                break;
            case TYPE_DS_IN_LAN:
                if (true) {
                    holder.title.setText(profileModel.getName());
                    holder.shortCut.setVisibility(View.GONE);

                    long port = profileModel.getAdminHttpPort();
                    String address = profileModel.getAddress();

                    // The port is appended only when it isn't 5000 and the address has no colon
                    // yet; for example, "nas" with port 5001 becomes "nas:5001".
                    if (port != 5000L &&
                            address != null &&
                            address.split(":").length < 2) {
                        address = String.format(Locale.US, "%s:%d", profileModel.getAddress(), port);
                    }

                    // The formatted address is written back, so onSelectProfile sends host:port as
                    // "ip"; the colon check keeps later redraws from appending the port again.
                    profileModel.setAddress(address);
                    holder.value.setText(address);
                }
                break;
        }

        return convertView;
    }

    /**
     * Caches the row's child views; value and shortCut stay null for headers.
     */
    private class ViewHolder {
        TextView title;
        TextView value;
        ImageView shortCut;
    }
}
