/*
 * Shows a login form when no user is signed in and a profile with referral balance when one is. It
 * handles email login, Facebook and Google sign-in, password reminders, sign-up hand-off and
 * logout. Network requests run asynchronously, and their listeners post prebuilt Runnables to the
 * UI thread to update the screen. A successful login reaches the screen through a
 * UserStatusChanged event on the EventBus. The fragment registers for that event in onCreateView
 * and unregisters in onDestroyView. prepareProfileScreenLayout picks which of the two view groups
 * is visible, and every view field is set in setupFragmentViews before it is first called.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.AppView;
import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.analytics.EventCategory;
import com.fenvobex.meet.analytics.EventLabel;
import com.fenvobex.meet.event.UserStatusChanged;
import com.fenvobex.meet.network.LoginResponseListener;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.ResponseListener;
import com.fenvobex.meet.network.request.AbstractNetworkRequest;
import com.fenvobex.meet.network.request.LogInRequest;
import com.fenvobex.meet.network.request.RefreshUserRequest;
import com.fenvobex.meet.network.request.RemindPasswordRequest;
import com.fenvobex.meet.network.response.LogInResponse;
import com.fenvobex.meet.network.response.RefreshUserResponse;
import com.fenvobex.meet.network.response.RefreshUserResponseListener;
import com.fenvobex.meet.network.response.SimpleAPIResponse;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.social.FacebookHelper;
import com.fenvobex.meet.social.GooglePlusHelper;
import com.fenvobex.meet.ui.common.fragment.DialogManagerFragment.DialogRequestCode;
import com.fenvobex.meet.util.ActiveUser;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;
import com.fenvobex.meet.util.ViewUtils;

import de.greenrobot.event.EventBus;

import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * onClick is an override, and setupFragmentViews passes this to setOnClickListener, so click
 * dispatch depends on the superclass type. The TextWatcher and focus callbacks serve the two
 * credential fields, and the GoogleApiClient callbacks serve the Google sign-in flow.
 */
