/*
 * Lets the user create or edit a DTV recording schedule in one of three forms: a one-off recording
 * of a program, a weekly repeat built from a program, or a user-defined entry with its own title,
 * channel, start date, start time and duration. onCreate reads the intent extras and decides from
 * them whether the screen is user-defined and whether it edits an existing schedule. It then loads
 * any existing data through ConnectionManager and wires the pickers. The start-date text,
 * mEndDayText and mWeekDays are shared state that is read back when OK is pressed, where the mode
 * flags pick which ConnectionManager call sends them. The nested dialog fragments write their
 * picks back into this activity, so they only work with it as their host.
 */
package com.zalvono.dsvideo.dtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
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

import com.zalvono.dsvideo.App;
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

public class DTVRecordTaskActivity extends AppCompatActivity{
    /**
     * Channel of the schedule. It comes from the intent and, in user-defined mode, is replaced
     * whenever the channel spinner reports a selection.
     */
    String mChannelId;
    String mTunnerId;
    Button mCancel;
    Button mOK;
    TextView mTitle;
    TextView mTime;
    CompoundButton mRepeat;
    LinearLayout mRepeatSection;
    /**
     * Whether the repeat has an end day. While it is unchecked, every send path passes "1" instead
     * of the date text.
     */
    CompoundButton mEndDay;
    RelativeLayout mEndDayRow;
    /**
     * Holds the end day as yyyy-MM-dd. It seeds the end-day picker and is sent as the end date
     * while mEndDay is checked.
     */
    TextView mEndDayText;
    /**
     * Weekday boxes, with index 0 for Sunday through 6 for Saturday. This is the same order as
     * Calendar.DAY_OF_WEEK minus one and as the comma list built by getWeekDayStatus.
     */
    CheckBox mWeekDays[] = new CheckBox[7];
    ProgramListVo.Program mProgram;
    /**
     * Start day of a program-based schedule as yyyy-MM-dd. It fills the initial end-day text and
     * decides which weekday box is locked on.
     */
    String mStartDay;
    /**
     * Start time from the intent. Its presence marks edit mode, and it identifies the schedule in
     * the load and edit requests.
     */
    String mStartTime;
    /**
     * One-shot flag. popDatePicker sets it each time it runs, and the first date callback clears
     * it, so one dialog applies at most one date.
     */
    boolean mIsSetEndDay;
    boolean mIsEditSchedule;

    private Spinner mChannel;
    private EditText mETTitle;
    private EditText mETDescription;
    private TextView mTVStartDate;
    private TextView mTVHHMMStartTime;
    private TextView mTVDuration;

    /**
     * Channels in spinner order, so a spinner position indexes straight into this array. It stays
     * null until the channel list arrives.
     */
    private ChannelListVo.Channel[] mChannels;
    /**
     * Start date and time as loaded from the server. They are sent unchanged with an edit, next to
     * the possibly changed values.
     */
    private String mOrigStartDate;
    private String mOrigStartTime;
    /**
     * Title of the selected channel. Only the spinner listener sets it, and it is sent with
     * user-defined schedules.
     */
    private String mChannelName;
    /**
     * Lowered around programmatic checks of mEndDay, so the check listener's popDatePicker call
     * opens no dialog.
     */
    boolean mIsShowDatePicker = true;
    private boolean mIsUserDefine = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Small screens get the app theme, which must be set before super.onCreate to take effect.
        // Large screens keep the manifest theme and only drop the window title.
        boolean isLargeScreen = getResources().getBoolean(R.bool.large_screen);
        if (!isLargeScreen) {
            setTheme(R.style.Theme_DSvideo);
        }
        super.onCreate(savedInstanceState);

