/*
 * Dialog for choosing which collections one video belongs to, and for creating new collections.
 * The arguments give the video id and type, plus paired arrays of ids and names of the collections
 * it is already in; these seed mInWhichCollection, which drives the check marks. Each row click
 * flips membership and keeps only net changes in mChangeMap. OK sends one add or remove request
 * per remaining change, then shows a confirmation whose button dismisses the dialog and notifies
 * the callback. The list loads in onActivityCreated and reloads on a local refresh broadcast
 * received while the dialog is started.
 */
package com.zalvono.dsvideo.main.collection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvono.dsvideo.BasicDialogFragment;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.ErrorCode;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.CollectionListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.util.HashMap;
import java.util.Map;

public class AddToCollectionFragment extends BasicDialogFragment implements AdapterView.OnItemClickListener {

    Button mOKButton, mCancelButton;
    ListView mListView;
    CollectionListAdapter mAdapter;
    /**
     * Maps each checked collection id to its title; seeded from the arguments and changed by row
     * clicks.
     */
    Map<String, String> mInWhichCollection = new HashMap<>();
    /**
     * Pending change per collection id, true to add and false to remove; an id is absent when its
     * clicks cancel out.
     */
    Map<String, Boolean> mChangeMap = new HashMap<>();
    CollectionListVo.Collections mCollections;
    String mId;
    String mVideoType;

    private CallBacks mCallBacks;
    private LocalBroadcastManager mBroadcastManager;

    public interface CallBacks {
        void onVideoCollectionEdited();
    }

    /**
     * The callback lives only in a field, not in the arguments bundle.
     */
    public static DialogFragment newInstance(Bundle args, CallBacks callBack) {
        DialogFragment fragment = new AddToCollectionFragment();
        fragment.setArguments(args);
        ((AddToCollectionFragment) fragment).mCallBacks = callBack;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBroadcastManager = LocalBroadcastManager.getInstance(getBasicActivity());
        initCollectionData();
    }

