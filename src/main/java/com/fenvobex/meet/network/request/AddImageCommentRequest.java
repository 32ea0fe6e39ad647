/*
 * Uploads an image with a comment by POST to the same add-comment endpoint the text request uses,
 * with the same subscribe and device id parameters. It names the file entry "image" and adds a
 * ".jpg" suffix to the uploaded file name.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.google.common.net.MediaType;
import com.fenvobex.meet.R;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.response.AbstractAPIResponse;
import com.fenvobex.meet.network.response.SimpleAPIResponse;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.util.Constants;

import java.io.InputStream;

public class AddImageCommentRequest extends AbstractAPIFileUploadRequest {

    private static final String IMAGE_FILE_ENTRY = "image";

    public AddImageCommentRequest(final Context context, final String imageFilePath) {
        // Any image media type is accepted; the path can later be replaced with setFilePath.
        super(context, MediaType.ANY_IMAGE_TYPE, imageFilePath);
        setAPIMethod(R.string.request_add_comment);
        addParameter(Constants.REQUEST_PARAMETER_SUBSCRIBE, true);
        addParameter(Constants.REQUEST_PARAMETER_DEVICE_ID,
                Preferences.getInstance(context.getApplicationContext()).getPushRegistrationId());
        setHTTPMethod(RequestHandler.HTTPMethod.POST);
    }

    @Override
    public String getEntryName() {
        return IMAGE_FILE_ENTRY;
    }

    @Override
    public String getFileName() {
        // Adds the suffix to the whole name without removing an existing extension, so "photo"
        // becomes "photo.jpg" and "a.png" becomes "a.png.jpg".
        return getFile().getName() + ".jpg";
    }

    @Override
    public AbstractAPIResponse buildResponse(InputStream inputStream) {
        return new SimpleAPIResponse(getContext(), inputStream, getHost());
    }
}
