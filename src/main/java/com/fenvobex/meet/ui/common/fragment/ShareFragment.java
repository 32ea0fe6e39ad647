/*
 * Holds one set of share content and its analytics action until the share dialog asks for it:
 * share stores both and opens the dialog with this fragment as the source, and addShareContent
 * hands them to the Shareable and then clears them.
 */
package com.fenvobex.meet.ui.common.fragment;

import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.model.Shareable;

import java.util.Map;

/**
 * Share http link, text message or image 
 */
public class ShareFragment extends AbstractFragment {
  
  public static final String SHARE_FRAGMENT_TAG = "SHARE_FRAGMENT"; 
  
  private Map<String, String> mShareContent;
  private EventAction mShareAction;

  public void share(Map<String, String> shareContent, EventAction action) {
    mShareContent = shareContent;
    mShareAction = action;
    
    DialogManagerFragment.showShareDialog(getMainActivity(), this);
  }

  @Override
  public void addShareContent(final Shareable shareable) {
    shareable.setShareContent(mShareContent);
    shareable.setAction(mShareAction);
    
    mShareContent = null;
    mShareAction = null;
  }

}
