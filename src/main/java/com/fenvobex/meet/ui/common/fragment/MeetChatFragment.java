/*
 * Shows the chat of one meet: a list of comments, an input box with buttons to send text or a
 * photo, a tour-info side drawer and a referral banner. The meet and its comments are read from
 * the local database first and then from the server. loadData runs mMeetLoaded, which sets up the
 * title, drawer and banner and requests comments; their response runs mRefreshList to fill the
 * adapter. Sending goes through postComment, postPhoto or, when the fragment was opened with the
 * CREATE_MEET code, submitMeet, and each response listener either reloads through loadData or
 * takes the optimistic comment out again with removeOnFail. Network callbacks hand UI work to the
 * UI thread with runOnUiThread, and mImageUploadInProgress carries a pending photo across the
 * camera, gallery, confirmation and login steps.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.targets.ViewTarget;
import com.facebook.AccessToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.analytics.EventCategory;
import com.fenvobex.meet.analytics.EventLabel;
import com.fenvobex.meet.event.MeetDownloadEnded;
import com.fenvobex.meet.event.MeetSubscriptionChanged;
import com.fenvobex.meet.model.ImageGalleryEntry;
import com.fenvobex.meet.model.Meet;
import com.fenvobex.meet.model.MeetComment;
import com.fenvobex.meet.model.Shareable;
import com.fenvobex.meet.model.Tour;
import com.fenvobex.meet.model.Traveller;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.ResponseListener;
import com.fenvobex.meet.network.request.AbstractNetworkRequest;
import com.fenvobex.meet.network.request.AddCommentRequest;
import com.fenvobex.meet.network.request.AddImageCommentRequest;
import com.fenvobex.meet.network.request.AddMeetRequest;
import com.fenvobex.meet.network.request.MeetCommentsRequest;
import com.fenvobex.meet.network.request.MeetRequest;
import com.fenvobex.meet.network.request.SubscribeMeetRequest;
import com.fenvobex.meet.network.response.AbstractAPIResponse;
import com.fenvobex.meet.network.response.AddMeetResponse;
import com.fenvobex.meet.network.response.MeetCommentsResponse;
import com.fenvobex.meet.network.response.MeetResponse;
import com.fenvobex.meet.network.response.SimpleAPIResponse;
import com.fenvobex.meet.notification.CommentReceiverService;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.persistance.database.DatabaseHelper;
import com.fenvobex.meet.ui.common.adapter.MeetChatListAdapter;
import com.fenvobex.meet.ui.common.image.ImageManager;
import com.fenvobex.meet.ui.common.view.ChatListView;
import com.fenvobex.meet.util.ActiveUser;
import com.fenvobex.meet.util.ApplicationUtils;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;
import com.fenvobex.meet.util.TutorialUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * One instance handles typing, input focus, long clicks on chat rows (set on the adapter), list
 * over-scrolls and drawer events. It also receives comment pushes as a
 * CommentReceiverService.CommentListener, and EventBus events through its onEventMainThread
 * methods between onCreateView and onDestroyView.
 */
