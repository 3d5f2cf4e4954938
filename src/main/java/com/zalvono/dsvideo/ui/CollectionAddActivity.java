/*
 * Lets the user tick which collections a video belongs to. The activity adds CollectionsFragment
 * as its root guided step, and the fragment reads the video id, video type and the ids of the
 * collections already holding the video from the launching intent. Once the activity exists, the
 * fragment loads the collections on a background task, removes shared and smart collections, and
 * shows one checkbox per remaining collection. Each click sends an add or delete request for that
 * collection and marks the activity result with refresh=true.
 */
package com.zalvono.dsvideo.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import androidx.fragment.app.FragmentActivity;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.Utils;
import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.model.vo.Collection;
import com.zalvono.dsvideo.model.vo.CollectionListVo;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.sylib.net.NetworkTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CollectionAddActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added only on first creation; after a restore the fragment manager brings the step back,
        // so adding it again would duplicate it.
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, new CollectionsFragment(), android.R.id.content);
        }
    }

    public static class CollectionsFragment extends GuidedStepSupportFragment {

        private WebApiConnectionManager mCM;

        private List<Collection> mCollections;

        private String mVideoId;
        private String mVideoType;
        private ArrayList<String> mInitCollections;

        private NetworkTask<Void, Void, CollectionListVo> mGetCollectionsTask;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            mCM = WebApiConnectionManager.getInstance();

            // Extras "video_id", "video_type" and "collection_ids" are read before super.onCreate,
            // so the fields are set before any base-class setup runs.
            Intent intent = getActivity().getIntent();
            mVideoId = intent.getStringExtra("video_id");
            mVideoType = intent.getStringExtra("video_type");
            mInitCollections = intent.getStringArrayListExtra("collection_ids");

            super.onCreate(savedInstanceState);
        }

        @Override
        public GuidedActionsStylist onCreateActionsStylist() {

            // Replaces only the row layout; everything else keeps the default stylist behavior.
            return new GuidedActionsStylist() {
                @Override
                public int onProvideItemLayoutId() {
                    return R.layout.guidedactions_item;
                }
            };
        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.playlist_title);
            String breadcrumb = "";
            String description = "";
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_playlist);
            // The breadcrumb and description are empty, so only the title and the default playlist
            // icon show.
            return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Loading waits until the activity exists, because the completion and error callbacks
            // call getActivity().
            getCollectionList();
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // Clicks that arrive before the list has loaded are ignored. An action's id is its
            // index in mCollections, as set in createActions, and isChecked gives the state after
            // the toggle: checked adds the video, unchecked removes it. The result is set whatever
            // the request's outcome.
            if (mCollections == null) {
                return;
            }
            Collection collection = mCollections.get((int)action.getId());
            if (action.isChecked()) {
                addVideo(collection);
            } else {
                deleteVideo(collection);
            }
            setResult();
        }

        private void setResult() {
            // Set on every click; the caller only learns that something may have changed, not
            // what.
            Intent intent = new Intent();
            intent.putExtra("refresh", true);
            getActivity().setResult(RESULT_OK, intent);
        }

        private void createActions() {
            List<GuidedAction> actions = new ArrayList<>();
            // A collection is checked when its id appears in the initial id list. Example: with
            // collections a, b, c and initial ids {"b"}, only b's box is checked, and the three
            // actions get ids 0, 1 and 2.
            for (int i = 0; i < mCollections.size(); i++) {
                Collection collection = mCollections.get(i);
                boolean checked = false;
                for (String id : mInitCollections) {
                    if (id.equals(collection.getId())) {
                        checked = true;
                        break;
                    }
                }

                actions.add((new GuidedAction.Builder(getActivity()))
                        .id(i)
                        .title(collection.getDisplayTitle())
                        .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                        .checked(checked)
                        .build());
            }
            setActions(actions);
        }

        private void getCollectionList() {
            // Aborts any request still running, so only the newest response rebuilds the actions.
            if (mGetCollectionsTask != null) {
                mGetCollectionsTask.abort();
            }

            mGetCollectionsTask = new NetworkTask<Void, Void, CollectionListVo>() {
                @Override
                protected CollectionListVo doNetworkAction() throws IOException {
                    return mCM.getCollections(false, 0, -1);
                }
            };
            mGetCollectionsTask.setOnCompleteListener(
                    new NetworkTask.OnCompleteListener<CollectionListVo>() {
                @Override
                public void onComplete(CollectionListVo response) {
                    // Ignores a response that arrives after the fragment has detached.
                    if (!isAdded())  {
                        return;
                    }
                    // Shared lists and smart collections are removed before mCollections is set,
                    // so action indexes line up with the filtered list.
                    response.removeShareList();
                    response.removeSmartCollection();
                    mCollections = response.getCollections();
                    createActions();
                }
            });
            mGetCollectionsTask.setOnGenericExceptionListener(
                    new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception exception) {
                    // 105: session expired, go back to the welcome page
                    if ((exception instanceof WebApiException)
                            && ((WebApiException) exception).getError() == 105) {
                        if (isAdded()) {
                            Utils.showWelcomePage(getActivity());
                        }
                    } else if (isAdded()) {
                        Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });
            // Runs on the thread-pool executor rather than the default serial executor, so it does
            // not queue behind other tasks.
            mGetCollectionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private void addVideo(final Collection collection) {
            // No completion or error listener is set, so the checkbox keeps its new state whatever
            // the server replies.
            new NetworkTask<Void, Void, Void>() {
                @Override
                protected Void doNetworkAction() throws IOException {
                    mCM.collectionAddVideo(collection, mVideoId, mVideoType);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private void deleteVideo(final Collection collection) {
            new NetworkTask<Void, Void, Void>() {
                @Override
                protected Void doNetworkAction() throws IOException {
                    mCM.collectionDeleteVideo(collection, mVideoId, mVideoType);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
