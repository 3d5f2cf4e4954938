/*
 * Dialog that creates or edits a video collection's name, public sharing and optional validity
 * period, then sends the change through ConnectionManager. A factory picks the mode and its state,
 * onCreate restores that state after recreation, setupViews wires the controls and initViews fills
 * them. On OK, the name and dates are validated, then updateShareLink starts one request behind a
 * cancelable progress dialog. Success broadcasts a refresh. When an edit newly turns sharing on,
 * the collection is fetched again so its share link can be shown. The nested pickers check the
 * date range before writing the start and stop fields.
 */
package com.zalvono.dsvideo;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalvono.dsvideo.collection.CollectionError;
import com.zalvono.dsvideo.filter.FilterData;
import com.zalvono.dsvideo.net.ConnectionManager;
import com.zalvono.dsvideo.utils.Utils;
import com.zalvono.dsvideo.vos.video.CollectionInfoVo;
import com.zalvono.dsvideo.vos.video.CollectionListVo;
import com.zalvono.sylib.syhttp3.exceptions.CertificateFingerprintException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ShareCollectionFragment extends BasicDialogFragment {

    /**
     * Set by the factory methods. It is not in the arguments, so onSaveInstanceState and onCreate
     * carry it across recreation.
     */
    private Mode mMode;

    private EditText mNameEditText;
    private TextView mStartDateTextView;
    private TextView mStopDateTextView;
    private TextView mOK;
    private TextView mCancel;

    private CompoundButton mPublicShareSwitch;
    private CompoundButton mValidPeriodSwitch;

    private View mPublicShareLayout;
    private View mValidPeriodLayout;
    private View mStartDateLayout;
    private View mStopDateLayout;

    private ImageView mStartDateImageView;
    private ImageView mStopDateImageView;

    /**
     * Smart-create settings. The flag, library id and video type come from the arguments. The
     * filter data comes from the factory, or from saved state after recreation.
     */
    private boolean mIsSmart = false;
    private String mLibraryId;
    private String mVideoType;
    private FilterData mFilterData;

    /**
     * The collection being edited. It is set only in EDIT mode, where initViews and
     * updateShareLink read it without a null check.
     */
    private CollectionListVo.Collection mCollection;

    /**
     * Pending requests, cancelled when the user cancels the progress dialog. The edit and info
     * callbacks clear their own field when they finish.
     */
    private AsyncTask mEditTask;
    private AsyncTask mGetCollectionInfoTask;

    /**
     * Whether public sharing is allowed. When false, the public share row is hidden and sharing is
     * always sent as off.
     */
    private boolean mCanShare;


    /**
     * Plain create: there are no arguments, so mIsSmart stays false and the collection is made
     * with createCollectionV2.
     */
    public static ShareCollectionFragment newCreateShareInstance() {
        ShareCollectionFragment fragment = new ShareCollectionFragment();
        fragment.mMode = Mode.CREATE;

        return fragment;
    }

    /**
     * The flag, library id and video type go into the arguments, which the framework keeps across
     * recreation. The filter data sits in a field that onSaveInstanceState stores separately.
     */
    public static ShareCollectionFragment newCreateSmartShareInstance(boolean isSmart, String libraryId, String videoType, FilterData filterData) {
        ShareCollectionFragment fragment = new ShareCollectionFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("is_smart", isSmart);
        bundle.putString("library_id", libraryId);
        bundle.putString("type", videoType);
        fragment.setArguments(bundle);

        fragment.mMode = Mode.CREATE;
        fragment.mFilterData = filterData;

        return fragment;
    }

    /**
     * Edit mode for an existing collection. When state is saved, the collection goes into the
     * bundle as a Gson JSON string.
     */
    public static ShareCollectionFragment newEditShareInstance(CollectionListVo.Collection collection) {
        ShareCollectionFragment fragment = new ShareCollectionFragment();
        fragment.mCollection = collection;
        fragment.mMode = Mode.EDIT;

        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Reading this here, before onCreate and onViewCreated, makes it ready for initViews and
        // the OK handler.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        mCanShare = sharedPreferences.getBoolean("can_sharing", false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mode", mMode);
        outState.putSerializable("filter_data", mFilterData);
        outState.putString("collection", new Gson().toJson(mCollection));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog that the system recreates takes these back from its saved state.
        if (savedInstanceState != null) {
            mMode = (Mode) savedInstanceState.getSerializable("mode");
            mFilterData = (FilterData) savedInstanceState.getSerializable("filter_data");
            mCollection = new Gson().fromJson(savedInstanceState.getString("collection"), CollectionListVo.Collection.class);
        }
        // Only the smart factory sets arguments; otherwise the field defaults stand.
        Bundle args = getArguments();
        if (args != null) {
            mIsSmart = args.getBoolean("is_smart", false);
            mLibraryId = args.getString("library_id");
            mVideoType = args.getString("type");
        }

        // The back key can cancel the progress dialog but a touch outside cannot. Cancelling stops
        // whichever request is still stored.
        getProgressDialog().setCancelable(true);
        getProgressDialog().setCanceledOnTouchOutside(false);
        getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                if (mEditTask != null) {
                    mEditTask.cancel(true);
                }

                if (mGetCollectionInfoTask != null) {
                    mGetCollectionInfoTask.cancel(true);
                }
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_share_options, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both steps read mMode, which onCreate has already restored.
        setupViews(view);
        setupToolbar();
    }

    /**
     * The switch listeners are attached before initViews runs, so the checked states set there
     * also drive row visibility.
     */
    private void setupViews(final View view) {
        mNameEditText = (EditText) view.findViewById(R.id.name);
        mPublicShareLayout = view.findViewById(R.id.layout_public_share);
        mValidPeriodLayout = view.findViewById(R.id.layout_period);
        mStartDateLayout = view.findViewById(R.id.layout_start_date);
        mStopDateLayout = view.findViewById(R.id.layout_stop_date);

        mStartDateTextView = (TextView) view.findViewById(R.id.start_time);
        mStopDateTextView = (TextView) view.findViewById(R.id.stop_time);

        mPublicShareSwitch = (CompoundButton) view.findViewById(R.id.toggle_is_public_share);
        mValidPeriodSwitch = (CompoundButton) view.findViewById(R.id.toggle_is_period);

        mStartDateImageView = (ImageView) view.findViewById(R.id.image_select_start);
        mStopDateImageView = (ImageView) view.findViewById(R.id.image_select_stop);

        mOK = (TextView) view.findViewById(R.id.ok);
        mCancel = (TextView) view.findViewById(R.id.cancel);

        mStartDateImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showStartDatePicker();
            }
        });
        mStopDateImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showStopDatePicker();
            }
        });

        // When the view is not in touch mode, the public share row starts hidden.
        if (!mPublicShareLayout.isInTouchMode()) {
            mPublicShareLayout.setVisibility(View.GONE);
        }

        // Turning public sharing on reveals the validity period row. The date rows stay under the
        // period switch.
        mPublicShareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    mValidPeriodLayout.setVisibility(View.VISIBLE);
                } else {
                    mValidPeriodLayout.setVisibility(View.GONE);
                }
            }
        });

        // This switch controls only the start and stop date rows.
        mValidPeriodSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    mStartDateLayout.setVisibility(View.VISIBLE);
                    mStopDateLayout.setVisibility(View.VISIBLE);
                } else {
                    mStartDateLayout.setVisibility(View.GONE);
                    mStopDateLayout.setVisibility(View.GONE);
                }
            }
        });

        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Checks run in order and stop at the first failure: a blank or whitespace-only
                // name, then a name over 255 characters. The untrimmed text is counted, so spaces
                // count toward the limit. The stop-date check runs only when the period switch is
                // on and sharing is actually enabled; otherwise the request goes out with no date
                // check.
                final String name = mNameEditText.getText().toString();

                if (TextUtils.isEmpty(name.trim())) {
                    showError(R.string.error_playlist_name_empty);
                } else if (name.length() > 255) {
                    showError(R.string.error_playlist_name_too_long);
                } else if (!mValidPeriodSwitch.isChecked() || !(mPublicShareSwitch.isChecked() && mCanShare)
                        || isEndDateNotBeforeToday()) {
                    updateShareLink();
                }
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });

        initViews();
    }

    /**
     * Smart create gets its own title. Edit mode uses one title for every kind of collection.
     */
    private void setupToolbar() {
        if (mMode == Mode.CREATE) {
            if (mIsSmart) {
                setToolbarTitle(R.string.create_smart_playlist);
            } else {
                setToolbarTitle(R.string.playlist_create);
            }
        } else if (mMode == Mode.EDIT) {
            setToolbarTitle(R.string.playlist_edit);
        }
    }

    /**
     * In create mode, the period row stays hidden until sharing is switched on, and the dates
     * default to today through six days later. In edit mode, the period row is always shown. An
     * available or expire date of "0" means no period, matching the "0" that updateShareLink sends
     * when the period switch is off.
     */
    private void initViews() {
        if (mMode == Mode.CREATE) {
            initStartEndDate();
            mValidPeriodSwitch.setChecked(false);

            mValidPeriodLayout.setVisibility(View.GONE);
            mStartDateLayout.setVisibility(View.GONE);
            mStopDateLayout.setVisibility(View.GONE);

            mPublicShareSwitch.setChecked(false);
        } else if (mMode == Mode.EDIT) {
            // Set text field
            mNameEditText.setEnabled(!mCollection.isBuildInCollection());
            mNameEditText.setText(mCollection.getDisplayTitle());

            mValidPeriodLayout.setVisibility(View.VISIBLE);
            if ("0".equals(mCollection.getAvailableDate())
                    || "0".equals(mCollection.getExpireDate())) {
                // Set default date
                initStartEndDate();
                mValidPeriodSwitch.setChecked(false);
                mStartDateLayout.setVisibility(View.GONE);
                mStopDateLayout.setVisibility(View.GONE);
            } else {
                mValidPeriodSwitch.setChecked(true);
                mStartDateLayout.setVisibility(View.VISIBLE);
                mStopDateLayout.setVisibility(View.VISIBLE);
                mStartDateTextView.setText(mCollection.getAvailableDate());
                mStopDateTextView.setText(mCollection.getExpireDate());
            }

            // Toggle twice so the change listener always fires
            mPublicShareSwitch.setChecked(!mCollection.isEnableSharing());
            mPublicShareSwitch.setChecked(mCollection.isEnableSharing());
        }

        // This runs last, so it overrides any visibility set above for the public share row.
        if (!mCanShare) {
            mPublicShareLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Start is today and stop is six days later, seven days counting both ends. Calendar.add
     * carries over month and year ends, so day 28 of a 30-day month gives a stop on day 4 of the
     * next month. Calendar months are zero-based, hence the +1 before formatting.
     */
    private void initStartEndDate() {
        // Set default date
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        setStartDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        setStopDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Opens a picker at the date in the start field. The zero-based Calendar month is passed
     * unchanged, as DatePickerDialog expects. If the field does not parse as yyyy-MM-dd, no picker
     * opens.
     */
    private void showStartDatePicker() {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        final Calendar calendar = Calendar.getInstance();
        final String dateString = mStartDateTextView.getText().toString();
        try {
            calendar.setTime(dateFormat.parse(dateString));
            // The child fragment manager makes this dialog the picker's parent fragment, which the
            // picker falls back on when mFragment is null.
            StartDatePickerFragment.newInstance(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), ShareCollectionFragment.this).show(getChildFragmentManager(), "StartDatePicker");
        } catch (final ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showStartDatePicker, but for the stop field and StopDatePickerFragment.
     */
    private void showStopDatePicker() {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        final Calendar calendar = Calendar.getInstance();
        final String dateString = mStopDateTextView.getText().toString();
        try {
            calendar.setTime(dateFormat.parse(dateString));
            StopDatePickerFragment.newInstance(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), ShareCollectionFragment.this).show(getChildFragmentManager(), "StopDatePicker");
        } catch (final ParseException e) {
            e.printStackTrace();
        }
    }

    private void setStartDate(final int year, final int monthOfYear, final int dayOfMonth) {
        final String date = getFormatDate(year, monthOfYear, dayOfMonth);
        mStartDateTextView.setText(date);
    }

    private void setStopDate(final int year, final int monthOfYear, final int dayOfMonth) {
        final String date = getFormatDate(year, monthOfYear, dayOfMonth);
        mStopDateTextView.setText(date);
    }

    /**
     * Takes a one-based month and zero-pads month and day. Year Y, month 3 and day 5 become
     * Y-03-05, the same yyyy-MM-dd pattern the pickers parse back.
     */
    private String getFormatDate(final int year, final int monthOfYear, final int dayOfMonth) {
        return String.format(Locale.US, "%d-%02d-%02d", year, monthOfYear, dayOfMonth);
    }

    /**
     * Compares the stop field with today's calendar date, ignoring the time of day. Today or later
     * returns true. An earlier date shows an error and returns false. A field that does not parse
     * returns false without a message.
     */
    private boolean isEndDateNotBeforeToday() {
        final Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        final int todayYear = today.get(Calendar.YEAR);
        final int todayMonth = today.get(Calendar.MONTH) + 1;
        final int todayDay = today.get(Calendar.DAY_OF_MONTH);

        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        final Calendar expireCalendar = Calendar.getInstance();
        final String expString = mStopDateTextView.getText().toString();
        try {
            expireCalendar.setTime(dateFormat.parse(expString));
            final int expireYear = expireCalendar.get(Calendar.YEAR);
            final int expireMonth = expireCalendar.get(Calendar.MONTH) + 1;
            final int expireDay = expireCalendar.get(Calendar.DAY_OF_MONTH);
            if (isValidEndDay(todayYear, todayMonth, todayDay, expireYear, expireMonth, expireDay)) {
                return true;
            }
            showError(R.string.error_exp_before_today);
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void updateShareLink() {
        // Sharing is sent as off whenever mCanShare is false, even if the switch is on.
        final boolean isEnableSharing = mPublicShareSwitch.isChecked() && mCanShare;

        final String title = mNameEditText.getText().toString();

        // "0" for both dates means no validity period. The field texts are sent only when the
        // period switch is on.
        String startDate = "0";
        String endDate = "0";
        if (mValidPeriodSwitch.isChecked()) {
            startDate = (String) mStartDateTextView.getText();
            endDate = (String) mStopDateTextView.getText();
        }

        // One listener serves both create calls. SSL errors show a message and log out; other
        // errors go through CollectionError. A certificate fingerprint error only closes the
        // progress dialog and leaves this dialog open.
        if (mMode == Mode.CREATE) {
            final ConnectionManager.CollectionCreateListener listener = new ConnectionManager.CollectionCreateListener() {
                @Override
                public void onGetError(final int error) {
                    ShareCollectionFragment.this.dismissProgressDialog();

                    if (error == ErrorCode.ERROR_SSL) {
                        Utils.displayErrorThenLogout(getActivity(), error);
                    } else {
                        CollectionError.displayError(getActivity(), error);
                    }
                }

                @Override
                public void onCertFingerprintError(final CertificateFingerprintException exception) {
                    ShareCollectionFragment.this.dismissProgressDialog();
                }

                @Override
                public void onCollectionCreate(final String collectionId) {
                    // Success refreshes the lists and closes both dialogs; the new collection id
                    // is not used.
                    updateUI();

                    dismissProgressDialog();
                    dismiss();
                }
            };

            if (mIsSmart) {
                mEditTask = ConnectionManager.createSmartCollection(mLibraryId, mVideoType, title, isEnableSharing, startDate, endDate, mFilterData, listener);
            } else {
                mEditTask = ConnectionManager.createCollectionV2(title, isEnableSharing, startDate, endDate, listener);
            }
        } else if (mMode == Mode.EDIT) {
            final String collectionTitle = mCollection.getTitle();
            // An empty name is sent when the collection is built in or the text equals getTitle().
            String name = "";
            if (!mCollection.isBuildInCollection() && !title.equals(collectionTitle)) {
                name = title;
            }

            mEditTask = ConnectionManager.editCollectionV2(mCollection.getId(), name, isEnableSharing, startDate, endDate, new ConnectionManager.CollectionEditListener() {
                @Override
                public void onGetError(final int error) {
                    // Clearing the field first means a later cancel of the progress dialog finds
                    // no task to stop.
                    mEditTask = null;
                    ShareCollectionFragment.this.dismissProgressDialog();

                    if (error == ErrorCode.ERROR_SSL) {
                        Utils.displayErrorThenLogout(getActivity(), error);
                    } else {
                        CollectionError.displayError(getActivity(), error);
                    }
                }

                @Override
                public void onCertFingerprintError(final CertificateFingerprintException exception) {
                    mEditTask = null;
                    ShareCollectionFragment.this.dismissProgressDialog();
                }

                @Override
                public void onCollectionEdit() {
                    mEditTask = null;

                    updateUI();

                    // Sharing was off before and is on now, so the collection is fetched again for
                    // its share URL. The progress dialog stays up until that request returns.
                    final boolean isCreateShareLink = !mCollection.isEnableSharing() && isEnableSharing;
                    if (isCreateShareLink) {
                        // create sharing link
                        getCollectionInfo(mCollection.getId());
                    } else {
                        dismissProgressDialog();
                        dismiss();
                    }
                }
            });
        }
        // This is shown after the request has started. Its cancel listener cancels whichever task
        // is stored at that moment.
        showProgressDialog();
    }

    /**
     * Sends a local broadcast with the REFRESH action to any registered receivers. It is skipped
     * once the fragment has no activity.
     */
    private void updateUI() {
        if (getActivity() != null) {
            final Intent intent = new Intent("com.zalvono.dsvideo.collection.REFRESH");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    private void showError(final int resId) {
        showError(getString(resId));
    }

    /**
     * A modal alert with one OK button. This dialog stays open so the input can be corrected.
     */
    private void showError(final String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void getCollectionInfo(final String id) {
        // The edit itself has already succeeded at this point, so an error is shown and this
        // dialog closes.
        mGetCollectionInfoTask = ConnectionManager.getCollectionInfoV2(id, new ConnectionManager.onGetCollectionInfoListener() {
            @Override
            public void onGetError(final int error) {
                mGetCollectionInfoTask = null;
                dismissProgressDialog();
                if (error == ErrorCode.ERROR_SSL) {
                    Utils.displayErrorThenLogout(getActivity(), error);
                } else {
                    CollectionError.displayError(getActivity(), error);
                }
                dismiss();
            }

            // Only the progress dialog closes; this dialog stays open although the edit already
            // succeeded.
            @Override
            public void onCertFingerprintError(final CertificateFingerprintException exception) {
                mGetCollectionInfoTask = null;
                dismissProgressDialog();
            }

            @Override
            public void onGetCollectionInfo(final CollectionInfoVo vo) {
                mGetCollectionInfoTask = null;

                dismissProgressDialog();
                // The fetched collection supplies the title and share URL for the link dialog.
                final CollectionListVo.Collection collection = vo.getData();
                showShareLink(collection);
            }
        });
    }

    /**
     * The link dialog goes to the manager that holds this fragment, not the child manager, so it
     * stays shown after this dialog is dismissed.
     */
    private void showShareLink(final CollectionListVo.Collection collection) {
        final ShowShareLinksFragment fragment = ShowShareLinksFragment.newInstance(
                collection.getDisplayTitle(), collection.getShareUrl());
        fragment.show(getFragmentManager(), null);

        dismiss();
    }

    /**
     * True when the end date is on or after the base date, comparing year, then month, then day.
     * With base (Y, 5, 10), end (Y, 5, 10) gives true, (Y, 5, 9) and (Y, 4, 30) give false, and
     * (Y+1, 1, 1) gives true. Both dates must number months the same way; every caller passes
     * one-based months.
     */
    private boolean isValidEndDay(final int baseYear, final int baseMonth, final int baseDay, final int endYear, final int endMonth, final int endDay) {
        return !(endYear < baseYear
                || (endYear == baseYear && endMonth < baseMonth)
                || (endYear == baseYear && endMonth == baseMonth && endDay < baseDay));
    }

    /**
     * Picker for the start date. The initial date and owner live in plain fields set by
     * newInstance. When mFragment is null, the owner is found again through getParentFragment.
     */
    public static class StartDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        private int year;
        private int month;
        private int day;
        private ShareCollectionFragment mFragment;

        /**
         * Set by the first onDateSet call, so later calls on the same picker do nothing.
         */
        private boolean isDateSeted;

        public static StartDatePickerFragment newInstance(final int year,
                                                          final int month, final int day, final ShareCollectionFragment fragment) {
            final StartDatePickerFragment f = new StartDatePickerFragment();

            f.year = year;
            f.month = month;
            f.day = day;
            f.isDateSeted = false;
            f.mFragment = fragment;

            return f;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
            if (isDateSeted) {
                return;
            } else {
                isDateSeted = true;
            }
            // DatePicker months are zero-based; the rest of this class uses one-based months.
            final int month = monthOfYear + 1;
            if (mFragment == null) {
                mFragment = (ShareCollectionFragment) getParentFragment();
            }

            // check start date is not after stop date
            try {
                final Calendar expireCalendar = Calendar.getInstance();
                final String expString = mFragment.mStopDateTextView.getText().toString();
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                expireCalendar.setTime(dateFormat.parse(expString));
                final int expireYear = expireCalendar.get(Calendar.YEAR);
                final int expireMonth = expireCalendar.get(Calendar.MONTH) + 1;
                final int expireDay = expireCalendar.get(Calendar.DAY_OF_MONTH);
                if (!mFragment.isValidEndDay(year, month, dayOfMonth, expireYear, expireMonth, expireDay)) {
                    mFragment.showError(R.string.error_date_invalid_from_to);
                    return;
                }

                // set date
                mFragment.setStartDate(year, month, dayOfMonth);
            } catch (final ParseException e) {
                mFragment.setStartDate(year, month, dayOfMonth);
            }
        }
    }

    /**
     * Picker for the stop date. It checks the chosen date against today first, then against the
     * start field.
     */
    public static class StopDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        private int year;
        private int month;
        private int day;
        private ShareCollectionFragment mFragment;

        private boolean isDateSeted;

        public static StopDatePickerFragment newInstance(final int year,
                                                         final int month, final int day, final ShareCollectionFragment fragment) {
            final StopDatePickerFragment f = new StopDatePickerFragment();

            f.year = year;
            f.month = month;
            f.day = day;
            f.isDateSeted = false;
            f.mFragment = fragment;

            return f;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
            if (isDateSeted) {
                return;
            } else {
                isDateSeted = true;
            }
            final int month = monthOfYear + 1;
            if (mFragment == null) {
                mFragment = (ShareCollectionFragment) getParentFragment();
            }

            // check stop date is not before today
            final Calendar today = Calendar.getInstance();
            // The stop date may be today but not earlier.
            today.setTimeInMillis(System.currentTimeMillis());
            final int todayYear = today.get(Calendar.YEAR);
            final int todayMonth = today.get(Calendar.MONTH) + 1;
            final int todayDay = today.get(Calendar.DAY_OF_MONTH);
            if (!mFragment.isValidEndDay(todayYear, todayMonth, todayDay, year, month, dayOfMonth)) {
                mFragment.showError(R.string.error_exp_before_today);
                return;
            }

            // check stop date is not before start date
            try {
                // If the start field does not parse, only the check against today applies and the
                // date is set.
                final Calendar expireCalendar = Calendar.getInstance();
                final String expString = mFragment.mStartDateTextView.getText().toString();
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                expireCalendar.setTime(dateFormat.parse(expString));
                final int expireYear = expireCalendar.get(Calendar.YEAR);
                final int expireMonth = expireCalendar.get(Calendar.MONTH) + 1;
                final int expireDay = expireCalendar.get(Calendar.DAY_OF_MONTH);
                if (!mFragment.isValidEndDay(expireYear, expireMonth, expireDay, year, month, dayOfMonth)) {
                    mFragment.showError(R.string.error_date_invalid_from_to);
                    return;
                }

                // set date
                mFragment.setStopDate(year, month, dayOfMonth);
            } catch (final ParseException e) {
                mFragment.setStopDate(year, month, dayOfMonth);
            }
        }
    }

    /**
     * CREATE covers both plain and smart creation; EDIT requires mCollection to be set.
     */
    public enum Mode {
        CREATE,
        EDIT,
    }
}
