/*
 * Base list screen for video collections. It loads collections through a CollectionListLoader and
 * narrows them with the filterCollection hook that subclasses override. It also offers rename,
 * delete, share-edit and share-link actions. While the fragment is started, mRefreshReceiver is
 * registered for the refresh and update actions; the refresh menu item sends the refresh action.
 * refresh clears the list, reloads it and restores the scroll position. Reaching the end of the
 * list while idle calls loadMore, whose success is announced with an update broadcast. setData
 * rebuilds mCollectionList and a new adapter, while addData appends to the existing list. Error
 * code 105 opens the login page once the error dialog is dismissed.
 */
package com.zalvono.dsvideo.collection;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.ErrorCode;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.main.collection.CollectionError;
import com.zalvono.dsvideo.main.collection.ShareCollectionFragment;
import com.zalvono.dsvideo.ShowShareLinksFragment;
import com.zalvono.dsvideo.group.BaseGroupFragment;
import com.zalvono.dsvideo.loader.CollectionListLoader;
import com.zalvono.dsvideo.loader.OnCollectionListLoadListener;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.CollectionListVo;
import com.zalvono.dsvideo.vos.video.GroupVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.util.ArrayList;
import java.util.List;

abstract public class BaseCollectionFragment extends BaseGroupFragment implements CollectionOperation {

