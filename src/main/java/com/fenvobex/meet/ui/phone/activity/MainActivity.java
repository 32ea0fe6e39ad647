/*
 * Hosts the app's screens in one activity: top-level tabs live in a ViewPager, and drill-down
 * screens are added to a secondary container with back-stack entries. mCurrentId names the visible
 * screen, and getCurrentFragment resolves it through the pager adapter or by fragment tag.
 * loadFragment pushes a screen and closeFragment pops one, and both are bracketed by
 * onPreFragmentChange and onFragmentChange so the action bar follows the change. Each launch
 * intent is classified (launcher, deep link, comment notification, local notification) and routed
 * to a tab, a fragment or a dialog. Callbacks from the Google API client, Facebook login, activity
 * results, the comment service and the network broadcast are forwarded to the share fragment while
 * it is sharing, else to the current fragment. Dialogs go through one reused
 * DialogManagerFragment, whose button clicks come back through onInternalDialogButtonClicked.
 */
package com.fenvobex.meet.ui.phone.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.tapstream.sdk.Config;
import com.tapstream.sdk.Tapstream;
import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.analytics.EventCategory;
import com.fenvobex.meet.analytics.EventLabel;
import com.fenvobex.meet.deeplink.DeepLinkType;
import com.fenvobex.meet.deeplink.tapstream.TapstreamConversionListener;
import com.fenvobex.meet.model.Meet;
import com.fenvobex.meet.model.Traveller;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.request.ToggleNotificationsRequest;
import com.fenvobex.meet.notification.CommentReceiverBinder;
import com.fenvobex.meet.notification.CommentReceiverService;
import com.fenvobex.meet.notification.LocalNotificationManager;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.ui.common.adapter.FragmentPagerAdapter;
import com.fenvobex.meet.ui.common.animation.ZoomOutPageTransformer;
import com.fenvobex.meet.ui.common.fragment.AbstractFragment;
import com.fenvobex.meet.ui.common.fragment.ContainerDialogFragment;
import com.fenvobex.meet.ui.common.fragment.DialogManagerFragment;
import com.fenvobex.meet.ui.common.fragment.FragmentId;
import com.fenvobex.meet.ui.common.fragment.FragmentRequestCode;
import com.fenvobex.meet.ui.common.fragment.MeetChatFragment;
import com.fenvobex.meet.ui.common.fragment.ShareFragment;
import com.fenvobex.meet.ui.common.fragment.WebFragment;
import com.fenvobex.meet.ui.common.image.ImageManager;
import com.fenvobex.meet.ui.common.view.CheckedTextView;
import com.fenvobex.meet.ui.common.view.FilterView;
import com.fenvobex.meet.ui.common.view.SearchViewCompat;
import com.fenvobex.meet.util.ActiveUser;
import com.fenvobex.meet.util.ApplicationUtils;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.MeetDataManager;
import com.fenvobex.meet.util.ResourceUtils;
import com.fenvobex.meet.util.StringUtils;
import com.fenvobex.meet.util.TrLog;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends ActionBarActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener, View.OnClickListener, Animation.AnimationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, FacebookCallback<LoginResult>, CommentReceiverService.CommentListener, DialogInterface.OnDismissListener {
	/**
	 * Classifies the intent that started or re-entered the activity, so that handleOrigin can pick
	 * what to show first.
	 */
	private enum ActivityOrigin {
		SYSTEM, COMMENT_NOTIFICATION_CLICK, LOCAL_NOTIFICATION_CLICK, DEEP_LINK;
		/**
		 * The checks run in a fixed order, and the first match wins. The comment-notification
		 * action comes first, then a data URI whose scheme equals the deep-link scheme resource,
		 * then the local-notification category. Any other intent, and a null intent, is SYSTEM.
		 * For example, an intent carrying both the deep-link scheme and the local-notification
		 * category yields DEEP_LINK.
		 */
		public static ActivityOrigin determineOrigin(Context context, Intent intent) {
			ActivityOrigin origin;
			// The scheme is read before the null check, so the context is used even when the
			// intent is null.
			final String deepLinkScheme = context.getString(R.string.deep_linking_scheme);
			if (intent == null) {
				origin = SYSTEM;
			} else {
				// getCategories returns null when the intent has no categories, which is why the
				// category test below checks for null first.
				final Set<String> categories = intent.getCategories();
				if (CommentReceiverService.ACTION_NOTIFICATION_OPEN_MEET.equals(intent.getAction())) {
					origin = COMMENT_NOTIFICATION_CLICK;
				} else {
					if (intent.getData() != null && deepLinkScheme.equals(intent.getData().getScheme())) {
						origin = DEEP_LINK;
					} else {
						if (categories != null && categories.contains(LocalNotificationManager.INTENT_CATEGORY_LOCAL_NOTIFICATION)) {
							origin = LOCAL_NOTIFICATION_CLICK;
						} else {
							origin = SYSTEM;
						}
					}
				}
			}
			return origin;
		}
	}

	// Private Member
	private ActionBar mActionBar;
	/**
	 * Maps pager positions to top-level FragmentIds; initializeTabs fills it, and
	 * getCurrentFragment and closeFragment read it.
	 */
	private FragmentPagerAdapter mPagerAdapter;
	private FragmentManager mFragmentManager;
	/**
	 * The id of the screen the user currently sees. It is written by loadFragment,
	 * loadFragmentAsDialog, closeFragment, onTabSelected and onDismiss. getCurrentFragment
	 * dereferences it, so it must be set before any code path asks for the current fragment.
	 */
	private FragmentId mCurrentId;
	private ProgressBar mActionBarProgress, mActionBarOverScrollProgressLeft, mActionBarOverScrollProgressRight;
	private TextView mActionBarOverScrollMessageText, mActionBarMockTitle;
	private SearchViewCompat mActionBarSearchView;
	private FilterView mActionBarFilterView;
	private ViewPager mFragmentPageContainer;
	private Animation mFadeInFast, mFadeOutFast, mSlideUp, mSlideDown;
	private View mSecondaryFragmentContainer, mMarginTopSecondaryFragmentContainer;
	private ViewGroup mShareView;
	private ContainerDialogFragment mContainerDialogFragment;
	private DialogManagerFragment mDialogManagerFragment;
	private ShareFragment mShareFragment;
	private ViewGroup mActionBarHiddenHomeAsUpContainer, mActionBarBackgroundContainerUpper, mActionBarOverScrollMessageContainer, mActionBarMockContainer;
	/**
	 * Posted with a delay from the rating dialog, so the toast shown first has time to be read
	 * before the mail or store screen opens.
	 */
	private Runnable mSendFeedback, mRateTheApp;

	private Dialog mPlayServicesAvailabilityDialog;
	private ProgressDialog mProgressLoading;
	/**
	 * Mirrors only the calls to showProgressLoading and hideProgressLoading; a dismissal of the
	 * dialog by other means does not reset it.
	 */
	private boolean mIsProgressLoadingShown;

	private CallbackManager mCallbackManager;
	private GoogleApiClient mGoogleAPIClient;
	/**
	 * Only stored and returned through the getter and setter below; this activity does not read it
	 * itself.
	 */
	private ConnectionResult mGooglePlusConnectionResult;
	/**
	 * The last known connectivity state. onNetworkConnectionChanged reacts only when a broadcast
	 * reports a different value.
	 */
	private boolean mIsNetworkConnected;
	private NetworkMonitor mNetworkMonitor;

	// comment receiver
	private boolean mIsBound;
	/**
	 * The bound comment service; it is set by the connection callback and checked for null before
	 * its listener is changed on pause and resume.
	 */
	private CommentReceiverService mCommentReceiver;
	/**
	 * Accepts only a connection to CommentReceiverService. It casts the binder to
	 * CommentReceiverBinder to reach the service and registers this activity as its comment
	 * listener; a disconnect clears both the flag and the reference.
	 */
	private ServiceConnection mCommentReceiverConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mIsBound = false;
			mCommentReceiver = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Compares the class name of the connected component, so a binding to any other
			// component is ignored.
			if (name.getClassName() != null && name.getClassName().equals(CommentReceiverService.class.getName())) {
				mIsBound = true;
				mCommentReceiver = ((CommentReceiverBinder) service).getService();
				mCommentReceiver.setListener(MainActivity.this);
			}
		}
	};

	/**
	 * The share action and share content are taken from a local-notification intent and held until
	 * the user confirms the share prompt. shareWithActivity consumes them and sets both to null.
	 */
	private EventAction mCurrentShareAction;
	private Map<String, String> mCurrentShareContent;
	/**
	 * Inflated once in setupActivityViews and reused for every dialog that asks for it.
	 * getDontAskAgainView unchecks the box before each use.
	 */
	private View mDontAskAgain;
	private CheckedTextView mDontAskAgainCheckBox;

	/**
	 * Utility Method which simply instantiates a requested Fragment class.
	 * 
	 * @param fragmentClass
	 *            The Fragment class for which an object is to be instantiated.
	 * @return Returns a new Fragment instance. If instantiation fails the null
	 *         object is returned which has to be checked.
	 */
	public static Fragment instantiateFragment(Class<? extends Fragment> fragmentClass) {
		// newInstance needs an accessible no-argument constructor. When instantiation or access
		// fails, only the two listed exceptions are caught and logged, and null is returned.
		Fragment ret = null;
		try {
			ret = fragmentClass.newInstance();
		} catch (InstantiationException e) {
			TrLog.e(MainActivity.class, "Could not instantiate fragment class!");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			TrLog.e(MainActivity.class, "Could not access null constructor in fragment class!");
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent callingIntent = getIntent();
		// The origin is worked out before any setup, so that non-launcher starts can begin loading
		// meets and utilities as early as possible.
		ActivityOrigin activityOrigin = ActivityOrigin.determineOrigin(this, callingIntent);
		// only start loading and utilities if not launched by the system (e.g. from the launcher)
		if (!ActivityOrigin.SYSTEM.equals(activityOrigin)) {
			MeetDataManager.startInitialMeetLoading(getApplicationContext());
			ApplicationUtils.startUtilities(this.getApplicationContext());
		}

		mFragmentManager = getSupportFragmentManager();
		mDialogManagerFragment = new DialogManagerFragment();
		mDialogManagerFragment.setMainActivity(this);
		// This activity is the dismiss listener of the progress dialog, so onDismiss can tell the
		// current fragment when loading was dismissed.
		mProgressLoading = new ProgressDialog(this);
		mProgressLoading.setCanceledOnTouchOutside(false);
		mProgressLoading.setOnDismissListener(this);
		mNetworkMonitor = new NetworkMonitor();
		// The initial state is read without a warning, so the first connectivity broadcast is
		// compared against the real starting state.
		mIsNetworkConnected = isNetworkConnected(false);

		// On recreation, popping the oldest entry with POP_BACK_STACK_INCLUSIVE removes that entry
		// and every entry above it. For example, a back stack of 3 drops to 0, and the activity
		// comes back at tab level.
		if (savedInstanceState != null) {
			// Handle the saved instance state if present...
			int backStackSize = mFragmentManager.getBackStackEntryCount();
			if (backStackSize > 0) {
				FragmentManager.BackStackEntry oldestEntry = mFragmentManager.getBackStackEntryAt(0);
				mFragmentManager.popBackStackImmediate(oldestEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}

		// The Google client and the animations are created before the views are bound: onStart
		// uses mGoogleAPIClient, and setupActionBar's views later start these animations.
		initializeRunnables();
		initializeGoogleAPIClient();
		initializeFacebook();
		prepareAnimations();

		// findViewById only finds views after the layout is set, so every view binding below must
		// follow this call.
		setContentView(R.layout.main_activity);

		// bind views
		setupActionBar();
		setupActivityViews();

		// construct view data
		initializeTabs();
		checkConnectivity();
		arePlayServicesAvailable();

		// Runs last because it may switch tabs, load fragments or show dialogs, and all of these
		// need the tabs, the pager and the dialog fragment to exist.
		handleOrigin(activityOrigin, callingIntent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets later getIntent calls, such as the review-dialog
		// handler reading tour extras, see the newest intent.
		setIntent(intent);
		handleOrigin(ActivityOrigin.determineOrigin(getApplicationContext(), intent), intent);
	}

	/**
	 * Turns a classified origin into the first navigation step. A SYSTEM start may open a startup
	 * tab or My Meets, a deep link loads its target fragment, a comment notification opens the
	 * chat, and a local notification shows a dialog that may carry share data.
	 */
	private void handleOrigin(ActivityOrigin origin, Intent incomingIntent) {
		switch (origin) {
			case SYSTEM:
				// On the first run, the deferred deep-link lookup starts, and an optional
				// top-level FragmentId extra picks the tab. On later runs, a logged-in user with
				// at least one subscribed meet is moved to MY_MEETS.
				if (Preferences.getInstance(getApplicationContext()).isFirstAppRun()) {
					checkForDeferredDeepLink();

					FragmentId startupFragmentId = null;
					if (incomingIntent.getExtras() != null) {
						startupFragmentId = (FragmentId) incomingIntent.getSerializableExtra(FragmentId.class.getSimpleName());
					}
					// Only top-level ids can be shown as tabs; any other id given as a startup
					// extra is ignored.
					if (startupFragmentId != null && startupFragmentId.isTopLevel()) {
						showTab(startupFragmentId);
					}
				} else {
					ActiveUser activeUser = ActiveUser.getInstance(getApplicationContext());
					if (activeUser.isLoggedIn() && !activeUser.getSubscribedMeets().isEmpty()) {
						showTab(FragmentId.MY_MEETS);
					}
				}
			break;
			case DEEP_LINK:
				handleDeepLink(incomingIntent);
			break;
			case COMMENT_NOTIFICATION_CLICK:
				onCommentNotificationClicked(incomingIntent.getExtras());
			break;
			case LOCAL_NOTIFICATION_CLICK:
				LocalNotificationManager.LocalNotificationType notificationType = LocalNotificationManager.getNotificationType(incomingIntent);
				// Without a known notification type, or a type with no dialog request code, the
				// click is neither tracked nor shown.
				if (notificationType != null && notificationType.getDialogRequestCode() != null) {
					AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.NOTIFICATION, EventAction.PRESSED, notificationType.toString(), null);

					String message = incomingIntent.getStringExtra(LocalNotificationManager.KEY_NOTIFICATION_MESSAGE);
					String title = incomingIntent.getStringExtra(LocalNotificationManager.KEY_NOTIFICATION_TITLE);
					String positiveButtonText = incomingIntent.getStringExtra(LocalNotificationManager.KEY_NOTIFICATION_BUTTON_POSITIVE);
					String negativeButtonText = incomingIntent.getStringExtra(LocalNotificationManager.KEY_NOTIFICATION_BUTTON_NEGATIVE);
					String neutralButtonText = incomingIntent.getStringExtra(LocalNotificationManager.KEY_NOTIFICATION_BUTTON_NEUTRAL);

					// lets try to get data for share
					Serializable shareAction = incomingIntent.getSerializableExtra(LocalNotificationManager.KEY_NOTIFICATION_SHARE_ACTION);
					// The share data is stored before the title and message check below. So a
					// notification without text still leaves share data behind for a later
					// SHARE_PROMPT click.
					if (shareAction != null) {
						mCurrentShareAction = (EventAction) shareAction;
						mCurrentShareContent = new HashMap<String, String>();
						mCurrentShareContent.put(Constants.SHARING_FIELD_TITLE, incomingIntent.getStringExtra("title"));
						mCurrentShareContent.put(Constants.SHARING_FIELD_LINK, incomingIntent.getStringExtra("link"));
						mCurrentShareContent.put(Constants.SHARING_FIELD_MESSAGE, incomingIntent.getStringExtra("message"));
						mCurrentShareContent.put(Constants.SHARING_FIELD_IMAGE_URL, incomingIntent.getStringExtra("image_url"));
						mCurrentShareContent.put(Constants.SHARING_FIELD_CALL_TO_ACTION, incomingIntent.getStringExtra("call_to_action"));
					}

					// Leaving the switch here skips the dialog when either the title or the
					// message is empty.
					if (StringUtils.isEmptyOrNull(title) || StringUtils.isEmptyOrNull(message)) {
						break;
					}
					// Empty texts are turned into null because showDialog turns any String,
					// including an empty one, into a button, while null is skipped.
					if (StringUtils.isEmptyOrNull(positiveButtonText)) {
						positiveButtonText = null;
					}
					if (StringUtils.isEmptyOrNull(negativeButtonText)) {
						negativeButtonText = null;
					}
					if (StringUtils.isEmptyOrNull(neutralButtonText)) {
						neutralButtonText = null;
					}
					// we need at least one button
					if (positiveButtonText == null && negativeButtonText == null && neutralButtonText == null) {
						positiveButtonText = getString(R.string.dialog_button_close);
					}

					showDialog(notificationType.getDialogRequestCode(), title, 0, message, positiveButtonText, negativeButtonText, neutralButtonText, null);
				}
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!mIsBound) {
			Intent bindIntent = new Intent(getApplicationContext(), CommentReceiverService.class);
			// The flags value is 0, with no BIND_AUTO_CREATE, so this binding does not start the
			// service; it connects only when the service is running.
			bindService(bindIntent, mCommentReceiverConnection, 0);
		}

		ActiveUser activeUser = ActiveUser.getInstance(getApplicationContext());
		// Connects the Google API client only for users logged in with Google+. The matching
		// disconnect is in onStop.
		if (activeUser.isLoggedIn() && activeUser.isLoginMethod(Traveller.LoginMethod.GOOGLE_PLUS) && !mGoogleAPIClient.isConnected()) {
			mGoogleAPIClient.connect();
		}
	}

	@Override
	protected void onStop() {
		if (mIsBound) {
			// The flag is cleared and the listener detached before unbinding, so onStart binds
			// again next time and the service stops calling back into a stopped activity.
			mIsBound = false;
			mCommentReceiver.setListener(null);
			unbindService(mCommentReceiverConnection);
		}

		ActiveUser activeUser = ActiveUser.getInstance(getApplicationContext());
		if (activeUser.isLoggedIn() && activeUser.isLoginMethod(Traveller.LoginMethod.GOOGLE_PLUS) && mGoogleAPIClient.isConnected()) {
			mGoogleAPIClient.disconnect();
		}

		// Analytics is stopped before super.onStop, as the mirror of onResume, where it is resumed
		// after super.onResume.
		AnalyticsManager.getInstance(getApplicationContext()).onStop();

		super.onStop();
	}

	@Override
	protected void onPause() {
		// if working, nullifies the associated listener in the background service
		if (mCommentReceiver != null) {
			mCommentReceiver.setListener(null);
		}

		// The receiver is registered in onResume, so connectivity broadcasts reach this activity
		// only while it is in the foreground.
		mNetworkMonitor.unregisterReceiver(this.getApplicationContext());
		ImageManager.getInstance(getApplicationContext()).onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		AnalyticsManager.getInstance(getApplicationContext()).onResume();
		// Each return to the foreground records a screen view for whichever fragment is current.
		getCurrentFragment().trackView(getApplicationContext());

		if (mCommentReceiver != null) {
			// invalidate and check if a listener can be registered
			mCommentReceiver.setListener(this);
		}

		// Facebook app activation is tracked only when the boolean resource enables it.
		if (getResources().getBoolean(R.bool.facebook_install_tracking_enabled)) {
			AppEventsLogger.activateApp(this.getApplicationContext(), getString(R.string.social_facebook_app_id));
		}

		// check for Google Play Services
		arePlayServicesAvailable();

		mNetworkMonitor.registerReceiver(this.getApplicationContext());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The current fragment gets the first chance at every item. The method returns true in all
		// cases, so the framework treats every item as consumed.
		int itemId = item.getItemId();

		if (!getCurrentFragment().onOptionsItemSelected(item)) {
			switch (itemId) {
				// In a drill-down, the home button acts like back, first asking the fragment and
				// then popping. At tab level, it returns to ALL_MEETS from any other tab.
				case android.R.id.home:
					if (mFragmentManager.getBackStackEntryCount() > 0) {
						if (!getCurrentFragment().onBackPressed()) {
							closeFragment();
						}
					} else if (!FragmentId.ALL_MEETS.equals(mCurrentId)) {
						showTab(FragmentId.ALL_MEETS);
					}
				break;
				case R.id.action_share_overflow:
					// Passing true shows the connectivity warning when offline, and in that case
					// no share dialog is opened.
					if (isNetworkConnected(true)) {
						DialogManagerFragment.showShareDialog(this, getCurrentFragment());
						AnalyticsManager.getInstance(this.getApplicationContext()).trackEvent(EventCategory.SHARING, EventAction.PRESSED, EventLabel.SHARE_MEET.toString(), null);
					}
				break;
			}
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		if (mActionBarSearchView.isActive()) {
			showSearchView(false);
		} else {
			AbstractFragment currentFragment = getCurrentFragment();
			if (currentFragment == null) {
				super.onBackPressed();
			} else {
				// Give the Fragment the opportunity to handle the back button
				// first, e.g. for more complex popping behavior
				if (!currentFragment.onBackPressed()) {
					if (!closeFragment()) {
						super.onBackPressed();
					}
				}
			}
		}
	}

	/**
	 * Creates the Tapstream tracker with the account name and key from resources, then asks it for
	 * conversion data. The result is handled on the UI thread, because it tracks the event and
	 * runs a fragment transaction through loadFragment.
	 */
	private void checkForDeferredDeepLink() {
		Config config = new Config();
		Tapstream.create(getApplication(), getString(R.string.deep_linking_tapstream_account_name), getString(R.string.deep_linking_tapstream_api_key), config);
		Tapstream tracker = Tapstream.getInstance();
		tracker.getConversionData(new TapstreamConversionListener() {
			@Override
			public void onConversionDataReceived(final DeepLinkType deepLinkType, final Bundle data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.DEEP_LINK, deepLinkType.getAction(), EventLabel.DEFERRED.toString(), null);
						loadFragment(deepLinkType.getTarget(), data);
					}
				});
			}
		});
	}

	/**
	 * An intent whose data string matches no DeepLinkType gives null, and then nothing is tracked
	 * or loaded.
	 */
	public void handleDeepLink(Intent intent) {
		DeepLinkType deepLinkType = DeepLinkType.getTypeFromUri(intent.getDataString());

		if (deepLinkType != null) {
			AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.DEEP_LINK, deepLinkType.getAction(), EventLabel.NORMAL.toString(), null);
			loadFragment(deepLinkType.getTarget(), deepLinkType.getData(intent.getData()));
		}
	}

	/**
	 * This activity is the listener for all four animations. onAnimationStart and onAnimationEnd
	 * tell them apart by comparing against these exact instances, so the instances must not be
	 * replaced.
	 */
	private void prepareAnimations() {
		mSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.an_top_to_bottom);
		mSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.an_bottom_to_top);
		mFadeInFast = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.an_fade_in_fast);
		mFadeOutFast = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.an_fade_out_fast);

		mSlideDown.setAnimationListener(this);
		mSlideUp.setAnimationListener(this);
		mFadeInFast.setAnimationListener(this);
		mFadeOutFast.setAnimationListener(this);
	}

	private void setupActionBar() {
		// The action bar is read here, after setContentView, and every other bar view is bound
		// from the inflated layout.
		mActionBar = getSupportActionBar();

		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setHomeButtonEnabled(true);

		// views
		mActionBarHiddenHomeAsUpContainer = (ViewGroup) findViewById(R.id.ActionBarBackgroundContainer_Upper_Logo);
		mActionBarHiddenHomeAsUpContainer.setOnClickListener(this);
		mActionBarFilterView = (FilterView) findViewById(R.id.ActionBarFilterView);
		mActionBarProgress = (ProgressBar) findViewById(R.id.MainActivity_ActionRefreshProgress);
		mActionBarSearchView = (SearchViewCompat) findViewById(R.id.ActionBarSearchView);

		mActionBarOverScrollProgressLeft = (ProgressBar) findViewById(R.id.MainActivity_ActionOverscrollProgress_Left);
		// Rotated by 180 degrees so that the left bar fills as the mirror image of the right one.
		mActionBarOverScrollProgressLeft.setRotation(180f);
		mActionBarOverScrollProgressRight = (ProgressBar) findViewById(R.id.MainActivity_ActionOverscrollProgress_Right);
		mActionBarOverScrollMessageContainer = (ViewGroup) findViewById(R.id.ActionBarOverScrollMessageContainer);
		mActionBarOverScrollMessageText = (TextView) findViewById(R.id.ActionBarOverScrollMessage);
		mActionBarBackgroundContainerUpper = (ViewGroup) findViewById(R.id.ActionBarBackgroundContainer_Upper);
		mActionBarMockContainer = (ViewGroup) findViewById(R.id.ActionBarBackgroundContainer_Upper_Mock);
		mActionBarMockTitle = (TextView) findViewById(R.id.ActionBarBackgroundContainer_Upper_MockTitle);
	}

	private void setupActivityViews() {
		setupActionBar();

		// The pager is the container for top-level tabs. Its page change events keep the
		// action-bar tab selection in step with swipes.
		mFragmentPageContainer = (ViewPager) findViewById(R.id.MainActivity_FragmentContainer);
		mFragmentPageContainer.setOnPageChangeListener(this);
		mFragmentPageContainer.setPageTransformer(true, new ZoomOutPageTransformer());
		// Keeps one page on each side of the visible tab alive in the pager.
		mFragmentPageContainer.setOffscreenPageLimit(1);

		mSecondaryFragmentContainer = findViewById(R.id.MainActivity_SecondaryFragmentContainer);
		mMarginTopSecondaryFragmentContainer = findViewById(R.id.MainActivity_MarginTopSecondaryFragmentContainer);

		mPagerAdapter = new FragmentPagerAdapter(mFragmentManager, mFragmentPageContainer.getId());

		// share dialog
		mShareView = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_share_options, null);

		// don't ask again
		mDontAskAgain = getLayoutInflater().inflate(R.layout.dialog_dont_ask_again, null);
		mDontAskAgainCheckBox = (CheckedTextView) mDontAskAgain.findViewById(R.id.Dialog_DontAskAgain_CheckBox);
	}

	/**
	 * At tab level, meaning the id is top-level and the back stack is empty, the fragment comes
	 * from the pager's page. Otherwise it is looked up by the tag equal to mCurrentId's string. A
	 * ContainerDialogFragment is unwrapped to its nested fragment, so callers see the screen
	 * inside the dialog. The tag lookup can return null, so the result can be null.
	 */
	private AbstractFragment getCurrentFragment() {
		Fragment result = null;
		if (mCurrentId.isTopLevel() && mFragmentManager.getBackStackEntryCount() == 0) {
			result = mPagerAdapter.getPageFragment(mFragmentPageContainer, mCurrentId);
		} else {
			result = mFragmentManager.findFragmentByTag(mCurrentId.toString());
		}
		if (result instanceof ContainerDialogFragment) {
			result = ((ContainerDialogFragment) result).getNestedFragment();
		}
		return (AbstractFragment) result;
	}

	/**
	 * Shows the new screen inside a ContainerDialogFragment tagged with its id, and records the
	 * previous id in it. onDismiss restores that id when the dialog closes.
	 * executePendingTransactions makes the dialog findable by tag at once, before mCurrentId is
	 * pointed at it.
	 */
	public void loadFragmentAsDialog(FragmentId newFragmentId, boolean showTitle, Bundle extras) {
		// get fragment and notify it that it not visible anymore
		AbstractFragment oldFragment = getCurrentFragment();
		oldFragment.setUserVisibleHint(false);

		mContainerDialogFragment = new ContainerDialogFragment();
		mContainerDialogFragment.setId(newFragmentId);
		mContainerDialogFragment.setShowTitle(showTitle);
		mContainerDialogFragment.setPrevious(mCurrentId);
		mContainerDialogFragment.setArguments(extras);
		mContainerDialogFragment.show(mFragmentManager, newFragmentId.toString());
		mFragmentManager.executePendingTransactions();

		mCurrentId = newFragmentId;
	}

	public void loadFragment(FragmentId newFragmentId, Bundle extras) {
		loadFragment(newFragmentId, FragmentRequestCode.NONE, extras);
	}

	/**
	 * Pushes a screen into the secondary container, hiding the one before it. A back-stack entry
	 * named after the old id is added when the target is not top-level or when a request code is
	 * given.
	 */
	public void loadFragment(FragmentId newFragmentId, FragmentRequestCode fragmentRequestCode, Bundle extras) {
		// refresh current fragment (top level)
		if (newFragmentId == mCurrentId) {
			closeFragment();
		}

		hideKeyboard();
		showActionBarLoading(false, false);

		// closeFragment turns this entry name back into an id with FragmentId.valueOf, so the
		// string of each id must equal its constant name.
		FragmentId oldFragmentId = mCurrentId;
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.an_fade_in_fast, R.anim.an_fade_out_fast, R.anim.an_fade_in_fast, R.anim.an_fade_out_fast);

		// hide currently active fragment
		if (getCurrentFragment() != null) {
			AbstractFragment oldFragment = getCurrentFragment();
			// A tab page the pager has not added yet (a fragment loaded from onCreate) is not
			// hidden, since the back stack cannot save a fragment the FragmentManager does not hold.
			if (oldFragment.isAdded()) {
				fragmentTransaction.hide(oldFragment);
			}

			// For example, going from tab ALL_MEETS to a non-top-level screen records an entry
			// named "ALL_MEETS". A top-level target with request code NONE adds no entry, so back
			// does not return to the old screen.
			if (!newFragmentId.isTopLevel() || !fragmentRequestCode.equals(FragmentRequestCode.NONE)) {
				fragmentTransaction.addToBackStack(oldFragmentId.toString());
			}

			// restore layout
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			mFragmentPageContainer.setVisibility(View.GONE);
			mSecondaryFragmentContainer.setVisibility(View.VISIBLE);

			// notify the fragment that it not visible anymore
			oldFragment.setUserVisibleHint(false);
		}

		mCurrentId = newFragmentId;

		// A fragment already attached under the tag is shown again, unless new arguments ask for a
		// new one (another meet's chat, say, while an older chat waits in the back stack)
		AbstractFragment newFragment = (AbstractFragment) mFragmentManager.findFragmentByTag(newFragmentId.toString());
		// A fragment already attached under this tag is shown again only when no new extras are
		// given. Passing extras, even an empty Bundle, creates a fresh instance under the same
		// tag.
		if (newFragment != null && extras == null) {
			fragmentTransaction.show(newFragment);
		} else { // otherwise instantiate the new fragment from the FragmentId
			newFragment = (AbstractFragment) instantiateFragment(newFragmentId.getFragmentClass());
			newFragment.setId(newFragmentId);
			newFragment.setArguments(extras);
			fragmentTransaction.add(R.id.MainActivity_SecondaryFragmentContainer, newFragment, newFragmentId.toString());
		}

		// Set on both paths, so a re-shown fragment also learns the request code of the new call.
		newFragment.setFragmentRequestCode(fragmentRequestCode);

		// prepare UI for fragment
		onPreFragmentChange(newFragmentId);
		fragmentTransaction.commit();
		mFragmentManager.executePendingTransactions();
		onFragmentChange();
	}

	private void checkConnectivity() {
		// Checked once at creation without the built-in warning, so that this method shows its own
		// network warning dialog.
		if (!isNetworkConnected(false)) {
			DialogManagerFragment.showNetworkConnectionWarning(this, false);
		}
	}

	public void hideKeyboard() {
		// check for current focused view:
		View focus = getCurrentFocus();
		// With no focused view there is no window token to pass, so the keyboard is left as it is.
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the current state, so calling this while the keyboard is open
		// hides it.
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	public void showActionBar(boolean show) {
		if (show) {
			mActionBar.show();
			// The top margin comes back only for fragments that do not ask to draw under the
			// action bar.
			if (!getCurrentFragment().requiresOverlayActionBar()) {
				mMarginTopSecondaryFragmentContainer.setVisibility(View.VISIBLE);
			}
		} else {
			mActionBar.hide();
			mMarginTopSecondaryFragmentContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * The margin view reserves the space below the action bar. Hiding it lets the content extend
	 * beneath an overlaid bar.
	 */
	public void overlayActionBar(boolean overlay) {
		if (overlay) {
			mMarginTopSecondaryFragmentContainer.setVisibility(View.GONE);
		} else {
			mMarginTopSecondaryFragmentContainer.setVisibility(View.VISIBLE);
		}
	}

	public void setActionBarBackground(Drawable backgroundDrawable) {
		mActionBar.setBackgroundDrawable(backgroundDrawable);
	}

	/**
	 * Pops the top back-stack entry and returns true. With an empty back stack it changes nothing
	 * and returns false, and callers use that to fall back to system behaviour.
	 */
	public boolean closeFragment() {

		boolean result = true;
		int backStackSize = mFragmentManager.getBackStackEntryCount();
		if (backStackSize > 0) {
			hideKeyboard();

			// The top entry's name is the id of the screen that was hidden when this one was
			// pushed, which is the screen to return to.
			FragmentManager.BackStackEntry previousBackStackEntry = mFragmentManager.getBackStackEntryAt(backStackSize - 1);
			FragmentId newId = FragmentId.valueOf(previousBackStackEntry.getName());

			// The current fragment is detached in its own transaction, then popBackStackImmediate
			// reverses the push, which shows the hidden fragment again and removes the one that
			// was added.
			onPreFragmentChange(newId);
			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			fragmentTransaction.detach(getCurrentFragment());

			fragmentTransaction.commit();
			mFragmentManager.popBackStackImmediate();

			// restore layout
			if (backStackSize == 1) {
				mCurrentId = mPagerAdapter.getFragmentId(mFragmentPageContainer.getCurrentItem());

				mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				mSecondaryFragmentContainer.setVisibility(View.GONE);
				mFragmentPageContainer.setVisibility(View.VISIBLE);
			} else {
				mCurrentId = newId;
			}

			// Runs the detach transaction before onFragmentChange reads the current fragment.
			mFragmentManager.executePendingTransactions();
			onFragmentChange();
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * The result goes to the fragment that is current after the pop, which is the screen that
	 * opened the closed one. Nothing is delivered when there was nothing to close.
	 */
	public boolean closeFragmentWithResult(FragmentRequestCode fragmentRequestCode, int resultCode, Bundle data) {
		boolean result = closeFragment();
		if (result) {
			getCurrentFragment().onFragmentResult(fragmentRequestCode, resultCode, data);
		}
		return result;
	}

	/**
	 * Syncs the action bar with the current fragment: the options menu, the up arrow when the back
	 * stack is non-empty, the filter listener, view tracking, the background drawable and the
	 * overlay margin.
	 */
	public void onFragmentChange() {
		supportInvalidateOptionsMenu();

		boolean isDrilledDown = mFragmentManager.getBackStackEntryCount() > 0;
		AbstractFragment newFragment = getCurrentFragment();

		// drill down / display back button
		mActionBar.setDisplayHomeAsUpEnabled(isDrilledDown);
		// filtering
		mActionBarFilterView.setFilterListener(newFragment);

		newFragment.trackView(getApplicationContext());

		int actionbarBackgroundResId = newFragment.getActionBarBackgroundResId();
		// The fragment supplies a drawable resource id, which must name a real drawable for
		// getDrawable to succeed.
		setActionBarBackground(getResources().getDrawable(actionbarBackgroundResId));
		overlayActionBar(newFragment.requiresOverlayActionBar());
	}

	private void initializeRunnables() {
		mSendFeedback = new Runnable() {
			@Override
			public void run() {
				ApplicationUtils.sendFeedbackEmail(MainActivity.this);
			}
		};

		mRateTheApp = new Runnable() {
			@Override
			public void run() {
				ApplicationUtils.startPlayStoreActivity(MainActivity.this);
			}
		};
	}

	/**
	 * Walks FragmentId.values() in declaration order and gives top-level ids consecutive pager
	 * positions. For example, with constants A (top-level), B (not) and C (top-level), A gets
	 * position 0 and C gets 1. Each tab icon is found by a name built from the icon prefix, the
	 * tab prefix and the id string.
	 */
	private void initializeTabs() {
		// add action bar tabs
		int index = 0;
		for (FragmentId fragmentId : FragmentId.values()) {
			if (fragmentId.isTopLevel()) {
				int iconResourceId = ResourceUtils.getResourceIdByName(this, Constants.ICON_PREFIX + Constants.TAB_PREFIX + fragmentId.toString(), Constants.ResourceType.DRAWABLE);

				ActionBar.Tab tab = mActionBar.newTab().setIcon(iconResourceId).setTabListener(this);
				tab.setTag(fragmentId);
				mActionBar.addTab(tab);
				mPagerAdapter.setFragmentId(index, fragmentId);
				index++;
			}
		}
		// The adapter is attached only after every position has its id, so the pager never asks
		// for an unmapped page.
		mFragmentPageContainer.setAdapter(mPagerAdapter);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}

	/**
	 * Also writes the mock title, which stays visible while the real action bar is hidden for the
	 * swipe-down hint.
	 */
	public void setTitle(String title) {
		mActionBar.setTitle(title);
		mActionBarMockTitle.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		mActionBar.setTitle(titleId);
		mActionBarMockTitle.setText(titleId);
	}

	public void setSubtitle(String title) {
		mActionBar.setSubtitle(title);
	}

	public void setSubtitle(int titleId) {
		mActionBar.setSubtitle(titleId);
	}

	public void onPreFragmentChange(FragmentId newFragmentId) {
		showSearchView(false);

		// A title resource id of 0 keeps both the current title and the current subtitle.
		int titleResourceId = newFragmentId.getTitleResId();
		if (titleResourceId != 0) {
			setTitle(titleResourceId);
			// by default, subtitle should be empty
			setSubtitle(null);
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
		hideKeyboard();
		changeTabSelectionState(tab, true);
		// set the new UI state
		onPreFragmentChange((FragmentId) tab.getTag());

		// change page and Fragment
		mFragmentPageContainer.setCurrentItem(tab.getPosition());

		mCurrentId = mPagerAdapter.getFragmentId(tab.getPosition());

		onFragmentChange();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
		changeTabSelectionState(tab, false);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
		// nothing to do
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		hideKeyboard();
		// scroll to selected tab
		if (mActionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
			mActionBar.setSelectedNavigationItem(position);
		}
	}

	/**
	 * The unselected state uses an empty prefix, so its resource name matches the one
	 * initializeTabs used for the first icon.
	 */
	private void changeTabSelectionState(ActionBar.Tab tab, boolean isSelected) {
		// generate resource id name
		// expected pattern is: ic_tab_[selected_]fragmentId

		FragmentId fragmentId = null;
		String prefix = isSelected ? Constants.SELECTED_PREFIX : "";

		fragmentId = mPagerAdapter.getFragmentId(tab.getPosition());
		tab.setIcon(ResourceUtils.getResourceIdByName(this, Constants.ICON_PREFIX + Constants.TAB_PREFIX + prefix + fragmentId.toString(), Constants.ResourceType.DRAWABLE));
	}


	/**
	 * Applied only when the id matches the current screen, so a fragment that is no longer visible
	 * cannot overwrite the filter options.
	 */
	public void prepareFiltering(int filterOptionsStringArrayId, int singleItemCountStringResId, int multiItemCountStringResId, FilterView.FilterOption initialOption, FragmentId id) {
		if (id.equals(mCurrentId)) {
			mActionBarFilterView.setFilterOptions(filterOptionsStringArrayId);
			mActionBarFilterView.setItemCountResources(singleItemCountStringResId, multiItemCountStringResId);
		}
	}

	public void enableFiltering(boolean enable) {
		// INVISIBLE keeps the view's layout space. The filter option is reset whether filtering is
		// enabled or disabled.
		int visibility = enable ? View.VISIBLE : View.INVISIBLE;
		mActionBarFilterView.setVisibility(visibility);
		mActionBarFilterView.resetFilterOption();
	}


	/**
	 * Requests the Activity to show a dialog with the parameters set in the
	 * <code>dialogRequestCode</code> specified. Any dialog already added is
	 * removed first.
	 * 
	 * @param dialogRequestCode
	 *            The code with which the DialogManagerFragment was requested.
	 * @param title
	 *            The title of this dialog, either a String or a string
	 *            resource id. Any other type aborts the dialog.
	 * @param iconResId
	 *            The resource id for the icon to be displayed in this dialog.
	 * @param message
	 *            The content message of this dialog, either a String or a
	 *            string resource id. Any other type aborts the dialog.
	 * @param positive
	 *            The positive button text (String or resource id), else null.
	 * @param negative
	 *            The negative button text (String or resource id), else null.
	 * @param neutral
	 *            The neutral button text (String or resource id), else null.
	 *            If no button text is set at all, no dialog is shown.
	 * @param extraView
	 *            Set this to null if you don't need to display any extra view
	 *            in your dialog, else provide a view.
	 */
	public void showDialog(DialogManagerFragment.DialogRequestCode dialogRequestCode, Object title, int iconResId, Object message, Object positive, Object negative, Object neutral, View extraView) {
		boolean isShown = false;

		// The shared dialog fragment is removed synchronously, so the same instance can be set up
		// and shown again below.
		if (mDialogManagerFragment.isAdded()) {
			mFragmentManager.beginTransaction().remove(mDialogManagerFragment).commit();
			mFragmentManager.executePendingTransactions();
		}

		hideKeyboard();

		mDialogManagerFragment.setRequestCode(dialogRequestCode);
		// initial icon
		mDialogManagerFragment.setIconResId(iconResId);
		// A primitive int passed here arrives boxed as an Integer and counts as a resource id;
		// null and any other type end the call. The request code and icon are already set when it
		// returns.
		if (message instanceof String) {
			mDialogManagerFragment.setMessageString((String) message);
		} else if (message instanceof Integer) {
			mDialogManagerFragment.setMessageResId((Integer) message);
		} else {
			TrLog.v(this.getClass(), "Invalid message argument type provided, can't show dialog!");
			return;
		}

		if (title instanceof String) {
			mDialogManagerFragment.setTitleString((String) title);
		} else if (title instanceof Integer) {
			mDialogManagerFragment.setTitleResId((Integer) title);
		} else {
			TrLog.v(this.getClass(), "Invalid title argument type provided, can't show dialog!");
			return;
		}

		// hasButtons becomes true as soon as any button argument is a String or an Integer; null
		// arguments add no button.
		boolean hasButtons = false;
		if (positive instanceof String) {
			mDialogManagerFragment.setPositiveString((String) positive);
			hasButtons = true;
		} else if (positive instanceof Integer) {
			mDialogManagerFragment.setPositiveResId((Integer) positive);
			hasButtons = true;
		}

		if (negative instanceof String) {
			mDialogManagerFragment.setNegativeString((String) negative);
			hasButtons = true;
		} else if (negative instanceof Integer) {
			mDialogManagerFragment.setNegativeResId((Integer) negative);
			hasButtons = true;
		}

		if (neutral instanceof String) {
			mDialogManagerFragment.setNeutralString((String) neutral);
			hasButtons = true;
		} else if (neutral instanceof Integer) {
			mDialogManagerFragment.setNeutralResId((Integer) neutral);
			hasButtons = true;
		}

		if (hasButtons) {
			mDialogManagerFragment.setExtraView(extraView);
			mDialogManagerFragment.show(mFragmentManager, DialogManagerFragment.class.getSimpleName());
			isShown = true;
		}
		if (!isShown) {
			// abort
			TrLog.v(this.getClass(), "Invalid message arguments, no button texts set!");
		}
	}

	/**
	 * @param dialogRequestCode
	 *            The dialog request code on whose event the control is passed
	 *            to this callback to take action.
	 * @param which
	 *            The button clicked in dialog.
	 */
	public void onInternalDialogButtonClicked(DialogManagerFragment.DialogRequestCode dialogRequestCode, int which) {
		switch (dialogRequestCode) {
			case RATE_THE_APP:
				// A Handler created here posts to the UI thread's looper, and the delay matches
				// the long toast's duration, so the toast is shown before the next screen opens.
				Handler handler = new Handler();
				// A click on any button other than positive or negative keeps the NEUTRAL label
				// and opens nothing.
				EventLabel label = EventLabel.NEUTRAL;

				if (which == DialogInterface.BUTTON_POSITIVE) {
					label = EventLabel.POSITIVE;
					Toast.makeText(getApplicationContext(), R.string.setting_rate_like_it_toast, Toast.LENGTH_LONG).show();
					// open playstore
					handler.postDelayed(mRateTheApp, Constants.DELAY_TOAST_LENGTH_LONG);

				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					label = EventLabel.NEGATIVE;
					Toast.makeText(getApplicationContext(), R.string.setting_rate_needs_work_toast, Toast.LENGTH_LONG).show();
					// open feedback mail activity
					handler.postDelayed(mSendFeedback, Constants.DELAY_TOAST_LENGTH_LONG);
				}
				AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.APP_RATING, EventAction.PRESSED, label.toString(), null);
			break;
			case LOGIN_PROMPT:
				// The profile tab is opened only when the current screen is a top-level tab.
				if (which == DialogInterface.BUTTON_POSITIVE && mCurrentId.isTopLevel()) {
					showTab(FragmentId.USER_PROFILE);
				}
			break;
			case WRITE_REVIEW:
			case LEAVE_REVIEW:
				boolean positiveBtnClicked = (which == DialogInterface.BUTTON_POSITIVE);
				if (positiveBtnClicked) {
					// These extras come from the latest intent, which onNewIntent keeps with
					// setIntent. A 0 id or a missing date leaves the plain URL, e.g. operator 12
					// and tour 345 give "#12-345-" followed by the yyyyMMdd departure date.
					long tourId = getIntent().getLongExtra("tour_id", 0);
					long operatorId = getIntent().getLongExtra("operator_id", 0);
					Date departureDate = (Date) getIntent().getSerializableExtra("departure_date");
					String url = getString(R.string.most_amazing_tour_page);
					if (tourId != 0 && operatorId != 0 && departureDate != null) {
						url += "#" + operatorId + "-" + tourId + "-" + StringUtils.getStringFromDate(departureDate, Constants.DEPARTURE_DATE_FORMAT_INTRINSIC);
					}
					WebFragment.openInBrowser(this, url);
				}
				// A positive choice is tracked with no value, and a negative one with the value 1.
				AnalyticsManager.getInstance(getApplicationContext())
					.trackEvent(EventCategory.REVIEW, EventAction.REVIEW_PROMPT_OPTION_SELECTED, positiveBtnClicked ? EventLabel.POSITIVE.toString() : EventLabel.NEGATIVE.toString(), positiveBtnClicked ? null : Long.valueOf(1L));
			break;
			case SHARE_PROMPT:
				// Sharing runs only with both share fields set, which handleOrigin does for local
				// notifications that carry a share action.
				if (which == DialogInterface.BUTTON_POSITIVE && mCurrentShareContent != null && mCurrentShareAction != null) {
					shareWithActivity();
				}
			break;
		}
		getCurrentFragment().onInternalDialogButtonClicked(dialogRequestCode, which);
	}


	/**
	 * Runs the stored share through a headless, retained ShareFragment. The fragment is reused
	 * from the field, else found by its tag, else created and added, and it is attached
	 * synchronously before share is called. Both share fields are then cleared, so a repeated
	 * prompt click does nothing.
	 */
	private void shareWithActivity() {
		if (mCurrentShareContent == null || mCurrentShareAction == null) {
			TrLog.w(getClass(), new IllegalStateException("Share data incomplete!"));
			return;
		}
		if (mShareFragment == null) {
			// attempt to restore a fragment in the manager
			mShareFragment = (ShareFragment) mFragmentManager.findFragmentByTag(ShareFragment.SHARE_FRAGMENT_TAG);
		}
		if (mShareFragment == null) {
			// add the headless fragment as none was found
			mShareFragment = new ShareFragment();
			mShareFragment.setRetainInstance(true);
			mFragmentManager.beginTransaction().add(mShareFragment, ShareFragment.SHARE_FRAGMENT_TAG).commit();
			mFragmentManager.executePendingTransactions();
		}
		// perform the share action in the fragment
		mShareFragment.share(mCurrentShareContent, mCurrentShareAction);
		// reset retained share data
		mCurrentShareContent = null;
		mCurrentShareAction = null;
	}

	/**
	 * Also records a new view for the current fragment, because the dialog had covered it.
	 * onDismiss calls this with a null code after a container dialog closes.
	 */
	public void onInternalDialogDismissed(DialogManagerFragment.DialogRequestCode dialogRequestCode) {
		AbstractFragment current = getCurrentFragment();
		// pass dialog callback to fragment
		current.onInternalDialogDismissed(dialogRequestCode);
		current.trackView(this.getApplicationContext());
	}


	/*
	 * Navigation/Action Bar related methods
	 */
	private void showSearchView(boolean show) {
		// The upper container is made visible first, so the fade-out below animates a visible
		// view. onAnimationEnd then sets it to INVISIBLE.
		mActionBarBackgroundContainerUpper.setVisibility(View.VISIBLE);

		if (show) {
			AbstractFragment currentFragment = getCurrentFragment();
			// Returns before the search view is activated, so a fragment without data keeps the
			// normal action bar.
			if (!currentFragment.hasData()) {
				// no search without data
				return;
			}
			mActionBar.hide();
			if (currentFragment instanceof SearchViewCompat.SearchListener) {
				mActionBarSearchView.setSearchListener((SearchViewCompat.SearchListener) currentFragment);
			}
		} else {
			mActionBarBackgroundContainerUpper.startAnimation(mFadeOutFast);
			mActionBar.show();
		}

		mActionBarSearchView.setActive(show);
	}

	/**
	 * The overscroll message is reset to the refreshing text on every call. An animated show
	 * leaves the visibility as it is until onAnimationEnd sets it to VISIBLE, while a hide sets
	 * INVISIBLE at once, even while the fade-out runs.
	 */
	public void showActionBarLoading(boolean show, boolean animate) {
		mActionBarOverScrollMessageText.setText(R.string.actionbar_refreshing);
		if (show) {
			if (animate) {
				mActionBarProgress.startAnimation(mFadeInFast);
			} else {
				mActionBarProgress.setVisibility(View.VISIBLE);
			}
		} else {
			if (animate) {
				mActionBarProgress.startAnimation(mFadeOutFast);
			}
			mActionBarProgress.setVisibility(View.INVISIBLE);
		}
	}

	public FilterView getFilterView() {
		return mActionBarFilterView;
	}

	public SearchViewCompat getSearchView() {
		return mActionBarSearchView;
	}

	/**
	 * Returns the single shared share view after pointing all four buttons at the given listener,
	 * which replaces the previous caller's listener.
	 */
	public View getShareView(View.OnClickListener callback) {
		mShareView.findViewById(R.id.ShareDialog_ButtonFacebook).setOnClickListener(callback);
		mShareView.findViewById(R.id.ShareDialog_ButtonGPlus).setOnClickListener(callback);
		mShareView.findViewById(R.id.ShareDialog_ButtonEmail).setOnClickListener(callback);
		mShareView.findViewById(R.id.ShareDialog_ButtonSMS).setOnClickListener(callback);
		return mShareView;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveFragmentStates(outState);
	}

	private void saveFragmentStates(Bundle outState) {
		// The current id is stored under the FragmentId simple name, the same key handleOrigin
		// reads from intent extras.
		outState.putSerializable(FragmentId.class.getSimpleName(), mCurrentId);

		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			// try to save state of all fragments
			List<Fragment> fragments = fm.getFragments();
			if (fragments != null) {
				for (Fragment f : fragments) {
					if (f instanceof AbstractFragment) {
						fm.saveFragmentInstanceState(f);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideKeyboard();
		// invalidate first app run state
		Preferences.getInstance(getApplicationContext()).invalidateFirstRun();
		// dereference currently known objects
		cleanUp();
	}

	/**
	 * Returns false and shows Google's error dialog when Play Services are unavailable. While that
	 * dialog is showing, no new check runs and true is returned. If getErrorDialog yields no
	 * dialog, false is returned with nothing shown. Dismissing the dialog finishes the activity
	 * through onDismiss.
	 */
	private boolean arePlayServicesAvailable() {
		if (mPlayServicesAvailabilityDialog == null || !mPlayServicesAvailabilityDialog.isShowing()) {
			// check for Google Play Services
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getApplicationContext());
			if (resultCode != ConnectionResult.SUCCESS) {
				mPlayServicesAvailabilityDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, Constants.REQUEST_CODE_GOOGLE_PLUS_RESOLVE_ERROR);
				if (mPlayServicesAvailabilityDialog != null) {
					// add yourself as a dismiss listener to the dialog
					mPlayServicesAvailabilityDialog.setOnDismissListener(this);
					mPlayServicesAvailabilityDialog.show();
				}

				return false;
			}
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		// A tap on the logo container in the upper bar closes the search view and the keyboard.
		switch (view.getId()) {
			case R.id.ActionBarBackgroundContainer_Upper_Logo:
				hideKeyboard();
				showSearchView(false);
			break;
		}
	}

	/**
	 * Ids that are not top-level are ignored. From a drill-down, one closeFragment call runs
	 * before the pager moves to the tab's position.
	 */
	public void showTab(FragmentId id) {
		if (id.isTopLevel()) {
			if (!mCurrentId.isTopLevel()) {
				closeFragment();
			}
			mFragmentPageContainer.setCurrentItem(mPagerAdapter.indexOf(id));
		}
	}

	public void setOverScrollProgress(int percent) {
		mActionBarOverScrollProgressLeft.setProgress(percent);
		mActionBarOverScrollProgressRight.setProgress(percent);
	}

	/**
	 * Showing makes the mock bar and the message visible and hides the real bar. Hiding plays the
	 * slide-down, whose start shows the real bar again and whose end hides the hint views.
	 */
	public void showSwipeDownHint(boolean show) {
		if (show) {
			mActionBarMockContainer.setVisibility(View.VISIBLE);
			mActionBarOverScrollMessageContainer.setVisibility(View.VISIBLE);
			mActionBarOverScrollMessageText.setText(R.string.actionbar_swipe_down);
			mActionBarOverScrollMessageText.setVisibility(View.VISIBLE);
			mActionBar.hide();
		}
		mActionBarOverScrollMessageText.startAnimation(show ? mSlideUp : mSlideDown);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Dispatch is by instance identity against the four animations made in prepareAnimations.
		// A fade-in ends with the progress bar VISIBLE, and a fade-out ends with the upper
		// container INVISIBLE.
		if (animation.equals(mSlideDown)) {
			mActionBarOverScrollMessageContainer.setVisibility(View.GONE);
			mActionBarOverScrollMessageText.setVisibility(View.GONE);
			mActionBarMockContainer.setVisibility(View.GONE);
		}
		if (animation.equals(mFadeInFast)) {
			mActionBarProgress.setVisibility(View.VISIBLE);
		} else if (animation.equals(mFadeOutFast)) {
			mActionBarBackgroundContainerUpper.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (animation.equals(mSlideDown)) {
			mActionBar.show();
		}
	}

	/**
	 * Builds a Plus client with the activity type from resources and both Plus scopes, and routes
	 * connection callbacks to this activity. onStart connects it only for Google+ logins.
	 */
	private void initializeGoogleAPIClient() {
		String gPlusAddActivityString = getString(R.string.social_gplus_action_add_activity);
		Plus.PlusOptions googlePlusOptions = new Plus.PlusOptions.Builder().addActivityTypes(gPlusAddActivityString).build();

		mGoogleAPIClient = new GoogleApiClient.Builder(getApplicationContext()).addApi(Plus.API, googlePlusOptions).addScope(Plus.SCOPE_PLUS_LOGIN).addScope(Plus.SCOPE_PLUS_PROFILE)
			.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
	}

	private void initializeFacebook() {
		mCallbackManager = CallbackManager.Factory.create();
		// initialize this AFTER initializing the CallbackManager
		LoginManager.getInstance().registerCallback(mCallbackManager, this);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// While a share is running, Google connection events go to the share fragment; otherwise
		// they go to the current fragment.
		if (mShareFragment != null && mShareFragment.isSharing()) {
			mShareFragment.onConnectionFailed(result);
		} else {
			getCurrentFragment().onConnectionFailed(result);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		if (mGoogleAPIClient != null) {
			// Nothing is forwarded unless the client still exists and Plus returns a current
			// person.
			Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleAPIClient);
			if (currentPerson != null) {
				if (mShareFragment != null && mShareFragment.isSharing()) {
					mShareFragment.onConnected(bundle);
				} else {
					getCurrentFragment().onConnected(bundle);
				}
			}
		}
	}

	// + connection delegate methods *** google plus sign in ***
	@Override
	public void onConnectionSuspended(int cause) {
		getCurrentFragment().onConnectionSuspended(cause);
	}

	/* FRAGMENT FORWARDS FROM MAIN ACTIVITY FOR ACTIVITY RESULT */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// The target is chosen before the Facebook callback manager runs, so a change in sharing
		// state caused by that callback does not redirect this result.
		Fragment target;
		if (mShareFragment != null && mShareFragment.isSharing()) {
			target = mShareFragment;
		} else {
			target = getCurrentFragment();
		}

		super.onActivityResult(requestCode, responseCode, intent);

		// facebook callback
		mCallbackManager.onActivityResult(requestCode, responseCode, intent);

		// forward
		target.onActivityResult(requestCode, responseCode, intent);
	}

	// gplus client getter
	public GoogleApiClient getGoogleAPIClient() {
		return mGoogleAPIClient;
	}

	// gplus connection result getter and setter
	public ConnectionResult getGPlusConnectionResult() {
		return mGooglePlusConnectionResult;
	}

	public void setGPlusConnectionResult(ConnectionResult result) {
		mGooglePlusConnectionResult = result;
	}

	/* END FRAGMENT FORWARDS FROM MAIN ACTIVITY FOR ACTIVITY RESULT */

	@Override
	public void onSuccess(LoginResult loginResult) {
		// Facebook login outcomes follow the same routing: to the share fragment while it is
		// sharing, else to the current fragment.
		if (mShareFragment != null && mShareFragment.isSharing()) {
			mShareFragment.onSuccess(loginResult);
		} else {
			getCurrentFragment().onSuccess(loginResult);
		}
		TrLog.i(this.getClass(), "Successfully authenticated with Facebook!");
	}

	@Override
	public void onCancel() {
		if (mShareFragment != null && mShareFragment.isSharing()) {
			mShareFragment.onCancel();
		} else {
			getCurrentFragment().onCancel();
		}
		TrLog.i(this.getClass(), "The User cancelled the authentication!");
	}

	@Override
	public void onError(FacebookException exception) {
		if (mShareFragment != null && mShareFragment.isSharing()) {
			mShareFragment.onError(exception);
		} else {
			getCurrentFragment().onError(exception);
		}
		TrLog.w(this.getClass(), "Facebook error while authenticating!", exception);
	}

	/**
	 * Each show sets the flag that isProgressLoadingShown reports, and hideProgressLoading clears
	 * it.
	 */
	public void showProgressLoading(String titleString) {
		mProgressLoading.setTitle(titleString);
		mProgressLoading.show();
		mIsProgressLoadingShown = true;
	}

	public void showProgressLoading(int titleResId) {
		mProgressLoading.setTitle(titleResId);
		mProgressLoading.show();
		mIsProgressLoadingShown = true;
	}

	public void hideProgressLoading() {
		mProgressLoading.dismiss();
		mIsProgressLoadingShown = false;
	}

	public boolean isProgressLoadingShown() {
		return mIsProgressLoadingShown;
	}

	/**
	 * Drops the view, dialog and client references and clears the pager adapter. It unregisters
	 * the network receiver again, relying on NetworkMonitor to swallow the error when it is
	 * already unregistered, and stops the application utilities.
	 */
	private void cleanUp() {
		mActionBar = null;
		mActionBarProgress = null;
		mActionBarHiddenHomeAsUpContainer = null;
		mActionBarSearchView = null;
		mActionBarFilterView = null;

		mActionBarOverScrollProgressLeft = null;
		mActionBarOverScrollProgressRight = null;
		mActionBarOverScrollMessageContainer = null;
		mActionBarOverScrollMessageText = null;
		mActionBarMockContainer = null;
		mActionBarBackgroundContainerUpper = null;
		mActionBarMockTitle = null;

		mFragmentPageContainer = null;
		mSecondaryFragmentContainer = null;
		mMarginTopSecondaryFragmentContainer = null;

		mProgressLoading = null;
		mPlayServicesAvailabilityDialog = null;

		mShareView = null;

		mPagerAdapter.cleanUp();
		mPagerAdapter = null;

		mCallbackManager = null;

		mGoogleAPIClient = null;

		mNetworkMonitor.unregisterReceiver(this.getApplicationContext());
		mNetworkMonitor = null;

		mCommentReceiver = null;
		mCommentReceiverConnection = null;

		mDontAskAgain = null;
		mDontAskAgainCheckBox = null;

		ApplicationUtils.stopUtilities(this.getApplicationContext());
	}

	// comment receiver events
	@Override
	public boolean onCommentReceived(final Meet updatedMeet) {
		// Starting from false, the |= leaves handled equal to the fragment's own answer. When the
		// fragment is not a comment listener, a toast is shown and false is returned, so the
		// caller sees the comment as unhandled.
		boolean handled = false;
		AbstractFragment currentFragment = getCurrentFragment();
		if (currentFragment instanceof CommentReceiverService.CommentListener) {
			handled |= ((CommentReceiverService.CommentListener) currentFragment).onCommentReceived(updatedMeet);
		} else {
			// shows a toast informing the user about still unread message
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, getString(R.string.push_you_have_new_messages, Meet.getMeetTitle(updatedMeet)), Toast.LENGTH_LONG).show();
				}
			});
		}
		return handled;
	}

	@Override
	public void onCommentNotificationClicked(Bundle extras) {
		// broadcast that the notification of this meet was dismissed
		Intent notificationReceiverIntent = new Intent(CommentReceiverService.ACTION_NOTIFICATION_DISMISSED);
		// getLong returns 0 when the extras carry no meet_id, and that 0 is then broadcast.
		long id = extras.getLong("meet_id");
		notificationReceiverIntent.putExtra("meet_id", id);
		sendBroadcast(notificationReceiverIntent);

		// track event
		AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.NOTIFICATION, EventAction.PRESSED, EventLabel.MEET_NOTIFICATION.toString(), null);

		AbstractFragment current = getCurrentFragment();
		// An open chat handles the notification itself. Otherwise a new MEET_CHAT is loaded, and
		// because the extras are non-null, loadFragment creates a fresh instance instead of
		// reusing one.
		if (current instanceof MeetChatFragment) {
			((MeetChatFragment) current).onCommentNotificationClicked(extras);
		} else {
			loadFragment(FragmentId.MEET_CHAT, extras);
		}
	}

	public void dismissDialog() {
		if (mDialogManagerFragment != null) {
			mDialogManagerFragment.dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog.equals(mPlayServicesAvailabilityDialog)) {
			finish();
		} else if (dialog.equals(mProgressLoading)) {
			getCurrentFragment().onProgressLoadingDismissed();
		} else if (mContainerDialogFragment != null && dialog.equals(mContainerDialogFragment.getDialog())) {
			// The previous id is restored first, so onInternalDialogDismissed reaches the screen
			// that was under the dialog.
			mCurrentId = mContainerDialogFragment.getPrevious();
			mContainerDialogFragment = null;
			onInternalDialogDismissed(null);
		}
	}

	private boolean isNetworkConnected(boolean showWarning) {
		return ApplicationUtils.isNetworkConnected(getApplicationContext(), showWarning);
	}

	/**
	 * Acts only when the state differs from the stored one. For example, going from connected to
	 * disconnected tracks DISCONNECTED, shows the connection-lost toast and notifies the fragment.
	 * On reconnect, it also sends a ToggleNotificationsRequest with no callback.
	 */
	public void onNetworkConnectionChanged(boolean isConnected) {
		AbstractFragment currentFragment = getCurrentFragment();
		if (mIsNetworkConnected != isConnected) {
			mIsNetworkConnected = isConnected;
			AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.NETWORK, EventAction.STATE_CHANGED, mIsNetworkConnected ? EventLabel.CONNECTED.toString() : EventLabel.DISCONNECTED.toString(), null);
			Toast.makeText(getApplicationContext(), mIsNetworkConnected ? R.string.toast_connection_established : R.string.toast_connection_lost, Toast.LENGTH_SHORT).show();
			if (currentFragment != null) {
				currentFragment.onConnectionChanged(mIsNetworkConnected);
			}
			if (mIsNetworkConnected) {
				// in case the user inserted some text while offline, and toggled active the notifications before
				RequestHandler.executeRequestAsync(new ToggleNotificationsRequest(getApplicationContext()), null);
			}
		}
	}

	@Override
	public void onSupportActionModeStarted(ActionMode mode) {
		super.onSupportActionModeStarted(mode);
		AbstractFragment currentFragment = getCurrentFragment();
		if (currentFragment != null) {
			currentFragment.onActionModeStarted(mode);
		}
	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode) {
		super.onSupportActionModeFinished(mode);
		AbstractFragment currentFragment = getCurrentFragment();
		if (currentFragment != null) {
			currentFragment.onActionModeFinished(mode);
		}
	}

	/**
	 * False when either fragment is null; otherwise the check uses equals against the resolved
	 * current fragment.
	 */
	public boolean isFragmentActive(AbstractFragment fragment) {
		AbstractFragment currentFragment = getCurrentFragment();
		return fragment != null && currentFragment != null && fragment.equals(currentFragment);
	}

	public boolean isDontAskAgainChecked() {
		return mDontAskAgainCheckBox.isChecked();
	}

	public View getDontAskAgainView() {
		// The checkbox is reset on each call, and isDontAskAgainChecked then reads the same shared
		// view.
		mDontAskAgainCheckBox.setChecked(false);
		return mDontAskAgain;
	}

	/**
	 * Listens for connectivity broadcasts but ignores the intent's content and reads the live
	 * state again through ApplicationUtils.
	 */
	private final class NetworkMonitor extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			MainActivity.this.onNetworkConnectionChanged(MainActivity.this.isNetworkConnected(false));
		}
		public void unregisterReceiver(Context context) {
			try {
				// Context.unregisterReceiver throws IllegalArgumentException for a receiver that
				// is not registered, which the catch below absorbs.
				context.unregisterReceiver(this);
			} catch (IllegalArgumentException iae) {
				// registerReceiver && unregisterReceiver won't be called the same number of times
			}
		}

		public void registerReceiver(Context context) {
			// Registered on the application context, as the unregister calls in onPause and
			// cleanUp are.
			context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	public CallbackManager getCallbackManager() {
		return mCallbackManager;
	}
}
