/*
 * Builds and hosts four kinds of retained dialog fragment: yes/no alerts, item lists, single-line
 * text input and progress dialogs. Static factories store every setting in the fragment's argument
 * bundle, and onCreateDialog later picks the kind from which keys are present and builds the
 * matching dialog from that bundle alone. Button clicks, item taps and cancels are all reported to
 * the hosting activity through Listener, keyed by the request id given to the factory. The tag
 * derived from that id lets showIfNotShowing and dismissIfShowing find an existing instance, and
 * the input field's text and selection are carried across recreation through the saved instance
 * state.
 */
package com.zalvono.dsvideo.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zalvono.dsvideo.R;

/**
 * In the case that an alert dialog with options (ex. "yes" or "no" or "ok" or
 * "cancel") is accessed frequently, this class can be used to reduce code and
 * make the action easily.
 * <p>
 *   Create a dialog via helper methods like {@link #createPositiveNegativeDialog}, then call
 *   {@link #showIfNotShowing(android.app.FragmentManager)} at the point desired.
 * <p>
 *   The calling activity should implement {@link SimpleAlertDialog.Listener}
 *
 */
public class SimpleAlertDialog extends DialogFragment {

    /**
     * Argument keys. Which of them a factory stores decides the dialog kind in onCreateDialog, so
     * KEY_ITEMS, KEY_INPUT_HINT and KEY_IS_PROGRESS act as type markers as well as values.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_ICON = "icon";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_POSITIVE = "positive";
    public static final String KEY_NEGATIVE = "negative";
    public static final String KEY_ITEMS = "items";
    public static final String KEY_CANCELABLE = "cancelable";
    private static final String KEY_IS_PROGRESS = "is_progress";

    // extra for the text entered in a dialog created by {@link #createInputDialog}
    public static final String EXTRA_INPUT_TEXT = "extra_input";

    /**
     * Results reuse the platform button constants (-1 for positive, -2 for negative), and cancel
     * is -3. All are negative, so they cannot clash with the item indices of 0 and up that an
     * items dialog reports.
     */
    public static final int RESULT_POSITIVE = Dialog.BUTTON_POSITIVE;
    public static final int RESULT_NEGATIVE = Dialog.BUTTON_NEGATIVE;
    public static final int RESULT_CANCEL = -3;

    /**
     * The activity that is to be used as the listener must implement this
     * interface. The method {@link #onDialogResult(int, int, Bundle)} is called when
     * any button was clicked including canceled.
     */
    public interface Listener {
        /**
         * The bundle is null except for the input dialog's positive button, where it carries
         * EXTRA_INPUT_TEXT. The result is RESULT_POSITIVE, RESULT_NEGATIVE, RESULT_CANCEL or, for
         * an items dialog, the tapped item's index.
         */
        void onDialogResult(int requestId, int result, Bundle arguments);
    }

