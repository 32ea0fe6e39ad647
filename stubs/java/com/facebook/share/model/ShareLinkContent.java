/*
 * Stand-in for the Facebook SDK's ShareLinkContent, which can't be had here: the link a
 * ShareDialog shares, made with its chained Builder.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Keeps the builder's values, but unlike the SDK class it has no getters, so nothing can read a
 * built link back.
 */
public final class ShareLinkContent {
    private final String mContentTitle;
    private final String mContentDescription;
    private final Uri mImageUrl;
    private final Uri mContentUrl;

    private ShareLinkContent(Builder builder) {
        mContentTitle = builder.mContentTitle;
        mContentDescription = builder.mContentDescription;
        mImageUrl = builder.mImageUrl;
        mContentUrl = builder.mContentUrl;
    }

    public static final class Builder {
        private String mContentTitle;
        private String mContentDescription;
        private Uri mImageUrl;
        private Uri mContentUrl;

        public Builder setContentTitle(String contentTitle) {
            mContentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            mContentDescription = contentDescription;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            mImageUrl = imageUrl;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
