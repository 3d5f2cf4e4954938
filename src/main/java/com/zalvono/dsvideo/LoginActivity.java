/*
 * Drives the login screen: it collects a server address, account, password and HTTPS choice, then
 * runs a chain of asynchronous requests that ends by opening MainActivity. A login passes through
 * doLogin, FetchQuery, then either testSession or fetchEncryptInfo, then login,
 * getVideoStationInfo and loginSucceed, each step started from the previous step's success
 * callback. The fields can be filled from the launching intent, from the shared login history, or
 * from a profile picked on ProfileActivity. Auto-start waits until the wizard has returned or the
 * agreement check has called back. OTP and certificate dialogs retry by posting a message to
 * LoginHandler, which reruns doLogin with the updated mLoginData.
 */
package com.zalvono.dsvideo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.zalvono.dsvideo.download.CorrectContentProviderData;
import com.zalvono.dsvideo.download.DownloadMessageService;
import com.zalvono.dsvideo.download.OfflineConversionMonitorService;
import com.zalvono.dsvideo.download.ui.OfflineActivity;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.model.LoginData;
import com.zalvono.dsvideo.net.NetworkTask;
import com.zalvono.dsvideo.net.WebAPI;
import com.zalvono.dsvideo.setting.AmeManager;
import com.zalvono.dsvideo.setting.LoginSettingActivity;
import com.zalvono.dsvideo.utils.SynologyLog;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.dsvideo.vos.EncryptVo;
import com.zalvono.dsvideo.vos.LoginVo;
import com.zalvono.dsvideo.vos.QueryVo;
import com.zalvono.dsvideo.vos.video.VsInfo;
import com.zalvono.sylib.data.SynoURL;
import com.zalvono.sylib.history.HistoryRecord;
import com.zalvono.sylib.history.ShareHistoryManager;
import com.zalvono.sylib.history.ui.ProfileActivity;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;
import com.zalvono.sylib.syhttp3.relay.PunchInfoManager;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;
import com.zalvono.sylib.syhttp3.util.CertificateUtil;
import com.zalvono.sylib.syhttp3.util.CgiEncryption;
import com.zalvono.sylib.trustdevice.TrustDeviceManager;
import com.zalvono.sylib.uiguideline.widget.LoginLayout;
import com.zalvono.sylibx.gdprhelper.AgreementInfo;
import com.zalvono.sylibx.gdprhelper.GDPRHelper;
import com.zalvono.sylibx.sydownloadmanager.services.DownloadForegroundService;

import java.lang.ref.WeakReference;

