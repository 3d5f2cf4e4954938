/*
 * Loads the recording schedules of one tuner through ConnectionManager and shows them in an
 * expandable list, with one group per start day and every group expanded. mDayList and
 * mScheduleMap are filled together when a load succeeds. The inner adapter reads them live by
 * group position, and the order of mDayList is the display order. Tapping a schedule opens a popup
 * menu. Edit opens DTVRecordTaskFragment, and Delete asks for confirmation and then calls the
 * matching delete request. After either change succeeds, the list is reloaded and the Callbacks
 * listener is notified.
 */
package com.zalvono.dsvideo.dtv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.dsvideo.BasicDialogFragment;
import com.zalvono.dsvideo.Common;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.dsvideo.vos.dtv.ScheduleListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DTVScheduleFragment extends BasicDialogFragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    /**
     * Item ids for the popup menu built in onChildClick and matched in its click listener.
     */
    public static final int EDIT = 0;
    public static final int DELETE = 1;
    ExpandableListView mExpandableListView;
    String mTunerId;
    /**
     * Start-day keys in the order they were first seen; a group position is an index into this
     * list. It is null until the first successful load, and the adapter then reports zero groups.
     */
    List<String> mDayList;
    /**
     * Maps a day to its schedules in server order. HashMap keeps no order, so mDayList supplies
     * the group order.
     */
    Map<String, List<ScheduleListVo.ScheduleVo>>  mScheduleMap;

    /**
     * Assigned only in newInstance and not kept in the arguments Bundle, so it can be null; every
     * use checks for null first.
     */
    Callbacks mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments exist, which newInstance guarantees; onActivityCreated reads the same
        // key again, this time with a null check.
        mTunerId = getArguments().getString("tuner_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dtv_schedule_list, container, false);
        v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mExpandableListView = (ExpandableListView) v.findViewById(R.id.list);
        mExpandableListView.setOnChildClickListener(this);
        mExpandableListView.setGroupIndicator(null);
        // Registers the list and spinner with BasicDialogFragment so that showLoadingView and
        // showMainView can switch between them. onViewCreated repeats these calls.
        setMainView(mExpandableListView);
        setLoadingView(v.findViewById(R.id.loading));
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setMainView(mExpandableListView);
        setLoadingView(view.findViewById(R.id.loading));
        setToolbarTitle(R.string.schedule_recording);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getArguments() != null) {
            mTunerId = getArguments().getString("tuner_id");
            getScheduleList();
        }
        // Keeps this instance, and with it mListener and the loaded data, across configuration
        // changes.
        setRetainInstance(true);
    }

    /**
     * Shows the spinner and fetches the schedules. On success it rebuilds the day list and the map
     * from scratch and attaches a fresh adapter. On a certificate or server error it only restores
     * the main view, so earlier data stays on screen and no message is shown.
     */
    public void getScheduleList() {
        showLoadingView();
        ConnectionManager.getScheduleList(mTunerId, new ConnectionManager.ScheduleListListener() {
            @Override
            public void onGetScheduleList(ScheduleListVo vo) {
                // Must be reset before getScheduleMap runs, because that method appends to it;
                // without the reset every reload would add each day again as a duplicate group.
                mDayList = new ArrayList<>();
                mScheduleMap = getScheduleMap(vo.getData().getSchedules());
                mExpandableListView.setAdapter(new ScheduleExpandableListAdapter(getActivity()));
                // A new adapter starts with its groups collapsed, so they are expanded again after
                // each load.
                Common.expandAllChild(mExpandableListView);
                showMainView();
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException exception) {
                showMainView();
            }

            @Override
            public void onGetError(int errorCode) {
                showMainView();
            }
        });
    }

    /**
     * Groups schedules by getStartDay and appends each new day to mDayList as a side effect, so
     * the caller must create mDayList first. For schedules on days A, B, A, mDayList becomes [A,
     * B] and the map holds A→[s1, s3] and B→[s2].
     */
    public Map<String, List<ScheduleListVo.ScheduleVo>> getScheduleMap(List<ScheduleListVo.ScheduleVo> schedules) {
        Map<String, List<ScheduleListVo.ScheduleVo>> scheduleMap = new HashMap<>();
        for (ScheduleListVo.ScheduleVo schedule : schedules) {
            String description = schedule.getDescription();
            // Removes only one leading space, and does so by changing the schedule object itself:
            // "  x" becomes " x".
            if(!TextUtils.isEmpty(description) && description.charAt(0) == ' ') {
                schedule.setDescription(description.substring(1));
            }

            String startDate = schedule.getStartDay();
            if(!scheduleMap.containsKey(startDate)) {
                mDayList.add(startDate);
                scheduleMap.put(startDate, new ArrayList<ScheduleListVo.ScheduleVo>());
            }
            scheduleMap.get(startDate).add(schedule);
        }
        return scheduleMap;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, final View clickedView, int groupPosition, int childPosition, long id) {
        final ScheduleListVo.ScheduleVo schedule = (ScheduleListVo.ScheduleVo) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
        boolean isUserDefine = schedule.isUserDefine();

        PopupMenu popupMenu = new PopupMenu(getActivity(), clickedView);
        Menu menu = popupMenu.getMenu();

        if(schedule.getStatus() == ScheduleStates.WEEKLY || schedule.getStatus() == ScheduleStates.DAILY ||
                (isUserDefine && schedule.getStatus() == ScheduleStates.TASK_WAITING)) {
            menu.add(Menu.NONE, EDIT, Menu.NONE, R.string.edit);
        }
        menu.add(Menu.NONE, DELETE, Menu.NONE, R.string.delete);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case EDIT:
                        // Reads the range as shown on the tapped row, built by getTime, such as
                        // "20:00 ~ 21:00". It is only sent on when the schedule is not
                        // user-defined.
                        TextView timeTextView = (TextView) clickedView.findViewById(R.id.time);
                        String time = timeTextView.getText().toString();
                        editSchedule(schedule, time);
                        break;
                    case DELETE:
                        askForDeleteSchedule(schedule);
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
        return false;
    }

    /**
     * Builds the arguments for DTVRecordTaskFragment. The schedule id travels under the
     * "channel_id" key. A user-defined schedule sends a flag, and any other schedule sends the
     * displayed time string instead.
     */
    private void editSchedule(ScheduleListVo.ScheduleVo schedule, String time) {
        Bundle bundle = new Bundle();
        bundle.putString("tuner_id", mTunerId);
        bundle.putString("channel_id", schedule.getId()); // schedule id
        bundle.putString("start_time", schedule.getStartTime());
        if(schedule.isUserDefine()) {
            bundle.putBoolean("is_user_define", true);
        } else {
            bundle.putString("time", time);
        }
        DTVRecordTaskFragment recordTaskFragment = DTVRecordTaskFragment.newInstance(bundle, new DTVRecordTaskFragment.CallBack() {
            @Override
            public void onScheduleChanged() {
                // After an edit, the listener is notified first and then this list reloads.
                if(mListener != null) {
                    mListener.onModifySchedule();
                }
                getScheduleList();
            }
        });
        recordTaskFragment.show(getFragmentManager(), "DTVRecordTaskFragment");
    }

    /**
     * Only the Yes button leads to deleteSchedule; No just closes the dialog.
     */
    private void askForDeleteSchedule(final ScheduleListVo.ScheduleVo scheduleVo) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.recording_delete_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSchedule(scheduleVo);
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    private void deleteSchedule(ScheduleListVo.ScheduleVo schedule) {
        // Repeating schedules (WEEKLY or DAILY) are flagged so the server request can treat them
        // differently.
        boolean isRepeat = schedule.getStatus() == ScheduleStates.WEEKLY || schedule.getStatus() == ScheduleStates.DAILY;
        // User-defined and regular schedules use separate ConnectionManager calls with the same
        // arguments and the same handling of the result.
        if (schedule.isUserDefine()) {
            ConnectionManager.deleteUserDefineSchedule(mTunerId, schedule.getId(), schedule.getStartTime(), isRepeat, new ConnectionManager.ScheduleDeleteListener() {
                @Override
                public void onScheduleDelete(BaseVo scheduleVo) {
                    // On success the list reloads and the listener is told; a server error opens
                    // displayError; a certificate error shows nothing.
                    getScheduleList();
                    if (mListener != null) {
                        mListener.onModifySchedule();
                    }
                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException exception) {

                }

                @Override
                public void onGetError(int errorCode) {
                    displayError(errorCode);
                }
            });
        } else {
            ConnectionManager.deleteSchedule(mTunerId, schedule.getId(), schedule.getStartTime(), isRepeat, new ConnectionManager.ScheduleDeleteListener() {
                @Override
                public void onScheduleDelete(BaseVo scheduleVo) {
                    getScheduleList();
                    if(mListener != null) {
                        mListener.onModifySchedule();
                    }
                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException exception) {
                }

                @Override
                public void onGetError(int errorCode) {
                    displayError(errorCode);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Attaches a new adapter so rows are inflated again with the new configuration's
        // resources, then expands every group again. It reuses the data already loaded.
        mExpandableListView.setAdapter(new ScheduleExpandableListAdapter(getActivity()));
        Common.expandAllChild(mExpandableListView);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false;
    }

    /**
     * Reads the outer fragment's mDayList and mScheduleMap directly and keeps no copy, so the
     * fragment must call setAdapter again after replacing them. A group position maps to a day key
     * in mDayList, and that key maps to a list in mScheduleMap.
     */
    public class ScheduleExpandableListAdapter extends BaseExpandableListAdapter {

        Context mContext;
        public ScheduleExpandableListAdapter(Context context){
            mContext = context;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Only the map is checked for null; the success callback assigns mDayList before the
            // map, so a non-null map implies a day list.
            if(mScheduleMap != null) {
                return mScheduleMap.get(mDayList.get(groupPosition)).get(childPosition);
            } else {
                return null;
            }
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.program_list_item, parent, false);
            }

            TextView timeTextView = (TextView) convertView.findViewById(R.id.time);
            // The title and icon ids come from androidx.media's R class, not from the app's own R.
            TextView titleTextView = (TextView) convertView.findViewById(androidx.media.R.id.title);
            TextView descriptionTextView = (TextView) convertView.findViewById(R.id.description);
            ImageView statusIcon = (ImageView) convertView.findViewById(androidx.media.R.id.icon);

            if(mScheduleMap != null) {
                ScheduleListVo.ScheduleVo schedule = mScheduleMap.get(mDayList.get(groupPosition)).get(childPosition);
                titleTextView.setText(schedule.getChannelName() + " - " + schedule.getTitle());
                descriptionTextView.setText(schedule.getDescription());
                // The row's time range is the text that onChildClick later reads back for editing.
                timeTextView.setText(getTime(schedule.getStart(), schedule.getDuration()));
                statusIcon.setImageResource(getResIdByScheduleStatus(schedule.getStatus()));
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if(mScheduleMap != null) {
                return mScheduleMap.get(mDayList.get(groupPosition)).size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            if(mScheduleMap != null) {
                return mScheduleMap.get(mDayList.get(groupPosition));
            } else {
                return null;
            }
        }

        @Override
        public int getGroupCount() {
            if(mDayList != null) {
                return mDayList.size();
            } else {
                return 0;
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.session_title, parent, false);
            }
            TextView textView = (TextView) convertView;
            // The session_title layout's root must be a TextView, because convertView is cast to
            // one. The header shows the raw start-day string.
            textView.setText(mDayList.get(groupPosition));
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Parses startTime as "yyyy/MM/dd HH:mm" in the default time zone, formats the start as
         * HH:mm, adds duration as seconds, and formats the end the same way. For example, 23:30
         * with a duration of 5400 gives "23:30 ~ 01:00", and the day change is not shown. If
         * parsing fails, the Calendar keeps the current time, so the range starts from now.
         */
        public String getTime(String startTime, int duration) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
            Calendar startCalendar = Calendar.getInstance();
            try {
                startCalendar.setTime(sdf.parse(startTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
            String start = dateFormat.format(new Date(startCalendar.getTimeInMillis()));
            startCalendar.add(Calendar.SECOND, duration);
            String end = dateFormat.format(new Date(startCalendar.getTimeInMillis()));
            String time = start + " ~ " + end;
            System.out.println("time:" + time);
            return time;
        }

        /**
         * WEEKLY and DAILY share the repeat icon. Any other code that is not listed, including
         * ERROR and codes 4, 5 and 7–11, falls through to schedule_error.
         */
        public int getResIdByScheduleStatus(int status) {
            int resId = R.drawable.schedule_error;
            switch(status) {
                case ScheduleStates.TASK_WAITING:
                    resId = R.drawable.schedule;
                    break;
                case ScheduleStates.TASK_FINISHED:
                    resId = R.drawable.schedule_done;
                    break;
                case ScheduleStates.RECORDING:
                    resId = R.drawable.schedule_recording;
                    break;
                case ScheduleStates.STREAMING_FOR_SOMEONE:
                    resId = R.drawable.schedule_streaming;
                    break;
                case ScheduleStates.WEEKLY:
                case ScheduleStates.DAILY:
                    resId = R.drawable.schedule_repeat;
                    break;
            }
            return resId;
        }
    }

    /**
     * The tuner id goes into the arguments Bundle, which the framework keeps when it recreates the
     * fragment. The listener is held only in a field.
     */
    public static DTVScheduleFragment newInstance(String tunerId, Callbacks listener) {
        DTVScheduleFragment dialog = new DTVScheduleFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tuner_id", tunerId);
        dialog.setArguments(bundle);
        dialog.mListener = listener;
        return dialog;
    }

    /**
     * Called after a schedule is successfully edited or deleted, so the host can refresh its own
     * state.
     */
    public interface Callbacks {
        public void onModifySchedule();
    }

    /**
     * Does nothing once the fragment is detached from its activity. Otherwise it maps the code to
     * a message through DTVErrorCode, and the OK button only closes the dialog.
     */
    public void displayError(int errorCode) {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.error)
                    .setMessage(DTVErrorCode.getResIdForCode(errorCode))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Integer status codes compared against getStatus(). Only some of them get their own icon, and
     * only WEEKLY, DAILY and TASK_WAITING affect whether Edit is offered.
     */
    public static class ScheduleStates {
        public static final int ERROR = 0;
        public static final int TASK_WAITING 		= 1;
        public static final int STREAMING_FOR_SOMEONE = 2;
        public static final int RECORDING 			= 3;
        public static final int NO_DTV_DONGLE 		= 4;
        public static final int RECORD_INTERRUPT 	= 5;
        public static final int TASK_FINISHED 		= 6;
        public static final int RECORD_DEST_DENY 	= 7;
        public static final int INVALID_USER 		= 8;
        public static final int QUOTA_REACHED 		= 9;
        public static final int NO_VOLUME 			= 10;
        public static final int DEST_NOT_EXIST 	    = 11;
        public static final int WEEKLY				= 12;
        public static final int DAILY				= 13;
    }

}
