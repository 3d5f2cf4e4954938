/*
 * Collection list for ordinary, non-smart collections that adds a create action to the options
 * menu. When the server supports sharing, create opens the share-creation dialog. Otherwise it
 * opens a name dialog that validates with checkInputValid and calls createCollection, and on
 * success the new collection is appended to mCollectionList and the adapter is redrawn.
 * filterCollection keeps only collections that are not smart, so the inherited loading and actions
 * apply only to those.
 */
package com.zalvono.dsvideo.collection;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.ErrorCode;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.main.collection.CollectionError;
import com.zalvono.dsvideo.main.collection.ShareCollectionFragment;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.CollectionListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseOriginCollectionFragment extends BaseCollectionFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.collection_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_collection:
                // The choice uses server support alone, not the "can_sharing" preference that
                // mIsSupportSharing also requires.
                if (ConnectionManager.isSupportSharing()) {
                    showShareFragment();
                } else {
                    showCreateDialog();
                }
                return true;
        }
        // Every other item, including refresh, is handled by the base class.
        return super.onOptionsItemSelected(item);
    }

    private void showShareFragment() {
        ShareCollectionFragment.newCreateShareInstance()
                .show(getFragmentManager(), null);
    }

    private void showCreateDialog() {
        Common.getInputDialog(getActivity(), R.string.name, new Common.OnInputConfirmListener() {

            @Override
            public void onInputConfirm(EditText et) {
                final String title = et.getText().toString();
                if (!checkInputValid(title)) {
                    return;
                }

                ConnectionManager.createCollection(title, new ConnectionManager.CollectionCreateListener() {

                    @Override
                    public void onCollectionCreate(String id) {
                        // Built from the id returned by the server and the typed title, then
                        // appended at the end without a reload.
                        CollectionListVo.Collection collection = new CollectionListVo.Collection(id, title);
                        mCollectionList.add(collection);
                        mAdapter.notifyDataSetChanged();

                        Toast.makeText(getActivity(), getString(R.string.collection_created), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onGetError(int error) {
                        // Same error routing as rename: SSL logs out, 105 offers the login page,
                        // and others go to CollectionError.
                        if (error == ErrorCode.ERROR_SSL) {
                            Utils.displayErrorThenLogout(getActivity(), error);
                        } else if (error == 105) {
                            showError(ErrorCode.getErrStrWithCode(error), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utils.showLoginPage(getContext());
                                }
                            });
                        } else {
                            CollectionError.displayError(getActivity(), error);
                        }
                    }

                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {
                        showError(ErrorCode.getErrStrWithCode(ErrorCode.ERROR_SSL));
                    }
                });
            }
        }).show();
    }

    /**
     * Returns a new list; for example, three collections with one smart collection give two.
     */
    @Override
    protected List<CollectionListVo.Collection> filterCollection(List<CollectionListVo.Collection> origCollections) {
        List<CollectionListVo.Collection> filterCollections = new ArrayList<>();
        for (CollectionListVo.Collection c : origCollections) {
            if (!c.isSmartCollection()) {
                filterCollections.add(c);
            }
        }
        return filterCollections;
    }
}