public class LoginActivity extends AppCompatActivity implements GDPRHelper.Callbacks {
    private static final String KEY_IS_QUERY_OTHER_HISTORY = "query_other_history";
    private static final int REQUEST_HISTORY = 0;
    private static final int REQUSET_CODE_WIZARD = 1;
    private CheckBox mCheckBoxHttps;
    private CheckBox mCheckBoxStayLogin;
    private ProgressDialog mDialog;
    private EditText mEditTextAccount;
    private EditText mEditTextIP;
    private EditText mEditTextPassword;
    /**
     * Each in-flight request task is kept in a field so the progress dialog's cancel listener can
     * abort it.
     */
    NetworkTask<Void, Void, EncryptVo> mFetchEncryptInfoTask;
    NetworkTask<Void, Void, QueryVo> mFetchQueryTask;
    NetworkTask<Void, Void, VsInfo> mGetVideoStationInfoTask;
    private LoginHandler mHandler;
    private boolean mIsHttps;
    /**
     * One-shot switch for the HTTPS alert: when false, the next check of the HTTPS box skips the
     * alert and sets it back to true, so filling the form in code does not pop the alert.
     */
    private boolean mIsShowHttpsWarning = true;
    private View mLayoutAutoLogin;
    private View mLayoutHttps;
    private LoginLayout mLoginLayout;
    private ImageView mLoginSettingBtn;
    NetworkTask<Void, Void, LoginVo> mLoginTask;
    private LoginVo mLoginVo;
    private TextView mOfflineView;
    private ImageView mProfile;
    private SharedPreferences mSettings;
    private ShareHistoryManager mShareHistoryManager;
    private SynoURL mSynoURL;
    NetworkTask<Void, Void, BaseVo> mTestSessionTask;
    /**
     * True when the login came from a cached auto-login record; FetchQuery then tries the existing
     * session first, and loginSucceed skips writing a history record.
     */
    private boolean mTestSession = false;
    /**
     * Holds account, password, URL and OTP state across the whole chain and across retries from
     * the OTP dialog, so an entered OTP code survives the rerun of doLogin.
     */
    private final LoginData mLoginData = new LoginData();
    private View mViewLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before any content is set, and initView
        // calls setContentView, so this call has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        PunchInfoManager.getInstance().stopAll();
        // mSettings must exist before initView, which reads "save_ip_account" to decide whether
        // the stay-login row is shown.
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        mShareHistoryManager =
                ShareHistoryManager.getInstance(getApplicationContext(), "com.zalvono.dsvideo");
        initView();
        mDialog = new ProgressDialog(this);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setIndeterminate(true);
        mDialog.setMessage(getString(R.string.str_logining));
        // Cancelling the dialog aborts the query, encryption-info, login and info tasks and clears
        // their fields.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mFetchQueryTask != null) {
                    mFetchQueryTask.abort();
                    mFetchQueryTask = null;
                }
                if (mFetchEncryptInfoTask != null) {
                    mFetchEncryptInfoTask.abort();
                    mFetchEncryptInfoTask = null;
                }
                if (mLoginTask != null) {
                    mLoginTask.abort();
                    mLoginTask = null;
                }
                if (mGetVideoStationInfoTask != null) {
                    mGetVideoStationInfoTask.abort();
                    mGetVideoStationInfoTask = null;
                }
            }
        });
        // isFromLogout also removes the "logout" extra, so auto-login is disabled only for the
        // launch that carried it.
        if (isFromLogout()) {
            mShareHistoryManager.disableAutoLogin();
        }
        setupAutoLoginField();
        mHandler = new LoginHandler(this);

        // The wizard and the agreement check are exclusive starts: after the wizard,
        // onActivityResult calls queryHistoryThenLogin; otherwise the GDPR callback onGDPRAgreed
        // does.
        if (Common.needShowWizard(this)) {
            Common.setNeedShowWizard(this, false);
            Intent intent = new Intent(this, WizardActivity.class);
            startActivityForResult(intent, REQUSET_CODE_WIZARD);
        } else {
            GDPRHelper.checkAgreement(this, getSupportFragmentManager(), null);
        }
    }

    /**
     * Queries the history of other apps only once per installation, tracked by a flag in the
     * "Preference" file, and then continues to intentOrCacheLogin; after the first time it goes
     * straight on.
     */
    private void queryHistoryThenLogin() {
        SynologyLog.d("");
        SharedPreferences sharedPreferences = getSharedPreferences("Preference", MODE_PRIVATE);
        boolean queryOtherHistory = sharedPreferences.getBoolean(KEY_IS_QUERY_OTHER_HISTORY, false);
        if (!queryOtherHistory) {
            mShareHistoryManager.queryHistoryFromOtherApp(() -> {
                intentOrCacheLogin();
            });
            // The flag is written right after the query is started, not inside its callback, so
            // the query is not repeated even if the callback never runs.
            sharedPreferences.edit().putBoolean(KEY_IS_QUERY_OTHER_HISTORY, true).apply();
        } else {
            intentOrCacheLogin();
        }
    }

    private void intentOrCacheLogin() {
        SynologyLog.d("");
        // Both callers reach here without checking the agreement themselves, and onGDPRAgreed
        // ignores its isAgreed argument, so this check is what stops an automatic login before the
        // user has agreed.
        if (!GDPRHelper.getAgreementInfo(this).isAgreed()) {
            return; // do nothing
        }
        // A launch intent with both an address and a user logs in directly as a fresh login;
        // otherwise the cached history decides whether to fill the form or log in automatically.
        if (isFromIntent()) {
            mTestSession = false;
            doLogin();
        } else {
            loginFromCache();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // initView below inflates a new layout, so the current input is read out first and written
        // back into the new views afterwards.
        String ip = mEditTextIP.getText().toString();
        String account = mEditTextAccount.getText().toString();
        String password = mEditTextPassword.getText().toString();
        boolean isHttpsChecked = mCheckBoxHttps.isChecked();
        boolean isAutoLogin = mCheckBoxStayLogin.isChecked();
        // The restored HTTPS box is checked from code, so the alert is suppressed once for that
        // change.
        if (isHttpsChecked) {
            mIsShowHttpsWarning = false; //disable https warning
        }
        initView();
        mEditTextIP.setText(ip);
        mEditTextAccount.setText(account);
        mEditTextPassword.setText(password);
        mCheckBoxHttps.setChecked(isHttpsChecked);
        mCheckBoxStayLogin.setChecked(isAutoLogin);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the stay-login preferences each time the screen returns, so a change made on
        // another screen shows up.
        setupAutoLoginField();
        Common.clearParentPinCode();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK: only a profile that was actually picked fills the form, and
        // focus then moves to the first empty field.
        if ((-1 == resultCode) && (requestCode == REQUEST_HISTORY)) {
            Bundle bundle = data.getExtras();
            String ip = bundle.getString("ip");
            String account = bundle.getString("account");
            String password = bundle.getString("password");
            boolean isHttps = bundle.getBoolean("isHttps", false);
            mEditTextIP.setText(ip);
            mEditTextAccount.setText(account);
            mEditTextPassword.setText(password);
            mCheckBoxHttps.setChecked(isHttps);
            setInputFocus();
        }
        // The wizard result is not checked; whatever way the wizard ends, the automatic login flow
        // starts.
        if (requestCode == REQUSET_CODE_WIZARD) {
            queryHistoryThenLogin();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called from onCreate and again on every configuration change, so each view field is replaced
     * and all listeners are attached again to the new views.
     */
    private void initView() {
        setContentView(R.layout.login_page);
        mLoginLayout = (LoginLayout) findViewById(R.id.login_layout);
        mEditTextIP = (EditText) findViewById(R.id.LoginPage_Edit_IP);
        mEditTextAccount = (EditText) findViewById(R.id.LoginPage_Edit_Account);
        mEditTextPassword = (EditText) findViewById(R.id.LoginPage_Edit_Password);

        mCheckBoxHttps = (CheckBox) findViewById(R.id.LoginPage_ChkBox_Https);
        mCheckBoxStayLogin = (CheckBox) findViewById(R.id.LoginPage_ChkBox_StayLogin);
        mOfflineView = (TextView) findViewById(R.id.login_offline);
        mLayoutHttps = findViewById(R.id.LoginPage_Layout_https);
        mLayoutAutoLogin = findViewById(R.id.LoginPage_Layout_StayLogin);
        mViewLogin = findViewById(R.id.btn_login);

        mLoginSettingBtn = (ImageView) findViewById(R.id.login_setting);

        mProfile = (ImageView) findViewById(R.id.LoginPage_Button_Profile);
        mProfile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ProfileActivity.class);
                startActivityForResult(intent, REQUEST_HISTORY);
            }
        });

        mViewLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTestSession = false;
                doLogin();
            }
        });

        mLoginSettingBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, LoginSettingActivity.class);
                startActivity(intent);
            }
        });

        mLayoutHttps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCheckBoxHttps.setChecked(!mCheckBoxHttps.isChecked());
            }
        });
        // Checking the box shows the HTTPS alert unless mIsShowHttpsWarning was cleared
        // beforehand; unchecking does nothing.
        mCheckBoxHttps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!mIsShowHttpsWarning) {
                        mIsShowHttpsWarning = true;
                    } else {
                        new AlertDialog.Builder(LoginActivity.this)
                                .setMessage(R.string.alert_https_selected)
                                .setPositiveButton(R.string.ok, (DialogInterface.OnClickListener) null).show();
                    }
                }
            }
        });
        mLayoutAutoLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCheckBoxStayLogin.setChecked(!mCheckBoxStayLogin.isChecked());
            }
        });
        mCheckBoxStayLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every change is stored at once, including changes made in code by
                // setupAutoLoginField and onConfigurationChanged.
                mSettings.edit().putBoolean("stay_login", isChecked).apply();
            }
        });
        mOfflineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, OfflineActivity.class);
                startActivity(intent);
            }
        });

        if (mSettings.getBoolean("save_ip_account", true)) {
            mLayoutAutoLogin.setVisibility(View.VISIBLE);
        } else {
            mLayoutAutoLogin.setVisibility(View.GONE);
        }
    }

    /**
     * Repeats the visibility rule of initView and also restores the stay-login box from
     * "stay_login", which defaults to false.
     */
    private void setupAutoLoginField() {
        if (mSettings.getBoolean("save_ip_account", true)) {
            mLayoutAutoLogin.setVisibility(View.VISIBLE);
        } else {
            mLayoutAutoLogin.setVisibility(View.GONE);
        }
        boolean isAutoLogin = mSettings.getBoolean("stay_login", false);
        mCheckBoxStayLogin.setChecked(isAutoLogin);
    }

    /**
     * Focuses the first empty field in the order address, account, password; when all three are
     * filled, the login button gets focus.
     */
    private void setInputFocus() {
        if (TextUtils.isEmpty(mEditTextIP.getText())) {
            mEditTextIP.requestFocus();
        } else if (TextUtils.isEmpty(mEditTextAccount.getText())) {
            mEditTextAccount.requestFocus();
        } else if (TextUtils.isEmpty(mEditTextPassword.getText())) {
            mEditTextPassword.requestFocus();
        } else {
            mViewLogin.requestFocus();
        }
    }

    private boolean isFromLogout() {
        Intent intent = getIntent();
        String isLogout = intent.getStringExtra("logout");
        intent.removeExtra("logout");
        return isLogout != null;
    }

    /**
     * Fills the form whenever an "address" extra is present, but reports true only when "user" is
     * present too. For example, an address with no user fills the address field and returns false,
     * so loginFromCache runs next.
     */
    private boolean isFromIntent() {
        Intent intent = getIntent();
        String address = intent.getStringExtra("address");
        String account = intent.getStringExtra("user");
        String password = intent.getStringExtra("pass");
        boolean isHttps = intent.getBooleanExtra("useHttps", false);
        if (address == null)
            return false;
        mEditTextIP.setText(address);
        mEditTextAccount.setText(account);
        mEditTextPassword.setText(password);
        mCheckBoxHttps.setChecked(isHttps);

        return account != null;
    }

    private void loginFromCache() {
        mShareHistoryManager.getLoginInfo(new ShareHistoryManager.QueryLoginInfoListener() {
            // An auto-login record fills the form and logs in at once, with mTestSession set so
            // the existing session is tried before a full login.
            public void onGetAutoLoginInfo(HistoryRecord record) {
                if (record.isHttps()) {
                    mIsShowHttpsWarning = false;
                }
                mEditTextIP.setText(record.getDisplayAddress());
                mEditTextAccount.setText(record.getAccount());
                mCheckBoxHttps.setChecked(record.isHttps());
                mEditTextPassword.setText(record.getPassword());
                setInputFocus();
                mTestSession = true;
                doLogin();
            }

            // The latest record only fills the form, so the user still has to press login.
            public void onGetLatestLoginInfo(HistoryRecord record) {
                if (record.isHttps()) {
                    mIsShowHttpsWarning = false;
                }
                mEditTextIP.setText(record.getDisplayAddress());
                mEditTextAccount.setText(record.getAccount());
                mCheckBoxHttps.setChecked(record.isHttps());
                mEditTextPassword.setText(record.getPassword());
                setInputFocus();
            }

            public void onGetLatestLoginFullInfo(HistoryRecord record) {
            }

            public void onQueryLoginInfoFail() {
                setInputFocus();
            }
        });

    }

    /**
     * Entry point of every login attempt, from the button, the launch intent, the cache and the
     * handler retries.
     */
    protected void doLogin() {
        // Only the address is trimmed; account and password are used exactly as typed.
        String url = mEditTextIP.getText().toString().trim();
        String account = mEditTextAccount.getText().toString();
        String password = mEditTextPassword.getText().toString();
        mLoginData.setAccount(account);
        mLoginData.setPassword(password);
        mIsHttps = mCheckBoxHttps.isChecked();
        // composeValidURL is given the address, the HTTPS choice and the port numbers 5000 and
        // 5001; a null result means the address could not be used and only an error dialog is
        // shown.
        mSynoURL = SynoURL.composeValidURL(url, mIsHttps, 5000, 5001);
        if (mSynoURL != null) {
            // Image caches, WebAPI state and relay records are cleared before WebAPI is pointed at
            // the new URL.
            Fresco.getImagePipeline().clearCaches();
            WebAPI webAPI = WebAPI.getInstance();
            webAPI.reset();
            RelayUtil.clearAllRelayRecords();
            webAPI.setURL(mSynoURL.getURL(), mIsHttps);
            mLoginData.setUrl(mSynoURL.getURL());
            doLoginAction();
        } else {
            new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.error).setMessage(R.string.str_invalid_url)
                    .setPositiveButton(R.string.str_ok, null).show();
        }
    }

    private void doLoginAction() {
        mDialog.show();
        FetchQuery();
    }

    /**
     * First network step; fingerprint checking is turned on here and stays on until
     * getVideoStationInfo succeeds.
     */
    private void FetchQuery() {
        mDialog.show();
        SynologyLog.d("");
        Utils.setVerifyCertFingerprint(true);
        mFetchQueryTask = ConnectionManager.fetchQuery(new ConnectionManager.FetchQueryListener() {
            public void onFetchQuery(QueryVo vo) {
                if (mTestSession) {
                    testSession();
                } else {
                    fetchEncryptInfo();
                }
            }

            public void onGetError(int error) {
                dismissDialogIfNeed();
                popUpError(error);
            }

            public void onCertFingerprintError(CertificateFingerprintException error) {
                dismissDialogIfNeed();
                handleCertFingerprintError(error);
            }
        });
    }

    /**
     * Any failure here, including a fingerprint error, falls back to a full encrypted login
     * instead of showing an error.
     */
    private void testSession() {
        SynologyLog.d("");
        mTestSessionTask = ConnectionManager.testSession(new ConnectionManager.TestSessionListener() {
            public void onTestSessionSucceed(BaseVo vo) {
                getVideoStationInfo();
            }

            public void onGetError(int error) {
                fetchEncryptInfo();
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException error) {
                fetchEncryptInfo();
            }
        });
    }

    private void fetchEncryptInfo() {
        SynologyLog.d("");
        mFetchEncryptInfoTask = ConnectionManager.fetchEncryptInfo(new ConnectionManager.FetchEncryptInfoListener() {
            public void onFetchEncryptInfo(EncryptVo vo) {
                CgiEncryption cgiEncryption = new CgiEncryption();
                EncryptVo.CipherData data = vo.getData();
                cgiEncryption.setPublicKeyFromB64PKCS(data.getPublicKey());
                cgiEncryption.setCipherText(data.getCipherKey());
                cgiEncryption.setCipherToken(data.getCipherToken());
                // The time bias is server seconds minus device seconds: a server time of 1000100
                // against a device time of 1000000 gives a bias of 100.
                cgiEncryption.setTimeBias(data.getServerTime() - (int) (System.currentTimeMillis() / 1000));
                login(cgiEncryption);
            }

            public void onGetError(int error) {
                dismissDialogIfNeed();
                popUpError(error);
            }

            public void onCertFingerprintError(CertificateFingerprintException error) {
                dismissDialogIfNeed();
                handleCertFingerprintError(error);
            }
        });
    }

    private void login(CgiEncryption cgi) {
        SynologyLog.d("");
        mLoginTask = ConnectionManager.doLogin(mLoginData, cgi, new ConnectionManager.LoginListener() {
            public void onLoginSuccess(LoginVo vo) {
                // The OTP code is cleared on both success and failure, so a code is sent only with
                // the attempt it was entered for.
                mLoginData.setOtpCode(null);
                mLoginVo = vo;
                String did = vo.getDID();
                // A device ID returned by the server is remembered for this host and account by
                // TrustDeviceManager.
                if (!TextUtils.isEmpty(did)) {
                    TrustDeviceManager manager = TrustDeviceManager.getInstance(LoginActivity.this);
                    manager.addDeviceId(mLoginData.getHost(), mLoginData.getAccount(), did);
                }
                getVideoStationInfo();
            }

            public void onGetError(int error) {
                mLoginData.setOtpCode(null);
                dismissDialogIfNeed();
                handleLoginError(error);
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException error) {
                dismissDialogIfNeed();
                handleCertFingerprintError(error);
            }
        });
    }

    private void getVideoStationInfo() {
        mGetVideoStationInfoTask = ConnectionManager.getInfo(new ConnectionManager.VideoStationInfoListener() {
            public void onGetVideoStationInfo(VsInfo vo) {
                // Fingerprint checking, turned on in FetchQuery, is switched off once the server
                // info has arrived.
                Utils.setVerifyCertFingerprint(false);
                int versionNum = Integer.parseInt(vo.getVersion());
                boolean hasSharingPerm = vo.getHasSharingPerm();
                boolean hasOfflineConversionPerm = vo.getHasOfflineConversionPerm();
                boolean canSearchSub = vo.isSubtitleSearchEnabled();
                // The version and permissions are stored before the version check, so they are
                // saved even when the server is then rejected.
                mSettings.edit().putInt("vs_version", versionNum)
                        .putBoolean("can_search_sub", canSearchSub)
                        .putBoolean("can_sharing", hasSharingPerm)
                        .putBoolean("can_offline_conversion", hasOfflineConversionPerm)
                        .apply();
                AmeManager.setAmeStatus(vo.isManager(), vo.getAmeStatus());
                // Versions below 160 stop the login with error code 8: for example "150" parses to
                // 150 and is rejected, while "1600" passes on to loginSucceed.
                if (versionNum < 160) {
                    dismissDialogIfNeed();
                    popUpError(8);
                    return;
                }
                loginSucceed(vo);
            }

            public void onGetError(int error) {
                dismissDialogIfNeed();
                popUpError(error);
            }

            public void onCertFingerprintError(CertificateFingerprintException error) {
                dismissDialogIfNeed();
                handleCertFingerprintError(error);
            }
        });
    }

    /**
     * Final step: it stores the session and capability settings, saves history, starts the
     * background services and replaces this screen with MainActivity.
     */
    private void loginSucceed(VsInfo vo) {
        SynologyLog.d("");

        // Login success
        SharedPreferences globalSettings = getSharedPreferences("Preference", MODE_PRIVATE);
        globalSettings.edit().putBoolean("is_login", true).apply();

        // The address and account in mSettings are written on every success; the history record
        // below depends on "save_ip_account" and on this not being a cached auto-login.
        boolean isSaveIPAccount = mSettings.getBoolean("save_ip_account", true);
        mSettings.edit()
                .putString("ip_port", mEditTextIP.getText().toString().trim())
                .putString("account", mLoginData.getAccount())
                .apply();

        // Save the login record to history; the password is kept only when "Stay login" is checked.
        if (isSaveIPAccount && !mTestSession) {
            // Without a LoginVo, for example after a session test that succeeded, isPortal is
            // false and the record is saved as DSM.
            boolean isPortal = mLoginVo != null ? mLoginVo.isPortalPort() : false;
            ShareHistoryManager.SynoService serviceType = isPortal ? ShareHistoryManager.SynoService.VIDEO : ShareHistoryManager.SynoService.DSM;
            boolean isStayLogin = mSettings.getBoolean("stay_login", false);
            String password = isStayLogin ? mLoginData.getPassword() : "";
            // The port is taken from WebAPI's real URL, not from the typed address, and the
            // password is kept only when stay-login is on.
            int port = WebAPI.getInstance().getRealURL().getPort();
            HistoryRecord record = new HistoryRecord(
                    mSynoURL.getOriginalHost(), mLoginData.getAccount(), "", port, password, mIsHttps, serviceType);
            mShareHistoryManager.saveLoginInfo(record, isStayLogin);
        }

        mSettings.edit()
                .putBoolean("support_remux", vo.getCanRemux())
                .putBoolean("support_transcode", vo.getCanTranscode())
                .putBoolean("is_manager", vo.isManager()).apply();

        CacheManager.getInstance().clear();
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && mLoginLayout != null) {
            inputManager.hideSoftInputFromWindow(mLoginLayout.getWindowToken(), 0);
        }
        boolean isSupportWatchRatio = ConnectionManager.isSupportWatchRatio();
        // Each display flag needs both the user preference and server support. With
        // "display_watch_ratio" at its default true but no server support, gIsShowWatchRatio is
        // false.
        Common.gIsShowWatchRatio = mSettings.getBoolean("display_watch_ratio", true) && isSupportWatchRatio;
        Common.gIsShowUnwatchMark = mSettings.getBoolean("display_unwatch_mark", false) && isSupportWatchRatio;

        startService(new Intent(this, DownloadMessageService.class));
        // The monitor service is started or stopped to match the server's offline-conversion
        // support, so a service left running from an earlier server is stopped.
        if (Utils.isSupportOfflineConversion()) {
            startService(new Intent(this, OfflineConversionMonitorService.class));
        } else {
            stopService(new Intent(this, OfflineConversionMonitorService.class));
        }

        CorrectContentProviderData.correctData(this);
        // Tells the download service to use a thread pool of size 1.
        Intent intent = new Intent(this, DownloadForegroundService.class);
        Bundle extras = new Bundle();
        extras.putString("action", "thread_pool_size");
        extras.putInt("threadPoolSize", 1);
        intent.putExtras(extras);
        startService(intent);

        // launch page
        Utils.updateSidIntoDownloadManager(this);
        Intent i = new Intent(LoginActivity.this, MainActivity.class);
        i.putExtra("is_manager", vo.isManager());
        i.putExtra("is_dtv", vo.getHasDtvPerm());
        // connect_from_tunnel is true when the relay connectivity value is 7.
        i.putExtra("connect_from_tunnel", ConnectionManager.getRelayConnectivity() == 7);
        startActivity(i);
        // The progress dialog is dismissed before finish, while the activity is not yet finishing,
        // since dismissDialogIfNeed skips a finishing activity.
        dismissDialogIfNeed();
        finish();
    }

    /**
     * Maps the code through ErrorCode, except 105, which uses the no-privilege text. Nothing is
     * shown once the activity is finishing.
     */
    private void popUpError(int error) {
        SynologyLog.d(" error = " + error);
        String error_string = ErrorCode.getErrStrWithCode(error);
        if (error == 105) {
            error_string = getString(R.string.error_noprivilege);
        }
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(error_string)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Codes 403 and 404 open an OTP dialog: 403 is titled as a request for a code, and 404 as an
     * incorrect code. Every other code goes to popUpError. Both branches return true.
     */
    private boolean handleLoginError(final int error) {
        if (error == 403 || error == 404) {
            // need verify OTP
            final int title = (error == 403 ?
                    R.string.enter_otp_code : R.string.error_otp_incorrect);
            View dialogView = View.inflate(LoginActivity.this, R.layout.dialog_enter_otp, null);
            final EditText otpView = (EditText) dialogView.findViewById(R.id.otp);
            LinearLayout trustLayout = (LinearLayout) dialogView.findViewById(R.id.trust_layout);
            WebAPI webAPI = WebAPI.getInstance();
            // The trust-device option is shown only when WebAPI supports it; otherwise the device
            // token is turned off for the retry.
            if (webAPI.canSupportTrustDevice()) {
                trustLayout.setVisibility(View.VISIBLE);
            } else {
                trustLayout.setVisibility(View.GONE);
                mLoginData.setEnableDeviceToken(false);
            }
            final CheckBox trustCheck = (CheckBox) dialogView.findViewById(R.id.trust_check);
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(title)
                    .setView(dialogView)
                    .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mLoginData.setOtpCode(otpView.getText().toString());
                            if (WebAPI.getInstance().canSupportTrustDevice()) {
                                mLoginData.setEnableDeviceToken(trustCheck.isChecked());
                            }
                            // Confirming stores the code and the trust choice in mLoginData, then
                            // posts LOGIN so doLogin reruns the whole chain carrying the OTP code.
                            mHandler.sendMessage(1);
                        }
                    })
                    .setNegativeButton(R.string.str_cancel, null)
                    .show();

            return true;
        } else {
            popUpError(error);
            return true;
        }
    }

    /**
     * Shows the newly received fingerprint; confirming stores it for the host through
     * CertificateUtil and posts LOGIN to retry from the start.
     */
    private void handleCertFingerprintError(CertificateFingerprintException error) {
        final String hostname = error.getHostname();
        final String fingerprint = error.getReceivedFingerprint();
        new AlertDialog.Builder(this)
                .setTitle(R.string.error_certificate_is_replaced)
                .setMessage(getString(R.string.replace_certificate_confirm, fingerprint))
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CertificateUtil.putFingerprint(hostname, fingerprint);
                        mHandler.sendMessage(1);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void dismissDialogIfNeed() {
        // Skipped while the activity is finishing, so the last step can dismiss the dialog itself
        // before it calls finish.
        if (mDialog.isShowing() && !isFinishing())
            mDialog.dismiss();
    }

    /**
     * Created in onCreate on the main thread, so the Handler binds to the main looper and doLogin
     * runs there. The weak reference keeps a queued message from holding a destroyed activity;
     * such messages are dropped.
     */
    private static class LoginHandler extends Handler {
        public static final int LOGIN = 1;
        private final WeakReference<LoginActivity> mActivity;

        public LoginHandler(LoginActivity activity) {
            mActivity = new WeakReference<LoginActivity>(activity);
        }

        public void handleMessage(Message msg) {
            LoginActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case LOGIN:
                    activity.doLogin();
                default:
                    break;
            }
        }

        /**
         * Overload that wraps a bare code in a pooled Message, so callers can post LOGIN by its
         * value 1.
         */
        public void sendMessage(int what) {
            Message msg = Message.obtain();
            msg.what = what;
            sendMessage(msg);
        }
    }

    @Override
    public void onGDPRAgreed(boolean isAgreed, AgreementInfo info, Bundle bundle) {
        SynologyLog.d("");
        queryHistoryThenLogin();
    }
}
