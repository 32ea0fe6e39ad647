/*
 * Lists the dates passed in the arguments and returns the one chosen to the caller as a result
 * under the Date simple name key. A header row opens a dialog with a date picker capped one day
 * before the first listed date. Select returns the picked day, the third button returns null, and
 * Cancel returns nothing. mDates is read once in onCreate and reused by every view creation.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.common.adapter.DatesListAdapter;
import com.fenvobex.meet.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DatesListFragment extends AbstractListFragment<Date> {
	
	private List<Date> mDates;
	
	private TextView mListHeader;
	private DatePicker mDatePicker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mCode = FragmentRequestCode.SELECT_DATE;
		// The arguments must carry an ArrayList of dates under the Date simple name key; missing
		// arguments throw here.
		mDates = (ArrayList<Date>) getArguments().getSerializable(Date.class.getSimpleName());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragmentContentView = (ViewGroup) inflater.inflate(R.layout.operators_fragment, null);
		
		mDatePicker = (DatePicker) getInflater().inflate(R.layout.dialog_date_picker, null, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Needs at least one date. The cap is the first date minus 86,400,000 ms, one day; it
			// is set only from Honeycomb on, where setMaxDate is available.
			mDatePicker.setMaxDate(mDates.get(0).getTime() - TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
		}
		
		mListHeader = (TextView) getInflater().inflate(R.layout.list_header_grey, null, false);
		mListHeader.setText(StringUtils.getStringWithColoredSub(
				getString(R.string.find_meet_departure_date_header_already_departed),
				getString(R.string.find_meet_departure_date_header_click_here),
				getResources().getColor(R.color.highlight_main_blue)));
		mListHeader.setOnClickListener(this);
		
		// Kept across view recreations; only its data source is set again.
		if (mAdapter == null) {
			mAdapter = new DatesListAdapter(getApplicationContext(), getInflater());
		}
		mAdapter.setDataSource(mDates);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
		// Header rows shift adapter positions, e.g. with one header, position 3 maps to mDates
		// index 2.
		final int pos = position - mListView.getHeaderViewsCount();
		final Date date = mDates.get(pos);
		
		returnDateResult(date);
	}
	
	private void returnDateResult(Date date) {
		final Bundle returnBundle = new Bundle();
		returnBundle.putSerializable(Date.class.getSimpleName(), date);
		
		closeFragmentWithResult(Activity.RESULT_OK, returnBundle);
	}
	
	@Override
	public void onInternalDialogButtonClicked(DialogManagerFragment.DialogRequestCode code, int which) {
		super.onInternalDialogButtonClicked(code, which);
		
		switch (code){
		case SELECT_DATE:
			Date selectedDate = null;
			if (which == Dialog.BUTTON_POSITIVE) {
				// DatePicker months and GregorianCalendar months are both 0-based, so the month
				// passes straight through; the time is local midnight.
				selectedDate = new GregorianCalendar(
						mDatePicker.getYear(),
						mDatePicker.getMonth(),
						mDatePicker.getDayOfMonth()).getTime();
			}
			
			// Any button but Cancel returns a result: the picked day for Select, null otherwise,
			// such as for the third button.
			if (which != Dialog.BUTTON_NEGATIVE) {
				returnDateResult(selectedDate);
			}
			break;
		}
	}
	
	@Override
	public void setupFragmentViews() {
		// Only adds the header and binds the adapter; the dates are already in the adapter from
		// onCreateView.
		loadData();
	}
	
	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
		case R.id.ListHeader_Transparent:
			showDialog(DialogManagerFragment.DialogRequestCode.SELECT_DATE, R.string.find_meet_select_departure_date,
					0, 0,
					R.string.dialog_button_select, R.string.dialog_button_cancel, R.string.dialog_button_search_all_dates,
					mDatePicker);
			break;
		}
	}

	@Override
	public void loadData() {
		// Added before setAdapter, as older ListView versions allow headers only before an adapter
		// is set; false makes the header unselectable, so its clicks go to onClick.
		mListView.addHeaderView(mListHeader, null, false);
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onDestroyView() {
		mListHeader = null;
		mDatePicker = null;
		
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		// The dates are read in onCreate only, so a view created again still needs them.
		mDates = null;
		
		super.onDestroy();
	}
}
