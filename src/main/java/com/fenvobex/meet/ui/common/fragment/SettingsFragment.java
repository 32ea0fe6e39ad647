/*
 * Builds the settings screen as one flat list of category headers, each followed by its settings,
 * and handles every kind of row: the notifications switch, the image and tutorial checkboxes, and
 * tappable rows that open email, dialogs or other fragments. This fragment is passed to the
 * adapter twice, so switch flips come back to onSwitchFlipped and checkbox changes to
 * onCheckedChanged, and each reads the row's Setting from the widget tag. Choices are written to
 * the Preferences singleton and logged to analytics, and the notifications choice is also sent to
 * the server. Warning dialogs carry a don't-ask-again view whose state is saved when the dialog's
 * button is handled.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.AppView;
import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.analytics.EventCategory;
import com.fenvobex.meet.analytics.EventLabel;
import com.fenvobex.meet.model.Shareable;
import com.fenvobex.meet.network.RequestHandler;
import com.fenvobex.meet.network.request.ToggleNotificationsRequest;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.ui.common.adapter.SettingsListAdapter;
import com.fenvobex.meet.ui.common.view.SwitchCompat;
import com.fenvobex.meet.util.ApplicationUtils;
import com.fenvobex.meet.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Display a list of application-related user tools and links, as well as settings that affect app behavior.
 */
