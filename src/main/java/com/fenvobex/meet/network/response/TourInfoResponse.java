/*
 * Turns one tour's JSON detail response into a single Tour object graph. Once the caller supplies
 * the tour id, it also writes the tour's child rows to the local database. The constructor streams
 * the top-level object through the inherited reader and hands arrays to helper readers, which
 * build extras, itinerary entries and plain string lists, each linked back to the same Tour.
 * setTourId must come after construction, because within this class only it sets the id that
 * updateDatabaseRecords checks and deletes by.
 */
package com.fenvobex.meet.network.response;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.fenvobex.meet.model.Operator;
import com.fenvobex.meet.model.Tour;
import com.fenvobex.meet.model.TourIncludable;
import com.fenvobex.meet.model.TourItineraryEntry;
import com.fenvobex.meet.model.TourMetaData;
import com.fenvobex.meet.persistance.database.DatabaseHelper;
import com.fenvobex.meet.util.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Parses one tour's detail response into a Tour with its operator, included and excluded extras
 * and itinerary. When the status is ok, setting the tour id also replaces that tour's stored
 * child rows.
 */
public class TourInfoResponse extends AbstractAPIResponse{

	/**
	 * The one Tour that every reader method fills in and that child objects point back to. It is
	 * created in the constructor before parsing starts.
	 */
	private Tour mTour;




	/**
	 * Read errors are kept through setException rather than thrown, and the reader is always
	 * closed. The response carries no tour id, so database rows are touched only in setTourId.
	 */
	public TourInfoResponse(Context context, InputStream inputStream, String sourceHost) {
		super(context, inputStream, sourceHost);

		mTour = new Tour();
		// The operator is attached before parsing, so its name, id and partner flag can be filled
		// in whatever order those keys arrive.
		final Operator operator = new Operator();
		mTour.setOperator(operator);

		try{
			mJsonReader.beginObject();
			while(mJsonReader.hasNext()){
				String nextName = mJsonReader.nextName();
				if(nextName.equals(Constants.RESPONSE_FIELD_STATUS)){
					mStatus = mJsonReader.nextString();
				} else if(nextName.equals(Constants.RESPONSE_FIELD_NAME)){
					mTour.setTourName(mJsonReader.nextString());
				} else if(nextName.equals(Constants.RESPONSE_FIELD_OPERATOR)){
					operator.setOperatorName(mJsonReader.nextString());
				} else if(nextName.equals(Constants.RESPONSE_FIELD_OPERATOR_ID)){
					operator.setOperatorId(mJsonReader.nextLong());
				} else if(nextName.equals(Constants.RESPONSE_FIELD_IS_PARTNER)){
					operator.setIsPartner(mJsonReader.nextBoolean());
				} else if(nextName.equals(Constants.RESPONSE_FIELD_DESCRIPTION)){
					mTour.setTourDescription(mJsonReader.nextString().trim());
				} else if(nextName.equals(Constants.RESPONSE_FIELD_CURRENT_PRICE)){
					mTour.setNonMemberPrice(mJsonReader.nextString());
				} else if(nextName.equals(Constants.RESPONSE_FIELD_MEMBER_PRICE)){
					mTour.setMemberPrice(mJsonReader.nextString());
				} else if(nextName.equals(Constants.RESPONSE_FIELD_INCLUDED)){
					readExtrasArray(true);
				} else if(nextName.equals(Constants.RESPONSE_FIELD_NOT_INCLUDED)){
					readExtrasArray(false);
				} else if(nextName.equals(Constants.RESPONSE_FIELD_OPTIONAL_EXTRAS)){
					mTour.setOptionalExtras(readItemsArray());
				} else if(nextName.equals(Constants.RESPONSE_FIELD_ITINERARY)){
					readItineraryArray();
				} else if(nextName.equals(Constants.RESPONSE_FIELD_LAST_MODIFIED)){
					// The server value is in seconds and Date takes milliseconds, so 1500000000
					// becomes 1500000000000.
					mTour.setLastModified(new Date(mJsonReader.nextLong()*1000L));
				} else if(nextName.equals(Constants.RESPONSE_FIELD_DURATION)){
					mTour.setDuration(mJsonReader.nextInt());
				} else {
					// An unknown key is skipped whole, including any nested array or object, so
					// extra server fields do not break parsing.
					mJsonReader.skipValue();
				}
			}
		} catch (IOException e) {
			setException(e);
		}finally {
			closeReader();
		}
	}



	/**
	 * Reads an array of extra groups, each with a field, a name and a string item list. Every
	 * entry is linked to mTour and flagged with areIncluded. The whole list then replaces the
	 * tour's included or not-included list, so a repeated key keeps only the last array.
	 */
	private void readExtrasArray(boolean areIncluded) throws IOException {
		List<TourIncludable> extras = new ArrayList<>();

		mJsonReader.beginArray();
		while(mJsonReader.hasNext()){
			mJsonReader.beginObject();
			TourIncludable extra = new TourIncludable();
			extra.setTour(mTour);
			extra.setIncluded(areIncluded);
			while(mJsonReader.hasNext()){
				String nextName = mJsonReader.nextName();
				if(nextName.equals("field")){
					extra.setField(mJsonReader.nextString());
				} else if(nextName.equals(Constants.RESPONSE_FIELD_NAME)){
					extra.setName(mJsonReader.nextString());
				} else if(nextName.equals(Constants.RESPONSE_FIELD_ITEMS)){
					extra.setItems(readItemsArray());
				} else {
					mJsonReader.skipValue();
				}
			}
			// Closing each object before the next hasNext puts the reader back inside the array,
			// ready for the next group.
			mJsonReader.endObject();
			extras.add(extra);
		}
		mJsonReader.endArray();


		if(areIncluded){
			mTour.setIncluded(extras);
		} else {
			mTour.setNotIncluded(extras);
		}
	}



