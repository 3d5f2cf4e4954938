/*
 * Runs the login flow for a server address, account and password and reports success through
 * LoginListener. login() builds the URL from the address and the saved HTTPS preference, resets
 * relay records and the pin code, and fills fresh LoginData, OTP and device-trust state.
 * loginInternal() then runs the request on the thread-pool executor behind a cancellable progress
 * dialog. On success it may save the login to shared history before notifying the listener. On
 * failure the exception type picks an error dialog, and certificate-change or OTP prompts re-run
 * loginInternal(false) with the same LoginData, so that state must be set by login() before any
 * retry.
 */
package com.zalvono.dsvideo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalvono.dsvideo.exception.ApiNotFoundException;
import com.zalvono.dsvideo.exception.WebApiException;
import com.zalvono.dsvideo.model.LoginData;
import com.zalvono.dsvideo.model.vo.LoginVo;
import com.zalvono.dsvideo.net.ErrorCode;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.data.SynoURL;
import com.zalvono.sylib.history.ShareHistoryManager;
import com.zalvono.sylib.net.NetworkTask;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;
import com.zalvono.sylib.syhttp3.util.CertificateUtil;

import java.io.IOException;
import java.net.IDN;

import javax.net.ssl.SSLException;

public class LoginHelper {
    private Context mContext;
    /**
     * The request in flight; aborted when the progress dialog is cancelled or a new attempt
     * starts.
     */
    private NetworkTask<Void, Void, LoginVo> mLoginTask;
    private ProgressDialog mProgressDialog;
    /**
     * Created by login() and reused by every retry of the same login.
     */
    private LoginData mLoginData;
    private Handler mHandler;
    /**
     * Null on a first attempt; filled from the OTP dialog and kept for the retry.
     */
    private String mOtpCode;
    /**
     * Whether the retry asks to trust this device; reset by login() and forced off when trust is
     * not supported.
     */
    private boolean mEnableDeviceToken;
    private LoginListener mLoginListener;

