/*
 * Parses a tour list response into lightweight Tour objects that hold an id, a name, an operator
 * id and departure dates, along with the status and a total count. The constructor reads the
 * top-level object and hands the tours array to readToursArray. Read errors are stored with
 * setException, and the reader is closed in every case.
 */
package com.fenvobex.meet.network.response;

import android.content.Context;

import com.fenvobex.meet.model.Operator;
import com.fenvobex.meet.model.Tour;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ToursResponse extends AbstractAPIResponse {

	private List<Tour> mTours;
	/**
	 * Stays 0 when the response has no count field.
	 */
	private int mTotalTourCount;

	public ToursResponse(Context context, InputStream inputStream, String sourceHost) {
		super(context, inputStream, sourceHost);

		mTours = new ArrayList<>();

		try{
			mJsonReader.beginObject();

			while(mJsonReader.hasNext()){
				String nextName = mJsonReader.nextName();
				if(nextName.equals(Constants.RESPONSE_FIELD_STATUS)){
					mStatus = mJsonReader.nextString();
				} else if(nextName.equals(Constants.RESPONSE_FIELD_TOURS)){
					readToursArray();
				} else if(nextName.equals(Constants.RESPONSE_FIELD_COUNT)){
					mTotalTourCount = mJsonReader.nextInt();
				} else {
					mJsonReader.skipValue();
				}
			}

		} catch (IOException e) {
			setException(e);
		} finally {
			closeReader();
		}
	}

	private void readToursArray() throws IOException {
		mJsonReader.beginArray();
		while(mJsonReader.hasNext()){
			Tour tour = new Tour();
			Operator operator = new Operator();
			tour.setOperator(operator);

			mJsonReader.beginObject();
			while(mJsonReader.hasNext()){
				String nextName = mJsonReader.nextName();
				if(nextName.equals(Constants.RESPONSE_FIELD_ID)){
					tour.setTourId(mJsonReader.nextLong());
				} else if(nextName.equals(Constants.RESPONSE_FIELD_NAME)){
					tour.setTourName(mJsonReader.nextString());
				} else if(nextName.equals(Constants.RESPONSE_FIELD_OPERATOR)){
					// In this response the operator key carries a numeric id rather than a name,
					// so only the operator id is set.
					operator.setOperatorId(mJsonReader.nextLong());
				} else if(nextName.equals(Constants.RESPONSE_FIELD_DEPARTURE_DATES)){
					ArrayList<Date> departureDates = new ArrayList<>();
					mJsonReader.beginArray();
					while(mJsonReader.hasNext()){
						// Each date string is converted with the fixed departure date format from
						// Constants.
						Date date = StringUtils.getDateFromString(mJsonReader.nextString(), Constants.DEPARTURE_DATE_FORMAT_INTRINSIC);
						departureDates.add(date);
					}
					mJsonReader.endArray();
					tour.setDepartureDates(departureDates);
				} else {
					mJsonReader.skipValue();
				}
			}
			mTours.add(tour);
			mJsonReader.endObject();
		}
		mJsonReader.endArray();
	}

	/**
	 * Hands the list over once: the field is cleared, so a second call returns null.
	 */
	public List<Tour> getTours() {
		List<Tour> temp = mTours;
		mTours = null;
		return temp;
	}

	public int getTotalTourCount() {
		return mTotalTourCount;
	}

}