	/**
	 * Builds itinerary entries in array order and numbers them from zero with dayCounter, so the
	 * third object gets ordinal 2. Unknown keys inside a day are skipped.
	 */
	private void readItineraryArray() throws IOException {
		List<TourItineraryEntry> itineraryEntries = new ArrayList<>();

		int dayCounter = 0;
		mJsonReader.beginArray();
		while(mJsonReader.hasNext()){

			TourItineraryEntry entry = new TourItineraryEntry();
			entry.setOrdinal(dayCounter++);
			entry.setTour(mTour);

			mJsonReader.beginObject();
			while(mJsonReader.hasNext()){
				String nextName = mJsonReader.nextName();
				if(nextName.equals(Constants.RESPONSE_FIELD_NAME)){
					entry.setTitle(mJsonReader.nextString());
				} else if(nextName.equals(Constants.RESPONSE_FIELD_DESCRIPTION)){
					entry.setDescription(mJsonReader.nextString());
				} else {
					mJsonReader.skipValue();
				}
			}
			mJsonReader.endObject();
			itineraryEntries.add(entry);
		}
		mJsonReader.endArray();

		mTour.setItinerary(itineraryEntries);
	}


	/**
	 * Does nothing unless a Tour row with this id already exists. Child rows are deleted and
	 * recreated inside one transaction, so a failure leaves the old rows in place. The Tour row
	 * itself is not updated here. Of the TourMetaData rows, only the optional extras are recreated,
	 * when there are any. An SQLException is printed and not rethrown.
	 */
	public void updateDatabaseRecords(){
		final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext().getApplicationContext());
		RuntimeExceptionDao<Tour, Long> tourDao = databaseHelper.getRuntimeExceptionDao(Tour.class);
		// The id comes from setTourId. Without a matching stored Tour, nothing is deleted or
		// written at all.
		if(tourDao.idExists(mTour.getTourId())){
			try {
				TransactionManager.callInTransaction(tourDao.getConnectionSource(), new Callable<Object>() {

					@Override
					public Object call() throws Exception {
						RuntimeExceptionDao<TourIncludable, Long> tourIncludableDao = databaseHelper.getRuntimeExceptionDao(TourIncludable.class);

						// All three child tables are cleared by tour id before any insert. This
						// way the rows created below are not removed by these deletes, and entries
						// from an older response do not survive.
						DeleteBuilder<TourIncludable, Long> tourIncludableDeleteBuilder = tourIncludableDao.deleteBuilder();
						tourIncludableDeleteBuilder.where().eq(Tour.TOUR_ID_COLUMN, mTour.getTourId());
						tourIncludableDeleteBuilder.delete();

						RuntimeExceptionDao<TourMetaData, Long> tourMetaDataDao = databaseHelper.getRuntimeExceptionDao(TourMetaData.class);
						DeleteBuilder<TourMetaData, Long> tourMetaDataDeleteBuilder = tourMetaDataDao.deleteBuilder();
						tourMetaDataDeleteBuilder.where().eq(Tour.TOUR_ID_COLUMN, mTour.getTourId());
						tourMetaDataDeleteBuilder.delete();

						RuntimeExceptionDao<TourItineraryEntry, Long> tourItineraryEntryDao = databaseHelper.getRuntimeExceptionDao(TourItineraryEntry.class);
						DeleteBuilder<TourItineraryEntry, Long> tourItineraryEntryDeleteBuilder = tourItineraryEntryDao.deleteBuilder();
						tourItineraryEntryDeleteBuilder.where().eq(Tour.TOUR_ID_COLUMN, mTour.getTourId());
						tourItineraryEntryDeleteBuilder.delete();


						// Both lists go into the same table and are told apart by the included
						// flag set while parsing.
						List<TourIncludable> included = mTour.getIncluded();
						List<TourIncludable> notIncluded = mTour.getNotIncluded();

						for(TourIncludable t: included){
							tourIncludableDao.create(t);
						}

						for(TourIncludable t: notIncluded){
							tourIncludableDao.create(t);
						}

						Collection<TourItineraryEntry> itinerary = mTour.getItinerary();
						// Entries keep the ordinals given during parsing, which preserves the day
						// order.
						for(TourItineraryEntry i: itinerary){
							tourItineraryEntryDao.create(i);
						}

						// Optional extras are stored as one metadata row joined with semicolons,
						// so Kayak and Bike become Kayak;Bike. An empty list writes no row, so
						// after the delete above no optional extras remain.
						if(!mTour.getOptionalExtras().isEmpty()){
							tourMetaDataDao.create(new TourMetaData(mTour, Tour.METADATA_KEY_OPTIONAL_EXTRAS, TextUtils.join(";", mTour.getOptionalExtras())));
						}

						return null;
					}
				});
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	



	/**
	 * When the status is ok, the stored tour with this id is updated from the response.
	 */
	public void setTourId(long tourId) {
		// The id is set even when the status is not ok, so getTour still returns a tour carrying
		// it.
		mTour.setTourId(tourId);
		if(isStatusOk()){
			updateDatabaseRecords();
		}
	}


	/**
	 * Returns the parsed instance itself, so changes made through it are what
	 * updateDatabaseRecords later writes.
	 */
	public Tour getTour(){
		return mTour;
	}


	/**
	 * Reads a flat array of strings in order, and an empty array yields an empty list. Both the
	 * optional extras and each extra group's items use it.
	 */
	private List<String> readItemsArray() throws IOException {
		List<String> items = new ArrayList<>();

		mJsonReader.beginArray();
		while(mJsonReader.hasNext()){
			items.add(mJsonReader.nextString());
		}
		mJsonReader.endArray();

		return items;
	}

}