    public LoginHelper(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(mContext.getString(R.string.logining));
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Back cancels the dialog, which aborts the task, while touches outside it are ignored.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mLoginTask != null) {
                    mLoginTask.abort();
                }
            }
        });
    }

    public void setLoginListener(LoginListener listener){
        mLoginListener = listener;
    }

    public void disableAutoLogin(){
        ShareHistoryManager.getInstance(mContext, "com.zalvono.dsvideo").disableAutoLogin();
    }

    public void autoLoginIfNeed() {
        // Only the auto-login callback acts; the other callbacks and a failed query leave the user
        // to log in by hand.
        ShareHistoryManager.getInstance(mContext, "com.zalvono.dsvideo").getLoginInfo(new ShareHistoryManager.QueryLoginInfoListener() {
            @Override
            public void onGetLatestLoginInfo(HistoryRecord record) {
            }

            @Override
            public void onGetLatestLoginFullInfo(HistoryRecord record) {
            }

            @Override
            public void onGetAutoLoginInfo(HistoryRecord record) {
                // Auto logins pass isAuto, which becomes testSession for the request.
                login(record.getDisplayAddress(),
                        record.getAccount(),
                        record.getPassword(), true);
            }

            @Override
            public void onQueryLoginInfoFail() {
                // do nothing, let user to type login account and password
            }

        });
    }

    public void login(String addr, final String account, final String password, final boolean isAuto) {
        SharedPreferences pref = mContext.getSharedPreferences("login_setting_pref", Context.MODE_PRIVATE);
        boolean isHttps = pref.getBoolean("https_setting", false);
        // The address is combined with the HTTPS flag and the port numbers 5000 and 5001; a null
        // result means the address is unusable and no task is started.
        SynoURL url = SynoURL.composeValidURL(addr, isHttps, 5000, 5001);
        if (url == null) {
            showErrorDialog(mContext.getString(R.string.str_invalid_url));
            return;
        }
        // clear relay info and pin code data
        RelayUtil.clearAllRelayRecords();
        // Clears the pin code unless skipClearPinCodeOnce was called since the pin was last set.
        PinCodeManager.clearPinCode();

        // A new login starts with fresh login data, no OTP code and no device-trust request.
        mOtpCode = null;
        mEnableDeviceToken = false;
        mLoginData = new LoginData();
        mLoginData.setUserInputAddress(addr);
        mLoginData.setAccount(account);
        mLoginData.setPassword(password);
        mLoginData.setURL(url.getURL());

        final boolean testSession = isAuto;
        loginInternal(testSession);
    }

    private void loginInternal(final boolean testSession) {
        // Aborts an earlier attempt so at most one login task runs at a time.
        if(mLoginTask != null)
            mLoginTask.abort();

        showProgressDialog();
        // A new connection manager per attempt; its real URL supplies the port saved to history on
        // success.
        final WebApiConnectionManager cm = WebApiConnectionManager.createNewInstance();
        mLoginTask = new NetworkTask<Void, Void, LoginVo>() {
            @Override
            protected LoginVo doNetworkAction() throws IOException {
                // Runs off the main thread and reads the OTP and trust fields at that time, so
                // values set before loginInternal are the ones sent.
                return cm.login(mLoginData, testSession, mOtpCode, mEnableDeviceToken);
            }
        };
        mLoginTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<LoginVo>() {

            @Override
            public void onComplete(LoginVo loginVo) {
                dismissProgressDialog();

                SharedPreferences pref = mContext.getSharedPreferences("login_setting_pref", Context.MODE_PRIVATE);
                if (pref.getBoolean("save_ip_account", true)) {
                    // A null result is saved as DSM; otherwise a portal port is saved as VIDEO and
                    // anything else as DSM.
                    ShareHistoryManager.SynoService service = loginVo == null ?
                            ShareHistoryManager.SynoService.DSM : loginVo.isPortalPort()? ShareHistoryManager.SynoService.VIDEO: ShareHistoryManager.SynoService.DSM;
                    // Port actually reached by the connection manager, which may differ from the
                    // one in the typed address.
                    int port = cm.getRealURL().getPort();
                    ShareHistoryManager.getInstance(mContext, "com.zalvono.dsvideo").saveLoginInfo(
                            new HistoryRecord(
                                    IDN.toUnicode(mLoginData.getURL().getHost()),
                                    mLoginData.getAccount(),
                                    "",
                                    port,
                                    mLoginData.getPassword(),
                                    mLoginData.isHttps(),
                                    service
                            ),
                            true
                    );
                }

                if(mLoginListener != null){
                    mLoginListener.onLoginSuccess();
                }
            }
        });
        mLoginTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
            @Override
            public void onException(Exception e) {
                dismissProgressDialog();

                // Checks run in order and the first matching type decides the dialog; anything
                // unmatched is reported as a network error.
                if (e instanceof CertificateFingerprintException) {
                    handleCertFingerprintError((CertificateFingerprintException) e);
                } else if (e instanceof WebApiException) {
                    int error = ((WebApiException) e).getError();
                    handleLoginError(error);
                } else if(e instanceof SSLException) {
                    popUpError(ErrorCode.ERROR_SSL);
                } else if(e instanceof ApiNotFoundException){
                    popUpError(ErrorCode.PACKAGE_NOT_FOUND);
                } else {
                    popUpError(ErrorCode.NETWORK_ERROR);
                }
            }
        });
        mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void handleCertFingerprintError(final CertificateFingerprintException e) {
        final String hostname = e.getHostname();
        final String receivedFingerprint = e.getReceivedFingerprint();
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.error_certificate_is_replaced)
                .setMessage(mContext.getString(R.string.replace_certificate_confirm, receivedFingerprint))
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records the received fingerprint for this host before retrying the
                        // login.
                        CertificateUtil.putFingerprint(hostname, receivedFingerprint);
                        // The retry is posted to the main looper, so it starts after this click
                        // callback returns.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loginInternal(false);
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.str_cancel, null)
                .show();
    }

    private void handleLoginError(int error) {
        // 403: OTP code required, 404: OTP code incorrect
        if(error == 403 ||
                error == 404) {
            // 403 asks for a code; 404 says the entered code was wrong, and both use the same
            // dialog.
            int msgId = error == 403 ?
                    R.string.enter_otp_code :
                    R.string.error_otp_incorrect;

            View dialogView = View.inflate(mContext, R.layout.dialog_enter_otp, null);
            final EditText otpEditText = (EditText)dialogView.findViewById(R.id.otp);
            LinearLayout trustLayout = dialogView.findViewById(R.id.trust_layout);
            // The trust checkbox row is shown only when the device supports trusting; otherwise
            // the device token request is turned off.
            if(Utils.supportTrustDevice()) {
                trustLayout.setVisibility(View.VISIBLE);
            }
            else {
                trustLayout.setVisibility(View.GONE);
                mEnableDeviceToken = false;
            }
            final CheckBox trustCheckBox = dialogView.findViewById(R.id.trust_check);
            new AlertDialog.Builder(mContext)
                    .setTitle(msgId)
                    .setView(dialogView)
                    .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The entered text is sent as-is, including an empty string, on the
                            // retry.
                            mOtpCode = otpEditText.getText().toString();
                            if(Utils.supportTrustDevice()) {
                                mEnableDeviceToken = trustCheckBox.isChecked();
                            }
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loginInternal(false);
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.str_cancel, null)
                    .show();
        } else {
            // Every other code goes to the generic error dialog.
            popUpError(error);
        }
    }

    private void popUpError(int errno) {
        String errStr = ErrorCode.getErrStrWithCode(errno);
        // For the no-permission code the generic error string is replaced by the privilege
        // message.
        if(errno == ErrorCode.WEBAPI_ERR_NO_PERMISSION){
            errStr = mContext.getString(R.string.error_no_privilege);
        }
        showErrorDialog(errStr);
    }

    private void showErrorDialog(String msg) {
        new AlertDialog.Builder(mContext)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
    public void showProgressDialog() {
        // Public so callers can show or hide the same dialog outside a login attempt.
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        mProgressDialog.dismiss();
    }

    public interface LoginListener{
        public void onLoginSuccess();
    }
}
