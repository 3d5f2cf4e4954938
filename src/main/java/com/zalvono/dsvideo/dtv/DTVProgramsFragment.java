/*
 * Shows a TV tuner's program guide: a channel spinner, a date spinner and a list of programs for
 * the chosen channel and day. Loading the channels fills the channel spinner, and its selection
 * loads programs with no day. That first program reply also builds the date spinner, whose first
 * selection event is skipped through mSkipOnce. Later date picks reload the list for the chosen
 * day. Clicking an open program opens a recording dialog that can trigger a reload, and the scroll
 * position is saved and restored across reloads and configuration changes.
 */
package com.zalvono.dsvideo.dtv;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.BasicFragment;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.dtv.ChannelListVo;
import com.zalvono.dsvideo.vos.dtv.ProgramListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.util.Collections;
import java.util.List;

public class DTVProgramsFragment extends BasicFragment implements AdapterView.OnItemClickListener {

    /**
     * Last sorted program list shown; kept so onConfigurationChanged can rebuild the adapter
     * without a new request.
     */
    private List<ProgramListVo.Program> mPrograms;

    /**
     * The listener is set directly on the field rather than put in the arguments bundle, so only
     * this instance holds it; tuner_id is the only argument.
     */
    public static Fragment newInstance(String tunerId, Callbacks listener) {
        DTVProgramsFragment fragment = new DTVProgramsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tuner_id", tunerId);
        fragment.setArguments(bundle);
        fragment.mListener = listener;
        return fragment;
    }

    /**
     * onChannelLoaded(true) is sent only when the dongle is ready and at least one channel exists;
     * every other channel-load outcome sends false.
     */
    public interface Callbacks {
        void onChannelSelected(String channelId);
        void onChannelLoaded(boolean hasChannel);
        void onCreateSchedule();
    }

    private Callbacks mListener;

    private ListView mListView;
    private Spinner mChannel;
    private Spinner mDate;

    /**
     * Indexed by channel spinner position; null until the first successful channel load.
     */
    private ChannelListVo.Channel[] mChannels;
    private String mTunerId;

    /**
     * Flag to skip the first onItemSelected call in the date listener.
     * Setting a new adapter on the date spinner triggers onItemSelected, which would
     * request the program list a second time, so that first call is skipped.
     */
    private boolean mSkipOnce = true;

