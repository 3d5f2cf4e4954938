/*
 * Shows a dialog for creating or editing a recording task on a TV tuner, in one of two modes
 * chosen by the arguments: a task built from a listed program (single or weekly repeating) or a
 * user-defined task with its own title, description, channel, start date, start time and duration.
 * Edit mode is taken when a start time is passed in; the existing task is then loaded through
 * ConnectionManager and written into the views. The OK button picks one of five ConnectionManager
 * requests, and each success shows a toast, calls the CallBack and dismisses. The nested picker
 * fragments write their results back through setStartTime, setDuration and setStartDate, and the
 * end-day picker is guarded by the shared flags mIsShowDatePicker and mIsSetEndDay.
 */
package com.zalvono.dsvideo.dtv;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.zalvono.dsvideo.App;
import com.zalvono.dsvideo.BasicDialogFragment;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.vos.BaseVo;
import com.zalvono.dsvideo.vos.dtv.ChannelListVo;
import com.zalvono.dsvideo.vos.dtv.ProgramListVo;
import com.zalvono.dsvideo.vos.dtv.RepeatScheduleInfoVo;
import com.zalvono.dsvideo.vos.dtv.UserDefineScheduleVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The callback is held only in a field assigned by newInstance, not in the arguments bundle, so
 * instances should be built through newInstance.
 */
public class DTVRecordTaskFragment extends BasicDialogFragment {

    /* Views */
    TextView mTitle;
    TextView mTime;
    Button mOK;
    Button mCancel;

    /**
     * mStartDay is a yyyy-MM-dd text. Whether mStartTime was passed in decides edit mode, and in
     * program mode it is later overwritten with the program's own start time.
     */
    String mStartDay;
    String mStartTime;
    String mTunnerId;

    /**
     * Set to true each time popDatePicker runs and cleared by the first onDateSet, so the end-day
     * picker applies at most one result per opening.
     */
    boolean mIsSetEndDay;
    SwitchCompat mRepeat;
    SwitchCompat mEndDay;
    RelativeLayout mEndDayRow;
    TextView mEndDayText;
    LinearLayout mRepeatSection;
    /**
     * Index 0 is Sunday and index 6 is Saturday. This matches Calendar.DAY_OF_WEEK minus one and
     * the order of the comma-separated weekday status string.
     */
    CheckBox mWeekDays[] = new CheckBox[7];

    ProgramListVo.Program mProgram;
    String mChannelId;
    private Spinner mChannel;
    /**
     * Filled by getChannelList; spinner positions index straight into this array, and the
     * selection listener reads id and title from it.
     */
    private ChannelListVo.Channel[] mChannels;
    private String mChannelName;
    private EditText mETTitle;
    private EditText mETDescription;
    private TextView mTVStartDate;
    private TextView mTVHHMMStartTime;
    private TextView mTVDuration;
    /**
     * Start date and time as loaded from the server for a user-defined task. They are sent back
     * unchanged with an edit, next to the possibly changed values.
     */
    private String mOrigStartDate;
    private String mOrigStartTime;
    boolean mIsEditSchedule;
    /**
     * Cleared only while the end-day switch is set by code, so its change listener goes through
     * popDatePicker without opening a dialog.
     */
    boolean mIsShowDatePicker = true;
    private boolean mIsUserDefine = false;
    private CallBack mCallBack;
    private AppCompatActivity mActivity;

