/*
 * Lets the user pick which collections hold one video, then applies only the difference. onCreate
 * reads the video id, the video type and the video's current collections from the intent. It then
 * loads the full collection list under a blocking progress dialog and binds that list to
 * CollectionListAdapter. Each checkbox toggle updates mInWhichCollection, the live membership set,
 * and mChangeMap, the pending edits, so only net changes are sent. A dialog can create a new
 * collection, which is appended to the shown list. OK fires one add or remove request per pending
 * edit without waiting for replies, sets the result and closes after an acknowledgement dialog.
 */
package com.zalvono.dsvideo;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvono.dsvideo.main.collection.CollectionError;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.net.ConnectionManager.CollectionAddVideoListener;
import com.zalvono.dsvideo.net.ConnectionManager.CollectionCreateListener;
import com.zalvono.dsvideo.net.ConnectionManager.CollectionListListener;
import com.zalvono.dsvideo.net.ConnectionManager.CollectionRemoveVideoListener;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.dsvideo.vos.video.CollectionListVo;
import com.zalvono.dsvideo.vos.video.CollectionListVo.Collection;
import com.zalvono.dsvideo.vos.video.CollectionListVo.Collections;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.util.HashMap;
import java.util.Map;

public class AddToCollectionActivity extends AppCompatActivity {

    ImageView mAddCollection;
    ListView mListView;
    CollectionListAdapter mAdapter;
    /**
     * Collection list from the server with built-in collections removed. It is null until the list
     * request succeeds, and the adapter shares it, so collections appended here show up in the
     * list.
     */
    Collections mCollections;

    /**
     * Collection id to title for every collection the video is currently in, as shown by the
     * checkboxes. It is seeded from the intent and kept in step by each checkbox toggle, and
     * whether it is empty decides the all_unchecked result.
     */
    Map<String, String> mInWhichCollection = new HashMap<String, String>();
    Button mOKButton;
    Button mCancelButton;
    /**
     * An entry exists only while a collection's checked state differs from its state when the
     * screen opened; toggling it back removes the entry.
     */
    Map<String, Boolean> mChangeMap = new HashMap<String, Boolean>(); // Change: true=add video; false=remove video
    ProgressDialog mDialog;

    /**
     * Id and type of the video being edited; both are read from the intent and passed with every
     * add or remove request.
     */
    String mId;
    String mVideoType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate because it must be in place before any view is
        // created; large screens keep whatever theme the activity already has.
        boolean bIsLargeScreen = getResources().getBoolean(R.bool.large_screen);

        if(bIsLargeScreen == false) {
            setTheme(R.style.Theme_DSvideo);
        }

        super.onCreate(savedInstanceState);

