/*
 * Builds a header-based tablet settings screen: onBuildHeaders picks one of two header lists from
 * the "from_login" extra, and isValidFragment limits which fragments those headers may open.
 * onPostCreate inserts a toolbar above the preference list. SettingVSFragment loads the video
 * preferences, then removes or wires entries according to server capability checks and stored
 * flags. Its download-folder entry hands REQUEST_CODE to PermissionUtils.checkPermission, and the
 * activity's onActivityResult stores the path for that code under "FileDownloadPath" in the
 * "Preference" file. The fragment's change listener picks up that write and refreshes the folder
 * summary. SettingLoginInfoFragment shows version, host and account details and offers logout.
 */
package com.zalvono.dsvideo.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.legacy.app.FragmentCompat;

import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.DeviceCustomization;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.sylib.ui3.feedback.SupportFragment;
import com.zalvono.sylib.ui3.help.HelpFragment;
import com.zalvono.sylibx.synofile.PermissionUtils;
import com.zalvono.sylibx.synofile.SAFUtils;

import java.util.List;
import java.util.Locale;

public class TabletSettingActivity extends PreferenceActivity {
    /**
     * Passed to PermissionUtils.checkPermission by the download-folder entry; onActivityResult
     * compares incoming results against it to recognise the folder choice.
     */
    private static final int REQUEST_CODE = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActionBar returns null when the theme provides no action bar, so the up arrow is only
        // enabled when one exists.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The walk up the view tree assumes a fixed framework layout; if the cast or a parent
        // lookup fails, the exception is printed and the screen simply has no toolbar.
        try {
            View lv = findViewById(android.R.id.list);
            // The list sits three parents below a vertical LinearLayout, which is where the
            // toolbar is inserted.
            LinearLayout root = (LinearLayout) lv.getParent().getParent().getParent();
            Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
            // Index 0 places the toolbar above the list rather than after it.
            root.addView(bar, 0);
            bar.setTitle(R.string.settings);
            // Reads the theme's homeAsUpIndicator drawable id, despite the variable name;
            // getResourceId gives 0 when the attribute is unset, and the array must be recycled
            // after reading.
            TypedArray a = obtainStyledAttributes(R.style.Theme_DSvideo, new int[]{
                    android.R.attr.homeAsUpIndicator
            });
            int selectableItemBackground = a.getResourceId(0, 0);
            a.recycle();
            bar.setNavigationIcon(selectableItemBackground);
            // The toolbar's navigation icon finishes the activity directly, while the action bar's
            // home item goes through onBackPressed.
            bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            Intent intent = getIntent();
            // The same "from_login" extra that selects the header list also replaces the title set
            // earlier; it defaults to false when the extra is absent.
            if (intent.getBooleanExtra("from_login", false)) {
                bar.setTitle(R.string.document_title);
            } else {
                bar.setTitle(R.string.settings);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        super.onBuildHeaders(target);
        Intent intent = getIntent();
        // A null intent or a missing extra both fall back to the normal settings headers.
        boolean isFromLogin = intent != null && intent.getBooleanExtra("from_login", false);
        if (isFromLogin) {
            loadHeadersFromResource(R.xml.preference_login_documents_headers, target);
        } else {
            loadHeadersFromResource(R.xml.preference_settings_headers, target);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home triggers a back press but still falls through, so the superclass result is what
        // gets returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity checks each header's fragment name here before creating it; only
        // these four class names, compared case-insensitively, are accepted, so any new settings
        // fragment must be added to this list.
        if (SettingLoginInfoFragment.class.getName().equalsIgnoreCase(fragmentName) ||
                SettingVSFragment.class.getName().equalsIgnoreCase(fragmentName) ||
                HelpFragment.class.getName().equalsIgnoreCase(fragmentName) ||
                SupportFragment.class.getName().equalsIgnoreCase(fragmentName))
            return true;
        return false;
    }

    public static class SettingVSFragment extends PreferenceFragment implements FragmentCompat.OnRequestPermissionsResultCallback {

        private static final String TAG = "SettingVSFragment";

        SharedPreferences mSharedPreference;
        Preference mFolderBrowserPreference;

        /**
         * Keeps the folder summary in step with "FileDownloadPath" in the "Preference" file, e.g.
         * after onActivityResult writes a newly chosen path.
         */
        SharedPreferences.OnSharedPreferenceChangeListener mListener = (sharedPreferences, key) -> {
            if (key.equals("FileDownloadPath")) {
                mFolderBrowserPreference.setSummary(sharedPreferences.getString(key, Common.DEFAULT_DOWNLOAD_PATH));
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_video_setting);
            // Two stores are used: the default preferences hold capability flags and
            // "enable_subtitle", while the "Preference" file holds the download path.
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            {
                // The listener is held in a field and unregistered in onDestroy; SharedPreferences
                // keeps registered listeners only weakly, so a field is needed to keep it alive.
                mSharedPreference = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
                mSharedPreference.registerOnSharedPreferenceChangeListener(mListener);
            }
            PreferenceCategory videoSetting = (PreferenceCategory) getPreferenceScreen().findPreference("video_setting_category");
            final PreferenceCategory subtitleSetting = (PreferenceCategory) findPreference("subtitle_setting");
            final SwitchPreference port = (SwitchPreference) videoSetting.findPreference("enable_http_stream");
            final EditTextPreference httpPort = (EditTextPreference) videoSetting.findPreference("http_port");

            final ListPreference quality = (ListPreference) findPreference("quality");
            final SwitchPreference enableTranscoding = (SwitchPreference) findPreference("enable_transcoding");
            final SwitchPreference enableSubtitle = (SwitchPreference) subtitleSetting.findPreference("enable_subtitle");
            final Preference dlSubtitle = subtitleSetting.findPreference("auto_download_subtitle");

            // When HTTP streaming can be switched, the port editor is enabled only while the
            // switch is on; otherwise both entries are removed from the category.
            if (Utils.isSupportSwitchToHttpUrl()) {
                port.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean newValueBool = (Boolean) newValue;
                        // Returning true lets the new switch value be saved; the port editor's
                        // enabled state follows it at once.
                        if (newValueBool) {
                            httpPort.setEnabled(true);
                        } else {
                            httpPort.setEnabled(false);
                        }
                        return true;
                    }
                });

                // Change listeners only fire on later edits, so the initial enabled state and
                // summary are taken from Common's current values.
                httpPort.setEnabled(Common.isEnableHttpStream(App.getContext()));
                httpPort.setSummary(Common.getHttpPort(App.getContext()));
                httpPort.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String newValueStr = (String) newValue;
                        httpPort.setSummary(newValueStr);

                        return true;
                    }
                });
            } else {
                videoSetting.removePreference(port);
                videoSetting.removePreference(httpPort);
            }

            // Missing flags default to true, so transcoding options and the video category stay
            // visible unless a false value has been stored.
            boolean isSupportTranscode = preferences.getBoolean("support_transcode", true);
            boolean isSupportRemux = preferences.getBoolean("support_remux", true);

            if (isSupportTranscode) {
                final String auto = getString(R.string.str_stream_auto);
                // High and low labels combine two strings via "%s (%s)"; the same high label is
                // reused as the fixed summary when transcoding is off.
                final String high = String.format("%s (%s)", getString(R.string.stream_quality_high), getString(R.string.str_stream_quality_first));
                final String medium = getString(R.string.stream_quality_medium);
                final String low = String.format("%s (%s)", getString(R.string.stream_quality_low), getString(R.string.str_stream_speed_first));
                // setEntries replaces only the labels; they pair by position with the entry values
                // from the XML, so this auto, high, medium, low order has to match that array.
                quality.setEntries(new CharSequence[]{auto, high, medium, low});
                quality.setSummary(quality.getEntry());
                quality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String newValueStr = (String) newValue;
                        String newLableStr = newValueStr;
                        // Any value ending in "auto" gets the auto label; a value matching none of
                        // the cases is shown as its raw string.
                        if (newValueStr.endsWith("auto")) {
                            newLableStr = auto;
                        } else if (newValueStr.equals("high")) {
                            newLableStr = high;
                        } else if (newValueStr.equals("medium")) {
                            newLableStr = medium;
                        } else if (newValueStr.equals("low")) {
                            newLableStr = low;
                        }

                        preference.setSummary(newLableStr);
                        return true;
                    }
                });

                // This overrides the summary set above: with transcoding off, quality is disabled
                // and shows the high label whatever value is stored.
                if (Common.isEnableTranscode(getActivity())) {
                    quality.setEnabled(true);
                    quality.setSummary(quality.getEntry());
                } else {
                    quality.setEnabled(false);
                    quality.setSummary(high);
                }

                final String stableDefaultQuality = high;
                enableTranscoding.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Repeats the initial rule on toggle; getEntry still reflects the stored
                        // quality, so turning transcoding back on restores its label.
                        if ((Boolean) newValue) {
                            quality.setEnabled(true);
                            quality.setSummary(quality.getEntry());
                        } else {
                            quality.setEnabled(false);
                            quality.setSummary(stableDefaultQuality);
                        }
                        return true;
                    }
                });
            } else {
                videoSetting.removePreference(enableTranscoding);
                videoSetting.removePreference(quality);
            }


            // When remux is unsupported, the whole video category goes, including anything
            // configured in it above.
            if (!isSupportRemux) {
                getPreferenceScreen().removePreference(videoSetting);
            }

            // Toggling these switches updates global flags in Common immediately, so other screens
            // see the change without rereading preferences.
            if (ConnectionManager.isSupportWatchRatio()) {
                SwitchPreference isShowWR = (SwitchPreference) findPreference("display_watch_ratio");
                isShowWR.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Common.gIsShowWatchRatio = (Boolean) newValue;
                        return true;
                    }
                });

                SwitchPreference isShowUW = (SwitchPreference) findPreference("display_unwatch_mark");
                isShowUW.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Common.gIsShowUnwatchMark = (Boolean) newValue;
                        return true;
                    }
                });
            } else {
                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("display_setting");
                getPreferenceScreen().removePreference(preferenceCategory);
            }

            // The download category is kept only when Utils.isSupportedWebAPI accepts version 1 of
            // this API; the shown path falls back to Common.DEFAULT_DOWNLOAD_PATH.
            boolean isSupportDownload = Utils.isSupportedWebAPI("SYNO.VideoStation.Video",1);
            if (isSupportDownload) {
                String savePath = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE)
                        .getString("FileDownloadPath", Common.DEFAULT_DOWNLOAD_PATH);
                mFolderBrowserPreference = findPreference("download");
                mFolderBrowserPreference.setSummary(savePath);
                mFolderBrowserPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The click itself saves nothing; the path is stored later by the
                        // activity's onActivityResult under REQUEST_CODE.
                        PermissionUtils.checkPermission(getActivity(), REQUEST_CODE);
                        return true;
                    }
                });
            } else {
                getPreferenceScreen().removePreference(findPreference("file_download_category"));
            }

            if (DeviceCustomization.isBlackListDevice()) {
                getPreferenceScreen().removePreference(findPreference("remote_play_control_category"));
            }

            // The auto-download entry appears only when the server supports it and subtitles are
            // enabled. For example, with support present and "enable_subtitle" stored false, it is
            // removed below, and switching subtitles on adds it back.
            final boolean supportDLSubtitle = ConnectionManager.isSupportAutoDownloadSubtitle();
            boolean enableSubtitleChecked = preferences.getBoolean("enable_subtitle", true);
            enableSubtitle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Without server support the entry is never added back, whatever the switch
                    // value.
                    if (supportDLSubtitle) {
                        if ((Boolean) newValue) {
                            subtitleSetting.addPreference(dlSubtitle);
                        } else {
                            subtitleSetting.removePreference(dlSubtitle);
                        }
                    }
                    return true;
                }
            });

            if (!supportDLSubtitle || !enableSubtitleChecked) {
                subtitleSetting.removePreference(dlSubtitle);
            }
        }

        @Override
        public void onDestroy() {
            // Pairs with the registration in onCreate, so the "Preference" file stops calling back
            // into a destroyed fragment.
            if (mSharedPreference != null) {
                mSharedPreference.unregisterOnSharedPreferenceChangeListener(mListener);
            }
            super.onDestroy();
        }
    }

    public static class SettingLoginInfoFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_login_info);
            // The application context is used for package info and preferences, not the hosting
            // activity.
            Context context = App.getContext();
            String versionStr = "";
            int versionCode = 0;
            // If the package lookup fails, the name stays "" and the code 0, giving "-000" before
            // the suffix.
            try {
                versionStr = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // %03d pads the code to three digits: name "1.2.3" with code 45 becomes "1.2.3-045",
            // then "(China)" is appended.
            versionStr = String.format(Locale.US, "%s-%03d", versionStr, versionCode);
            versionStr += "(China)";

            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Host and account come from the default preferences and show as blank when absent.
            String hostStr = preferences.getString("ip_port", "");
            String accountStr = preferences.getString("account", "");
            Preference version = findPreference("version");
            version.setSummary(versionStr);

            Preference host = (Preference) findPreference("host");
            host.setSummary(hostStr);

            Preference account = (Preference) findPreference("account");
            account.setSummary(accountStr);

            Preference logout = (Preference) findPreference("logout");
            logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Logout is left to Utils.askForLogout; returning true marks the click
                    // handled.
                    Utils.askForLogout(getActivity());
                    return true;
                }
            });

            PreferenceScreen settings = (PreferenceScreen) findPreference("settings");
            settings.findPreference("terms_eula");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the folder request is handled here; the result code is not examined, so any result
        // that carries a URI is stored.
        if(REQUEST_CODE == requestCode) {
            if(data != null && data.getData() != null) {
                // SAFUtils converts the tree URI to a path; writing it to the "Preference" file
                // triggers the fragment's listener, which updates the folder summary.
                String folderPath = data.getData() != null ? SAFUtils.getPathFromTreeUri(data.getData()) : null;
                SharedPreferences preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
                preferences.edit().putString("FileDownloadPath", folderPath).apply();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
