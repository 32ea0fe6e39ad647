/*
 * Lists the logged-in user's subscribed meets sorted by last comment date, with a progress header
 * shown while meets download. loadData copies the subscribed meets from ActiveUser into
 * mLoadedMeets and hands mRefreshAdapterViews to runOnUiThread; that runnable passes the meets to
 * the adapter and clears mIsRefreshing. Loads are started by view setup, by becoming shown, by the
 * sync menu action once its RefreshUserRequest returns or fails, and by EventBus events for
 * subscription changes, user status and finished downloads. Registration with the default EventBus
 * happens in onCreateView and ends in onDestroyView, so events are handled only while the view
 * exists.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.analytics.EventCategory;
import com.fenvobex.meet.analytics.EventLabel;
import com.fenvobex.meet.comparator.MeetLastCommentDateComparator;
import com.fenvobex.meet.event.MeetDownloadEnded;
import com.fenvobex.meet.event.MeetDownloadProgress;
import com.fenvobex.meet.event.MeetSubscriptionChanged;
import com.fenvobex.meet.event.UserStatusChanged;
import com.fenvobex.meet.model.Meet;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.request.AbstractNetworkRequest;
import com.fenvobex.meet.network.request.RefreshUserRequest;
import com.fenvobex.meet.network.response.RefreshUserResponse;
import com.fenvobex.meet.network.response.RefreshUserResponseListener;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.util.ActiveUser;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

/**
 * Fragment that shows logged in user's meets.
 */
public class MyMeetsListFragment extends AbstractMeetsListFragment {

    /**
     * Comparator applied on every adapter refresh.
     */
    private MeetLastCommentDateComparator mCompareLastCommentDate;

    /**
     * Passes data from loadData to mRefreshAdapterViews; it is null when no user is logged in.
     */
    private List<Meet> mLoadedMeets;

    /**
     * True from the start of a load or sync until mRefreshAdapterViews runs; while it is set, the
     * sync action and onFragmentShown do not start another load.
     */
    private boolean mIsRefreshing;

    private Runnable mRefreshAdapterViews;

    /**
     * Inflated on the first download-progress event and set back to null when the download
     * completes or the view is destroyed.
     */
    private View mMeetLoadingHeader;

    private ProgressBar mMeetLoadingHeaderTotalProgress;

    private ProgressBar mMeetLoadingHeaderCurrentProgress;

    private TextView mMeetLoadingHeaderTotalProgressText;

    private TextView mMeetLoadingHeaderCurrentProgressText;

