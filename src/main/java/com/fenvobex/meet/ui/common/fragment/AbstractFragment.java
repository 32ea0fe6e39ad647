package com.fenvobex.meet.ui.common.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.analytics.EventCategory;
import com.fenvobex.meet.model.Shareable;
import com.fenvobex.meet.network.LoginResponseListener;
import com.fenvobex.meet.network.request.AbstractNetworkRequest;
import com.fenvobex.meet.network.response.LogInResponse;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.social.FacebookHelper;
import com.fenvobex.meet.social.GooglePlusHelper;
import com.fenvobex.meet.social.ShareMethod;
import com.fenvobex.meet.ui.common.image.ImageManager;
import com.fenvobex.meet.ui.common.view.FilterView;
import com.fenvobex.meet.ui.common.view.SearchViewCompat;
import com.fenvobex.meet.ui.phone.activity.MainActivity;
import com.fenvobex.meet.util.ActiveUser;
import com.fenvobex.meet.util.ApplicationUtils;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.TrLog;

import java.util.Locale;

/**
 * Contains all basic methods dealing with common functions and behaviours among fragments
 */
@SuppressLint("DefaultLocale")
public abstract class AbstractFragment extends Fragment implements
		View.OnClickListener,
		View.OnLongClickListener,
		CompoundButton.OnCheckedChangeListener,
		FilterView.FilterListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		FacebookCallback<LoginResult> {

	/**
	 * FragmentId of this Fragment
	 */
	protected FragmentId mId;

	/**
	 * FragmentRequestCode with which this Fragment has been called
	 */
	protected FragmentRequestCode mCode = FragmentRequestCode.NONE;

	/**
	 * Handles UI requests coming from non-UI threads
	 */
	private Handler mUIHandler;

	protected ViewGroup mFragmentContentView;
	private MainActivity mMainActivity;
	private Context mApplicationContext;
	private View mLoadingIndicator;
	private String mTitlePending;
	private String mSubtitlePending;
	private int mTitlePendingResId;
	private int mSubtitlePendingResId;

	/**
	 * True, when this Fragment is fired as a Dialog
	 */
	private boolean mIsDialog;

	/**
	 * True, when is Fragment is called from NavigationDrawer
	 */
	private boolean mIsDrawer;

	private boolean mIsGPlusDialogShown;
	private Shareable mShareInProgress;

	/**
	 * Google+ sharing goes on whether the FenvoBex login succeeds or fails, so both callbacks
	 * resume the pending share. They run on the request's background thread, so the share is
	 * posted to the main thread.
	 */
	private LoginResponseListener mGPlusShareLoginListener = new LoginResponseListener() {

		@Override
		public void onReturn(LogInResponse result, AbstractNetworkRequest<LogInResponse> caller) {
			super.onReturn(result, caller);
			mUIHandler.post(mResumeShare);
		}

		@Override
		public void onFail(Exception e, AbstractNetworkRequest<LogInResponse> caller) {
			super.onFail(e, caller);
			mUIHandler.post(mResumeShare);
		}
	};

	private final Runnable mResumeShare = new Runnable() {
		@Override
		public void run() {
			share(mShareInProgress);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mApplicationContext = activity.getApplicationContext();
		// The host activity must be a MainActivity; any other host fails this cast.
		mMainActivity = (MainActivity) activity;
		// Titles and subtitles set before attach were buffered by the setters below. They are
		// applied here once and cleared, so a later attach does not apply them again. When both a
		// string and a resource id are pending, the resource id is applied second and wins.
		if (mTitlePending != null) {
			setTitle(mTitlePending);
			mTitlePending = null;
		}
		if (mTitlePendingResId != 0) {
			setTitle(mTitlePendingResId);
			mTitlePendingResId = 0;
		}
		if (mSubtitlePending != null) {
			setSubtitle(mSubtitlePending);
			mSubtitlePending = null;
		}

		if (mSubtitlePendingResId != 0) {
			setSubtitle(mSubtitlePendingResId);
			mSubtitlePendingResId = 0;
		}

	}

	public void setIsDialog(boolean isDialog) {
		mIsDialog = isDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// handler bound to the main looper
		mUIHandler = new Handler(Looper.getMainLooper());

		// restore previous fragment state, if any
		if (savedInstanceState != null) {
			// The id is keyed by the concrete subclass name, so this key must match the one
			// written in onSaveInstanceState.
			mId = (FragmentId) savedInstanceState
					.getSerializable(getClass().getSimpleName());
			mCode = (FragmentRequestCode) savedInstanceState
					.getSerializable(FragmentRequestCode.class.getSimpleName());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every fragment reports an options menu, so onCreateOptionsMenu runs and resets it.
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// show What's New dialog if it has not been shown yet
		Preferences prefs = Preferences.getInstance(getApplicationContext());
		// The What's New dialog needs both the resource flag and the stored preference that it has
		// not yet been shown.
		if (getResources().getBoolean(R.bool.show_whats_new)
				&& !prefs.whatsNewShown()) {
			DialogManagerFragment.showWhatsNew(getMainActivity());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// store id & request code so as to keep state on rotation
		outState.putSerializable(getClass().getSimpleName(), mId);
		outState.putSerializable(FragmentRequestCode.class.getSimpleName(),
				mCode);
	}

	@Override
	public void onResume() {
		super.onResume();
		// check if share possibility is interrupted by user
		if (mShareInProgress != null
				&& (ShareMethod.EMAIL.equals(mShareInProgress.getShareMethod()) ||
				ShareMethod.SMS.equals(mShareInProgress.getShareMethod()))) {
			mShareInProgress = null;
			hideProgressLoading();
		}

		// invalidate menu
		mMainActivity.supportInvalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// reset the menu
		setUpActionBarMenu(menu, 0);
	}

	@Override
	public void onClick(View view) {
		// Each share button follows the same order: close the share dialog, show progress, record
		// the share method, track the press, and then start or connect.
		switch (view.getId()) {
			case R.id.ShareDialog_ButtonFacebook:
				// start progress
				dismissDialog();
				showProgressLoading(R.string.share_progress);

				// add this action to memory
				mShareInProgress = new Shareable();
				mShareInProgress.setShareMethod(ShareMethod.FACEBOOK);

				// trigger analytics
				AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.SHARING,
						EventAction.PRESSED, ShareMethod.FACEBOOK.toString().toLowerCase(Locale.ENGLISH), null);

				AccessToken token = AccessToken.getCurrentAccessToken();
				// With no token or an expired one, the login flow runs first and the share
				// continues in onSuccess. With a valid token, the user info is fetched and the
				// share starts at once.
				if (token == null || token.isExpired()) {
					FacebookHelper.connectToFacebook(mMainActivity);
				} else {
					FacebookHelper.getUserAsync(getApplicationContext(), token);
					share(mShareInProgress);
				}
				break;

			case R.id.ShareDialog_ButtonGPlus:
				// start progress
				dismissDialog();
				showProgressLoading(R.string.share_progress);

				// add this action to memory
				mShareInProgress = new Shareable();
				mShareInProgress.setShareMethod(ShareMethod.GOOGLE_PLUS);

				// trigger analytics
				AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.SHARING,
						EventAction.PRESSED, ShareMethod.GOOGLE_PLUS.toString().toLowerCase(Locale.ENGLISH), null);

				// Setting mIsGPlusDialogShown before sharing stops a later onConnected from
				// opening a second share dialog. When the client is not connected, the share
				// continues in onConnected after the connection succeeds.
				if (getGoogleAPIClient().isConnected()) {
					mIsGPlusDialogShown = true;
					share(mShareInProgress);

				} else {
					GooglePlusHelper.connectToGPlus(mMainActivity);
				}
				break;

			case R.id.ShareDialog_ButtonEmail:
				// start progress
				dismissDialog();
				showProgressLoading(R.string.share_progress);

				// add this action to memory
				mShareInProgress = new Shareable();
				mShareInProgress.setShareMethod(ShareMethod.EMAIL);

				// trigger analytics
				AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.SHARING,
						EventAction.PRESSED, ShareMethod.EMAIL.toString().toLowerCase(Locale.ENGLISH), null);

				share(mShareInProgress);
				break;

			case R.id.ShareDialog_ButtonSMS:
				// start progress
				dismissDialog();
				showProgressLoading(R.string.share_progress);

				// add this action to memory
				mShareInProgress = new Shareable();
				mShareInProgress.setShareMethod(ShareMethod.SMS);

				// trigger analytics
				AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.SHARING,
						EventAction.PRESSED, ShareMethod.SMS.toString().toLowerCase(Locale.ENGLISH), null);

				share(mShareInProgress);
				break;

		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("ServiceCast")
	@Override
	public boolean onLongClick(View v) {
		boolean handled = false;
		// Copying happens only below API 11, through the old text ClipboardManager. On newer
		// versions false is returned and the long click is not consumed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (v instanceof TextView) {
				ClipboardManager cm = (ClipboardManager) getApplicationContext().getSystemService(
						Context.CLIPBOARD_SERVICE);
				cm.setText(((TextView) v).getText());
				Toast.makeText(getActivity(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	/**
	 * Override to change inflate the default menu and / or modify its behavior.
	 *
	 * @param menu          the ActionBar menu
	 * @param menuResItemId the resource item id of the ActionBar menu
	 */
	protected void setUpActionBarMenu(Menu menu, int menuResItemId) {
		// clear the menu
		menu.clear();

		// Zero means no menu resource, so the menu stays empty.
		if (menuResItemId != 0) {
			getActivity().getMenuInflater().inflate(menuResItemId, menu);
		}
	}

	/**
	 * This method is used to get a layout inflater from the Main Activity
	 */
	protected LayoutInflater getInflater() {
		return mMainActivity.getLayoutInflater();
	}

	/**
	 * Use this method to get a Context from inside of your Fragment.
	 */
	public Context getApplicationContext() {
		// Both fields are set in onAttach and cleared in onDestroy, so this is null outside that
		// span.
		return (mMainActivity == null) ? mApplicationContext
				: mMainActivity.getApplicationContext();
	}

	protected MainActivity getMainActivity() {
		return mMainActivity;
	}

	protected void setTitle(int titleId) {
		if (mMainActivity == null) {
			mTitlePendingResId = titleId;
		} else {
			mMainActivity.setTitle(titleId);
		}
	}

	protected void setTitle(String titleString) {
		if (mMainActivity == null) {
			mTitlePending = titleString;
		} else {
			mMainActivity.setTitle(titleString);
		}
	}

	public void setSubtitle(String subtitleString) {
		if (mMainActivity == null) {
			mSubtitlePending = subtitleString;
		} else {
			mMainActivity.setSubtitle(subtitleString);
		}
	}

	public void setSubtitle(int subtitleId) {
		if (mMainActivity == null) {
			mSubtitlePendingResId = subtitleId;
		} else {
			mMainActivity.setSubtitle(subtitleId);
		}
	}

	/**
	 * Destroys this Fragment and clears its entry from the BackStack
	 */
	protected boolean closeFragment() {
		cleanUp();
		// Subclass resources are released before the activity pops this fragment.
		return mMainActivity.closeFragment();
	}

	/**
	 * Deallocate the most crucial elements from memory
	 */
	public void cleanUp() {

	}

	/**
	 * Override accordingly in order to handle OK button
	 */
	public void onAccept() {

	}

	/**
	 * Implement this to handle BACK presses in the Fragment.
	 */
	public boolean onBackPressed() {
		return false;
	}

	public void setupFragmentViews() {

	}

	/**
	 * Implement this to save users' text-inputs e.g. when rotating the device
	 */
	public void saveData() {

	}

	/**
	 * Based on this method implementations can handle placeholders or any special handling for sparse data
	 *
	 * @return whether the fragment should show it's content, or some placeholder information
	 */
	public boolean isContentPresent() {
		return true;
	}

	/**
	 * @return the FragmentId of the Fragment
	 */
	public FragmentId getFragmentId() {
		return mId;
	}

	/**
	 * @return the FragmentRequestCode of the Fragment
	 */
	public FragmentRequestCode getFragmentRequestCode() {
		return mCode;
	}

	/**
	 * Sets the FragmentRequestCode for the Fragment
	 */
	public void setFragmentRequestCode(FragmentRequestCode code) {
		mCode = code;
	}

	/**
	 * Hints that arrive before attach are dropped entirely, including the call to super. Shown and
	 * hidden callbacks fire only while the fragment is added.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// ignore hint changes until the fragment
		// has been attached to the activity
		if (mMainActivity != null) {
			super.setUserVisibleHint(isVisibleToUser);
			if (isAdded()) {
				if (isVisibleToUser) {
					onFragmentShown();
				} else {
					onFragmentHidden();
				}
			}
		}

	}

	/**
	 * Override this method to handle shown events in a
	 * Fragment setup with a ViewPager.
	 */
	public void onFragmentShown() {

	}

	/**
	 * Override this method to handle hidden events in a
	 * Fragment setup with a ViewPager.
	 */
	public void onFragmentHidden() {

	}

	/**
	 * Used for starting a fragment.
	 *
	 * @param fragmentId the FragmentId of the Fragment to be started
	 * @param args       any arguments to be applied to the Fragment
	 */
	protected void callFragment(final FragmentId fragmentId, Bundle args) {
		mMainActivity.loadFragment(fragmentId, args);
	}

	protected void callFragmentAsDialog(final FragmentId fragmentId, boolean showTitle, Bundle args) {
		mMainActivity.loadFragmentAsDialog(fragmentId, showTitle, args);
	}

	/**
	 * Used for starting the fragment for a result. Please note that the onFragmentResult() of the called
	 * Fragment must be overridden in order to be able to receive the result of the called fragment.
	 *
	 * @param fragmentId the FragmentId of the Fragment to be started
	 * @param code       the FragmentRequestCode that should be applied to the called fragment
	 * @param args       any arguments to be applied to the Fragment
	 */
	protected void callFragmentForResult(final FragmentId fragmentId, FragmentRequestCode code, Bundle args) {
		mMainActivity.loadFragment(fragmentId, code, args);
	}

	/**
	 * Use this method to show or hide the content loading indicator of the fragment layout.
	 *
	 * @param isLoading whether the indicator is to be hidden or shown
	 */
	public void showContentLoading(boolean isLoading) {
		// A missing indicator is only logged, so callers can use this on layouts that have none.
		if (mLoadingIndicator == null) {
			TrLog.v(getClass(),
					"Loading indicator is null! Either setupLoadingIndicator() has not been called, or it is "
							+ "missing from the fragment layout!");
		} else {
			mLoadingIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * @param show    true if the loading indicator should be shown, else hides it
	 * @param animate whether the change should be animated
	 */
	protected void showActionBarLoading(boolean show, boolean animate) {
		mMainActivity.showActionBarLoading(show, animate);
	}

	/**
	 * Looks up the loading indicator in the fragment content view.
	 */
	protected void setupLoadingIndicator() {
		// mFragmentContentView must already be set by the subclass, or this lookup fails.
		mLoadingIndicator = mFragmentContentView.findViewById(R.id.GeneralLoadingIndicator);
	}

	protected ImageManager getImageManager() {
		return ImageManager.getInstance(getApplicationContext());
	}

	/**
	 * Posts the runnable to the UI thread, as long as the fragment view is still available.
	 *
	 * @param runnable the runnable for the UI thread operation
	 */
	protected final void runOnUiThread(Runnable runnable) {
		// A runnable is dropped without notice once the view is gone or the fragment is detached.
		// This check happens at post time only. onDestroyView also removes anything still queued.
		if (mUIHandler != null && mFragmentContentView != null && isAdded()) {
			mUIHandler.post(runnable);
		}
	}

	/**
	 * Used to remove a UI callback that has been prepared, but is no longer to be called
	 *
	 * @param runnable the runnable to remove from queue
	 */
	protected final void removeUICallback(Runnable runnable) {
		if (mUIHandler != null) {
			mUIHandler.removeCallbacks(runnable);
		}
	}

	protected final void removeAllUICallbacks() {
		if (mUIHandler != null) {
			mUIHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onFilterOptionSelected(String option) {

	}

	protected void prepareFiltering(int filterOptionsArrayId,
	                                int labelSingularId, int labelPluralId,
	                                FilterView.FilterOption initialFilterOption,
	                                FragmentId fragmentId) {
		mMainActivity.prepareFiltering(filterOptionsArrayId, labelSingularId, labelPluralId, initialFilterOption, fragmentId);
	}

	protected void enableFiltering(boolean enabled) {
		mMainActivity.enableFiltering(enabled);
	}

	protected FilterView getFilterView() {
		return mMainActivity.getFilterView();
	}

	protected SearchViewCompat getSearchView() {
		return mMainActivity.getSearchView();
	}

	protected void showTab(FragmentId fragmentId) {
		mMainActivity.showTab(fragmentId);
	}

	public void showDialog(DialogManagerFragment.DialogRequestCode requestCode, int titleCode, int iconResId,
	                       Object message, int positiveButton, int negativeButton, int neutralButton,
	                       View dialogBottomView) {
		mMainActivity.showDialog(requestCode, titleCode, iconResId, message,
				positiveButton, negativeButton, neutralButton,
				dialogBottomView);
	}

	public void onInternalDialogButtonClicked(DialogManagerFragment.DialogRequestCode requestCode, int button) {
		switch (requestCode) {
			case NETWORK_UNAVAILABLE:
				if (button == DialogInterface.BUTTON_POSITIVE) {
					// The positive button on the network warning opens the system settings screen.
					startActivity(new Intent(Settings.ACTION_SETTINGS));
				}
				break;
		}
	}

	/**
	 * This is to enable fragments to react on dismissal of a dialog, regardless of the button that was
	 * tapped to close the dialog
	 *
	 * @param requestCode the DialogRequestCode of the dismissed dialog
	 */
	public void onInternalDialogDismissed(DialogManagerFragment.DialogRequestCode requestCode) {
	}

	protected void showKeyboard() {
		mMainActivity.showKeyboard();
	}

	protected void hideKeyboard() {
		mMainActivity.hideKeyboard();
	}

	/**
	 * Convenience method to display an image and optionally, show the loading indicator.
	 */
	protected void displayImage(ImageView targetImageView, final ProgressBar loadingIndicator, String imageUrl,
	                            int placeHolderResId) {
		getImageManager().displayImageAsync(targetImageView, loadingIndicator, imageUrl, placeHolderResId, false, true);
	}

	protected GoogleApiClient getGoogleAPIClient() {
		return mMainActivity.getGoogleAPIClient();
	}

	protected ConnectionResult getGPlusConnectionResult() {
		return mMainActivity.getGPlusConnectionResult();
	}

	protected void setGPlusConnectionResult(ConnectionResult result) {
		mMainActivity.setGPlusConnectionResult(result);
	}

	/**
	 * The activity indicator is shown before the content indicator; hideProgressLoading hides them
	 * in reverse order.
	 */
	public void showProgressLoading(String label) {
		mMainActivity.showProgressLoading(label);
		showContentLoading(true);
	}

	public void showProgressLoading(int labelResId) {
		mMainActivity.showProgressLoading(labelResId);
		showContentLoading(true);
	}

	public void hideProgressLoading() {
		showContentLoading(false);
		mMainActivity.hideProgressLoading();
	}

	public boolean isProgressLoadingShown() {
		return mMainActivity.isProgressLoadingShown();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		// Pending UI callbacks are removed before the view reference is cleared, so none of them
		// runs against a destroyed view.
		removeAllUICallbacks();
		mFragmentContentView = null;
		mLoadingIndicator = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// With the handler cleared, removeUICallback and runOnUiThread do nothing after destroy.
		// getApplicationContext returns null from this point on, just as it does before onAttach.
		mUIHandler = null;
		mMainActivity = null;
		mApplicationContext = null;
		super.onDestroy();
	}

	public void closeFragmentWithResult(int resultCode, Bundle resultBundle) {
		// The result carries the request code this fragment was opened with. The code is then
		// reset to NONE so that a later close does not reuse it.
		mMainActivity.closeFragmentWithResult(mCode, resultCode, resultBundle);
		mCode = FragmentRequestCode.NONE;
	}

	/**
	 * This is an asynchronous callback to any fragment that was called with a request code and returns with some data
	 */
	public void onFragmentResult(FragmentRequestCode fragmentRequestCode, int resultCode, Bundle resultBundle) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// A successful resolution clears the stored failure and reconnects, and onConnected
			// then continues the share. Any other result abandons the share.
			case Constants.REQUEST_CODE_GOOGLE_PLUS_RESOLVE_ERROR: // Google+ connection resolution
				if (resultCode == Activity.RESULT_OK) {
					setGPlusConnectionResult(null); // reset existing connection result
					getGoogleAPIClient().connect();
				} else {
					mShareInProgress = null;
					hideProgressLoading();
				}
				break;
			case Constants.REQUEST_CODE_SHARE: // Google+ share
				if (resultCode == Activity.RESULT_OK) {
					// This relies on mShareInProgress still holding the share begun in onClick,
					// since its action is read here.
					AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.SHARING,
							mShareInProgress.getAction(), ShareMethod.GOOGLE_PLUS.toString(), 1L);
				} else {
					// RESULT_CANCELED shows the cancel message; any other result that is not OK
					// counts as a failure.
					int textMessage = (resultCode == Activity.RESULT_CANCELED)
							? R.string.share_cancel : R.string.share_fail;
					Toast.makeText(getApplicationContext(), textMessage, Toast.LENGTH_SHORT).show();
				}
				mIsGPlusDialogShown = false;
				mShareInProgress = null;
				hideProgressLoading();
				break;
			case Constants.REQUEST_CODE_FACEBOOK_LOGIN: // Facebook connection
				// Only an unsuccessful Facebook login ends the share here. The fail toast appears
				// only when a share was waiting on that login.
				if (resultCode != Activity.RESULT_OK) {
					if (mShareInProgress != null) {
						Toast.makeText(getApplicationContext(), R.string.share_fail, Toast.LENGTH_SHORT).show();
					}
					mShareInProgress = null;
					hideProgressLoading();
				}
				break;

		}
	}

	protected void invalidateOptionsMenu() {
		mMainActivity.supportInvalidateOptionsMenu();
	}

	protected void dismissDialog() {
		mMainActivity.dismissDialog();
	}

	public void setId(FragmentId fragmentId) {
		mId = fragmentId;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Only a pending Google+ share acts on a connection. A user who is not logged in is
		// authorized first, and the share resumes through mGPlusShareLoginListener. A logged-in
		// user shares at most once per attempt, because mIsGPlusDialogShown blocks a second dialog
		// when onConnected fires again.
		if (mShareInProgress != null &&
				ShareMethod.GOOGLE_PLUS.equals(mShareInProgress.getShareMethod())) {
			// check if user is not yet authorized, but successfully connected to Google
			boolean loggedIn = ActiveUser.getInstance(getApplicationContext()).isLoggedIn();
			if (!loggedIn) {
				GooglePlusHelper.authorizeWithFenvoBex(mMainActivity, mGPlusShareLoginListener);
			} else if (!mIsGPlusDialogShown) {
				mIsGPlusDialogShown = true;
				share(mShareInProgress);
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// only run this if the user is still awaiting the callback of Google APIs
		if (isProgressLoadingShown()) {
			GooglePlusHelper.resolveConnectionProblem(mMainActivity, result);
		}
	}

	@Override
	public void onSuccess(LoginResult result) {
		// check if we should get user info now
		AccessToken token = result.getAccessToken();
		// A pending Facebook share is started only once a valid token arrives; otherwise login is
		// requested again. With no pending share, a successful login only loads the user if nobody
		// is logged in yet. The progress indicator is hidden in every case.
		if (mShareInProgress != null &&
				ShareMethod.FACEBOOK.equals(mShareInProgress.getShareMethod())) {
			if (token == null || token.isExpired()) {
				FacebookHelper.connectToFacebook(mMainActivity);
			} else {
				share(mShareInProgress);
			}
		} else if (!ActiveUser.getInstance(getApplicationContext()).isLoggedIn()) {
			FacebookHelper.getUserAsync(getApplicationContext(), token);
		}
		hideProgressLoading();
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onError(FacebookException error) {
		hideProgressLoading();
	}

	/**
	 * Starts the share activity
	 *
	 * @param share the share content
	 */
	private void share(Shareable share) {
		// The caller must pass a non-null share. addShareContent runs before the bundle is read so
		// that subclasses can fill it. Email and SMS are tracked as soon as they are handed off,
		// because no result comes back. Google+ is tracked in onActivityResult and Facebook in
		// mFacebookNativeShareCallback.
		switch (share.getShareMethod()) {
			case GOOGLE_PLUS:
				addShareContent(share);
				GooglePlusHelper.share(getMainActivity(), share.getShareContent());
				break;
			case FACEBOOK:
				addShareContent(share);
				FacebookHelper.share(getMainActivity(), share.getShareContent(), getMainActivity().getCallbackManager(),
						this.getFacebookShareCallback());
				break;
			case EMAIL:
				addShareContent(share);
				ApplicationUtils.sendShareEmail(mMainActivity, share.getShareContent());
				AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.SHARING,
						mShareInProgress.getAction(), ShareMethod.EMAIL.toString(), 1L);
				break;
			case SMS:
				addShareContent(share);
				ApplicationUtils.sendShareSMS(mMainActivity, share.getShareContent());
				AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.SHARING,
						mShareInProgress.getAction(), ShareMethod.SMS.toString(), 1L);
		}
	}

	/**
	 * If this is triggered the content for sharing is added to bundle
	 */
	public void addShareContent(Shareable share) {

	}

	/**
	 * @return the Facebook Share Callback to handle events
	 */
	public FacebookCallback<Sharer.Result> getFacebookShareCallback() {
		return mFacebookNativeShareCallback;
	}

	public void trackView(Context context) {
		// mId must be set before this call, since its app view is read.
		AnalyticsManager.getInstance(context.getApplicationContext()).trackView(mId.getAppView());
	}

	public void onProgressLoadingDismissed() {

	}

	/**
	 * @param showWarning also show a warning Dialog
	 * @return whether the network connection is functional, or not
	 */
	public boolean isNetworkConnected(boolean showWarning) {
		return ApplicationUtils.isNetworkConnected(getApplicationContext(), showWarning);
	}

	/**
	 * This is called when there's a change in network connection status.
	 *
	 * @param isConnected whether the device is now connected, or disconnected
	 */
	public void onConnectionChanged(boolean isConnected) {
		invalidateOptionsMenu();
	}

	protected void showServerUnresponsiveToast() {
		// This may be called off the UI thread, so the toast and the progress change are posted to
		// the main looper. They are dropped when the view is gone.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), R.string.toast_server_unresponsive, Toast.LENGTH_LONG).show();
				hideProgressLoading();
			}
		});
	}

	protected void showServerErrorToast() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), R.string.toast_server_error, Toast.LENGTH_LONG).show();
				hideProgressLoading();
			}
		});

	}

	protected void showActionBar(boolean show) {
		getMainActivity().showActionBar(show);
	}

	protected void setActionBarBackground(Drawable drawable) {
		getMainActivity().setActionBarBackground(drawable);
	}

	/**
	 * Callback from action modes. Override in order to handle start of action mode.
	 *
	 * @param actionMode the started action mode
	 */
	public void onActionModeStarted(ActionMode actionMode) {

	}

	/**
	 * Callback from action modes. Override in order to handle end of action mode.
	 *
	 * @param actionMode the finished action mode
	 */
	public void onActionModeFinished(ActionMode actionMode) {

	}

	protected boolean isActive() {
		return mMainActivity.isFragmentActive(this);
	}

	protected boolean isDontAskAgainChecked() {
		return mMainActivity.isDontAskAgainChecked();
	}

	protected View getDontAskAgainView() {
		return mMainActivity.getDontAskAgainView();
	}

	public boolean hasData() {
		return false;
	}

	public boolean isDialog() {
		return mIsDialog;
	}

	public boolean isDrawer() {
		return mIsDrawer;
	}

	public void setIsDrawer(boolean isDrawer) {
		mIsDrawer = isDrawer;
	}

	public int getActionBarBackgroundResId() {
		return R.color.highlight_main_blue;
	}

	public boolean requiresOverlayActionBar() {
		return false;
	}

	private FacebookCallback<Sharer.Result> mFacebookNativeShareCallback = new FacebookCallback<Sharer.Result>() {

		// A share that succeeds without an app login starts the Facebook login and fetches the
		// user info.
		@Override
		public void onSuccess(Sharer.Result result) {
			// connect to Facebook if the user is not logged in yet
			if (!ActiveUser.getInstance(getApplicationContext()).isLoggedIn()) {
				FacebookHelper.connectToFacebook(mMainActivity);
			}

			hideProgressLoading();
			Toast.makeText(getApplicationContext(), R.string.share_success, Toast.LENGTH_SHORT).show();

			AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.SHARING, mShareInProgress.getAction(),
					ShareMethod.FACEBOOK.toString(), 1L);

			// get info of logged in user if not yet available
			if (!ActiveUser.getInstance(getApplicationContext()).isLoggedIn()) {
				FacebookHelper.getUserAsync(getApplicationContext(), AccessToken.getCurrentAccessToken());
			}
			// This is cleared last because the analytics call above still reads its action.
			mShareInProgress = null;
		}

		@Override
		public void onCancel() {
			mShareInProgress = null;
			hideProgressLoading();
			Toast.makeText(getApplicationContext(), R.string.share_cancel, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(FacebookException e) {
			mShareInProgress = null;
			hideProgressLoading();
			Toast.makeText(getApplicationContext(), R.string.share_fail, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * This is true from a share button tap until that share completes, fails or is cancelled.
	 */
	public synchronized boolean isSharing() {
		return (mShareInProgress != null);
	}
}
