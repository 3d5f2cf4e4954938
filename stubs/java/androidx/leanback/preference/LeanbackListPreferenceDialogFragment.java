// Stand-in for androidx.leanback.preference.LeanbackListPreferenceDialogFragment (androidx
// leanback-preference, not served here), on top of androidx.preference: the choice screen of a
// ListPreference (one value: picking one sets it and goes back) or of a MultiSelectListPreference
// (a set: each pick toggles a value), shown by LeanbackSettingsFragment.startPreferenceFragment.
// The preference is found by the "key" argument through the target fragment (the screen that
// holds it, set with setTargetFragment) or else the parent fragment.
package androidx.leanback.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;
import androidx.preference.DialogPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

public class LeanbackListPreferenceDialogFragment extends Fragment {

    private static final String ARG_KEY = "key";
    private static final String ARG_MULTI = "multi";

    private DialogPreference mPreference;
    private boolean mMulti;
    private CharSequence mDialogTitle;
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    /** The chosen value (single) or values (multi). */
    private String mValue;
    private Set<String> mValues;

    public static LeanbackListPreferenceDialogFragment newInstanceSingle(String key) {
        return newInstance(key, false);
    }

    public static LeanbackListPreferenceDialogFragment newInstanceMulti(String key) {
        return newInstance(key, true);
    }

    private static LeanbackListPreferenceDialogFragment newInstance(String key, boolean multi) {
        LeanbackListPreferenceDialogFragment fragment = new LeanbackListPreferenceDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        args.putBoolean(ARG_MULTI, multi);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Unlike the library, which reads these from the preference only on first creation and
     * otherwise restores what it saved in onSaveInstanceState, this stub saves nothing and rereads
     * the preference every time. It also takes single or multi from the argument, not from the
     * preference's type, and a preference of any other type gives an empty list here, where the
     * library throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMulti = getArguments().getBoolean(ARG_MULTI, false);
        DialogPreference preference = getPreference();
        mDialogTitle = preference.getDialogTitle();
        if (preference instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiPref = (MultiSelectListPreference) preference;
            mEntries = multiPref.getEntries();
            mEntryValues = multiPref.getEntryValues();
            mValues = new HashSet<>(multiPref.getValues());
        } else if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            mEntries = listPref.getEntries();
            mEntryValues = listPref.getEntryValues();
            mValue = listPref.getValue();
        }
        if (mEntries == null) {
            mEntries = new CharSequence[0];
        }
        if (mEntryValues == null) {
            mEntryValues = new CharSequence[0];
        }
        if (mValues == null) {
            mValues = new HashSet<>();
        }
    }

    /** The preference this choice is for, looked up once by the "key" argument. */
    public DialogPreference getPreference() {
        if (mPreference == null) {
            String key = getArguments().getString(ARG_KEY);
            Fragment owner = getTargetFragment() instanceof DialogPreference.TargetFragment
                    ? getTargetFragment() : getParentFragment();
            mPreference = ((DialogPreference.TargetFragment) owner).findPreference(key);
        }
        return mPreference;
    }

    /**
     * Only the title is shown here; the library's layout also shows the preference's dialog
     * message, which this stub never reads.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(context, 24);
        view.setPadding(padding, padding, padding, padding);

        if (!TextUtils.isEmpty(mDialogTitle)) {
            TextView title = new TextView(context);
            title.setId(android.R.id.title);
            title.setText(mDialogTitle);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            title.setPadding(0, 0, 0, padding / 2);
            view.addView(title);
        }

        VerticalGridView list = new VerticalGridView(context);
        list.setId(android.R.id.list);
        list.setAdapter(onCreateAdapter());
        view.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        list.requestFocus();
        return view;
    }

    /** The rows of the list: one per entry, with a radio button (single) or check box (multi). */
    public RecyclerView.Adapter onCreateAdapter() {
        return new ChoiceAdapter();
    }

    private void onChoiceClicked(int position) {
        String value = mEntryValues[position].toString();
        if (mMulti) {
            Set<String> values = new HashSet<>(mValues);
            if (!values.remove(value)) {
                values.add(value);
            }
            MultiSelectListPreference multiPref = (MultiSelectListPreference) getPreference();
            if (multiPref.callChangeListener(new HashSet<>(values))) {
                multiPref.setValues(new HashSet<>(values));
                mValues = values;
            }
        } else {
            ListPreference listPref = (ListPreference) getPreference();
            if (listPref.callChangeListener(value)) {
                listPref.setValue(value);
                mValue = value;
            }
            getFragmentManager().popBackStack();
        }
    }

    private static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    private static class ChoiceViewHolder extends RecyclerView.ViewHolder {
        final CompoundButton button;
        final TextView title;

        ChoiceViewHolder(View itemView, CompoundButton button, TextView title) {
            super(itemView);
            this.button = button;
            this.title = title;
        }
    }

    private class ChoiceAdapter extends RecyclerView.Adapter<ChoiceViewHolder> {

        @Override
        public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = dp(context, 12);
            row.setPadding(0, padding, 0, padding);
            row.setFocusable(true);
            row.setClickable(true);

            CompoundButton button = mMulti ? new CheckBox(context) : new RadioButton(context);
            button.setId(android.R.id.checkbox);
            button.setClickable(false);
            button.setFocusable(false);
            row.addView(button);

            TextView title = new TextView(context);
            title.setId(android.R.id.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setPadding(padding, 0, 0, 0);
            row.addView(title);

            final ChoiceViewHolder holder = new ChoiceViewHolder(row, button, title);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onChoiceClicked(position);
                        notifyDataSetChanged();
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ChoiceViewHolder holder, int position) {
            String value = mEntryValues[position].toString();
            holder.button.setChecked(mMulti ? mValues.contains(value) : value.equals(mValue));
            holder.title.setText(mEntries[position]);
        }

        @Override
        public int getItemCount() {
            return Math.min(mEntries.length, mEntryValues.length);
        }
    }
}
