/*
 * Shows a list of transcoding quality choices and passes the one the user taps to the host
 * activity through Callbacks. The list is built in onActivityCreated: ORIGINAL comes first only
 * when the "support_original" argument is true, followed by HIGH, MEDIUM and LOW. The adapter and
 * the click handler both read mQualityList, so a list position always maps to the same quality
 * entry.
 */
package com.zalvono.dsvideo.download.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.BasicFragment;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ToolbarActivity;

import java.util.ArrayList;
import java.util.List;

public class DownloadQualityFragment extends BasicFragment implements
        AdapterView.OnItemClickListener {

    public static final String TAG = "DownloadQualityFragment";

    /**
     * Each title is looked up from App's context once, when the enum is first loaded. toString()
     * returns that title, which is the text the list shows, while getValue() gives the fixed key.
     */
    public static enum DownloadQuality {
        ORIGINAL(R.string.conversion_quality_origin, "original"),
        HIGH(R.string.conversion_quality_high, "high"),
        MEDIUM(R.string.conversion_quality_medium, "medium"),
        LOW(R.string.conversion_quality_low, "low");

        String title;
        String value;

        DownloadQuality(int title, String value) {
            this.title = App.getContext().getResources().getString(title);
            this.value = value;
        }

        @Override
        public String toString() {
            return title;
        }

        public String getValue() {
            return value;
        }
    }

    ListView mListView;
    private Callbacks mCallbacks;
    /**
     * Cleared before it is refilled, so running onActivityCreated again on a retained instance
     * does not add the entries twice.
     */
    private final List<DownloadQuality> mQualityList = new ArrayList<>();

    public interface Callbacks {
        void onDownloadQualitySelected(DownloadQuality quality);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list, container, false);
        mListView = view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof ToolbarActivity) {
            ((ToolbarActivity) getActivity()).updateToolBarTitle(R.string.conversion_quality);
        }

        final Bundle args = getArguments();
        // If the key is absent it defaults to false, giving three entries. The fragment must have
        // arguments set, since args is used without a null check.
        final boolean isSupportOriginal = args.getBoolean("support_original", false);

        mQualityList.clear();

        if (isSupportOriginal) {
            mQualityList.add(DownloadQuality.ORIGINAL);

        }

        mQualityList.add(DownloadQuality.HIGH);
        mQualityList.add(DownloadQuality.MEDIUM);
        mQualityList.add(DownloadQuality.LOW);
        mListView.setAdapter(new DownloadQualityAdapter());
        mListView.setOnItemClickListener(this);

        // The fragment instance, including mQualityList, is kept across configuration changes.
        setRetainInstance(true);

        if (getActivity() != null)
            getActivity().setTitle(R.string.transcode_quality);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callbacks, otherwise this cast throws
        // ClassCastException when the fragment is attached.
        this.mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops the fragment from holding a detached activity.
        this.mCallbacks = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // i indexes the same list the adapter draws from. For example, with original supported,
        // position 1 is HIGH; without it, HIGH is at position 0.
        DownloadQuality downloadQuality = mQualityList.get(i);
        this.mCallbacks.onDownloadQualitySelected(downloadQuality);
    }

    private class DownloadQualityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mQualityList.size();
        }

        @Override
        public Object getItem(int i) {
            return mQualityList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the position as the row id, because the entries have no id of their own.
            return i;
        }

        @Override
        public View getView(final int position, final View view, final ViewGroup viewGroup) {
            // A recycled row is reused, and a new one is inflated only when none is supplied.
            View vw = view;
            if (vw == null) {
                LayoutInflater inflater = (LayoutInflater) getBasicActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vw = inflater.inflate(R.layout.quality_text_item, viewGroup, false);
            }
            TextView title = vw.findViewById(androidx.media.R.id.title);
            title.setText(mQualityList.get(position).toString());

            return vw;
        }

    }
}
