/*
 * Lets the user name a collection and choose whether it gets a public share link and a validity
 * period, then creates or edits that collection on the server. One of three factories fixes the
 * mode: plain create, smart create with library, type and filter data, or edit of an existing
 * collection. Mode, filter data and collection survive recreation through saved state, and the
 * smart-create values through arguments. The OK button checks the form, then updateShareLink
 * starts a ConnectionManager task behind a cancellable progress dialog, broadcasts a refresh on
 * success and closes. When an edit turns sharing on, a second request fetches the collection's
 * info so its share link can be shown. Two nested date-picker dialogs write the start and stop
 * dates back as yyyy-MM-dd text, which the rest of the code parses again.
 */
package com.zalvono.dsvideo.main.collection;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.zalvono.dsvideo.BasicDialogFragment;
import com.zalvono.dsvideo.ErrorCode;
import com.zalvono.dsvideo.R;
import com.zalvono.dsvideo.ShowShareLinksFragment;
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

/**
 * Dialog fragment whose form state lives in its widgets; the date text views are the single source
 * for the start and stop dates.
 */
public class ShareCollectionFragment extends BasicDialogFragment {

    /**
     * Filter set for a smart collection; passed on only by the smart create request.
     */
    private FilterData mFilterData;
    /**
     * Running create or edit request, kept so that cancelling the progress dialog can cancel it.
     */
    private AsyncTask mEditTask;
    /**
     * Running collection-info request that follows an edit which switched sharing on; also
     * cancelled with the progress dialog.
     */
    private AsyncTask mGetCollectionInfoTask;
    private boolean mIsSmart = false;
    private String mLibraryId;
    private String mVideoType;
    /**
     * Whether the account may share at all; read from preferences in onAttach and combined with
     * the switch wherever sharing is decided.
     */
    private boolean mCanShare;

    // UI Widgets
    private ImageView mStartDateImageView, mStopDateImageView;
    private View mPublicShareLayout, mValidPeriodLayout;
    private View mStartDateLayout, mStopDateLayout;
    private TextView mStartDateTextView, mStopDateTextView, mOK, mCancel;

    private CompoundButton mPublicShareSwitch, mValidPeriodSwitch;

    private EditText mNameEditText;

    public enum Mode {
        CREATE, EDIT
    }

    /**
     * Set only by the factories, so onSaveInstanceState must store it or a recreated dialog would
     * lose it.
     */
    private ShareCollectionFragment.Mode mMode;
    /**
     * Only set in EDIT mode; every EDIT path reads it without a null check.
     */
    private CollectionListVo.Collection mCollection;

    /**
     * Plain create: no arguments are set, so mIsSmart stays false and the library id, type and
     * filter data stay null.
     */
    public static ShareCollectionFragment newCreateShareInstance() {
        ShareCollectionFragment playListFragment = new ShareCollectionFragment();
        playListFragment.mMode = ShareCollectionFragment.Mode.CREATE;
        return playListFragment;
    }

    /**
     * Library id and type go into the arguments bundle, which the framework keeps across
     * recreation, while the filter data is stored in saved state instead.
     */
    public static ShareCollectionFragment newCreateSmartShareInstance(boolean isSmart, String LibraryId, String VideoType, FilterData filterData) {
        ShareCollectionFragment playListFragment = new ShareCollectionFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_smart", isSmart);
        bundle.putString("library_id",LibraryId);
        bundle.putString("type",VideoType);
        playListFragment.setArguments(bundle);
        playListFragment.mMode = ShareCollectionFragment.Mode.CREATE;
        playListFragment.mFilterData = filterData;
        return playListFragment;
    }

