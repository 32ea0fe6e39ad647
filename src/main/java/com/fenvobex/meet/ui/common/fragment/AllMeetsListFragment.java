/*
 * Loads meets from the server one page at a time through a single reused MeetsRequest and shows
 * them in the inherited adapter, sorted by last comment date with a referral promo entry pinned
 * second. loadData bumps mCurrentPage and sends the request, and the listener stores the page in
 * mLoadedMeets and posts mRefreshAdapterViews to the UI thread. That runnable appends or replaces
 * the adapter data, then clears every loading flag. Touches on the list, while the first row is
 * fully visible, are mapped to a swipe progress that can start refreshMeets. A sticky
 * InitialMeetsLoaded event seeds the first page without a request.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.analytics.EventCategory;
import com.fenvobex.meet.analytics.EventLabel;
import com.fenvobex.meet.comparator.MeetLastCommentDateComparator;
import com.fenvobex.meet.event.InitialMeetsLoaded;
import com.fenvobex.meet.model.Meet;
import com.fenvobex.meet.model.MeetComment;
import com.fenvobex.meet.model.PromoMeet;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.ResponseListener;
import com.fenvobex.meet.network.request.AbstractNetworkRequest;
import com.fenvobex.meet.network.request.MeetsRequest;
import com.fenvobex.meet.network.response.MeetsResponse;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.ViewUtils;

import de.greenrobot.event.EventBus;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Lists all meets one page at a time. Pulling down past the first row refreshes from page 1, and
 * scrolling to the end appends the next page until one comes back empty.
 */
public class AllMeetsListFragment extends AbstractMeetsListFragment implements View.OnTouchListener {
	
	/**
	 * Last page received, handed from the listener or the sticky event to mRefreshAdapterViews,
	 * which clears it after merging.
	 */
	private List<Meet> mLoadedMeets;
	/**
	 * Number of the last page asked for; loadData pre-increments it, so 0 means no page is counted
	 * yet.
	 */
	private int mCurrentPage;

	/**
	 * True while a page-1 reload is pending; it makes mRefreshAdapterViews replace the adapter
	 * data rather than append. The volatile flags are also read and written by the response
	 * listener callbacks.
	 */
	private volatile boolean mIsRefreshing;
	/**
	 * Blocks a second request while one is pending; only mRefreshAdapterViews sets it back to
	 * false.
	 */
	private volatile boolean mIsLoading;
	/**
	 * Set when a page asked for by scrolling, not by a refresh, comes back empty.
	 */
	private volatile boolean mPastLastPage;

	private MeetsRequest mLoadMeetsRequest;
	
	private MeetLastCommentDateComparator mCompareLastCommentDate;
	private double mSwipeFactor;
	private float mThreshold;
	private boolean mSwipeInProgress;
	private int mInitialY;
	private PromoMeet mReferralPromoMeet;
	/**
	 * Set once the sticky InitialMeetsLoaded event has arrived; until then onFragmentShown does
	 * not load an empty list itself.
	 */
	private boolean mInitialMeetsReceived;
	private Runnable mRefreshAdapterViews;

	@Override
	public void onResume() {
		super.onResume();
		
		if (getUserVisibleHint()) {
			invalidateOptionsMenu();
		}
	}
	