    /**
     * Membership is seeded only when both ids and names are given. They are paired by index, so
     * names needs at least as many entries as ids or indexing throws; null ids are skipped.
     */
    private void initCollectionData() {
        Bundle args = getArguments();
        String[] who = null;
        String[] what = null;
        if (args.containsKey("ids"))
            who = args.getStringArray("ids");
        if (args.containsKey("names"))
            what = args.getStringArray("names");
        if (args.containsKey("id"))
            mId = args.getString("id");
        if (args.containsKey("type"))
            mVideoType = args.getString("type");
        if (who != null && what != null) {
            for (int i = 0; i < who.length; i++) {
                if (who[i] != null) {
                    mInWhichCollection.put(who[i], what[i]);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // record the state of each collection
        String idtmp = mCollections.getCollections().get(position).getId();
        String titletmp = mCollections.getCollections().get(position).getTitle();
        boolean checked = mInWhichCollection.containsKey(idtmp);
        if (checked) {
            // originally checked
            mInWhichCollection.remove(idtmp);
        } else {
            // originally unchecked
            mInWhichCollection.put(idtmp, titletmp);
        }

        // Example: for collection A, initially checked, the first click removes it and records A
        // as false; a second click puts it back and drops A from mChangeMap, so OK sends nothing
        // for A.
        if (!mChangeMap.containsKey(idtmp)) {
            // have not get clicked
            mChangeMap.put(idtmp, !checked);
        } else {
            // have get clicked, this click is for cancel
            mChangeMap.remove(idtmp);
        }
        // Redraws the rows, whose check marks are read from mInWhichCollection.
        mAdapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.add_to_collection_list, container, false);

        mListView = root.findViewById(R.id.list);
        setMainView(mListView);
        mListView.setOnItemClickListener(this);


        mOKButton = root.findViewById(R.id.ok);
        mCancelButton = root.findViewById(R.id.cancel);
        mOKButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each request passes a null listener, and the saved alert is built right after
                // the loop issues them, not after their outcomes arrive.
                if (!mChangeMap.isEmpty()) {
                    for (Map.Entry<String, Boolean> entry : mChangeMap.entrySet()) {
                        if (entry.getValue()) {
                            // add to collection
                            ConnectionManager.addToCollection(entry.getKey(), mVideoType, mId, null);
                        } else {
                            // remove from collection
                            ConnectionManager.removeFromCollection(entry.getKey(), mVideoType, mId, null);
                        }
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getBasicActivity());
                builder.setMessage(getString(R.string.alert_saved));
                builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the callback, which runs only if mCallBacks is set.
                        dismiss();
                        if (mCallBacks != null)
                            mCallBacks.onVideoCollectionEdited();
                    }
                });
                builder.show();
            }
        });
        // Cancel dismisses without sending anything, so pending changes are dropped.
        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AddToCollectionFragment.this.dismiss();

            }
        });

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
    }

    private void setupToolbar() {
        setToolbarTitle(R.string.playlist_title);
        getToolbar().inflateMenu(R.menu.menu_add);
        getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The add item opens the sharing-capable create dialog when the server supports
                // sharing, otherwise the plain name dialog.
                if (item.getItemId() == R.id.menu_add) {
                    if (ConnectionManager.isSupportSharing()) {
                        ShareCollectionFragment.newCreateShareInstance()
                                .show(getFragmentManager(), null);
                    } else {
                        showCreateDialog();
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs here; until it finishes mCollections and mAdapter stay null.
        refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The refresh receiver is registered only between onStart and onStop, so broadcasts sent
        // while stopped do not trigger a reload.
        mBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter("com.zalvono.dsvideo.main.collection.REFRESH"));
    }

    @Override
    public void onStop() {
        mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    private void refresh() {
        showLoadingView();

        ConnectionManager.getCollectionList(0, -1, new ConnectionManager.CollectionListListener() {
            @Override
            public void onGetCollectionList(CollectionListVo collectionListVo) {
                // Built-in and smart collections are dropped before display, so only the rest can
                // be toggled. The adapter is replaced on each load, while check marks survive
                // because they come from mInWhichCollection.
                mCollections = collectionListVo.getData();
                mCollections.removeBuildInCollection();
                mCollections.removeSmartCollection();

                mAdapter = new CollectionListAdapter(getBasicActivity(), mCollections);
                mListView.setAdapter(mAdapter);
                showMainView();
            }

            @Override
            public void onGetError(int errorCode) {
                // On errors the loading view is replaced by the list as it stands, which has no
                // adapter after a failed first load.
                showMainView();
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                showMainView();
            }
        });
    }

    private void showCreateDialog() {
        Common.getInputDialog(getBasicActivity(), R.string.name, new Common.OnInputConfirmListener() {

            @Override
            public void onInputConfirm(final EditText input) {
                final String title = input.getText().toString();
                // A name is rejected if it is blank after trimming or longer than 255 characters;
                // the untrimmed text is what gets sent, so " a " is accepted with its spaces.
                if (TextUtils.isEmpty(title.trim())) {
                    Toast.makeText(getBasicActivity(), getString(R.string.error_playlist_name_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                
                if (title.length() > 255) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.error_playlist_name_too_long), Toast.LENGTH_SHORT).show();
                    return;
                }

                ConnectionManager.createCollection(title, new ConnectionManager.CollectionCreateListener() {

                    @Override
                    public void onCollectionCreate(String newId) {
                        // Before the first load, the whole list is fetched; otherwise the new
                        // collection is appended locally. It starts unchecked, because its id is
                        // not added to mInWhichCollection.
                        if (mCollections == null || mAdapter == null) {
                            refresh();
                        } else {
                            CollectionListVo.Collection c = new CollectionListVo.Collection(newId, title);
                            mCollections.addCollection(c);
                            mAdapter.notifyDataSetChanged();
                        }
                        Toast.makeText(getBasicActivity(), getString(R.string.collection_created), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onGetError(int error_code) {
                        // 10: the account can no longer be found
                        if (error_code == ErrorCode.ERROR_SSL)
                            Utils.displayErrorThenLogout(getBasicActivity(), error_code);
                        else
                            CollectionError.displayError(getBasicActivity(), error_code);
                    }

                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {
                        //do nothing
                    }

                });
            }
        }).show();
    }

    /**
     * Rows draw the outer dialog's collections, and each row's check state comes from the outer
     * mInWhichCollection.
     */
    public class CollectionListAdapter extends BaseAdapter {
        private final Context mContext;
        private final CollectionListVo.Collections mCollections;

        public CollectionListAdapter(Context context, CollectionListVo.Collections Collectionsbject) {
            mContext = context;
            mCollections = Collectionsbject;
        }

        @Override
        public int getCount() {
            return (mCollections != null) ? mCollections.getCollections().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (mCollections != null) ? mCollections.getCollections().get(position) : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.checked_text_view_list_item, parent, false);
            }

            // The check state is re-read on every getView, so notifyDataSetChanged is enough to
            // refresh the marks.
            CheckedTextView view = convertView.findViewById(androidx.media.R.id.title);
            if (mCollections != null) {
                view.setText(mCollections.getCollections().get(i).getDisplayTitle());
                view.setChecked(mInWhichCollection.containsKey(mCollections.getCollections().get(i).getId()));
            }
            return convertView;
        }
    }
}
