/*
 * Shows one configurable alert dialog for the main activity and reports which dialog closed and
 * which button was pressed. Static helpers pass a request code, title, icon, message, button
 * labels and an optional extra view to MainActivity.showDialog, and the setters hold those values
 * until onCreateDialog builds the dialog from a reused layout. A button click only records the
 * button in mWhich. onDismiss then tells the activity the dialog closed and, if a button was
 * recorded, which one, tagged with the request code. setMainActivity must be called before
 * dismissal, and onDestroyView drops the cached views so the next creation inflates them again.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.AppView;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.ui.phone.activity.MainActivity;
import com.fenvobex.meet.util.TrLog;

/**
 * Acts as its own button listener, so every button goes through onClick and is reported from
 * onDismiss rather than at click time.
 */
public class DialogManagerFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Names each dialog kind; the value given to setRequestCode is passed unchanged to
     * MainActivity in both the dismissal and the button callbacks, so the activity can tell which
     * dialog a result belongs to.
     */
    public enum DialogRequestCode {

        /* Login interaction */
        EMAIL_SIGNUP_SUCCESSFUL,
        EMAIL_SIGNUP_UNSUCCESSFUL,
        LOGIN_UNSUCCESSFUL,
        REMIND_PASSWORD,
        REMIND_PASSWORD_SUCCESSFUL,
        REMIND_PASSWORD_UNSUCCESSFUL,
        INVALID_EMAIL,
        LOGIN_PROMPT,
        FACEBOOK_NO_EMAIL,

        /* Calendar selection */
        SELECT_DATE,

        /* Network related */
        NETWORK_UNAVAILABLE,

        /* Meet subscription */
        UNSUBSCRIBE_MEET,
        SUBSCRIBE_MEET,

        /* Application settings */
        DISABLE_NOTIFICATIONS,

        /* Rate the app warnings */
        RATE_THE_APP,

        /* Share actions */
        SHARE,

        /* Warning dialogs */
        CONTENT_LOSS_WARNING,
        POST_PHOTO,
        ANALYTICS_OPT_OUT_WARNING,
        DOWNLOAD_IMAGES,

        /* External service authorization */
        EXTERNAL_SERVICE_MATCH,

        /* Social sharing */
        SHARE_PROMPT,

        /* Write/view review */
        WRITE_REVIEW,
        LEAVE_REVIEW,
        WRITE_COMMENT,

        /* What's new dialog */
        WHATS_NEW,

        /* Permission rationale requests */
        EXTERNAL_STORAGE_PHOTO_PERMISSION_RATIONALE,
        GOOGLE_ACCOUNT_EMAIL_PERMISSION_RATIONALE
    }

    /* UI containers */
    private View mDialogView;
    private ImageView mDialogIcon;
    private TextView mDialogTitle;
    private TextView mDialogMessage;
    /**
     * Looked up lazily, only the first time an extra view is shown, and stays null for dialogs
     * that never had one.
     */
    private ViewGroup mExtraViewContainer;

    /* Main activity */
    private MainActivity mMainActivity;

    /* Variables used to pass data to dialogs */
    private DialogRequestCode mRequestCode;
    /**
     * Resource ids use 0 to mean unset; for message and title a non-null string wins over the id,
     * while for buttons the id wins over the string.
     */
    private int mMessageResId;
    private int mPositiveResId;
    private int mNegativeResId;
    private int mNeutralResId;
    private int mIconResId;
    private int mTitleResId;
    private String mMessageString;
    private String mPositiveString;
    private String mNegativeString;
    private String mNeutralString;
    private String mTitleString;
    private View mExtraView;
    /**
     * Button constant from the last click, or 0 when none was pressed; AlertDialog's button
     * constants are negative (BUTTON_POSITIVE is -1), so 0 never matches a real button.
     */
    private int mWhich;

    /**
     * actionResId is formatted into the message text. A neutral value of 0 means that button is not
     * added.
     */
    public static void showLoginPrompt(MainActivity mainActivity, int actionResId) {
        mainActivity.showDialog(
                DialogRequestCode.LOGIN_PROMPT,                                                     // Request code
                R.string.dialog_prompt_not_logged_in_title,                                         // Title res id
                0,                                                                                  // Icon res id
                mainActivity.getString(R.string.dialog_prompt_not_logged_in_message,                // String message
                                       mainActivity.getString(actionResId)),
                R.string.dialog_button_log_in,                                                      // Positive text res id
                R.string.dialog_button_cancel,                                                      // Negative text res id
                0,                                                                                  // Neutral text res id
                null);                                                                              // Input view to show
        // Analytics is recorded by each helper after requesting the dialog; onCreateDialog itself
        // tracks no view.
        AnalyticsManager.getInstance(mainActivity.getApplicationContext())
                        .trackView(AppView.LOGIN_PROMPT);
    }

    public static void showContentLossWarning(MainActivity mainActivity) {
        mainActivity.showDialog(
                DialogRequestCode.CONTENT_LOSS_WARNING,                                             // Request code
                R.string.dialog_warning_content_loss_title,                                         // Title res id
                0,                                                                                  // Icon res id
                R.string.dialog_warning_content_loss_message,                                       // Message res id
                R.string.dialog_button_yes,                                                         // Positive res id
                R.string.dialog_button_no,                                                          // Negative res id
                0,                                                                                  // Neutral res id
                null);                                                                              // Input view to show
        AnalyticsManager.getInstance(mainActivity.getApplicationContext())
                        .trackView(AppView.CONTENT_LOSS_WARNING);
    }

    public static void showNetworkConnectionWarning(MainActivity mainActivity, boolean blockingView) {
        mainActivity.showDialog(
                DialogRequestCode.NETWORK_UNAVAILABLE,                                              // Request code
                R.string.dialog_warning_network_unavailable_title,                                  // Title res id
                0,                                                                                  // Icon res id
                R.string.dialog_warning_network_unavailable_message,                                // Message res id
                R.string.dialog_button_open_settings,                                               // Positive res id
                R.string.dialog_button_close,                                                       // Negative res id
                0,                                                                                  // Neutral res id
                null);                                                                              // Input view to show

        // With a blocking view, a reconnecting progress indicator is also shown through the
        // activity alongside the warning.
        if(blockingView) {
            mainActivity.showProgressLoading(R.string.dialog_warning_network_progress_title_reconnecting);
        }

        AnalyticsManager.getInstance(mainActivity.getApplicationContext())
                        .trackView(AppView.NETWORK_CONNECTION_WARNING);
    }

    public static void showShareDialog(MainActivity mainActivity, View.OnClickListener clicker) {
        // Title, the share view built by the activity around the given click listener, and a
        // cancel button only: the message and positive ids are 0, so onCreateDialog hides the
        // message and adds no positive button.
        mainActivity.showDialog(
                DialogRequestCode.SHARE,                                                            // Request code
                R.string.share_dialog_title,                                                        // Title res id
                0,                                                                                  // Icon res id
                0,                                                                                  // Message res id
                0,                                                                                  // Positive text res id
                R.string.dialog_button_cancel,                                                      // Negative text res id
                0,                                                                                  // Neutral text res id
                mainActivity.getShareView(clicker));                                                // Input view to show
        AnalyticsManager.getInstance(mainActivity.getApplicationContext())
                        .trackView(AppView.SHARE_PROVIDER_DIALOG);
    }

    public static void showRatingDialog(MainActivity mainActivity, boolean donotShowAgain) {
        Preferences preferences = Preferences.getInstance(mainActivity.getApplicationContext());
        // Shown when donotShowAgain is false, or when the rate-me flag is not yet stored; e.g. a
        // first call with true shows the dialog and stores the flag, a second call with true shows
        // nothing, and a call with false always shows it.
        if (!donotShowAgain || !preferences.rateMeShown()) {
            mainActivity.showDialog(
                    DialogRequestCode.RATE_THE_APP,
                    R.string.setting_rate_title,
                    0,
                    mainActivity.getString(R.string.setting_rate_message, "1.3.9"),
                    R.string.dialog_button_like_it,
                    R.string.dialog_button_needs_work,
                    R.string.dialog_button_not_sure,
                    null);
        }

        // Only calls with donotShowAgain store the flag, so a plain call never suppresses later
        // prompts.
        if (donotShowAgain) {
            preferences.setRateMeShown();
        }
    }

    public static void showWhatsNew(MainActivity mainActivity) {
        Preferences preferences = Preferences.getInstance(mainActivity.getApplicationContext());
        // The flag is written right after the dialog is requested, so any later call returns here
        // with a warning log instead of showing it again.
        if (preferences.whatsNewShown()) {
            TrLog.w(DialogManagerFragment.class, "Can't show dialog! Already shown for this version.");
            return;
        }

        mainActivity.showDialog(
                DialogRequestCode.WHATS_NEW,
                R.string.whats_new_dialog_title,
                0,
                mainActivity.getString(R.string.whats_new_dialog_message),
                R.string.dialog_button_got_it,
                0,
                0,
                null);
        preferences.setWhatsNewShown();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog;
        AlertDialog.Builder builder;

        boolean positive = false;
        boolean negative = false;
        boolean neutral = false;

        // The layout and its child views are inflated once and kept across recreations until
        // onDestroyView clears them. A kept view is still attached to the previous dialog's
        // content, and Android refuses to add a view that already has a parent, so it is detached
        // before builder.setView reuses it.
        if(mDialogView == null) {
            mDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_layout, null);

            /* Get UI objects */
            mDialogIcon = (ImageView) mDialogView.findViewById(R.id.DialogLayout_Icon);
            mDialogTitle = (TextView) mDialogView.findViewById(R.id.DialogLayout_Title);
            mDialogMessage = (TextView) mDialogView.findViewById(R.id.DialogLayout_Message);
        } else {
            /* Remove the view for reuse */
            ((ViewGroup) mDialogView.getParent()).removeView(mDialogView);
        }

        builder = new AlertDialog.Builder(getActivity());

        /* Configure message content */
        if(mIconResId != 0) {
            mDialogIcon.setImageResource(mIconResId);
            mDialogIcon.setVisibility(View.VISIBLE);
        } else {
            mDialogIcon.setVisibility(View.GONE);
        }

        // Visibility is reset first because the reused view may still be GONE from an earlier
        // dialog. A string message is cleared once used, so a later showing falls back to
        // mMessageResId unless a new string is set; with neither, the message line is hidden.
        mDialogMessage.setVisibility(View.VISIBLE);
        if(mMessageString != null) {
            mDialogMessage.setText(mMessageString);
            mMessageString = null;
        } else if(mMessageResId != 0) {
            mDialogMessage.setText(mMessageResId);
        } else {
            mDialogMessage.setVisibility(View.GONE);
        }

        // Same precedence as the message: string first, cleared after use, then resource id,
        // otherwise the title is hidden.
        if(mTitleString != null) {
            mDialogTitle.setText(mTitleString);
            mTitleString = null;
        } else if(mTitleResId != 0) {
            mDialogTitle.setText(mTitleResId);
        } else {
            mDialogTitle.setVisibility(View.GONE);
        }

        /* Configure custom UI elements */
        if(mExtraView != null) {
            // Once found, the container is kept; onDestroyView removes the extra view from it
            // again so the same view can later be added to a fresh container.
            if(mExtraViewContainer == null) {
                mExtraViewContainer = (ViewGroup) mDialogView.findViewById(R.id.DialogLayout_ExtraContainer);
            }
            mExtraViewContainer.setVisibility(View.VISIBLE);
            mExtraViewContainer.addView(mExtraView);
        } else if(mExtraViewContainer != null) {
            mExtraViewContainer.setVisibility(View.GONE);
        }

        /* Configure buttons */
        builder.setView(mDialogView);

        /* Positive button */
        if(mPositiveResId != 0 || mPositiveString != null) {
            // Both values are cleared after use so they don't carry into the next dialog, and the
            // flag records that the button exists for the styling step after show. With both
            // unset, as for the share dialog's positive button, no button of that type is added.
            if(mPositiveResId != 0) {
                builder.setPositiveButton(mPositiveResId, this);
            } else if(mPositiveString != null) {
                builder.setPositiveButton(mPositiveString, this);
            }

            mPositiveResId = 0;
            mPositiveString = null;
            positive = true;
        }

        /* Negative button */
        if(mNegativeResId != 0 || mNegativeString != null) {
            if(mNegativeResId != 0) {
                builder.setNegativeButton(mNegativeResId, this);
            } else if(mNegativeString != null) {
                builder.setNegativeButton(mNegativeString, this);
            }

            mNegativeResId = 0;
            mNegativeString = null;
            negative = true;
        }

        /* Neutral button */
        if(mNeutralResId != 0 || mNeutralString != null) {
            if(mNeutralResId != 0) {
                builder.setNeutralButton(mNeutralResId, this);
            } else if(mNeutralString != null) {
                builder.setNeutralButton(mNeutralString, this);
            }

            mNeutralResId = 0;
            mNeutralString = null;
            neutral = true;
        }

        // show() runs before styling because getButton only returns buttons once the dialog has
        // been shown and its buttons created; the flags keep getButton from being asked for a
        // button that was never set.
        dialog = builder.show();
        if(positive) {
            dialog.getButton(Dialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.bg_button_dialog);
        }

        if(negative) {
            dialog.getButton(Dialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.bg_button_dialog);
        }

        if(neutral) {
            dialog.getButton(Dialog.BUTTON_NEUTRAL).setBackgroundResource(R.drawable.bg_button_dialog);
        }

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the constant is stored; the report happens in onDismiss, which follows because an
        // AlertDialog button click dismisses the dialog.
        mWhich = which;
    }

    /* Variables setters */
    public void setMessageResId(int messageResId) {
        // Setters only store values; they take effect the next time onCreateDialog runs.
        mMessageResId = messageResId;
    }

    public void setPositiveResId(int positiveResId) {
        mPositiveResId = positiveResId;
    }

    public void setNegativeResId(int negativeResId) {
        mNegativeResId = negativeResId;
    }

    public void setNeutralResId(int neutralResId) {
        mNeutralResId = neutralResId;
    }

    public void setRequestCode(DialogRequestCode requestCode) {
        mRequestCode = requestCode;
    }

    public void setExtraView(View view) {
        mExtraView = view;
    }

    public void setIconResId(int iconResId) {
        mIconResId = iconResId;
    }

    public void setTitleResId(int titleResId) {
        mTitleResId = titleResId;
    }

    public void setMessageString(String message) {
        mMessageString = message;
    }

    public void setPositiveString(String positiveString) {
        mPositiveString = positiveString;
    }

    public void setNegativeString(String negativeString) {
        mNegativeString = negativeString;
    }

    public void setNeutralString(String neutralString) {
        mNeutralString = neutralString;
    }

    public void setTitleString(String titleString) {
        mTitleString = titleString;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        /* Inform activity that the dialog has been dismissed */
        mMainActivity.onInternalDialogDismissed(mRequestCode);

        // The activity always hears of the dismissal first, then of the button if one was pressed;
        // mWhich is reset so a later dismissal by back press does not repeat an old click.
        if(mWhich != 0) {
            mMainActivity.onInternalDialogButtonClicked(mRequestCode, mWhich);
            mWhich = 0;
        }
    }

    @Override
    public void onDestroyView() {
        // The extra view is detached before the references are dropped, so the same view instance
        // can be passed in again later without already having a parent. Clearing mDialogView makes
        // the next onCreateDialog inflate a fresh layout.
        if(mExtraViewContainer != null && mExtraView != null) {
            mExtraViewContainer.removeView(mExtraView);
        }

        mDialogView = null;
        mDialogIcon = null;
        mDialogTitle = null;
        mDialogMessage = null;
        mExtraViewContainer = null;
        mExtraView = null;
        mRequestCode = null;
        mMessageString = null;

        super.onDestroyView();
    }

    /**
     * Must be called before the dialog is dismissed, since onDismiss uses mMainActivity without a
     * null check.
     */
    public void setMainActivity(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    @Override
    public void dismiss() {
        /* Dismiss only if the dialog is active */
        if(getDialog() != null) {
            // Skipped when no dialog exists, e.g. before onCreateDialog has run.
            super.dismiss();
        }
    }
}
