package com.zalvono.dsvideo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.AudioTrackVo;

/**
 * Dialog listing a video's audio tracks. The track picked when OK is pressed goes to the host
 * activity; OK without a pick, or cancel, just closes the dialog.
 */
public class PlayerAudioTracksFragment extends BasicDialogFragment implements AdapterView.OnItemClickListener {
    private static final String ARG_TRACKS = "tracks";

    public interface Callbacks {
        void onAudioTrackSelected(AudioTrackVo.TrackInfo track);
    }

    public static PlayerAudioTracksFragment newInstance(AudioTrackVo.TrackInfo[] tracks) {
        PlayerAudioTracksFragment fragment = new PlayerAudioTracksFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TRACKS, tracks);
        fragment.setArguments(args);
        return fragment;
    }

    private Callbacks mCallbacks;
    private AudioTrackVo.TrackInfo[] mTracks;
    private BaseAdapter mAdapter;

    /**
     * Index into mTracks of the checked row, or -1 while none is checked.
     */
    private int mSelectedIndex = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mTracks = (AudioTrackVo.TrackInfo[]) args.getSerializable(ARG_TRACKS);
        }
        if (mTracks == null) {
            mTracks = new AudioTrackVo.TrackInfo[0];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same dialog layout as the subtitle choice.
        return inflater.inflate(R.layout.fragment_player_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(R.string.audio_track_title);

        // Tracks are known up front, so nothing is loaded here.
        view.findViewById(R.id.message).setVisibility(View.GONE);
        view.findViewById(R.id.loading).setVisibility(View.GONE);
        view.findViewById(R.id.material_progressbar).setVisibility(View.GONE);

        ListView listView = view.findViewById(R.id.list);
        mAdapter = new TrackAdapter(getContext());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        view.findViewById(R.id.ok).setOnClickListener(v -> {
            if (mCallbacks != null && mSelectedIndex >= 0) {
                mCallbacks.onAudioTrackSelected(mTracks[mSelectedIndex]);
            }
            dismiss();
        });
        view.findViewById(R.id.cancel).setOnClickListener(v -> dismiss());
    }

    /**
     * Tapping the checked row unchecks it; tapping another row checks only that one.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mSelectedIndex = (mSelectedIndex == position) ? -1 : position;
        mAdapter.notifyDataSetChanged();
    }

    private class TrackAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final Context mContext;

        TrackAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mTracks.length;
        }

        @Override
        public Object getItem(int position) {
            return mTracks[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.player_profile_list_item, parent, false);
            }
            CheckedTextView title = convertView.findViewById(R.id.title);
            title.setText(Utils.getAudioTrackName(mContext, mTracks[position]));
            title.setChecked(position == mSelectedIndex);
            return convertView;
        }
    }
}