    /**
     * Recognised argument keys are channel_id, tuner_id, program, start_day, start_time,
     * is_user_define and time.
     */
    public static DTVRecordTaskFragment newInstance(Bundle bunlde, CallBack callBack) {
        DTVRecordTaskFragment fragment = new DTVRecordTaskFragment();
        fragment.setArguments(bunlde);
        fragment.mCallBack = callBack;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof AppCompatActivity) {
            mActivity = (AppCompatActivity)activity;
        } else {
            throw new IllegalStateException("Must attach to a AppCompatActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Theme_DSvideo_DialogWhenLarge);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dtv_record_task, container, false);
        mTitle = (TextView) view.findViewById(R.id.title);
        mTime = (TextView) view.findViewById(R.id.time);
        mRepeat = (SwitchCompat) view.findViewById(R.id.repeat);
        mRepeatSection = (LinearLayout) view.findViewById(R.id.repeat_section);
        mEndDay = (SwitchCompat) view.findViewById(R.id.end_day);
        mEndDayRow = (RelativeLayout) view.findViewById(R.id.end_day_row);
        mEndDayText = (TextView) view.findViewById(R.id.end_day_text);
        mWeekDays[0] = (CheckBox) view.findViewById(R.id.sunday);
        mWeekDays[1] = (CheckBox) view.findViewById(R.id.monday);
        mWeekDays[2] = (CheckBox) view.findViewById(R.id.tuesday);
        mWeekDays[3] = (CheckBox) view.findViewById(R.id.wednesday);
        mWeekDays[4] = (CheckBox) view.findViewById(R.id.thursday);
        mWeekDays[5] = (CheckBox) view.findViewById(R.id.friday);
        mWeekDays[6] = (CheckBox) view.findViewById(R.id.saturday);
        mOK = (Button) view.findViewById(R.id.ok);
        mCancel = (Button) view.findViewById(R.id.cancel);
        mChannel = (Spinner) view.findViewById(R.id.channel);
        mETTitle = (EditText) view.findViewById(R.id.userdefine_title);
        mETDescription = (EditText) view.findViewById(R.id.userdefine_description);
        mTVStartDate = (TextView) view.findViewById(R.id.userdefine_start_day);
        mTVHHMMStartTime = (TextView) view.findViewById(R.id.userdefine_start_time);
        mTVDuration = (TextView) view.findViewById(R.id.userdefine_duration);

        // The arguments are read without a null check, so the fragment must have been given a
        // bundle, as newInstance does.
        Bundle bundle = getArguments();

        mChannelId = bundle.getString("channel_id");
        mTunnerId = bundle.getString("tuner_id");
        mProgram = (ProgramListVo.Program) bundle.getSerializable("program");
        mStartDay = bundle.getString("start_day");
        mStartTime = bundle.getString("start_time");
        mIsUserDefine = bundle.getBoolean("is_user_define", false);
        // Edit mode depends only on start_time being present. The decision is made before the
        // program may replace mStartTime further down, so a program alone never means edit mode.
        mIsEditSchedule = mStartTime != null;

        // The user-defined form and the program summary share the layout; only one of the two
        // sections is shown.
        if (mIsUserDefine) {
            view.findViewById(R.id.userdefine_information).setVisibility(View.VISIBLE);
            view.findViewById(R.id.program_info).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.userdefine_information).setVisibility(View.GONE);
            view.findViewById(R.id.program_info).setVisibility(View.VISIBLE);
        }

        if (mIsUserDefine) {
            // The channel spinner is filled in both the create and the edit case for user-defined
            // tasks; program tasks never load it.
            getChannelList(mTunnerId);

            if (mIsEditSchedule) {
                getUserDefineScheduleInfo();
            } else {
                // A new user-defined task defaults to today at the current hour and minute with a
                // one-hour duration. Calendar.MONTH counts from zero, so one is added before
                // formatting; for example 14:05 shows as 14:05 with duration 01:00.
                Calendar calendar = Calendar.getInstance();
                int startYear = calendar.get(Calendar.YEAR);
                int startMonth = calendar.get(Calendar.MONTH) + 1;
                int startDay = calendar.get(Calendar.DAY_OF_MONTH);

                int startHour = calendar.get(Calendar.HOUR_OF_DAY);
                int startMinute = calendar.get(Calendar.MINUTE);
                setStartDate(startYear, startMonth, startDay);
                setStartTime(startHour, startMinute);
                setDuration(1, 0);
            }
        } else {
            if (mIsEditSchedule) {
                // Only editing a program task loads data here; a new program task uses only what
                // came in the arguments.
                getRepeatScheduleInfo();
            }
        }

        // Keeps mChannelId and mChannelName in step with the spinner. Positions are valid because
        // the channel adapter is built from mChannels, and the empty adapters have no items to
        // select.
        mChannel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mChannelId = mChannels[position].getId();
                mChannelName = mChannels[position].getTitle();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mTVStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is seeded from the date currently shown. The zero-based month from
                // Calendar is passed straight on, since DatePickerDialog also counts months from
                // zero. If the text cannot be parsed, no picker opens and only a stack trace is
                // printed.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Calendar calendar = Calendar.getInstance();
                String dateString = mTVStartDate.getText().toString();
                try {
                    calendar.setTime(dateFormat.parse(dateString));
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    StartDatePickerFragment datePickerFragment = StartDatePickerFragment.newInstance(year, month, day, DTVRecordTaskFragment.this);
                    datePickerFragment.show(getChildFragmentManager(), "StartDatePicker");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        mTVHHMMStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hour and minute are taken from the parsed HH:mm text, to seed a 24-hour
                // time picker.
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
                Calendar calendar = Calendar.getInstance();
                String timeString = mTVHHMMStartTime.getText().toString();
                try {
                    calendar.setTime(timeFormat.parse(timeString));
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(hour, minute, DTVRecordTaskFragment.this);
                    timePickerFragment.show(getChildFragmentManager(), "timePicker");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        mTVDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The duration is stored as HH:mm text and edited with a 24-hour time picker, so
                // it ranges from 00:01 to 23:59 once DurationPickerFragment rejects 00:00.
                SimpleDateFormat durationFormat = new SimpleDateFormat("HH:mm", Locale.US);
                Calendar calendar = Calendar.getInstance();
                String durationString = mTVDuration.getText().toString();
                try {
                    calendar.setTime(durationFormat.parse(durationString));
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    DurationPickerFragment durationPickerFragment = DurationPickerFragment.newInstance(hour, minute, DTVRecordTaskFragment.this);
                    durationPickerFragment.show(getChildFragmentManager(), "durationPicker");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // In program mode the title and schedule text come from the program, and the request time
        // becomes the program's start time.
        if (mProgram != null) {
            mTitle.setText(mProgram.getTitle());
            mTime.setText(mProgram.getSchedule());
            mStartTime = mProgram.getStartTime();
        }
        // The end-day text starts out equal to the start day, and the weekday of the start day is
        // checked and locked.
        if (mStartDay != null) {
            mEndDayText.setText(mStartDay);
            setStartDayCKBox(mStartDay);
        }
        mRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mRepeatSection.setVisibility(View.VISIBLE);
                } else {
                    mRepeatSection.setVisibility(View.GONE);
                }
            }
        });