        // Large screens drop the window title, which must be requested before setContentView;
        // other screens hide the action bar of the theme set above.
        if(bIsLargeScreen == true) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            getSupportActionBar().hide();
        }
        
        mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setIndeterminate(true);
        mDialog.setMessage(getString(R.string.loading));
        
        setContentView(R.layout.add_to_collection_list);

        mListView = (ListView)findViewById(R.id.list);
        mAddCollection = (ImageView)findViewById(R.id.add_collection);
        mOKButton = (Button)findViewById(R.id.ok);
        mCancelButton = (Button)findViewById(R.id.cancel);

        String[] ids = null;
        String[] titles = null;

        Intent intent = getIntent();
        if (intent.hasExtra("ids")) {
            ids = intent.getStringArrayExtra("ids");
        }
        if (intent.hasExtra("names")) {
            titles = intent.getStringArrayExtra("names");
        }
        if (intent.hasExtra("id")) {
            mId = intent.getStringExtra("id");
        }
        if (intent.hasExtra("type")) {
            mVideoType = intent.getStringExtra("type");
        }

        // Each id is paired with the title at the same index, so the names array is read in step
        // with ids; null ids are skipped and never count as membership.
        if (ids != null) {
            for (int i=0; i<ids.length;i++) {
                if (ids[i] != null) {
                    mInWhichCollection.put(ids[i], titles[i]);
                }
            }
        }

        // The progress dialog cannot be cancelled, so every callback must dismiss it. On error the
        // list stays empty.
        mDialog.show();
        ConnectionManager.getCollectionList(0, -1, new CollectionListListener() {
            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                mDialog.dismiss();
            }

            @Override
            public void onGetCollectionList(CollectionListVo result) {
                // The list is stored before the adapter is built, so the create-collection
                // callback appends to the same object the adapter reads; built-in collections are
                // stripped first and so are never offered as targets.
                mCollections = result.getData();
                mCollections.removeBuildInCollection();
                mAdapter = new CollectionListAdapter(AddToCollectionActivity.this, mCollections);
                mListView.setAdapter(mAdapter);
                mDialog.dismiss();
            }

            @Override
            public void onGetError(int errCode) {
                mDialog.dismiss();
            }
        });
        mAddCollection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds a text-input dialog for naming a new collection, using the OK and cancel
                // buttons of the inflated layout rather than the builder's own buttons.
                final Builder builder = new AlertDialog.Builder(AddToCollectionActivity.this);
                final AlertDialog dialog = builder.create();

                View dialogView = getLayoutInflater().inflate(R.layout.input_dialog, null);
                TextView title = (TextView)dialogView.findViewById(R.id.title);
                title.setText(R.string.collection_name_ask);
                final EditText editText = (EditText)dialogView.findViewById(R.id.input);
                Button okBtn = (Button)dialogView.findViewById(R.id.ok);
                Button cancelBtn = (Button)dialogView.findViewById(R.id.cancel);
                dialog.setView(dialogView, 0, 0, 0, 0);

                okBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String title = editText.getText().toString();
                        // An empty name only shows a toast and leaves the dialog open, so the user
                        // can type again.
                        if (TextUtils.isEmpty(title)) {
                            // No collection name
                            Toast.makeText(AddToCollectionActivity.this,
                                    AddToCollectionActivity.this.getString(R.string.collection_isnotempty),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            CollectionCreateListener listener = new CollectionCreateListener() {
                                @Override
                                public void onCertFingerprintError(CertificateFingerprintException e) {
                                }

                                @Override
                                public void onCollectionCreate(String id) {
                                    // If the list has not loaded yet there is no adapter to
                                    // extend, so the collection is only created on the server;
                                    // otherwise it is appended and shows unchecked, because its id
                                    // is not in the membership set.
                                    if (mAdapter != null) {
                                        Collection collection = new Collection(id, title);
                                        mCollections.addCollection(collection);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    Toast.makeText(AddToCollectionActivity.this,
                                            AddToCollectionActivity.this.getString(R.string.collection_created),
                                            Toast.LENGTH_SHORT).show();
                                    // The cached collection list is cleared so that a later read
                                    // of the list does not return the one without this collection.
                                    CacheManager.getInstance().clearCollectionListCache();
                                }
                                @Override
                                public void onGetError(int errCode) {
                                    // An SSL error goes through the shared error-then-logout path;
                                    // any other code is shown as a collection error.
                                    if (errCode == ErrorCode.ERROR_SSL) {
                                        Utils.displayErrorThenLogout(AddToCollectionActivity.this, errCode);
                                    } else {
                                        CollectionError.displayError(AddToCollectionActivity.this, errCode);
                                    }
                                }
                            };
                            ConnectionManager.createCollection(title, listener);
                            // The dialog closes as soon as the request is sent, without waiting
                            // for its result.
                            dialog.dismiss();
                        }
                    }
                });

                cancelBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        mOKButton.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                // Each pending change becomes its own request for mId and mVideoType; replies and
                // errors are ignored, and the screen does not wait for them before closing.
                if (!mChangeMap.isEmpty()) {
                    for (Map.Entry<String, Boolean> entry : mChangeMap.entrySet()) {
                        // check add or remove
                        if (entry.getValue()) {
                            ConnectionManager.addToCollection(entry.getKey(), mVideoType, mId,
                                    new CollectionAddVideoListener() {
                                        @Override
                                        public void onCertFingerprintError(CertificateFingerprintException e) {
                                        }

                                        @Override
                                        public void onVideoAdd(BaseVo result) {
                                            // Do Nothing
                                        }
                                        
                                        @Override
                                        public void onGetError(int errCode) {
                                            // Do Nothing
                                        }
                                    });
                        } else {
                            ConnectionManager.removeFromCollection(entry.getKey(), mVideoType, mId,
                                    new CollectionRemoveVideoListener() {
                                        @Override
                                        public void onCertFingerprintError(CertificateFingerprintException e) {
                                        }

                                        @Override
                                        public void onVideoRemove() {
                                            // Do Nothing
                                            
                                        }
                                        
                                        @Override
                                        public void onGetError(int errCode) {
                                            // Do Nothing
                                            
                                        }
                                    });
                        }
                    }
                }
                // The result reports whether the video ends up in no collection, judged from the
                // local membership set and not from server replies. For example, a video opened in
                // one collection and unchecked there gives all_unchecked true.
                Intent intent = new Intent();

                if (mInWhichCollection.isEmpty()) {
                    // the video has no collection
                    intent.putExtra("all_unchecked", true);
                } else {
                    intent.putExtra("all_unchecked", false);
                }
                // The result code is RESULT_CANCELED in every case, so the caller learns the
                // outcome only through the all_unchecked extra.
                setResult(RESULT_CANCELED, intent);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(AddToCollectionActivity.this);
                alertDialog.setMessage(AddToCollectionActivity.this.getString(R.string.alert_saved));
                // The activity finishes only when the user dismisses the saved notice.
                alertDialog.setNegativeButton(AddToCollectionActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AddToCollectionActivity.this.finish();
                    }
                });
                alertDialog.show();
            }
        });

        mCancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back discards the pending changes, since nothing in mChangeMap has been sent
                // yet.
                onBackPressed();
            }
        });
    }

    /**
     * Shows one checkbox row per collection and reads and writes the activity's membership and
     * pending-change maps. It keeps its own reference to the list, which setCollectionList can
     * replace.
     */
    public class CollectionListAdapter extends BaseAdapter {

        private Context mContext;
        private CollectionListVo.Collections mCollections;

        public CollectionListAdapter(Context context, Collections collection) {
            mContext = context;
            mCollections = collection;
        }

        @Override
        public int getCount() {
            // The row count comes from getTotal, not from the size of the list, and is zero while
            // no data is set.
            return (null != mCollections) ? mCollections.getTotal() : 0;
        }

        @Override
        public Object getItem(int position) {
            // With no data this returns the boxed integer 0 rather than null.
            return (null != mCollections) ? mCollections.getCollections().get(position) :0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Row views are inflated once and then recycled, so every binding below must reset
                // the checkbox state.
                convertView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.collection_list_chkbox_item, parent, false);
            }

            final TextView titleText = (TextView) convertView.findViewById(R.id.title);
            final CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.chkbox);

            // A listener is built per binding so that it captures this row's position. A toggle
            // updates membership, then either records a pending change or cancels one. For
            // example, checking a collection the video was not in stores id to true; unchecking it
            // again removes that entry, so OK sends nothing for it.
            OnCheckedChangeListener checkboxListener = new OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String id = mCollections.getCollections().get(position).getId();
                    String title = mCollections.getCollections().get(position).getTitle();
                    if (isChecked) {
                        mInWhichCollection.put(id, title);
                    } else {
                        mInWhichCollection.remove(id);
                    }
                    if (!mChangeMap.containsKey(id)) {
                        mChangeMap.put(id, isChecked);
                    } else {
                        mChangeMap.remove(id);
                    }
                }
            };

            if (null != mCollections) {
                checkBox.setOnCheckedChangeListener(null); // this will prevent setChecked to triger onCheckListener
                titleText.setText(mCollections.getCollections().get(position).getTitle());
                // The checked state comes from the membership set, so toggles survive scrolling
                // and row recycling.
                if (mInWhichCollection.containsKey(mCollections.getCollections().get(position).getId())) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                // The listener is attached only after the state is set, so only user taps reach
                // the two maps.
                checkBox.setOnCheckedChangeListener(checkboxListener);
            }
            return convertView;
        }

        /**
         * Swaps in new data and redraws the rows; membership and pending changes are kept as they
         * are.
         */
        public void setCollectionList(CollectionListVo.Collections data) {
            this.mCollections = data;
            notifyDataSetChanged();
        }
    }
}
