/*
 * Parses a meet's comment list and, when the status is OK, saves the comments to the local
 * database and refreshes that meet's last-comment summary. The constructor reads the top-level
 * object and hands the comments array to readCommentsArray with the meet ID seen so far. It then
 * closes the reader and runs updateDatabaseRecords. getComments later hands the parsed list to the
 * caller.
 */
package com.fenvobex.meet.network.response;

import android.content.Context;

import com.google.gson.stream.JsonToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.fenvobex.meet.model.Meet;
import com.fenvobex.meet.model.MeetComment;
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

/**
 * Handles meet comments information.
 */
public class MeetCommentsResponse extends AbstractAPIResponse {

    /**
     * Filled in JSON order; updateDatabaseRecords treats the last element as the newest comment.
     */
    private List<MeetComment> mComments = new ArrayList<>();
    /**
     * Taken from the count field, independent of how many comments the array holds.
     */
    private int mTotalCommentCount;

    /**
     * Creates a new {@link MeetCommentsResponse} instance
     *
     * @param context        the application context
     * @param responseStream the input stream from network response
     */
    public MeetCommentsResponse(Context context, InputStream responseStream, String host) {
        super(context, responseStream, host);
        try {
            // Stays 0 unless the meet ID field comes before the comments array, because the array
            // is read as soon as it is reached.
            long meetId = 0;
            mJsonReader.beginObject();
            while (mJsonReader.hasNext()) {
                String name = mJsonReader.nextName();
                if (name.equals(Constants.RESPONSE_FIELD_STATUS)) {
                    mStatus = mJsonReader.nextString();
                } else if (name.equals(Constants.RESPONSE_FIELD_MEET_ID)) {
                    meetId = mJsonReader.nextLong();
                } else if (name.equals(Constants.RESPONSE_FIELD_COUNT)) {
                    mTotalCommentCount = mJsonReader.nextInt();
                } else if (name.equals(Constants.RESPONSE_FIELD_COMMENTS)) {
                    readCommentsArray(meetId);
                } else {
                    mJsonReader.skipValue();
                }
            }
        } catch (IOException e) {
            setException(e);
        } finally {
            closeReader();
        }
        // Also runs when an IOException came after an OK status was read, so partly parsed
        // comments can still be saved.
        if (isStatusOk()) {
            updateDatabaseRecords();
        }
    }

