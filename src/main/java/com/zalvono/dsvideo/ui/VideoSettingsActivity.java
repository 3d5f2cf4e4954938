/*
 * Settings screen for video playback, built from leanback guided steps. A root step lists one row
 * per setting, and clicking a row pushes a sub-step. Each sub-step writes one GeneralConfig value
 * and pops itself off the back stack. When the root shows again, its onResume rebuilds the rows
 * from the current configuration and refreshes their descriptions, so a new choice, and any rows
 * it adds or removes, becomes visible. Every setting lives in GeneralConfig; the fragments hold
 * only fixed action ids.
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
import com.zalvono.dsvideo.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Video Settings.
 */
public class VideoSettingsActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start adds the root step. On re-creation the fragment manager restores the
        // existing step stack, and adding it again would stack a second root step over the
        // restored one.
        if(savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, new VideoSettingFragment(), android.R.id.content);
        }
    }

    /**
     * Root step: each row's id decides both the sub-step opened on click and the GeneralConfig
     * getter that fills in the row's description.
     */
    public static class VideoSettingFragment extends GuidedStepSupportFragment {
        /**
         * These ids are the switch keys in both onGuidedActionClicked and updateValue, so each
         * must stay unique within this fragment; the on-screen order of rows comes from
         * addActions, not from these values.
         */
        private static final int ENABLE_TRANSCODE = 0;
        private static final int PLAY_QUALITY = 1;
        private static final int AC3_PASSTHROUTH = 2;
        private static final int DTS_PASSTHROUTH = 3;
        private static final int DISPLAY_UNWATCH_MARK = 4;
        private static final int FORCE_OPEN_THIRD_PARTY_PLAYER = 5;
        private static final int AC3_PASSTHROUTH_THIRD_PARTY = 6;

        /**
         * The guidance shows only a title and the shared video settings icon; its description and
         * breadcrumb are empty strings, and the sub-steps below use the same layout.
         */
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.settings_video);
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_video_setting);
            return new GuidanceStylist.Guidance(title, "", "", icon);
        }

        /**
         * The initial rows come from the same addActions that onResume uses, so both paths produce
         * the same list; descriptions are left for updateValue.
         */
        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            addActions(actions);
        }

        /**
         * Pushes the sub-step that matches the clicked row. That step stores its value and pops
         * back here, which triggers onResume. The ids run from 0 to 6, so the int cast keeps them
         * unchanged.
         */
        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fragmentManager = getFragmentManager();
            switch ((int) action.getId()) {
                case ENABLE_TRANSCODE:
                    GuidedStepSupportFragment.add(fragmentManager, new TranscodeSettingFragment());
                    break;
                case PLAY_QUALITY:
                    GuidedStepSupportFragment.add(fragmentManager, new PlayQualitySettingFragment());
                    break;
                case AC3_PASSTHROUTH:
                    GuidedStepSupportFragment.add(fragmentManager, new AC3PassthrouthSettingFragment());
                    break;
                case DTS_PASSTHROUTH:
                    GuidedStepSupportFragment.add(fragmentManager, new DtsPassthrouthSettingFragment());
                    break;
                case DISPLAY_UNWATCH_MARK:
                    GuidedStepSupportFragment.add(fragmentManager, new UnwatchMarkSettingFragment());
                    break;
                case FORCE_OPEN_THIRD_PARTY_PLAYER:
                    GuidedStepSupportFragment.add(fragmentManager, new ForceOpenThirdPartyPlayerSettingFragment());
                    break;
                case AC3_PASSTHROUTH_THIRD_PARTY:
                    GuidedStepSupportFragment.add(fragmentManager, new AC3PassThroughThirdPartySettingFragment());
                    break;
            }
        }

        /**
         * Rebuilds the whole row list rather than only the descriptions, because a changed setting
         * can change which rows exist. For example, turning force-open on replaces the AC3 and DTS
         * rows with the single third-party AC3 row.
         */
        @Override
        public void onResume() {
            super.onResume();
            List<GuidedAction> list = new ArrayList<>();
            addActions(list);
            setActions(list);
            // Must run after setActions, because updateValue walks getActions() and would
            // otherwise describe the old rows.
            updateValue();
        }

        /**
         * Appends rows in display order, choosing them by device support and the current settings.
         */
        private void addActions(List<GuidedAction> actions) {
            // The transcode row and the quality row appear together or not at all, depending on
            // GeneralConfig.supportTranscode().
            if (GeneralConfig.supportTranscode()) {
                actions.add(new GuidedAction.Builder(getActivity()).id(ENABLE_TRANSCODE).title(R.string.transcode).build());
                actions.add(new GuidedAction.Builder(getActivity()).id(PLAY_QUALITY).title(R.string.settings_video_quality).build());
            }
            // The force-open row is left out whenever this Utils check returns true.
            if (!Utils.isSwissComm()) {
                actions.add(new GuidedAction.Builder(getActivity()).id(FORCE_OPEN_THIRD_PARTY_PLAYER).title(R.string.force_open_third_party_player).build());
            }
            // The same AC3 title is given one of two ids: with force-open on, it opens
            // AC3PassThroughThirdPartySettingFragment and reads the third-party value; otherwise
            // it opens AC3PassthrouthSettingFragment.
            if (GeneralConfig.isForceOpenThirdPartyPlayer()) {
                actions.add(new GuidedAction.Builder(getActivity()).id(AC3_PASSTHROUTH_THIRD_PARTY).title(R.string.ac3_passthrough).build());
            } else {
                actions.add(new GuidedAction.Builder(getActivity()).id(AC3_PASSTHROUTH).title(R.string.ac3_passthrough).build());
                // The DTS row exists only without force-open, and only when
                // Utils.supportDtsPassThrough() is true.
                if (Utils.supportDtsPassThrough()) {
                    actions.add(new GuidedAction.Builder(getActivity()).id(DTS_PASSTHROUTH).title(R.string.dts_passthrough).build());
                }
            }
            // The unwatched-mark row is added unconditionally; it is the only row with no
            // condition.
            actions.add(new GuidedAction.Builder(getActivity()).id(DISPLAY_UNWATCH_MARK).title(R.string.show_unwatch_mark).build());
        }

        /**
         * Sets each row's description from GeneralConfig. It visits only the rows currently in the
         * list, so cases for ids that addActions left out simply never run.
         */
        private void updateValue() {
            List<GuidedAction> actions = getActions();
            for (GuidedAction action : actions) {
                switch ((int) action.getId()) {
                    case ENABLE_TRANSCODE:
                        action.setDescription(GeneralConfig.enableTranscode() ? getString(R.string.on) : getString(R.string.off));
                        break;
                    case FORCE_OPEN_THIRD_PARTY_PLAYER:
                        action.setDescription(GeneralConfig.isForceOpenThirdPartyPlayer() ? getString(R.string.on) : getString(R.string.off));
                        break;
                    case AC3_PASSTHROUTH:
                        // The description starts as Auto, so any stored string other than the two
                        // matched keys also shows Auto; "pass_through_disable" shows Off.
                        String ac3PassThroughSetting = getString(R.string.auto);
                        switch (GeneralConfig.getAC3PassThroughSetting()) {
                            case "pass_through_auto":
                                ac3PassThroughSetting = getString(R.string.auto);
                                break;
                            case "pass_through_disable":
                                ac3PassThroughSetting = getString(R.string.off);
                                break;
                        }
                        action.setDescription(ac3PassThroughSetting);
                        break;
                    case DTS_PASSTHROUTH:
                        // Same mapping as the AC3 row, reading the DTS setting: Auto by default,
                        // Off only for "pass_through_disable".
                        String dtsPassThroughSetting = getString(R.string.auto);
                        switch (GeneralConfig.getDtsPassThroughSetting()) {
                            case "pass_through_auto":
                                dtsPassThroughSetting = getString(R.string.auto);
                                break;
                            case "pass_through_disable":
                                dtsPassThroughSetting = getString(R.string.off);
                                break;
                        }
                        action.setDescription(dtsPassThroughSetting);
                        break;
                    case DISPLAY_UNWATCH_MARK:
                        action.setDescription(GeneralConfig.displayUnWatchMark() ? getString(R.string.on) : getString(R.string.off));
                        break;
                    case PLAY_QUALITY:
                        // The quality text comes from Utils.getPlayQualityString() rather than a
                        // mapping here, unlike the other rows.
                        action.setDescription(Utils.getPlayQualityString());
                        break;
                    case AC3_PASSTHROUTH_THIRD_PARTY:
                        // Unlike the AC3 row above, this defaults to Off; only
                        // "pass_through_enable" shows On.
                        String ac3PassThroughThirdPartySetting = getString(R.string.off);
                        switch (GeneralConfig.getAC3PassThroughThirdPartySetting()) {
                            case "pass_through_enable":
                                ac3PassThroughThirdPartySetting = getString(R.string.on);
                                break;
                            case "pass_through_disable":
                                ac3PassThroughThirdPartySetting = getString(R.string.off);
                                break;
                        }
                        action.setDescription(ac3PassThroughThirdPartySetting);
                        break;
                }
            }
        }
    }

    /**
     * Two-choice step for the transcode flag: ENABLE stores true, DISABLE stores false, and the
     * root's description shows the result after returning.
     */
    public static class TranscodeSettingFragment extends GuidedStepSupportFragment {
        private static final int ENABLE = 0;
        private static final int DISABLE = 1;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.transcode);
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_video_setting);
            return new GuidanceStylist.Guidance(title, "", "", icon);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(getActivity()).id(ENABLE).title(R.string.on).build());
            actions.add(new GuidedAction.Builder(getActivity()).id(DISABLE).title(R.string.off).build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fragmentManager = getFragmentManager();
            switch ((int) action.getId()) {
                case ENABLE:
                    GeneralConfig.setEnableTranscode(true);
                    break;
                case DISABLE:
                    GeneralConfig.setEnableTranscode(false);
                    break;
            }
            // Runs after the switch for any id, so the step closes on every click and the root's
            // onResume then shows the stored value.
            fragmentManager.popBackStack();
        }
    }

    /**
     * Quality picker. It stores one of the strings "high", "medium" or "low", and onResume checks
     * the row that matches the stored value.
     */
    public static class PlayQualitySettingFragment extends GuidedStepSupportFragment {
        private static final int HIGH = 0;
        private static final int MEDIUM = 1;
        private static final int LOW = 2;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.settings_video_quality);
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_video_setting);
            return new GuidanceStylist.Guidance(title, "", "", icon);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            // All three rows share check set 1, which makes them a radio group: checking one row
            // clears the others.
            actions.add(new GuidedAction.Builder(getActivity()).id(HIGH).title(R.string.high).checkSetId(1).build());
            actions.add(new GuidedAction.Builder(getActivity()).id(MEDIUM).title(R.string.medium).checkSetId(1).build());
            actions.add(new GuidedAction.Builder(getActivity()).id(LOW).title(R.string.low).checkSetId(1).build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fragmentManager = getFragmentManager();
            switch ((int) action.getId()) {
                case HIGH:
                    GeneralConfig.setPlayQuality("high");
                    break;
                case MEDIUM:
                    GeneralConfig.setPlayQuality("medium");
                    break;
                case LOW:
                    GeneralConfig.setPlayQuality("low");
                    break;
            }
            fragmentManager.popBackStack();
        }

        /**
         * Marks the stored quality as checked and moves focus to that row each time the step
         * resumes.
         */
        @Override
        public void onResume() {
            super.onResume();
            // Starts at HIGH, so a stored string that matches none of the cases checks the High
            // row; "medium" maps to MEDIUM, 1.
            int position = HIGH;
            switch (GeneralConfig.getPlayQuality()) {
                case "high":
                    position = HIGH;
                    break;
                case "medium":
                    position = MEDIUM;
                    break;
                case "low":
                    position = LOW;
                    break;
            }
            List<GuidedAction> actions = getActions();
            for (int i = 0; i < actions.size(); i++) {
                GuidedAction action = actions.get(i);
                // position is an action id compared with getId(), while i is the list index passed
                // to notifyActionChanged and setSelectedActionPosition. The two agree only because
                // the rows are added in id order 0, 1, 2.
                if (action.getId() == position) {
                    action.setChecked(true);
                    // The row was bound before this runs: rebind it to show the check.
                    notifyActionChanged(i);
                    // Focus lands on the checked row, so the current choice is highlighted when
                    // the step opens.
                    setSelectedActionPosition(i);
                }
            }
        }
    }

    /**
     * Writes "pass_through_auto" or "pass_through_disable", the keys that updateValue maps to Auto
     * and Off for the AC3 row.
     */
    public static class AC3PassthrouthSettingFragment extends GuidedStepSupportFragment {
        private static final int AUTO = 0;
        private static final int DISABLE = 1;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.ac3_passthrough);
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_video_setting);
            return new GuidanceStylist.Guidance(title, "", "", icon);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(getActivity()).id(AUTO).title(R.string.auto).build());
            actions.add(new GuidedAction.Builder(getActivity()).id(DISABLE).title(R.string.off).build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fragmentManager = getFragmentManager();
            switch ((int) action.getId()) {
                case AUTO:
                    GeneralConfig.setAc3PassThroughSetting("pass_through_auto");
                    break;
                case DISABLE:
                    GeneralConfig.setAc3PassThroughSetting("pass_through_disable");
                    break;
            }
            fragmentManager.popBackStack();
        }
    }

    /**
     * Reached only while force-open is on. It stores "pass_through_enable" or
     * "pass_through_disable" through a separate setter, so this choice is kept apart from the
     * plain AC3 setting.
     */
    public static class AC3PassThroughThirdPartySettingFragment extends GuidedStepSupportFragment {
        private static final int ENABLE = 0;
        private static final int DISABLE = 1;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.ac3_passthrough);
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_video_setting);
            return new GuidanceStylist.Guidance(title, "", "", icon);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(getActivity()).id(ENABLE).title(R.string.on).build());
            actions.add(new GuidedAction.Builder(getActivity()).id(DISABLE).title(R.string.off).build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fragmentManager = getFragmentManager();
            switch ((int) action.getId()) {
                case ENABLE:
                    GeneralConfig.setAc3PassThroughThirdPartySetting("pass_through_enable");
                    break;
                case DISABLE:
                    GeneralConfig.setAc3PassThroughThirdPartySetting("pass_through_disable");
                    break;
            }
            fragmentManager.popBackStack();
        }
    }

    /**
     * Uses the same two keys as the AC3 step but writes them with setDtsPassThroughSetting, which
     * updateValue reads for the DTS row.
     */
    public static class DtsPassthrouthSettingFragment extends GuidedStepSupportFragment {
        private static final int AUTO = 0;
        private static final int DISABLE = 1;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.dts_passthrough);
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_video_setting);
            return new GuidanceStylist.Guidance(title, "", "", icon);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(getActivity()).id(AUTO).title(R.string.auto).build());
            actions.add(new GuidedAction.Builder(getActivity()).id(DISABLE).title(R.string.off).build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fragmentManager = getFragmentManager();
            switch ((int) action.getId()) {
                case AUTO:
                    GeneralConfig.setDtsPassThroughSetting("pass_through_auto");
                    break;
                case DISABLE:
                    GeneralConfig.setDtsPassThroughSetting("pass_through_disable");
                    break;
            }
            fragmentManager.popBackStack();
        }
    }

    /**
     * On/Off step for the unwatched mark; SHOW stores true and HIDE stores false through
     * setIsDisplayUnWatchMark.
     */
    public static class UnwatchMarkSettingFragment extends GuidedStepSupportFragment {
        private static final int SHOW = 0;
        private static final int HIDE = 1;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.show_unwatch_mark);
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_video_setting);
            return new GuidanceStylist.Guidance(title, "", "", icon);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(getActivity()).id(SHOW).title(R.string.on).build());
            actions.add(new GuidedAction.Builder(getActivity()).id(HIDE).title(R.string.off).build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fragmentManager = getFragmentManager();
            switch ((int) action.getId()) {
                case SHOW:
                    GeneralConfig.setIsDisplayUnWatchMark(true);
                    break;
                case HIDE:
                    GeneralConfig.setIsDisplayUnWatchMark(false);
                    break;
            }
            fragmentManager.popBackStack();
        }
    }

    /**
     * This flag changes which rows the root builds. After the step pops back, onResume swaps the
     * AC3 and DTS rows for the third-party AC3 row, or restores them.
     */
    public static class ForceOpenThirdPartyPlayerSettingFragment extends GuidedStepSupportFragment {
        private static final int ENABLE = 0;
        private static final int DISABLE = 1;

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.force_open_third_party_player);
            Drawable icon = getActivity().getDrawable(R.drawable.icon_default_video_setting);
            return new GuidanceStylist.Guidance(title, "", "", icon);
        }

        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(getActivity()).id(ENABLE).title(R.string.on).build());
            actions.add(new GuidedAction.Builder(getActivity()).id(DISABLE).title(R.string.off).build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            FragmentManager fragmentManager = getFragmentManager();
            switch ((int) action.getId()) {
                case ENABLE:
                    GeneralConfig.setForceOpenThirdPartyPlayer(true);
                    break;
                case DISABLE:
                    GeneralConfig.setForceOpenThirdPartyPlayer(false);
                    break;
            }
            fragmentManager.popBackStack();
        }
    }
}
