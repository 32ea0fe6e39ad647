/*
 * Describes an API request that uploads one local file. It holds the file's media type and path,
 * builds a File from the path on demand, and leaves the upload entry name and file name to
 * subclasses.
 */
package com.fenvobex.meet.network.request;

import android.content.Context;

import com.google.common.net.MediaType;
import com.fenvobex.meet.network.response.AbstractAPIResponse;

import java.io.File;

public abstract class AbstractAPIFileUploadRequest extends AbstractAPIRequest<AbstractAPIResponse> {

    private MediaType mMediaType;
    private String mFilePath;

    protected AbstractAPIFileUploadRequest(final Context context, final MediaType mediaType, final String filePath) {
        super(context);

        mMediaType = mediaType;
        mFilePath = filePath;
    }

    public final MediaType getMediaType() {
        return mMediaType;
    }

    /**
     * Replaces the stored path, and later getFile calls use the new one.
     */
    public final void setFilePath(final String filePath) {
        mFilePath = filePath;
    }

    public File getFile() {
        return new File(mFilePath);
    }

    public abstract String getEntryName();

    public abstract String getFileName();
}
