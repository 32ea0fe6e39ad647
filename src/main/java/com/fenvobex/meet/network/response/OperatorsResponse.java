/*
 * Parses an operators listing into Operator objects together with a total count, and ignores any
 * other key. Nothing is written to the database here. An operator is kept only if it ends up with
 * a non-blank name, so the list can be shorter than the reported count. getOperators hands the
 * list over once.
 */
package com.fenvobex.meet.network.response;

import android.content.Context;

import com.google.gson.stream.JsonToken;
import com.fenvobex.meet.model.Operator;
import com.fenvobex.meet.util.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class OperatorsResponse extends AbstractAPIResponse {

    private List<Operator> mOperators;

    private int mTotalOperatorCount;

    public OperatorsResponse(Context context, InputStream responseStream, String sourceHost) {
        super(context, responseStream, sourceHost);

        mOperators = new ArrayList<>();

        try {
            mJsonReader.beginObject();
            while (mJsonReader.hasNext()) {
                String key = mJsonReader.nextName();

                if (key.equals(Constants.RESPONSE_FIELD_STATUS))
                    mStatus = mJsonReader.nextString();
                else if (key.equals(Constants.RESPONSE_FIELD_OPERATORS))
                    readOperatorsArray();
                else if (key.equals(Constants.RESPONSE_FIELD_COUNT)) {
                    mTotalOperatorCount = mJsonReader.nextInt();
                } else
                    mJsonReader.skipValue(); // skip the values of all other keys

            }

        } catch (IOException e) {
            setException(e);

        } finally {
            // close the reader in any case
            closeReader();
        }
    }

    private void readOperatorsArray() throws IOException {
        mJsonReader.beginArray();
        while (mJsonReader.hasNext()) {
            Operator operator = new Operator();
            mJsonReader.beginObject();
            while (mJsonReader.hasNext()) {
                String key = mJsonReader.nextName();
                if (key.equals(Constants.RESPONSE_FIELD_ID))
                    operator.setOperatorId(mJsonReader.nextLong());
                else if (key.equals(Constants.RESPONSE_FIELD_NAME)) {
                    // A JSON null name is consumed with skipValue, because nextString would fail
                    // on a null token.
                    if (mJsonReader.peek() == JsonToken.NULL) {
                        mJsonReader.skipValue();
                    } else {
                        // Trimming means a name of only spaces counts as empty, so "  " leaves the
                        // name unset and the operator is dropped below.
                        String operatorName = mJsonReader.nextString().trim(); //remove whitespaces
                        // blank names are ignored; the value has already been consumed
                        if (!operatorName.isEmpty())
                            operator.setOperatorName(operatorName);
                    }
                } else if (key.equals(Constants.RESPONSE_FIELD_IS_PARTNER))
                    operator.setIsPartner(mJsonReader.nextBoolean());
                else
                    mJsonReader.skipValue();
            }
            // Decided after all keys of the object are read, so the name may come before or after
            // the other fields.
            if (operator.getOperatorName() != null)
                mOperators.add(operator);
            mJsonReader.endObject();
        }
        mJsonReader.endArray();
    }

    /**
     * Returns the list and nulls the field, so any later call returns null.
     */
    public List<Operator> getOperators() {
        List<Operator> returnList = mOperators;
        mOperators = null; //clear the resources
        return returnList;
    }

    public int getTotalOperatorCount() {
        return mTotalOperatorCount;
    }
}