public class MeetChatFragment extends AbstractListFragment<MeetComment> implements TextWatcher,
    CommentReceiverService.CommentListener, View.OnFocusChangeListener, View.OnLongClickListener,
    ChatListView.OnOverScrolledListener, DrawerLayout.DrawerListener {
  /**
   * Identifies the storage permission request made before taking a photo, so
   * onRequestPermissionsResult can recognise its answer.
   */
  private static final int PERMISSIONS_REQUEST_CODE_EXTERNAL_STORAGE_FOR_PHOTO = 1;
  private EditText mChatInput;
  private ImageView mSendImage;
  private ImageView mSendMessage;
  /**
   * Id of the shown meet. It can be known before mMeet is loaded (from arguments, a tapped
   * notification or saved state), and for a meet being created it is replaced by the server's id
   * on success; onCreateOptionsMenu treats 0 as a meet not yet on the server.
   */
  private long mMeetId;
  /**
   * Key of the photo waiting to be sent: the millisecond timestamp string used as the cache file
   * name for camera shots, or the picked image's content URI string. Non-null means a photo is
   * pending; postPhoto, cancelled pickers and a declined login set it back to null.
   */
  private String mImageUploadInProgress;
  private Meet mMeet;
  /**
   * Comments from the database or from the last server response; mRefreshList hands this list to
   * the adapter, and onSaveInstanceState stores it.
   */
  private List<MeetComment> mComments;
  /**
   * Input line count seen on the last text change; it starts at 1, so the list is scrolled only
   * when the input gains or loses a line.
   */
  private int mPreviousLineCount;
  /**
   * Built once in initializeRunnables, so network callbacks can post this refresh to the UI
   * thread.
   */
  private Runnable mRefreshList;
  /**
   * The comment last composed by this user. postComment and postPhoto add it to the list before
   * the server answers, so removeOnFail can take it out and restore its text, and mCommentPosted
   * scans its text.
   */
  private MeetComment mNewComment;
  private Runnable mCommentPosted;
  private View mNewMeetEmptyMessage;
  private Typeface mRobotoCondensedRegular;
  private Typeface mRobotoCondensedBold;
  private ViewGroup mReferralPromotionBanner;
  /**
   * Current text selection mode on a chat message, kept so scrolling can end it.
   */
  private ActionMode mTextSelectionMode;
  private DrawerLayout mDrawer;
  private ViewGroup mTourInfoContainer;
  private TourInfoFragment mTourInfoFragment;
  private Runnable mPhotoPosted;
  /**
   * True when the drawer was moved by the Info action rather than by a swipe; the drawer callbacks
   * read it for the analytics label and then reset it.
   */
  private boolean mActionTourInfoClicked;
  private Runnable mMeetLoaded;
  private Runnable mMeetSubmittedForPhotoPost;
  /**
   * Phrases from resources; a posted comment whose lower-cased text contains any of them offers
   * the feedback dialog.
   */
  private String[] mExternalServiceMatches;
  /**
   * Tutorial overlay; it is passed back to TutorialUtils each time and checked in
   * onCreateOptionsMenu, so two tutorials are not shown at once.
   */
  private ShowcaseView mShowcase;

  /**
   * Comments are saved only when there are some, so an empty list makes onResume load again. They
   * are copied into an ArrayList so they can be stored as a Serializable. The meet id is saved too,
   * for a meet that has not loaded yet.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    bundle.putLong("meet_id", mMeetId);

    if (mMeet != null) {
      bundle.putSerializable(Meet.class.getSimpleName(), mMeet);
    }

    if (mComments != null && !mComments.isEmpty()) {
      bundle.putSerializable(MeetComment.class.getSimpleName(), new ArrayList<MeetComment>(mComments));
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mActionTourInfoClicked = false;
    // Both fonts are loaded once per fragment instance and used only by the referral banner.
    mRobotoCondensedRegular = Typeface.createFromAsset(getResources().getAssets(),
        getString(R.string.font_roboto_condensed_regular));
    mRobotoCondensedBold = Typeface.createFromAsset(getResources().getAssets(),
        getString(R.string.font_roboto_condensed_bold));
    mExternalServiceMatches = getResources().getStringArray(R.array.external_service_matches);

    // Saved state wins over arguments. After recreation the meet, its id and comments come from
    // the bundle; mComments stays null when no comments were saved, which makes onResume load
    // again.
    if (savedInstanceState != null) {
      mMeet = (Meet) savedInstanceState.getSerializable(Meet.class.getSimpleName());
      mMeetId = savedInstanceState.getLong("meet_id");
      mComments = (ArrayList<MeetComment>) savedInstanceState.getSerializable(MeetComment.class.getSimpleName());
    } else {
      // Arguments carry either a whole Meet or only its id. Either way mMeetId ends up set, and
      // mMeet may stay null until loadData fetches it.
      mMeet = (Meet) getArguments().getSerializable(Meet.class.getSimpleName());
      if (mMeet == null) {
        mMeetId = getArguments().getLong("meet_id");
      } else {
        mMeetId = mMeet.getId();
      }
    }

    // Must happen in onCreate, because onResume and loadData run mRefreshList and mMeetLoaded.
    initializeRunnables();
  }

  @Override
  public void onResume() {
    super.onResume();

    if ( mAdapter != null ) {
      ((MeetChatListAdapter) mAdapter).setOnChatLongClickListener(this);

      // Loads when nothing is in memory. A new view (after a rotation, say) shows the comments in
      // memory at once, and loadData then sets up the drawer and fetches fresh ones.
      if ( mComments == null || mComments.isEmpty() ) {
        loadData();
      } else if ( mAdapter.isEmpty() ) {
        mRefreshList.run();
        loadData();
      }
    }

    // Opening the chat clears this meet's notification and tells CommentReceiverService it was
    // dismissed.
    cancelPendingNotifications();
  }

  @Override
  public void onPause() {
    // The adapter's reference to this fragment as long-click listener exists only while resumed;
    // onResume sets it again.
    if (mAdapter != null) {
      ((MeetChatListAdapter) mAdapter).setOnChatLongClickListener(null);
    }

    super.onPause();
  }

  @Override
  public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
    // Paired with unregister in onDestroyView, so each view lifetime subscribes exactly once.
    EventBus.getDefault().register(this);
    mFragmentContentView = (ViewGroup) pInflater.inflate(R.layout.meet_chat_fragment, pContainer, false);

    // cleanUp nulls the adapter in onDestroyView, so each new view gets a new adapter.
    if (mAdapter == null) {
      mAdapter = new MeetChatListAdapter(getApplicationContext(), getInflater());
    }

    setupLoadingIndicator();

    // Shows the loading title while mMeet is still null.
    setMeetTitle();
    // The counter is increased in setupFragmentViews; once it reaches 5, each view creation asks
    // DialogManagerFragment for the rating dialog.
    if (Preferences.getInstance(getApplicationContext()).getMeetViewCount() >= 5) {
      DialogManagerFragment.showRatingDialog(getMainActivity(), true);
    }

    return super.onCreateView(pInflater, pContainer, pSavedInstanceState);
  }

  @Override
  public void onCreateOptionsMenu(Menu pMenu, MenuInflater pMenuInflater) {
    // Uses the loaded meet's id and falls back to mMeetId while the meet is not loaded.
    long meetId;
    if (mMeet != null) {
      meetId = mMeet.getId();
    } else {
      meetId = mMeetId;
    }

    ActiveUser user = ActiveUser.getInstance(getApplicationContext());
    // First match wins: id 0 or (offline with tour info already loaded) gives the default menu,
    // then a logged-out user gets the login menu, then subscribed, else unsubscribed. For example
    // a logged-in user who is offline before tour info has loaded still sees the subscription
    // menu.
    if (meetId == 0 || (!isNetworkConnected(false) && mTourInfoFragment != null && mTourInfoFragment.isDataLoaded())) {
      setUpActionBarMenu(pMenu, R.menu.menu_meet_chat_default);
    } else if (!user.isLoggedIn()) {
      setUpActionBarMenu(pMenu, R.menu.menu_meet_chat_not_logged_in);
    } else if (user.isSubscribedMeet(meetId)) {
      setUpActionBarMenu(pMenu, R.menu.menu_meet_chat_subscribed);
    } else {
      setUpActionBarMenu(pMenu, R.menu.menu_meet_chat_unsubscribed);
    }

    // The Info action's tutorial waits until the photo button's one is gone.
    if (mShowcase == null || !mShowcase.isShown()) {
      mShowcase = TutorialUtils.showTutorial(getActivity(), mShowcase, new ViewTarget(R.id.action_info, getActivity()),
          TutorialUtils.TutorialSpec.MEET_CHAT_TOUR_INFO);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem pMenuItem) {
    int itemId = pMenuItem.getItemId();

    switch (itemId) {
    case R.id.action_info:
      ActiveUser user = ActiveUser.getInstance(getApplicationContext());
      // Does nothing until setupDrawer has created mTourInfoFragment, once the meet has loaded.
      if (mTourInfoFragment != null && (mTourInfoFragment.isDataLoaded() || (user.isLoggedIn() && user.isSubscribedMeet(mMeetId))
          || mTourInfoFragment.isDataLoaded() || isNetworkConnected(true))) {

        // Flags the move as action-driven for the drawer callbacks, and unlocks the drawer because
        // onConnectionChanged may have locked it closed while offline.
        mActionTourInfoClicked = true;
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        if (mDrawer.isDrawerOpen(mTourInfoContainer)) {
          mDrawer.closeDrawer(mTourInfoContainer);
        } else {
          mDrawer.openDrawer(mTourInfoContainer);
        }
      }

      // The Info action counts as handled even when the drawer does not move.
      return true;

    case R.id.action_leave_review:
      if (isNetworkConnected(true)) {
        // Link is the review page, then "#operator-tour" when both ids are non-zero, then "-" and
        // the formatted departure date whenever it is set. For operator 12 and tour 345 the link
        // becomes the page plus "#12-345-" and the date.
        String reviewURL = getString(R.string.most_amazing_tour_page);
        if (mMeet.getTour().getOperator().getOperatorId() != 0 && mMeet.getTour().getTourId() != 0) {
          reviewURL += "#" + mMeet.getTour().getOperator().getOperatorId() + "-" + mMeet.getTour().getTourId();
        }
        if (mMeet.getDepartureDate() != null) {
          reviewURL += "-" + StringUtils.getStringFromDate(mMeet.getDepartureDate(), Constants.DEPARTURE_DATE_FORMAT_INTRINSIC);
        }
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.REVIEW, EventAction.PRESSED,
            EventLabel.LEAVE_REVIEW.toString(), 0L);
        WebFragment.openInBrowser(getActivity(), reviewURL);
        break;
      }

      return true;

    case R.id.action_subscribe:
    case R.id.action_unsubscribe:
      if (isNetworkConnected(true)) {
        // toggleSubscription updates the local subscription list before sending its request, so
        // the rebuilt menu already shows the new state.
        toggleSubscription(itemId == R.id.action_subscribe);
        invalidateOptionsMenu();
      }

      return true;
    }

    return false;
  }

  @Override
  public void setupFragmentViews() {
    Preferences preferences = Preferences.getInstance(getApplicationContext());
    ((ChatListView) mListView).setOnOverScrolledListener(this);
    // Baseline of a single-line empty input for onTextChanged.
    mPreviousLineCount = 1;
    mChatInput = (EditText) mFragmentContentView.findViewById(R.id.MeetChatFragment_InputMessage);
    mChatInput.addTextChangedListener(this);
    // A tap on the input reaches onClick, which scrolls the list to the bottom.
    mChatInput.setOnClickListener(this);
    mChatInput.setOnFocusChangeListener(this);
    mSendImage = (ImageView) mFragmentContentView.findViewById(R.id.MeetChatFragment_SendImage);
    mSendMessage = (ImageView) mFragmentContentView.findViewById(R.id.MeetChatFragment_SendMessage);
    mSendImage.setOnClickListener(this);
    mSendMessage.setOnClickListener(this);
    // Send starts disabled; onTextChanged enables it once the input holds non-blank text.
    handleSendMessageButtonState(true);
    // Read back in onCreateView to decide on the rating prompt.
    preferences.incrementMeetViewCount();
    mNewMeetEmptyMessage = mFragmentContentView.findViewById(R.id.MeetChatFragment_NewMeetEmptyMessage);
    // The photo button tutorial comes first; onCreateOptionsMenu shows the Info tutorial only when
    // this one is not on screen.
    mShowcase = TutorialUtils.showTutorial(getActivity(), mShowcase,
        new ViewTarget(R.id.MeetChatFragment_SendImage, getActivity()), TutorialUtils.TutorialSpec.MEET_CHAT_PHOTO_FEATURE);
  }

  /**
   * Builds the tour-info drawer and its child TourInfoFragment for the current view, or only hands
   * the child the tour again. It reads mMeet's tour, so it runs from mMeetLoaded once the meet is
   * known.
   */
  private void setupDrawer() {
    // cleanUp nulls both, so each new view builds the drawer and child fragment again.
    if (mDrawer == null || mTourInfoFragment == null) {
      Resources resources = getResources();
      // The fragment's root view is itself the DrawerLayout.
      mDrawer = (DrawerLayout) mFragmentContentView;
      mDrawer.setDrawerShadow(R.drawable.bg_drawer_right_shadow, Gravity.RIGHT);
      mDrawer.setDrawerListener(this);
      mTourInfoContainer = (ViewGroup) mFragmentContentView.findViewById(R.id.MeetChatFragment_TourInfoContainer);
      ViewGroup.LayoutParams params = mTourInfoContainer.getLayoutParams();
      // The drawer takes 85% of the screen width, for example 918 px on a 1080 px wide screen; the
      // cast drops fractions.
      params.width = (int) (resources.getDisplayMetrics().widthPixels * 0.85);
      mTourInfoContainer.setLayoutParams(params);

      Bundle arguments = new Bundle();
      arguments.putSerializable(Tour.class.getSimpleName(), mMeet.getTour());
      FragmentManager fManager = getChildFragmentManager();
      FragmentTransaction transaction = fManager.beginTransaction();
      mTourInfoFragment = new TourInfoFragment();
      mTourInfoFragment.setArguments(arguments);
      mTourInfoFragment.setId(FragmentId.TOUR_INFO);
      mTourInfoFragment.setIsDrawer(true);
      mTourInfoFragment.setTour(mMeet.getTour());
      transaction.add(R.id.MeetChatFragment_TourInfoContainer, mTourInfoFragment);
      transaction.commit();
      // Runs the add at once so the child exists before setUserVisibleHint here and the drawer
      // callbacks use it.
      fManager.executePendingTransactions();
      // Stays marked as not visible until onDrawerOpened sets the hint to true.
      mTourInfoFragment.setUserVisibleHint(false);
    } else {
      mTourInfoFragment.setTour(mMeet.getTour());
    }
  }

  private void setupReferralPromotionBanner() {
    // Set up only while the field is null; later calls from mMeetLoaded leave the banner as it is.
    if (mReferralPromotionBanner == null) {
      Preferences preferences = Preferences.getInstance(getApplicationContext());
      mReferralPromotionBanner = (ViewGroup) mFragmentContentView.findViewById(R.id.ActionBanner);
      // Shown until the user has closed it REFERRAL_BANNER_CLOSE_THRESHOLD times; each tap on the
      // close button raises the stored count.
      if (preferences.getReferralBannerCloseCount() < Constants.REFERRAL_BANNER_CLOSE_THRESHOLD) {
        mReferralPromotionBanner.setVisibility(View.VISIBLE);
        // The banner and its close button both report to onClick, which tells them apart by view
        // id.
        mReferralPromotionBanner.setOnClickListener(MeetChatFragment.this);

        String promotionConstText = getString(R.string.meet_chat_referral_promotion_banner_call_to_action);
        String promotionDescription = getString(R.string.meet_chat_referral_promotion_banner_description_emphasis);

        TextView descriptionText = (TextView) mReferralPromotionBanner.findViewById(R.id.ActionBanner_Description);
        TextView actionText = (TextView) mReferralPromotionBanner.findViewById(R.id.ActionBanner_CallToAction);
        actionText.setTypeface(mRobotoCondensedBold);
        actionText.setText(promotionConstText);
        descriptionText.setTypeface(mRobotoCondensedRegular);
        // The description string is parsed as HTML before display.
        descriptionText.setText(Html.fromHtml(promotionDescription));

        mReferralPromotionBanner.findViewById(R.id.ActionBanner_Close).setOnClickListener(MeetChatFragment.this);
      } else {
        mReferralPromotionBanner.setVisibility(View.GONE);
      }
    }
  }

  /**
   * When meet and comments are both in memory it only runs mMeetLoaded, which refreshes the views
   * and requests newer comments. Otherwise it reads the meet by mMeetId and its comments from the
   * database, shows them at once, shows the loading indicator while the list is still empty, and
   * then either asks the server for the meet or runs mMeetLoaded.
   */
  @Override
  public void loadData() {
    if ( mMeet != null && mComments != null ) {
      mMeetLoaded.run();
    } else {
      // Load meet and comments from database, if available.
      DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());
      RuntimeExceptionDao<Meet, Long> meetDao = helper.getRuntimeExceptionDao(Meet.class);
      Meet savedMeet = meetDao.queryForId(mMeetId);

      if (savedMeet != null) {
        mMeet = savedMeet;
        mMeetLoaded.run();
        RuntimeExceptionDao<MeetComment, String> commentDao = helper
            .getRuntimeExceptionDao(MeetComment.class);
        try {
          // Selects the comments whose meet column equals mMeetId; a failure is only logged and
          // leaves mComments as it was, possibly null.
          mComments = commentDao.queryBuilder().
              where().
              eq(Meet.MEET_ID_COLUMN, mMeetId).
              query();
        } catch (SQLException ex) {
          ex.printStackTrace();
        }

        if ( mComments != null ) {
          mRefreshList.run();
        }
      }

      // True when there is no adapter or it holds no items.
      if ((mAdapter != null && mAdapter.getUnfilteredDataSource().isEmpty()) || mAdapter == null) {
        showContentLoading(true);
      }

      if (mMeet == null) {
        // The input stays hidden until the meet arrives, since sending needs mMeet; mMeetLoaded
        // shows it again.
        mChatInput.setVisibility(View.GONE);
        MeetRequest pRequest = new MeetRequest(getApplicationContext());
        pRequest.addParameter(Constants.REQUEST_PARAMETER_MEET, mMeetId);
        // The response listener stores the meet and continues with mMeetLoaded on the UI thread.
        RequestHandler.executeRequestAsync(pRequest, mMeetResponseListener);
      } else {
        mMeetLoaded.run();
      }
    }
  }

  /**
   * Undoes the optimistic insert of mNewComment: removes it from the adapter's data, hides the
   * content loader and puts its text back into the input so the user can retry. The work is posted
   * to the UI thread because response listeners call it.
   */
  public void removeOnFail() {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        mAdapter.getUnfilteredDataSource().remove(mNewComment);
        mAdapter.notifyDataSetChanged();
        showContentLoading(false);
        mChatInput.setText(mNewComment.getComment());
      }
    });
  }

  private void handleSendMessageButtonState(boolean pIsFieldEmpty) {
    // Both the icon and clickability change, so an empty or blank message cannot be sent from the
    // button.
    mSendMessage.setImageResource(pIsFieldEmpty ? R.drawable.ic_action_send_disabled : R.drawable.ic_action_send_highlight);
    mSendMessage.setClickable(!pIsFieldEmpty);
  }

  @Override
  public void afterTextChanged(Editable pEditable) {
  }

  @Override
  public void beforeTextChanged(CharSequence pS, int pStart, int pCount, int pAfter) {
  }

  @Override
  public void onTextChanged(CharSequence pS, int pStart, int pBefore, int pCount) {
    // The input grows or shrinks when a line wraps or goes away, so the list is scrolled back to
    // the bottom; going from 1 to 2 lines scrolls, staying at 2 does not.
    int currentLineCount = mChatInput.getLineCount();
    if (currentLineCount != mPreviousLineCount) {
      mPreviousLineCount = currentLineCount;
      scrollToBottom(true);
    }

    // Trimmed first, so input of only spaces counts as empty.
    handleSendMessageButtonState(mChatInput.getText().toString().trim().length() == 0);
  }

  @Override
  public void onClick(View pClickedView) {
    // The parent handles the click first.
    super.onClick(pClickedView);

    switch (pClickedView.getId()) {
    case R.id.MeetChatFragment_SendImage:
      if (isNetworkConnected(true)) {
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.CHAT, EventAction.PRESSED,
            EventLabel.POST_PHOTO.toString(), null);
        showPostPhotoDialog();
      }
      // The keyboard is hidden whether or not the photo dialog opened.
      hideKeyboard();
      break;
    case R.id.MeetChatFragment_SendMessage:
      if (isNetworkConnected(true)) {
        if (ActiveUser.getInstance(getApplicationContext()).isLoggedIn()) {
          AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.CHAT, EventAction.PRESSED,
              EventLabel.POST_COMMENT.toString(), null);

          // In CREATE_MEET mode the meet is not on the server yet, so the first message creates
          // it; the add-meet listener then resets mCode so later sends post plain comments.
          if (mCode == FragmentRequestCode.CREATE_MEET) {
            submitMeet();
          } else {
            postComment();
          }
        } else {
          // The typed text stays in the input; the prompt's answer comes back in
          // onInternalDialogButtonClicked as LOGIN_PROMPT and, after login, in onFragmentResult.
          DialogManagerFragment.showLoginPrompt(getMainActivity(),
              R.string.meet_chat_login_required_action_post_message);
        }
      }
      break;
    case R.id.MeetChatFragment_InputMessage:
      scrollToBottom(true);
      break;
    case R.id.ActionBanner:
      AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.REFERRAL_PROGRAM,
          EventAction.PRESSED, EventLabel.REFERRAL_BANNER_OPEN.toString(), null);
      mReferralPromotionBanner.setVisibility(View.GONE);
      // Opening the banner hides it for this view only; only the close button raises the stored
      // close count.
      callFragment(FragmentId.TOUR_THE_WORLD, null);
      break;
    case R.id.ActionBanner_Close:
      AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.REFERRAL_PROGRAM,
          EventAction.PRESSED, EventLabel.REFERRAL_BANNER_CLOSE.toString(), null);
      Preferences.getInstance(getApplicationContext()).incrementReferralBannerCloseCount();
      mReferralPromotionBanner.setVisibility(View.GONE);
      break;
    }
  }

  /**
   * Creates the meet on the server, using the first message as its opening comment. Analytics run
   * before the connectivity check, the progress indicator only once online. Unlike postComment,
   * the comment is not added to the list; the list is reloaded once the meet exists.
   */
  private void submitMeet() {
    AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.MEET_CREATION,
        EventAction.MEET_SUBMITTED, mMeet.getTour().getTourName(), null);

    if (isNetworkConnected(true)) {
      showProgressLoading(R.string.meet_chat_progress_title_sending);
      AddMeetRequest pRequest = new AddMeetRequest(getApplicationContext());
      AccessToken accessToken = AccessToken.getCurrentAccessToken();

      ActiveUser user = ActiveUser.getInstance(getApplicationContext());
      // The Facebook token is sent only for Facebook logins with a current, unexpired token.
      if (user.isLoginMethod(Traveller.LoginMethod.FACEBOOK) && accessToken != null && !accessToken.isExpired()) {
        pRequest.addParameter(Constants.REQUEST_PARAMETER_FACEBOOK_TOKEN, accessToken.getToken());
      }
      pRequest.addParameter(Constants.REQUEST_PARAMETER_TOUR, mMeet.getTour().getTourId());
      // Departure date is sent in whole seconds; for example 90,061,500 ms becomes 90,061.
      pRequest.addParameter(Constants.REQUEST_PARAMETER_DATE, mMeet.getDepartureDate().getTime() / 1000);
      String comment;
      // With a photo pending, a fixed resource text becomes the opening comment, and the photo
      // itself is posted later by mMeetSubmittedForPhotoPost.
      if (mImageUploadInProgress != null) {
        comment = getString(R.string.meet_chat_add_meet_with_photo_default_message);
      } else {
        comment = mChatInput.getText().toString();
      }
      mChatInput.getText().clear();
      // The meet's last-comment fields are filled locally from the message and the current user.
      mMeet.setLastComment(comment);
      mMeet.setLastCommentAuthor(user.getUserName());
      mMeet.setUserIconPath(user.getUserIconPath());
      // Not added to the list here; it is kept so removeOnFail can restore its text and
      // mCommentPosted can scan it.
      mNewComment = new MeetComment();
      mNewComment.setComment(comment);
      mNewComment.setCommentTypeId(MeetComment.CommentType.USER_MESSAGE_COMMENT.getTypeId());
      mNewComment.setAuthorName(user.getUserName());
      mNewComment.setMeet(mMeet);
      mNewComment.setTravellerId(user.getTravellerId());
      mNewComment.setFacebookUser(user.getFacebookUser());
      mNewComment.setGooglePlusUser(user.getGooglePlusUser());
      mNewComment.setUserIconPath(user.getUserIconPath());
      mNewComment.setCommentDate(new Date(System.currentTimeMillis()));
      mNewComment.setCommentTimeString(StringUtils.getStringFromDate(mNewComment.getCommentDate(), Constants.COMMENT_TIME_FORMAT));
      pRequest.addParameter(Constants.REQUEST_PARAMETER_COMMENT, comment);
      pRequest.addParameter(Constants.REQUEST_PARAMETER_TRAVELLER, ActiveUser.getInstance(getApplicationContext()).getTravellerId());

      RequestHandler.executeRequestAsync(pRequest, mAddMeetResponseListener);
    }
  }

  /**
   * On "OK" the server-assigned id replaces the local one, and the user counts as subscribed. A
   * waiting photo is then posted into the new meet; otherwise mCommentPosted runs. mCode is reset
   * to NONE, so the next send posts a comment instead of creating another meet. Any failure shows
   * the error toast, which hides the progress indicator, and puts the message back into the input.
   */
  private ResponseListener<AddMeetResponse> mAddMeetResponseListener = new ResponseListener<AddMeetResponse>() {
    @Override
    public void onReturn(AddMeetResponse pResponse, AbstractNetworkRequest<AddMeetResponse> pRequest) {
      // Only the exact OK status counts as success; any other status is tracked with that status
      // as label.
      if (pResponse.getStatus().equals(Constants.RESPONSE_STATUS_OK)) {
        mMeetId = pResponse.getMeetId();
        mMeet.setId(mMeetId);

        ActiveUser userData = ActiveUser.getInstance(getApplicationContext());
        userData.addSubscribedMeet(mMeetId);

        // If there was an image in the progress being uploaded, post it now that the meet exists.
        if (mImageUploadInProgress != null) {
          runOnUiThread(mMeetSubmittedForPhotoPost);
        } else {
          runOnUiThread(mCommentPosted);
        }

        mCode = FragmentRequestCode.NONE;

        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.MEET_CREATION,
            EventAction.MEET_POST_SUCCESSFUL, mMeet.getTour().getTourName(), 1L);
      } else {
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.MEET_CREATION,
            EventAction.MEET_POST_FAILED, pResponse.getStatus(), null);
        showServerErrorToast();
        removeOnFail();
      }
    }

    @Override
    public void onFail(Exception pException, AbstractNetworkRequest<AddMeetResponse> pRequest) {
      super.onFail(pException, pRequest);
      AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.MEET_CREATION,
          EventAction.MEET_POST_FAILED, pException.getMessage(), null);
      showServerErrorToast();
      removeOnFail();
    }
  };

  @Override
  public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
    // Only image comments react to clicks; text rows do nothing.
    MeetComment clickedComment = (MeetComment) mAdapter.getItem(pPosition);
    if (MeetComment.CommentType.USER_IMAGE_COMMENT.equals(clickedComment.getCommentType())) {
      showMeetPhotoGallery(clickedComment);
    }
  }

  /**
   * Collects every image comment in the adapter's unfiltered data, in list order, into gallery
   * entries and opens the gallery at the clicked one, titled with the tour name.
   */
  private void showMeetPhotoGallery(MeetComment pClickedComment){
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    // The longer screen side picks the image size, so on a 1080 by 1920 screen 1920 is used in
    // either orientation.
    int maxBound = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
    Bundle args = new Bundle();
    int currentImageIndex = 0;
    ArrayList<MeetComment> comments = new ArrayList<MeetComment>(mAdapter.getUnfilteredDataSource());
    ArrayList<ImageGalleryEntry> entries = new ArrayList<ImageGalleryEntry>();

    for (MeetComment currentComment : comments) {
      if (MeetComment.CommentType.USER_IMAGE_COMMENT.equals(currentComment.getCommentType())) {
        ImageGalleryEntry entry = new ImageGalleryEntry();
        entry.setAuthorIconPath(currentComment.getUserIconPath());
        entry.setAuthorName(currentComment.getAuthorName());
        entry.setImagePath(ImageGalleryFragment.getOptimalSizeImagePath(currentComment, maxBound));
        entry.setPreviewPath(currentComment.getThumbImagePath());
        entry.setDateAdded(currentComment.getCommentDate());
        entries.add(entry);

        // Matched by comment id; if no entry matches, the gallery starts at index 0.
        if ( pClickedComment.getCommentId().equals(currentComment.getCommentId()) ){
          currentImageIndex = entries.size() - 1;
        }
      }
    }
    args.putSerializable(ImageGalleryFragment.ImageGalleryFragmentParameter.ENTRIES.toString(), entries);
    args.putInt(ImageGalleryFragment.ImageGalleryFragmentParameter.SELECTED_INDEX.toString(), currentImageIndex);
    args.putString(ImageGalleryFragment.ImageGalleryFragmentParameter.TITLE.toString(),
        mMeet.getTour().getTourName());

    callFragment(FragmentId.MEET_PHOTO_GALLERY, args);
  }

  /**
   * Cancels the meet's notification, whose id is the meet id cast to int (meet 42 uses
   * notification 42), and broadcasts the dismissal with the id as a long under "meet_id".
   */
  private void cancelPendingNotifications() {
    long meetId;
    if (mMeet != null) {
      meetId = mMeet.getId();
    } else {
      meetId = mMeetId;
    }

    // Clear notification.
    NotificationManager notificationService = (NotificationManager) getApplicationContext().getSystemService(
        Context.NOTIFICATION_SERVICE);
    notificationService.cancel((int) meetId);

    Intent notificationDismissedIntent = new Intent(CommentReceiverService.ACTION_NOTIFICATION_DISMISSED);
    notificationDismissedIntent.putExtra("meet_id", meetId);
    getApplicationContext().sendBroadcast(notificationDismissedIntent);
  }

  @Override
  public void onCommentNotificationClicked(Bundle pExtras) {
    long meetId = pExtras.getLong("meet_id", 0);
    if (meetId != 0 && mMeetId != meetId) {
      mMeet = null;
      mMeetId = meetId;
      setMeetTitle();
      showContentLoading(true);
      loadData();
    }
  }

  /**
   * Changes the local subscription first so the menu reflects it at once, shows the matching
   * one-time dialog unless the user turned it off, then sends the request without a response
   * listener.
   */
  private void toggleSubscription(boolean pSubscribe) {
    ActiveUser user = ActiveUser.getInstance(getApplicationContext());

    if (pSubscribe) {
      user.addSubscribedMeet(mMeet.getId());
    } else {
      user.removeSubscribedMeet(mMeet.getId());
    }

    if (!pSubscribe && Preferences.getInstance(getApplicationContext()).showUnsubscribeMeetWarning()) {
      showDialog(DialogManagerFragment.DialogRequestCode.UNSUBSCRIBE_MEET, R.string.my_meets_list_unsubscribe_title,
          0, R.string.meet_chat_unsubscribe_message, R.string.dialog_button_ok, 0, 0,
          getDontAskAgainView());
    } else if (pSubscribe && Preferences.getInstance(getApplicationContext()).showSubscribeMeetHint()) {
      showDialog(DialogManagerFragment.DialogRequestCode.SUBSCRIBE_MEET, R.string.all_meets_list_subscribe_title,
          0, R.string.meet_chat_subscribe_message, R.string.dialog_button_ok, 0, 0,
          getDontAskAgainView());
    }

    SubscribeMeetRequest pRequest = new SubscribeMeetRequest(getApplicationContext());
    pRequest.addParameter(Constants.REQUEST_PARAMETER_TRAVELLER_ID, user.getTravellerId());
    pRequest.addParameter(Constants.REQUEST_PARAMETER_MEET_ID, mMeet.getId());
    // The server gets the choice as 1 for subscribe and 0 for unsubscribe.
    pRequest.addParameter(Constants.REQUEST_PARAMETER_SUBSCRIBE, pSubscribe ? 1 : 0);

    RequestHandler.executeRequestAsync(pRequest, null);
  }

  /**
   * Optimistic send: the comment is built from the user and the input, added to the list and the
   * input cleared before the request goes out. Success runs mCommentPosted, which reloads; failure
   * calls removeOnFail. It needs mMeet loaded for the meet id.
   */
  private void postComment() {
    ActiveUser user = ActiveUser.getInstance(getApplicationContext());
    String comment = mChatInput.getText().toString();

    mNewComment = new MeetComment();
    mNewComment.setCommentTypeId(MeetComment.CommentType.USER_MESSAGE_COMMENT.getTypeId());
    mNewComment.setComment(comment);
    mNewComment.setAuthorName(user.getUserName());
    mNewComment.setMeet(mMeet);
    mNewComment.setTravellerId(user.getTravellerId());
    mNewComment.setFacebookUser(user.getFacebookUser());
    mNewComment.setGooglePlusUser(user.getGooglePlusUser());
    mNewComment.setUserIconPath(user.getUserIconPath());
    mNewComment.setCommentDate(new Date(System.currentTimeMillis()));
    mNewComment.setCommentTimeString(StringUtils.getStringFromDate(mNewComment.getCommentDate(), Constants.COMMENT_TIME_FORMAT));
    mChatInput.getText().clear();
    mAdapter.addItem(mNewComment);
    mAdapter.notifyDataSetChanged();
    scrollToBottom(true);

    AddCommentRequest pRequest = new AddCommentRequest(getApplicationContext());
    AccessToken accessToken = AccessToken.getCurrentAccessToken();

    if (user.isLoginMethod(Traveller.LoginMethod.FACEBOOK) && accessToken != null && !accessToken.isExpired()) {
      pRequest.addParameter(Constants.REQUEST_PARAMETER_FACEBOOK_TOKEN, accessToken.getToken());
    }
    pRequest.addParameter(Constants.REQUEST_PARAMETER_COMMENT, comment);
    pRequest.addParameter(Constants.REQUEST_PARAMETER_TRAVELLER, user.getTravellerId());
    pRequest.addParameter(Constants.REQUEST_PARAMETER_ID, mMeet.getId());

    RequestHandler.executeRequestAsync(pRequest, mAddCommentResponseListener);
  }

  /**
   * Shows the progress indicator and, if a photo is pending, adds an image comment with no text to
   * the list and uploads the cached file. The pending key is cleared at the end in every case, so
   * one photo is sent at most once.
   */
  private void postPhoto() {
    ActiveUser user = ActiveUser.getInstance(getApplicationContext());
    showProgressLoading(R.string.meet_chat_progress_title_sending);

    if (mImageUploadInProgress != null) {
      mNewComment = new MeetComment();
      mNewComment.setCommentTypeId(MeetComment.CommentType.USER_IMAGE_COMMENT.getTypeId());
      mNewComment.setAuthorName(user.getUserName());
      mNewComment.setMeet(mMeet);
      mNewComment.setTravellerId(user.getTravellerId());
      mNewComment.setFacebookUser(user.getFacebookUser());
      mNewComment.setGooglePlusUser(user.getGooglePlusUser());
      mNewComment.setUserIconPath(user.getUserIconPath());
      mNewComment.setCommentDate(new Date(System.currentTimeMillis()));
      mNewComment.setCommentTimeString(StringUtils.getStringFromDate(mNewComment.getCommentDate(), Constants.COMMENT_TIME_FORMAT));
      mChatInput.getText().clear();
      mAdapter.addItem(mNewComment);
      mAdapter.notifyDataSetChanged();
      scrollToBottom(true);

      // Resolves the key to the file ImageManager cached earlier, through saveUserPhoto for camera
      // shots or addToCacheFromGallery for picked images.
      String imagePath = ImageManager.getInstance(getApplicationContext())
          .getImageFileFromDisk(mImageUploadInProgress).getAbsolutePath();
      AddImageCommentRequest pRequest = new AddImageCommentRequest(getApplicationContext(), imagePath);

      pRequest.addParameter(Constants.REQUEST_PARAMETER_TRAVELLER, user.getTravellerId());
      pRequest.addParameter(Constants.REQUEST_PARAMETER_ID, mMeet.getId());
      RequestHandler.executeRequestAsync(pRequest, mAddImageCommentResponseListener);
    }

    mImageUploadInProgress = null;
  }

  private void showPostPhotoDialog() {
    // The positive take-photo button gets label 0 on devices without a camera; the buttons map to
    // positive take, negative cancel and neutral pick in onInternalDialogButtonClicked.
    boolean hasCamera = Camera.getNumberOfCameras() > 0;
    showDialog(DialogManagerFragment.DialogRequestCode.POST_PHOTO, R.string.meet_chat_post_photo_title, 0,
        R.string.meet_chat_post_photo_message, hasCamera ? R.string.dialog_button_take_photo : 0,
        R.string.dialog_button_cancel, R.string.dialog_button_pick_photo, null);
  }

  @Override
  public void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
    super.onActivityResult(pRequestCode, pResultCode, pData);

    switch (pRequestCode) {
    // Picking a photo from Gallery.
    case Constants.REQUEST_CODE_PICK_PHOTO:
      if ((pResultCode == Activity.RESULT_OK) && (pData != null) && (pData.getData() != null)) {
        Uri imageUri = pData.getData();
        // The URI string becomes the pending key; the confirmation fragment answers through
        // onFragmentResult as CONFIRM_IMAGE.
        mImageUploadInProgress = imageUri.toString();
        Bundle args = new Bundle();
        args.putString(ImageConfirmationFragment.PARAMETER_IMAGE_PATH, mImageUploadInProgress);
        callFragment(FragmentId.IMAGE_CONFIRMATION, args);
      } else {
        mImageUploadInProgress = null;
      }
      break;
    // Taking a photo from Camera.
    case Constants.REQUEST_CODE_TAKE_PHOTO:
      if (pResultCode == Activity.RESULT_OK) {
        try {
          // The camera wrote to the cache file prepared in takePhoto under this key; if saving it
          // as JPEG throws, a toast is shown and nothing is sent.
          getImageManager().saveUserPhoto(mImageUploadInProgress, Bitmap.CompressFormat.JPEG);

          ActiveUser user = ActiveUser.getInstance(getApplicationContext());
          if (user.isLoggedIn()) {
            if (mCode == FragmentRequestCode.CREATE_MEET) {
              submitMeet();
            } else {
              postPhoto();
            }
          } else {
            // The key is kept, so a successful login lets onFragmentResult post the photo.
            DialogManagerFragment.showLoginPrompt(getMainActivity(),
                R.string.meet_chat_login_required_action_post_photo);
          }
        } catch (IOException ex) {
          Toast.makeText(getApplicationContext(), R.string.toast_photo_could_not_be_saved, Toast.LENGTH_LONG).show();
          ex.printStackTrace();
        }
      } else {
        // A cancelled camera drops the pending key.
        mImageUploadInProgress = null;
      }
      break;
    }
  }

  private ResponseListener<MeetResponse> mMeetResponseListener = new ResponseListener<MeetResponse>() {
    @Override
    public void onReturn(MeetResponse pMeetResponse, AbstractNetworkRequest<MeetResponse> pRequest) {
      // Stores the fetched meet and continues on the UI thread, where mMeetLoaded needs it.
      mMeet = pMeetResponse.getMeet();
      runOnUiThread(mMeetLoaded);
    }
  };

  private ResponseListener<MeetCommentsResponse> mCommentsResponseListener = new ResponseListener<MeetCommentsResponse>() {
    @Override
    public void onReturn(MeetCommentsResponse pMeetCommentsResponse,
        AbstractNetworkRequest<MeetCommentsResponse> pRequest) {
      // Replaces mComments with a copy of the response list before the refresh.
      mComments = new ArrayList<MeetComment>(pMeetCommentsResponse.getComments());
      runOnUiThread(mRefreshList);
    }
  };

  private ResponseListener<SimpleAPIResponse> mAddCommentResponseListener = new ResponseListener<SimpleAPIResponse>() {
    @Override
    public void onReturn(SimpleAPIResponse pResponse, AbstractNetworkRequest<SimpleAPIResponse> pRequest) {
      if (pResponse.getStatus().equals(Constants.RESPONSE_STATUS_OK)) {
        ActiveUser userData = ActiveUser.getInstance(getApplicationContext());
        // A successful post also subscribes the user to the meet locally.
        userData.addSubscribedMeet(mMeet.getId());

        runOnUiThread(mCommentPosted);
      } else {
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.CHAT,
            EventAction.COMMENT_POST_FAILED, pResponse.getStatus(), null);
        showServerErrorToast();
        removeOnFail();
      }
    }

    @Override
    public void onFail(Exception pException, AbstractNetworkRequest<SimpleAPIResponse> pRequest) {
      super.onFail(pException, pRequest);
      AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.CHAT,
          EventAction.COMMENT_POST_FAILED, pException.getMessage(), null);

      // Offline, nothing is shown and the comment stays in the list.
      if (!isNetworkConnected(false)) {
        return;
      }

      // A connect timeout shows the unresponsive toast and keeps the comment; a socket timeout
      // shows nothing and keeps it; any other error shows the error toast and removes it.
      if (pException instanceof ConnectTimeoutException) {
        showServerUnresponsiveToast();
      } else if (!(pException instanceof SocketTimeoutException)) {
        showServerErrorToast();
        removeOnFail();
      }
    }
  };

  private ResponseListener<AbstractAPIResponse> mAddImageCommentResponseListener = new ResponseListener<AbstractAPIResponse>() {
    @Override
    public void onReturn(AbstractAPIResponse pResponse, AbstractNetworkRequest<AbstractAPIResponse> pRequest) {
      // Constant first, so a null status falls into the failure branch instead of throwing.
      if (Constants.RESPONSE_STATUS_OK.equals(pResponse.getStatus())) {
        runOnUiThread(mPhotoPosted);
      } else {
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.CHAT,
            EventAction.PHOTO_POST_FAILED, pResponse.getStatus(), null);
        showServerErrorToast();
        removeOnFail();
      }
    }

    @Override
    public void onFail(Exception pException, AbstractNetworkRequest<AbstractAPIResponse> pRequest) {
      super.onFail(pException, pRequest);
      AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.CHAT,
          EventAction.PHOTO_POST_FAILED, pException.getMessage(), null);

      if (!isNetworkConnected(false)) {
        return;
      }

      if (pException instanceof ConnectTimeoutException) {
        showServerUnresponsiveToast();
      } else if (!(pException instanceof SocketTimeoutException)) {
        showServerErrorToast();
        removeOnFail();
      }
    }
  };

  @Override
  public void onInternalDialogButtonClicked(DialogManagerFragment.DialogRequestCode pCode, int pWhich) {
    super.onInternalDialogButtonClicked(pCode, pWhich);

    switch (pCode) {
    case LOGIN_PROMPT:
      // Declining login discards the typed text and any pending photo.
      if (pWhich == AlertDialog.BUTTON_NEGATIVE) {
        mChatInput.setText("");
        mImageUploadInProgress = null;
      } else {
        // The request code tells onFragmentResult whether to create the meet or post a comment or
        // photo after login.
        callFragmentForResult(FragmentId.USER_PROFILE, (mCode == FragmentRequestCode.CREATE_MEET ? FragmentRequestCode.LOGIN_FOR_MEET_CREATION
                : FragmentRequestCode.LOGIN_FOR_COMMENT), null);
      }
      break;
    case POST_PHOTO:
      if (pWhich == AlertDialog.BUTTON_NEGATIVE) {

      } else if (pWhich == AlertDialog.BUTTON_POSITIVE) {
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.CHAT, EventAction.PRESSED,
            EventLabel.TAKE_PHOTO.toString(), null);

        // The camera's output file needs write access to external storage, so takePhoto runs only
        // with it granted; otherwise the rationale dialog is shown, whose dismissal requests the
        // permission, or it is requested directly.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
          takePhoto();
        } else {
          if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showDialog(DialogManagerFragment.DialogRequestCode.EXTERNAL_STORAGE_PHOTO_PERMISSION_RATIONALE, R.string.action_info,
                0, R.string.permission_rationale_external_storage_for_camera, R.string.dialog_button_ok,
                0, 0, null);
          } else {
            // No explanation needed, we can request the permission.
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                PERMISSIONS_REQUEST_CODE_EXTERNAL_STORAGE_FOR_PHOTO);
          }
        }

      } else if (pWhich == AlertDialog.BUTTON_NEUTRAL) {
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.CHAT, EventAction.PRESSED,
            EventLabel.PICK_PHOTO.toString(), null);
        // The picked image comes back in onActivityResult under REQUEST_CODE_PICK_PHOTO.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickIntent, Constants.REQUEST_CODE_PICK_PHOTO);
      }
      break;
    case EXTERNAL_SERVICE_MATCH:
      // The don't-ask-again box is honoured whichever button closed the dialog.
      if (isDontAskAgainChecked()) {
        Preferences.getInstance(getApplicationContext()).setShowExternalServiceMatch(false);
      }

      if (pWhich == AlertDialog.BUTTON_POSITIVE) {
        ApplicationUtils.sendFeedbackEmail(getActivity());
      }
      break;
    case UNSUBSCRIBE_MEET:
      if (isDontAskAgainChecked()) {
        Preferences.getInstance(getApplicationContext()).setShowUnsubscribeMeetWarning(false);
      }
      break;
    case SUBSCRIBE_MEET:
      if (isDontAskAgainChecked()) {
        Preferences.getInstance(getApplicationContext()).setShowSubscribeMeetHint(false);
      }
      break;
    }
  }

  @Override
  public void onInternalDialogDismissed(DialogManagerFragment.DialogRequestCode pCode) {
    super.onInternalDialogDismissed(pCode);

    if (pCode == DialogManagerFragment.DialogRequestCode.EXTERNAL_STORAGE_PHOTO_PERMISSION_RATIONALE) {
      // The rationale has been shown, request the permission now.
      requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          PERMISSIONS_REQUEST_CODE_EXTERNAL_STORAGE_FOR_PHOTO);
    }
  }

  /**
   * The current time in milliseconds becomes the pending key and cache file name, so 123456789 ms
   * gives key "123456789"; EXTRA_OUTPUT makes the camera app write the full image to that file.
   */
  private void takePhoto() {
    mImageUploadInProgress = String.valueOf(System.currentTimeMillis());
    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
        Uri.fromFile(getImageManager().prepareCacheFile(mImageUploadInProgress)));
    startActivityForResult(cameraIntent, Constants.REQUEST_CODE_TAKE_PHOTO);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    switch (requestCode) {
    case PERMISSIONS_REQUEST_CODE_EXTERNAL_STORAGE_FOR_PHOTO:
      // The camera writes into storage, so it opens only once that is granted.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        takePhoto();
      }
      break;
    }
  }

  @Override
  public void onHiddenChanged(boolean pHidden) {
    // The title is set again each time the fragment becomes visible.
    if (!pHidden) {
      setMeetTitle();
    }
  }

  @Override
  public void onFragmentShown() {
    // Rebuilt because login and subscription state may have changed while the fragment was away.
    invalidateOptionsMenu();
  }

  @Override
  public void onConnectionChanged(boolean pIsConnected) {
    super.onConnectionChanged(pIsConnected);

    // Acts only while tour info has not loaded: when the connection drops the drawer is closed and
    // locked closed, when it returns it is unlocked. Once tour info has loaded the drawer stays
    // usable offline.
    if ( mDrawer != null && mTourInfoFragment != null && !mTourInfoFragment.isDataLoaded() ) {
      if (mDrawer.isDrawerOpen(mTourInfoContainer)) {
        mDrawer.closeDrawers();
      }

      boolean lockDrawer = (!pIsConnected && !mTourInfoFragment.isDataLoaded());
      mDrawer.setDrawerLockMode(lockDrawer ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }
  }

  private void setMeetTitle() {
    if (mMeet == null) {
      // The subtitle is set only when the meet has a departure date.
      setTitle(getString(R.string.meet_chat_loading_meet));
    } else {
      setTitle(mMeet.getTour().getTourName());

      if (mMeet.getDepartureDate() != null) {
        setSubtitle(StringUtils.getStringFromDate(mMeet.getDepartureDate(), Constants.DATE_FORMAT_DISPLAY_LONG));
      }
    }
  }

  @Override
  public void onFragmentResult(FragmentRequestCode pRequestCode, int pResultCode, Bundle pData) {

    switch (pRequestCode) {
    // Creates the meet only after a successful login.
    case LOGIN_FOR_MEET_CREATION:
      if (pResultCode == Activity.RESULT_OK) {
        submitMeet();
      }
      break;
    case LOGIN_FOR_COMMENT:
      if (pResultCode == Activity.RESULT_OK) {
        // A pending photo decides between uploading it and posting the text left in the input.
        if (mImageUploadInProgress != null) {
          postPhoto();
        } else {
          postComment();
        }
      } else {
        mImageUploadInProgress = null;
      }
      break;
    case CONFIRM_IMAGE:
      if (pResultCode == Activity.RESULT_OK) {
        try {
          // Copies the confirmed gallery image into the cache under its URI string key, where
          // postPhoto looks it up.
          getImageManager().addToCacheFromGallery(Uri.parse(mImageUploadInProgress));

          ActiveUser user = ActiveUser.getInstance(getApplicationContext());
          if (user.isLoggedIn()) {
            if (mCode == FragmentRequestCode.CREATE_MEET) {
              submitMeet();
            } else {
              postPhoto();
            }
          } else {
            DialogManagerFragment.showLoginPrompt(getMainActivity(),
                R.string.meet_chat_login_required_action_post_photo);
          }
        } catch (IOException ex) {
          Toast.makeText(getApplicationContext(), R.string.toast_photo_could_not_retrieved, Toast.LENGTH_LONG).show();
          ex.printStackTrace();
        }
      } else {
        // Send the user back to picking another image.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickIntent, Constants.REQUEST_CODE_PICK_PHOTO);
      }

      break;
    default:
      break;
    }
  }

  @Override
  public boolean onCommentReceived(final Meet pMeet) {
    final boolean openedMeetIsReceived = (mMeet != null && (pMeet.getId() == mMeet.getId()))
        || pMeet.getId() == mMeetId;

    if (openedMeetIsReceived) {
      loadData();
      return true;
    }

    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        Toast.makeText(getApplicationContext(),
            getString(R.string.push_you_have_new_messages, Meet.getMeetTitle(pMeet)), Toast.LENGTH_LONG).show();
      }
    });

    return false;
  }

  @Override
  public void onDestroyView() {
    // Unregisters, hides the tutorial and drops view references before the parent destroys the
    // view.
    EventBus.getDefault().unregister(this);
    TutorialUtils.hideTutorial(mShowcase);
    cleanUp();
    super.onDestroyView();
  }

  @Override
  public void cleanUp() {
    // Ends a text selection first, then drops view references; mMeet, mMeetId and mComments are
    // kept, so the next view can show them, and responses arriving later find no adapter in
    // mRefreshList.
    cancelMessageSelection();
    mChatInput = null;
    mSendImage = null;
    mSendMessage = null;
    mListView = null;
    mNewMeetEmptyMessage = null;
    mAdapter = null;
    mDrawer = null;
    mTourInfoContainer = null;
    mTourInfoFragment = null;
  }

  @Override
  public void onScrollStateChanged(AbsListView pView, int pScrollState) {
    super.onScrollStateChanged(pView, pScrollState);
    // Any scroll step, scroll settling or over-scroll ends the text selection.
    if (pScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
      cancelMessageSelection();
    }
  }

  @Override
  public void onScroll(AbsListView pView, int pFirstVisibleItem, int pVisibleItemCount, int pTotalItemCount) {
    super.onScroll(pView, pFirstVisibleItem, pVisibleItemCount, pTotalItemCount);
    cancelMessageSelection();
  }

  @Override
  public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    cancelMessageSelection();
  }

  private void cancelMessageSelection(){
    if (mTextSelectionMode != null) {
      mTextSelectionMode.finish();
    }
  }

  @Override
  public void addShareContent(Shareable pShareObject) {
    Map<String, String> shareContent = new HashMap<String, String>();
    String shareTitle = getString(R.string.share_title_pre_departure, mMeet.getTour().getTourName());
    shareContent.put(Constants.SHARING_FIELD_TITLE, shareTitle);
    String link = getString(R.string.deep_linking_url_base_open_meet);
    link = StringUtils.addURLParameter(link, "meet_id", String.valueOf(mMeet.getId()));
    shareContent.put(Constants.SHARING_FIELD_LINK, link);
    String departureDate = StringUtils.getStringFromDate(mMeet.getDepartureDate(), Constants.DATE_FORMAT_DISPLAY_LONG);
    shareContent.put(Constants.SHARING_FIELD_MESSAGE,
        getString(R.string.share_message_pre_departure, mMeet.getTour().getTourName(), departureDate));
    shareContent.put(Constants.SHARING_FIELD_IMAGE_URL, getString(R.string.tour_image_prefix) + mMeet.getTour().getTourId() + ".jpg");
    pShareObject.setAction(EventAction.MEET_SHARED);
    pShareObject.setShareContent(shareContent);
  }

  /**
   * Builds the callback runnables once per instance; they read fields when they run, so they see
   * the current mMeet, mComments and views.
   */
  private void initializeRunnables(){
    // Re-attaches the adapter with mComments. The empty view is shown only in create mode. A
    // response that comes in after cleanUp has dropped the views finds no adapter and does nothing.
    mRefreshList = new Runnable() {
      @Override
      public void run() {
        if (mAdapter == null) {
          return;
        }
        mAdapter.setDataSource(mComments);
        mListView.setAdapter(mAdapter);

        if (mCode == FragmentRequestCode.CREATE_MEET) {
          mListView.setEmptyView(mNewMeetEmptyMessage);
        } else {
          mListView.setEmptyView(null);
        }

        mAdapter.notifyDataSetChanged();
        hideProgressLoading();
        scrollToBottom(true);
      }
    };

    // Runs after a posted comment and after a created meet without photo: counts the comment,
    // tracks success, may offer a dialog and reloads.
    mCommentPosted = new Runnable() {
      @Override
      public void run() {
        Preferences preferences = Preferences.getInstance(getApplicationContext());
        preferences.incrementCommentCount();
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.CHAT,
            EventAction.COMMENT_POST_SUCCESSFUL, mMeet.getTour().getTourName(), 1L);

        // When the external-service check is on, matches are looked for and the rating dialog is
        // skipped; with it off, the rating dialog is offered from the third comment on.
        if (preferences.showExternalServiceMatch()) {
          boolean matched = false;
          // English lower-casing keeps the comparison independent of the device locale, so "Hello"
          // and "hello" match alike.
          String comment = mNewComment.getComment().toLowerCase(Locale.ENGLISH);
          for (String match : mExternalServiceMatches) {
            if (comment.contains(match)) {
              matched = true;
              break;
            }
          }

          if (matched) {
            showDialog(DialogManagerFragment.DialogRequestCode.EXTERNAL_SERVICE_MATCH, R.string.meet_chat_external_services_title,
                0, R.string.meet_chat_external_services_message, R.string.dialog_button_send_feedback,
                R.string.dialog_button_cancel, 0, getDontAskAgainView());
          }
        } else if (preferences.getCommentCount() >= 3) {
          DialogManagerFragment.showRatingDialog(getMainActivity(), true);
        }

        // Reloads to fetch the server's copy of the new comment.
        loadData();
      }
    };

    mPhotoPosted = new Runnable() {
      @Override
      public void run() {
        // The rating dialog is offered from the second posted photo on.
        hideProgressLoading();
        loadData();

        Preferences preferences = Preferences.getInstance(getApplicationContext());
        preferences.incrementImageCount();
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.CHAT,
            EventAction.PHOTO_POST_SUCCESSFUL, mMeet.getTour().getTourName(), 1L);

        if (preferences.getImageCount() >= 2) {
          DialogManagerFragment.showRatingDialog(getMainActivity(), true);
        }
      }
    };

    mMeetLoaded = new Runnable(){

      @Override
      public void run() {
        // Needs mMeet set; callers run it only after the meet is known.
        setMeetTitle();
        mChatInput.setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
        setupDrawer();
        setupReferralPromotionBanner();

        // Offline, no request is sent and the list keeps what the database gave.
        if ( isNetworkConnected(false) ) {
          MeetCommentsRequest pRequest = new MeetCommentsRequest(getApplicationContext());
          pRequest.addParameter(Constants.REQUEST_PARAMETER_MEET, mMeet.getId());
          RequestHandler.executeRequestAsync(pRequest, mCommentsResponseListener);
        }

      }
    };

    mMeetSubmittedForPhotoPost = new Runnable(){

      @Override
      public void run() {
        // Runs once the meet exists on the server, so the pending photo is uploaded under the new
        // meet id.
        postPhoto();
      }
    };
  }

  @Override
  public void onActionModeStarted(ActionMode pMode) {
    super.onActionModeStarted(pMode);
    // Kept so cancelMessageSelection can finish it.
    mTextSelectionMode = pMode;
  }

  @Override
  public void onActionModeFinished(ActionMode pMode) {
    super.onActionModeFinished(pMode);
    mTextSelectionMode = null;
  }

  /**
   * Back first closes an open drawer. Otherwise the tour info child, if the meet has loaded and
   * setupDrawer has made one, is detached before the normal back handling.
   */
  @Override
  public boolean onBackPressed() {
    boolean handledBackKey;
    if (mDrawer != null && mDrawer.isDrawerOpen(mTourInfoContainer)) {
      mDrawer.closeDrawer(mTourInfoContainer);
      handledBackKey = true;
    } else {
      FragmentManager fManager = getChildFragmentManager();
      FragmentTransaction transaction = fManager.beginTransaction();
      if (mTourInfoFragment != null) {
        transaction.detach(mTourInfoFragment);
      }
      transaction.commit();
      handledBackKey = super.onBackPressed();
    }

    return handledBackKey;
  }

  @Override
  public void onDrawerSlide(View drawerView, float slideOffset) {
  }

  @Override
  public void onDrawerOpened(View drawerView) {
    // The label records whether the Info action or a swipe opened the drawer; the flag is cleared
    // for the next move.
    EventLabel eventLabel = mActionTourInfoClicked ? EventLabel.ACTION_TOUR_INFO : EventLabel.SLIDE_TOUR_INFO;
    AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.TOUR_INFO, EventAction.OPENED,
        eventLabel.toString(), null);
    mActionTourInfoClicked = false;
    hideKeyboard();
    // Marks the child as visible only while the drawer is open.
    mTourInfoFragment.setUserVisibleHint(true);
  }

  @Override
  public void onDrawerClosed(View drawerView) {
    EventLabel eventLabel = mActionTourInfoClicked ? EventLabel.ACTION_TOUR_INFO : EventLabel.SLIDE_TOUR_INFO;
    AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.TOUR_INFO, EventAction.CLOSED,
        eventLabel.toString(), null);
    mActionTourInfoClicked = false;
    mTourInfoFragment.setUserVisibleHint(false);
    // Title and view tracking are redone when the drawer closes.
    setMeetTitle();
    trackView(getApplicationContext());
  }

  @Override
  public void onDrawerStateChanged(int newState) {
  }

  @Override
  public void onFocusChange(View pView, boolean pHasFocus) {
    // Focus on the input scrolls the list down, like a tap.
    if (pView.getId() == R.id.MeetChatFragment_InputMessage) {
      scrollToBottom(true);
    }
  }

  /**
   * EventBus calls this on the main thread; a subscription changed elsewhere rebuilds the menu.
   */
  public void onEventMainThread(MeetSubscriptionChanged event) {
    invalidateOptionsMenu();
  }

  /**
   * A finished meet download also rebuilds the menu.
   */
  public void onEventMainThread(MeetDownloadEnded event) {
    invalidateOptionsMenu();
  }
}