    /**
     * Builds one MeetComment per array element, each tied to the given meet ID, and leaves the
     * reader after the array's closing bracket.
     */
    private void readCommentsArray(long meetId) throws IOException {
        mJsonReader.beginArray();
        while (mJsonReader.hasNext()) {
            MeetComment comment = new MeetComment();
            // A new Meet with only its ID set links the comment to its meet without a database
            // lookup.
            Meet meet = new Meet();
            meet.setId(meetId);
            comment.setMeet(meet);
            mJsonReader.beginObject();
            while (mJsonReader.hasNext()) {
                String fieldName = mJsonReader.nextName();
                if (fieldName.equals(Constants.RESPONSE_FIELD_ID)) {
                    comment.setCommentId(mJsonReader.nextString());
                } else if (fieldName.equals(Constants.RESPONSE_FIELD_TRAVELLER_ID)) {
                    comment.setTravellerId(mJsonReader.nextString());
                } else if (fieldName.equals(Constants.RESPONSE_FIELD_FACEBOOK_ID)) {
                    comment.setFacebookUser(mJsonReader.nextString());
                } else if (fieldName.equals(Constants.RESPONSE_FIELD_COMMENT)) {
                    comment.setComment(mJsonReader.nextString());
                } else if (fieldName.equals(Constants.RESPONSE_FIELD_COMMENT_TYPE)) {
                    comment.setCommentTypeId(mJsonReader.nextInt());
                } else if (fieldName.equals(Constants.RESPONSE_FIELD_IMAGE_URL)) {
                    String commentImagePath = mJsonReader.nextString();
                    // An empty image URL leaves the comment's image base unset.
                    if (!StringUtils.isEmptyOrNull(commentImagePath)) {
                        comment.setImagePathBase(commentImagePath);
                    }
                } else if (fieldName.equals(Constants.RESPONSE_FIELD_ADDED)) {
                    // Seconds from the server, milliseconds for Date: 60 becomes 60000 ms.
                    comment.setCommentDate(new Date(mJsonReader.nextLong() * 1000L));
                } else if (fieldName.equals(Constants.RESPONSE_FIELD_COMMENT_AUTHOR)) {
                    // A JSON null author is skipped because nextString would throw on it; the
                    // author name then stays unset.
                    if (mJsonReader.peek().equals(JsonToken.NULL)) {
                        mJsonReader.skipValue();
                    } else {
                        comment.setAuthorName(mJsonReader.nextString());
                    }
                } else if (fieldName.equals(Constants.RESPONSE_FIELD_USER_ICON_PATH)) {
                    // A JSON null userpic is skipped and read as an empty one.
                    String iconPath = null;
                    if (mJsonReader.peek().equals(JsonToken.NULL)) {
                        mJsonReader.skipValue();
                    } else {
                        iconPath = mJsonReader.nextString();
                    }
                    if (!StringUtils.isEmptyOrNull(iconPath)) {
                        // Escaped slashes are removed, so "\/pics\/a.png" becomes "/pics/a.png"; a
                        // value without "://" then gets the API host in front, while a full URL is
                        // kept as it is.
                        iconPath = iconPath.replace("\\", "");
                        if (!iconPath.contains("://")) {
                            iconPath = AbstractAPIRequest.getApiRequestHost(getContext()).concat(iconPath);
                        }
                    } else {
                        iconPath = null;
                    }
                    comment.setUserIconPath(iconPath);
                } else {
                    mJsonReader.skipValue();
                }
            }
            // Each parsed comment came straight from the server, so it is flagged as already in
            // sync.
            comment.setIsSynchronized(true);
            mComments.add(comment);
            mJsonReader.endObject();
        }
        mJsonReader.endArray();
    }

    private void updateDatabaseRecords() {
        // Nothing is written when the list is empty or the meet has no local record; the meet is
        // looked up by the first comment's meet ID, which every comment shares.
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext().getApplicationContext());
        final RuntimeExceptionDao<Meet, Long> meetDao = databaseHelper.getRuntimeExceptionDao(Meet.class);
        final Meet meet = mComments.isEmpty() ? null : meetDao.queryForId(mComments.get(0).getMeet().getId());
        if (!mComments.isEmpty() && meet != null) {
            final RuntimeExceptionDao<MeetComment, String> commentDao = databaseHelper.getRuntimeExceptionDao(MeetComment.class);
            try {
                // The transaction makes the comment writes and the meet update succeed or roll
                // back together.
                TransactionManager.callInTransaction(meetDao.getConnectionSource(), new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        for (MeetComment comment : mComments) {
                            commentDao.createOrUpdate(comment);
                        }
                        // Use the number of comments the db has for this meet
                        long commentCount = commentDao.queryBuilder().where().eq(Meet.MEET_ID_COLUMN, meet.getId()).countOf();
                        // The last parsed comment becomes the meet's summary, so the server's
                        // ordering decides which comment is shown.
                        MeetComment lastComment = mComments.get(mComments.size() - 1);
                        meet.setLastComment(lastComment.getComment());
                        meet.setLastCommentAuthor(lastComment.getAuthorName());
                        meet.setUserIconPath(lastComment.getUserIconPath());
                        meet.setLastCommentTypeId(lastComment.getCommentTypeId());
                        meet.setLastCommentDate(lastComment.getCommentDate());
                        meet.setCommentCount((int) commentCount);
                        meetDao.update(meet);
                        return null;
                    }
                });
            } catch (SQLException e) {
                // A database failure is only logged; the constructor still finishes and the
                // response is not marked failed.
                e.printStackTrace();
            }
        }
    }

    /**
     * @return a list of all comments on a meet
     */
    public List<MeetComment> getComments() {
        // Hands the list over and clears the field, so a second call returns null.
        List<MeetComment> meetComments = mComments;
        mComments = null;
        return meetComments;
    }

    /**
     * @return the total number of comments for the meet
     */
    public int getTotalCommentCount() {
        return mTotalCommentCount;
    }
}
