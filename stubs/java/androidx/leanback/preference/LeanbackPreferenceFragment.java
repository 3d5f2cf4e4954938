// Stand-in for androidx.leanback.preference.LeanbackPreferenceFragment (androidx leanback-preference,
// not served here), on top of androidx.preference: a settings screen shown by a
// LeanbackSettingsFragment. Its preference callbacks (open a nested screen, a fragment, a list
// choice) go to that parent fragment.
package androidx.leanback.preference;

import android.app.Fragment;

import androidx.preference.PreferenceFragment;

public abstract class LeanbackPreferenceFragment extends PreferenceFragment {

    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }
}