    /**
     * Edit mode: the given collection fills the form in initViews and supplies the id and old
     * title for the edit request.
     */
    public static ShareCollectionFragment newEditShareInstance(CollectionListVo.Collection collection) {
        ShareCollectionFragment playListFragment = new ShareCollectionFragment();
        playListFragment.mCollection = collection;
        playListFragment.mMode = ShareCollectionFragment.Mode.EDIT;
        return playListFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Missing preference counts as no sharing permission, which hides the public share row in
        // initViews.
        SharedPreferences sh_prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        mCanShare = sh_prefs.getBoolean("can_sharing", false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mode", mMode);
        outState.putSerializable("filter_data", mFilterData);
        // The collection is stored as Gson JSON rather than as a serializable object; in create
        // mode it is null and is read back as null.
        outState.putString("collection", new Gson().toJson(mCollection));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog that the system recreates takes these back from its saved state.
        if (savedInstanceState != null) {
            mMode = (Mode) savedInstanceState.getSerializable("mode");
            mFilterData = (FilterData) savedInstanceState.getSerializable("filter_data");
            mCollection = new Gson().fromJson(savedInstanceState.getString("collection"), CollectionListVo.Collection.class);
        }

        // Arguments are read after the saved state, so smart-create values always come from the
        // bundle set by newCreateSmartShareInstance.
        Bundle b = getArguments();
        if(b != null) {
            mIsSmart = b.getBoolean("is_smart", false);
            mLibraryId = b.getString("library_id");
            mVideoType = b.getString("type");
        }
        // Back can cancel the progress dialog but a tap outside cannot; cancelling stops whichever
        // request is still running.
        getProgressDialog().setCancelable(true);
        getProgressDialog().setCanceledOnTouchOutside(false);
        getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mEditTask != null) mEditTask.cancel(true);
                if (mGetCollectionInfoTask != null) mGetCollectionInfoTask.cancel(true);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_share_options, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
        setupToolbar();
    }

