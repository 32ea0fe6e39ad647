/*
 * Runs a meet search screen: the user picks an operator, a tour and an optional departure date in
 * a list header, then sees the matching meets in the list below. onCreate reads preset ids from
 * the arguments, and setupFragmentViews falls back to the last stored search, builds the header
 * and loads operators asynchronously. The operators listener selects the preset operator, fetches
 * its tours synchronously to resolve the preset tour and date, and then posts mShowInputs to the
 * UI thread. Later picks arrive through onFragmentResult or the date dialog, and each show method
 * stores the pick and enables the search button only when the value changed. A search first builds
 * placeholder meets, and the meets listener then merges them with the real results, sorts them and
 * posts mShowSearchResult.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.AppView;
import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.analytics.EventCategory;
import com.fenvobex.meet.analytics.EventLabel;
import com.fenvobex.meet.comparator.MeetDepartureDateComparator;
import com.fenvobex.meet.model.Meet;
import com.fenvobex.meet.model.MeetComment;
import com.fenvobex.meet.model.Operator;
import com.fenvobex.meet.model.Tour;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.ResponseListener;
import com.fenvobex.meet.network.request.AbstractAPIRequest;
import com.fenvobex.meet.network.request.AbstractNetworkRequest;
import com.fenvobex.meet.network.request.FindMeetsRequest;
import com.fenvobex.meet.network.request.OperatorsRequest;
import com.fenvobex.meet.network.request.ToursRequest;
import com.fenvobex.meet.network.response.MeetsResponse;
import com.fenvobex.meet.network.response.OperatorsResponse;
import com.fenvobex.meet.network.response.ToursResponse;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.ui.common.adapter.MeetsListAdapter;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;
import com.fenvobex.meet.util.TimeUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ListIterator;

/**
 * Extends the shared meets list fragment, from which mListView, mAdapter, mCode and the loading,
 * dialog and navigation helpers used here are inherited.
 */
public class FindMeetFragment extends AbstractMeetsListFragment {

	/**
	 * Scroll duration in milliseconds, used only on API 11 and above.
	 */
	private static final int RESULTS_SMOOTH_SCROLL_DURATION = 300; // ms

	// data
	private MeetDepartureDateComparator mCompareDepartureDate;
	/**
	 * Today at midnight, taken once in onCreate; after a search the list scrolls to the first
	 * result dated on or after it.
	 */
	private Date mCurrentDate;
	/**
	 * Null means all dates: findMeet then sends no date parameter, and one placeholder is made for
	 * each of the tour's dates.
	 */
	private Date mSelectedDepartureDate;
	private List<Meet> mSearchResults;
	private ArrayList<Operator> mOperators;
	private Operator mSelectedOperator;
	private Tour mSelectedTour;
	/**
	 * A preset id of 0 means no preset; these come from the arguments, or else from the last
	 * search stored in Preferences.
	 */
	private long mPresetOperatorId;
	private long mPresetTourId;
	private String mPresetDateString;
	/**
	 * The previous values let the show methods enable the search button only when a selection
	 * really changed; mPreviousDepartureDate holds milliseconds, with 0 for no date.
	 */
	private long mPreviousOperatorId;
	private long mPreviousTourId;
	private long mPreviousDepartureDate;
	/**
	 * Template placeholder with the app name as author and a fixed comment; a dated search uses it
	 * directly, and an undated search copies its fields into one new meet per tour date.
	 */
	private Meet mFakeResultMeet;
	/**
	 * Placeholders of the latest search; onItemClick also checks this list to open placeholders
	 * with the CREATE_MEET request code.
	 */
	private List<Meet> mFakeResultMeets;
	private CompoundButton mFollowToggle;

	// views
	private ViewGroup mFindMeetHeader;
	private TextView mEmptyMessage;
	private ImageView mPartnerLogo;
	private ViewGroup mPartnerContainer;
	private ProgressBar mPartnerLogoProgress;
	private View mOperatorItem;
	private View mTourItem;
	private View mDateItem;
	private TextView mSelectedOperatorDisplay;
	private TextView mSelectedTourDisplay;
	private TextView mSelectedDateDisplay;
	private DatePicker mDatePicker;
	private View mFindMeetButton;
	private View mFindMeetButtonIcon;
	private View mFindMeetButtonText;

