/*
 * Base cursor adapter for offline conversion tasks; subclasses supply newView and bindView. For a
 * given row it builds a popup menu whose items depend on the task's state. It sends the chosen
 * stop, restart or delete request for that task's id through ConnectionManager and shows an
 * indeterminate progress dialog until a callback arrives. getStatusMessageResId maps numeric
 * status codes to user-facing string resources for subclasses.
 */
package com.zalvono.dsvideo.conversion;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.download.DownloadContentProvider;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.offline.OfflineConversionErrorVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

public abstract class ConversionCursorAdapter extends CursorAdapter {
    /**
     * These constants serve both as menu item ids and as the cases matched in the click switch, so
     * they must stay distinct.
     */
    private static final int OPTION_STOP = 0;
    private static final int OPTION_RESTART = 1;
    private static final int OPTION_DELETE = 2;
    /**
     * When false, the restart item is left out of the menu for stopped tasks.
     */
    private boolean mIsLogin;

    public ConversionCursorAdapter(Context context, Cursor c, int flags, boolean isLogin) {
        super(context, c, flags);
        mIsLogin = isLogin;
    }

    /**
     * Rows keep the cursor they were bound with, which may be null or already closed after the
     * adapter's cursor was swapped, so the adapter's current cursor is used instead.
     * moveToPosition is needed because the shared cursor has usually moved on to other rows during
     * binding; for example, a tap on row 3 re-seats it at row 3 before the columns are read.
     */
    protected PopupMenu getPopupMenu(Cursor cursor, int position, View anchor) {
        final Cursor c = (cursor == null || cursor.isClosed()) ? getCursor() : cursor;
        c.moveToPosition(position);
        return getPopupMenuForConvert(c, position, anchor);
    }

    /**
     * The cursor must already be on the tapped row. A null state value fails at the first
     * equalsIgnoreCase.
     */
    protected PopupMenu getPopupMenuForConvert(final Cursor cursor, int position, View anchor) {
        final String state = cursor.getString(cursor.getColumnIndex("convert_task_state"));
        final String id = cursor.getString(cursor.getColumnIndex("convert_task_id"));

        PopupMenu popupMenu = new PopupMenu(mContext, anchor);
        Menu menu = popupMenu.getMenu();

        // wait and process offer stop and delete; stop offers restart (only when logged in) and
        // delete; done and error offer only delete; any other state yields an empty menu.
        if (state.equalsIgnoreCase("wait") || state.equalsIgnoreCase("process")) {
            menu.add(Menu.NONE, OPTION_STOP, Menu.NONE, R.string.offline_conversion_menu_stop);
            menu.add(Menu.NONE, OPTION_DELETE, Menu.NONE, R.string.delete);
        } else if(state.equalsIgnoreCase("stop")) {
            if(mIsLogin) {
                menu.add(Menu.NONE, OPTION_RESTART, Menu.NONE, R.string.offline_conversion_menu_restart);
            }
            menu.add(Menu.NONE, OPTION_DELETE, Menu.NONE, R.string.delete);
        } else if (state.equalsIgnoreCase("done")) {
            menu.add(Menu.NONE, OPTION_DELETE, Menu.NONE, R.string.delete);
        } else if (state.equalsIgnoreCase("error")) {
            menu.add(Menu.NONE, OPTION_DELETE, Menu.NONE, R.string.delete);
        }


        // The task id is captured when the menu is built, so a click acts on that task even if the
        // cursor moves afterwards. Every click returns true to mark it as handled.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ContentValues values = new ContentValues();

                switch(item.getItemId()) {
                    case OPTION_STOP:
                        setStop(id);
                        break;
                    case OPTION_RESTART:
                        setRestart(id);
                        break;
                    case OPTION_DELETE:
                        setDelete(id);
                        break;

                    default:
                        break;
                }
                return true;
            }
        });

        return popupMenu;
    }

    /**
     * Sends the stop request first and then shows the dialog. Each of the three callbacks only
     * closes the dialog, checking isShowing before dismissing. The dialog can be cancelled, but
     * cancelling does not stop the request.
     */
    private void setStop(final String id) {
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(mContext.getString(R.string.loading));
        ConnectionManager.OnOfflineConversionChangeListener listener = new ConnectionManager.OnOfflineConversionChangeListener() {
            @Override
            public void onOfflineConversionChange(OfflineConversionErrorVo offlineDownloadErrorVo) {
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onGetError(int code) {
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
        ConnectionManager.stopOfflineConvert(new String[]{id}, listener);
        dialog.show();
    }

    /**
     * Same flow as setStop, but it sends a restart request for the single id.
     */
    private void setRestart(final String id) {
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(mContext.getString(R.string.loading));
        ConnectionManager.OnOfflineConversionChangeListener listener = new ConnectionManager.OnOfflineConversionChangeListener() {
            @Override
            public void onOfflineConversionChange(OfflineConversionErrorVo offlineDownloadErrorVo) {
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onGetError(int code) {
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
        ConnectionManager.restartOfflineConvert(new String[]{id}, listener);
        dialog.show();
    }

    /**
     * On success or on a server error code, the task's row is also removed from the local
     * conversion table by matching convert_task_id. A certificate fingerprint error only closes
     * the dialog and leaves the local row in place.
     */
    private void setDelete(final String id) {
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(mContext.getString(R.string.loading));
        ConnectionManager.OnOfflineConversionChangeListener listener = new ConnectionManager.OnOfflineConversionChangeListener() {
            @Override
            public void onOfflineConversionChange(OfflineConversionErrorVo offlineDownloadErrorVo) {
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }

                mContext.getContentResolver().delete(DownloadContentProvider.FILES_CONVERSION_URI,
                        "convert_task_id=?", new String[]{id});
            }

            @Override
            public void onGetError(int code) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                mContext.getContentResolver().delete(DownloadContentProvider.FILES_CONVERSION_URI,
                        "convert_task_id=?", new String[]{id});
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
        ConnectionManager.deleteOfflineConvert(new String[]{id}, listener);
        dialog.show();
    }

    /**
     * Maps a status code to a message resource. For example, 0 gives "finished"; 401, 402, 405 and
     * 408 give a connection error; 403 gives timeout; 404 gives no permission; 406 gives file
     * exists; 407 gives no space; any other code, such as 500, gives unknown.
     */
    protected int getStatusMessageResId(int statusCode) {
        switch (statusCode) {
            case 0: {
                return R.string.download_task_finished;
            }
            case 401:
            case 402:
            case 405:
            case 408:
            {
                return R.string.error_connection;
            }

            case 403:
                return R.string.error_timeout;

            case 404:
            {
                return R.string.error_no_permission;
            }
            case 406: {
                return R.string.error_file_exist;
            }

            case 407: {
                return R.string.no_space;
            }

            default:
                return R.string.error_unknow;
        }
    }
}