        if (isLargeScreen) {
            // requestWindowFeature has to run before setContentView below, or the window feature
            // request fails.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.dtv_record_task);

        mTitle = (TextView) findViewById(R.id.title);
        mTime = (TextView) findViewById(R.id.time);
        mRepeat = (CompoundButton) findViewById(R.id.repeat);
        mRepeatSection = (LinearLayout) findViewById(R.id.repeat_section);
        mEndDay = (CompoundButton) findViewById(R.id.end_day);
        mEndDayRow = (RelativeLayout) findViewById(R.id.end_day_row);
        mEndDayText = (TextView) findViewById(R.id.end_day_text);
        mWeekDays[0] = (CheckBox) findViewById(R.id.sunday);
        mWeekDays[1] = (CheckBox) findViewById(R.id.monday);
        mWeekDays[2] = (CheckBox) findViewById(R.id.tuesday);
        mWeekDays[3] = (CheckBox) findViewById(R.id.wednesday);
        mWeekDays[4] = (CheckBox) findViewById(R.id.thursday);
        mWeekDays[5] = (CheckBox) findViewById(R.id.friday);
        mWeekDays[6] = (CheckBox) findViewById(R.id.saturday);
        mOK = (Button) findViewById(R.id.ok);
        mCancel = (Button) findViewById(R.id.cancel);

        mChannel = (Spinner) findViewById(R.id.channel);
        mETTitle = (EditText) findViewById(R.id.userdefine_title);
        mETDescription = (EditText) findViewById(R.id.userdefine_description);
        mTVStartDate = (TextView) findViewById(R.id.userdefine_start_day);
        mTVHHMMStartTime = (TextView) findViewById(R.id.userdefine_start_time);
        mTVDuration = (TextView) findViewById(R.id.userdefine_duration);

        Intent intent = getIntent();
        mChannelId = intent.getStringExtra("channel_id");
        mTunnerId = intent.getStringExtra("tuner_id");
        mProgram = (ProgramListVo.Program) intent.getSerializableExtra("program");
        mStartDay = intent.getStringExtra("start_day");
        mStartTime = intent.getStringExtra("start_time");

        mIsUserDefine = intent.getBooleanExtra("is_user_define", false);
        // Edit mode depends only on whether the intent carried start_time. The later override from
        // mProgram does not change it.
        if (mStartTime == null) {
            mIsEditSchedule = false;
        } else {
            mIsEditSchedule = true;
        }

        // User-defined mode shows the editable form. Otherwise the read-only program title and
        // time are shown.
        if (mIsUserDefine) {
            findViewById(R.id.userdefine_information).setVisibility(View.VISIBLE);
            findViewById(R.id.program_info).setVisibility(View.GONE);
        } else {
            findViewById(R.id.userdefine_information).setVisibility(View.GONE);
            findViewById(R.id.program_info).setVisibility(View.VISIBLE);
        }
        if (mIsUserDefine) {
            // The channel list is loaded for both new and edited user-defined entries, so the
            // spinner can preselect mChannelId.
            getChannelList(mTunnerId);
            if (mIsEditSchedule) {
                getUserDefineScheduleInfo();
            } else {
                // New user-defined entries start at the current date and time with a one-hour
                // duration. Calendar.MONTH is zero-based, hence the plus one before setStartDate,
                // which expects months 1 to 12.
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH)+1;
                int day = c.get(Calendar.DAY_OF_MONTH);
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                setStartDate(year, month, day);
                setStartTime(hour, minute);
                setDuration(1, 0);
            }
        } else {
            // A new program-based schedule needs no load, because its data comes from mProgram.
            if (mIsEditSchedule) {
                getRepeatScheduleInfo();
            }
        }

