/*
 * Names each disk cache file by the hex MD5 digest of the image URI's UTF-8 bytes, and returns
 * null for a null URI.
 */
package com.fenvobex.meet.ui.common.image;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

public class HashedFileNameGenerator implements FileNameGenerator {
    @Override
    public String generate(String imageUri) {
        return (imageUri != null) ? Hashing.md5().hashString(imageUri, Charsets.UTF_8).toString() : null;
    }

}
