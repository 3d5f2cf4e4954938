/*
 * Shows a dialog where the user checks or unchecks the collections one video belongs to, then
 * saves the changes to the server. The arguments give the video id and type and the collections it
 * is already in, as parallel id and name arrays. refresh loads every collection from
 * ConnectionManager, drops built-in and smart ones, and shows them in a checked list. Each click
 * updates the current membership and a map of net pending changes. OK sends one add or remove
 * request per change, and the confirmation's button dismisses the dialog and calls the callback.
 * While started, a local REFRESH broadcast reloads the list, and the toolbar's add item creates a
 * new collection.
 */
package com.zalvono.dsvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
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

import com.zalvono.dsvideo.collection.CollectionError;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.CollectionListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.util.HashMap;
import java.util.Map;

public class AddToCollectionFragment extends BasicDialogFragment implements AdapterView.OnItemClickListener {

    ListView mListView;
    Button mOKButton;
    Button mCancelButton;

    CollectionListAdapter mAdapter;
    /**
     * Null until the first successful refresh; onItemClick and the adapter both index into this
     * list by position.
     */
    CollectionListVo.Collections mCollections;

    /**
     * Maps collection id to title for every collection currently checked. It is seeded from the
     * arguments, updated on each click and read by getView to set the check marks, and it survives
     * a refresh.
     */
    Map<String, String> mInWhichCollection = new HashMap<>();
    /**
     * Net changes not yet sent: true means add the video to that collection and false means remove
     * it. A collection toggled twice drops out of the map, so nothing is sent for it.
     */
    Map<String, Boolean> mChangeMap = new HashMap<>();
    String mId;
    String mVideoType;

    private LocalBroadcastManager mBroadcastManager;
    private CallBacks mCallBacks;

    public interface CallBacks {
        void onVideoCollectionEdited();
    }

    /**
     * The callback is kept only in a field, not in the arguments bundle, so a fragment the system
     * rebuilds from its arguments has none; the OK path checks it for null.
     */
    public static DialogFragment newInstance(Bundle bundle, CallBacks callBacks) {
        AddToCollectionFragment fragment = new AddToCollectionFragment();
        fragment.setArguments(bundle);
        fragment.mCallBacks = callBacks;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBroadcastManager = LocalBroadcastManager.getInstance(getBasicActivity());
        initCollectionData();
    }

