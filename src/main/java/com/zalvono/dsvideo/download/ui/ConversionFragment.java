/*
 * Shows the offline conversion tasks stored under the content provider's conversion URI in a grid
 * RecyclerView. A CursorLoader is started in onResume and destroyed in onPause, so the list only
 * refreshes while the fragment is visible. Each non-empty load rebuilds the item list, which the
 * adapter reads back through getConversionItemList, and switches between the list and the empty
 * view. While visible, the fragment makes sure the monitor service is running and asks it for
 * short polling, then turns that off again on pause. The two menu actions restart or stop all
 * conversion tasks through ConnectionManager, with a progress dialog shown until a listener
 * callback fires.
 */
package com.zalvono.dsvideo.download.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.download.DownloadContentProvider;
import com.zalvono.dsvideo.download.OfflineConversionMonitorService;
import com.zalvono.dsvideo.download.item.ConversionItem;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.offline.OfflineConversionErrorVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.util.ArrayList;
import java.util.List;

public class ConversionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ConversionAdapter.ConversionProvider {
    /**
     * Read in onCreate and handed to the adapter; a missing key means false.
     */
    public static final String KEY_IS_LOGIN = "is_login";

    /**
     * onCreate reads these arguments by the same literal strings, so each key and its string must
     * stay equal.
     */
    public static final String KEY_PROJECTION = "projection";
    public static final String KEY_SELECTION = "selection";
    public static final String KEY_SELECTION_ARGS = "selectionArgs";
    public static final String KEY_SORT_ORDER = "sortOrder";

    public static final String TAG = "ConversionFragment";

    /**
     * Only one loader exists per fragment; onCreateLoader returns null for any other id.
     */
    private static final int LOADER_ID = 1;
    /**
     * Built in onAttach, so it exists before any menu click or onDestroy uses it; both menu
     * actions share it.
     */
    private ProgressDialog mDialog;
    private Activity mActivity;
    private ConversionAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private View mEmptyView;

    /**
     * Null until the first non-empty load, then replaced by a fresh list on each non-empty load;
     * an empty load leaves the previous list in place.
     */
    private ArrayList<ConversionItem> mConversionItems;
    private boolean isLogin;

    /**
     * When left null, the query returns every column and every row in the provider's default
     * order.
     */
    private String[] projection = null;
    private String selection = null;
    private String[] selectionArgs = null;
    private String sortOrder = null;

    public static ConversionFragment newInstance() {
        return new ConversionFragment();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Without this, onCreateOptionsMenu would never be called and the restart and stop actions
        // could not be reached.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            projection = args.getStringArray("projection");
            selection = args.getString("selection");
            selectionArgs = args.getStringArray("selectionArgs");
            sortOrder = args.getString("sortOrder");
            isLogin = args.getBoolean(KEY_IS_LOGIN, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.download_list, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mEmptyView = view.findViewById(R.id.empty_view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is cached here because the dialog, the service start and the task id
        // lookup all need it later.
        mActivity = getActivity();

        mDialog = new ProgressDialog(mActivity);
        // Back can cancel the dialog but a touch outside cannot, and the cancel listener then
        // dismisses it.
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setIndeterminate(true);
        mDialog.setMessage(getString(R.string.loading));
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }

    private void showProgressDialogIfNeed() {
        // Skipping an already showing dialog keeps repeated taps from stacking shows, and skipping
        // a finishing activity avoids showing a dialog on a window that is going away.
        if (!mDialog.isShowing() && !mActivity.isFinishing()) {
            mDialog.show();
        }
    }

    private void dismissProgressDialog() {
        mDialog.dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because onPause destroys the loader, this creates it anew through onCreateLoader on
        // every resume, which runs a fresh query.
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
        // The service is started only when it is not already running, so repeated resumes do not
        // start it again.
        if (!Utils.isMyServiceRunning(OfflineConversionMonitorService.class, mActivity)) {
            Intent intent = new Intent(mActivity, OfflineConversionMonitorService.class);
            mActivity.startService(intent);
        }
        // Right after startService the instance can still be null, so short polling is requested
        // only when the service object already exists.
        if(OfflineConversionMonitorService.getInstance() != null){
            OfflineConversionMonitorService.getInstance().setPollingIntervalShort(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroying the loader stops cursor updates while paused; onResume recreates it.
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID);
        if(OfflineConversionMonitorService.getInstance() != null){
            OfflineConversionMonitorService.getInstance().setPollingIntervalShort(false);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int groupId, Bundle args) {
        switch (groupId) {
            case LOADER_ID:
                return new CursorLoader(getActivity(), DownloadContentProvider.FILES_CONVERSION_URI, projection, selection, selectionArgs, sortOrder);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Context context = getContext();
        // A load can finish after the fragment has detached, and then nothing here is touched.
        if (context == null) {
            return;
        }
        // The adapter, layout manager and divider are set up on the first load only.
        if (mAdapter == null) {
            mAdapter = new ConversionAdapter(context, this, isLogin);
            mRecyclerView.setAdapter(mAdapter);

            // The column count comes from resources, so a value of 2 lays the tasks out two per
            // row.
            int counts = getResources().getInteger(R.integer.download_list_row_count);
            mRecyclerView.setLayoutManager(new GridLayoutManager(context, counts));

            // add divider on non-large screens
            final boolean isLargeScreen = getResources().getBoolean(R.bool.large_screen);
            if (!isLargeScreen) {
                RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
                mRecyclerView.addItemDecoration(itemDecoration);
            }
        }

        // moveToFirst is false for a null or empty cursor, and then the empty view is shown
        // instead of the list.
        if (cursor != null && cursor.moveToFirst()) {
            mConversionItems = new ArrayList<>();
            do {
                // Each row becomes one item, and its cursor position is passed along with it.
                ConversionItem item = ConversionItem.fromCursor(cursor, cursor.getPosition());
                mConversionItems.add(item);
            } while (cursor.moveToNext());
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
        // This runs in both branches, so the adapter always reads getConversionItemList again.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter is still null if the loader is reset before any load has finished.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu, and so both handlers below, exists only when offline conversion is supported.
        if (Utils.isSupportOfflineConversion()) {
            inflater.inflate(R.menu.conversion_fragment, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_conversion_restartAll: {
                // Every known conversion task id is sent at once, so the action covers all tasks.
                String[] conversionId = Common.getConversionTaskIds(mActivity);
                showProgressDialogIfNeed();
                // Each of the three callbacks dismisses the dialog, so it closes after success, a
                // certificate fingerprint error or any other error code.
                ConnectionManager.restartOfflineConvert(conversionId, new ConnectionManager.OnOfflineConversionChangeListener() {
                    @Override
                    public void onOfflineConversionChange(OfflineConversionErrorVo data) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onGetError(int errorCode) {
                        dismissProgressDialog();
                    }
                });
                break;
            }
            case R.id.menu_conversion_stopAll: {
                String[] conversionId = Common.getConversionTaskIds(mActivity);
                showProgressDialogIfNeed();
                ConnectionManager.stopOfflineConvert(conversionId, new ConnectionManager.OnOfflineConversionChangeListener() {
                    @Override
                    public void onOfflineConversionChange(OfflineConversionErrorVo data) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onGetError(int errorCode) {
                        dismissProgressDialog();
                    }
                });
                break;
            }
        }

        // The result of super is returned even for the two items handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public List<ConversionItem> getConversionItemList() {
        return mConversionItems;
    }
}
