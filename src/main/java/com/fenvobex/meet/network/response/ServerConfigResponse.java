package com.fenvobex.meet.network.response;

import android.content.Context;

import com.fenvobex.meet.persistance.binary.ServerConfig;
import com.fenvobex.meet.util.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Parses the server config array and stores recognised entries in ServerConfig.INSTANCE.
 */
public class ServerConfigResponse extends AbstractAPIResponse {

    public ServerConfigResponse(Context context, InputStream responseStream, String sourceHost) {
        super(context, responseStream, sourceHost);

        try {
            mJsonReader.beginObject();
            while (mJsonReader.hasNext()) {
                String key = mJsonReader.nextName();

                if (key.equals(Constants.RESPONSE_FIELD_STATUS))
                    mStatus = mJsonReader.nextString();
                else if (key.equals(Constants.RESPONSE_FIELD_CONFIG))
                    readConfig();
                else
                    mJsonReader.skipValue(); // skip the values of all other keys

            }

        } catch (IOException e) {
            setException(e);

        } finally {
            // close the reader in any case
            closeReader();
        }

    }

    private void readConfig() throws IOException {
        mJsonReader.beginArray();
        while (mJsonReader.hasNext()) {
            ServerConfig.ServerConfigKey serverConfigKey = null;
            mJsonReader.beginObject();
            while (mJsonReader.hasNext()) {
                String key = mJsonReader.nextName();
                // Keys are upper-cased with the English locale so matching the enum names does not
                // change with the device language.
                if (key.equals(Constants.RESPONSE_FIELD_KEY)) {
                    try {
                        serverConfigKey = ServerConfig.ServerConfigKey.valueOf(mJsonReader.nextString().toUpperCase(Locale.ENGLISH));
                    } catch (IllegalArgumentException e) {
                        // A key this app version does not know leaves the entry to be skipped.
                        serverConfigKey = null;
                    }
                } else if (key.equals(Constants.RESPONSE_FIELD_VALUE) && serverConfigKey != null) {
                    // Only DROP_DATABASE is stored, as a boolean. Its "key" entry has to come
                    // before "value" in the same object; the value of an unknown key is skipped.
                    switch (serverConfigKey) {
                        case DROP_DATABASE:
                            ServerConfig.INSTANCE.setBoolean(serverConfigKey, mJsonReader.nextBoolean());
                            break;
                    }
                } else
                    mJsonReader.skipValue();
            }
            mJsonReader.endObject();
        }
        mJsonReader.endArray();
    }

}