    /**
     * Index of the first program whose status is not PASS, or 0 when every program has passed or
     * the list is empty.
     */
    private int mFirstValidProgram;
    /**
     * mIndex of -1 means no saved scroll position; otherwise mIndex is the first visible row and
     * mTop that row's pixel offset from the list top.
     */
    private int mIndex = -1;
    private int mTop = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects creation through newInstance, which is what puts tuner_id into the arguments.
        mTunerId = getArguments().getString("tuner_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dtv_programs, container, false);

        mListView = (ListView) v.findViewById(R.id.list);
        mChannel = (Spinner) v.findViewById(R.id.channel);
        mDate = (Spinner) v.findViewById(R.id.date);

        setMainView(mListView);
        setLoadingView(v.findViewById(R.id.loading));
        mListView.setOnItemClickListener(this);
        mChannel.setOnItemSelectedListener(mChannelListener);
        mChannel.setOnTouchListener(mChannelOnTouchListener);
        mDate.setOnItemSelectedListener(mDateListener);
        mDate.setOnTouchListener(mDateOnTouchListener);

        return v;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here rather than in onCreate because the callbacks write to the spinners
        // and list created in onCreateView.
        getChannelList(mTunerId);
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The isAdded check matters because getString needs an attached fragment, and network
     * callbacks can arrive after detach.
     */
    public void displayError(int error) {
        if (isAdded()) {
            showError(getString(DTVErrorCode.getResIdForCode(error)));
        }
    }

    /**
     * A successful load sets the channel spinner adapter; the resulting selection of position 0
     * reaches mChannelListener, which requests that channel's programs.
     */
    public void getChannelList(String tunerId) {
        showLoadingView();
        ConnectionManager.getChannelList(tunerId, new ConnectionManager.ChannelListListener() {

            @Override
            public void onGetChannelList(ChannelListVo vo) {
                showMainView();
                if (vo.getData().getDongleReady()) {
                    if (vo.getData().getTotal() > 0) {
                        mChannels = vo.getData().getChannels();
                        String[] titles = new String[mChannels.length];
                        for (int i = 0; i < mChannels.length; i++) {
                            titles[i] = mChannels[i].getTitle();
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(App.getContext(), R.layout.spinner_item, titles);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mChannel.setAdapter(adapter);
                        if (mListener != null) {
                            mListener.onChannelLoaded(true);
                        }
                    } else {
                        displayError(408);
                        // Empty adapters clear any previous channel's dates and titles and make
                        // mDateOnTouchListener swallow taps on the date spinner.
                        mChannel.setAdapter(new ArrayAdapter<>(App.getContext(), android.R.layout.simple_spinner_item, new String[]{}));
                        mDate.setAdapter(new ArrayAdapter<>(App.getContext(), android.R.layout.simple_spinner_item, new String[]{}));
                        mListView.setAdapter(null);
                        if (mListener != null) {
                            mListener.onChannelLoaded(false);
                        }
                    }
                } else {
                    displayError(400);
                    mChannel.setAdapter(new ArrayAdapter<>(App.getContext(), android.R.layout.simple_spinner_item, new String[]{}));
                    mDate.setAdapter(new ArrayAdapter<>(App.getContext(), android.R.layout.simple_spinner_item, new String[]{}));
                    mListView.setAdapter(null);
                    if (mListener != null) {
                        mListener.onChannelLoaded(false);
                    }
                }
            }

            // Unlike onGetError, no error message is shown here; the views are only cleared and
            // the listener told no channel loaded.
            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                showMainView();
                mChannel.setAdapter(new ArrayAdapter<>(App.getContext(), android.R.layout.simple_spinner_item, new String[]{}));
                mDate.setAdapter(new ArrayAdapter<>(App.getContext(), android.R.layout.simple_spinner_item, new String[]{}));
                mListView.setAdapter(null);
                if (mListener != null) {
                    mListener.onChannelLoaded(false);
                }
            }

            @Override
            public void onGetError(int errorCode) {
                showMainView();
                displayError(errorCode);
                mChannel.setAdapter(new ArrayAdapter<>(App.getContext(), android.R.layout.simple_spinner_item, new String[]{}));
                mDate.setAdapter(new ArrayAdapter<>(App.getContext(), android.R.layout.simple_spinner_item, new String[]{}));
                mListView.setAdapter(null);
                if (mListener != null) {
                    mListener.onChannelLoaded(false);
                }
            }
        });
    }

    /**
     * Builds the request day from the date spinner's visible text with dashes removed, e.g.
     * "YYYY-MM-DD" becomes "YYYYMMDD". It does nothing while the date spinner has no selected
     * view. The channel id comes from mChannels at the channel spinner's position, so both must
     * stay in step.
     */
    public void updateProgramList() {
        if (mDate != null && mDate.getSelectedView() != null) {
            String day = ((TextView) mDate.getSelectedView()).getText().toString().replace("-", "");
            getProgramList(mTunerId, mChannels[mChannel.getSelectedItemPosition()].getId(), day);
        }
    }

    /**
     * A null day marks the first load for a channel: the server chooses the day, and its reply is
     * used to rebuild the date spinner. A non-null day leaves the date spinner as it is.
     */
    private void getProgramList(String tunerId, String channelId, final String day) {
        showLoadingView();
        ConnectionManager.getProgramList(tunerId, channelId, day, new ConnectionManager.ProgramListListener() {
            @Override
            public void onGetProgramList(ProgramListVo vo) {

                if (day == null) {
                    setDateSpinner(vo.getData().getDay(), vo.getData().getRemainDays());
                }

                List<ProgramListVo.Program> programs = vo.getData().getPrograms();
                // Removes only one leading space; a description starting with two spaces keeps the
                // second.
                for (ProgramListVo.Program program : programs) {
                    String des = program.getDescription();
                    if (!TextUtils.isEmpty(des) && des.charAt(0) == ' ') {
                        program.setDescription(des.substring(1));
                    }
                }
                // Uses the natural ordering of Program, so Program must be Comparable; the sorted
                // list is also what mPrograms and the adapter see.
                Collections.sort(programs);
                mPrograms = programs;

                mListView.setAdapter(new ProgramListAdapter(App.getContext(), programs));
                // Example: statuses PASS, PASS, NORMAL give 2, so a fresh view jumps past programs
                // that have already aired.
                mFirstValidProgram = 0;
                for (int i = 0; i < programs.size(); i++) {

                    if (programs.get(i).getStatus() != ProgramStatus.PASS) {
                        mFirstValidProgram = i;
                        break;
                    }

                }

                // Restores a recorded position if there is one, otherwise selects
                // mFirstValidProgram.
                setListViewPosition();


                showMainView();
            }

            // The channel spinner is left filled here, so another channel can still be picked
            // after a program-load failure.
            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                showMainView();
                mDate.setAdapter(new ArrayAdapter<>(App.getContext(), android.R.layout.simple_spinner_item, new String[]{}));
                mListView.setAdapter(null);
            }

            @Override
            public void onGetError(int errorCode) {
                showMainView();
                displayError(errorCode);
                mDate.setAdapter(new ArrayAdapter<>(App.getContext(), android.R.layout.simple_spinner_item, new String[]{}));
                mListView.setAdapter(null);
            }
        });
    }