    /**
     * Arguments must be set, since the bundle is read without a null check. Every key is optional,
     * and names must be at least as long as ids because it is read at the same index. Null ids are
     * skipped.
     */
    private void initCollectionData() {
        Bundle bundle = getArguments();
        String[] ids = null, names = null;
        if (bundle.containsKey("ids")) {
            ids = bundle.getStringArray("ids");
        }
        if (bundle.containsKey("names")) {
            names = bundle.getStringArray("names");
        }
        if (bundle.containsKey("id")) {
            mId = bundle.getString("id");
        }
        if (bundle.containsKey("type")) {
            mVideoType = bundle.getString("type");
        }
        if (ids != null && names != null) {
            for (int index = 0; index < ids.length; index++) {
                if (ids[index] != null) {
                    mInWhichCollection.put(ids[index], names[index]);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position matches the adapter, because the adapter shows this same mCollections list.
        String collectionId = mCollections.getCollections().get(position).getId();
        String title = mCollections.getCollections().get(position).getTitle();
        boolean isInCollection = mInWhichCollection.containsKey(collectionId);
        if (isInCollection) {
            mInWhichCollection.remove(collectionId);
        } else {
            mInWhichCollection.put(collectionId, title);
        }
        // Example: the video starts outside collection "7". The first click adds "7" to the
        // membership and records 7=true. A second click removes it from the membership and, since
        // 7 is already in mChangeMap, deletes that entry, so OK sends nothing for "7".
        if (!mChangeMap.containsKey(collectionId)) {
            mChangeMap.put(collectionId, !isInCollection);
        } else {
            mChangeMap.remove(collectionId);
        }
        // Redraws the rows so getView re-reads the check state from mInWhichCollection.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_to_collection_list, container, false);
        mListView = (ListView) rootView.findViewById(R.id.list);
        setMainView(mListView);
        mListView.setOnItemClickListener(this);

        mOKButton = (Button) rootView.findViewById(R.id.ok);
        mCancelButton = (Button) rootView.findViewById(R.id.cancel);

        mOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each request is sent with a null listener and not awaited, so the "saved"
                // message appears right after sending, whatever the server answers.
                if (!mChangeMap.isEmpty()) {
                    for (Map.Entry<String, Boolean> entry : mChangeMap.entrySet()) {
                        if (entry.getValue()) {
                            //add to collection
                            ConnectionManager.addToCollection(entry.getKey(), mVideoType, mId, null);
                        } else {
                            //remove from collection
                            ConnectionManager.removeFromCollection(entry.getKey(), mVideoType, mId, null);
                        }
                    }
                }
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getBasicActivity());
                builder.setMessage(getString(R.string.alert_saved));
                builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes and the callback fires only when the user presses OK
                        // on the confirmation, not when the requests complete.
                        dismiss();
                        if (mCallBacks != null) {
                            mCallBacks.onVideoCollectionEdited();
                        }
                    }
                });
                builder.show();
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
    }

    private void setupToolbar() {
        setToolbarTitle(R.string.playlist_title);
        getToolbar().inflateMenu(R.menu.menu_add);
        getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_add) {
                    // When the server supports sharing, ShareCollectionFragment handles creation;
                    // otherwise a plain name dialog is shown.
                    if (ConnectionManager.isSupportSharing()) {
                        ShareCollectionFragment.newCreateShareInstance().show(getFragmentManager(), null);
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
        // The first load runs here, after onCreateView, because the success callback sets the
        // adapter on mListView.
        refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only between onStart and onStop, so a REFRESH broadcast sent
        // while the dialog is stopped does not reload the list.
        mBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter("com.zalvono.dsvideo.collection.REFRESH"));
    }

    @Override
    public void onStop() {
        mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /**
     * Shows the loading view and fetches the collection list. On success it replaces mCollections
     * and builds a new adapter, while the check state and pending changes stay as they were. On an
     * error or a certificate error it only returns to the main view, which keeps the previous list
     * if there was one.
     */
    private void refresh() {
        showLoadingView();
        ConnectionManager.getCollectionList(0, -1, new ConnectionManager.CollectionListListener() {
            @Override
            public void onGetCollectionList(CollectionListVo vo) {
                mCollections = vo.getData();
                mCollections.removeBuildInCollection();
                mCollections.removeSmartCollection();
                mAdapter = new CollectionListAdapter(getBasicActivity(), mCollections);
                mListView.setAdapter(mAdapter);
                showMainView();
            }

            @Override
            public void onGetError(int code) {
                showMainView();
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException ce) {
                showMainView();
            }
        });
    }

    private void showCreateDialog() {
        Common.getInputDialog(getBasicActivity(), R.string.name,
                new Common.OnInputConfirmListener() {
                    @Override
                    public void onInputConfirm(EditText editText) {
                        final String title = editText.getText().toString();
                        // Only a title that is blank once trimmed is rejected; the untrimmed text
                        // is what gets sent to createCollection.
                        if (TextUtils.isEmpty(title.trim())) {
                            Toast.makeText(getBasicActivity(), getString(R.string.error_playlist_name_empty), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A title of 256 characters or more is rejected with a toast, and no
                        // request is made.
                        if (title.length() > 255) {
                            Toast.makeText(getActivity(),
                                    getActivity().getString(
                                            R.string.error_playlist_name_too_long),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ConnectionManager.createCollection(title, new ConnectionManager.CollectionCreateListener() {
                            @Override
                            public void onCollectionCreate(String id) {
                                // The new collection is appended locally when the list is loaded,
                                // otherwise the list is refetched. It starts unchecked.
                                if (mCollections == null || mAdapter == null) {
                                    refresh();
                                } else {
                                    CollectionListVo.Collection collection = new CollectionListVo.Collection(id, title);
                                    mCollections.addCollection(collection);
                                    mAdapter.notifyDataSetChanged();
                                }
                                Toast.makeText(getBasicActivity(), getString(R.string.collection_created), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onGetError(int code) {
                                // An SSL error code shows the error and logs the user out; any
                                // other code is shown through CollectionError.
                                if (code == ErrorCode.ERROR_SSL) {
                                    Utils.displayErrorThenLogout(getBasicActivity(), code);
                                } else {
                                    CollectionError.displayError(getBasicActivity(), code);
                                }
                            }

                            @Override
                            public void onCertFingerprintError(CertificateFingerprintException ce) {

                            }
                        });
                    }
                }).show();
    }

    /**
     * Draws one checked row per collection. The check state comes from the enclosing fragment's
     * mInWhichCollection. The adapter holds the same Collections object as the fragment, so a
     * collection added there shows up after notifyDataSetChanged.
     */
    public class CollectionListAdapter extends BaseAdapter {
        private Context mContext;
        private CollectionListVo.Collections mCollections;

        public CollectionListAdapter(Context context, CollectionListVo.Collections collections) {
            mContext = context;
            mCollections = collections;
        }

        @Override
        public int getCount() {
            if (mCollections != null) {
                return mCollections.getCollections().size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (mCollections != null) {
                return mCollections.getCollections().get(position);
            }
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the ListView supplies one and inflates a new row only
            // when it is null.
            View itemRoot = convertView;
            if (itemRoot == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemRoot = inflater.inflate(R.layout.checked_text_view_list_item, parent, false);
            }
            CheckedTextView textView = (CheckedTextView) itemRoot.findViewById(R.id.title);
            if (mCollections != null) {
                textView.setText(mCollections.getCollections().get(position).getDisplayTitle());
                textView.setChecked(mInWhichCollection.containsKey(mCollections.getCollections().get(position).getId()));
            }
            return itemRoot;
        }
    }
}