    /**
     * Stores every option in the argument bundle so the dialog can be rebuilt from it alone. A
     * null positive or negative label leaves that button out, and cancelable governs both the back
     * key and outside-touch cancel.
     */
    public static SimpleAlertDialog createPositiveNegativeDialog(int id, int icon, String title,
                                                                 String message, String positive,
                                                                 String negative, boolean cancelable) {
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_ID, id);
        arguments.putInt(KEY_ICON, icon);
        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_MESSAGE, message);
        arguments.putString(KEY_POSITIVE, positive);
        arguments.putString(KEY_NEGATIVE, negative);
        arguments.putBoolean(KEY_CANCELABLE, cancelable);

        SimpleAlertDialog dialog = new SimpleAlertDialog();
        dialog.setArguments(arguments);

        dialog.setRetainInstance(true);
        // DialogFragment applies this fragment-level flag to its dialog; the bundle copy is read
        // again by the builders for outside-touch handling.
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * items is an array resource id handed to AlertDialog.Builder.setItems. The dialog has no
     * buttons, so a tap reports the item index, and a back key or outside touch (when cancelable)
     * reports RESULT_CANCEL through onCancel.
     */
    public static SimpleAlertDialog createItemsDialog(int id, int items, boolean cancelable) {
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_ID, id);
        arguments.putInt(KEY_ITEMS, items);
        arguments.putBoolean(KEY_CANCELABLE, cancelable);

        SimpleAlertDialog dialog = new SimpleAlertDialog();
        dialog.setArguments(arguments);

        dialog.setRetainInstance(true);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static final String KEY_INPUT_HINT = "hint";
    public static final String KEY_MAX_LEN = "max_len";
    public static final String KEY_INPUT_TEXT = "input";

    /**
     * Builds on a cancelable positive/negative dialog with a null message and adds the input keys.
     * The stored hint is what makes onCreateDialog choose the input layout. inputText is stored
     * only when non-null, and the builder reads it back with a null default.
     */
    public static SimpleAlertDialog createInputDialog(int id, String title, String inputText,
                                                      String hint, int maxLen, String positive,
                                                      String negative) {

        SimpleAlertDialog d = createPositiveNegativeDialog(id, 0, title, null, positive, negative,
                true);

        Bundle args = d.getArguments();

        if (inputText != null) {
            args.putString(KEY_INPUT_TEXT, inputText);
        }
        args.putString(KEY_INPUT_HINT, hint);
        args.putInt(KEY_MAX_LEN, maxLen);
        args.putBoolean(KEY_CANCELABLE, true);
        d.setRetainInstance(true);
        return d;
    }

    /**
     * Convenience overload that makes the progress dialog cancelable.
     */
    public static SimpleAlertDialog createProgressDialog(int id, String message) {
        return createProgressDialog(id, message, true);
    }

    public static SimpleAlertDialog createProgressDialog(int id, String message, boolean cancelable) {
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_ID, id);
        arguments.putBoolean(KEY_IS_PROGRESS, true);
        arguments.putString(KEY_MESSAGE, message);
        arguments.putBoolean(KEY_CANCELABLE, cancelable);

        SimpleAlertDialog dialog = new SimpleAlertDialog();
        dialog.setArguments(arguments);

        dialog.setRetainInstance(true);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    // must have default constructor to be restored by system
    public SimpleAlertDialog() {
        setRetainInstance(true);
    }

    /**
     * Dispatch order matters: the bundle is checked for the items key first, then the input hint,
     * then the progress flag, and anything else becomes a positive/negative dialog. Only
     * createItemsDialog stores KEY_ITEMS, so the -1 default sends every other kind past the first
     * test.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments.getInt(KEY_ITEMS, -1) >= 0) {
            return onCreateItemsDialog(arguments);
        } else if (arguments.getString(KEY_INPUT_HINT, null) != null) {
            return onCreateInputDialog(savedInstanceState, arguments);
        } else if (arguments.getBoolean(KEY_IS_PROGRESS, false)) {
            return onCreateProgressDialog(arguments);
        } else {
            return onCreatePositiveNegativeDialog(arguments);
        }
    }

    @NonNull
    private Dialog onCreateItemsDialog(Bundle arguments) {
        final int requestId = arguments.getInt(KEY_ID);
        int items = arguments.getInt(KEY_ITEMS);

        // Looked up once here and captured by the click callback. It is null when the activity
        // does not implement Listener, in which case taps are dropped.
        final Listener listener = getListener(getActivity());

        return new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onDialogResult(requestId, which, null);
                        }
                    }
                })
                .create();
    }

    @NonNull
    private Dialog onCreatePositiveNegativeDialog(Bundle arguments) {
        boolean cancelable = arguments.getBoolean(KEY_CANCELABLE);

        AlertDialog dialog = getPositiveNegativeDialogBuilder(getActivity(), arguments).create();
        // Outside-touch cancel follows the same flag as the back key, which the builder has
        // already set.
        dialog.setCanceledOnTouchOutside(cancelable);

        return dialog;
    }

    @NonNull
    private Dialog onCreateProgressDialog(Bundle arguments) {
        boolean cancelable = arguments.getBoolean(KEY_CANCELABLE);

        // Uses the platform ProgressDialog themed with the AppCompat dialog style. Only the
        // message and cancel behaviour are configured, so the rest of its look is ProgressDialog's
        // default.
        ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.Theme_AppCompat_Dialog);
        dialog.setMessage(arguments.getString(KEY_MESSAGE));
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);   //back key

        return dialog;
    }

    /**
     * input is created only for the input dialog, so other kinds save nothing extra. The saved
     * text and selection are what onCreateInputDialog restores when savedInstanceState is
     * non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (input != null) {
            outState.putString(STATE_INPUT_TEXT, input.getText().toString());
            outState.putInt(STATE_SEL_START, input.getSelectionStart());
            outState.putInt(STATE_SEL_END, input.getSelectionEnd());
        }
    }

    /**
     * Static and driven purely by the bundle, so plain and input dialogs share it, and the input
     * dialog then replaces the positive button with its own. A null message, positive or negative
     * label simply omits that part; for example, createInputDialog passes a null message, so only
     * the title, the field and the buttons appear.
     */
    private static AlertDialog.Builder getPositiveNegativeDialogBuilder(Activity activity, Bundle arguments) {
        final int requestId = arguments.getInt(KEY_ID);
        int icon = arguments.getInt(KEY_ICON);
        String title = arguments.getString(KEY_TITLE);
        String message = arguments.getString(KEY_MESSAGE);
        String positive = arguments.getString(KEY_POSITIVE);
        String negative = arguments.getString(KEY_NEGATIVE);
        boolean cancelable = arguments.getBoolean(KEY_CANCELABLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(icon).setTitle(title);
        if (message != null) {
            builder.setMessage(message);
        }

        // check activity is instance Listener
        final Listener listener = getListener(activity);

        if (positive != null) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onDialogResult(requestId, RESULT_POSITIVE, null);
                    }
                }
            });
        }

        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onDialogResult(requestId, RESULT_NEGATIVE, null);
                    }
                }
            });
        }

        // Sets back-key cancel. A cancel reaches the listener through onCancel rather than through
        // these button callbacks.
        builder.setCancelable(cancelable);
        return builder;
    }

    /**
     * Saved-state keys for the input field. input stays null for every dialog kind except input,
     * which is how onSaveInstanceState knows whether to write them.
     */
    private static final String STATE_INPUT_TEXT = "state_input";
    private static final String STATE_SEL_START = "sel_start";
    private static final String STATE_SEL_END = "sel_end";
    private EditText input;

    @NonNull
    private Dialog onCreateInputDialog(Bundle savedInstanceState, Bundle arguments) {
        AlertDialog.Builder builder = getPositiveNegativeDialogBuilder(getActivity(), arguments);
        final int requestId = arguments.getInt(KEY_ID);
        final String hint = arguments.getString(KEY_INPUT_HINT);
        // Uses a null default because createInputDialog omits the key when no initial text was
        // given.
        final String inputText = arguments.getString(KEY_INPUT_TEXT, null);
        String positive = arguments.getString(KEY_POSITIVE);
        final int maxLen = arguments.getInt(KEY_MAX_LEN);

        final Listener listener = getListener(getActivity());

        // setup the input text field
        input = new EditText(getActivity());
        {
            // single line and specify the max length
            input.setSingleLine();
            input.setHint(hint);
            // LengthFilter rejects characters beyond maxLen, whether typed or pasted; a maxLen of
            // 0 lets nothing be entered.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
            if (!TextUtils.isEmpty(inputText)) {
                input.setText(inputText);
            }

            // On first creation the preset text is fully selected so that typing replaces it; for
            // example, "clip" gets selection 0..4. After recreation, the user's own text and caret
            // take precedence over the preset.
            if (savedInstanceState == null) {
                // select the content if user has not typed anything
                if (!TextUtils.isEmpty(inputText)) {
                    input.setSelection(0, inputText.length());
                }
            } else {
                // restore the text and selection from the saved state
                input.setText(savedInstanceState.getString(STATE_INPUT_TEXT));
                // The text is restored before the selection so that the saved indices fall inside
                // it.
                input.setSelection(savedInstanceState.getInt(STATE_SEL_START),
                        savedInstanceState.getInt(STATE_SEL_END));
            }

            input.setId(View.generateViewId());
        }

        // OK button
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This callback replaces any positive button set by
                // getPositiveNegativeDialogBuilder. The text is trimmed and, if nothing remains,
                // the hint is returned instead: "  " yields the hint, while " a " yields "a".
                if (listener != null) {
                    Bundle extra = new Bundle();

                    String str = input.getText().toString().trim();
                    extra.putString(EXTRA_INPUT_TEXT, TextUtils.isEmpty(str) ? hint : str);
                    listener.onDialogResult(requestId, RESULT_POSITIVE, extra);
                }
            }
        });

        // add the edit view
        AlertDialog dialog = builder.create();
        // Horizontal padding comes from a dimension resource; top and bottom padding stay 0.
        final int padding = getActivity().getResources()
                .getDimensionPixelSize(R.dimen.input_dialog_left_right_padding);
        dialog.setView(input, padding, 0, padding, 0);

        // display the keyboard only when the dialog is shown for the first time
        if (savedInstanceState == null) {
            showKeyboard(dialog.getWindow());
        } else {
            keepKeyboardState(dialog.getWindow());
        }

        return dialog;
    }

    /**
     * When the dialog opens, show the soft keyboard.
     *
     * @param window Window whose soft input state is set.
     */
    private static void showKeyboard(Window window) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * When the dialog opens, keep the keyboard state as the user left it.
     *
     * @param window Window whose soft input state is set.
     */
    private static void keepKeyboardState(Window window) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
    }

    /**
     * Get the {@link SimpleAlertDialog.Listener} object
     *
     * @param activity the object for getting listener
     * @return the listener or null
     */
    public static Listener getListener(Activity activity) {
        // Also returns null for a null activity, since instanceof is false for null.
        return activity instanceof SimpleAlertDialog.Listener
                ? (SimpleAlertDialog.Listener) activity : null;
    }

    /**
     * Runs for back-key and outside-touch cancels of every dialog kind and reports RESULT_CANCEL
     * with no extra; button clicks only dismiss, so they do not pass through here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        final int requestId = getArguments().getInt(KEY_ID);
        final Listener listener = getListener(getActivity());

        if (listener != null) {
            listener.onDialogResult(requestId, RESULT_CANCEL, null);
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, the dialog is destroyed with the view on a configuration
        // change. Clearing its dismiss message stops that teardown from dismissing the fragment,
        // so the dialog is rebuilt afterwards.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * The tag is derived only from the request id, so id 7 gives "simple_dialog_7". Any fragment
     * already added with that id, even another instance, blocks a second show.
     */
    public void showIfNotShowing(FragmentManager fm) {
        final int requestId = getArguments().getInt(KEY_ID);
        final String tag = createTag(requestId);
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            show(fm, tag);
        }
    }

    /**
     * Removes whatever fragment holds this id's tag, which may be a different instance from this
     * one. commit is asynchronous, so findFragmentByTag can still see the fragment until the
     * transaction runs.
     */
    public void dismissIfShowing(FragmentManager fm) {
        final int requestId = getArguments().getInt(KEY_ID);
        final String tag = createTag(requestId);
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
    }

    private static String createTag(int requestId) {
        return "simple_dialog_" + requestId;
    }
}