	/**
	 * Both runnables are posted to the UI thread from the network listeners, so they must exist
	 * before loadOperators runs.
	 */
	private Runnable mShowInputs;
	private Runnable mShowSearchResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();

		mAdapter = new MeetsListAdapter(getApplicationContext(), getInflater(), this);
		mCompareDepartureDate = new MeetDepartureDateComparator();
		mCurrentDate = TimeUtils.getCurrentDateWithoutTime();
		mFakeResultMeets = new ArrayList<Meet>();
		mFakeResultMeet = new Meet();
		mFakeResultMeet.setLastCommentAuthor(getString(R.string.app_name));
		mFakeResultMeet.setLastComment(getString(R.string.find_meet_fake_meet_last_comment));
		mFakeResultMeet.setUserIconPath(getString(R.string.social_fenvobex_share_link_image));
		mFakeResultMeet.setLastCommentTypeId(MeetComment.CommentType.USER_MESSAGE_COMMENT.getTypeId());
		mCode = FragmentRequestCode.CREATE_MEET;
		mOperators = new ArrayList<Operator>();

		// Must run before setupFragmentViews starts loadOperators, whose listener posts
		// mShowInputs.
		initializeRunnables();

		if (arguments != null) {
			// A missing key yields 0 and a missing date yields null, which restoreLastSearchData
			// reads as no preset.
			mPresetOperatorId = arguments.getLong("operator_id", 0);
			mPresetTourId = arguments.getLong("tour_id", 0);
			mPresetDateString = arguments.getString("departure_date");
		}
	}

	@Override
	protected void setupMeetsEmptyView() {}

	@Override
	public void setupFragmentViews() {

		// Must run before loadOperators so that the operators listener matches against the final
		// preset ids.
		restoreLastSearchData();

		mFindMeetHeader = (ViewGroup) getInflater()
			.inflate(R.layout.list_header_find_meet, null, false);
		mEmptyMessage = (TextView) mFindMeetHeader.findViewById(R.id.FindMeetHeader_EmptyMessage);

		mPartnerContainer = (ViewGroup) mFindMeetHeader.findViewById(R.id.FindMeetHeader_PartnerContainer);
		mPartnerLogo = (ImageView) mFindMeetHeader.findViewById(R.id.FindMeetHeader_PartnerLogo);
		mPartnerLogoProgress = (ProgressBar) mFindMeetHeader.findViewById(R.id.FindMeetHeader_PartnerLogoProgress);

		// Older ListView versions accept a header only before an adapter is set, so the adapter is
		// detached, the header is added and the adapter is set again.
		mListView.setAdapter(null);
		mListView.addHeaderView(mFindMeetHeader, null, false);
		mListView.setAdapter(mAdapter);

		showCoverView(false);

		mOperatorItem = mFindMeetHeader.findViewById(R.id.FindMeetHeader_TourInfo_Operator);
		mTourItem = mFindMeetHeader.findViewById(R.id.FindMeetHeader_TourInfo_Tour);
		mDateItem = mFindMeetHeader.findViewById(R.id.FindMeetHeader_TourInfo_Date);
		mSelectedOperatorDisplay = (TextView) mFindMeetHeader.findViewById(R.id.FindMeetHeader_TourInfo_Operator_ChoicePlaceholder);
		mSelectedTourDisplay = (TextView) mFindMeetHeader.findViewById(R.id.FindMeetHeader_TourInfo_Tour_ChoicePlaceholder);
		mSelectedDateDisplay = (TextView) mFindMeetHeader.findViewById(R.id.FindMeetHeader_TourInfo_Date_ChoicePlaceholder);
		// Inflated on its own rather than in the header; it becomes the content view of the
		// SELECT_DATE dialog and is read back in onInternalDialogButtonClicked.
		mDatePicker = (DatePicker) getInflater().inflate(R.layout.dialog_date_picker, null, false);
		mFindMeetButton = mFindMeetHeader.findViewById(R.id.FindMeetHeader_Button_FindMeet);
		mFindMeetButtonIcon = mFindMeetButton.findViewById(R.id.FindMeetHeader_Button_FindMeet_Icon);
		mFindMeetButtonText = mFindMeetButton.findViewById(R.id.FindMeetHeader_Button_FindMeet_Label);

		mPartnerContainer.setOnClickListener(this);
		mFindMeetButton.setOnClickListener(this);
		mOperatorItem.setOnClickListener(this);
		mTourItem.setOnClickListener(this);
		mDateItem.setOnClickListener(this);

		// The button stays disabled until a selection changes the search.
		enableFindMeetButton(false);

		loadOperators();

		// Paired with the unregister call in onDestroyView.
		EventBus.getDefault().register(this);
	}

	private void restoreLastSearchData() {

		// Any explicit preset wins over stored data; a departure date is never restored from
		// Preferences.
		if (mPresetOperatorId != 0 || mPresetTourId != 0 || mPresetDateString != null) {
			return;
		}

		Preferences preferences = Preferences.getInstance(getApplicationContext());
		mPresetOperatorId = preferences.getLastSearchOperatorId();
		mPresetTourId = preferences.getLastSearchTourId();
	}

	/**
	 * The date is optional, so only operator and tour are required.
	 */
	private boolean isContentMissing() {
		return mSelectedOperator == null || mSelectedTour == null;
	}

	private void loadOperators() {

		// The loading view stays until mShowInputs or the error toast hides it.
		showContentLoading(true);
		OperatorsRequest operatorRequest = new OperatorsRequest(getApplicationContext());
		RequestHandler.executeRequestAsync(operatorRequest, mOperatorsResponseListener);
	}

	/**
	 * Needs a non-null operator and tour, and is reached only from the search button after both
	 * are chosen; with no date selected, the server is asked for all dates.
	 */
	private void findMeet() {

		showProgressLoading(R.string.find_meet_progress_searching);
		mEmptyMessage.setVisibility(View.GONE);
		FindMeetsRequest findMeet = new FindMeetsRequest(getApplicationContext());
		findMeet.addParameter(Constants.REQUEST_PARAMETER_OPERATOR_ID, mSelectedOperator.getOperatorId());
		findMeet.addParameter(Constants.REQUEST_PARAMETER_TOUR_ID, mSelectedTour.getTourId());
		if (mSelectedDepartureDate != null) {
			findMeet.addParameter(Constants.REQUEST_PARAMETER_DEPARTURE_DATE, StringUtils.getStringFromDate(mSelectedDepartureDate,
				Constants.DEPARTURE_DATE_FORMAT_INTRINSIC));
		}
		RequestHandler.executeRequestAsync(findMeet, mFindMeetsResponseListener);
	}

	@Override
	public void onClick(View view) {

		int id = view.getId();
		Bundle extras = new Bundle();
		switch (id) {
			case R.id.FindMeetHeader_PartnerContainer:
				// Forms the partner page address from the API host and the selected operator's
				// page suffix, then hands it to WebFragment.openInBrowser.
				final String url = AbstractAPIRequest.getApiRequestHost(getActivity()) + mSelectedOperator.getPageSuffix();
				WebFragment.openInBrowser(getActivity(), url);
				break;
			case R.id.FindMeetHeader_TourInfo_Operator:
				// Analytics
				AnalyticsManager.getInstance(getApplicationContext())
					.trackEvent(EventCategory.MEET_CREATION, EventAction.PRESSED, EventLabel.OPERATOR.toString(), null);
				// Action
				extras.putSerializable(Operator.class.getSimpleName(), mOperators);
				// Passes the already loaded operator list under the Operator class's simple name.
				callFragment(FragmentId.OPERATORS, extras);
				break;
			case R.id.FindMeetHeader_TourInfo_Tour:
				// The network check comes first, so with no connection the operator hint is never
				// shown.
				if (isNetworkConnected(true)) {
					if (mSelectedOperator == null) {
						Toast.makeText(getApplicationContext(), getString(R.string.find_meet_operator_required_for_tours), Toast.LENGTH_LONG)
							.show();
					} else {
						// Analytics
						AnalyticsManager.getInstance(getApplicationContext())
							.trackEvent(EventCategory.MEET_CREATION, EventAction.PRESSED, EventLabel.TOUR.toString(), null);
						// Action
						extras.putSerializable(Operator.class.getSimpleName(), mSelectedOperator);
						callFragment(FragmentId.TOURS, extras);
					}
				}
				break;
			case R.id.FindMeetHeader_TourInfo_Date:
				if (mSelectedTour == null) {
					Toast.makeText(getApplicationContext(), getString(R.string.find_meet_tour_required_for_departure_date), Toast.LENGTH_LONG)
						.show();
				} else {
					AnalyticsManager.getInstance(getApplicationContext())
						.trackEvent(EventCategory.MEET_CREATION, EventAction.PRESSED, EventLabel.DEPARTURE_DATE.toString(), null);
					AnalyticsManager.getInstance(getApplicationContext()).trackView(AppView.DATE_PICKER);
					// A tour without fixed dates gets the free date picker with select, cancel and
					// search-all buttons; otherwise its dates are copied into an ArrayList, which
					// is Serializable, and offered as a list.
					if (mSelectedTour.getDepartureDates().isEmpty()) {
						showDialog(DialogManagerFragment.DialogRequestCode.SELECT_DATE, R.string.find_meet_select_departure_date, 0, 0, R.string.dialog_button_select,
							R.string.dialog_button_cancel, R.string.dialog_button_search_all_dates, mDatePicker);
					} else {
						extras.putSerializable(Date.class.getSimpleName(), new ArrayList<Date>(mSelectedTour.getDepartureDates()));
						callFragmentForResult(FragmentId.DEPARTURE_DATES, FragmentRequestCode.SELECT_DATE, extras);
					}
				}
				break;
			// Placeholders are built before the request so that the meets listener can merge them
			// once the response arrives.
			case R.id.FindMeetHeader_Button_FindMeet:
				// fake result
				mFakeResultMeets.clear();
				// fake result Operator and Tour
				Operator fakeRestultOperator = new Operator();
				Tour fakeResultTour = new Tour();
				fakeResultTour.setOperator(fakeRestultOperator);
				fakeRestultOperator.setOperatorId(mSelectedOperator.getOperatorId());
				fakeRestultOperator.setOperatorName(mSelectedOperator.getOperatorName());
				fakeResultTour.setTourId(mSelectedTour.getTourId());
				fakeResultTour.setTourName(mSelectedTour.getTourName());
				// fake result Meet
				mFakeResultMeet.setDepartureDate(mSelectedDepartureDate);
				mFakeResultMeet.setTour(fakeResultTour);
				// fake result list
				if (mSelectedDepartureDate != null) {
					// with date
					mFakeResultMeets.add(mFakeResultMeet);
				} else {
					// without date (create a fake result for each departure date)
					List<Date> departureDates = mSelectedTour.getDepartureDates();
					// Example: tour dates of June 1 and June 8 with no date chosen give two
					// placeholders; a tour with no dates gives none, so only real results appear.
					for (Date departureDate : departureDates) {
						Meet fakeResultMeet = new Meet();
						fakeResultMeet.setDepartureDate(departureDate);
						fakeResultMeet.setLastComment(mFakeResultMeet.getLastComment());
						fakeResultMeet.setLastCommentAuthor(mFakeResultMeet.getLastCommentAuthor());
						fakeResultMeet.setUserIconPath(mFakeResultMeet.getUserIconPath());
						fakeResultMeet.setLastCommentTypeId(mFakeResultMeet.getLastCommentTypeId());
						// Every per-date placeholder shares the one tour object built above.
						fakeResultMeet.setTour(mFakeResultMeet.getTour());
						mFakeResultMeets.add(fakeResultMeet);
					}
				}
				findMeet();
				break;
			default:
				break;
		}
	}

	/**
	 * Runs inside the operators listener and picks the tour whose id equals mPresetTourId. A
	 * preset date is accepted as is for a tour with no fixed dates, but only on an exact
	 * millisecond match with one of the tour's dates otherwise. Example: a preset of June 5
	 * against dates June 1 and June 8 leaves the date unset.
	 */
	private void loadPresetTour(ToursResponse toursResponse) {

		if (Constants.RESPONSE_STATUS_OK.equals(toursResponse.getStatus())) {
			List<Tour> tours = toursResponse.getTours();
			Tour presetTour = null;
			for (Tour tour : tours) {
				if (tour.getTourId() == mPresetTourId) {
					presetTour = tour;
					break;
				}
			}
			// no matching tour: keep the current selection
			if (presetTour == null) {
				return;
			}
			mSelectedTour = presetTour;
			if (mPresetDateString != null) {
				Date presetDepartureDate = StringUtils.getDateFromString(mPresetDateString, Constants.DEPARTURE_DATE_FORMAT_INTRINSIC);
				List<Date> departureDates = mSelectedTour.getDepartureDates();
				if (departureDates.isEmpty()) {
					mSelectedDepartureDate = presetDepartureDate;

				} else {
					for (Date date : departureDates) {
						if (date.getTime() == presetDepartureDate.getTime()) {
							mSelectedDepartureDate = presetDepartureDate;
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
		// Kept so that a follow the log-in prompt stopped is done once the log-in returns.
		mFollowToggle = buttonView;
		super.onCheckedChanged(buttonView, checked);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Positions count the header rows, so with one header a tap at position 1 maps to adapter
		// item 0.
		int meetsListPosition = position - mListView.getHeaderViewsCount();
		Meet meet = (Meet) mAdapter.getItem(meetsListPosition);

		// analytics
		AnalyticsManager.getInstance(getApplicationContext())
			.trackEvent(EventCategory.MEET_VIEW, EventAction.OPENED_FROM_SEARCH, meet.getTour().getTourName(), 1L);

		FragmentRequestCode code = FragmentRequestCode.NONE;
		if (mFakeResultMeets.contains(meet)) {
			code = FragmentRequestCode.CREATE_MEET;
		}

		// Placeholders open with CREATE_MEET, and real meets open with NONE.
		callFragmentForResult(meet.getOnClickFragmentId(), code, meet.getOnClickBundle());
	}

	@Override
	public void onInternalDialogButtonClicked(DialogManagerFragment.DialogRequestCode dialogRequestCode, int which) {

		super.onInternalDialogButtonClicked(dialogRequestCode, which);
		switch (dialogRequestCode) {
			case SELECT_DATE:

				if (which == DialogInterface.BUTTON_POSITIVE) {
					// DatePicker months and GregorianCalendar months are both zero-based, so the
					// values pass straight through and give local midnight of the picked day.
					mSelectedDepartureDate = new GregorianCalendar(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth()).getTime();
					showSelectedDepartureDate();

				} else if (which == DialogInterface.BUTTON_NEUTRAL && mSelectedDepartureDate != null) {
					mSelectedDepartureDate = null;
					mSelectedDateDisplay.setText(R.string.find_meet_label_all_dates);
					enableFindMeetButton(true);
				}
				break;
			case LOGIN_PROMPT:
				if (which == Dialog.BUTTON_POSITIVE) {
					// A successful login comes back as LOGIN_FOR_MEET_CREATION in
					// onFragmentResult.
					callFragmentForResult(FragmentId.USER_PROFILE, FragmentRequestCode.LOGIN_FOR_MEET_CREATION, null);
				}
				break;
			case CONTENT_LOSS_WARNING:
				if (which == Dialog.BUTTON_POSITIVE) {
					closeFragment();
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onFragmentResult(FragmentRequestCode requestCode, int resultCode, Bundle extras) {

		switch (requestCode) {
			case SELECT_OPERATOR:
				if (resultCode == Activity.RESULT_OK) {
					// A tour belongs to its operator, so a new operator clears the tour and the
					// date and resets their labels.
					mSelectedOperator = (Operator) extras.getSerializable(Operator.class.getSimpleName());

					mSelectedTour = null;
					mSelectedDepartureDate = null;
					mSelectedTourDisplay.setText(R.string.find_meet_label_tap_to_select);
					mSelectedDateDisplay.setText(R.string.find_meet_label_all_dates);

					showSelectedOperator();
				}
				break;
			case SELECT_TOUR:
				if (resultCode == Activity.RESULT_OK) {
					mSelectedTour = (Tour) extras.getSerializable(Tour.class.getSimpleName());

					List<Date> departureDates = mSelectedTour.getDepartureDates();
					mSelectedDepartureDate = null;
					mSelectedDateDisplay.setText(R.string.find_meet_label_all_dates);

					showSelectedTour();

					// if there's only one departure date, select it automatically
					if (departureDates.size() == 1) {
						mSelectedDepartureDate = departureDates.get(0);
						showSelectedDepartureDate();
					}
				}
				break;
			case SELECT_DATE:
				if (resultCode == Activity.RESULT_OK) {
					mSelectedDepartureDate = (Date) extras.getSerializable(Date.class.getSimpleName());

					showSelectedDepartureDate();
				}
				break;
			case LOGIN_FOR_MEET_CREATION:
				if (resultCode == Activity.RESULT_OK) {
					// mFollowToggle was stored by onCheckedChanged before the login prompt was
					// shown.
					mFollowToggle.setChecked(true);
				}
				break;
			default:
				break;
		}
	}

	private void showSelectedOperator() {

		Preferences preferences = Preferences.getInstance(getApplicationContext());
		// The stored tour is reset to 0 so that a later restore never pairs an old tour with the
		// new operator.
		preferences.setLastSearchOperatorId(mSelectedOperator.getOperatorId());
		preferences.setLastSearchTourId(0);

		mSelectedOperatorDisplay.setText(mSelectedOperator.getOperatorName());
		AnalyticsManager.getInstance(getApplicationContext())
			.trackEvent(EventCategory.MEET_CREATION, EventAction.OPERATOR_SELECTED, mSelectedOperator.getOperatorName(),
				null);
		// Directly after an operator pick the tour is null, so the button stays off until a tour
		// is also chosen.
		if (!isContentMissing() && mSelectedOperator.getOperatorId() != mPreviousOperatorId) {
			enableFindMeetButton(true);
		}
		mPreviousOperatorId = mSelectedOperator.getOperatorId();
		decoratePartnerContainer();
	}

	private void showSelectedTour() {

		Preferences preferences = Preferences.getInstance(getApplicationContext());
		preferences.setLastSearchTourId(mSelectedTour.getTourId());

		mSelectedTourDisplay.setText(mSelectedTour.getTourName());
		AnalyticsManager.getInstance(getApplicationContext())
			.trackEvent(EventCategory.MEET_CREATION, EventAction.TOUR_SELECTED, mSelectedTour.getTourName(), null);
		// The button is enabled only when both operator and tour are set and the tour id differs
		// from the last one shown.
		if (!isContentMissing() && mSelectedTour.getTourId() != mPreviousTourId) {
			enableFindMeetButton(true);
		}
		mPreviousTourId = mSelectedTour.getTourId();
	}

	private void showSelectedDepartureDate() {

		String dateStringToShow;
		if (mSelectedDepartureDate != null) {
			dateStringToShow = StringUtils.getStringFromDate(mSelectedDepartureDate, Constants.DATE_FORMAT_DISPLAY_MEDIUM);
		} else {
			dateStringToShow = getString(R.string.find_meet_label_all_dates);
		}

		mSelectedDateDisplay.setText(dateStringToShow);

		AnalyticsManager.getInstance(getApplicationContext())
			.trackEvent(EventCategory.MEET_CREATION, EventAction.DEPARTURE_DATE_SELECTED, dateStringToShow, null);

		// Example: going from no date (previous 0) to June 1, or from June 1 back to all dates,
		// enables the button, while picking June 1 again does not.
		if ((mSelectedDepartureDate == null && mPreviousDepartureDate != 0)
			|| (mSelectedDepartureDate != null && mSelectedDepartureDate.getTime() != mPreviousDepartureDate)) {
			enableFindMeetButton(true);
		}
		// Stores 0 for all dates, which is the same sentinel that the check above tests.
		mPreviousDepartureDate = mSelectedDepartureDate != null ? mSelectedDepartureDate.getTime() : 0;
	}

	@Override
	protected void initializeRunnables() {

		// Fills the labels in order operator, tour, date, because each level is only meaningful
		// when the one above it is set; the loading view is hidden even when there is no preset.
		mShowInputs = new Runnable() {

			@Override
			public void run() {

				// fill in the text fields based on preset data, if any
				if (mSelectedOperator != null) {
					showSelectedOperator();

					if (mSelectedTour != null) {
						showSelectedTour();

						if (mSelectedDepartureDate != null) {
							showSelectedDepartureDate();
						}
					}
				}
				showContentLoading(false);
			}
		};

		mShowSearchResult = new Runnable() {

			@Override
			public void run() {

				mAdapter.setDataSource(mSearchResults);
				// The empty text depends on whether the search had a date.
				mEmptyMessage.setVisibility(mSearchResults.isEmpty() ? View.VISIBLE : View.GONE);
				if (mSelectedDepartureDate == null) {
					mEmptyMessage.setText(R.string.find_meet_empty_no_results);
				} else {
					mEmptyMessage.setText(R.string.find_meet_empty_no_results_predetermined_dates);
				}
				mAdapter.notifyDataSetChanged();
				hideProgressLoading();
				// Disabled again until a selection changes, so the same search is not repeated.
				enableFindMeetButton(false);

				// The listener sorted the results by departure date, so the first result not
				// before today is where the list scrolls; if every result is in the past, it stays
				// at 0.
				int smoothScrollPosition = 0;
				int count = mSearchResults.size();
				for (int position = 0; position < count; position++) {
					Meet result = mSearchResults.get(position);
					if (result.getDepartureDate().getTime() >= mCurrentDate.getTime()) {
						smoothScrollPosition = position;
						break;
					}
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mListView.smoothScrollToPositionFromTop(smoothScrollPosition, 0, RESULTS_SMOOTH_SCROLL_DURATION);

				} else {
					// Older platforms jump one row before that result, or to the top.
					mListView.setSelection(smoothScrollPosition > 0 ? smoothScrollPosition - 1 : 0);
				}
			}
		};
	}

	private ResponseListener<MeetsResponse> mFindMeetsResponseListener = new ResponseListener<MeetsResponse>() {

		@Override
		public void onReturn(MeetsResponse response, AbstractNetworkRequest<MeetsResponse> request) {

			if (Constants.RESPONSE_STATUS_OK.equals(response.getStatus())) {
				mSearchResults = response.getMeets();

				// Append searched results (fake results with days without actual meets) to real results

				List<Date> validDepartureDates = mSelectedTour.getDepartureDates();
				ListIterator<Meet> fakeResultIterator = mFakeResultMeets.listIterator();
				while (fakeResultIterator.hasNext()) {
					Meet fakeResult = fakeResultIterator.next();
					// Drops a placeholder whose date already has a real meet.
					for (Meet realResult : mSearchResults) {
						if (realResult.getDepartureDate() != null && fakeResult.getDepartureDate() != null
							&& realResult.getDepartureDate().equals(fakeResult.getDepartureDate())) {
							// remove if already a real result
							fakeResultIterator.remove();
							fakeResult = null;
							break;
						}
					}
					// For a tour with fixed dates, a placeholder is also dropped when its date is
					// not one of them and is not before the first one; for example, with dates
					// starting June 1, a June 5 placeholder is removed and a May 20 one is kept.
					if (fakeResult != null		// isn't already a real result
						&& !validDepartureDates.isEmpty()	// has pre-defined departure dates
						&& !validDepartureDates.contains(fakeResult.getDepartureDate())
						&& !fakeResult.getDepartureDate().before(validDepartureDates.get(0))
					) {
						fakeResultIterator.remove();
					}
				}
				// The surviving placeholders are appended to the response's own list, which then
				// becomes mSearchResults.
				mSearchResults.addAll(mFakeResultMeets);
			} else {
				// The toast hides the progress; the results shown so far stay, and the search can
				// be tried again.
				showServerErrorToast();
				return;
			}
			if (!mSearchResults.isEmpty()) {
				// Sorting interleaves placeholders and real meets by departure date.
				Collections.sort(mSearchResults, mCompareDepartureDate);
			}
			// UI work is posted to the UI thread instead of being done inside the listener.
			runOnUiThread(mShowSearchResult);
		}

		@Override
		public void onFail(Exception exception, AbstractNetworkRequest<MeetsResponse> request) {
			super.onFail(exception, request);
			showServerErrorToast();
		}
	};

	private ResponseListener<OperatorsResponse> mOperatorsResponseListener = new ResponseListener<OperatorsResponse>() {

		@Override
		public void onReturn(OperatorsResponse response, AbstractNetworkRequest<OperatorsResponse> request) {

			if (response.getStatus().equals(Constants.RESPONSE_STATUS_OK)) {

				mOperators.clear();
				mOperators.addAll(response.getOperators());
				for (Operator operator : mOperators) {
					if (operator.getOperatorId() == mPresetOperatorId) {
						mSelectedOperator = operator;

						// The tours request runs synchronously inside this listener, so the preset
						// tour and date are resolved before mShowInputs is posted.
						ToursRequest toursRequest = new ToursRequest(request.getContext(), mSelectedOperator);
						ToursResponse toursResponse = RequestHandler.executeRequest(toursRequest);
						loadPresetTour(toursResponse);
					}
				}
				// Inputs are filled and the loading view hidden for an OK reply.
				runOnUiThread(mShowInputs);
			} else {
				// The toast hides the loading view.
				showServerErrorToast();
			}
		}

		@Override
		public void onFail(Exception exception, AbstractNetworkRequest<OperatorsResponse> request) {
			super.onFail(exception, request);
			showServerErrorToast();
		}
	};

	@Override
	public void onDestroyView() {

		// Undoes the registration made in setupFragmentViews, since the views it serves are going
		// away.
		EventBus.getDefault().unregister(this);

		// Drops view references that outlive the destroyed view hierarchy.
		mFindMeetHeader = null;
		mOperatorItem = null;
		mTourItem = null;
		mDateItem = null;
		mSelectedOperatorDisplay = null;
		mSelectedTourDisplay = null;
		mSelectedDateDisplay = null;
		mDatePicker = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {

		// Clears the selections and mShowInputs when the fragment itself is destroyed.
		mSelectedDepartureDate = null;
		mSelectedOperator = null;
		mSelectedTour = null;
		mShowInputs = null;
		super.onDestroy();
	}

	/**
	 * The button, its icon and its label are toggled together so that their enabled states always
	 * match.
	 */
	private void enableFindMeetButton(boolean enable) {

		mFindMeetButton.setEnabled(enable);
		mFindMeetButtonIcon.setEnabled(enable);
		mFindMeetButtonText.setEnabled(enable);
	}

	private void decoratePartnerContainer() {

		// Partner operators show a logo whose address comes from a string resource filled with the
		// operator id, loaded with a progress view and a background colour; other operators hide
		// the container.
		if (mSelectedOperator.isPartner()) {
			mPartnerContainer.setVisibility(View.VISIBLE);
			final String imageUrl = getString(R.string.partner_logo_base_url, mSelectedOperator.getOperatorId());
			displayImage(mPartnerLogo, mPartnerLogoProgress, imageUrl, R.color.background_fragment);
		} else {
			mPartnerContainer.setVisibility(View.GONE);
		}
	}
}