    /**
     * A negative remainDays is clamped to 0, which gives an empty spinner. Entry i is startDay
     * offset by i through Common.addDashInDayString, so remainDays 3 gives offsets 0, 1 and 2.
     */
    private void setDateSpinner(String startDay, int remainDays) {
        if (remainDays < 0) {
            remainDays = 0;
        }
        String[] days = new String[remainDays];
        for (int i = 0; i < remainDays; i++) {
            days[i] = Common.addDashInDayString(startDay, i);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(App.getContext(), R.layout.spinner_item, days);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDate.setAdapter(adapter);
        // Set after the new adapter so the selection event it causes is ignored; that day's
        // programs were just loaded by the same reply.
        mSkipOnce = true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Saved before the dialog opens so a reload after a schedule change returns to the same
        // scroll spot.
        recordListViewPosition();
        ProgramListVo.Program program = (ProgramListVo.Program) mListView.getAdapter().getItem(position);
        // Only NORMAL programs open the recording dialog; passed, streaming, recording or
        // scheduled rows ignore clicks.
        if (program != null && program.getStatus() == ProgramStatus.NORMAL) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("program", program);
            bundle.putString("tuner_id", mTunerId);
            bundle.putString("channel_id", mChannels[mChannel.getSelectedItemPosition()].getId());
            // The dialog gets the day with its dashes, unlike updateProgramList, which strips
            // them.
            bundle.putString("start_day", ((TextView) mDate.getSelectedView()).getText().toString());
            DTVRecordTaskFragment.newInstance(bundle, new DTVRecordTaskFragment.CallBack() {
                @Override
                public void onScheduleChanged() {
                    // The reload keeps the position saved in onItemClick because
                    // resetListViewPosition is not called on this path.
                    if (mListener != null) {
                        mListener.onCreateSchedule();
                    }
                    updateProgramList();
                }
            }).show(getFragmentManager(), "DTVRecordTaskFragment");
        }
    }

