/*
 * A leanback settings screen that lets the user switch the playing video's audio track and open a
 * subtitle picker. onPreferenceStartInitialScreen starts a PrefFragment with a null root, which
 * inflates the preference XML and then appends an audio list built from PlayControlHelper's tracks
 * and a subtitle list. Choosing an audio entry selects that track through PlayControlHelper and
 * sends the local broadcast "action_update_selected_audio". Dialog requests pass through
 * onPreferenceDisplayDialog: the subtitle key opens SubtitlePreferenceFragment, and other lists
 * open the stock leanback list dialogs. A static stack of attached PrefFragments, pushed on attach
 * and popped on detach, lets findPreference resolve keys against the one on top.
 */
package com.zalvono.dsvideo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragment;
import androidx.leanback.preference.LeanbackListPreferenceDialogFragment;
import androidx.leanback.preference.LeanbackPreferenceFragment;
import androidx.leanback.preference.LeanbackSettingsFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.zalvono.dsvideo.PlayControlHelper;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.model.vo.AudioTrackVo;
import com.zalvono.dsvideo.ui.widget.SubtitlePreferenceFragment;

import java.util.Stack;

public class AudioSubtitleChooseFragment extends LeanbackSettingsFragment implements
        DialogPreference.TargetFragment, SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Keys for the two preferences built in PrefFragment; onPreferenceDisplayDialog also uses the
     * subtitle key to pick its dialog.
     */
    public static final String PREF_AUDIO_CHOOSE_KEY = "pref_audio_choose_key";
    public static final String PREF_SUBTITLE_CHOOSE_KEY = "pref_subtitle_choose_key";

    /**
     * Static, so it is shared by every instance of this class; findPreference peeks it, so there
     * must be an attached PrefFragment when a dialog looks up its preference.
     */
    private static final Stack<Fragment> fragments = new Stack<Fragment>();


    @Override
    public void onPreferenceStartInitialScreen() {
        // A null root makes PrefFragment take the branch that adds the audio and subtitle
        // preferences at runtime.
        startPreferenceFragment(buildPreferenceFragment(R.xml.audio_subtitle_choose_prefs, null));
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment preferenceFragment, Preference
            pref) {
        // Returning false leaves fragment-type preferences to the default handling.
        return false;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragment preferenceFragment,
                                           PreferenceScreen preferenceScreen) {
        // A nested screen is rebuilt from the same XML, rooted at the screen's key; the non-null
        // root makes PrefFragment inflate only that subtree, with no runtime preferences.
        PreferenceFragment frag = buildPreferenceFragment(R.xml.audio_subtitle_choose_prefs, preferenceScreen.getKey());
        startPreferenceFragment(frag);
        return true;
    }

    @Override
    public Preference findPreference(CharSequence charSequence) {
        // Dialogs started with a target fragment call this to look up their preference by key; the
        // lookup goes to the most recently attached PrefFragment.
        return ((PreferenceFragment) fragments.peek()).findPreference(charSequence);
    }


    /**
     * The "preferenceResource" and "root" argument keys must match what
     * PrefFragment.onCreatePreferences reads back.
     */
    private PreferenceFragment buildPreferenceFragment(int preferenceResId, String root) {
        PreferenceFragment fragment = new PrefFragment();
        Bundle args = new Bundle();
        args.putInt("preferenceResource", preferenceResId);
        args.putString("root", root);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        final SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // Registered only while resumed; onPause removes it, so the two calls must stay paired.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        switch (s) {
            case PREF_AUDIO_CHOOSE_KEY:
                break;
            case PREF_SUBTITLE_CHOOSE_KEY:
                break;
            default:
        }
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragment caller, Preference pref) {
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            if (listPref.getKey().equals(PREF_SUBTITLE_CHOOSE_KEY)){
                SubtitlePreferenceFragment f = SubtitlePreferenceFragment.newInstanceSingle(listPref.getKey());
                // Setting the caller as target lets the dialog find its preference by key and
                // write the chosen value back to it.
                f.setTargetFragment(caller, 0);
                startPreferenceFragment(f);
            } else {
                LeanbackListPreferenceDialogFragment f = LeanbackListPreferenceDialogFragment.newInstanceSingle(listPref.getKey());
                f.setTargetFragment(caller, 0);
                startPreferenceFragment(f);
            }
            return true;
        } else if (pref instanceof MultiSelectListPreference) {
            MultiSelectListPreference listPref = (MultiSelectListPreference) pref;
            LeanbackListPreferenceDialogFragment f = LeanbackListPreferenceDialogFragment
                    .newInstanceMulti(listPref.getKey());
            f.setTargetFragment(caller, 0);
            startPreferenceFragment(f);
            return true;
        }
        return false;
    }

    /**
     * Builds the visible preference list; each instance pushes itself onto the shared stack while
     * attached.
     */
    public static class PrefFragment extends LeanbackPreferenceFragment {
        private Context mStyledContext;


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Resolves the theme's preferenceTheme attribute into a themed context, so preferences
            // created in code look like the inflated ones; this must run before
            // createAudioListPref and createSubtitleListPref, which both use mStyledContext.
            TypedValue typedValue = new TypedValue();
            Activity activity = getActivity();
            activity.getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
            mStyledContext = new ContextThemeWrapper(activity, typedValue.resourceId);

            final String root = getArguments().getString("root", null);
            final int prefResId = getArguments().getInt("preferenceResource");
            if (root == null) {

                // Inflates the XML into the current screen, then appends the runtime items after
                // the XML ones: audio first and only when tracks exist, subtitle always.
                PreferenceScreen prefScreen = getPreferenceManager()
                        .inflateFromResource(mStyledContext,
                                R.xml.audio_subtitle_choose_prefs,
                                getPreferenceScreen());

                ListPreference prefAudio = createAudioListPref();
                ListPreference prefSub = createSubtitleListPref();
                if (prefAudio != null) {
                    prefScreen.addPreference(prefAudio);
                }
                if (prefSub != null) {
                    prefScreen.addPreference(prefSub);
                }

                setPreferenceScreen(prefScreen);
            } else {
                 // Nested screens come from the XML alone.
                 setPreferencesFromResource(prefResId, root);
            }
        }

        /**
         * Returns null when there are no audio tracks, so the screen leaves out the audio item.
         * Entries hold display names and entry values hold ids, both in track order; the selected
         * track number is used as an index into both arrays, so it must lie in 0..trackCount-1.
         * Example: with three tracks and selected number 1, the summary is entries[1] and the
         * value is entryValues[1].
         */
        private ListPreference createAudioListPref() {
            final PlayControlHelper pch = PlayControlHelper.getInstance();
            final AudioTrackVo.TrackInfo[] trackInfos = pch.getAudioTracks();
            if (trackInfos == null || trackInfos.length <= 0) {
                return null;
            }
            final int trackCount = trackInfos.length;
            final int selectedTrackNumber = pch.getSelectedAudioTrackNumber();
            String[] entries = new String[trackCount];
            String[] entryValues = new String[trackCount];
            for (int i = 0; i < trackCount; i++) {
                AudioTrackVo.TrackInfo info = trackInfos[i];
                entries[i] = info.getDisplayName();
                entryValues[i] = info.getId();
            }
            final ListPreference listPreference = new ListPreference(mStyledContext);
            listPreference.setDialogTitle(R.string.audio_track);
            listPreference.setTitle(R.string.audio_track);
            listPreference.setKey(PREF_AUDIO_CHOOSE_KEY);
            // Non-persistent, so the choice is not stored in SharedPreferences; each build reads
            // the current selection from PlayControlHelper.
            listPreference.setPersistent(false);
            listPreference.setSummary(entries[selectedTrackNumber]);
            listPreference.setValue(entryValues[selectedTrackNumber]);
            listPreference.setEntries(entries);
            listPreference.setEntryValues(entryValues);
            listPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The chosen id is matched against the captured tracks, and the first
                            // match is selected, saved with the playback and shown as the summary.
                            // The broadcast is sent even when no id matches, and returning true
                            // lets the ListPreference keep the new value.
                            final String id = (String) newValue;
                            for (AudioTrackVo.TrackInfo info : trackInfos) {
                                if (info.getId().equals(id)) {
                                    pch.selectAudioTrackAndSavePlayback(info);
                                    listPreference.setSummary(info.getDisplayName());
                                    break;
                                }
                            }
                            notifyAudioChanged();
                            return true;
                        }
                    }
            );
            return listPreference;
        }

        private ListPreference createSubtitleListPref() {
            // No entries are set; its key routes the dialog to SubtitlePreferenceFragment, and the
            // summary shows the current subtitle name.
            ListPreference listPreference = new ListPreference(mStyledContext);
            listPreference.setDialogTitle(R.string.subtitle);
            listPreference.setTitle(R.string.subtitle);
            listPreference.setSummary(PlayControlHelper.getInstance().getSelectedSubtitleName());
            listPreference.setKey(PREF_SUBTITLE_CHOOSE_KEY);
            return listPreference;
        }

        private void notifyAudioChanged() {
            // Sent through LocalBroadcastManager, so only receivers in this app that are
            // registered for this action string hear of the audio change.
            Intent intent = new Intent("action_update_selected_audio");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }



        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onAttach(Activity activity) {
            // Pushing here and popping in onDetach keeps the most recently attached fragment on
            // top; this works only if fragments detach in reverse attach order.
            fragments.push(this);
            super.onAttach(activity);
        }

        @Override
        public void onDetach() {
            fragments.pop();
            super.onDetach();
        }
    }

}
