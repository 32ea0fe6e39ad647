/*
 * Runs an email sign-up form: every keystroke in the three inputs revalidates the whole form,
 * which enables or disables the sign-up button and shows or hides the first failing field's error.
 * Tapping the button sends the name, email and password as an asynchronous request. The response
 * listener picks a success or a failure runnable and runs it through runOnUiThread; that runnable
 * hides the loading state and opens a result dialog, whose button handling then closes the
 * fragment or clears the email. Tapping or focusing an input schedules a delayed scroll that
 * brings the credentials block near the top. The handler, runnables and padding are set up in
 * onCreate, and the pending scroll is cancelled in onDestroyView.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.analytics.EventCategory;
import com.fenvobex.meet.analytics.EventLabel;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.ResponseListener;
import com.fenvobex.meet.network.request.AbstractNetworkRequest;
import com.fenvobex.meet.network.request.SignUpRequest;
import com.fenvobex.meet.network.response.SignUpResponse;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.ViewUtils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The sign up page. A sign up via email requires a name, a valid email address and a user-defined password, then a
 * success- or failure-dialog will be posted, depending on the server's response.
 */
public class SignUpFragment extends AbstractFragment implements TextWatcher, View.OnFocusChangeListener {

  /**
   * Delays the scroll so it runs after the tap or focus change has been handled.
   */
  private Handler mScrollHandler;
  private Runnable mScrollRunnable;
  /**
   * Built in initializeRunnables during onCreate and posted later, by the response listener, for
   * each sign-up outcome.
   */
  private Runnable mEmailSignUpSuccessful;
  private Runnable mEmailSignUpFailed;

  private ScrollView mScrollView;
  private ViewGroup mCredentialsContainer;

  private TextView mErrorMessage;
  private EditText mNameInput;
  private EditText mEmailInput;
  private EditText mPasswordInput;

  private Button mSignUp;

  private boolean mIsSignUpButtonEnabled;

  /**
   * Message of the first field that failed the last ALL check; 0 means no message, and then the
   * error label stays hidden.
   */
  private int mErrorMessageId;
  /**
   * Space left above the credentials block when scrolling to it; read once in onCreate.
   */
  private int mAutoScrollPadding;

  /**
   * Email passed in the arguments under the key "email" and copied into the email input; it stays
   * null when there are no arguments.
   */
  private String mAttemptedLoginEmail;

