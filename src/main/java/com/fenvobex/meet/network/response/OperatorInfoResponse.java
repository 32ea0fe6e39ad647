/*
 * Parses an operator-info response holding a status, a partner flag and a page URL suffix, and
 * ignores every other key. If the status check passes once the reader is closed, the values are
 * copied onto the locally stored operator whose id the caller passed in.
 */
package com.fenvobex.meet.network.response;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.fenvobex.meet.model.Operator;
import com.fenvobex.meet.persistance.database.DatabaseHelper;
import com.fenvobex.meet.util.Constants;

import java.io.IOException;
import java.io.InputStream;

public class OperatorInfoResponse extends AbstractAPIResponse {

    private long mOperatorId;
    private boolean mIsPartner;
    private String mPageSuffix;

    public OperatorInfoResponse(Context context, InputStream responseStream, String sourceHost, long operatorId) {
        super(context, responseStream, sourceHost);

        // The id comes from the caller, not the JSON, and it picks which database row is updated.
        mOperatorId = operatorId;

        try {
            mJsonReader.beginObject();
            while (mJsonReader.hasNext()) {
                String key = mJsonReader.nextName();

                if (key.equals(Constants.RESPONSE_FIELD_STATUS)) {
                    mStatus = mJsonReader.nextString();
                } else if (key.equals(Constants.RESPONSE_FIELD_IS_PARTNER)) {
                    mIsPartner = mJsonReader.nextBoolean();
                }
                else if (key.equals(Constants.RESPONSE_FIELD_PAGE_URL)) {
                    mPageSuffix = mJsonReader.nextString();
                } else
                    mJsonReader.skipValue(); // skip the values of all other keys

            }

        } catch (IOException e) {
            setException(e);

        } finally {
            // close the reader in any case
            closeReader();
        }

        // only update the DB if executed successfully
        if (isStatusOk())
            updateDatabaseRecords();
    }

    /**
     * Does nothing if no row has this id. Otherwise both fields are overwritten, so a response
     * that lacks a key writes null for the suffix or false for the partner flag.
     */
    private void updateDatabaseRecords() {
        RuntimeExceptionDao<Operator, Long> operatorDao = DatabaseHelper.getInstance(getContext().getApplicationContext()).getRuntimeExceptionDao(Operator.class);

        Operator operator = operatorDao.queryForId(mOperatorId);
        if (operator != null) {
            operator.setPageSuffix(mPageSuffix);
            operator.setIsPartner(mIsPartner);

            operatorDao.update(operator);
        }
    }

    public boolean isPartner() {
        return mIsPartner;
    }

    public String getPageSuffix() {
        return mPageSuffix;
    }
}
