/*
 * Hosts a two-step leanback guided settings flow for subtitles. The activity adds
 * SubtitleSettingFragment as the root step only on a fresh start, because on recreation the
 * fragment manager restores it. The root step lists one action whose description shows the stored
 * auto-download flag as yes or no. Clicking it pushes AutoDownloadSubSettingFragment, whose yes
 * and no actions write the flag to GeneralConfig and pop back.
 */
package com.zalvono.dsvideo.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalvono.dsvideo.GeneralConfig;
import com.zalvono.dsvideo.R;

import java.util.List;

public class SubtitleSettingsActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, new SubtitleSettingFragment(),
                    android.R.id.content);
        }
    }

    /**
     * The root GuidedStep Fragment
     */
    public static class SubtitleSettingFragment extends GuidedStepSupportFragment {

        /**
         * Id of the single root action; onGuidedActionClicked and updateValue both switch on it.
         */
        private static final int AUTO_DOWNLOAD_SUB = 0;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.settings_subtitle);
            String desc = "";
            String breadcrumb = "";
            // Same subtitle icon as the settings grid card, with an empty description and
            // breadcrumb.
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_subtitle_setting);
            return new GuidanceStylist.Guidance(title, desc, breadcrumb, icon);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(getActivity())
                    .id(AUTO_DOWNLOAD_SUB)
                    .title(R.string.auto_download_subtitle)
                    .build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm = getFragmentManager();
            // Ids are small constants, so narrowing the long id to int keeps its value.
            int id = (int) action.getId();
            switch (id) {
                case AUTO_DOWNLOAD_SUB:
                    // Pushes the yes/no step on top of this one through the fragment manager.
                    GuidedStepSupportFragment.add(fm, new AutoDownloadSubSettingFragment());
                    break;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Runs on every resume, not only the first, so the description follows whatever value
            // the child step stored.
            updateValue();
        }

        /**
         * Update values in current actions
         */
        private void updateValue() {
            // Walks all actions and matches by id; the description is rebuilt from GeneralConfig
            // each time, e.g. a stored true shows str_yes.
            for (GuidedAction action : getActions()) {
                int id = (int)action.getId();
                switch (id) {
                    case AUTO_DOWNLOAD_SUB:
                        action.setDescription(getString(GeneralConfig.isAutoDownloadSubtitle() ?
                                R.string.str_yes : R.string.str_no));
                        // The row was bound before this runs: rebind it to show the new text.
                        notifyActionChanged(getActions().indexOf(action));
                        break;
                }
            }
        }
    }

    public static class AutoDownloadSubSettingFragment extends GuidedStepSupportFragment {

        /**
         * ENABLE stores true and DISABLE stores false in onGuidedActionClicked.
         */
        private static final int ENABLE = 0;
        private static final int DISABLE = 1;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.auto_download_subtitle);
            String desc = "";
            String breadcrumb = "";
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_subtitle_setting);
            return new GuidanceStylist.Guidance(title, desc, breadcrumb, icon);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

            actions.add(new GuidedAction.Builder(getActivity())
                    .id(ENABLE)
                    .title(R.string.str_yes)
                    .build());
            actions.add(new GuidedAction.Builder(getActivity())
                    .id(DISABLE)
                    .title(R.string.str_no)
                    .build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fm = getFragmentManager();
            int id = (int) action.getId();

            switch (id) {
                case ENABLE:
                    GeneralConfig.setIsAutoDownloadSubtitle(true);
                    break;

                case DISABLE:
                    GeneralConfig.setIsAutoDownloadSubtitle(false);
                    break;
            }
            // Runs after either choice, so any click closes this step and returns to the previous
            // one.
            fm.popBackStack();
        }
    }
}
