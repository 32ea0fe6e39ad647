/*
 * Lets the user pick a tour from the operator passed in the arguments and returns it to the caller
 * with its departure dates filled in. The work runs in two network steps. loadData requests the
 * operator's tours, and their listener fills the adapter and attaches it through mToursLoaded. A
 * list click stores the tour in mSelectedTour and requests its dates; that listener writes the
 * dates into the same object and closes the fragment through mTourSelected. Either request failing
 * shows the server error toast.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.model.Operator;
import com.fenvobex.meet.model.Tour;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.ResponseListener;
import com.fenvobex.meet.network.request.AbstractNetworkRequest;
import com.fenvobex.meet.network.request.TourDepartureDatesRequest;
import com.fenvobex.meet.network.request.ToursRequest;
import com.fenvobex.meet.network.response.TourDepartureDatesResponse;
import com.fenvobex.meet.network.response.ToursResponse;
import com.fenvobex.meet.ui.common.adapter.ToursListAdapter;
import com.fenvobex.meet.util.Constants;

public class ToursListFragment extends AbstractListFragment<Tour> {
	// State fields
	private Operator mSelectedOperator;
	private Tour mSelectedTour;
	private Runnable mToursLoaded;
	private Runnable mTourSelected;

	// Network processing
	private ResponseListener<ToursResponse> mToursResponseListener = new ResponseListener<ToursResponse>() {
		@Override
		public void onReturn(ToursResponse response, AbstractNetworkRequest<ToursResponse> request) {
			// The response is ignored when the adapter is gone. A status that is not OK shows the
			// error toast, which hides the loading indicator.
			if (response.isStatusOk() && mAdapter != null) {
				mAdapter.setDataSource(response.getTours());
				runOnUiThread(mToursLoaded);
			} else if (!response.isStatusOk()) {
				showServerErrorToast();
			}
		}

		@Override
		public void onFail(Exception exception, AbstractNetworkRequest<ToursResponse> request) {
			super.onFail(exception, request);
			showServerErrorToast();
		}
	};
	private ResponseListener<TourDepartureDatesResponse> mDepartureDatesResponseListener = new ResponseListener<TourDepartureDatesResponse>() {
		@Override
		public void onReturn(TourDepartureDatesResponse response, AbstractNetworkRequest<TourDepartureDatesResponse> request) {
			// mSelectedTour is the object stored in onItemClick, so the dates land on the tour
			// that is returned.
			if (response.isStatusOk()) {
				mSelectedTour.setDepartureDates(response.getDepartureDates());
				runOnUiThread(mTourSelected);
			} else {
				showServerErrorToast();
			}
		}

		@Override
		public void onFail(Exception exception, AbstractNetworkRequest<TourDepartureDatesResponse> request) {
			super.onFail(exception, request);
			showServerErrorToast();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// State fields
		mCode = FragmentRequestCode.SELECT_TOUR;
		// SELECT_TOUR goes into the inherited mCode field. The arguments read below must hold an
		// Operator under the key "Operator".
		mToursLoaded = new Runnable() {
			@Override
			public void run() {
				// The adapter is attached to the list only after the tours arrive, and the loading
				// indicator is hidden in the same step.
				mListView.setAdapter(mAdapter);
				showContentLoading(false);
			}
		};
		mTourSelected = new Runnable() {
			@Override
			public void run() {
				Bundle returnBundle = new Bundle();
				// The caller reads the tour back under the key "Tour", the class's simple name.
				returnBundle.putSerializable(Tour.class.getSimpleName(), mSelectedTour);
				closeFragmentWithResult(Activity.RESULT_OK, returnBundle);
			}
		};

		// Obtaining request argument
		mSelectedOperator = (Operator) getArguments().getSerializable(Operator.class.getSimpleName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragmentContentView = (ViewGroup) inflater.inflate(R.layout.tours_fragment, null);

		// Adapter
		if (mAdapter == null) {
			// Created only when missing, so the adapter and its loaded tours outlive a recreated
			// view; the rest of view creation is left to super.onCreateView.
			mAdapter = new ToursListAdapter(getApplicationContext(), getInflater());
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
		// The loading indicator is shown again while the dates for the tapped row are fetched.
		showContentLoading(true);
		mSelectedTour = (Tour) mAdapter.getItem(position);

		// Download departure dates for selected tour
		TourDepartureDatesRequest request = new TourDepartureDatesRequest(getApplicationContext());
		request.addParameter(Constants.REQUEST_PARAMETER_TOUR_ID, mSelectedTour.getTourId());
		RequestHandler.executeRequestAsync(request, mDepartureDatesResponseListener);
	}

	@Override
	public void setupFragmentViews() {
		// Setting up views only starts the tours download; the rows appear later through the
		// response listener.
		loadData();
	}

	@Override
	public void loadData() {
		showContentLoading(true);

		// Download tours list for operator
		ToursRequest request = new ToursRequest(getApplicationContext(), mSelectedOperator);
		RequestHandler.executeRequestAsync(request, mToursResponseListener);
	}
}
