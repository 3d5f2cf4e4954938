/*
 * Shows the user's video collections in a list, opens a collection's videos on tap, and offers
 * create, rename, delete, edit and share actions through menus. newInstance injects the
 * collections container and the callback, onAttach builds a non-cancelable progress dialog and
 * decides whether the sharing UI is used, and onActivityCreated binds the inner adapter to the
 * list. A local broadcast received while the fragment is started triggers refresh(true), which
 * fetches the list again and binds a new adapter. Network work goes through ConnectionManager
 * callbacks, which show or dismiss the shared progress dialog and route error codes to a login
 * prompt or an error dialog.
 */
package com.zalvono.dsvideo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.CollectionListVo;
import com.zalvono.dsvideo.vos.video.CollectionListVo.Collection;
import com.zalvono.dsvideo.vos.video.VideoListVo;

import java.util.List;

public class CollectionListFragment extends BasicFragment implements AdapterView.OnItemClickListener, Refreshable{
    /**
     * Placeholder token in the collection_delete_confirm string; deleteCollection replaces it with
     * the collection's display title before showing the confirmation.
     */
    public static final String COLLECTION_REPLACMENT = "[Collection_Name]";

    /**
     * PopupMenu item ids for the per-row menu; onMenuItemClick switches on them, so the four
     * values must stay distinct.
     */
    private static final int ACTION_DELETE = 1;
    private static final int ACTION_EDIT = 2;
    private static final int ACTION_SHARE = 3;
    private static final int ACTION_RENAME = 0;