    /**
     * Consume touches while the spinner has no items to show
     */
    View.OnTouchListener mChannelOnTouchListener = new View.OnTouchListener() {
        // Returning true consumes the touch, so the spinner cannot open while no channels are
        // loaded.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return mChannels == null || mChannels.length == 0;
        }
    };
    View.OnTouchListener mDateOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return mDate.getAdapter() == null || mDate.getAdapter().getCount()==0;
        }
    };

    /**
     * Callback for select item in channel spinner. Since date is bonded with channel,
     * both spinner(channel/date) need to set to first position.
     */
    AdapterView.OnItemSelectedListener mChannelListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // A new channel drops the saved position so the list lands on its first non-passed
            // program. The null day makes the reply rebuild the date spinner for this channel.
            resetListViewPosition();
            String channelId = mChannels[position].getId();
            getProgramList(mTunerId, channelId, null);

            if (mListener != null) {
                mListener.onChannelSelected(channelId);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Callback for select item in date spinner
     */
    AdapterView.OnItemSelectedListener mDateListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (mSkipOnce) {
                mSkipOnce = false;
                return;
            }
            // A new day also drops the saved position, since rows from another day do not match.
            resetListViewPosition();
            updateProgramList();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private void resetListViewPosition() {
        mIndex = -1;
        mTop = 0;
    }

    /**
     * getChildAt(0) is the first visible child; its top is negative when that row is partly
     * scrolled off, and setSelectionFromTop reuses that offset.
     */
    private void recordListViewPosition() {
        mIndex = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        mTop = (v == null) ? 0 : v.getTop();
    }

    /**
     * setSelectionFromTop puts row mIndex at offset mTop. Without a saved position, setSelection
     * scrolls to the first non-passed program.
     */
    private void setListViewPosition() {
        if (mIndex != -1) {
            mListView.setSelectionFromTop(mIndex, mTop);
        } else {
            mListView.setSelection(mFirstValidProgram);
        }
    }

    /**
     * Row views are recycled through convertView, so getView sets every text, color and icon state
     * on each call. A null list shows zero rows.
     */
    public static class ProgramListAdapter extends BaseAdapter {
        private final Context mContext;
        private final List<ProgramListVo.Program> mPrograms;

        public ProgramListAdapter(Context context, List<ProgramListVo.Program> programs) {
            mContext = context;
            mPrograms = programs;
        }

        @Override
        public int getCount() {
            return (mPrograms != null) ? mPrograms.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (mPrograms != null) ? mPrograms.get(position) : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.program_list_item, parent, false);
            }

            TextView time = (TextView) convertView.findViewById(R.id.time);
            TextView title = (TextView) convertView.findViewById(androidx.media.R.id.title);
            TextView description = (TextView) convertView.findViewById(R.id.description);
            ImageView icon = (ImageView) convertView.findViewById(androidx.media.R.id.icon);

            if (mPrograms != null) {
                ProgramListVo.Program program = mPrograms.get(position);


                time.setText(program.getSchedule());
                title.setText(program.getTitle());
                description.setText(program.getDescription());
                // Passed programs get colors with 0x80 alpha, about half transparent. Both
                // branches set all three colors so a recycled row never keeps a previous program's
                // look.
                if(program.getStatus() == ProgramStatus.PASS){
                    title.setTextColor(0x80ffffff);
                    time.setTextColor(0x808c8d8e);
                    description.setTextColor(0x808c8d8e);
                }else {
                    title.setTextColor(Color.WHITE);
                    int color = ContextCompat.getColor(mContext, R.color.list_info);
                    time.setTextColor(color);
                    description.setTextColor(color);
                }
                int iconId = getResIdByProgramStatus(program.getStatus());
                // Statuses that map to 0 hide the icon with GONE, so it takes no space in the row.
                if (iconId != 0) {
                    icon.setImageResource(iconId);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }

            }

            return convertView;
        }

        /**
         * Only NORMAL, RECORD, SCHDULE and REPEAT map to drawables; every other status returns 0.
         * REPEAT has no break, but it falls into DAILY's empty break, so it still keeps the repeat
         * icon.
         */
        public int getResIdByProgramStatus(int status) {
            int result = 0;
            switch (status) {
                case ProgramStatus.NORMAL:
                    result = R.drawable.schedule_add;
                    break;
                case ProgramStatus.PASS:
                    break;
                case ProgramStatus.STREAMING:
                    break;
                case ProgramStatus.RECORD:
                    result = R.drawable.schedule_recording;
                    break;
                case ProgramStatus.SCHDULE:
                    result = R.drawable.schedule;
                    break;
                case ProgramStatus.REPEAT:
                    result = R.drawable.schedule_repeat;
                case ProgramStatus.DAILY:
                    break;
                case ProgramStatus.WEEKLY:
                    break;
            }
            return result;
        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The position is recorded before the adapter is replaced, because a new adapter resets
        // the list's scroll.
        recordListViewPosition();
        super.onConfigurationChanged(newConfig);
        // Rebuilt from mPrograms, so no request is made; a null mPrograms yields an empty list.
        mListView.setAdapter(new ProgramListAdapter(getActivity(), mPrograms));
        setListViewPosition();
    }

    /**
     * Integer codes compared with the status each Program reports; they are not contiguous, and
     * the values match what the program list data uses.
     */
    public static class ProgramStatus {
        public final static int NORMAL = 0;
        public final static int PASS = 1;
        public final static int STREAMING = 2;
        public final static int RECORD = 3; // record
        public final static int SCHDULE = 4; // schedule
        public final static int REPEAT = 22; // repeat
        public final static int DAILY = 13; // daily
        public final static int WEEKLY = 12; // weekly
    }
}
