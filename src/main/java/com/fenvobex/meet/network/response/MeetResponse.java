/*
 * Parses one meet from the server's reply and, when the status is OK, writes it over the matching
 * local record if one exists. The constructor first creates the Meet with an empty Tour and
 * Operator attached, so the nested fields can arrive in any order and go straight into those
 * objects. getMeet then hands the finished object to the caller.
 */
package com.fenvobex.meet.network.response;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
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
import java.util.Date;

/**
 * Handles information about the meet.
 */
public class MeetResponse extends AbstractAPIResponse {

    /**
     * Built in the constructor; null after getMeet has been called.
     */
    private Meet mMeet;

    public MeetResponse(Context context, InputStream responseStream, String host) {
        super(context, responseStream, host);
        mMeet = new Meet();
        final Tour tour = new Tour();
        final Operator operator = new Operator();
        tour.setOperator(operator);
        mMeet.setTour(tour);
        try {
            mJsonReader.beginObject();
            while (mJsonReader.hasNext()) {
                String fieldName = mJsonReader.nextName();
                if (fieldName.equals(Constants.RESPONSE_FIELD_STATUS)) {
                    mStatus = mJsonReader.nextString();
                } else if (fieldName.equals(Constants.RESPONSE_FIELD_MEET)) {
                    // The meet's own fields sit in a nested object, which is read in full before
                    // the outer loop resumes.
                    mJsonReader.beginObject();
                    while (mJsonReader.hasNext()) {
                        fieldName = mJsonReader.nextName();
                        if (fieldName.equals(Constants.RESPONSE_FIELD_ID)) {
                            mMeet.setId(mJsonReader.nextLong());
                        } else if (fieldName.equals(Constants.RESPONSE_FIELD_TOUR_ID)) {
                            tour.setTourId(mJsonReader.nextLong());
                            // The cover path is the string-resource prefix, then the tour ID, then
                            // ".jpg", so tour 42 gives the prefix followed by "42.jpg".
                            mMeet.setMeetCoverPath(context.getString(R.string.tour_image_prefix) + tour.getTourId() + ".jpg");
                        } else if (fieldName.equals(Constants.RESPONSE_FIELD_OPERATOR_ID)) {
                            operator.setOperatorId(mJsonReader.nextLong());
                        } else if (fieldName.equals(Constants.RESPONSE_FIELD_DURATION)) {
                            tour.setDuration(mJsonReader.nextInt());
                        } else if (fieldName.equals(Constants.RESPONSE_FIELD_TRAVELLER_ID)) {
                            mMeet.setTravellerId(mJsonReader.nextString());
                        } else if (fieldName.equals(Constants.RESPONSE_FIELD_FACEBOOK_ID)) {
                            mMeet.setFacebookUser(mJsonReader.nextString());
                        } else if (fieldName.equals(Constants.RESPONSE_FIELD_TOUR_NAME)) {
                            tour.setTourName(mJsonReader.nextString());
                        } else if (fieldName.equals(Constants.RESPONSE_FIELD_OPERATOR_NAME)) {
                            operator.setOperatorName(mJsonReader.nextString());
                        } else if (fieldName.equals(Constants.RESPONSE_FIELD_LAST_COMMENT)) {
                            mMeet.setLastComment(mJsonReader.nextString());
                        } else if (fieldName.equals(Constants.RESPONSE_FIELD_LAST_COMMENT_AUTHOR)) {
                            mMeet.setLastCommentAuthor(mJsonReader.nextString());
                        } else if (fieldName.equals(Constants.RESPONSE_FIELD_COMMENT_COUNT)) {
                            mMeet.setCommentCount(mJsonReader.nextInt());
                        } else if (fieldName.equals(Constants.RESPONSE_FIELD_LAST_COMMENT_TYPE)) {
                            mMeet.setLastCommentTypeId(mJsonReader.nextInt());
                        } else if (fieldName.equals(Constants.RESPONSE_FIELD_DEPARTURE_DATE_STRING)) {
                            // The departure date arrives as text and is parsed with the app's
                            // fixed departure format.
                            mMeet.setDepartureDate(StringUtils.getDateFromString(mJsonReader.nextString(), Constants.DEPARTURE_DATE_FORMAT_INTRINSIC));
                        } else if (fieldName.equals(Constants.RESPONSE_FIELD_LAST_COMMENT_DATE_STRING)) {
                            // This date comes as a string of seconds, so "120" becomes 120000 ms;
                            // a non-numeric string throws NumberFormatException, which the
                            // IOException handler does not catch.
                            mMeet.setLastCommentDate(new Date(Long.valueOf(mJsonReader.nextString()) * 1000L));
                        } else if (fieldName.equals(Constants.RESPONSE_FIELD_USER_ICON_PATH)) {
                            String iconPath = mJsonReader.nextString();
                            // Normalised the same way as comment icons: backslashes are stripped,
                            // a path without "://" gets the API host in front, and an empty value
                            // becomes null.
                            if (!StringUtils.isEmptyOrNull(iconPath)) {
                                iconPath = iconPath.replace("\\", "");
                                if (!iconPath.contains("://")) {
                                    iconPath = AbstractAPIRequest.getApiRequestHost(context).concat(iconPath);
                                }
                            } else {
                                iconPath = null;
                            }
                            mMeet.setUserIconPath(iconPath);
                        } else {
                            mJsonReader.skipValue();
                        }
                    }
                    mJsonReader.endObject();
                } else {
                    mJsonReader.skipValue();
                }
            }
            mJsonReader.endObject();
        } catch (IOException e) {
            // Fields parsed before the error stay set on the meet.
            setException(e);
        } finally {
            closeReader();
        }
        // A status read before a later parse error still counts as OK, so a partly filled meet can
        // be written.
        if (isStatusOk()) {
            updateExistingRecords();
        }
    }

    private void updateExistingRecords() {
        final RuntimeExceptionDao<Meet, Long> meetDao = DatabaseHelper.getInstance(getContext().getApplicationContext()).getRuntimeExceptionDao(Meet.class);
        // Only meets that already have a db record are updated.
        if (meetDao.idExists(mMeet.getId())) {
            // The update writes the whole parsed Meet over the stored row, so stored values for
            // fields the reply left out are replaced by whatever the new Meet holds.
            meetDao.update(mMeet);
        }
    }

    /**
     * Hands over the parsed meet; the response keeps no reference to it afterwards.
     *
     * @return the parsed {@link Meet} object
     */
    public Meet getMeet() {
        Meet meet = mMeet;
        mMeet = null;
        return meet;
    }
}