    /**
     * Binds widgets, wires their listeners and only then calls initViews, so setting the switches
     * there already triggers the visibility listeners below.
     */
    private void setupViews(View view) {
        mNameEditText = view.findViewById(R.id.name);
        mPublicShareLayout = view.findViewById(R.id.layout_public_share);
        mValidPeriodLayout = view.findViewById(R.id.layout_period);
        mStartDateLayout = view.findViewById(R.id.layout_start_date);
        mStopDateLayout = view.findViewById(R.id.layout_stop_date);
        mStartDateTextView = view.findViewById(R.id.start_time);
        mStopDateTextView = view.findViewById(R.id.stop_time);
        mPublicShareSwitch = view.findViewById(R.id.toggle_is_public_share);
        mValidPeriodSwitch = view.findViewById(R.id.toggle_is_period);
        mStartDateImageView = view.findViewById(R.id.image_select_start);
        mStopDateImageView = view.findViewById(R.id.image_select_stop);
        mOK = view.findViewById(R.id.ok);
        mCancel = view.findViewById(R.id.cancel);

        mStartDateImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDatePicker();
            }
        });
        mStopDateImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStopDatePicker();
            }
        });

        // When the view is not in touch mode, for example while driven by keys, the public share
        // row is hidden.
        if (! mPublicShareLayout.isInTouchMode()) {
            mPublicShareLayout.setVisibility(View.GONE);
        }

        // Validity period options are shown only while public sharing is on.
        mPublicShareSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mValidPeriodLayout.setVisibility(View.VISIBLE);
                } else {
                    mValidPeriodLayout.setVisibility(View.GONE);
                }
            }
        });

        // Start and stop date rows follow the validity period switch.
        mValidPeriodSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
            public void onClick(View v) {
                // Order of checks: blank name, then names over 255 characters, then the end-date
                // check. The date check runs only when the period switch is on and sharing is
                // really enabled (switch on and mCanShare); otherwise the dates are not sent with
                // meaning and the request starts at once. isEndDateNotBeforeToday shows its own
                // error when it fails.
                String name = mNameEditText.getText().toString();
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
            public void onClick(View v) {
                dismiss();
            }
        });

        initViews();
    }

    /**
     * Title depends on mode and, for create, on whether the collection is smart.
     */
    private void setupToolbar() {
        if (mMode == ShareCollectionFragment.Mode.CREATE) {
            if (mIsSmart)
                setToolbarTitle(R.string.create_smart_playlist);
            else
                setToolbarTitle(R.string.playlist_create);
        } else if (mMode == ShareCollectionFragment.Mode.EDIT) {
            setToolbarTitle(R.string.playlist_edit);
        }
    }

    /**
     * Create mode starts with no period (dates prefilled anyway so the pickers have something to
     * parse) and sharing off. Edit mode copies name, period and sharing from mCollection.
     */
    private void initViews() {
        if (mMode == ShareCollectionFragment.Mode.CREATE) {
            initStartEndDate();
            mValidPeriodSwitch.setChecked(false);
            mValidPeriodLayout.setVisibility(View.GONE);
            mStartDateLayout.setVisibility(View.GONE);
            mStopDateLayout.setVisibility(View.GONE);
            mPublicShareSwitch.setChecked(false);
        } else if (mMode == ShareCollectionFragment.Mode.EDIT) {

            // Built-in collections keep their name, so the field is read-only for them.
            mNameEditText.setEnabled(!mCollection.isBuildInCollection());
            mNameEditText.setText(mCollection.getDisplayTitle());

            mValidPeriodLayout.setVisibility(View.VISIBLE);
            // A stored "0" for either date means no validity period, the same marker
            // updateShareLink sends when the switch is off.
            if ("0".equals(mCollection.getAvailableDate()) || "0".equals(mCollection.getExpireDate())) {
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

            // setChecked notifies the listener only when the state changes, so setting the
            // opposite value first forces onCheckedChanged to run and set the period row's
            // visibility for the real value.
            mPublicShareSwitch.setChecked(!mCollection.isEnableSharing());
            mPublicShareSwitch.setChecked(mCollection.isEnableSharing());
        }

        // Without sharing permission the whole public share row is hidden, whatever the switches
        // say.
        if(!mCanShare) {
            mPublicShareLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Prefills a seven-day range: start is today and stop is six days later. Calendar.MONTH is
     * zero-based, hence the +1. Calendar.add rolls over month and year, so day 28 of a 30-day
     * month gives a stop date of day 4 of the next month.
     */
    private void initStartEndDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        setStartDate(year, month, day);
        cal.add(Calendar.DATE,6);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
        setStopDate(year, month, day);
    }

    /**
     * Opens the start picker at the date currently shown. The parsed month is passed zero-based,
     * as DatePickerDialog expects. If the text does not parse, only a stack trace is printed and
     * no picker appears.
     */
    private void showStartDatePicker() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar today = Calendar.getInstance();

        String date = mStartDateTextView.getText().toString();
        try {
            today.setTime(sdf.parse(date));
            ShareCollectionFragment.StartDatePickerFragment startDatePickerFragment = ShareCollectionFragment.StartDatePickerFragment.newInstance(
                    today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), this);
            // Shown in the child fragment manager so the picker can find this fragment again
            // through getParentFragment.
            startDatePickerFragment.show(getChildFragmentManager(), "StartDatePicker");
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showStartDatePicker, but for the stop date text.
     */
    private void showStopDatePicker() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",  Locale.US);
        Calendar today = Calendar.getInstance();

        String date = mStopDateTextView.getText().toString();
        try {
            today.setTime(sdf.parse(date));
            ShareCollectionFragment.StopDatePickerFragment stopDatePickerFragment = ShareCollectionFragment.StopDatePickerFragment.newInstance(
                    today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), this);
            stopDatePickerFragment.show(getChildFragmentManager(), "StopDatePicker");
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void setStartDate(int year, int month, int dayOfMonth) {
        String start_date = getFormatDate(year, month, dayOfMonth);
        mStartDateTextView.setText(start_date);
    }

    private void setStopDate(int year, int month, int dayOfMonth) {
        String stop_date = getFormatDate(year, month, dayOfMonth);
        mStopDateTextView.setText(stop_date);
    }

    /**
     * Zero-pads month and day so the text matches the yyyy-MM-dd pattern the parsers use; month 3
     * and day 7 become 03 and 07.
     */
    private String getFormatDate(int year, int month, int dayOfMonth) {
        return String.format(Locale.US, "%d-%02d-%02d", year, month, dayOfMonth);
    }

    /**
     * Parses the stop date text and compares it with today's year, month and day, so times of day
     * play no part. Returns false with an error dialog if the stop date is earlier than today,
     * false without a dialog if the text cannot be parsed, and true otherwise; a stop date of
     * today passes.
     */
    private boolean isEndDateNotBeforeToday() {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        int today_year = today.get(Calendar.YEAR);
        int today_month = today.get(Calendar.MONTH) + 1;
        int today_day = today.get(Calendar.DAY_OF_MONTH);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",  Locale.US);
        Calendar date = Calendar.getInstance();

        String EndDate = mStopDateTextView.getText().toString();
        try {
            date.setTime(sdf.parse(EndDate));
            int year = date.get(Calendar.YEAR);
            int month = date.get(Calendar.MONTH) + 1;
            int day = date.get(Calendar.DAY_OF_MONTH);

            if (!isValidEndDay(today_year, today_month, today_day, year, month, day)) {
                showError(R.string.error_exp_before_today);
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Builds the request from the form and starts it for the current mode, storing the task in
     * mEditTask so it can be cancelled. Sharing is on only if the switch is on and the account may
     * share. With the period switch off both dates are sent as "0".
     */
    private void updateShareLink() {
        boolean isEnableSharing = mPublicShareSwitch.isChecked() && mCanShare;
        String title = mNameEditText.getText().toString();
        String start_date, stop_date;
        if(mValidPeriodSwitch.isChecked()) {
            start_date = (String) mStartDateTextView.getText();
            stop_date = (String) mStopDateTextView.getText();
        } else {
            start_date = "0";
            stop_date = "0";
        }

        if (mMode == ShareCollectionFragment.Mode.CREATE) {

            // Every path through this listener dismisses the progress dialog; only success also
            // broadcasts a refresh and closes the form.
            ConnectionManager.CollectionCreateListener listener = new ConnectionManager.CollectionCreateListener() {
                @Override
                public void onGetError(int errCode) {
                    dismissProgressDialog();
                    // An SSL error goes to a helper that shows it and logs out; other codes get
                    // the collection error message.
                    if (errCode == ErrorCode.ERROR_SSL) {
                        Utils.displayErrorThenLogout(getActivity(), errCode);
                    } else {
                        CollectionError.displayError(getActivity(), errCode);
                    }
                }

                @Override
                public void onCertFingerprintError(CertificateFingerprintException e) {
                    dismissProgressDialog();
                }

                @Override
                public void onCollectionCreate(String data) {
                    updateUI();
                    dismissProgressDialog();
                    dismiss();
                }
            };
            // Smart collections are created with library, type and filter data; plain ones with
            // title, sharing flag and dates only.
            if (mIsSmart)
                mEditTask = ConnectionManager.createSmartCollection(mLibraryId, mVideoType, title, isEnableSharing, start_date, stop_date, mFilterData, listener);
            else {
                mEditTask = ConnectionManager.createCollectionV2(title, isEnableSharing, start_date, stop_date, listener);
            }
        } else if (mMode == ShareCollectionFragment.Mode.EDIT) {
            String oldTitle = mCollection.getTitle();
            // Edit sends an empty title when the collection is built in or the name is unchanged,
            // instead of the name in the field.
            title = mCollection.isBuildInCollection() || title.equals(oldTitle) ? "" : title;
            // Final copy read by the listener after the request completes.
            final boolean finIsEnableSharing = isEnableSharing;
            mEditTask = ConnectionManager.editCollectionV2(mCollection.getId(), title, isEnableSharing, start_date, stop_date,
                    new ConnectionManager.CollectionEditListener() {
                        @Override
                        public void onGetError(int errCode) {
                            mEditTask = null;
                            dismissProgressDialog();
                            if (errCode == ErrorCode.ERROR_SSL) {
                                Utils.displayErrorThenLogout(getActivity(), errCode);
                            } else {
                                CollectionError.displayError(getActivity(), errCode);
                            }
                        }


                        @Override
                        public void onCertFingerprintError(CertificateFingerprintException e) {
                            mEditTask = null;
                            dismissProgressDialog();
                        }

                        @Override
                        public void onCollectionEdit() {
                            mEditTask = null;
                            updateUI();
                            // mCollection still holds the state from before the edit, so this is
                            // true only when sharing was off and has just been turned on. In that
                            // case the progress dialog stays up while the collection's info is
                            // fetched to show its new link.
                            boolean mIsShare = !mCollection.isEnableSharing() && finIsEnableSharing;
                            if (mIsShare) { // is share
                                getCollectionInfo(mCollection.getId());
                            } else {
                                dismissProgressDialog();
                                dismiss();
                            }
                        }
                    }
            );
        }
        // Shown after the request is started. Every listener path dismisses it.
        showProgressDialog();
    }

    /**
     * Sends a local broadcast with the refresh action so other screens can reload; skipped once
     * the fragment is detached.
     */
    private void updateUI() {
        if (getActivity() != null) {
            Intent refresh = new Intent("com.zalvono.dsvideo.main.collection.REFRESH");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(refresh);
        }
    }

    private void showError(int resId) {
        showError(getString(resId));
    }

    /**
     * Simple error dialog whose OK button only closes it; the form stays open for correction.
     */
    private void showError(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.error);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Fetches the collection again to obtain its share URL. On an error the message is shown and
     * the form is closed too; on a fingerprint error only the progress dialog goes away.
     */
    private void getCollectionInfo(String smartCollectionId) {
        mGetCollectionInfoTask = ConnectionManager.getCollectionInfoV2(smartCollectionId, new ConnectionManager.onGetCollectionInfoListener() {
            @Override
            public void onGetError(int errCode) {
                mGetCollectionInfoTask = null;
                dismissProgressDialog();
                if (errCode == ErrorCode.ERROR_SSL) {
                    Utils.displayErrorThenLogout(getActivity(), errCode);
                } else {
                    CollectionError.displayError(getActivity(), errCode);
                }
                dismiss();
            }

            @Override
            public void onCertFingerprintError(CertificateFingerprintException e) {
                mGetCollectionInfoTask = null;
                dismissProgressDialog();
            }

            @Override
            public void onGetCollectionInfo(CollectionInfoVo data) {
                mGetCollectionInfoTask = null;
                dismissProgressDialog();
                CollectionListVo.Collection collection = data.getData();
                showShareLink(collection);
            }
        });
    }

    /**
     * Uses the fragment manager that hosts this dialog, not the child one, so the link popup stays
     * up after this form dismisses itself.
     */
    private void showShareLink(CollectionListVo.Collection collection) {
        ShowShareLinksFragment sharePopup = ShowShareLinksFragment.newInstance(
                collection.getDisplayTitle(), collection.getShareUrl());
        sharePopup.show(getFragmentManager(), null);
        dismiss();
    }

    /**
     * Returns true when the end date is on or after the start date, comparing year, then month,
     * then day. With equal years, end month 3 against start month 4 gives false; equal dates give
     * true.
     */
    private boolean isValidEndDay(int sY, int sM, int sD,
                                 int eY, int eM ,int eD) {
        if (eY < sY) {
            return false;
        } else if (eY == sY && eM < sM) {
            return false;
        } else if (eY == sY && eM == sM && eD < sD) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Picker for the start date. It accepts a date only if it is not after the current stop date.
     */
    public static class StartDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        private int day;
        private int month;
        private int year;
        /**
         * Guards so only the first onDateSet call for this dialog instance is handled.
         */
        private boolean isDateSeted;

        /**
         * Set by newInstance; lost if the picker is recreated, so onDateSet falls back to the
         * parent fragment.
         */
        private ShareCollectionFragment mFragment;

        public static ShareCollectionFragment.StartDatePickerFragment newInstance(int year, int month, int day, ShareCollectionFragment fragment) {
            ShareCollectionFragment.StartDatePickerFragment fragmentDate = new ShareCollectionFragment.StartDatePickerFragment();
            fragmentDate.year = year;
            fragmentDate.month = month;
            fragmentDate.day = day;
            fragmentDate.isDateSeted = false;
            fragmentDate.mFragment = fragment;
            return fragmentDate;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Month arrives zero-based and is shifted to one-based before comparing with the parsed
         * stop date. A start after the stop shows an error and keeps the old start. If the stop
         * text cannot be parsed, the chosen start is accepted without a check.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (isDateSeted) {
                return;
            }
            isDateSeted = true;
            month = month + 1;
            if (mFragment == null) {
                mFragment = (ShareCollectionFragment) getParentFragment();
            }
            try {
                Calendar date = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",  Locale.US);
                String lEndDate = mFragment.mStopDateTextView.getText().toString();
                date.setTime(sdf.parse(lEndDate));

                int end_year = date.get(Calendar.YEAR);
                int end_month = date.get(Calendar.MONTH) + 1;
                int end_day = date.get(Calendar.DAY_OF_MONTH);

                if (!mFragment.isValidEndDay(year, month, day, end_year, end_month, end_day)) {
                    mFragment.showError(R.string.error_date_invalid_from_to);
                    return;
                }

                mFragment.setStartDate(year, month, day);
            } catch (ParseException e) {
                mFragment.setStartDate(year, month, day);
            }
        }
    }

    /**
     * Picker for the stop date. It must not be earlier than today or than the current start date.
     */
    public static class StopDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        private int day;
        private int month;
        private int year;
        private boolean isDateSeted;

        private ShareCollectionFragment mFragment;

        public static ShareCollectionFragment.StopDatePickerFragment newInstance(int year, int month, int day, ShareCollectionFragment fragment) {
            ShareCollectionFragment.StopDatePickerFragment fragmentDate = new ShareCollectionFragment.StopDatePickerFragment();
            fragmentDate.year = year;
            fragmentDate.month = month;
            fragmentDate.day = day;
            fragmentDate.isDateSeted = false;
            fragmentDate.mFragment = fragment;
            return fragmentDate;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Checks today first, then the start date, showing the matching error and keeping the old
         * stop date on either failure. If the start text cannot be parsed, the chosen stop date is
         * accepted after only the today check.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (isDateSeted) {
                return;
            }
            isDateSeted = true;
            month = month + 1;
            if (mFragment == null) {
                mFragment = (ShareCollectionFragment) getParentFragment();
            }
            // The same Calendar first supplies today and is then reused to parse the start date.
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(System.currentTimeMillis());
            int today_year = date.get(Calendar.YEAR);
            int today_month = date.get(Calendar.MONTH) + 1;
            int today_day = date.get(Calendar.DAY_OF_MONTH);

            if (!mFragment.isValidEndDay(today_year, today_month, today_day, year, month, day)) {
                mFragment.showError(R.string.error_exp_before_today);
                return;
            }
            try {
                SimpleDateFormat sdf = new SimpleDateFormat  ("yyyy-MM-dd", Locale.US);
                String lStartDate = mFragment.mStartDateTextView.getText().toString();
                date.setTime(sdf.parse(lStartDate));

                int start_year = date.get(Calendar.YEAR);
                int start_month = date.get(Calendar.MONTH) + 1;
                int start_day = date.get(Calendar.DAY_OF_MONTH);

                if (!mFragment.isValidEndDay(start_year, start_month, start_day, year, month, day)) {
                    mFragment.showError(R.string.error_date_invalid_from_to);
                    return;
                }

                mFragment.setStopDate(year, month, day);
            } catch (ParseException e) {
                mFragment.setStopDate(year, month, day);
            }
        }
    }

}
