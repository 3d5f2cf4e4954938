/*
 * Shows a read-only login information step (app version, the server address the user entered, the
 * account) with a logout entry, and a yes/no confirmation step placed on top of it. The activity
 * adds the info step as root only on first creation. Choosing logout adds the confirmation step to
 * the back stack, so its "no" just pops back. Its "yes" starts a background logout through the
 * shared WebApiConnectionManager instance, finishes this activity and those below it with the same
 * affinity via finishAffinity, and opens WelcomeActivity with a "logout" flag.
 */
package com.zalvono.dsvideo.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.sylib.net.NetworkTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LoginInfoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle state){
        super.onCreate(state);

        // On re-creation the fragment manager restores the step from state itself, so adding it
        // again would put a second root on screen.
        if (state == null){
            GuidedStepSupportFragment.addAsRoot(this, new LoginInfoFragment(), android.R.id.content);
        }
    }

    public static class LoginInfoFragment extends GuidedStepSupportFragment {
        /**
         * Only the logout row is built with this id, and the click handler reacts to nothing else.
         */
        private static final int LOGOUT = 0;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.login_information);
            String breadcrumb = "";
            String description = "";
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_person);
            return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            // Shared singleton whose login data supplies the address and account rows.
            WebApiConnectionManager cm = WebApiConnectionManager.getInstance();

            // The three info rows are infoOnly and disabled, so they only display text and cannot
            // be chosen.
            GuidedAction appVersion = new GuidedAction.Builder(getActivity())
                    .title(R.string.version)
                    .description(getAppVersion())
                    .multilineDescription(true)
                    .infoOnly(true)
                    .enabled(false)
                    .build();
            actions.add(appVersion);

            GuidedAction dsAddr = new GuidedAction.Builder(getActivity())
                    .title(R.string.disk_station)
                    .description(cm.getLoginData().getUserInputAddress())
                    .multilineDescription(true)
                    .infoOnly(true)
                    .enabled(false)
                    .build();
            actions.add(dsAddr);

            GuidedAction account = new GuidedAction.Builder(getActivity())
                    .title(R.string.login_account)
                    .description(cm.getLoginData().getAccount())
                    .multilineDescription(true)
                    .infoOnly(true)
                    .enabled(false)
                    .build();
            actions.add(account);

            GuidedAction logout = new GuidedAction.Builder(getActivity())
                    .id(LOGOUT)
                    .title(R.string.logout_title)
                    .checked(true)
                    .build();
            actions.add(logout);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == LOGOUT){
                // Adding the confirmation step onto the back stack lets its "no" choice return
                // here with popBackStack.
                GuidedStepSupportFragment.add(getFragmentManager(), new LogoutFragment());
            }
        }

        /**
         * Builds "versionName-versionCode" with the code zero-padded to three digits: name "2.1"
         * with code 7 gives "2.1-007". If the package lookup throws, the defaults stay and the
         * result is "-000". A null versionName prints as "null". Locale.ENGLISH keeps the digits
         * ASCII whatever the device locale.
         */
        private String getAppVersion(){
            String version = "";
            int code = 0;
            try {
                version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                code = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return String.format(Locale.ENGLISH, "%s-%03d", version, code);
        }

    }

    public static class LogoutFragment extends GuidedStepSupportFragment{
        /**
         * ENABLE (0) is the "yes" row and DISABLE (1) the "no" row; the click switch matches on
         * these ids.
         */
        private static final int DISABLE = 1;
        private static final int ENABLE = 0;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.logout_title);
            String breadcrumb = "";
            String description = "";
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_person);
            return new GuidanceStylist.Guidance(title, breadcrumb, description, icon);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            GuidedAction enable = new GuidedAction.Builder(getActivity())
                    .id(ENABLE)
                    .title(R.string.str_yes)
                    .build();
            actions.add(enable);

            GuidedAction disable = new GuidedAction.Builder(getActivity())
                    .id(DISABLE)
                    .title(R.string.str_no)
                    .build();
            actions.add(disable);
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm = getFragmentManager();
            int id = (int)action.getId();
            switch (id){
                case ENABLE:
                    // The logout is only started here, not awaited, before the activity stack is
                    // finished and the welcome screen is opened with "logout" set to true.
                    logout();
                    getActivity().finishAffinity();
                    Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                    intent.putExtra("logout",true);
                    startActivity(intent);
                    break;
                case DISABLE:
                    // Returns to the info step underneath.
                    fm.popBackStack();
                    break;
            }

        }

        /**
         * Runs WebApiConnectionManager.logout() on the shared AsyncTask thread pool. The
         * completion and exception listeners are empty, so neither the result nor a failure
         * changes the UI.
         */
        private void logout() {
            NetworkTask<Void, Void, Void> mTask = new NetworkTask<Void, Void, Void>() {

                @Override
                protected Void doNetworkAction() throws IOException {
                    WebApiConnectionManager cm = WebApiConnectionManager.getInstance();
                    cm.logout();
                    return null;
                }
            };
            mTask.setOnCompleteListener(new NetworkTask.OnCompleteListener<Void>() {
                @Override
                public void onComplete(Void result) {

                }

            });
            mTask.setOnGenericExceptionListener(new NetworkTask.OnExceptionListener() {
                @Override
                public void onException(Exception e) {

                }
            });
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