	@Override
	public void onFragmentShown() {
		invalidateOptionsMenu();
		
		// Reloads from page 1 only when the list is empty, nothing is pending and the initial
		// meets were already delivered, so it never races the sticky event.
		if (mAdapter.isEmpty() && !mIsLoading && !mIsRefreshing && mInitialMeetsReceived) {
			mCurrentPage = 0;
			loadData();
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLoadedMeets = new ArrayList<Meet>();
		mIsRefreshing = false;
		mCurrentPage = 0;

		mLoadMeetsRequest = new MeetsRequest(getApplicationContext());
		mLoadMeetsRequest.addParameter(Constants.REQUEST_PARAMETER_IF_MODIFIED_SINCE, 0);

		mCompareLastCommentDate = new MeetLastCommentDateComparator();

		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The int division runs before widening: at 320 dpi the factor is 64.
		mSwipeFactor = metrics.densityDpi / 5;
		// Drag in pixels before a swipe counts, e.g. ydpi 320 and density 2 give 320 * 2 / 15,
		// about 42.7.
		mThreshold = metrics.ydpi * metrics.density / 15f;
		// Armed from the start, so the first swipe can trigger a refresh.
		mIsOverscrollReset = true;

		// Built once; mRefreshAdapterViews removes and re-adds this same instance, so it never
		// appears twice.
		mReferralPromoMeet = new PromoMeet(PromoMeet.PromoType.REFERRAL_PROGRAM);
		mReferralPromoMeet.setLastComment(getString(R.string.share_referral_promo_meet));
		mReferralPromoMeet.setLastCommentAuthor(getString(R.string.app_name));
		mReferralPromoMeet.setMeetCoverPath(getString(R.string.social_referral_promo_meet_image));
		mReferralPromoMeet.setUserIconPath(getString(R.string.social_fenvobex_share_link_image));
		mReferralPromoMeet.setLastCommentTypeId(MeetComment.CommentType.USER_MESSAGE_COMMENT.getTypeId());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragmentContentView = (ViewGroup) inflater.inflate(R.layout.meets_fragment, container, false);

		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		int menuLayout = 0;
		// Full menu when the list has items and the device is online, default menu when it has
		// items offline, and 0 when there is no adapter or no item.
		if (mAdapter != null && !mAdapter.isEmpty() && isNetworkConnected(false)) {
			menuLayout = R.menu.menu_all_meets_list_full;
		} else if (mAdapter != null && !mAdapter.isEmpty()) {
			menuLayout = R.menu.menu_meets_list_default;
		}
		
		setUpActionBarMenu(menu, menuLayout);
		
		final MenuItem item = menu.findItem(R.id.action_show_meet_covers);
		if (item != null) {
			item.setChecked(Preferences.getInstance(getApplicationContext()).showMeetCover(mId));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the search item counts as handled here; the result of the superclass call is
		// dropped.
		super.onOptionsItemSelected(item);
		
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.action_search:
			AnalyticsManager.getInstance(getApplicationContext())
				.trackEvent(EventCategory.SEARCH, EventAction.PRESSED, EventLabel.ALL_MEETS_ACTION_SEARCH.toString(), null);
			
			callFragment(FragmentId.FIND_MEET, null);
			handled = true;
			break;
		}
		
		return handled;
	}

	@Override
	public void setupFragmentViews() {
		super.setupFragmentViews();
		
		if (mAdapter.isEmpty()) {
			showContentLoading(true);
		}
		
		mListView.setOnTouchListener(this);
		mListView.setAdapter(mAdapter);
		
		enableLazyLoading(true);

		// Sticky registration also delivers an InitialMeetsLoaded posted before this view existed;
		// onDestroyView unregisters, so each view creation registers once.
		EventBus.getDefault().registerSticky(this);
	}
	
	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
		case R.id.EmptyList_Action:
			if (isNetworkConnected(true)) {
				showContentLoading(true);
				// The loading indicator is shown even if a load is pending, but no second request
				// is sent.
				if (!mIsLoading) {
					loadData();
				}
			}
			break;
		}
	}
	
	@Override
	protected void setupMeetsEmptyView() {
		setupEmptyListView(R.string.all_meets_list_empty_connection_message,
			R.string.all_meets_list_empty_connection_emphasis,
			R.drawable.ic_action_refresh);
	}
	
	/**
	 * progress is the mapped drag distance, and 0 re-arms the trigger. Once progress reaches
	 * mOverScrollProgressLimit, one refresh starts and further moves are ignored until progress
	 * returns to 0.
	 */
	public void onSwipeDown(int progress) {
		if (progress < 0) {
			return;
		}
		
		if (progress == 0) {
			mIsOverscrollReset = true;
		}
		
		// While a load is pending, or until the drag has gone back to 0, the progress is not
		// drawn.
		if (mIsLoading || !mIsOverscrollReset) {
			return;
		}

		setOverScrollProgress(progress);

		if (progress >= mOverScrollProgressLimit) {
			mIsOverscrollReset = false;
			setOverScrollProgress(0);
			if (isNetworkConnected(true)) {
				refreshMeets(true);
			}
		}

		// Shows the hint on the first positive progress and hides it once progress is 0, so each
		// state change calls showSwipeDownHint once.
		if (progress > 0 && !mIsSwipeDownShown) {
			showSwipeDownHint(true);
			mIsSwipeDownShown = true;
		} else if (progress == 0 && mIsSwipeDownShown) {
			showSwipeDownHint(false);
			mIsSwipeDownShown = false;
		}
	}
	
	private void refreshMeets(boolean showLoading) {
		mIsRefreshing = true;
		if (showLoading) {
			showActionBarLoading(true, false);
		}
		// loadData pre-increments, so a refresh asks for page 1, and paging starts again.
		mCurrentPage = 0;
		enableLazyLoading(true);
		loadData();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		// Lifting or cancelling ends the swipe; onSwipeDown(0) re-arms the trigger and hides the
		// hint.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mSwipeInProgress = false;
			mInitialY = 0;
			onSwipeDown(0);
		} else if (mListView.getFirstVisiblePosition() == 0 &&
				mListView.getChildAt(0) != null &&
				ViewUtils.isViewFullyVisible(mListView.getChildAt(0))) {
			
			// The start point is taken only when no swipe is under way.
			if (!mSwipeInProgress && action == MotionEvent.ACTION_DOWN) {
				mInitialY = (int) event.getY();
			} else if (action == MotionEvent.ACTION_MOVE && 
					(mSwipeInProgress || event.getY() - mInitialY > mThreshold)) {
				if (!mSwipeInProgress) {
					// Subtract threshold from the value after first down to avoid jump
					mInitialY = (int) (event.getY() + mThreshold);
					mSwipeInProgress = true;
				}
				float y = event.getY() - mInitialY;
				// The mapping grows exponentially: with a factor of 64, y = 0 gives 1, y = 64
				// gives 2 and y = 128 gives 7. An upward drag gives a value below 1, truncated to
				// 0, which re-arms the trigger.
				onSwipeDown((int) Math.exp(y / mSwipeFactor));
			}
		} 
		// Returning false leaves the events to the list, so it still scrolls as usual.
		return false;
	}

	@Override
	protected void initializeRunnables() {
		mRefreshAdapterViews = new Runnable() {
			@Override
			public void run() {
				if (!mLoadedMeets.isEmpty()) {
					// A scroll load appends to what is shown; a refresh replaces it and stops the
					// action bar progress.
					if (!mIsRefreshing) {
						mAdapter.addItems(mLoadedMeets);
					} else {
						mAdapter.setDataSource(mLoadedMeets);
						showActionBarLoading(false, true);
					}
			        
					mAdapter.sortItems(mCompareLastCommentDate);
					// Keep the referral promo meet at the second position
					mAdapter.getUnfilteredDataSource().remove(mReferralPromoMeet);
					mAdapter.getUnfilteredDataSource().add(1, mReferralPromoMeet);

					if (getUserVisibleHint()) {
						// The swipe tutorial toast is shown once, and only when this fragment is
						// visible.
						if (Preferences.getInstance(getApplicationContext()).showSwipeDownTutorial()) {
							Toast.makeText(getApplicationContext(), R.string.toast_swipe_down_tutorial,
								Toast.LENGTH_LONG).show();
							Preferences.getInstance(getApplicationContext()).setShowSwipeDownTutorial(false);
						}
						
						invalidateOptionsMenu();
					}
				} else if (mPastLastPage && !mAdapter.isEmpty() && mListView != null) {
					// A page asked for on scrolling came back empty, so it was past the last one:
					// the footer goes and no further page is asked for until a refresh.
					enableLazyLoading(false);
				}
				
				// This reset runs after success, failure and empty pages alike, so a next load can
				// always start.
				mLoadedMeets.clear();
				mIsRefreshing = false;
				mIsLoading = false;
				mPastLastPage = false;
				
				showSwipeDownHint(false);
				showActionBarLoading(false, isActive());
				showContentLoading(false);
				mAdapter.notifyDataSetChanged();
			}
		};
	}
	
	@Override
	public void loadData() {
		mIsLoading = true;
		if (mIsRefreshing) {
			showActionBarLoading(true, true);
		}
		
		// Pre-increment: after a reset to 0 the request asks for page 1.
		mLoadMeetsRequest.addParameter(Constants.REQUEST_PARAMETER_PAGE, ++mCurrentPage);
		RequestHandler.executeRequestAsync(mLoadMeetsRequest, mMeetLoadListener);
	}
	
	@Override
	protected void lazyLoadNextBatch() {
		// Scrolling to the end while a request is pending does nothing, so no page is skipped.
		if (!mIsLoading) {
			loadData();
		}
	}
	
	private ResponseListener<MeetsResponse> mMeetLoadListener = new ResponseListener<MeetsResponse>() {
		@Override
		public void onReturn(MeetsResponse response, AbstractNetworkRequest<MeetsResponse> request) {
			mLoadedMeets = response.getMeets();
			// An empty refresh is not taken as the end of the pages; only an empty scroll load is.
			mPastLastPage = mLoadedMeets.isEmpty() && !mIsRefreshing;
			runOnUiThread(mRefreshAdapterViews);
		}
		
		@Override
		public void onFail(Exception ex, AbstractNetworkRequest<MeetsResponse> request) {
			// Toasts appear only while connected: a connect timeout and other errors each have
			// one, and a socket timeout shows none.
			if (isNetworkConnected(false)) {
				if (ex instanceof ConnectTimeoutException) {
					showServerUnresponsiveToast();
				} else if (!(ex instanceof SocketTimeoutException)) {
					showServerErrorToast();
				}
			}
			
			// The failed page is asked for again by the next load. A failed refresh keeps page 1
			// counted, as the list still shows what it showed.
			if (!mIsRefreshing) {
				mCurrentPage--;
			}
			runOnUiThread(mRefreshAdapterViews);
		}
	};

	@SuppressWarnings("unused")
	public void onEventMainThread(InitialMeetsLoaded event) {
		mInitialMeetsReceived = true;
		// Removed so a later sticky registration does not deliver the same page again.
		EventBus.getDefault().removeStickyEvent(event);

		mLoadedMeets = event.getMeets();
		if (!mLoadedMeets.isEmpty()) {
			// Counting page 1 makes the next scroll load ask for page 2; an empty list leaves the
			// count at 0.
			mCurrentPage = 1;
		}
		// Run directly, as onEventMainThread is already called on the main thread.
		mRefreshAdapterViews.run();
	}
}
