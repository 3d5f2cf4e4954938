/*
 * A dialog for choosing a sort field and direction, kept in the "Preference" shared preferences
 * under "sort_type" and "sort_order". onCreate reads the saved keys, falling back to the first
 * entry of each key array. onViewCreated checks the matching radio buttons. Pressing OK writes
 * back only the values that changed and notifies the listener only when something did change. The
 * video type is set only through newInstance and kept in a plain field. It decides whether the
 * added-time option is enabled and whether the saved sort type is shown.
 */
package com.zalvono.dsvideo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

public class SortOptionFragment extends BasicDialogFragment {

    public interface OnSortRuleChangeListener {
        void onSortRuleChange();
    }

    /**
     * Index order maps to buttons. Type keys are 0 name, 1 added time and 2 release time; order
     * keys are 0 ascending and 1 descending.
     */
    private String[] mSortTypeKeys;
    private String[] mSortOrderKeys;
    private String mOrigSortType;
    private String mOrigSortOrder;

    private RadioGroup mSortOrderGroup;
    private RadioGroup mSortTypeGroup;

    private OnSortRuleChangeListener mSortRuleChangeListener;

    private Common.VideoType videoType;

    public static SortOptionFragment newInstance(Common.VideoType videoType) {
        SortOptionFragment fragment = new SortOptionFragment();
        fragment.videoType = videoType;
        return fragment;
    }

    public void setOnSortRuleChangeListener(OnSortRuleChangeListener onSortRuleChangeListener) {
        mSortRuleChangeListener = onSortRuleChangeListener;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeItemList();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sort_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        checkOptions(view);
    }

    /**
     * Initialize item list and set the original values.
     */
    private void initializeItemList() {
        mSortTypeKeys = getResources().getStringArray(R.array.sort_type_key);
        mSortOrderKeys = getResources().getStringArray(R.array.sort_order_key);

        Context context = getContext();
        // Without a context the saved values are not read, and both originals stay null.
        if (context == null) return;

        SharedPreferences prefs = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        mOrigSortType = prefs.getString("sort_type", mSortTypeKeys[0]);
        mOrigSortOrder = prefs.getString("sort_order", mSortOrderKeys[0]);
    }

    /**
     * Check original sort option
     */
    private void checkOptions(View view) {
        // Check the original sort type
        String targetKey = mOrigSortType;
        // Only the added-time button is disabled; the saved preference itself is not changed here.
        if(!Common.VideoTypeSupportsSortKey(videoType, "added")) {
            View addTimeView = view.findViewById(R.id.sort_add_time);
            addTimeView.setEnabled(false);
        }

        // If the saved type is unsupported, the first key is checked for display while
        // mOrigSortType keeps the saved value. Pressing OK then counts the first key as a change
        // and writes it.
        if(!Common.VideoTypeSupportsSortKey(videoType, mOrigSortType)) {
            String defaultSortType = mSortTypeKeys[0];
            targetKey = defaultSortType;
        }

        // A key matching no entry yields 0, which is not the id of any button used here.
        mSortOrderGroup.check(findIdBySortOrderKey(mOrigSortOrder));
        mSortTypeGroup.check(findIdBySortTypeKey(targetKey));
    }

    /**
     * Setup action bar title
     */
    private void setupToolbar() {
        setToolbarTitle(R.string.sort_option);
    }

    /**
     * Setup button listeners
     */
    private void setupViews(View view) {
        mSortOrderGroup = (RadioGroup) view.findViewById(R.id.sort_order);
        mSortTypeGroup = (RadioGroup) view.findViewById(R.id.sort_type);

        TextView okButton = (TextView) view.findViewById(R.id.ok);
        TextView cancelButton = (TextView) view.findViewById(R.id.cancel);

        okButton.setOnClickListener(v -> {
            // The listener fires only when updatePref reports a change; the dialog closes either
            // way.
            if (updatePref() && mSortRuleChangeListener != null) {
                mSortRuleChangeListener.onSortRuleChange();
            }
            dismiss();
        });

        cancelButton.setOnClickListener(v -> dismiss());

        // setup ActionBar Text
        setupToolbar();
    }

    /**
     * Update original preferences.
     *
     * @return true if changed
     */
    private boolean updatePref() {
        Context context = getContext();
        if (context == null) return false;

        SharedPreferences prefs = context.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        boolean isChanged = false;
        // An empty selection, id -1, falls through to the default and maps to the first key.
        String newSortOption = getSortOrderById(mSortOrderGroup.getCheckedRadioButtonId());
        String newSortType = getSortTypeById(mSortTypeGroup.getCheckedRadioButtonId());

        // sort order
        if (!newSortOption.equals(mOrigSortOrder)) {
            editor.putString("sort_order", newSortOption);
            isChanged = true;
        }

        // sort type
        if (!newSortType.equals(mOrigSortType)) {
            editor.putString("sort_type", newSortType);
            isChanged = true;
        }

        // Applied asynchronously; when nothing changed the editor holds no edits.
        editor.apply();

        return isChanged;
    }

    private int findIdBySortOrderKey(String key) {
        if (key.equals(mSortOrderKeys[0])) {
            return R.id.sort_asc;
        } else if (key.equals(mSortOrderKeys[1])) {
            return R.id.sort_desc;
        }
        return 0;
    }

    private String getSortOrderById(int id) {
        switch (id) {
            case R.id.sort_asc:
                return mSortOrderKeys[0];
            case R.id.sort_desc:
                return mSortOrderKeys[1];
            default:
                return mSortOrderKeys[0];
        }
    }

    private int findIdBySortTypeKey(String key) {
        // These checks mirror getSortTypeById so that reading and writing use the same
        // index-to-button mapping.
        if (key.equals(mSortTypeKeys[0]))
            return R.id.sort_name;
        if (key.equals(mSortTypeKeys[1]))
            return R.id.sort_add_time;
        if (key.equals(mSortTypeKeys[2]))
            return R.id.sort_release_time;
        return 0;
    }

    private String getSortTypeById(int id) {
        switch (id) {
            case R.id.sort_add_time:
                return mSortTypeKeys[1];
            case R.id.sort_release_time:
                return mSortTypeKeys[2];
            case R.id.sort_name:
            default:
                return mSortTypeKeys[0];
        }
    }
}