        // Tapping the row reopens the end-day picker only while the end-day switch is on.
        mEndDayRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEndDay.isChecked()) {
                    popDatePicker();
                }
            }
        });

        // Turning the switch on opens the picker at once. Turning it off leaves the text as it is,
        // but the requests then send "1" instead of a date.
        mEndDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    popDatePicker();
                }
            }
        });

        // User-defined tasks are edited or created. Program tasks go through the repeat requests
        // only while the repeat switch is on; otherwise a single recording is created, even in
        // edit mode.
        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsUserDefine) {
                    if (mIsEditSchedule) {
                        editUserDefineSchedule();
                    } else {
                        createUserDefineSchedule();
                    }
                } else {
                    if (mRepeat.isChecked()) {
                        if (mIsEditSchedule) {
                            editRepeatSchedule();
                        } else {
                            createRepeatSchedule();
                        }
                    } else {
                        createSchedule();
                    }
                }

            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setupViewItemsTVBoxFocusableHint();

        return view;
    }

    /**
     * Makes the user-defined schedule fields focusable and gives them a selectable background.
     */
    private void setupViewItemsTVBoxFocusableHint() {
        setupTVBoxFocusableHint(mTVStartDate);
        setupTVBoxFocusableHint(mTVHHMMStartTime);
        setupTVBoxFocusableHint(mTVDuration);
    }

    /**
     * The selectableItemBackground attribute is resolved from the current theme, falling back to
     * the transparent color when it is missing. The TypedArray is recycled right after its only
     * read.
     */
    private void setupTVBoxFocusableHint(View view) {
        view.setFocusable(true);

        // 換成 與系統背景的樣式
        int[] attributes = new int[] {R.attr.selectableItemBackground};
        TypedArray typedArray = getContext().obtainStyledAttributes(attributes);
        view.setBackgroundResource(typedArray.getResourceId(0, R.color.transparent));
        typedArray.recycle();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(R.string.recording_task_title);
    }

    /**
     * Fills the user-defined form from a loaded task. setStartDate also checks and locks that
     * date's weekday box before the stored weekday status is applied.
     */
    private void initUserDefineValues(UserDefineScheduleVo vo) {
        UserDefineScheduleVo.UserDefineSchedule schedule = vo.getData();

        mETTitle.setText(schedule.getTitle());
        mETDescription.setText(schedule.getDescription());
        mOrigStartDate = schedule.getStartDate();
        setStartDate(mOrigStartDate);
        mOrigStartTime = schedule.getStartTime();
        mTVHHMMStartTime.setText(mOrigStartTime);
        mTVDuration.setText(schedule.getDuration());

        boolean isRepeat = schedule.isRepeat();
        mRepeat.setChecked(isRepeat);
        if (isRepeat) {
            schedule.getEndDate();
            if (!schedule.getEndDate().equals("1")) {
                // The switch is set with the picker suppressed and then the flag is restored, so
                // loading a task with an end date never pops a date dialog.
                mIsShowDatePicker = false;
                mEndDay.setChecked(true);
                mIsShowDatePicker = true;
                mEndDayText.setText(schedule.getEndDate());
            } else {
                // An end date of "1" means the task has no end date; the end text then falls back
                // to the start day from the arguments.
                mEndDayText.setText(mStartDay);
            }

            // setWeekDayStatus only checks boxes, so the start-day box checked earlier stays
            // checked whatever the loaded status says.
            setWeekDayStatus(schedule.getWeekdaystatus());
        }
    }

    /**
     * Parses both yyyy-MM-dd texts and compares them field by field. If either cannot be parsed
     * the result is false, which callers treat like an end day before the start.
     */
    private boolean isValidEndDay(String startDay, String endDay) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar simpleStartDay = Calendar.getInstance();
        Calendar simpleEndDay = Calendar.getInstance();
        try {
            simpleStartDay.setTime(dateFormat.parse(startDay));
            simpleEndDay.setTime(dateFormat.parse(endDay));

            int startYear = simpleStartDay.get(Calendar.YEAR);
            int startMonth = simpleStartDay.get(Calendar.MONTH) + 1;
            int startDayOfMonth = simpleStartDay.get(Calendar.DAY_OF_MONTH);

            int endYear = simpleEndDay.get(Calendar.YEAR);
            int endMonth = simpleEndDay.get(Calendar.MONTH) + 1;
            int endDayOfMonth = simpleEndDay.get(Calendar.DAY_OF_MONTH);

            return isValidEndDay(startYear, startMonth, startDayOfMonth,
                    endYear, endMonth, endDayOfMonth);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The display time comes from the "time" argument as given, because the loaded repeat info
     * supplies only title, dates and weekdays.
     */
    private void getRepeatScheduleInfo() {
        final String time = getArguments().getString("time");

        ConnectionManager.getRepeatScheduleInfo(mTunnerId, mChannelId, mStartTime, new ConnectionManager.RepeatScheduleInfoListener() {
            @Override
            public void onGetRepeatScheduleInfo(RepeatScheduleInfoVo response) {
                RepeatScheduleInfoVo.RepeatScheduleVo schedule = response.getData();
                // Missing data shows an alert whose OK still calls the callback and closes the
                // dialog.
                if (schedule == null) {
                    new AlertDialog.Builder(mActivity)
                            .setMessage(R.string.error_unknow)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mCallBack.onScheduleChanged();
                                    dismiss();
                                }
                            })
                            .show();
                    return;
                }
                // The server's start date replaces the one from the arguments, so the weekday lock
                // below follows the stored task.
                mStartDay = schedule.getStartDate();
                mTitle.setText(schedule.getTitle());
                mTime.setText(time);
                // Repeat is forced on and then hidden, so OK always takes the editRepeatSchedule
                // path for a loaded task.
                mRepeat.setChecked(true);
                mRepeat.setVisibility(View.GONE);
                if (!schedule.getEndDate().equals("1")) {
                    mIsShowDatePicker = false;
                    mEndDay.setChecked(true);
                    mIsShowDatePicker = true;
                    mEndDayText.setText(schedule.getEndDate());
                } else {
                    mEndDayText.setText(mStartDay);
                }

                setWeekDayStatus(schedule.getWeekDayStatus());
                setStartDayCKBox(mStartDay);
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException cfe) {
                showToast(R.string.error);
                dismiss();
            }

            @Override
            public void onGetError(int errorCode) {
                showError(errorCode);
            }
        });
    }

    /**
     * The picker is seeded from the end-day text. If that text cannot be parsed, the calendar
     * keeps the current date.
     */
    private void popDatePicker() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        mIsSetEndDay = true;
        try {
            calendar.setTime(dateFormat.parse(mEndDayText.getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (mIsShowDatePicker) {
            new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Later onDateSet calls for the same opening return here, because the first
                    // call clears the flag.
                    if (!mIsSetEndDay) {
                        return;
                    }
                    mIsSetEndDay = false;
                    // DatePickerDialog months count from zero; adding one makes them comparable
                    // with the one-based months below.
                    monthOfYear++;

                    // The lower bound is today for program tasks. For user-defined tasks it is the
                    // start date field, and today is kept if that field cannot be parsed.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    int startYear = calendar.get(Calendar.YEAR);
                    int startMonth = calendar.get(Calendar.MONTH) + 1;
                    int startDay = calendar.get(Calendar.DAY_OF_MONTH);

                    if (mIsUserDefine) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        Calendar simpleUserDefinedStartDay = Calendar.getInstance();
                        String userDefinedStartDayText = mTVStartDate.getText().toString();
                        try {
                            simpleUserDefinedStartDay.setTime(dateFormat.parse(userDefinedStartDayText));

                            int userDefinedYear = simpleUserDefinedStartDay.get(Calendar.YEAR);
                            int userDefinedMonth = simpleUserDefinedStartDay.get(Calendar.MONTH) + 1;
                            int userDefinedDayOfMonth = simpleUserDefinedStartDay.get(Calendar.DAY_OF_MONTH);

                            startYear = userDefinedYear;
                            startMonth = userDefinedMonth;
                            startDay = userDefinedDayOfMonth;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // An end day equal to the bound is accepted. The date is zero-padded, so
                    // picker month index 2 and day 7 give "-03-07" after the four-digit year.
                    if (isValidEndDay(startYear, startMonth, startDay, year, monthOfYear, dayOfMonth)) {
                        String format = String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear, dayOfMonth);
                        mEndDayText.setText(format);
                    } else {
                        // User-defined tasks report a start/end range error, program tasks a
                        // before-today error.
                        if (mIsUserDefine) {
                            showEndDayError();
                        } else {
                            showErrorNotBeforeToday();
                        }
                    }
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    /**
     * No alert is shown once the activity is finishing. The message resource comes from the
     * numeric error code via DTVErrorCode.
     */
    public void showError(int errorCode) {
        if (!mActivity.isFinishing()) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.error)
                    .setMessage(DTVErrorCode.getResIdForCode(errorCode))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * The generic "cannot be empty" text carries a [__TAG__] placeholder that is replaced with the
     * program title label.
     */
    private void showTitleError() {
        String errMessage = getString(R.string.cannot_be_empty);
        errMessage = errMessage.replace("[__TAG__]", getString(R.string.program_title));
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.error)
                .setMessage(errMessage)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void showEndDayError() {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.error)
                .setMessage(R.string.error_date_invalid_from_to)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void showErrorNotBeforeToday() {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.error)
                .setMessage(R.string.repeat_endday_error)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Called by DurationPickerFragment when a zero duration is picked.
     */
    public void showErrorInvalidText() {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.error)
                    .setMessage(R.string.invalidText)
                    .setPositiveButton(R.string.ok, null)
                    .show();
    }

    /**
     * Writes one digit per box, Sunday first, joined by commas, and then drops the trailing comma.
     * With Sunday and Wednesday checked it returns "1,0,0,1,0,0,0". There are always seven boxes,
     * so the string is never empty when it is cut.
     */
    public String getWeekDayStatus() {
        String weekdayString = "";

        for (CheckBox check : mWeekDays) {
            if (check.isChecked()) {
                weekdayString = weekdayString.concat("1");
            } else {
                weekdayString = weekdayString.concat("0");
            }

            weekdayString = weekdayString.concat(",");
        }
        weekdayString = weekdayString.substring(0, weekdayString.length() - 1);
        return weekdayString;
    }

    /**
     * Spaces are removed before splitting, so "1, 0,1" checks Sunday and Tuesday. Entries other
     * than "1" leave a box untouched rather than unchecking it. More than seven entries would
     * index past the array.
     */
    public void setWeekDayStatus(String string) {
        String[] array = string.replace(" ", "").split(",");
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals("1")) {
                mWeekDays[i].setChecked(true);
            }
        }
    }

    /**
     * A modal progress dialog that cannot be cancelled covers the load and is dismissed in every
     * callback.
     */
    private void getChannelList(String id) {
        final ProgressDialog dialog = new ProgressDialog(mActivity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
        ConnectionManager.getChannelList(id, new ConnectionManager.ChannelListListener() {
            @Override
            public void onGetChannelList(ChannelListVo result) {
                // When the dongle is ready but reports no channels, the spinner keeps whatever
                // adapter it had; when it is not ready, the spinner is emptied.
                if (result.getData().getDongleReady()) {
                    if (result.getData().getTotal() > 0) {
                        mChannels = result.getData().getChannels();
                        // ArrayAdapter shows each channel through its toString.
                        ArrayAdapter<ChannelListVo.Channel> adapter = new ArrayAdapter<>(App.getContext(),
                                R.layout.spinner_item,
                                mChannels);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mChannel.setAdapter(adapter);
                        // The channel passed in the arguments is preselected; if none matches, the
                        // spinner stays on its default position.
                        for (int i=0; i < mChannels.length; i++) {
                            if (mChannels[i].getId().equals(mChannelId)) {
                                mChannel.setSelection(i);
                                break;
                            }
                        }
                    }
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    // not ready
                    ArrayAdapter adapter = new ArrayAdapter<>(App.getContext(),
                            android.R.layout.simple_spinner_item,
                            new String[]{});
                    mChannel.setAdapter(adapter);
                }
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException cfe) {
                dialog.dismiss();
            }

            @Override
            public void onGetError(int errorCode) {
                dialog.dismiss();
                ArrayAdapter adapter = new ArrayAdapter<>(App.getContext(),
                        android.R.layout.simple_spinner_item,
                        new String[]{});
                mChannel.setAdapter(adapter);
            }
        });
    }

    /**
     * Creates a single recording from the program's start time, so this path needs a program in
     * the arguments.
     */
    private void createSchedule() {
        ConnectionManager.createSchedule(mTunnerId, mChannelId, mProgram.getStartTime(), new ConnectionManager.ScheduleCreateListener() {
            @Override
            public void onCertFingerprintError(CertificateFingerprintException cfe) {
                showToast(R.string.error);
            }

            @Override
            public void onScheduleCreate(BaseVo result) {
                showToast(R.string.recording_create_succeed);
                mCallBack.onScheduleChanged();
                dismiss();
            }

            @Override
            public void onGetError(int errorCode) {
                showError(errorCode);
            }
        });
    }

    private void createRepeatSchedule() {
        // "1" is sent as the end day when the end-day switch is off, meaning the repeat has no end
        // date.
        String endDay = mEndDay.isChecked() ? mEndDayText.getText().toString() : "1";
        ConnectionManager.createRepeatSchedule(mTunnerId, mChannelId, endDay, true,
                mStartDay, mStartTime, getWeekDayStatus(), new ConnectionManager.ScheduleCreateListener() {
                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException cfe) {
                        showToast(R.string.error);
                    }

                    @Override
                    public void onScheduleCreate(BaseVo result) {
                        showToast(R.string.recording_create_succeed);
                        mCallBack.onScheduleChanged();
                        dismiss();
                    }

                    @Override
                    public void onGetError(int errorCode) {
                        showError(errorCode);
                    }
                });
    }

    private void editRepeatSchedule() {
        // The task being edited is identified by tuner, channel and the start time it was opened
        // with; only end day and weekdays are sent as new values.
        String endDay = mEndDay.isChecked() ? mEndDayText.getText().toString() : "1";
        ConnectionManager.editRepeatSchedule(mTunnerId, mChannelId, mStartTime, endDay,
                true, getWeekDayStatus(), new ConnectionManager.RepeatScheduleEditListener() {
                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException cfe) {
                        showToast(R.string.error);
                    }

                    @Override
                    public void onRepeatScheduleEdit(BaseVo result) {
                        showToast(R.string.recording_edit_succeed);
                        mCallBack.onScheduleChanged();
                        dismiss();
                    }

                    @Override
                    public void onGetError(int errorCode) {
                        showError(errorCode);
                    }
                });
    }

    /**
     * Checks run in order: a non-empty title first, then, only while the end-day switch is on, an
     * end day not before the start date. The request is sent only if both pass.
     */
    private void createUserDefineSchedule() {
        String endDay = mEndDay.isChecked() ? mEndDayText.getText().toString() : "1";
        String title = mETTitle.getText().toString();
        String description = mETDescription.getText().toString();
        String startTime = mTVHHMMStartTime.getText().toString();
        String startDate = mTVStartDate.getText().toString();
        String duration = mTVDuration.getText().toString();

        if (TextUtils.isEmpty(title)) {
            showTitleError();
            return;
        }

        if (mEndDay.isChecked()) {
            if (!isValidEndDay(startDate, endDay)) {
                showEndDayError();
                return;
            }
        }

        // mChannelName is set only by the spinner listener, so it stays null until a channel has
        // been selected.
        ConnectionManager.createUserDefineSchedule(mTunnerId, mChannelId, mChannelName, title,
                description, startTime, startDate, duration, mRepeat.isChecked(),
                getWeekDayStatus(), endDay, new ConnectionManager.ScheduleCreateListener() {
                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException cfe) {
                        showToast(R.string.error);
                    }

                    @Override
                    public void onGetError(int errorCode) {
                        showError(errorCode);
                    }

                    @Override
                    public void onScheduleCreate(BaseVo result) {
                        showToast(R.string.recording_create_succeed);
                        mCallBack.onScheduleChanged();
                        dismiss();
                    }
                });
    }

    /**
     * Uses the same checks as createUserDefineSchedule, and also sends the start date and time
     * that were loaded, next to the edited ones.
     */
    private void editUserDefineSchedule() {
        String endDay = mEndDay.isChecked() ? mEndDayText.getText().toString() : "1";
        String title = mETTitle.getText().toString();
        String description = mETDescription.getText().toString();
        String startTime = mTVHHMMStartTime.getText().toString();
        String startDate = mTVStartDate.getText().toString();
        String duration = mTVDuration.getText().toString();

        if (TextUtils.isEmpty(title)) {
            showTitleError();
            return;
        }

        if (mEndDay.isChecked()) {
            if (!isValidEndDay(startDate, endDay)) {
                showEndDayError();
                return;
            }
        }

        ConnectionManager.editUserDefineSchedule(mTunnerId, mChannelId, mChannelName, title,
                description, startTime, startDate, duration, mRepeat.isChecked(),
                getWeekDayStatus(), endDay, mOrigStartDate, mOrigStartTime,
                new ConnectionManager.RepeatScheduleEditListener() {
                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException cfe) {
                        showToast(R.string.error);
                    }

                    @Override
                    public void onGetError(int errorCode) {
                        showError(errorCode);
                    }

                    @Override
                    public void onRepeatScheduleEdit(BaseVo result) {
                        showToast(R.string.recording_edit_succeed);
                        mCallBack.onScheduleChanged();
                        dismiss();
                    }
                });
    }

    private void getUserDefineScheduleInfo() {
        // A user-defined schedule is looked up by tuner and start time only. On an error the
        // error is shown and the dialog closes.
        ConnectionManager.getUserDefineScheduleInfo(mTunnerId, mStartTime, new ConnectionManager.onGetUserDefineScheduleListener() {
            @Override
            public void onCertFingerprintError(CertificateFingerprintException cfe) { }

            @Override
            public void onGetUserDefineSchedule(UserDefineScheduleVo vo) {
                initUserDefineValues(vo);
            }

            @Override
            public void onGetError(int errorCode) {
                showError(errorCode);
                dismiss();
            }
        });
    }

    /**
     * Network callbacks can arrive after the dialog has been dismissed, so toasts are shown only
     * while the fragment is added.
     */
    private void showToast(int resId) {
        if (isAdded()) {
            Toast.makeText(mActivity, resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The start time picker keeps its seed values and parent in fields set by newInstance, not in
     * arguments, and sends the chosen time straight to the parent.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        private int hour;
        private int minute;
        private DTVRecordTaskFragment mFragment;

        public static TimePickerFragment newInstance(int h, int min, DTVRecordTaskFragment fragment) {
            TimePickerFragment newInstance = new TimePickerFragment();
            newInstance.hour = h;
            newInstance.minute = min;
            newInstance.mFragment = fragment;
            return newInstance;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new TimePickerDialog(getActivity(), this, hour, minute, true);
        }

        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
            mFragment.setStartTime(hourOfDay, minuteOfHour);
        }
    }

    /**
     * Applies only the first onTimeSet for each picker instance; 00:00 is rejected with an error
     * instead of being set.
     */
    public static class DurationPickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        private int hour;
        private int minute;
        private boolean isDurationSet;
        private DTVRecordTaskFragment mFragment;

        public static DurationPickerFragment newInstance(int h, int min, DTVRecordTaskFragment fragment) {
            DurationPickerFragment newInstance = new DurationPickerFragment();
            newInstance.hour = h;
            newInstance.minute = min;
            newInstance.isDurationSet = false;
            newInstance.mFragment = fragment;
            return newInstance;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new TimePickerDialog(getActivity(), this, hour, minute, true);
        }

        @Override
        public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
            if (isDurationSet) {
                return;
            }

            isDurationSet = true;
            if (hours == 0 && minutes == 0)
                mFragment.showErrorInvalidText();
            else
                mFragment.setDuration(hours, minutes);
        }
    }

    public static class StartDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        private int year;
        private int month;
        private int day;
        private boolean isStartDateSeted;
        private DTVRecordTaskFragment mFragment;

        /**
         * The month is zero-based, as taken from Calendar and as DatePickerDialog expects.
         */
        public static StartDatePickerFragment newInstance(int y, int m, int d, DTVRecordTaskFragment fragment) {
            StartDatePickerFragment newInstance = new StartDatePickerFragment();
            newInstance.year = y;
            newInstance.month = m;
            newInstance.day = d;
            newInstance.isStartDateSeted = false;
            newInstance.mFragment = fragment;
            return newInstance;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Only the first onDateSet for this picker instance is applied. The date must not be
         * before today and, while the end-day switch is on, must not be after the end-day text.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (isStartDateSeted) {
                return;
            }

            isStartDateSeted = true;
            // Months count from zero in the picker; after adding one they match the one-based
            // values used by isValidEndDay and setStartDate.
            month++;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            int mySystemYear = calendar.get(Calendar.YEAR);
            int mySystemMonth = calendar.get(Calendar.MONTH) + 1;
            int mySystemDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

            // The start day must not be before today.
            if (!mFragment.isValidEndDay(mySystemYear, mySystemMonth, mySystemDayOfMonth, year, month, day)) {
                // For example, picking yesterday reports the error and leaves the start date
                // unchanged.
                mFragment.showErrorNotBeforeToday();
                return;
            }

            // The start day must not be after the end day.
            try {
                Calendar simpleEndDay = Calendar.getInstance();
                // The end day is read from the end-day text even when its switch is off; the range
                // check below is applied only while the switch is on.
                String userDefinedEndDayText = mFragment.mEndDayText.getText().toString();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                simpleEndDay.setTime(dateFormat.parse(userDefinedEndDayText));

                int endYear = simpleEndDay.get(Calendar.YEAR);
                int endMonth = simpleEndDay.get(Calendar.MONTH) + 1;
                int endDayOfMonth = simpleEndDay.get(Calendar.DAY_OF_MONTH);
                // For example, start day 10 against end day 9 of the same month fails, while equal
                // days pass.
                if (mFragment.mEndDay.isChecked() && !mFragment.isValidEndDay(year, month, day,
                        endYear, endMonth, endDayOfMonth)) {
                    mFragment.showEndDayError();
                    return;
                }
                mFragment.setStartDate(year, month, day);
            } catch (ParseException e) {
                // An end-day text that cannot be parsed skips the range check and accepts the
                // date.
                mFragment.setStartDate(year, month, day);
            }

        }
    }

    /**
     * The year is not padded but month and day are, so (Y, 3, 7) becomes "Y-03-07"; the month must
     * already be one-based.
     */
    private void setStartDate(int year, int month, int day) {
        String format = String.format(Locale.US, "%d-%02d-%02d", year, month, day);
        setStartDate(format);
    }

    /**
     * Setting the start date also moves the locked weekday box to match it.
     */
    private void setStartDate(String format) {
        mTVStartDate.setText(format);
        setStartDayCKBox(format);
    }

    /**
     * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives the box
     * index. That box is checked and disabled and all others are enabled, so a box locked by an
     * earlier date becomes editable again but stays checked. Text that cannot be parsed leaves all
     * boxes unchanged.
     */
    private void setStartDayCKBox(String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(dateFormat.parse(format));
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            day -= 1; // Sunday is 1
            mWeekDays[day].setChecked(true);

            for (int i = 0 ; i < mWeekDays.length ; i++) {
                mWeekDays[i].setEnabled(i != day);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Zero-padded 24-hour text, so hour 9 and minute 5 give "09:05".
     */
    public void setStartTime(int hour, int minute) {
        String time = String.format(Locale.US, "%02d:%02d", hour, minute);
        mTVHHMMStartTime.setText(time);
    }

    /**
     * Uses the same HH:mm form as the start time, so the duration click handler can parse it back;
     * 1 hour 0 minutes gives "01:00".
     */
    public void setDuration(int hour, int minute) {
        String time = String.format(Locale.US, "%02d:%02d", hour, minute);
        mTVDuration.setText(time);
    }

    /**
     * Compares year, then month, then day, and returns false only when the end is strictly
     * earlier. For example, (Y,5,10) to (Y,4,30) fails on the month, and (Y,5,10) to (Y,5,10)
     * passes.
     */
    private boolean isValidEndDay(int startYear, int startMonth, int startDayOfMonth,
                                  int endYear, int endMonth, int endDayOfMonth) {
        if (endYear < startYear) {
            return false;
        }

        if (endYear == startYear && endMonth < startMonth) {
            return false;
        }

        if (endYear == startYear && endMonth == startMonth && endDayOfMonth < startDayOfMonth) {
            return false;
        }
        return true;
    }

    /**
     * Called after every successful create or edit, and when a repeat task's info comes back
     * without data.
     */
    public interface CallBack {
        void onScheduleChanged();
    }
}
