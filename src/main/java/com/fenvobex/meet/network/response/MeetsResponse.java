/*
 * Parses a meets listing from the response stream inside the constructor and then stores the
 * changes. The JSON object may carry a status, a total count, a last-modified value, an array of
 * meets and an array of deleted meet ids. Keys are matched in any order, and unknown keys are
 * skipped. After the reader is closed, and only if the status check passes, each parsed meet whose
 * id already has a row in the local database is written over that row inside one transaction. New
 * meets are not inserted, and deleted ids are only collected. The list getters hand their list
 * over once.
 */
package com.fenvobex.meet.network.response;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.fenvobex.meet.R;
import com.fenvobex.meet.model.Meet;
import com.fenvobex.meet.model.Operator;
import com.fenvobex.meet.model.Tour;
import com.fenvobex.meet.network.request.AbstractAPIRequest;
import com.fenvobex.meet.persistance.database.DatabaseHelper;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class MeetsResponse extends AbstractAPIResponse {

    /**
     * Holds only meets that passed the test-tour filter in readMeetsArray, so its size can be
     * smaller than mTotalMeetCount.
     */
    private List<Meet> mMeets;
    private List<Long> mDeletedMeets;
    private int mTotalMeetCount;
    /**
     * Stored exactly as the server sent it and returned unchanged by getModifiedSince.
     */
    private long mLastModified;

    private String mTourImagePrefix;
    private boolean mHideTestTours;

    public MeetsResponse(Context context, InputStream responseStream, String sourceHost) {
        super(context, responseStream, sourceHost);

        mTourImagePrefix = context.getString(R.string.tour_image_prefix);
        // Inverted, so test tours are hidden whenever the test_tours_enabled resource is false.
        mHideTestTours = !(context.getResources().getBoolean(R.bool.test_tours_enabled));

        // Created before parsing so that the getters return empty lists, not null, when a key is
        // missing or parsing stops early.
        mMeets = new ArrayList<>();
        mDeletedMeets = new ArrayList<>();

        try {
            mJsonReader.beginObject();
            while (mJsonReader.hasNext()) {
                String key = mJsonReader.nextName();

                if (key.equals(Constants.RESPONSE_FIELD_STATUS))
                    mStatus = mJsonReader.nextString();
                else if (key.equals(Constants.RESPONSE_FIELD_COUNT))
                    mTotalMeetCount = mJsonReader.nextInt();
                else if (key.equals(Constants.RESPONSE_FIELD_LAST_MODIFIED))
                    mLastModified = mJsonReader.nextLong();
                else if (key.equals(Constants.RESPONSE_FIELD_MEETS))
                    readMeetsArray();
                else if (key.equals(Constants.RESPONSE_FIELD_DELETED_MEETS))
                    readDeletedMeets();
                else
                    mJsonReader.skipValue(); // skip the values of all other keys

            }

        } catch (IOException e) {
            // Lists filled before the failure are kept, so a caller can see a partial result next
            // to the stored exception.
            setException(e);

        } finally {
            // close the reader in any case
            closeReader();
        }

        // only enter the meets into the DB, when there are no errors. The status is read by
        // now, whether it came before or after the meets.
        if (isStatusOk())
            updateDatabaseRecords();
    }

    /**
     * Reads each array element into a new Meet that is already linked to a new Tour and Operator,
     * so tour and operator keys can be filled in whatever order they arrive. The last comment date
     * arrives as a string of seconds and is multiplied by 1000 into milliseconds, so "1500"
     * becomes 1,500,000 ms.
     */
    private void readMeetsArray() throws IOException {
        mJsonReader.beginArray();
        while (mJsonReader.hasNext()) {
            Meet meet = new Meet();
            Tour meetTour = new Tour();
            Operator meetOperator = new Operator();
            meetTour.setOperator(meetOperator);
            meet.setTour(meetTour);

            mJsonReader.beginObject();
            while (mJsonReader.hasNext()) {
                String key = mJsonReader.nextName();
                if (key.equals(Constants.RESPONSE_FIELD_ID))
                    meet.setId(mJsonReader.nextLong());
                else if (key.equals(Constants.RESPONSE_FIELD_TOUR_ID)) {
                    meetTour.setTourId(mJsonReader.nextLong());
                    // The cover path is built at the moment the tour id is read, so prefix P and
                    // tour id 42 give "P42.jpg".
                    meet.setMeetCoverPath(mTourImagePrefix + meetTour.getTourId() + ".jpg");
                } else if (key.equals(Constants.RESPONSE_FIELD_OPERATOR_ID))
                    meetOperator.setOperatorId(mJsonReader.nextLong());
                else if (key.equals(Constants.RESPONSE_FIELD_DURATION))
                    meetTour.setDuration(mJsonReader.nextInt());
                else if (key.equals(Constants.RESPONSE_FIELD_TRAVELLER_ID))
                    meet.setTravellerId(mJsonReader.nextString());
                else if (key.equals(Constants.RESPONSE_FIELD_FACEBOOK_ID))
                    meet.setFacebookUser(mJsonReader.nextString());
                else if (key.equals(Constants.RESPONSE_FIELD_TOUR_NAME))
                    meetTour.setTourName(mJsonReader.nextString());
                else if (key.equals(Constants.RESPONSE_FIELD_OPERATOR_NAME))
                    meetOperator.setOperatorName(mJsonReader.nextString());
                else if (key.equals(Constants.RESPONSE_FIELD_LAST_COMMENT))
                    meet.setLastComment(mJsonReader.nextString());
                else if (key.equals(Constants.RESPONSE_FIELD_LAST_COMMENT_AUTHOR))
                    meet.setLastCommentAuthor(mJsonReader.nextString());
                else if (key.equals(Constants.RESPONSE_FIELD_COMMENT_COUNT))
                    meet.setCommentCount(mJsonReader.nextInt());
                else if (key.equals(Constants.RESPONSE_FIELD_LAST_COMMENT_TYPE))
                    meet.setLastCommentTypeId(mJsonReader.nextInt());
                else if (key.equals(Constants.RESPONSE_FIELD_DEPARTURE_DATE_STRING))
                    meet.setDepartureDate(StringUtils.getDateFromString(mJsonReader.nextString(), Constants.DEPARTURE_DATE_FORMAT_INTRINSIC));
                else if (key.equals(Constants.RESPONSE_FIELD_LAST_COMMENT_DATE_STRING))
                    meet.setLastCommentDate(new Date(Long.valueOf(mJsonReader.nextString()) * 1000));
                else if (key.equals(Constants.RESPONSE_FIELD_USER_ICON_PATH)) {
                    // A non-empty icon path has its backslashes removed. A path with no "://" gets
                    // the API host put in front, so "users/7.png" becomes host + "users/7.png",
                    // while an absolute URL is kept as it is. An empty path is stored as null.
                    String iconPath = mJsonReader.nextString();
                    if (!StringUtils.isEmptyOrNull(iconPath)) {
                        iconPath = iconPath.replace("\\", "");
                        if (!iconPath.contains("://"))
                            iconPath = AbstractAPIRequest.getApiRequestHost(getContext()).concat(iconPath);
                    } else
                        iconPath = null;
                    meet.setUserIconPath(iconPath);
                } else
                    mJsonReader.skipValue();
            }
            // Checked only after every key of the object is read, because the tour name can come
            // anywhere in it. Calling equals on the constant also handles a missing name. A test
            // tour is dropped only while mHideTestTours is true.
            if (!Constants.TEST_TOUR_NAME.equals(meet.getTour().getTourName()) || !mHideTestTours)
                mMeets.add(meet);
            mJsonReader.endObject();
        }
        mJsonReader.endArray();
    }

    private void updateDatabaseRecords() {
        RuntimeExceptionDao<Meet, Long> meetDao = DatabaseHelper.getInstance(getContext().getApplicationContext()).getRuntimeExceptionDao(Meet.class);

        try {
            // All updates run in a single transaction, so either every matching row is updated or
            // none is.
            TransactionManager.callInTransaction(meetDao.getConnectionSource(), new Callable<Object>() {
                public Object call() throws Exception {
                    for (Meet meet : mMeets) {

                        if (meetDao.idExists(meet.getId())) { // only meets that already exist can be updated
                            // Update the meet
                            meetDao.update(meet);
                        }
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            // The failure is only printed. The constructor still finishes, and its parsed lists
            // and status stay as they were.
            e.printStackTrace();
        }
    }

    /**
     * Collects the ids as longs for the caller; nothing is removed from the database here.
     */
    private void readDeletedMeets() throws IOException {
        mJsonReader.beginArray();
        while (mJsonReader.hasNext()) {
            mDeletedMeets.add(mJsonReader.nextLong());
        }
        mJsonReader.endArray();
    }

    /**
     * Hands the list over and drops the reference, so a second call returns null.
     */
    public List<Meet> getMeets() {
        List<Meet> returnList = mMeets;
        mMeets = null;// clear the resources
        return returnList;
    }

    public List<Long> getDeletedMeets() {
        List<Long> returnList = mDeletedMeets;
        mDeletedMeets = null; // clear the resources
        return returnList;
    }

    public int getTotalMeetCount() {
        return mTotalMeetCount;
    }

    /**
     * Reads mMeets, so it has to be called before getMeets, which sets that field to null.
     */
    public boolean isEmpty() {
        return mMeets.isEmpty();
    }

    public long getModifiedSince() {
        return mLastModified;
    }
    
}