    /**
     * True only when ConnectionManager reports sharing support and the "can_sharing" preference is
     * set. It selects between the sharing UI (edit, share, ShareCollectionFragment) and the plain
     * rename and create dialog.
     */
    private boolean mIsSupportSharing;
    private List<Collection> mCollectionList;
    /**
     * Container the list was taken from; the create path adds new collections through it, and
     * refresh replaces it together with mCollectionList from the same fetch result.
     */
    private CollectionListVo.Collections mCollections;
    private BaseAdapter mAdapter;
    /**
     * Shared indeterminate dialog shown during item-click and refresh fetches; onAttach recreates
     * it for each new activity.
     */
    private ProgressDialog mDialog;
    private CallBacks mListener;
    private ListView mListView;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Registered in onStart and unregistered in onStop, so only broadcasts that arrive while the
     * fragment is started cause a reload from the server.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context,
                Intent intent) {
            refresh(true);
        }
    };

    /**
     * Called with the tapped collection and its fetched videos, on success only; the progress
     * dialog is dismissed right after the call returns.
     */
    public interface CallBacks {
        void onGetCollectionVideoList(Collection collection, VideoListVo result);
    }

    /**
     * Stores the listener and data directly on fields instead of in an arguments bundle. The
     * adapter does not exist yet, so setCollectionList only keeps the list here, and
     * onActivityCreated binds it.
     */
    public static CollectionListFragment newInstance(CollectionListVo.Collections collections, CallBacks listener){
        CollectionListFragment f = new CollectionListFragment();
        f.mListener = listener;
        f.mCollections = collections;
        f.setCollectionList(collections.getCollections());

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A retained fragment is attached again after each activity recreation, and this check
        // creates a new dialog bound to the new activity.
        if (mDialog == null || mDialog.getOwnerActivity() != activity) {
            mDialog = new ProgressDialog (activity);
            mDialog.setOwnerActivity(activity);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setIndeterminate(true);
            mDialog.setMessage(getString(R.string.loading));
        }
        // Obtained here because onStart registers the receiver through it.
        mBroadcastManager = LocalBroadcastManager.getInstance(activity);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean canSharing = pref.getBoolean("can_sharing", false);
        boolean hasSharingApi = ConnectionManager.isSupportSharing();

        // Both conditions must hold; for example, a server with sharing support but the preference
        // unset still gets the rename dialog and the old create dialog.
        mIsSupportSharing = hasSharingApi && canSharing;
    }

    @Override
    public void onDetach() {
        // Dismissed before detaching, so the dialog's window is not left on an activity that is
        // going away.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the add-collection item.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.list, container, false);

        mListView = (ListView) v.findViewById(R.id.list);
        mListView.setFastScrollEnabled(true);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here, after onCreateView has set mListView; setRetainInstance(true) keeps this
        // instance and its fields across activity recreation.
        mAdapter = new CollectionListAdapter(getActivity(), mCollectionList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The action string must match the one the sender uses, or no refresh happens.
        mBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter("com.zalvono.dsvideo.collection.REFRESH"));
    }

    @Override
    public void onStop() {
        mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    /**
     * Before the adapter exists this only stores the list. After that, the adapter gets the list
     * and redraws.
     */
    public void setCollectionList(List<Collection> collectionList){
        mCollectionList = collectionList;
        if(mAdapter != null){
            ((CollectionListAdapter)mAdapter).setCollectionList(mCollectionList);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only add-collection is handled; every item, this one included, still falls through to
        // the superclass for the return value.
        switch(item.getItemId()){
            case R.id.menu_add_collection:
                if (mIsSupportSharing) { // use new sharing UI
                    showShareFragment();
                } else {
                    showCreateDialog();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showShareFragment() {
        DialogFragment shareFragment = ShareCollectionFragment.newCreateShareInstance();
        shareFragment.show(getFragmentManager(), null);
    }

    /**
     * Validates the typed name before any request. Whitespace-only input such as "   " trims to
     * empty and gets a toast, and so does a 256-character name. A 255-character name passes and is
     * sent untrimmed.
     */
    private void showCreateDialog(){
        Common.getInputDialog(getActivity(), R.string.collection_name_ask, new Common.OnInputConfirmListener() {
            @Override
            public void onInputConfirm(EditText editText) {
                final String title = editText.getText().toString();
                if (TextUtils.isEmpty(title.trim())) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.collection_isnotempty), Toast.LENGTH_SHORT).show();
                } else if (title.length() > 255) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.collection_name_too_long), Toast.LENGTH_SHORT).show();
                } else {
                    ConnectionManager.createCollection(title, new ConnectionManager.CollectionCreateListener() {

                        @Override
                        public void onCollectionCreate(String id) {
                            // The collection is built locally from the returned id and the typed
                            // title and added to the container. The adapter is redrawn and the
                            // main activity's cached collection data is cleared.
                            Collection c = new Collection(id, title);
                            mCollections.addCollection(c);
                            mAdapter.notifyDataSetChanged();
                            Toast.makeText(getActivity(), getString(R.string.collection_created), Toast.LENGTH_SHORT).show();
                            MainFragmentPagerActivity.clearCollectionCache();
                        }

                        @Override
                        public void onGetError(int error) {
                            // SSL errors show a message and log out. Code 105 shows a dialog whose
                            // button opens the login page. Every other code goes to
                            // CollectionError.
                            if (error == ErrorCode.ERROR_SSL) {
                                Utils.displayErrorThenLogout(getActivity(), error);
                            } else if (error == 105) {
                                showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Utils.showLoginPage();
                                    }
                                });
                            } else {
                                CollectionError.displayError(getActivity(), error);
                            }
                        }
                    });
                }
            }
        }).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The list position indexes the adapter's list directly. The dialog stays up until one of
        // the two callbacks dismisses it. The request uses the collection id and the fixed
        // arguments 0 and 1000.
        final Collection collection = (Collection)mAdapter.getItem(position);
        mDialog.show();
        ConnectionManager.getCollectionVideoList(collection.getId(), 0, 1000, new ConnectionManager.VideoListListener() {

            @Override
            public void onGetVideoList(VideoListVo result) {
                mListener.onGetCollectionVideoList(collection,result);
                mDialog.dismiss();
            }

            @Override
            public void onGetError(final int error) {
                // The dialog is dismissed before the error is shown; only code 105 leads to the
                // login page when the button is pressed, and other codes just close.
                mDialog.dismiss();
                showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (error == 105) {
                            Utils.showLoginPage();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void refresh(boolean isReloadData) {
        // With true, the cache is cleared, the list is fetched again, and both fields plus a new
        // adapter replace the old ones. With false, the current adapter is only redrawn, which
        // does nothing if onActivityCreated has not run yet.
        if (isReloadData) {
            MainFragmentPagerActivity.clearCollectionCache();
            mDialog.show();
            ConnectionManager.getCollectionList(new ConnectionManager.CollectionListListener() {
                @Override
                public void onGetCollectionList(CollectionListVo result) {
                    // Both fields come from one result, so later creates through mCollections and
                    // taps through the adapter refer to the same fetch.
                    mCollections = result.getData();
                    mCollectionList = mCollections.getCollections();

                    mAdapter = new CollectionListAdapter(getActivity(), mCollectionList);
                    mListView.setAdapter(mAdapter);
                    mDialog.dismiss();
                }
                @Override
                public void onGetError(final int error) {
                    mDialog.dismiss();
                    showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (error == 105) {
                                Utils.showLoginPage();
                            }
                        }
                    });
                }
            });
        } else {
            if(mAdapter != null){
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Declared as an inner class so it can read mIsSupportSharing and call the fragment's
     * showError and getFragmentManager. Its own mCollections is a plain list and hides the
     * fragment's container field of the same name.
     */
    public class CollectionListAdapter extends BaseAdapter {
        private Context mContext;
        private List<Collection> mCollections;

        public CollectionListAdapter(Context c, List<Collection> collections) {
            mContext = c;
            mCollections = collections;
        }

        @Override
        public int getCount() {
            // A null list shows as an empty list.
            return mCollections != null ? mCollections.size():0;
        }

        @Override
        public Object getItem(int position) {
            return mCollections != null ? mCollections.get(position) : 0;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions; nothing here uses stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps the previous item's state. The title, icon, more button and
            // listener are therefore set again on every call.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.collection_content_list_item, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.title);
            ImageView moreButton = (ImageView) convertView.findViewById(R.id.more);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            ImageView statusIcon = (ImageView) convertView.findViewById(R.id.status);

            if (mCollections != null) {
                final Collection collection = (Collection) mCollections.get(position);
                boolean IsEableSharing = collection.isEnableSharing();

                // The more button is hidden for share-list collections. It is also hidden for
                // built-in collections when sharing is off: that case would add no edit, rename,
                // delete or share item, so the menu would be empty.
                if (collection.isShareListCollection()) {
                    moreButton.setVisibility(View.GONE);
                } else if (!mIsSupportSharing && collection.isBuildInCollection()) {
                    moreButton.setVisibility(View.GONE);
                } else {
                    moreButton.setVisibility(View.VISIBLE);
                }

                // sync with sharing status
                if (IsEableSharing && mIsSupportSharing) {
                    String status = collection.getShareStatus();
                    if ("valid".equals(status)) {
                        statusIcon.setImageResource(R.drawable.icon_sharing);
                        statusIcon.setVisibility(View.VISIBLE);
                    } else if ("invalid".equals(status) || "expired".equals(status)) {
                        statusIcon.setImageResource(R.drawable.icon_sharing_fail);
                        statusIcon.setVisibility(View.VISIBLE);
                    } else if ("none".equals(status)) {
                        statusIcon.setVisibility(View.GONE);
                    }
                } else {
                    statusIcon.setVisibility(View.GONE);
                }

                textView.setText(collection.getDisplayTitle());
                icon.setImageResource(collection.getIconRes());

                // A new listener is bound on each call, capturing this position's collection, so a
                // recycled button acts on the row it now shows.
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popupMenu = new PopupMenu(mContext, v);

                        Menu menu = popupMenu.getMenu();
                        // Menu contents by case: sharing off with a user collection gives Rename
                        // and Delete. Sharing on with a user collection that has sharing enabled
                        // gives Edit, Delete and Share. Sharing on with a built-in collection that
                        // has sharing enabled gives Edit and Share.
                        if (mIsSupportSharing) { // use new sharing UI
                            menu.add(0, ACTION_EDIT, 0, R.string.edit);
                        }
                        if (!collection.isBuildInCollection()) {
                            if (!mIsSupportSharing) { // use old rename feature
                                menu.add(0, ACTION_RENAME, 0, R.string.rename);
                            }
                            menu.add(0, ACTION_DELETE, 0, R.string.delete);
                        }
                        if (mIsSupportSharing && collection.isEnableSharing()) {
                            menu.add(0, ACTION_SHARE, 0, R.string.share);
                        }

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case ACTION_RENAME:
                                        renameCollection(collection);
                                        break;
                                    case ACTION_DELETE:
                                        deleteCollection(collection);
                                        break;
                                    case ACTION_EDIT:
                                        editCollection(collection);
                                        break;
                                    case ACTION_SHARE:
                                        showShareLink(collection);
                                        break;
                                    default:
                                        break;
                                }
                                // Returning true for every id marks the click as handled,
                                // including ids outside the four actions.
                                return true;
                            }
                        });
                        popupMenu.show();
                    }
                });
            }
            return convertView;
        }

        /**
         * Replaces the list reference and redraws at once.
         */
        public void setCollectionList(List<Collection> data){
            this.mCollections = data;
            notifyDataSetChanged();
        }

        /**
         * The cast requires the adapter to be built with an activity context, as onActivityCreated
         * and refresh do with getActivity(). The dialog is prefilled with the current display
         * title, and the name checks match showCreateDialog.
         */
        private void renameCollection(final Collection collection) {
            Common.getInputDialog((Activity)mContext, R.string.collection_name_edit, collection.getDisplayTitle(), new Common.OnInputConfirmListener() {
                @Override
                public void onInputConfirm(EditText editText) {
                    final String newTitle = editText.getText().toString();
                    if (TextUtils.isEmpty(newTitle.trim())) {
                        Toast.makeText(mContext, mContext.getString(R.string.collection_isnotempty), Toast.LENGTH_SHORT).show();
                    } else if (newTitle.length() > 255) {
                        Toast.makeText(mContext, mContext.getString(R.string.collection_name_too_long), Toast.LENGTH_SHORT).show();
                    } else {
                        ConnectionManager.editCollection(collection.getId(), newTitle, new ConnectionManager.CollectionEditListener() {

                            @Override
                            public void onGetError(int error) {
                                if (error == ErrorCode.ERROR_SSL) {
                                    Utils.displayErrorThenLogout(mContext, error);
                                } else if (error == 105) {
                                    showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Utils.showLoginPage();
                                        }
                                    });
                                } else {
                                    CollectionError.displayError(mContext, error);
                                }
                            }

                            @Override
                            public void onCollectionEdit() {
                                // The local title changes only after the server confirms the edit,
                                // so on error the row keeps its old name.
                                collection.setTitle(newTitle);
                                notifyDataSetChanged();
                                Toast.makeText(mContext, mContext.getString(R.string.collection_name_changed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }).show();
        }

        private void deleteCollection(final Collection itemToRemove){
            // The confirmation text is built by putting the display title in place of the
            // placeholder.
            String deleteConfirm = mContext.getString(R.string.collection_delete_confirm).replace(COLLECTION_REPLACMENT, itemToRemove.getDisplayTitle());
            new AlertDialog.Builder(mContext)
                .setMessage(deleteConfirm)
                .setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        // deleteCollection takes no listener, so the row is removed locally and
                        // redrawn right after the request is issued. The negative button has no
                        // listener and only closes the dialog.
                        ConnectionManager.deleteCollection(itemToRemove.getId());
                        mCollections.remove(itemToRemove);
                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton(mContext.getString(R.string.no), null)
                .show();
        }

        /**
         * Opens ShareCollectionFragment in edit mode for this collection, the counterpart of the
         * create mode used from the options menu.
         */
        private void editCollection(Collection collection) {
            DialogFragment shareFragment = ShareCollectionFragment.newEditShareInstance(collection);
            shareFragment.show(getFragmentManager(), null);
        }

        /**
         * Passes the display title and the collection's share URL to the dialog that shows the
         * link.
         */
        private void showShareLink(Collection collection) {
            DialogFragment fragment = ShowShareLinksFragment.newInstance(collection.getDisplayTitle(), collection.getShareUrl());
            fragment.show(getFragmentManager(), null);
        }
    }

}