public class SettingsFragment extends AbstractListFragment<AbstractListFragment.ListItem> implements
    SwitchCompat.OnSwitchFlippedListener, AdapterView.OnItemClickListener {

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    // Load settings fragment layout
    mFragmentContentView =
        (ViewGroup) inflater.inflate(R.layout.settings_fragment, container, false);

    // Initialize adapter
    if (mAdapter == null) {
      // Created only when absent, so a recreated view keeps the same adapter; it must exist before
      // loadData below hands it the rows.
      mAdapter =
          new SettingsListAdapter(getApplicationContext(), getInflater(), this, this);
    }

    // Load settings
    loadData();

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  /**
   * Attaches the adapter that onCreateView created and already filled through loadData.
   */
  @Override
  public void setupFragmentViews() {
    // Bind adapter to listview
    mListView.setAdapter(mAdapter);
  }

  /**
   * If user tries to turn off notifications, display a warning dialog. Then toggle the notifications setting and
   * update the server about it.
   */
  @Override
  public void onSwitchFlipped(final SwitchCompat switchView, final boolean checked) {
    // The switch must carry its Setting as its tag; only NOTIFICATIONS is acted on, and any other
    // setting falls through to the default branch.
    Setting setting = (Setting) switchView.getTag();
    switch (setting) {
      case NOTIFICATIONS:
        Preferences preferences = Preferences.getInstance(getApplicationContext());
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance(getApplicationContext());
        // The warning appears only when switching off and while the stored flag still asks for it;
        // it does not block the change, which is applied below whether or not the dialog is shown.
        if (!checked && preferences.showDisableNotificationsWarning()) {
          showDialog(DialogManagerFragment.DialogRequestCode.DISABLE_NOTIFICATIONS,
              R.string.setting_disable_notifications_warning_title, 0,
              R.string.setting_disable_notifications_warning_message, R.string.dialog_button_ok,
              0, 0, getDontAskAgainView());

          analyticsManager.trackView(AppView.NOTIFICATIONS_DISABLED_WARNING);
        }
        // Inverts the stored flag instead of writing checked, so the stored value follows the
        // switch only while the two already agree.
        preferences.toggleNotificationsEnabled();

        // Update the server about the user's notifications setting
        EventLabel eventLabel = (checked ? EventLabel.ENABLED : EventLabel.DISABLED);
        // No listener is passed, so the server's reply is not handled here.
        RequestHandler.executeRequestAsync(new ToggleNotificationsRequest(getApplicationContext()), null);

        // The label comes from the new switch state: ENABLED when checked, DISABLED otherwise.
        analyticsManager.trackEvent(EventCategory.SETTINGS, EventAction.NOTIFICATIONS_CHANGED,
            eventLabel.toString(), null);
        break;
      default:
        break;
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The same tag convention as the switch: each checkbox carries its Setting, which chooses the
    // branch below.
    Setting setting = (Setting) buttonView.getTag();
    Preferences preferences = Preferences.getInstance(getApplicationContext());
    String eventLabel = isChecked ? EventLabel.ENABLED.toString() : EventLabel.DISABLED.toString();

    switch (setting) {
      case DOWNLOAD_IMAGES:
        // Unticking image downloads shows an explanatory dialog until don't-ask-again has been
        // saved; the new value is logged and stored either way.
        if (!isChecked && preferences.showDownloadImagesMessage()) {
          showDialog(DialogManagerFragment.DialogRequestCode.DOWNLOAD_IMAGES, R.string.setting_download_images_title,
              0, R.string.setting_download_images_message, R.string.dialog_button_ok,
              0, 0, getDontAskAgainView());
        }
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.SETTINGS,
            EventAction.IMAGE_LOADING_CHANGED, eventLabel, null);
        // Unlike notifications, the checkbox state is stored directly rather than toggled.
        preferences.setShouldDownloadImages(isChecked);
        break;
      case SHOW_TUTORIALS:
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.SETTINGS,
            EventAction.TUTORIALS_CHANGED, eventLabel, null);
        preferences.setShowTutorials(isChecked);
        break;
      default:
        break;
    }
  }

  @Override
  public void onConnectionChanged(final boolean connected) {
    // Disable/ enable the notifications switch when the connection is lost/ restored
    int numberOfChildren = mListView.getChildCount();
    // A ListView's children are only the rows currently attached to it, so rows outside that set
    // are not updated by this loop.
    for (int i = 0; i < numberOfChildren; i++) {
      ViewGroup child = (ViewGroup) mListView.getChildAt(i);
      if (child != null) {
        SwitchCompat switchComponent = (SwitchCompat) child.findViewById(R.id.SettingsListItem_Switch);
        // Header rows have no switch and some rows leave it untagged; both are skipped, and only
        // the notifications switch follows the connection state.
        if (switchComponent != null && switchComponent.getTag() != null) {
          Setting setting = (Setting) switchComponent.getTag();
          if (Setting.NOTIFICATIONS.equals(setting)) {
            switchComponent.setEnabled(connected);
          }
        }
      }
    }
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    // The row view's tag is the adapter's view holder, which holds the Setting of the tapped row.
    SettingsListAdapter.SettingsItemViewHolder holder = (SettingsListAdapter.SettingsItemViewHolder) view.getTag();

    Setting setting = holder.setting;
    switch (setting) {
      // Feedback, rate, invite and share leave the app, so they are gated on isNetworkConnected;
      // about and cache only open local fragments and skip that check.
      case FEEDBACK:
        if (isNetworkConnected(true)) {
          ApplicationUtils.sendFeedbackEmail(getActivity());
          AnalyticsManager.getInstance(getApplicationContext()).trackView(AppView.FEEDBACK_DIALOG);
        }
        break;
      case RATE:
        if (isNetworkConnected(true)) {
          DialogManagerFragment.showRatingDialog(getMainActivity(), false);
          AnalyticsManager.getInstance(getApplicationContext()).trackView(AppView.RATING_DIALOG);
        }
        break;
      case ABOUT_THE_APP:
        callFragment(FragmentId.ABOUT_THE_APP, null);
        break;
      case INVITE:
        if (isNetworkConnected(true)) {
          // Opens an email with no recipient; the invite message is formatted with the app landing
          // page string inserted into it.
          ApplicationUtils.sendEmail(getActivity(), null, getString(R.string.setting_invite_title), getString(
              R.string.setting_invite_message, getString(R.string.app_landing_page)), getString(
              R.string.setting_share_provider_prompt));
          AnalyticsManager.getInstance(getApplicationContext()).trackView(AppView.INVITE_A_FRIEND_DIALOG);
        }
        break;
      case SHARE:
        if (isNetworkConnected(true)) {
          // This fragment is handed to the share dialog as the share source; its addShareContent
          // below supplies the app's title, link, message, image and call to action.
          DialogManagerFragment.showShareDialog(getMainActivity(), this);
          AnalyticsManager.getInstance(getApplicationContext()).trackEvent(EventCategory.SHARING,
              EventAction.PRESSED, EventLabel.SHARE_APP.toString(), null);
        }
        break;
      case CACHE:
        callFragment(FragmentId.CACHE_SETTINGS, null);
        break;
      default:
        break;
    }
  }

  @Override
  public void onInternalDialogButtonClicked(final DialogManagerFragment.DialogRequestCode requestCode,
      final int dialogResult) {
    // The superclass handling runs first; the branches below only save the don't-ask-again choice.
    super.onInternalDialogButtonClicked(requestCode, dialogResult);

    switch (requestCode) {
      case DISABLE_NOTIFICATIONS:
        // The choice is saved whichever button closed the dialog; each request code clears only
        // its own warning flag.
        if (isDontAskAgainChecked()) {
          Preferences.getInstance(getApplicationContext()).setShowDisableNotificationsWarning(false);
        }
        break;
      case DOWNLOAD_IMAGES:
        if (isDontAskAgainChecked()) {
          Preferences.getInstance(getApplicationContext()).setShowDownloadImagesMessage(false);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void loadData() {
    // Headers follow SettingCategory order and settings follow Setting declaration order within
    // each category, giving 12 rows: GENERAL, NOTIFICATIONS, DOWNLOAD_IMAGES, SHOW_TUTORIALS,
    // CACHE, INFO, ABOUT_THE_APP, RATE, FEEDBACK, SOCIAL, INVITE, SHARE.
    ArrayList<ListItem> dataSource = new ArrayList<ListItem>();

    for (SettingCategory category : SettingCategory.values()) {
      dataSource.add(category);
      for (Setting setting : Setting.values()) {
        if (setting.getCategory() == category) {
          dataSource.add(setting);
        }
      }
    }

    mAdapter.setDataSource(dataSource);
  }

  @Override
  public void addShareContent(Shareable shareable) {
    // Each field is filled from a string resource under its sharing key, so changing the shared
    // text only needs the resources.
    Map<String, String> shareContent = new HashMap<String, String>();
    shareContent.put(Constants.SHARING_FIELD_TITLE, getString(R.string.share_title_app));
    shareContent.put(Constants.SHARING_FIELD_LINK, getString(R.string.app_landing_page));
    shareContent.put(Constants.SHARING_FIELD_MESSAGE, getString(R.string.share_message_app));
    shareContent.put(Constants.SHARING_FIELD_IMAGE_URL, getString(R.string.social_app_share_link_image));
    shareContent.put(Constants.SHARING_FIELD_CALL_TO_ACTION, getString(R.string.social_gplus_cta_label_install_app));

    // The action marks the share as an app share for analytics.
    shareable.setAction(EventAction.APP_SHARED);
    shareable.setShareContent(shareContent);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  /**
   * Declaration order fixes the order of sections in loadData; isHeader lets list code tell these
   * rows from Setting rows.
   */
  public static enum SettingCategory implements ListItem {
    GENERAL, INFO, SOCIAL;

    @Override
    public boolean isHeader() {
      return true;
    }
  }

  /**
   * Each entry sets exactly one of clickable, switch or checkbox, which decides the row's widget
   * and the callback that handles it; the category places it under a header.
   */
  public static enum Setting implements ListItem {
    // @formatter:off
    NOTIFICATIONS(R.string.setting_notifications, SettingCategory.GENERAL, false, true, false), 
    DOWNLOAD_IMAGES(R.string.setting_download_images, SettingCategory.GENERAL, false, false, true), 
    SHOW_TUTORIALS(R.string.setting_show_tutorials, SettingCategory.GENERAL, false, false, true), 
    CACHE(R.string.setting_cache, SettingCategory.GENERAL, true, false, false), 
    INVITE(R.string.setting_invite, SettingCategory.SOCIAL, true, false, false), 
    ABOUT_THE_APP(R.string.setting_about_the_app, SettingCategory.INFO, true, false, false), 
    RATE(R.string.setting_rate, SettingCategory.INFO, true, false, false), 
    FEEDBACK(R.string.setting_feedback, SettingCategory.INFO, true, false, false), 
    SHARE(R.string.setting_share, SettingCategory.SOCIAL, true, false, false);
    // @formatter:on

    private int mTitleResource;
    private SettingCategory mCategory;
    private boolean mIsClickable;
    private boolean mIsSwitch;
    private boolean mIsCheckBox;

    private Setting(int titleResource, SettingCategory category, boolean isClickable, boolean isSwitch,
        boolean isCheckbox) {
      mTitleResource = titleResource;
      mCategory = category;
      mIsClickable = isClickable;
      mIsSwitch = isSwitch;
      mIsCheckBox = isCheckbox;
    }

    public boolean isClickable() {
      return mIsClickable;
    }

    public boolean isSwitch() {
      return mIsSwitch;
    }
    
    public boolean isCheckBox() {
      return mIsCheckBox;
    }

    public int getTitleResource() {
      return mTitleResource;
    }

    public SettingCategory getCategory() {
      return mCategory;
    }

    @Override
    public boolean isHeader() {
      return false;
    }
  }
}