public class UserProfileFragment
        extends AbstractFragment
        implements TextWatcher, View.OnFocusChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    
    /**
     * Passed to requestPermissions for GET_ACCOUNTS, both directly and after the rationale dialog
     * closes.
     */
    private static final int PERMISSION_REQUEST_CODE_GOOGLE_EMAIL = 1;
    
    /**
     * Created in onCreate on the main thread. It delays mScrollRunnable, and onDestroyView removes
     * any pending post.
     */
    private Handler mScrollHandler;
    private ScrollView mScrollView;
    /**
     * Pixel gap kept above the credentials container when auto-scrolling. The float dimension is
     * truncated by the int cast.
     */
    private int mAutoScrollPadding;
    private Button mConnectWithFacebook;
    private Button mConnectWithGPlus;
    private ViewGroup mCredentialsContainer;
    private EditText mEmailInput;
    private EditText mForgotPasswordInput;
    private TextView mForgotPassword;
    private Button mLogIn;
    private TextView mLogOut;
    private Button mSignUp;
    private EditText mPasswordInput;
    private ImageView mUserIcon;
    private ProgressBar mUserIconProgress;
    private TextView mUserName;
    private TextView mMemberSince;
    private TextView mUserLocation;
    private ViewGroup mLoggedInView;
    private ViewGroup mLoggedOutView;
    private TextView mReferralBalanceStatus;
    /**
     * Loaded once from assets in onCreate and applied only to the referral status label.
     */
    private Typeface mRobotoCondensedRegular;
    private ProgressBar mReferralBalanceProgress;
    private View mAdditionalUserDataContainer;
    private View mAdditionalUserDataLoadingIndicator;
    private Button mInviteFriends;

    /**
     * All Runnables are built in initializeRunnables during onCreate. The response listeners post
     * them with runOnUiThread, so they must exist before any request can be sent from the view.
     */
    private Runnable mScrollRunnable;
    private Runnable mLoginSuccessful;
    private Runnable mLoginUnsuccessful;
    private Runnable mRemindPasswordSuccessful;
    private Runnable mRemindPasswordUnsuccessful;
    private Runnable mRefreshUserDataSuccessful;
    private Runnable mRefreshUserDataUnsuccessful;

    /**
     * Shared by email login, Facebook and Google sign-in, so all three report failures the same
     * way. A response with status OK does nothing further here; the logged-in screen is applied by
     * onEventMainThread when a UserStatusChanged event arrives.
     */
    private LoginResponseListener mLoginResponseListener = new LoginResponseListener() {
        @Override
        public void onReturn(LogInResponse logInResponse, AbstractNetworkRequest<LogInResponse> request) {
            // The base listener's handling runs before the status check.
            super.onReturn(logInResponse, request);
            if (!logInResponse.getStatus().equals(Constants.RESPONSE_STATUS_OK)) {
                runOnUiThread(mLoginUnsuccessful);
            }
            
        }
        
        @Override
        public void onFail(Exception e, AbstractNetworkRequest<LogInResponse> request) {
            // Toasts appear only while the device reports connectivity. A connect timeout shows
            // the unresponsive-server toast, a socket read timeout shows nothing, and any other
            // exception shows the generic server error. For example, an IOException while online
            // gives the server error toast.
            if (isNetworkConnected(false)) {
                if (e instanceof ConnectTimeoutException) {
                    showServerUnresponsiveToast();
                } else if (!(e instanceof SocketTimeoutException)) {
                    showServerErrorToast();
                }
            }
            // The progress dialog shown when the login started goes in every case.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressLoading();
                }
            });
        }
    };

    /**
     * Either branch ends the content loading started in onInternalDialogButtonClicked, through its
     * Runnable. OK shows the success dialog and any other status shows the failure dialog.
     */
    private ResponseListener<SimpleAPIResponse> mRemindPasswordResponseListener = new ResponseListener<SimpleAPIResponse>() {
        @Override
        public void onReturn(SimpleAPIResponse response, AbstractNetworkRequest<SimpleAPIResponse> request) {
            if (response.getStatus().equals(Constants.RESPONSE_STATUS_OK)) {
                runOnUiThread(mRemindPasswordSuccessful);
            } else {
                runOnUiThread(mRemindPasswordUnsuccessful);
            }
        }
    };

    /**
     * Drives the loading indicator of the additional-data area. Both outcomes post a Runnable that
     * hides the indicator again.
     */
    private ResponseListener<RefreshUserResponse> mRefreshUserDataListener = new RefreshUserResponseListener() {
        @Override
        public void onReturn(RefreshUserResponse response, AbstractNetworkRequest<RefreshUserResponse> request) {
            super.onReturn(response, request);
            // The constant is the receiver of equals, so a null status goes to the unsuccessful
            // branch instead of throwing.
            if (Constants.RESPONSE_STATUS_OK.equals(response.getStatus())) {
                runOnUiThread(mRefreshUserDataSuccessful);
            } else {
                runOnUiThread(mRefreshUserDataUnsuccessful);
            }
        }

        @Override
        public void onFail(Exception e, AbstractNetworkRequest<RefreshUserResponse> request) {
            if (isNetworkConnected(false)) {
                if (e instanceof ConnectTimeoutException) {
                    showServerUnresponsiveToast();
                } else if (!(e instanceof SocketTimeoutException)) {
                    showServerErrorToast();
                }
            }
            // Runs for every failure, whatever toast was shown, so the previously loaded data
            // becomes visible again.
            runOnUiThread(mRefreshUserDataUnsuccessful);
        }
    };

    // LIFECYCLE
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs on the main thread, so posted scrolls run there too.
        mScrollHandler = new Handler();
        mAutoScrollPadding = (int) getResources().getDimension(R.dimen.trm_padding_programmatical_scroll);
        mRobotoCondensedRegular = Typeface.createFromAsset(getResources().getAssets(), getString(R.string.font_roboto_condensed_regular));
        // Runs before super.onCreate, so the Runnables exist before any superclass setup.
        initializeRunnables();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActiveUser user = ActiveUser.getInstance(getActivity());
        // The null check is only here; other methods call isLoggedIn on getInstance directly.
        if (user != null && user.isLoggedIn() && isNetworkConnected(false)) {
            refreshUserData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with unregister in onDestroyView, so each recreated view registers again after
        // the previous one unregistered.
        EventBus.getDefault().register(this);
        // Stored in the inherited field, which setupLoadingIndicator and setupFragmentViews both
        // search.
        mFragmentContentView = (ViewGroup) inflater.inflate(R.layout.user_profile_fragment, container, false);
        setupLoadingIndicator();
        setupFragmentViews();
        return mFragmentContentView;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The sync action appears only when logged in and online; otherwise the superclass builds
        // the menu. invalidateOptionsMenu after login and logout re-runs this check.
        if (ActiveUser.getInstance(getApplicationContext()).isLoggedIn() && isNetworkConnected(false)) {
            setUpActionBarMenu(menu, R.menu.menu_user_profile_default);
        } else {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void setupFragmentViews() {
        mScrollView = (ScrollView) mFragmentContentView.findViewById(R.id.UserProfileFragment_ScrollView);
        
        // Setup logged out view
        mLoggedOutView = (ViewGroup) mFragmentContentView.findViewById(R.id.UserProfileFragment_LoggedOutView);
        mLoggedInView = (ViewGroup) mFragmentContentView.findViewById(R.id.UserProfileFragment_LoggedInView);
        // The credential fields and buttons are looked up inside the logged-out group, and the
        // profile fields inside the logged-in group.
        mCredentialsContainer = (ViewGroup) mLoggedOutView.findViewById(R.id.UserProfileFragment_Container_Credentials);
        mEmailInput = (EditText) mLoggedOutView.findViewById(R.id.UserProfileFragment_Input_Email);
        mPasswordInput = (EditText) mLoggedOutView.findViewById(R.id.UserProfileFragment_Input_Password);
        // Each field gets three listeners: the text watcher keeps the login button state current,
        // and the click and focus listeners trigger the delayed scroll to the form.
        mEmailInput.addTextChangedListener(this);
        mEmailInput.setOnClickListener(this);
        mEmailInput.setOnFocusChangeListener(this);
        mPasswordInput.setOnClickListener(this);
        mPasswordInput.addTextChangedListener(this);
        mPasswordInput.setOnFocusChangeListener(this);
        mConnectWithFacebook = (Button) mLoggedOutView.findViewById(R.id.UserProfileFragment_Button_Facebook);
        mConnectWithGPlus = (Button) mLoggedOutView.findViewById(R.id.UserProfileFragment_Button_GooglePlus);
        // The provider name is inserted in bold into the shared connect-with text.
        mConnectWithFacebook.setText(StringUtils.getStringWithBoldedSub(getString(R.string.user_profile_button_connect_with),
                getString(R.string.social_facebook),
                StringUtils.StringInsertPosition.INSIDE
        ));
        mConnectWithGPlus.setText(StringUtils.getStringWithBoldedSub(getString(R.string.user_profile_button_connect_with),
                getString(R.string.social_gplus),
                StringUtils.StringInsertPosition.INSIDE
        ));
        mLogIn = (Button) mLoggedOutView.findViewById(R.id.UserProfileFragment_Button_LogIn);
        mSignUp = (Button) mLoggedOutView.findViewById(R.id.UserProfileFragment_Button_SignUp);
        mForgotPassword = (TextView) mLoggedOutView.findViewById(R.id.UserProfileFragment_Button_ForgotPassword);
        mConnectWithFacebook.setOnClickListener(this);
        mConnectWithGPlus.setOnClickListener(this);
        mLogIn.setOnClickListener(this);
        mSignUp.setOnClickListener(this);
        mForgotPassword.setOnClickListener(this);
        
        // Setup logged in view
        mAdditionalUserDataContainer = mLoggedInView.findViewById(R.id.UserProfileFragment_AdditionalDataContainer);
        mAdditionalUserDataLoadingIndicator = mLoggedInView.findViewById(R.id.UserProfileFragment_AdditionalInfoLoadingIndicator);
        mUserIcon = (ImageView) mLoggedInView.findViewById(R.id.UserProfileFragment_UserIcon);
        mUserIconProgress = (ProgressBar) mLoggedInView.findViewById(R.id.UserProfileFragment_UserIconProgress);
        mUserName = (TextView) mLoggedInView.findViewById(R.id.UserProfileFragment_UserName);
        mUserLocation = (TextView) mLoggedInView.findViewById(R.id.UserProfileFragment_UserLocation);
        mMemberSince = (TextView) mLoggedInView.findViewById(R.id.UserProfileFragment_MemberSince);
        // The referral views are searched from the whole content view rather than from the
        // logged-in group.
        mReferralBalanceStatus = (TextView) mFragmentContentView.findViewById(R.id.ReferralCredit_LabelStatus);
        mReferralBalanceStatus.setTypeface(mRobotoCondensedRegular);
        mReferralBalanceProgress = (ProgressBar) mFragmentContentView.findViewById(R.id.ReferralCredit_ProgressBar);
        mLogOut = (TextView) mLoggedInView.findViewById(R.id.UserProfileFragment_Button_LogOut);
        mLogOut.setOnClickListener(this);
        mInviteFriends = (Button) mLoggedInView.findViewById(R.id.UserProfileFragment_Button_InviteFriends);
        mInviteFriends.setOnClickListener(this);
        
        // Must stay last, because it reads and changes most of the fields assigned above.
        prepareProfileScreenLayout();
    }
    
    @Override
    public void onFragmentShown() {
        // Show the referral introduction once after login
        ActiveUser user = ActiveUser.getInstance(getApplicationContext());
        // The referral introduction opens only for a logged-in user whose traveller id has not yet
        // been marked as having seen it, and only while the fragment is active.
        if (user.isLoggedIn()
                && !Preferences.getInstance(getApplicationContext()).referralIntroductionAfterLoginShown(user.getTravellerId())
                && isActive()) {
            showTourTheWorld();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Only the sync action is handled here; returning false lets other handlers process any
        // other item.
        switch (item.getItemId()) {
            case R.id.action_synchronize:
                refreshUserData();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onClick(View clickedView) {
        int id = clickedView.getId();
        switch (id) {
            case R.id.UserProfileFragment_Button_Facebook:
                onFacebookConnectClicked();
                break;
            case R.id.UserProfileFragment_Button_GooglePlus:
                onGPlusConnectClicked();
                break;
            case R.id.UserProfileFragment_Input_Email:
            // A tap on either credential field goes through the same scroll check.
            case R.id.UserProfileFragment_Input_Password:
                onInputFieldClicked();
                break;
            case R.id.UserProfileFragment_Button_SignUp:
                if (isNetworkConnected(true)) {
                    Bundle attemptedLoginExtras = null;
                    String attemptedLoginEmail = mEmailInput.getText().toString().trim();
                    if (!attemptedLoginEmail.isEmpty()) {
                        attemptedLoginExtras = new Bundle();
                        attemptedLoginExtras.putString("email", attemptedLoginEmail);
                    }
                    callFragment(FragmentId.SIGN_UP, attemptedLoginExtras);
                }
                break;
            case R.id.UserProfileFragment_Button_LogIn:
                // Unlike sign-up, login sends the field text untrimmed.
                onEmailLoginClicked(mEmailInput.getText().toString(), mPasswordInput.getText().toString());
                break;
            case R.id.UserProfileFragment_Button_ForgotPassword:
                onForgotPasswordClicked();
                break;
            case R.id.UserProfileFragment_Button_InviteFriends:
                // The event is tracked before the tour dialog opens, so it is recorded even when
                // the dialog is not shown.
                AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.REFERRAL_PROGRAM,
                        EventAction.PRESSED, EventLabel.EARN_MORE.toString(), null);
                showTourTheWorld();
                break;
            case R.id.UserProfileFragment_Button_LogOut:
                onLogOutClicked();
                break;
        }
    }

    // TextWatcher

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit to either field re-evaluates the login button.
        handleLogInButtonState();
    }
    
    private void handleLogInButtonState() {
        // Length counts whitespace, so an email of " " with password "x" already enables the
        // button.
        boolean enabled = mEmailInput.length() > 0 && mPasswordInput.length() > 0;
        mLogIn.setEnabled(enabled);
    }

    // REQUEST

    private void onEmailLoginClicked(String email, String password) {
        // The keyboard is hidden before the connectivity check, so it closes even when offline.
        hideKeyboard();
        if (isNetworkConnected(true)) {
            // This progress dialog is removed by onFail, by mLoginUnsuccessful, or by
            // mLoginSuccessful in normal mode.
            showProgressLoading(R.string.user_profile_progress_title_connecting);
            LogInRequest request = new LogInRequest(getApplicationContext());
            request.addParameter(Constants.REQUEST_PARAMETER_EMAIL, email);
            request.addParameter(Constants.REQUEST_PARAMETER_PASSWORD, password);
            RequestHandler.executeRequestAsync(request, mLoginResponseListener);
        }
    }

    /**
     * Three paths: permission granted connects at once; no rationale needed sends the system
     * request; otherwise the rationale dialog shows first, and onInternalDialogDismissed sends the
     * request after it closes.
     */
    private void onGPlusConnectClicked() {
        // In api level >= 23 we have to request permissions to perform certain actions
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            connectGPlus();
        } else {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, PERMISSION_REQUEST_CODE_GOOGLE_EMAIL);
            } else {
                // onInternalDialogDismissed checks this code to send the permission request.
                showDialog(DialogRequestCode.GOOGLE_ACCOUNT_EMAIL_PERMISSION_RATIONALE,
                        R.string.action_info,
                        0,
                        R.string.permission_rationale_google_email,
                        R.string.dialog_button_ok, 0, 0, null);
            }
        }
    }

    /**
     * Reached from the granted path and from onRequestPermissionsResult. Sign-in continues in
     * onConnected, which authorizes with the server through mLoginResponseListener.
     */
    private void connectGPlus() {
        if (isNetworkConnected(true)) {
            showProgressLoading(R.string.user_profile_progress_title_connecting);
            GooglePlusHelper.connectToGPlus(getMainActivity());
        }
    }

    private void onFacebookConnectClicked() {
        if (isNetworkConnected(true)) {
            // Clear any previous Facebook session before connecting again
            LoginManager.getInstance().logOut();
            showProgressLoading(R.string.user_profile_progress_title_connecting);
            // Results go to the same listener as email login, so failure toasts and the
            // unsuccessful dialog behave the same.
            FacebookHelper.connectToFacebook(getMainActivity(), mLoginResponseListener);
        }
    }

    /**
     * Tracking comes first so the login method is read while the user data is still present,
     * before clearActiveUser.
     */
    private void onLogOutClicked() {
        ActiveUser userData = ActiveUser.getInstance(getApplicationContext());
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.PROFILE,
                EventAction.LOGGED_OUT, userData.getLoginMethod().toString(), null);
        userData.clearActiveUser();
        // The menu is rebuilt now that the user is logged out, which drops the sync action.
        invalidateOptionsMenu();

        GoogleApiClient googleApiClient = getGoogleAPIClient();
        // Clearing the default account, then disconnecting and reconnecting, resets the Google
        // client so the stored account is not reused.
        if (googleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(googleApiClient);
            googleApiClient.disconnect();
            googleApiClient.connect();
        }

        AccessToken token = AccessToken.getCurrentAccessToken();
        // Facebook logout is skipped when there is no token or the token has expired.
        if (token != null && !token.isExpired()) {
            LoginManager.getInstance().logOut();
        }
        
        // The previous user's picture is removed before the screen switches to the login form.
        mUserIcon.setImageDrawable(null);
        trackView(getApplicationContext());
        // Switches to the logged-out form and clears the password field.
        prepareProfileScreenLayout();
    }

    private void onForgotPasswordClicked() {
        if (isNetworkConnected(true)) {
            // The input is inflated once per view and reused for later reminder dialogs. It is
            // cleared each time it is shown, and onDestroyView nulls it so it is inflated again.
            if (mForgotPasswordInput == null) {
                mForgotPasswordInput = (EditText) getInflater().inflate(R.layout.dialog_input_field_email, null);
            }
            mForgotPasswordInput.setText("");
            // On the positive button, onInternalDialogButtonClicked reads the text of this same
            // input.
            showDialog(DialogRequestCode.REMIND_PASSWORD,
                    R.string.user_profile_remind_password_title,
                    0,
                    R.string.user_profile_remind_password_message,
                    R.string.dialog_button_send, R.string.dialog_button_cancel, 0, mForgotPasswordInput);
            AnalyticsManager.getInstance(getApplicationContext()).trackView(AppView.FORGOT_PASSWORD_DIALOG);
        }
    }

    private void onInputFieldClicked() {
        // The target scroll position is the container top minus the padding; nothing is posted
        // when the view is already there. For example, with top 600 and padding 40, a scrollY of
        // 560 posts nothing.
        if (mScrollView.getScrollY() != mCredentialsContainer.getTop() - mAutoScrollPadding) {
            // The scroll runs after a delay on the main-thread handler; onDestroyView removes it
            // if it is still pending.
            mScrollHandler.postDelayed(mScrollRunnable, Constants.DELAY_PROGRAMMATICAL_SCROLL);
        }
    }

    private void refreshUserData() {
        // The loading indicator replaces the data area until one of the refresh Runnables swaps
        // them back.
        mAdditionalUserDataLoadingIndicator.setVisibility(View.VISIBLE);
        mAdditionalUserDataContainer.setVisibility(View.GONE);
        // The icon is reloaded from the stored path before the request, so a changed picture
        // appears without waiting.
        displayImage(mUserIcon,
                mUserIconProgress,
                ActiveUser.getInstance(getApplicationContext()).getUserIconPath(),
                R.drawable.ic_user_placeholder_large);

        RequestHandler.executeRequestAsync(new RefreshUserRequest(getApplicationContext()), mRefreshUserDataListener);
    }

    private void showBasicUserData() {
        // Fill in user data
        ActiveUser userData = ActiveUser.getInstance(getApplicationContext());
        // Null or empty name and location become empty text rather than leaving old values.
        mUserName.setText(StringUtils.isEmptyOrNull(userData.getUserName()) ? "" : userData.getUserName());
        mUserLocation.setText(StringUtils.isEmptyOrNull(userData.getUserLocation()) ? "" : userData.getUserLocation());
        // Without a join date, the member-since label keeps whatever text it already had.
        if (userData.getJoinDate() != null) {
            String dateString = StringUtils.getStringFromDate(userData.getJoinDate(), Constants.DATE_FORMAT_DISPLAY_MEDIUM);
            mMemberSince.setText(getString(R.string.user_profile_member_since, dateString));
        }
        // The large placeholder shows when there is no icon path or the image cannot load yet.
        displayImage(mUserIcon,
                mUserIconProgress,
                userData.getUserIconPath(),
                R.drawable.ic_user_placeholder_large);
    }
    
    private void showAdditionalUserData() {
        mAdditionalUserDataContainer.setVisibility(View.VISIBLE);
        mAdditionalUserDataLoadingIndicator.setVisibility(View.GONE);

        // Fill in referral data
        ActiveUser userData = ActiveUser.getInstance(getApplicationContext());
        // "#.##" keeps at most two decimals and drops trailing zeros, so 12.5 shows as €12.5,
        // 3.456 as €3.46 and 10.0 as €10. The euro sign is always the prefix.
        double balance = userData.getReferralBalance();
        mReferralBalanceStatus.setText(Html.fromHtml(
                getString(R.string.tour_the_world_label_earnings_profile, "\u20ac" + new DecimalFormat("#.##").format(balance))));
        // Balances at or below the minimum show the minimum; larger ones are capped at the limit
        // and truncated to int. With a minimum of 5 and a limit of 100: 3 shows 5, 42.9 shows 42,
        // and 250 shows 100.
        int minDisplayedBalance = getResources().getInteger(R.integer.trm_progress_referral_min_display_balance);
        if (balance > minDisplayedBalance) {
            int limitInfinity = getResources().getInteger(R.integer.trm_progress_referral_limit_infinity);
            mReferralBalanceProgress.setProgress(balance > limitInfinity ? limitInfinity : (int) balance);
        } else {
            mReferralBalanceProgress.setProgress(minDisplayedBalance);
        }
    }
    
    private void prepareProfileScreenLayout() {
        // Read once, so the data setup and the visibility toggles below use the same state.
        boolean isLoggedIn = ActiveUser.getInstance(getApplicationContext()).isLoggedIn();
        if (isLoggedIn) {
            showBasicUserData();
            // Stored data is shown first. When online, the loading indicator then hides it while a
            // refresh runs.
            showAdditionalUserData();
            if (isNetworkConnected(false)) {
                mAdditionalUserDataLoadingIndicator.setVisibility(View.VISIBLE);
                mAdditionalUserDataContainer.setVisibility(View.GONE);
                refreshUserData();
            }
        } else {
            // Only the password is cleared, so a typed email survives logout. The button state is
            // set explicitly so it matches the fields even when no text change fires.
            mPasswordInput.getText().clear();
            handleLogInButtonState();
        }
        // Exactly one of the two groups is visible at any time.
        mLoggedOutView.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        mLoggedInView.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
    }
    
    private void showTourTheWorld() {
        callFragmentAsDialog(FragmentId.TOUR_THE_WORLD, false, null);
    }


    @Override
    public void onFocusChange(View view, boolean isFocused) {
        int id = view.getId();
        // Only gaining focus on a credential field schedules the scroll; losing focus is ignored.
        if (isFocused &&
                (id == R.id.UserProfileFragment_Input_Email ||
                id == R.id.UserProfileFragment_Input_Password)) {
            mScrollHandler.postDelayed(mScrollRunnable, Constants.DELAY_PROGRAMMATICAL_SCROLL);
        }
    }

    @Override
    public void onInternalDialogButtonClicked(DialogRequestCode code, int which) {
        super.onInternalDialogButtonClicked(code, which);
        if (code == DialogRequestCode.REMIND_PASSWORD) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String email = mForgotPasswordInput.getText().toString().trim();
                // The trimmed text must fully match the platform email pattern. An empty or
                // invalid entry only shows a toast and sends no request.
                if (StringUtils.isEmptyOrNull(email) || !Pattern.matches(Patterns.EMAIL_ADDRESS.pattern(), email)) {
                    Toast.makeText(
                            getActivity(),
                            R.string.user_profile_remind_password_invalid_email_message,
                            Toast.LENGTH_LONG).show();
                } else {
                    // Ended by mRemindPasswordSuccessful or mRemindPasswordUnsuccessful.
                    showContentLoading(true);
                    RemindPasswordRequest request = new RemindPasswordRequest(getApplicationContext());
                    request.addParameter(Constants.REQUEST_PARAMETER_EMAIL, email);
                    RequestHandler.executeRequestAsync(request, mRemindPasswordResponseListener);
                }
            }
        }
    }

    @Override
    public void onInternalDialogDismissed(DialogRequestCode dialogRequestCode) {
        super.onInternalDialogDismissed(dialogRequestCode);
        // The rationale dialog is informational, so the system request is sent however it was
        // dismissed.
        if (dialogRequestCode == DialogRequestCode.GOOGLE_ACCOUNT_EMAIL_PERMISSION_RATIONALE) {
            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, PERMISSION_REQUEST_CODE_GOOGLE_EMAIL);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result arrays are empty when the request was interrupted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            connectGPlus();
        }
    }
    
    private void initializeRunnables() {
        mScrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Scrolls so the credentials container sits at the top with the padding above it.
                ViewUtils.scrollToView(
                        mCredentialsContainer,
                        mScrollView,
                        ViewUtils.ViewPosition.TOP,
                        mAutoScrollPadding);
            }
        };
        
        // Called directly from onEventMainThread, which is already on the main thread, rather than
        // through runOnUiThread.
        mLoginSuccessful = new Runnable() {
            @Override
            public void run()   {
                // Only update the screen when not opened for a result
                if (mCode == FragmentRequestCode.NONE) {
                    hideProgressLoading();
                    invalidateOptionsMenu();
                    trackView(getApplicationContext());
                    // Rebuilds the screen as logged in. When online this already starts a refresh,
                    // before the refresh call below.
                    prepareProfileScreenLayout();
                }
                // Runs in both modes. When the fragment was opened for a result,
                // mRefreshUserDataSuccessful closes it once the refresh succeeds.
                refreshUserData();
            }
        };

        // Posted when the server answers with a non-OK status. It ends the progress dialog and
        // shows the failure message.
        mLoginUnsuccessful = new Runnable() {
            @Override
            public void run() {
                hideProgressLoading();
                showDialog(DialogRequestCode.LOGIN_UNSUCCESSFUL,
                        R.string.user_profile_login_unsuccessful_title,
                        0,
                        R.string.user_profile_login_unsuccessful_message,
                        R.string.dialog_button_ok, 0, 0, null);
            }
        };

        mRemindPasswordSuccessful = new Runnable() {
            @Override
            public void run() {
                showContentLoading(false);
            }
        };

        // Ends the content loading from the reminder request, then confirms that the reminder was
        // sent.
        mRemindPasswordSuccessful = new Runnable() {
            @Override
            public void run() {
                showContentLoading(false);
                showDialog(DialogRequestCode.REMIND_PASSWORD_SUCCESSFUL,
                        R.string.user_profile_remind_password_successful_title,
                        0,
                        R.string.user_profile_remind_password_successful_message,
                        R.string.dialog_button_ok, 0, 0, null);
            }
        };

        mRemindPasswordUnsuccessful = new Runnable() {
            @Override
            public void run() {
                showContentLoading(false);
                showDialog(DialogRequestCode.REMIND_PASSWORD_UNSUCCESSFUL,
                        R.string.user_profile_remind_password_unsuccessful_title,
                        0,
                        R.string.user_profile_remind_password_unsuccessful_message,
                        R.string.dialog_button_ok, 0, 0, null);
            }
        };

        // Also handles the login-for-result flow. When mCode is not NONE, the progress dialog left
        // open by mLoginSuccessful is hidden here and the fragment closes with RESULT_OK.
        mRefreshUserDataSuccessful = new Runnable() {
            @Override
            public void run() {
                showAdditionalUserData();

                // Show the referral introduction once when not opened for a result
                if (mCode == FragmentRequestCode.NONE) {
                    String travellerId = ActiveUser.getInstance(getApplicationContext()).getTravellerId();
                    // Same once-per-traveller check as onFragmentShown, so the introduction can
                    // also appear right after a refresh.
                    if (!Preferences.getInstance(getApplicationContext()).referralIntroductionAfterLoginShown(travellerId) && isActive()) {
                        showTourTheWorld();
                    }
                } else {
                    hideProgressLoading();
                    // Return a positive result
                    closeFragmentWithResult(Activity.RESULT_OK, null);
                }
            }
        };

        // On failure, the loading indicator is hidden and the earlier data stays visible instead
        // of an empty area.
        mRefreshUserDataUnsuccessful = new Runnable() {
            @Override
            public void run() {
                mAdditionalUserDataLoadingIndicator.setVisibility(View.GONE);
                mAdditionalUserDataContainer.setVisibility(View.VISIBLE);
            }
        };
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Called when the Google client connects; the server authorization reports through the
        // shared login listener.
        GooglePlusHelper.authorizeWithFenvoBex(getMainActivity(), mLoginResponseListener);
    }

    @Override
    public void onSuccess(final LoginResult loginResult) {
        // Called after a Facebook login. The user is fetched with the new access token, and the
        // result goes through the shared login listener.
        FacebookHelper.getUserAsync(getApplicationContext(), loginResult.getAccessToken(), mLoginResponseListener);
    }

    @Override
    public void onDestroyView() {
        // Paired with register in onCreateView, so no events reach this fragment once its views
        // are gone.
        EventBus.getDefault().unregister(this);
        // A pending scroll would run on the nulled views
        mScrollHandler.removeCallbacks(mScrollRunnable);

        // Nullify all views
        mScrollView = null;
        // Dropping the view references stops the fragment from holding the old hierarchy after its
        // view is destroyed.
        mLoggedOutView = null;
        mLoggedInView = null;
        mCredentialsContainer = null;
        mConnectWithFacebook = null;
        mConnectWithGPlus = null;
        mLogIn = null;
        mLogOut = null;
        mSignUp = null;
        mEmailInput = null;
        mPasswordInput = null;
        mForgotPasswordInput = null;
        mForgotPassword = null;
        mUserName = null;
        mUserLocation = null;
        mMemberSince = null;
        mUserIcon = null;
        mUserIconProgress = null;
        mReferralBalanceStatus = null;
        mReferralBalanceProgress = null;
        mAdditionalUserDataContainer = null;
        mAdditionalUserDataLoadingIndicator=null;
        
        // The superclass teardown runs last, after this fragment's own cleanup.
        super.onDestroyView();
    }

    @Override
    public void trackView(Context context) {
        // Title and tracked screen follow login state. It is called after login and logout so both
        // match the visible group.
        if (ActiveUser.getInstance(context.getApplicationContext()).isLoggedIn()) {
            setTitle(R.string.fragment_title_user_profile);
            AnalyticsManager.getInstance(context.getApplicationContext()).trackView(AppView.USER_PROFILE);
        } else {
            setTitle(R.string.fragment_title_login);
            AnalyticsManager.getInstance(context.getApplicationContext()).trackView(AppView.LOGIN);
        }
    }
    
    @Override
    public void onProgressLoadingDismissed() {
        // Without connectivity, remove the content loading indicator
        if (!isNetworkConnected(false)) {
            // Offline, the content loading indicator is removed along with the progress dialog.
            showContentLoading(false);
        }
    }

    // EVENT BUS
    
    public void onEventMainThread(UserStatusChanged event) {
        // EventBus delivers this method on the main thread. Logging in runs the success Runnable;
        // any other status change rebuilds the screen as logged out.
        if (event.isLoggedIn()) {
            mLoginSuccessful.run();
        } else {
            prepareProfileScreenLayout();
        }
    }
    
}
