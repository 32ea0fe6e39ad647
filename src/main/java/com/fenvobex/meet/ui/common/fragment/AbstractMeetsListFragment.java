/*
 * Base for lists of meets, built on AbstractListFragment with a MeetsListAdapter. onCreate runs
 * the subclass's initializeRunnables and creates the adapter once. onCreateView inflates the meets
 * layout before handing off to the parent, which then calls setupFragmentViews to reset the
 * download marker, build the empty view and apply the stored cover or list mode. Row taps open the
 * meet's own target fragment, and subscribe toggles send a SubscribeMeetRequest and update
 * ActiveUser locally. Event-bus handlers for subscription changes and finished downloads mark or
 * clear the meet whose download is in progress.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.analytics.EventCategory;
import com.fenvobex.meet.analytics.EventLabel;
import com.fenvobex.meet.event.MeetDownloadEnded;
import com.fenvobex.meet.event.MeetSubscriptionChanged;
import com.fenvobex.meet.model.Meet;
import com.fenvobex.meet.model.PromoMeet;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.request.SubscribeMeetRequest;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.ui.common.adapter.MeetsListAdapter;
import com.fenvobex.meet.util.ActiveUser;
import com.fenvobex.meet.util.Constants;

public abstract class AbstractMeetsListFragment extends AbstractListFragment<Meet> {

    protected abstract void setupMeetsEmptyView();

    protected abstract void initializeRunnables();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both steps run before any view exists, so setupFragmentViews can cast and use mAdapter.
        initializeRunnables();
        initializeAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come before super.onCreateView, which looks the ListView up in this layout.
        mFragmentContentView = (ViewGroup) inflater.inflate(R.layout.meets_fragment, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The cast relies on initializeAdapter having created a MeetsListAdapter.
        final MeetsListAdapter myAdapter = (MeetsListAdapter) mAdapter;
        myAdapter.clearAllMeetDownloadsInProgress();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_show_meet_covers:

                // The new state is the opposite of the item's current check. It is tracked as
                // ENABLED or DISABLED and stored under mId, so each screen keeps its own cover
                // setting.
                final boolean setChecked = !item.isChecked();
                final String meetCoverLabel = setChecked ? EventLabel.ENABLED.toString() : EventLabel.DISABLED.toString();

                AnalyticsManager.getInstance(getApplicationContext())
                        .trackEvent(EventCategory.SETTINGS, EventAction.TOUR_IMAGES_CHANGED, meetCoverLabel, null);
                item.setChecked(setChecked);

                Preferences.getInstance(getApplicationContext()).setShowMeetCover(mId, setChecked);
                showCoverView(setChecked);
                return true;

            default:
                // Returning false leaves other items to other handlers.
                return false;
        }
    }

    @Override
    public void setupFragmentViews() {
        final MeetsListAdapter myAdapter = (MeetsListAdapter) mAdapter;
        myAdapter.setMeetDownloadInProgressId(0L);
        setupMeetsEmptyView();
        showCoverView(Preferences.getInstance(getApplicationContext()).showMeetCover(mId));
    }

    private void initializeAdapter() {
        // The adapter is created once per fragment instance and kept when the view is recreated.
        if (mAdapter == null) {
            mAdapter = new MeetsListAdapter(getApplicationContext(), getInflater(), this);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        final AnalyticsManager am = AnalyticsManager.getInstance(getApplicationContext());
        // Click positions count header rows, so the header count is subtracted to get the adapter
        // index. For example, with 1 header, position 3 is adapter item 2.
        final Meet selectedMeet = (Meet) mAdapter.getItem(position - mListView.getHeaderViewsCount());

        if (selectedMeet instanceof PromoMeet) {
            am.trackEvent(EventCategory.PROMO_MEET, EventAction.OPENED, ((PromoMeet) selectedMeet).getPromoType().toString(), null);
        } else {
            am.trackEvent(EventCategory.MEET_VIEW, EventAction.OPENED_DIRECTLY, selectedMeet.getTour().getTourName(), null);
        }

        // The meet itself supplies the target fragment and its arguments.
        callFragment(selectedMeet.getOnClickFragmentId(), selectedMeet.getOnClickBundle());
    }


    @Override
    public void onInternalDialogButtonClicked(DialogManagerFragment.DialogRequestCode dialogRequestCode, int clickedButton) {

        super.onInternalDialogButtonClicked(dialogRequestCode, clickedButton);

        switch (dialogRequestCode) {
            case UNSUBSCRIBE_MEET:
                // The don't-ask-again choice is saved whichever button was pressed.
                if (isDontAskAgainChecked()) {
                    Preferences.getInstance(getApplicationContext()).setShowUnsubscribeMeetWarning(false);
                }
                break;

            case SUBSCRIBE_MEET:
                if (isDontAskAgainChecked()) {
                    Preferences.getInstance(getApplicationContext()).setShowSubscribeMeetHint(false);
                }
                // Only the positive button of the subscribe hint switches to the My Meets tab.
                if (clickedButton == DialogInterface.BUTTON_POSITIVE) {
                    showTab(FragmentId.MY_MEETS);
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {

        // When offline, the toggle is put back and nothing is sent.
        if (isNetworkConnected(true)) {
            final ActiveUser userData = ActiveUser.getInstance(getApplicationContext());
            final Meet meet = (Meet) buttonView.getTag();

            if (userData == null || !userData.isLoggedIn()) {
                // The listener is removed while the toggle is reverted, so setChecked does not
                // call this method again.
                buttonView.setOnCheckedChangeListener(null);
                buttonView.setChecked(!checked);
                buttonView.setOnCheckedChangeListener(this);
                DialogManagerFragment.showLoginPrompt(getMainActivity(), R.string.all_meets_login_required_action_subscribe);
            } else {
                // The dialogs are only shown; the request below is sent whether or not one
                // appears.
                if (!checked && Preferences.getInstance(getApplicationContext()).showUnsubscribeMeetWarning()) {
                    showDialog(DialogManagerFragment.DialogRequestCode.UNSUBSCRIBE_MEET, R.string.my_meets_list_unsubscribe_title,
                            0, R.string.my_meets_list_unsubscribe_message, R.string.dialog_button_ok,
                            0, 0, getDontAskAgainView());
                } else if (checked && Preferences.getInstance(getApplicationContext()).showSubscribeMeetHint()) {
                    showDialog(DialogManagerFragment.DialogRequestCode.SUBSCRIBE_MEET, R.string.all_meets_list_subscribe_title,
                            0, R.string.all_meets_list_subscribe_message, R.string.dialog_button_show_now,
                            R.string.dialog_button_close, 0, getDontAskAgainView());
                }
            }

            // Nothing is sent for a user who is not logged in. For a logged-in user the request is
            // sent at once, with 1 to subscribe and 0 to unsubscribe.
            if (userData != null && userData.isLoggedIn()) {

                final SubscribeMeetRequest subscribeMeetRequest = new SubscribeMeetRequest(getApplicationContext());
                subscribeMeetRequest.addParameter(Constants.REQUEST_PARAMETER_TRAVELLER_ID, userData.getTravellerId());
                subscribeMeetRequest.addParameter(Constants.REQUEST_PARAMETER_MEET_ID, meet.getId());
                subscribeMeetRequest.addParameter(Constants.REQUEST_PARAMETER_SUBSCRIBE, (checked) ? 1 : 0);

                // No callback is passed, and ActiveUser is updated right away without waiting for
                // a server reply.
                RequestHandler.executeRequestAsync(subscribeMeetRequest, null);

                if (checked) {
                    userData.addSubscribedMeet(meet.getId());
                } else {
                    userData.removeSubscribedMeet(meet.getId());
                }
            }


        } else {
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(!checked);
            buttonView.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void loadData() {
        // Nothing to do here
    }

    protected void showCoverView(boolean showCoverView) {
        final MeetsListAdapter myAdapter = (MeetsListAdapter) mAdapter;
        myAdapter.setMeetDisplayMode((showCoverView) ? MeetsListAdapter.MeetDisplayMode.COVER : MeetsListAdapter.MeetDisplayMode.LIST);
        // Rows are rebound so the new display mode shows at once.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean hasData() {
        // False both before the adapter exists and after onDestroy has cleared it.
        return mAdapter != null && !mAdapter.isEmpty();
    }

    public void onEventMainThread(MeetSubscriptionChanged event) {
        // Only new subscriptions mark a download as in progress; unsubscribes leave the adapter as
        // it is.
        if (event.isSubscribed() && mAdapter != null) {
            final MeetsListAdapter myMeetsListAdapter = (MeetsListAdapter) mAdapter;
            myMeetsListAdapter.setMeetDownloadInProgressId(event.getMeetId());
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(MeetDownloadEnded event) {
        if (mAdapter != null) {
            final MeetsListAdapter myMeetsListAdapter = (MeetsListAdapter) mAdapter;
            // Clears the marker for the meet whose download ended and redraws the rows.
            myMeetsListAdapter.clearMeetDownloadInProgressId(event.getMeetId());
            mAdapter.notifyDataSetChanged();
        }
    }

}
