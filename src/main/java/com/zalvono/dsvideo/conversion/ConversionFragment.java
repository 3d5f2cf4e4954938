/*
 * Hosts the offline conversion task list and its options menu. Arguments provide the projection,
 * selection, arguments and sort order for a CursorLoader over the conversion table. The loader is
 * started in onResume and destroyed in onPause. onResume also starts the conversion monitor
 * service if it is not running and switches its polling to the short interval; onPause switches it
 * back. The restart-all and stop-all menu actions collect task ids from Common, show a single
 * shared progress dialog and close it from the request callbacks.
 */
package com.zalvono.dsvideo.conversion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.download.DownloadContentProvider;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.offline.OfflineConversionErrorVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

public class ConversionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "ConversionFragment";

    // these variables will be passed to CursorLoader
    public static final String KEY_PROJECTION = "projection";
    public static final String KEY_SELECTION = "selection";
    public static final String KEY_SELECTION_ARGS = "selectionArgs";
    public static final String KEY_SORT_ORDER = "sortOrder";
    /**
     * Unlike the keys above, this flag is read into isLogin and is not passed to the loader.
     */
    public static final String KEY_IS_LOGIN = "is_login";
    /**
     * The same id is used by initLoader, destroyLoader and the switch in onCreateLoader.
     */
    private static final int LOADER_ID = 1;
    /**
     * Left null when there are no arguments, which makes the loader query all columns, with no
     * filter and the provider's default order.
     */
    private String[] projection = null;
    private String selection = null;
    private String[] selectionArgs = null;
    private String sortOrder = null;
    private boolean isLogin;
    private Activity mActivity;
    /**
     * Created once in onAttach and shared by both menu actions and onDestroy.
     */
    private ProgressDialog mDialog;

    public static ConversionFragment newInstance() {
        return new ConversionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Report that this fragment would like to participate in populating the options menu by receiving a call
        // to onCreateOptionsMenu and related methods.
        setHasOptionsMenu(true);

        // newInstance sets no arguments, so in that case all query parts stay null and isLogin
        // stays false.
        Bundle bundle = getArguments();
        if (bundle != null) {
            projection = bundle.getStringArray(KEY_PROJECTION);
            selection = bundle.getString(KEY_SELECTION);
            selectionArgs = bundle.getStringArray(KEY_SELECTION_ARGS);
            sortOrder = bundle.getString(KEY_SORT_ORDER);
            isLogin = bundle.getBoolean(KEY_IS_LOGIN, false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // The dialog is built here because it needs the Activity, and onAttach runs before
        // onCreate, any menu action or onDestroy.
        mDialog = new ProgressDialog(mActivity);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setIndeterminate(true);
        mDialog.setMessage(getString(R.string.loading));
        // Cancelling only hides the dialog; the pending request still runs, and its callback later
        // calls dismiss on a dialog that is no longer showing.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }

    private void showProgressDialogIfNeed() {
        // Skips showing when the dialog is already up, for example after a second menu tap, or
        // when the activity is finishing and can no longer host a window.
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
        // Closes the dialog before teardown so it does not stay attached to the activity's window.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses an existing loader with this id, or creates one through
        // onCreateLoader.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        // The null check below covers the case where no service instance is available yet, such as
        // right after this start request.
        if (!Utils.isMyServiceRunning(OfflineConversionMonitorService.class, mActivity)) {
            Intent intent = new Intent(mActivity, OfflineConversionMonitorService.class);
            mActivity.startService(intent);
        }
        if(OfflineConversionMonitorService.getInstance() != null) {
            OfflineConversionMonitorService.getInstance().setPollingIntervalShort(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Destroying the loader stops queries while the fragment is paused; onResume creates it
        // again.
        getLoaderManager().destroyLoader(LOADER_ID);
        if(OfflineConversionMonitorService.getInstance() != null) {
            OfflineConversionMonitorService.getInstance().setPollingIntervalShort(false);
        }
    }

    public boolean isLogin() {
        return isLogin;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID:
                return new CursorLoader(getActivity(), DownloadContentProvider.FILES_CONVERSION_URI,
                        projection, selection, selectionArgs, sortOrder);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The restart-all and stop-all items exist only when offline conversion is supported, so
        // the handlers below run only in that case.
        if (Utils.isSupportOfflineConversion()) {
            inflater.inflate(R.menu.conversion_fragment, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.menu_conversion_restartAll: {
                // Ids come from Common.getConversionTaskIds, not from the loader's cursor. The
                // dialog is shown before the request goes out, and any of the three callbacks
                // closes it.
                String[] restartTaskIds = Common.getConversionTaskIds(mActivity);
                showProgressDialogIfNeed();

                ConnectionManager.OnOfflineConversionChangeListener listener = new ConnectionManager.OnOfflineConversionChangeListener() {
                    @Override
                    public void onOfflineConversionChange(OfflineConversionErrorVo offlineDownloadErrorVo) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onGetError(int code) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {
                        dismissProgressDialog();
                    }
                };
                ConnectionManager.restartOfflineConvert(restartTaskIds, listener);

                break;
            }
            case R.id.menu_conversion_stopAll: {
                // Same flow as restart-all, but it sends a stop request for every collected id.
                String[] stopTaskIds = Common.getConversionTaskIds(mActivity);
                showProgressDialogIfNeed();

                ConnectionManager.OnOfflineConversionChangeListener listener = new ConnectionManager.OnOfflineConversionChangeListener() {
                    @Override
                    public void onOfflineConversionChange(OfflineConversionErrorVo offlineDownloadErrorVo) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onGetError(int code) {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {
                        dismissProgressDialog();
                    }
                };
                ConnectionManager.stopOfflineConvert(stopTaskIds, listener);
                break;
            }

            default:
                break;
        }
        // Both handled and unhandled items return the superclass result.
        return super.onOptionsItemSelected(item);
    }
}