    /**
     * Success and failure both call loadData, so a sync always ends in mRefreshAdapterViews, which
     * hides the loading indicator and resets mIsRefreshing.
     */
    private RefreshUserResponseListener mRefreshListener = new RefreshUserResponseListener() {
        @Override
        public void onReturn(RefreshUserResponse response, AbstractNetworkRequest<RefreshUserResponse> request) {
            super.onReturn(response, request);

            loadData();
        }

        @Override
        public void onFail(Exception error, AbstractNetworkRequest<RefreshUserResponse> request) {
            super.onFail(error, request);

            loadData();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCompareLastCommentDate = new MeetLastCommentDateComparator();

        // Called in onCreate so that mRefreshAdapterViews exists before setupFragmentViews or any
        // event calls loadData.
        initializeRunnables();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Paired with the unregister in onDestroyView.
        EventBus.getDefault().register(this);

        mFragmentContentView = (ViewGroup) inflater.inflate(R.layout.meets_fragment, container, false);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onFragmentShown() {

        // The subtitle is set only when there are meets to show.
        if (!mAdapter.isEmpty()) {
            setSubtitle(R.string.fragment_subtitle_my_meets);
        }

        // Skips the reload while a load or sync is still pending.
        if (!mIsRefreshing) {
            loadData();
        }
    }

    @Override
    public void onDestroyView() {

        EventBus.getDefault().unregister(this);

        mMeetLoadingHeader = null;

        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // menuId stays 0 while the list is empty, so no list menu is loaded. With meets, the full
        // menu is used online and the default menu offline.
        int menuId = 0;

        if (mAdapter != null && !mAdapter.isEmpty()) {

            if (isNetworkConnected(false)) {
                menuId = R.menu.menu_my_meets_list_full;
            } else {
                menuId = R.menu.menu_meets_list_default;
            }
        }

        setUpActionBarMenu(menu, menuId);

        // findItem returns null when the loaded menu has no such item, for example when menuId is
        // 0.
        MenuItem showMeetIcons = menu.findItem(R.id.action_show_meet_covers);
        if (showMeetIcons != null) {
            showMeetIcons.setChecked(Preferences.getInstance(getApplicationContext()).showMeetCover(mId));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.action_synchronize: {
                ActiveUser user = ActiveUser.getInstance(getApplicationContext());
                // Sync runs only for a logged-in user, online, with no refresh pending.
                // mIsRefreshing is set before the async request, so repeated taps are ignored
                // until mRefreshAdapterViews clears it.
                if (user.isLoggedIn() && isNetworkConnected(true) && !mIsRefreshing) {
                    mIsRefreshing = true;
                    showActionBarLoading(true, true);
                    RefreshUserRequest request = new RefreshUserRequest(getApplicationContext());
                    request.addParameter(Constants.REQUEST_PARAMETER_TRAVELLER_ID, user.getTravellerId());
                    RequestHandler.executeRequestAsync(request, mRefreshListener);
                    // Rebuilds the menu so it reflects the refresh in progress.
                    invalidateOptionsMenu();
                }
                break;
            }

            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public void setupFragmentViews() {

        super.setupFragmentViews();

        // The cover setting is stored per fragment, keyed by mId.
        showCoverView(Preferences.getInstance(getApplicationContext()).showMeetCover(mId));

        mListView.setAdapter(mAdapter);

        // The subtitle is changed only while this fragment is the one visible to the user.
        if (getUserVisibleHint() && !mAdapter.isEmpty()) {
            setSubtitle(R.string.fragment_subtitle_my_meets);
        }

        loadData();
    }

    @Override
    public void onClick(View clickedView) {

        int id = clickedView.getId();
        switch (id) {

            case R.id.EmptyList_Action: {

                // The search is tracked and opened only when the network check passes.
                if (isNetworkConnected(true)) {
                    AnalyticsManager.getInstance(getApplicationContext()).trackEvent(
                            EventCategory.SEARCH,
                            EventAction.PRESSED,
                            EventLabel.MY_MEETS_EMPTY_SEARCH.toString(),
                            null);

                    callFragment(FragmentId.FIND_MEET, null);
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void setupMeetsEmptyView() {
        setupEmptyListView(R.string.my_meets_list_empty_message,
                R.string.my_meets_list_empty_emphasis,
                R.drawable.ic_action_search);
    }

    @Override
    protected void initializeRunnables() {
        // mLoadedMeets, the latest that loadData read, is handed over to the adapter, so two loads
        // queued at once both show it. This runnable is where mIsRefreshing returns to false and
        // the loading indicators are hidden.
        mRefreshAdapterViews = new Runnable() {
            @Override
            public void run() {
                // When loadData found no logged-in user the adapter receives null here.
                mAdapter.setDataSource(mLoadedMeets);
                // Sorting happens after the new data is set, so every refresh is ordered by last
                // comment date.
                mAdapter.sortItems(mCompareLastCommentDate);
                mAdapter.notifyDataSetChanged();
                showActionBarLoading(false, false);
                showContentLoading(false);
                mIsRefreshing = false;
                invalidateOptionsMenu();
            }
        };
    }

    @Override
    public void loadData() {

        // Set before reading, so onFragmentShown does not queue a second load before this one's
        // runnable clears it.
        mIsRefreshing = true;

        ActiveUser activeUser = ActiveUser.getInstance(getApplicationContext());
        // Reset first, so a logged-out user ends up with an empty (null) source rather than the
        // previous user's meets.
        mLoadedMeets = null;
        if (activeUser.isLoggedIn()) {
            mLoadedMeets = activeUser.getSubscribedMeets();
        }

        // Adapter work is handed to the UI thread because loadData is also reached from the
        // network listener.
        runOnUiThread(mRefreshAdapterViews);
    }

    @Override
    public void onEventMainThread(MeetSubscriptionChanged event) {
        super.onEventMainThread(event);
        loadData();
    }

    public void onEventMainThread(UserStatusChanged event) {
        loadData();
    }

    @Override
    public void onEventMainThread(MeetDownloadEnded event) {
        super.onEventMainThread(event);
        loadData();
    }

    public void onEventMainThread(MeetDownloadProgress event) {

        // The header is inflated without a parent on the first progress event and then reused for
        // later events.
        if (mMeetLoadingHeader == null) {

            mMeetLoadingHeader = getInflater().inflate(R.layout.list_header_meets_loading, null);

            if (mMeetLoadingHeader == null) {
                return;
            }

            mMeetLoadingHeaderTotalProgressText = (TextView)
                    mMeetLoadingHeader.findViewById(R.id.MeetLoadingProgress_TotalProgressText);

            mMeetLoadingHeaderTotalProgress = (ProgressBar)
                    mMeetLoadingHeader.findViewById(R.id.MeetLoadingProgress_TotalProgress);

            mMeetLoadingHeaderCurrentProgressText = (TextView)
                    mMeetLoadingHeader.findViewById(R.id.MeetLoadingProgress_CurrentProgressText);

            mMeetLoadingHeaderCurrentProgress = (ProgressBar)
                    mMeetLoadingHeader.findViewById(R.id.MeetLoadingProgress_CurrentProgress);
        }

        Date departureDate = event.getMeetDepartureDate();
        String meetName = event.getTourName();

        // A departure date, when present, is appended in short form after a space.
        if (departureDate != null) {
            meetName += " " + StringUtils.getStringFromDate(departureDate, Constants.DATE_FORMAT_DISPLAY_SHORT);
        }

        // The text shows ordinal - 1 as completed meets while the bar shows ordinal: for meet 3 of
        // 5, the text reports 2 of 5 and the bar is at 3 of 5.
        mMeetLoadingHeaderTotalProgressText.setText(Html.fromHtml(getString(R.string.my_meets_loading_total_progress,
                event.getOrdinal() - 1, event.getTotalMeets())));

        mMeetLoadingHeaderCurrentProgressText.setText(Html.fromHtml(getString(R.string.my_meets_loading_current_progress, meetName)));

        mMeetLoadingHeaderTotalProgress.setMax(event.getTotalMeets());
        mMeetLoadingHeaderTotalProgress.setProgress(event.getOrdinal());

        mMeetLoadingHeaderCurrentProgress.setMax(event.getTotalProgress());
        mMeetLoadingHeaderCurrentProgress.setProgress(event.getProgress());

        // The header is added once, with the adapter detached around addHeaderView, as ListView
        // expects headers to be present before its adapter is set.
        if (mListView.getHeaderViewsCount() == 0) {
            mListView.setAdapter(null);
            mListView.addHeaderView(mMeetLoadingHeader, null, false);
            mListView.setAdapter(mAdapter);
        }

        // When the last meet reaches full progress, the header is removed and the field cleared,
        // so the next download inflates a fresh one.
        if (event.getTotalMeets() == event.getOrdinal()
                && event.getTotalProgress() == event.getProgress()) {

            mListView.setAdapter(null);
            mListView.removeHeaderView(mMeetLoadingHeader);
            mListView.setAdapter(mAdapter);

            mMeetLoadingHeader = null;
        }
    }
}
