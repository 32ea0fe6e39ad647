/*
 * Bundles the three parts of a share request: the analytics event action to report, the content as
 * string key/value pairs, and the share method. It is a Serializable bean with plain getters and
 * setters.
 */
package com.fenvobex.meet.model;

import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.social.ShareMethod;

import java.io.Serializable;
import java.util.Map;

public class Shareable implements Serializable {
    private EventAction mAction;

    /**
     * The setter stores the caller's map by reference, so later changes by the caller show
     * through.
     */
    private Map<String, String> mShareContent;

    private ShareMethod mShareMethod;

    public ShareMethod getShareMethod() {
        return mShareMethod;
    }

    public void setShareMethod(ShareMethod shareMethod) {
        this.mShareMethod = shareMethod;
    }

    public EventAction getAction() {
        return mAction;
    }

    public void setAction(EventAction action) {
        this.mAction = action;
    }

    public Map<String, String> getShareContent() {
        return mShareContent;
    }

    public void setShareContent(Map<String, String> shareContent) {
        this.mShareContent = shareContent;
    }


}
