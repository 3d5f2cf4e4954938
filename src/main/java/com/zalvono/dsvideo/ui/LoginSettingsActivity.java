/*
 * Lets the user view and change two login preferences, HTTPS and remember-me, which are stored as
 * booleans in the private shared preferences file PREF_NAME. The root step lists both with an
 * on/off description read from those preferences. Choosing one adds a sub-step that writes the new
 * value and pops back. When the root step resumes after that pop, onResume re-reads the
 * preferences and rebinds the rows so the descriptions match what is stored. A missing key reads
 * as false for HTTPS and true for remember-me, and those defaults are repeated at every read, so
 * any change to them must be made in each place.
 */
package com.zalvono.dsvideo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalvono.dsvideo.R;
import com.zalvono.sylib.history.ShareHistoryManager;

import java.util.List;

public class LoginSettingsActivity extends FragmentActivity {
    /**
     * Any code reading these settings must use this file name and these two keys.
     */
    public static final String PREF_NAME = "login_setting_pref";
    public static final String HTTPS_SETTING = "https_setting";
    public static final String SAVE_IP_ACCOUNT = "save_ip_account";

    @Override
    protected void onCreate(Bundle state){
        super.onCreate(state);

        // On re-creation the fragment manager restores the step itself, so the root is added only
        // on first creation.
        if (state == null){
            GuidedStepSupportFragment.addAsRoot(this, new LoginSettingsFragment(), android.R.id.content);
        }
    }

    public static class LoginSettingsFragment extends GuidedStepSupportFragment {
        private static final int OPTION_HTTPS = 0;
        private static final int OPTION_REMEMBER_ME = 1;
        private static final int BACK = 2;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.login_settings);
            String breadcrumb = "";
            String description = "";
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_setting);
            return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            SharedPreferences pref = getActivity().getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
            // Missing keys read as off for HTTPS and on for remember-me; onResume must use the
            // same defaults.
            String httpsStatus = pref.getBoolean(HTTPS_SETTING, false) ? getString(R.string.on) : getString(R.string.off);
            String rememberMeStatus = pref.getBoolean(SAVE_IP_ACCOUNT, true) ? getString(R.string.on) : getString(R.string.off);

            GuidedAction enable = new GuidedAction.Builder(getActivity())
                    .id(OPTION_HTTPS)
                    .title("HTTPS")
                    .description(httpsStatus)
                    .build();
            actions.add(enable);

            GuidedAction rememberMe = new GuidedAction.Builder(getActivity())
                    .id(OPTION_REMEMBER_ME)
                    .title(getString(R.string.str_remember_me))
                    .description(rememberMeStatus)
                    .build();
            actions.add(rememberMe);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm = getFragmentManager();
            int id = (int) action.getId();
            switch (id) {
                case OPTION_HTTPS:
                    // Sub-steps go onto the back stack, so their popBackStack returns here and
                    // this step's onResume runs again.
                    GuidedStepSupportFragment.add(fm, new HttpsFragment());
                    break;

                case OPTION_REMEMBER_ME:
                    GuidedStepSupportFragment.add(fm, new RememberMeFragment());
                    break;
                case BACK:
                    getActivity().finishAfterTransition();
                    break;
            }

        }

        @Override
        public void onResume() {
            super.onResume();

            SharedPreferences pref = getActivity().getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
            String httpsStatus = pref.getBoolean(HTTPS_SETTING, false) ?
                    getString(R.string.on) : getString(R.string.off);
            String rememberMeStatus = pref.getBoolean(SAVE_IP_ACCOUNT, true) ?
                    getString(R.string.on) : getString(R.string.off);

            List<GuidedAction> actions = getActions();
            // The null check skips the refresh when there is no action list.
            if (actions != null) {
                for (GuidedAction action : actions) {
                    if (action.getId() == OPTION_HTTPS) {
                        action.setDescription(httpsStatus);
                    }
                    if (action.getId() == OPTION_REMEMBER_ME) {
                        action.setDescription(rememberMeStatus);
                    }
                    // The rows were bound before this runs: rebind it to show the new text.
                    notifyActionChanged(actions.indexOf(action));
                }
            }
        }
    }

    /**
     * Stores the remember-me preference from an on/off choice and returns to the settings step.
     */
    public static class RememberMeFragment extends GuidedStepSupportFragment{
        private static final int DISABLE = 1;
        private static final int ENABLE = 0;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.remember_me);
            String breadcrumb = "";
            String description = "";
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_setting);
            return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction enable = new GuidedAction.Builder(getActivity())
                    .id(ENABLE)
                    .title(R.string.on)
                    .build();
            actions.add(enable);

            GuidedAction disable = new GuidedAction.Builder(getActivity())
                    .id(DISABLE)
                    .title(R.string.off)
                    .build();
            actions.add(disable);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm = getFragmentManager();
            int id = (int)action.getId();
            // Only the ENABLE row (id 0) means on; any other id stores false.
            boolean rememberMe = (id == ENABLE);

            // Auto-login in the shared history for this package is disabled on either choice,
            // before the new value is stored.
            ShareHistoryManager.getInstance(getActivity(), "com.zalvono.dsvideo").disableAutoLogin();
            SharedPreferences pref = getActivity().getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so the read in onResume after the pop already sees the new value.
            pref.edit().putBoolean(SAVE_IP_ACCOUNT, rememberMe).apply();

            fm.popBackStack();
        }
    }

    /**
     * Stores the HTTPS preference. Turning it on first shows an alert, and this step stays on
     * screen until the alert's OK is pressed.
     */
    public static class HttpsFragment extends GuidedStepSupportFragment{
        private static final int DISABLE = 1;
        private static final int ENABLE = 0;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.settings_https);
            String breadcrumb = "";
            String description = "";
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_setting);
            return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction enable = new GuidedAction.Builder(getActivity())
                    .id(ENABLE)
                    .title(R.string.on)
                    .checked(true)
                    .build();
            actions.add(enable);

            GuidedAction disable = new GuidedAction.Builder(getActivity())
                    .id(DISABLE)
                    .title(R.string.off)
                    .build();
            actions.add(disable);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            final FragmentManager fm = getFragmentManager();
            int id = (int)action.getId();
            // Stays false for DISABLE or any other id.
            boolean usingHttps = false;
            switch (id){
                case ENABLE:
                    usingHttps = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The dialog does not block: the preference below is saved as true at once,
                    // and only the pop waits for OK.
                    builder.setMessage(R.string.alert_turn_on_https)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    fm.popBackStack();
                                }
                            })
                            .show();
                    break;
                case DISABLE:
                    fm.popBackStack();
                    break;
            }
            // Runs for either choice, after the switch has set usingHttps.
            SharedPreferences pref = getActivity().getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
            pref.edit().putBoolean(HTTPS_SETTING, usingHttps).apply();
        }
    }
}