        mChannel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the id and title in step with the visible choice. mChannels is filled
                // before the adapter is set, so the position always has a matching array entry.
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
                // The picker opens at the date shown in the text. If that text does not parse as
                // yyyy-MM-dd, the exception is only logged and no picker appears.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Calendar c = Calendar.getInstance();
                String startDate = mTVStartDate.getText().toString();
                try {
                    c.setTime(sdf.parse(startDate));
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    // The month here is zero-based, which is what DatePickerDialog expects. The
                    // fragment adds one when it writes the date back.
                    DialogFragment newFragment = StartDatePickerFragment.newInstance(year, month, day);
                    newFragment.show(getSupportFragmentManager(), "StartDatePicker");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        mTVHHMMStartTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same parse-then-open pattern as the start date, but for the start time in
                // 24-hour HH:mm. Unparsable text opens no picker.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
                Calendar c = Calendar.getInstance();
                String startTime = mTVHHMMStartTime.getText().toString();
                try {
                    c.setTime(sdf.parse(startTime));
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);
                    DialogFragment newFragment = TimePickerFragment.newInstance(hour, minute);
                    newFragment.show(getSupportFragmentManager(), "timePicker");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        mTVDuration.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The duration text is read as a time of day, so the picker can only offer 00:00
                // to 23:59. For example, 01:30 opens the picker at hour 1, minute 30.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
                Calendar c = Calendar.getInstance();
                String duration = mTVDuration.getText().toString();
                try {
                    c.setTime(sdf.parse(duration));
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);
                    DialogFragment newFragment = DurationPickerFragment.newInstance(hour, minute);
                    newFragment.show(getSupportFragmentManager(), "durationPicker");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // A program overrides mStartTime with its own start time, after edit mode has already been
        // decided.
        if (mProgram != null) {
            mTitle.setText(mProgram.getTitle());
            mTime.setText(mProgram.getSchedule());
            mStartTime = mProgram.getStartTime();
        }
        // The end-day text starts equal to the start day, so the end picker opens there. The start
        // day's weekday box is checked and locked.
        if (mStartDay != null) {
            mEndDayText.setText(mStartDay);
            setStartDayCKBox(mStartDay);
        }
        // The repeat section, which holds the weekdays and the end day, is shown only while repeat
        // is checked.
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
        // Tapping the row reopens the picker only when an end day is already in use. Checking the
        // box opens it the first time.
        mEndDayRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEndDay.isChecked()) {
                    popDatePicker();
                }
            }
        });
        // Unchecking leaves the old date in the text, but every send path then ignores it and uses
        // "1".
        mEndDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    popDatePicker();
                }
            }
        });
        // OK routes by mode. User-defined entries are created or edited according to edit mode.
        // Program-based ones go to the repeat calls when repeat is checked, or else to a one-off
        // createSchedule. An edited program schedule that has loaded always takes the repeat
        // branch, because getRepeatScheduleInfo checks and hides the repeat switch.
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
                onBackPressed();
            }
        });

    }

    /**
     * Fills the user-defined form from a loaded schedule and keeps the original start date and
     * time for the later edit request. setStartDate locks the start day's weekday box before
     * setWeekDayStatus adds the stored weekdays.
     */
    private void initUserDefineValues(UserDefineScheduleVo result) {
        UserDefineScheduleVo.UserDefineSchedule info = result.getData();
        mETTitle.setText(info.getTitle());
        mETDescription.setText(info.getDescription());
        mOrigStartDate = info.getStartDate();
        setStartDate(mOrigStartDate);
        mOrigStartTime = info.getStartTime();
        mTVHHMMStartTime.setText(mOrigStartTime);
        mTVDuration.setText(info.getDuration());
        boolean isRepeat = info.isRepeat();
        mRepeat.setChecked(isRepeat);
        if (isRepeat) {
            info.getEndDate();
            // "1" means the repeat schedule has no end day
            if (info.getEndDate().equals("1")) {
                mEndDayText.setText(mStartDay);
            } else {
                // mIsShowDatePicker is lowered around setChecked, so the listener's popDatePicker
                // only sets mIsSetEndDay and shows no dialog.
                mIsShowDatePicker = false;
                mEndDay.setChecked(true);
                mIsShowDatePicker = true;
                mEndDayText.setText(info.getEndDate());
            }
            setWeekDayStatus(info.getWeekdaystatus());
        }
    }

    /**
     * Parses both yyyy-MM-dd strings and compares them field by field. Months stay zero-based on
     * both sides, which keeps the comparison correct. Text that does not parse on either side
     * counts as invalid.
     */
    private boolean isValidEndDay(String startDate, String endDate) {
        boolean isValid = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        try {
            start.setTime(sdf.parse(startDate));
            end.setTime(sdf.parse(endDate));
            isValid = isValidEndDay(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE),
                    end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DATE));
        } catch (ParseException e) {
            e.printStackTrace();
            isValid = false;
        }

        return isValid;
    }

    /**
     * True when the end date is on or after the start date, comparing the year, then the month,
     * then the day. For start (Y, 5, 10): end (Y, 5, 10) passes on the day term, and end (Y, 4,
     * 30) fails the month term. End (Y+1, 1, 1) passes, because a later year settles both terms.
     * Both dates must use the same month base.
     */
    private boolean isValidEndDay(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
        boolean isValid = endYear >= startYear && (endYear > startYear || endMonth >= startMonth)
                && (endYear > startYear || endMonth > startMonth || endDay >= startDay);
        return isValid;
    }

    /**
     * Loads an existing repeat schedule, identified by tuner, channel and start time, and fills
     * the program-based form with it.
     */
    private void getRepeatScheduleInfo() {
        // The display time comes separately in the intent and is shown as it is.
        final String time = getIntent().getStringExtra("time");

        ConnectionManager.getRepeatScheduleInfo(mTunnerId, mChannelId, mStartTime,
                new ConnectionManager.RepeatScheduleInfoListener() {
                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {
                        // A certificate fingerprint failure closes the screen after a short toast.
                        Toast.makeText(DTVRecordTaskActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                        finish();
                    }


                    @Override
                    public void onGetRepeatScheduleInfo(RepeatScheduleInfoVo result) {
                        RepeatScheduleInfoVo.RepeatScheduleVo scheduleVo = result.getData();
                        // The server's start date replaces the intent's, and it decides the locked
                        // weekday box below.
                        mStartDay = scheduleVo.getStartDate();
                        mTitle.setText(scheduleVo.getTitle());
                        mTime.setText(time);
                        mRepeat.setChecked(true);
                        // Repeat is forced on and hidden, so OK always takes the edit-repeat path
                        // for this schedule.
                        mRepeat.setVisibility(View.GONE);
                        if (scheduleVo.getEndDate().equals("1")) {
                            mEndDayText.setText(mStartDay);
                        } else {
                            mIsShowDatePicker = false;
                            mEndDay.setChecked(true);
                            mIsShowDatePicker = true;
                            mEndDayText.setText(scheduleVo.getEndDate());
                        }
                        // setWeekDayStatus only checks boxes. setStartDayCKBox then checks the
                        // start day's box and makes it the only disabled one.
                        setWeekDayStatus(scheduleVo.getWeekDayStatus());
                        setStartDayCKBox(mStartDay);
                    }

                    @Override
                    public void onGetError(int error) {
                        showError(error);
                    }
                });

    }

    /**
     * Opens the end-day picker at the date in mEndDayText, or at today if that text does not
     * parse. The chosen date must not fall before a baseline, which is the start-date text in
     * user-defined mode and today otherwise. A failing date leaves the text unchanged and shows an
     * error.
     */
    private void popDatePicker() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar c = Calendar.getInstance();
        // Set even when no dialog will show. The next dialog that does show then still handles its
        // first date.
        mIsSetEndDay = true;
        try {
            c.setTime(sdf.parse(mEndDayText.getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (mIsShowDatePicker) {
            DatePickerDialog datePickerDialog = new DatePickerDialog(DTVRecordTaskActivity.this,
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Only the first callback after each popDatePicker call is applied.
                            if (mIsSetEndDay) {
                                mIsSetEndDay = false;
                                // monthOfYear is zero-based. Both dates in this check use 1-based
                                // months.
                                int month = monthOfYear + 1;
                                Calendar now = Calendar.getInstance();
                                now.setTimeInMillis(System.currentTimeMillis());
                                int yearStart = now.get(Calendar.YEAR);
                                int monthStart = now.get(Calendar.MONTH) + 1;
                                int dayStart = now.get(Calendar.DATE);
                                // If the start-date text fails to parse, the baseline stays at
                                // today.
                                if (mIsUserDefine) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                    Calendar c = Calendar.getInstance();
                                    String startDate = mTVStartDate.getText().toString();
                                    try {
                                        c.setTime(sdf.parse(startDate));
                                        yearStart = c.get(Calendar.YEAR);
                                        monthStart = c.get(Calendar.MONTH) + 1;
                                        dayStart = c.get(Calendar.DATE);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (isValidEndDay(yearStart, monthStart, dayStart, year, month, dayOfMonth)) {
                                    // Written zero-padded, so year Y, month 3, day 7 becomes
                                    // Y-03-07, the format every parser in this class reads.
                                    String date = String.format(Locale.US, "%04d-%02d-%02d", year, month, dayOfMonth);
                                    mEndDayText.setText(date);
                                } else {
                                    if (mIsUserDefine) {
                                        showEndDayError();
                                    } else {
                                        showErrorNotBeforeToday();
                                    }
                                }
                            }
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
            datePickerDialog.show();
        }
    }

    /**
     * Up navigation behaves like Back, and every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
        }

        return true;
    }

    /**
     * Shows the error message that DTVErrorCode gives for the code, and confirming closes the
     * screen. Nothing is shown once the activity is finishing.
     */
    public void showError(int error) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(DTVErrorCode.getResIdForCode(error))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();

                        }
                    }).show();
        }
    }

    /**
     * Fills the [__TAG__] placeholder of the generic empty-field message with the program-title
     * label. The dialog only informs, and the form stays open.
     */
    private void showTitleError() {
        String msg = getString(R.string.cannot_be_empty);
        msg = msg.replace("[__TAG__]", getString(R.string.program_title));
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Used when an end day precedes the start date. This comes from the end picker in user-defined
     * mode, from the start picker, and from the checks before a user-defined schedule is sent.
     */
    private void showEndDayError() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.error_date_invalid_from_to)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Used when a picked date is before today, by the start picker and by the end picker outside
     * user-defined mode.
     */
    private void showErrorNotBeforeToday() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.repeat_endday_error)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Used by the duration picker when 00:00 is chosen.
     */
    private void showErrorInvalidText() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.invalidText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Builds the seven-entry weekday list sent to the server, Sunday first, with 1 for checked and
     * 0 otherwise. The last comma is cut off. With Sunday and Wednesday checked, the result is
     * 1,0,0,1,0,0,0.
     */
    public String getWeekDayStatus() {
        String result = "";
        for (int i = 0; i < mWeekDays.length; i++) {
            if (mWeekDays[i].isChecked()) {
                result = result.concat("1");
            } else {
                result = result.concat("0");
            }
            result = result.concat(",");
        }
        return result.substring(0, result.length() - 1);
    }

    /**
     * Reads a list in the same order, with spaces allowed, and checks each box whose entry is 1.
     * Other boxes keep their current state, so this adds to existing checks rather than replacing
     * them.
     */
    public void setWeekDayStatus(String weekDay) {
        String days[] = weekDay.replace(" ", "").split(",");
        for (int i = 0; i < days.length; i++) {
            if (days[i].equals("1")) {
                mWeekDays[i].setChecked(true);
            }
        }
    }

    /**
     * Loads the tuner's channels behind a progress dialog the user cannot cancel, then fills the
     * spinner. When the dongle is ready and has channels, the spinner preselects the one matching
     * mChannelId. If none matches, the spinner keeps its default position.
     */
    private void getChannelList(String tunerId) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.loading));
        dialog.show();
        ConnectionManager.getChannelList(tunerId, new ConnectionManager.ChannelListListener() {
            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                // A fingerprint error only dismisses the dialog and leaves the spinner as it was.
                dialog.dismiss();
            }


            @Override
            public void onGetChannelList(ChannelListVo result) {
                // A dongle that is not ready, and an error, both leave an empty spinner with no
                // item to select. A ready dongle with zero channels leaves the adapter as it was.
                if (result.getData().getDongleReady()) {
                    if (result.getData().getTotal() > 0) {
                        mChannels = result.getData().getChannels();
                        ArrayAdapter<ChannelListVo.Channel> adapter =
                                new ArrayAdapter<ChannelListVo.Channel>(App.getContext(),
                                        R.layout.spinner_item,
                                        mChannels);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        mChannel.setAdapter(adapter);
                        for (int i = 0; i < mChannels.length; ++i) {
                            ChannelListVo.Channel channel = mChannels[i];
                            if (channel.getId().equals(mChannelId)) {
                                mChannel.setSelection(i);
                                break;
                            }
                        }
                    }
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    mChannel.setAdapter(new ArrayAdapter<String>(App.getContext(),
                            android.R.layout.simple_spinner_item, new String[]{}));
                }
            }

            @Override
            public void onGetError(int error) {
                dialog.dismiss();
                mChannel.setAdapter(new ArrayAdapter<String>(App.getContext(),
                        android.R.layout.simple_spinner_item, new String[]{}));
            }
        });
    }

    /**
     * Creates a one-off recording at mProgram's start time. On success it reports RESULT_OK to the
     * caller and closes the screen. Server errors go through showError, which closes the screen
     * once confirmed.
     */
    private void createSchedule() {
        ConnectionManager.createSchedule(mTunnerId, mChannelId, mProgram.getStartTime(),
                new ConnectionManager.ScheduleCreateListener() {
                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {
                        Toast.makeText(DTVRecordTaskActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    }


                    @Override
                    public void onScheduleCreate(BaseVo result) {
                        Toast.makeText(
                                DTVRecordTaskActivity.this,
                                getString(R.string.recording_create_succeed),
                                Toast.LENGTH_SHORT).show();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onGetError(int error) {
                        showError(error);
                    }
                });
    }

    /**
     * Creates a weekly repeat from the program's start day and time. An end day of "1" means the
     * repeat has no end, and the weekday list comes from the boxes.
     */
    private void createRepeatSchedule() {
        String endDay = "1";

        if (mEndDay.isChecked()) {
            endDay = mEndDayText.getText().toString();
        }

        ConnectionManager.createRepeatSchedule(mTunnerId, mChannelId, endDay, true, mStartDay, mStartTime,
                getWeekDayStatus(), new ConnectionManager.ScheduleCreateListener() {
                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {
                        Toast.makeText(DTVRecordTaskActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    }


                    @Override
                    public void onScheduleCreate(BaseVo result) {
                        Toast.makeText(
                                DTVRecordTaskActivity.this,
                                getString(R.string.recording_create_succeed),
                                Toast.LENGTH_SHORT).show();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onGetError(int error) {
                        showError(error);
                    }
                });

    }

    /**
     * Sends the new end day and weekdays for the repeat schedule identified by mStartTime, which
     * an edited schedule received from the intent.
     */
    private void editRepeatSchedule() {
        String endDay = "1";

        if (mEndDay.isChecked()) {
            endDay = mEndDayText.getText().toString();
        }
        ConnectionManager.editRepeatSchedule(mTunnerId, mChannelId, mStartTime, endDay, true, getWeekDayStatus(),
                new ConnectionManager.RepeatScheduleEditListener() {
                    @Override
                    public void onCertFingerprintError(CertificateFingerprintException e) {
                        Toast.makeText(DTVRecordTaskActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    }


                    @Override
                    public void onRepeatScheduleEdit(BaseVo result) {
                        Toast.makeText(
                                DTVRecordTaskActivity.this,
                                getString(R.string.recording_edit_succeed),
                                Toast.LENGTH_SHORT).show();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onGetError(int error) {
                        showError(error);
                    }
                });

    }

    /**
     * Validates and sends a new user-defined schedule. The title must not be empty, and an end day
     * in use must not be before the start date. Each failure shows its dialog and sends nothing.
     * The repeat flag, weekday list and end date are sent even when repeat is off.
     */
    private void createUserDefineSchedule() {
        String endDate = "1";

        if (mEndDay.isChecked()) {
            endDate = mEndDayText.getText().toString();
        }

        String title = mETTitle.getText().toString();
        String desc = mETDescription.getText().toString();
        String startTime = mTVHHMMStartTime.getText().toString();
        String startDate = mTVStartDate.getText().toString();
        String duration = mTVDuration.getText().toString();

        if (TextUtils.isEmpty(title)) {
            showTitleError();
        } else if (mEndDay.isChecked() && !isValidEndDay(startDate, endDate)) {
            showEndDayError();
        } else {
            ConnectionManager.createUserDefineSchedule(mTunnerId, mChannelId, mChannelName, title, desc, startTime, startDate,
                    duration, mRepeat.isChecked(), getWeekDayStatus(), endDate, new ConnectionManager.ScheduleCreateListener() {
                        @Override
                        public void onCertFingerprintError(CertificateFingerprintException e) {
                            Toast.makeText(DTVRecordTaskActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                        }


                        @Override
                        public void onGetError(int error) {
                            showError(error);
                        }

                        @Override
                        public void onScheduleCreate(BaseVo result) {
                            Toast.makeText(
                                    DTVRecordTaskActivity.this,
                                    getString(R.string.recording_create_succeed),
                                    Toast.LENGTH_SHORT).show();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });

        }
    }

    /**
     * Runs the same checks and sends the same fields as createUserDefineSchedule. It also sends
     * the start date and time loaded from the server, so the request carries both the original and
     * the edited start.
     */
    private void editUserDefineSchedule() {
        String endDate = "1";

        if (mEndDay.isChecked()) {
            endDate = mEndDayText.getText().toString();
        }

        String title = mETTitle.getText().toString();
        String desc = mETDescription.getText().toString();
        String startTime = mTVHHMMStartTime.getText().toString();
        String startDate = mTVStartDate.getText().toString();
        String duration = mTVDuration.getText().toString();

        if (TextUtils.isEmpty(title)) {
            showTitleError();
        } else if (mEndDay.isChecked() && !isValidEndDay(startDate, endDate)) {
            showEndDayError();
        } else {
            ConnectionManager.editUserDefineSchedule(mTunnerId, mChannelId, mChannelName, title, desc, startTime, startDate,
                    duration, mRepeat.isChecked(), getWeekDayStatus(), endDate, mOrigStartDate, mOrigStartTime,
                    new ConnectionManager.RepeatScheduleEditListener() {
                        @Override
                        public void onCertFingerprintError(CertificateFingerprintException e) {
                            Toast.makeText(DTVRecordTaskActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                        }


                        @Override
                        public void onGetError(int error) {
                            showError(error);
                        }

                        @Override
                        public void onRepeatScheduleEdit(BaseVo result) {
                            Toast.makeText(
                                    DTVRecordTaskActivity.this,
                                    getString(R.string.recording_edit_succeed),
                                    Toast.LENGTH_SHORT).show();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });

        }
    }

    /**
     * Loads the user-defined schedule keyed by tuner and start time and fills the form with it. A
     * certificate fingerprint error is ignored and leaves the form unfilled.
     */
    private void getUserDefineScheduleInfo() {
        ConnectionManager.getUserDefineScheduleInfo(mTunnerId, mStartTime, new ConnectionManager.onGetUserDefineScheduleListener() {
            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
            }


            // Errors are shown, and the screen closes after the user confirms.
            @Override
            public void onGetError(int error) {
                showError(error);
            }

            @Override
            public void onGetUserDefineSchedule(UserDefineScheduleVo result) {
                initUserDefineValues(result);

            }
        });
    }

    /**
     * Expects a 1-based month, so month 3 and day 7 end the text with -03-07. The year is printed
     * without padding.
     */
    private void setStartDate(int year, int month, int day) {
        String startDate = String.format(Locale.US, "%d-%02d-%02d", year, month, day);
        setStartDate(startDate);
    }

    /**
     * Also moves the locked weekday box to the new start day.
     */
    private void setStartDate(String startDate) {
        mTVStartDate.setText(startDate);
        setStartDayCKBox(startDate);
    }

    /**
     * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so minus one gives the mWeekDays
     * index. The start day's box is checked and disabled so it cannot be cleared. All other boxes
     * are enabled but keep their checks. Text that does not parse changes nothing.
     */
    private void setStartDayCKBox(String startDay) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(sdf.parse(startDay));
            int weekDay = c.get(Calendar.DAY_OF_WEEK) - 1;
            mWeekDays[weekDay].setChecked(true);
            for (int i = 0; i < mWeekDays.length; i++) {
                if (i == weekDay) {
                    mWeekDays[i].setEnabled(false);
                } else {
                    mWeekDays[i].setEnabled(true);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes a 24-hour HH:mm start time, so 9 and 5 give 09:05.
     */
    public void setStartTime(int hourOfDay, int minute) {
        String startTime = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
        mTVHHMMStartTime.setText(startTime);
    }

    /**
     * The duration uses the same HH:mm text, so 1 and 0 give the default 01:00.
     */
    public void setDuration(int hourOfDay, int minute) {
        String duration = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
        mTVDuration.setText(duration);
    }
    /**
     * Start-date picker for user-defined schedules. newInstance takes a zero-based month, the form
     * DatePickerDialog uses. The picked date is written back through the host activity.
     */
    public static class StartDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        private int year;
        private int month;
        private int day;
        /**
         * Makes the fragment apply only its first date callback.
         */
        private boolean isStartDateSeted;

        public static StartDatePickerFragment newInstance(int year, int month, int day) {
            StartDatePickerFragment f = new StartDatePickerFragment();
            f.year = year;
            f.month = month;
            f.day = day;
            f.isStartDateSeted = false;
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Rejects a date before today. Then, if an end day is in use, it rejects a date after the
         * end-day text. Otherwise the date becomes the start date. If the end-day text does not
         * parse, the date is accepted without the end check.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (!isStartDateSeted) {
                isStartDateSeted = true;

                DTVRecordTaskActivity activity = (DTVRecordTaskActivity) getActivity();
                int month = monthOfYear + 1;
                Calendar now = Calendar.getInstance();
                now.setTimeInMillis(System.currentTimeMillis());
                int nowYear = now.get(Calendar.YEAR);
                int nowMonth = now.get(Calendar.MONTH) + 1;
                int nowDay = now.get(Calendar.DATE);
                // Today serves as the start and the picked date as the end, so this passes for
                // today or any later date.
                if (!activity.isValidEndDay(nowYear, nowMonth, nowDay, year, month, dayOfMonth)) {
                    activity.showErrorNotBeforeToday();
                } else {
                    try {
                        Calendar c = Calendar.getInstance();
                        // The start date may not be later than the end-day text while the
                        // end-day box is checked.
                        String endDate = activity.mEndDayText.getText().toString();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        c.setTime(sdf.parse(endDate));
                        int endYear = c.get(Calendar.YEAR);
                        int endMonth = c.get(Calendar.MONTH) + 1;
                        int endDay = c.get(Calendar.DATE);
                        if (activity.mEndDay.isChecked() && !activity.isValidEndDay(year, month, dayOfMonth, endYear, endMonth,
                                endDay)) {
                            activity.showEndDayError();
                        } else {
                            activity.setStartDate(year, month, dayOfMonth);
                        }
                    } catch (ParseException e) {
                        activity.setStartDate(year, month, dayOfMonth);
                    }
                }

            }
        }
    }

    /**
     * Time picker for the start time in 24-hour mode. Every picked time is written back without
     * checks.
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        private int hour;
        private int minute;

        public static TimePickerFragment newInstance(int hour, int minute) {
            TimePickerFragment f = new TimePickerFragment();
            f.hour = hour;
            f.minute = minute;
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new TimePickerDialog(getActivity(), this, hour, minute, true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            ((DTVRecordTaskActivity) getActivity()).setStartTime(hourOfDay, minute);
        }
    }

    /**
     * Duration picker that reuses a 24-hour time picker, so a duration can run from 00:01 to
     * 23:59. A zero duration is rejected with an error, and the old value stays.
     */
    public static class DurationPickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        private int hour;
        private int minute;
        /**
         * Makes the fragment apply only its first time callback.
         */
        private boolean isDurationSet;

        public static DurationPickerFragment newInstance(int hour, int minute) {
            DurationPickerFragment f = new DurationPickerFragment();
            f.hour = hour;
            f.minute = minute;
            f.isDurationSet = false;
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new TimePickerDialog(getActivity(), this, hour, minute, true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (!isDurationSet) {
                isDurationSet = true;
                DTVRecordTaskActivity activity = (DTVRecordTaskActivity) getActivity();
                if(hourOfDay == 0 && minute == 0){
                    activity.showErrorInvalidText();
                }else{
                    activity.setDuration(hourOfDay, minute);
                }
            }
        }
    }
}
