// Stand-in for androidx.leanback.preference.LeanbackSettingsFragment (androidx leanback-preference,
// not served here), on top of androidx.preference: a (framework) fragment that shows one settings
// screen at a time in its own container. startPreferenceFragment puts a screen (or a list choice)
// there; every screen after the first goes on the back stack, and Back goes back one (this
// fragment is its manager's primary navigation fragment, so the activity's Back pops its screens
// first). Subclasses show the first screen in onPreferenceStartInitialScreen and answer the
// preference callbacks of the screens (which reach this fragment as their parent: see
// LeanbackPreferenceFragment).
package androidx.leanback.preference;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.preference.PreferenceFragment;

public abstract class LeanbackSettingsFragment extends Fragment
        implements PreferenceFragment.OnPreferenceStartFragmentCallback,
        PreferenceFragment.OnPreferenceStartScreenCallback,
        PreferenceFragment.OnPreferenceDisplayDialogCallback {

    /** The container of the current screen: a child of the root, whose id a layout may set. */
    private static final int CONTAINER_ID = android.R.id.list_container;

    /** Called when the fragment first shows: show the first screen with startPreferenceFragment. */
    public abstract void onPreferenceStartInitialScreen();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        FrameLayout screens = new FrameLayout(inflater.getContext());
        screens.setId(CONTAINER_ID);
        root.addView(screens, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().setPrimaryNavigationFragment(this).commit();
            onPreferenceStartInitialScreen();
        }
    }

    /** Shows the fragment in place of the current screen; the current one is kept for Back. */
    public void startPreferenceFragment(Fragment fragment) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (fm.findFragmentById(CONTAINER_ID) != null) {
            transaction.addToBackStack(null);
        }
        transaction.replace(CONTAINER_ID, fragment);
        transaction.commit();
    }
}