    /**
     * Placeholder in the delete confirmation text that deleteCollection replaces with the
     * collection's title.
     */
    public static final String COLLECTION_REPLACEMENT = "[Collection_Name]";
    /**
     * Null before data arrives and after setData(null); subclasses and actions change it in place.
     */
    protected List<CollectionListVo.Collection> mCollectionList;
    /**
     * Needs both server support and the "can_sharing" preference; a missing preference counts as
     * false.
     */
    protected boolean mIsSupportSharing;
    private CollectionListLoader mLoader;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read on attach, so a changed preference applies only from the next attach.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean canSharing = prefs.getBoolean("can_sharing", false);
        mIsSupportSharing = ConnectionManager.isSupportSharing() && canSharing;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate; refresh and onScrollStateChanged use it without a null check.
        mLoader = new CollectionListLoader();
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalvono.dsvideo.collection.REFRESH");
        filter.addAction("com.zalvono.dsvideo.collection.UPDATE");
        // Registered in onStart and unregistered in onStop, so these broadcasts reach the fragment
        // only while it is started.
        mBroadcastManager.registerReceiver(mRefreshReceiver, filter);
    }

    @Override
    public void onStop() {

        mBroadcastManager.unregisterReceiver(mRefreshReceiver);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The refresh menu item does not call refresh directly; it broadcasts the refresh
            // action to every registered receiver.
            case R.id.menu_refresh:
                Intent intent = new Intent("com.zalvono.dsvideo.collection.REFRESH");
                mBroadcastManager.sendBroadcast(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Nothing is done per scroll frame; the decision to load more waits for the idle state in
     * onScrollStateChanged.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Hook called by setData and addData. The default keeps every collection and returns the same
     * list object.
     */
    protected List<CollectionListVo.Collection> filterCollection(List<CollectionListVo.Collection> origCollections) {
        return origCollections;
    }

    @Override
    public void refresh(final boolean doReset) {
        // The list position is saved before setData(null) swaps the adapter, then restored after
        // the reload so the user stays at the same place.
        final Parcelable listViewState = mListView.onSaveInstanceState();//save position before refresh
        // Clears the list and shows the empty view while the loader runs.
        setData(null);
        mLoader.refresh(doReset, new OnCollectionListLoadListener() {

            @Override
            public void onCollectionListLoaded(CollectionListVo.Collections list) {
                setData(list.getCollections());
                if (listViewState != null) {
                    mListView.onRestoreInstanceState(listViewState);
                }
            }

            @Override
            public void onGetError(final int error) {

                showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Code 105 sends the user to the login page after the dialog is
                        // acknowledged; other codes only close the dialog.
                        if (error == 105) {
                            Utils.showLoginPage(getContext());
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads more only when scrolling has stopped, the last row is visible, the loader reports more
     * data and no load is running. For example, with 20 rows and position 19 visible it qualifies.
     * The isLoading check stops a second request from starting while one is pending.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // check scroll state
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                view.getLastVisiblePosition() == view.getCount() - 1 &&
                mLoader.needLoadMore() &&
                !mLoader.isLoading()) {
            //load more data
            Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT).show();
            mLoader.loadMore(new OnCollectionListLoadListener() {

                @Override
                public void onGetError(final int error) {

                    showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (error == 105) {
                                Utils.showLoginPage(getContext());
                            }
                        }
                    });
                }

                @Override
                public void onCollectionListLoaded(CollectionListVo.Collections list) {

                    // The loaded page is not added here; instead an update broadcast is sent to
                    // the registered receiver.
                    Intent intent = new Intent("com.zalvono.dsvideo.collection.UPDATE");
                    mBroadcastManager.sendBroadcast(intent);
                }
            });
        }
    }

    @Override
    protected void setData(List<? extends GroupVo.Group> origList) {
        // Reset first, so null input leaves the list null and setupEmptyView sees no data.
        mCollectionList = null;
        if (origList != null) {
            mCollectionList = new ArrayList<>();
            for (GroupVo.Group group : origList) {
                // Groups that are not collections are skipped.
                if (group instanceof CollectionListVo.Collection) {
                    mCollectionList.add((CollectionListVo.Collection) group);
                }
            }
            mCollectionList = filterCollection(mCollectionList);
        }
        // Builds a new adapter on every call rather than updating the old one.
        mAdapter = getAdapter();
        mListView.setAdapter(mAdapter);
        setupEmptyView(mCollectionList);
    }

    @Override
    protected void addData(List<? extends GroupVo.Group> origList) {
        // Appends to the existing mCollectionList, so a non-null setData must come first; null
        // input changes nothing.
        if (origList != null) {
            for (GroupVo.Group group : origList) {
                if (group instanceof CollectionListVo.Collection) {
                    mCollectionList.add((CollectionListVo.Collection) group);
                }
            }
            // The filter result is copied before clearing, because the base filterCollection
            // returns the same list, and clearing it first would also empty the result.
            List<CollectionListVo.Collection> collections = new ArrayList<>(filterCollection(mCollectionList));
            mCollectionList.clear();
            mCollectionList.addAll(collections);
        }
    }

    /**
     * Rejects names that are blank after trimming, such as "   ", and names longer than 255
     * characters, measured before trimming. Each failure shows a toast and returns false.
     */
    public boolean checkInputValid(String newString) {
        if (TextUtils.isEmpty(newString.trim())) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_playlist_name_empty), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (newString.length() > 255) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.error_playlist_name_too_long), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void renameCollection(final CollectionListVo.Collection collection) {
        // The input dialog opens pre-filled with the collection's current display title.
        Common.getInputDialog(getBasicActivity(), R.string.playlist_edit, collection.getDisplayTitle(), new Common.OnInputConfirmListener() {

            @Override
            public void onInputConfirm(EditText et) {

                final String newString = et.getText().toString();
                // An invalid name shows its toast and sends nothing to the server.
                if (!checkInputValid(newString)) {
                    return;
                }

                ConnectionManager.editCollection(collection.getId(), newString, new ConnectionManager.CollectionEditListener() {

                    @Override
                    public void onGetError(int error) {
                        // An SSL error shows the error and logs out, 105 offers the login page,
                        // and any other code goes to CollectionError.
                        if (error == ErrorCode.ERROR_SSL) {
                            Utils.displayErrorThenLogout(getBasicActivity(), error);
                        } else if (error == 105) {
                            showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utils.showLoginPage(getContext());
                                }
                            });
                        } else {
                            CollectionError.displayError(getBasicActivity(), error);
                        }
                    }

                    @Override
                    public void onCollectionEdit() {
                        // The local title changes only after the server confirms the edit, and
                        // then the list is redrawn.
                        collection.setTitle(newString);
                        mAdapter.notifyDataSetChanged();

                        Toast.makeText(getBasicActivity(), getBasicActivity().getString(R.string.collection_name_changed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {
                        showError(ErrorCode.getErrStrWithCode(ErrorCode.ERROR_SSL));
                    }
                });
            }
        }).show();
    }

    @Override
    public void deleteCollection(final CollectionListVo.Collection itemToRemove) {
        // Fills the collection's display title into the confirmation text in place of
        // COLLECTION_REPLACEMENT.
        String confirmStr = getBasicActivity().getString(R.string.collection_delete_confirm).replace(COLLECTION_REPLACEMENT, itemToRemove.getDisplayTitle());

        AlertDialog alertDialog = new AlertDialog.Builder(getBasicActivity())
                .setMessage(confirmStr)
                .setPositiveButton(getBasicActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No listener is passed, and the item is removed from the local list
                        // straight away whatever the server's result.
                        ConnectionManager.deleteCollection(itemToRemove.getId());
                        mCollectionList.remove(itemToRemove);
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(getBasicActivity().getString(R.string.no), null)
                .create();

        alertDialog.show();
    }

    @Override
    public void editCollection(CollectionListVo.Collection collection) {
        ShareCollectionFragment.newEditShareInstance(collection)
                .show(getFragmentManager(), null);
    }

    @Override
    public void showShareLink(CollectionListVo.Collection collection) {
        ShowShareLinksFragment.newInstance(collection.getDisplayTitle(), collection.getShareUrl())
                .show(getFragmentManager(), null);
    }
}