  private ResponseListener<SignUpResponse> mSignUpResponseListener = new ResponseListener<SignUpResponse>() {

    @Override
    public void onReturn(final SignUpResponse signUpResponse, final AbstractNetworkRequest<SignUpResponse> request) {
      // Any status other than RESPONSE_STATUS_OK leads to the failure dialog; only a success is
      // logged, with a value of 1.
      if (signUpResponse.getStatus().equals(Constants.RESPONSE_STATUS_OK)) {
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.SIGNUP,
            EventAction.SIGNED_UP_WITH_EMAIL, null, 1L);
        // Both outcomes show dialogs and change views, so they are run through runOnUiThread.
        runOnUiThread(mEmailSignUpSuccessful);
      } else {
        runOnUiThread(mEmailSignUpFailed);
      }
    }
  };

  // ------------------------------------------------------------------------------------------------------------------
  // Setup
  // ------------------------------------------------------------------------------------------------------------------

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    initializeRunnables();

    Bundle bundle = getArguments();
    if (bundle != null) {
      // Lets a caller pre-fill the email field, for example with the address from a failed login.
      mAttemptedLoginEmail = bundle.getString("email");
    }

    mScrollHandler = new Handler();
    // getDimension returns pixels as a float and the cast truncates it, so 16.5 becomes 16.
    mAutoScrollPadding = (int) getResources().getDimension(R.dimen.trm_padding_programmatical_scroll);

    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    mFragmentContentView = (ViewGroup) inflater.inflate(R.layout.sign_up_fragment, container, false);

    // Order matters: the views must be found before the loading indicator is set up and hidden,
    // and before the button state is computed from the inputs' current text, including a
    // pre-filled email.
    setupFragmentViews();
    setupLoadingIndicator();

    showContentLoading(false);

    handleSignUpButtonState();

    return mFragmentContentView;
  }

  @Override
  public void setupFragmentViews() {
    mScrollView = (ScrollView) mFragmentContentView.findViewById(R.id.SignUpFragment_ScrollView);

    mCredentialsContainer =
        (ViewGroup) mFragmentContentView.findViewById(R.id.SignUpFragment_Container_Credentials);
    mErrorMessage = (TextView) mFragmentContentView.findViewById(R.id.SignUpFragment_ErrorMessage);

    mNameInput = (EditText) mFragmentContentView.findViewById(R.id.SignUpFragment_Input_Name);
    mEmailInput = (EditText) mFragmentContentView.findViewById(R.id.SignUpFragment_Input_Email);
    mPasswordInput = (EditText) mFragmentContentView.findViewById(R.id.SignUpFragment_Input_Password);

    mNameInput.addTextChangedListener(this);
    mNameInput.setOnClickListener(this);
    mNameInput.setOnFocusChangeListener(this);

    // Set before the text watcher is added, so this pre-fill does not trigger onTextChanged; it is
    // validated once by handleSignUpButtonState in onCreateView.
    mEmailInput.setText(mAttemptedLoginEmail);
    mEmailInput.addTextChangedListener(this);
    mEmailInput.setOnClickListener(this);
    mEmailInput.setOnFocusChangeListener(this);

    mPasswordInput.addTextChangedListener(this);
    mPasswordInput.setOnClickListener(this);
    mPasswordInput.setOnFocusChangeListener(this);

    mSignUp = (Button) mFragmentContentView.findViewById(R.id.SignUpFragment_Button_SignUp);
    mSignUp.setOnClickListener(this);

  }

  /**
   * Set the sign up button to its corresponding state.
   */
  private void handleSignUpButtonState() {
    // With setOnError true this also updates the error label, so each call refreshes both the
    // button and the message.
    mIsSignUpButtonEnabled = isInputValid(InputValidationItem.ALL, true);
    mSignUp.setEnabled(mIsSignUpButtonEnabled);
  }

  // ------------------------------------------------------------------------------------------------------------------
  // Mechanics
  // ------------------------------------------------------------------------------------------------------------------

  @Override
  public void onClick(final View view) {
    int id = view.getId();
    switch (id) {
      case R.id.SignUpFragment_Input_Name:
      case R.id.SignUpFragment_Input_Email:
      case R.id.SignUpFragment_Input_Password:
        // Skips the scroll when the view already sits at the target; for example, with the
        // container top at 400 and a padding of 16, a scrollY of 384 posts nothing.
        if (mScrollView.getScrollY() != mCredentialsContainer.getTop() - mAutoScrollPadding) {
          mScrollHandler.postDelayed(mScrollRunnable, Constants.DELAY_PROGRAMMATICAL_SCROLL);
        }
        break;
      case R.id.SignUpFragment_Button_SignUp:
        if (isNetworkConnected(true)) {
          // Check if all user input is valid
          if (isInputValid(InputValidationItem.ALL, true)) {
            // The keyboard is hidden before the request starts and the loading state appears.
            hideKeyboard();
            registerUser(mNameInput.getText().toString(), mEmailInput.getText().toString(), mPasswordInput.getText()
                .toString());

            AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.SIGNUP,
                EventAction.PRESSED, EventLabel.SIGN_UP.toString(), null);
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onFocusChange(final View view, final boolean hasFocus) {
    int id = view.getId();
    if (id == R.id.SignUpFragment_Input_Name || id == R.id.SignUpFragment_Input_Email
        || id == R.id.SignUpFragment_Input_Password) {
      if (hasFocus) {
        // Gaining focus scrolls just as a tap does.
        mScrollHandler.postDelayed(mScrollRunnable, Constants.DELAY_PROGRAMMATICAL_SCROLL);
      } else {
        InputValidationItem item = null;
        switch (id) {
          case R.id.SignUpFragment_Input_Name:
            item = InputValidationItem.NAME;
            break;
          case R.id.SignUpFragment_Input_Email:
            item = InputValidationItem.EMAIL;
            break;
          case R.id.SignUpFragment_Input_Password:
            item = InputValidationItem.PASSWORD;
            break;
          default:
            break;
        }
        // Losing focus only logs which field was left, as its lowercase name such as "email"; no
        // validation runs here.
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.SIGNUP,
            EventAction.DATA_ENTERED, item.toString(), null);
      }
    }
  }

  private void showErrorMessage(final boolean show) {
    // INVISIBLE rather than GONE keeps the label's space, so the form does not shift when an error
    // appears.
    if (show && mErrorMessageId != 0) {
      mErrorMessage.setText(mErrorMessageId);
      mErrorMessage.setVisibility(View.VISIBLE);
    } else {
      mErrorMessage.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Check whether user input is valid.
   * 
   * @param item Input item to be validated. Can be 'NAME', 'EMAIL', 'PASSWORD' or 'ALL'
   * @param setOnError True if a corresponding error message should be shown, if user input is invalid.
   * @return True if all user input required for filling the corresponding form item is valid.
   */
  private boolean isInputValid(final InputValidationItem item, final boolean setOnError) {
    // Only the ALL case updates mErrorMessageId. Single-field checks reuse whatever message was
    // stored last.
    boolean isValid = true;
    switch (item) {
      case NAME:
        isValid = mNameInput.getText().toString().trim().length() > 0;
        break;
      case EMAIL:
        String emailInput = mEmailInput.getText().toString().trim();
        // The trimmed input must match Android's EMAIL_ADDRESS pattern in full, because
        // Pattern.matches tests the whole string.
        isValid = Pattern.matches(Patterns.EMAIL_ADDRESS.pattern(), emailInput);
        break;
      case PASSWORD:
        String passwordInput = mPasswordInput.getText().toString().trim();
        // Spaces at either end are trimmed before counting, so they do not count toward the
        // minimum length.
        isValid = passwordInput.length() >= Constants.VALIDATION_PASSWORD_MIN_CHARACTERS;
        break;
      case ALL:
        // Fields are checked in declaration order and the loop stops at the first failure; with an
        // empty name and a bad email it stops at NAME and stores error_form_incomplete. The inner
        // calls pass false and hide the label, and the final line shows it again if needed.
        for (InputValidationItem inputValidationItem : InputValidationItem.values()) {
          if (inputValidationItem != InputValidationItem.ALL && !isInputValid(inputValidationItem, false)) {
            mErrorMessageId = inputValidationItem.getMessageId();
            isValid = false;
            break;
          }
        }
        break;
    }
    // The label appears only when the input is invalid and the caller asked for errors.
    showErrorMessage(!isValid && setOnError);
    return isValid;
  }

  /**
   * Register the user by their email address.
   * 
   * @param name The user's name.
   * @param email The user's email address.
   * @param password The user's application password.
   */
  private void registerUser(final String name, final String email, final String password) {
    // Loading stays visible until one of the result runnables hides it.
    showContentLoading(true);
    SignUpRequest request = new SignUpRequest(getApplicationContext());

    request.addParameter(Constants.REQUEST_PARAMETER_NAME, name);
    request.addParameter(Constants.REQUEST_PARAMETER_EMAIL, email);
    request.addParameter(Constants.REQUEST_PARAMETER_PASSWORD, password);

    // The listener shared by the fragment receives the response and chooses the dialog.
    RequestHandler.executeRequestAsync(request, mSignUpResponseListener);
  }

  @Override
  public void afterTextChanged(final Editable editable) {
    return;
  }

  @Override
  public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    return;
  }

  @Override
  public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    // Every edit in any of the three inputs revalidates the whole form.
    handleSignUpButtonState();
  }

  @Override
  public void onInternalDialogButtonClicked(final DialogManagerFragment.DialogRequestCode requestCode,
      final int dialogResult) {
    super.onInternalDialogButtonClicked(requestCode, dialogResult);

    switch (requestCode) {
      case EMAIL_SIGNUP_SUCCESSFUL:
        // Only the positive button closes the fragment; any other result leaves the form open.
        if (dialogResult == DialogInterface.BUTTON_POSITIVE) {
          closeFragment();
        }
        break;
      case EMAIL_SIGNUP_UNSUCCESSFUL:
        // Clearing the email triggers onTextChanged, and the empty email fails validation, so the
        // button is disabled again.
        mEmailInput.setText("");
        break;
    }
  }

  /**
   * Initialize all {@link Runnable}s that are called via {@link Handler} callbacks.
   */
  private void initializeRunnables() {
    mEmailSignUpSuccessful = new Runnable() {

      @Override
      public void run() {
        showContentLoading(false);
        showDialog(DialogManagerFragment.DialogRequestCode.EMAIL_SIGNUP_SUCCESSFUL, R.string.sign_up_successful_title,
            0, R.string.sign_up_successful_message, R.string.dialog_button_ok,
            0, 0, null);
      }
    };

    mEmailSignUpFailed = new Runnable() {

      @Override
      public void run() {
        showContentLoading(false);
        showDialog(DialogManagerFragment.DialogRequestCode.EMAIL_SIGNUP_UNSUCCESSFUL,
            R.string.sign_up_unsuccessful_title, 0, R.string.sign_up_unsuccessful_message,
            R.string.dialog_button_ok, 0, 0, null);
      }
    };

    mScrollRunnable = new Runnable() {

      @Override
      public void run() {
        // Brings the credentials block to the top of the scroll view, leaving mAutoScrollPadding
        // above it.
        ViewUtils.scrollToView(mCredentialsContainer, mScrollView, ViewUtils.ViewPosition.TOP, mAutoScrollPadding);
      }
    };
  }

  @Override
  public void onDestroyView() {
    // A pending scroll would run on the nulled views
    mScrollHandler.removeCallbacks(mScrollRunnable);
    // Manually nullify references to views
    mScrollView = null;
    mCredentialsContainer = null;
    mErrorMessage = null;
    mNameInput = null;
    mEmailInput = null;
    mPasswordInput = null;
    mSignUp = null;

    // The superclass teardown runs after this fragment's own view references are cleared.
    super.onDestroyView();
  }

  // ------------------------------------------------------------------------------------------------------------------
  // DataTypes
  // ------------------------------------------------------------------------------------------------------------------

  /**
   * Enumeration of the user form items to be validated.
   */
  public enum InputValidationItem {
    // @formatter:off
    NAME(R.string.error_form_incomplete),
    EMAIL(R.string.error_email_format),
    PASSWORD(R.string.error_password_length),
    /**
     * ALL has no message of its own; its check stores the failing field's message, and 0 keeps the
     * error label hidden.
     */
    ALL(0);
    // @formatter:on

    private int mMessageId;

    private InputValidationItem(int messageId) {
      mMessageId = messageId;
    }

    public int getMessageId() {
      return mMessageId;
    }

    @Override
    public String toString() {
      // A fixed English locale keeps the lowercase analytics label the same on every device
      // locale.
      return name().toLowerCase(Locale.ENGLISH);
    }
  }
}
