/*
 * Builds the main settings screen from XML and fills the host and account summaries from the
 * default shared preferences. It removes the categories and items that the server or device does
 * not support. It also wires listeners that keep dependent items enabled and their summaries in
 * step with the switches above them. The download folder is tracked separately, in the private
 * "Preference" file: a change listener registered in onCreatePreferences and removed in onDestroy
 * refreshes its summary. Picking a folder goes through a storage-permission request whose answer
 * comes back through onActivityResult under the shared storage request code.
 */
package com.zalvono.dsvideo.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.download.DownloadPermissionUtils;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.DeviceCustomization;
import com.zalvono.dsvideo.utils.DialogHelper;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.sylibx.synofile.PermissionUtils;

import java.io.FileNotFoundException;

public class SettingFragment extends PreferenceFragmentCompat implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Id handed to the no-download-permission dialog shown from onActivityResult.
     */
    private static final int DIALOG_ID_NO_PERMISSION = 0;

    /**
     * Assigned inside updateDownloadPathSummary, so it stays null until that method has run once.
     */
    Preference mFolderBrowserPreference;
    /**
     * The private "Preference" file, kept so the same listener can be unregistered in onDestroy;
     * it is null until onCreatePreferences runs.
     */
    SharedPreferences mSharedPreference;

    /**
     * Registered only on the "Preference" file, and it reacts only to the download-path key,
     * refreshing that one summary.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mListener = (sharedPreferences, key) -> {
        if ("FileDownloadPath".equals(key)) {
            updateDownloadPathSummary();
        }
    };

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    /**
     * Called during {@link #onCreate(Bundle)} to supply the preferences for this fragment.
     * Subclasses are expected to call {@link #setPreferenceScreen(PreferenceScreen)} either
     * directly or via helper methods such as {@link #addPreferencesFromResource(int)}.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state,
     *                           this is the state.
     * @param rootKey            If non-null, this preference fragment should be rooted at the
     *                           {@link PreferenceScreen} with this key.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        getActivity().setTitle(R.string.settings);

        // Both setup steps run before the about section is appended, so the about items end up
        // last on the screen.
        setAccountInfo();
        setPreferences();
        // The listener is registered after setPreferences has already drawn the initial download
        // summary, so it only catches later changes.
        mSharedPreference = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        mSharedPreference.registerOnSharedPreferenceChangeListener(mListener);
        addPreferencesFromResource(R.xml.pref_about);
    }

    /**
     * Missing host or account keys fall back to an empty summary rather than null.
     */
    private void setAccountInfo() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String host = pref.getString("ip_port", "");
        String account = pref.getString("account", "");

        Preference hostInfo = findPreference("host");
        hostInfo.setSummary(host);

        Preference accountInfo = findPreference("account");
        accountInfo.setSummary(account);

        Preference logout = findPreference("logout");
        logout.setOnPreferenceClickListener(preference -> {
            // Returning true marks the logout click as handled.
            Utils.askForLogout(getActivity());
            return true;
        });
    }

    private void setPreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        PreferenceCategory videoCategory = (PreferenceCategory) findPreference("video_setting_category");
        PreferenceCategory subtitleCategory = (PreferenceCategory) findPreference("subtitle_setting");
        // Both HTTP items are looked up inside the video category because that is the group they
        // must be removed from.
        SwitchPreference enableHttpStreamPrefer = (SwitchPreference) videoCategory.findPreference("enable_http_stream");
        EditTextPreference httpPort = (EditTextPreference) videoCategory.findPreference("http_port");
        ListPreference qualityPrefer = (ListPreference) findPreference("quality");
        SwitchPreference enableTranscodePrefer = (SwitchPreference) findPreference("enable_transcoding");
        SwitchPreference displayWatchRatio = (SwitchPreference) findPreference("display_watch_ratio");
        SwitchPreference displayUnwatchMark = (SwitchPreference) findPreference("display_unwatch_mark");
        SwitchPreference enableShowSubtitle = (SwitchPreference) subtitleCategory.findPreference("enable_subtitle");
        Preference autoDownloadSubtitlePreference = subtitleCategory.findPreference("auto_download_subtitle");

        if (Utils.isSupportSwitchToHttpUrl()) {
            enableHttpStreamPrefer.setOnPreferenceChangeListener((preference, o) -> {
                // The new switch value arrives in o before it is saved, so the port field is
                // enabled or disabled in step with the toggle.
                httpPort.setEnabled((Boolean) o);
                return true;
            });

            httpPort.setEnabled(Common.isEnableHttpStream(App.getContext()));
            httpPort.setSummary(Common.getHttpPort(App.getContext()));
            // The summary shows the newly typed port; the listener receives it before it is
            // stored.
            httpPort.setOnPreferenceChangeListener((preference, o) -> {
                httpPort.setSummary((String) o);
                return true;
            });
        } else {
            // Without HTTP URL support, both the switch and the port field are taken off the
            // screen.
            videoCategory.removePreference(enableHttpStreamPrefer);
            videoCategory.removePreference(httpPort);
        }

        // The labels are built in code. ListPreference matches labels to the XML entry values by
        // position, so these four must stay in the same order as those values.
        String auto = getString(R.string.str_stream_auto);
        String high = getString(R.string.stream_quality_high)
                + " (" + getString(R.string.str_stream_quality_first) + ")";
        String medium = getString(R.string.stream_quality_medium);
        String low = getString(R.string.stream_quality_low)
                + " (" + getString(R.string.str_stream_speed_first) + ")";

        qualityPrefer.setEntries(new CharSequence[]{auto, high, medium, low});

        qualityPrefer.setSummary(qualityPrefer.getEntry());

        // During this callback the stored value is still the old one, so getEntry would return the
        // previous label; the label is derived from o instead. For example, "medium" gives the
        // medium label, any value ending in "auto" gives the auto label, and an unrecognised value
        // is shown as is.
        qualityPrefer.setOnPreferenceChangeListener((preference, o) -> {
            String entry = auto;
            String value = (String) o;
            if (!value.endsWith("auto")) {
                if (value.equals("high")) {
                    entry = high;
                } else if (value.equals("medium")) {
                    entry = medium;
                } else if (value.equals("low")) {
                    entry = low;
                } else {
                    // Not supported.
                    entry = value;
                }
            }

            preference.setSummary(entry);
            return true;
        });

        // When transcoding is off, the quality list is disabled and its summary is pinned to the
        // high label, whatever quality is stored.
        if (Common.isEnableTranscode(getActivity())) {
            qualityPrefer.setEnabled(true);
            qualityPrefer.setSummary(qualityPrefer.getEntry());
        } else {
            qualityPrefer.setEnabled(false);
            qualityPrefer.setSummary(high);
        }
        enableTranscodePrefer.setOnPreferenceChangeListener((preference, o) -> {
            if ((Boolean) o) {
                qualityPrefer.setEnabled(true);
                // Only the transcoding switch changed here, so getEntry still gives the stored
                // quality's label.
                qualityPrefer.setSummary(qualityPrefer.getEntry());
            } else {
                qualityPrefer.setEnabled(false);
                qualityPrefer.setSummary(high);
            }
            return true;
        });

        // Both flags default to true when the keys have never been written, so the items stay
        // visible.
        final boolean supportTranscode = pref.getBoolean("support_transcode", true);
        final boolean supportRemux = pref.getBoolean("support_remux", true);

        if (!supportTranscode) {
            videoCategory.removePreference(enableTranscodePrefer);
            videoCategory.removePreference(qualityPrefer);
        }

        // Removing the whole video category also drops the HTTP stream items inside it.
        if (!supportRemux) {
            getPreferenceScreen().removePreference(videoCategory);
        }

        // Must run before the next statement, because it is what assigns mFolderBrowserPreference.
        updateDownloadPathSummary();

        mFolderBrowserPreference.setOnPreferenceClickListener(preference -> {
            try {
                // If the current path already has permission, a plain permission check runs.
                // Otherwise the check also gets a home path, left empty when Utils.isSdk29() is
                // true. A FileNotFoundException falls back to the plain check.
                if (DownloadPermissionUtils.permissionGranted(getDownloadPath())) {
                    PermissionUtils.checkPermission(this, DownloadPermissionUtils.getREQUEST_CODE_STORAGE());
                } else {
                    String homePath = "";
                    if (!Utils.isSdk29())
                        homePath =
                                DownloadPermissionUtils.getDownloadPermissionPath(getContext());
                    PermissionUtils.checkPermission(this, DownloadPermissionUtils.getREQUEST_CODE_STORAGE(), homePath, false);
                }
            } catch (FileNotFoundException e) {
                PermissionUtils.checkPermission(this, DownloadPermissionUtils.getREQUEST_CODE_STORAGE());
            }
            return true;
        });

        // The download category is kept only when the server reports version 1 of this web API.
        if (!Utils.isSupportedWebAPI("SYNO.VideoStation.Video", 1)) {
            getPreferenceScreen().removePreference(findPreference("file_download_category"));
        }

        if (ConnectionManager.isSupportWatchRatio()) {
            // Both switches write straight into global flags in Common, so the change applies at
            // once without rereading preferences.
            displayWatchRatio.setOnPreferenceChangeListener((preference, o) -> {
                Common.gIsShowWatchRatio = (Boolean) o;
                return true;
            });

            displayUnwatchMark.setOnPreferenceChangeListener((preference, o) -> {
                Common.gIsShowUnwatchMark = (Boolean) o;
                return true;
            });
        } else {
            getPreferenceScreen().removePreference(findPreference("display_setting"));
        }

        if (DeviceCustomization.isBlackListDevice()) {
            getPreferenceScreen().removePreference(findPreference("remote_play_control_category"));
        }

        // Read once here and captured by the subtitle listener below.
        final boolean supportAutoDownloadSubtitle = ConnectionManager.isSupportAutoDownloadSubtitle();
        final boolean isEnableShowSubtitle = pref.getBoolean("enable_subtitle", true);

        // The auto-download item follows the subtitle switch only when the server supports auto
        // download; otherwise the switch changes nothing else.
        enableShowSubtitle.setOnPreferenceChangeListener((preference, o) -> {
            if (supportAutoDownloadSubtitle) {
                if ((boolean) o) {
                    subtitleCategory.addPreference(autoDownloadSubtitlePreference);
                } else {
                    subtitleCategory.removePreference(autoDownloadSubtitlePreference);
                }
            }
            return true;
        });

        // Sets the starting state to match the listener: the item is hidden when auto download is
        // unsupported or subtitles are off.
        if (!supportAutoDownloadSubtitle || !isEnableShowSubtitle) {
            subtitleCategory.removePreference(autoDownloadSubtitlePreference);
        }
    }

    @Override
    public void onDestroy() {
        // The null check covers a fragment destroyed before onCreatePreferences assigned the file.
        if (mSharedPreference != null) {
            mSharedPreference.unregisterOnSharedPreferenceChangeListener(mListener);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the storage request code is handled here; every other request is passed to the
        // superclass.
        if (DownloadPermissionUtils.getREQUEST_CODE_STORAGE() == requestCode) {
            Context context = getContext();
            if (context != null) {
                // The chosen path is written before the permission check, and data may be null
                // here.
                DownloadPermissionUtils.writeChosenDlPathToPref(context, data);
                try {
                    if (DownloadPermissionUtils.permissionGranted(context)) {
                        // When data is null, the summary is refreshed directly.
                        if (data == null) {
                            updateDownloadPathSummary();
                        }
                    } else {
                        // Permission is still missing after the picker, so a dialog explains that
                        // downloads cannot be saved.
                        DialogHelper.showNoDownloadPermissionDialog(getActivity(), DIALOG_ID_NO_PERMISSION);
                    }
                } catch (FileNotFoundException e) {
                    // Refreshing the summary here shows the no-path error text.
                    updateDownloadPathSummary();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Picks one of three summaries: the stored path, the permission-denied text when the path
     * lacks permission, or the no-path error when the check throws FileNotFoundException.
     */
    private void updateDownloadPathSummary() {
        String downloadPath = getDownloadPath();
        try {
            if (!DownloadPermissionUtils.permissionGranted(getDownloadPath())) {
                downloadPath = requireContext().getString(R.string.storage_permission_denied_preference);
            }
        } catch (FileNotFoundException e) {
            downloadPath = getString(R.string.error_dest_no_path);
        }
        // The field is looked up again on every call, which is how setPreferences gets it before
        // attaching the click listener.
        mFolderBrowserPreference = findPreference("download");
        mFolderBrowserPreference.setSummary(downloadPath);
    }

    private String getDownloadPath() {
        SharedPreferences pref = requireActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // Falls back to Common.DEFAULT_DOWNLOAD_PATH when no folder has been chosen.
        return pref.getString("FileDownloadPath", Common.DEFAULT_DOWNLOAD_PATH);
    }
}
