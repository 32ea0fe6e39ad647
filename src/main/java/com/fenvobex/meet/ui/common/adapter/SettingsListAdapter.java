/*
 * Renders a list that mixes category headers with settings rows, choosing one of two layouts from
 * each item's isHeader flag and keeping the looked-up child views in a holder stored as the row
 * view's tag. Each time a settings row is bound, its switch or checkbox state is read back from
 * Preferences. The listeners passed to the constructor are detached while that state is set and
 * reattached afterwards, so binding a row never reports a change. Each control is tagged with its
 * Setting, which lets the shared listeners tell which row changed. Headers and non-clickable
 * settings report themselves as disabled.
 */
package com.fenvobex.meet.ui.common.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.ui.common.fragment.AbstractListFragment.ListItem;
import com.fenvobex.meet.ui.common.fragment.SettingsFragment.Setting;
import com.fenvobex.meet.ui.common.fragment.SettingsFragment.SettingCategory;
import com.fenvobex.meet.ui.common.view.SwitchCompat;
import com.fenvobex.meet.util.ApplicationUtils;

public class SettingsListAdapter extends AbstractListAdapter<ListItem> {

    private boolean mIsHeader;
    private int mLayoutId;
    private int mCheckBoxVisibility;
    private int mSwitcherVisibility;
    private int mTitleColorResource;

    private Resources mResources;

    private SwitchCompat.OnSwitchFlippedListener mOnSwitchFlippedListener;
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

    public SettingsListAdapter(Context applicationContext,
                               LayoutInflater inflater,
                               SwitchCompat.OnSwitchFlippedListener onSwitchFlippedListener,
                               CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        super(applicationContext, inflater);
        mResources = mApplicationContext.getResources();
        mOnSwitchFlippedListener = onSwitchFlippedListener;
        mOnCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * Ids come straight from the item's hashCode, which is what hasStableIds relies on; two items
     * with equal hash codes would share one id.
     */
    @Override
    public long getItemId(int position) {
        return mItems.get(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // These fields hold only the state of the row being bound and are overwritten on every
        // call, so they mean nothing between calls.
        mCurrentItem = mItems.get(position);
        mIsHeader = mCurrentItem.isHeader();
        mLayoutId = mIsHeader ? R.layout.list_header_category : R.layout.settings_list_item;

        ViewHolder currentHolder;

        if (convertView != null) {
            // A recycled view can be cast to the holder matching mIsHeader because
            // getViewTypeCount and getItemViewType make the list only pass back a view built from
            // the same layout.
            currentHolder = (mIsHeader) ? (HeaderViewHolder) convertView.getTag() : (SettingsItemViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(mLayoutId, parent, false);

            currentHolder = (mIsHeader) ? new HeaderViewHolder() : new SettingsItemViewHolder();

            if (mIsHeader) {
                ((HeaderViewHolder) currentHolder).title = (TextView) convertView.findViewById(R.id.ListHeader_Title);
            } else {
                ((SettingsItemViewHolder) currentHolder).title = (TextView) convertView.findViewById(R.id.SettingsListItem_Title);
                ((SettingsItemViewHolder) currentHolder).switcher = (SwitchCompat) convertView.findViewById(R.id.SettingsListItem_Switch);
                ((SettingsItemViewHolder) currentHolder).checkBox = (CheckBox) convertView.findViewById(R.id.SettingsListItem_CheckBox);
                ((SettingsItemViewHolder) currentHolder).divider = convertView.findViewById(R.id.SettingsListItem_Divider);
            }

            convertView.setTag(currentHolder);
        }

        if (mIsHeader) {
            ((HeaderViewHolder) currentHolder).title.setText(((SettingCategory) mCurrentItem).toString());
        } else {
            // The divider is hidden on a row directly followed by a header and is shown on the
            // last row. For example, with [Header, A, B, Header, C], A shows it, B hides it and C
            // shows it.
            boolean isNextItemHeader = position + 1 < mItems.size() && mItems.get(position + 1).isHeader(); // separator line logic
            ((SettingsItemViewHolder) currentHolder).divider.setVisibility(isNextItemHeader ? View.GONE : View.VISIBLE);

            // handling different states/views
            mSwitcherVisibility = ((Setting) mCurrentItem).isSwitch() ? View.VISIBLE : View.GONE;
            mCheckBoxVisibility = ((Setting) mCurrentItem).isCheckBox() ? View.VISIBLE : View.GONE;
            // Clickability decides the title colour as well as, through isEnabled, whether the row
            // reacts to taps.
            mTitleColorResource = ((Setting) mCurrentItem).isClickable() ? R.color.text_list_item_clickable : R.color.text_list_item_non_clickable;

            ((SettingsItemViewHolder) currentHolder).title.setText(((Setting) mCurrentItem).getTitleResource());
            ((SettingsItemViewHolder) currentHolder).title.setTextColor(mResources.getColor(mTitleColorResource));
            ((SettingsItemViewHolder) currentHolder).switcher.setVisibility(mSwitcherVisibility);
            ((SettingsItemViewHolder) currentHolder).checkBox.setVisibility(mCheckBoxVisibility);

            // setting references for onClick events
            ((SettingsItemViewHolder) currentHolder).setting = (Setting) mCurrentItem;
            ((SettingsItemViewHolder) currentHolder).switcher.setTag(mCurrentItem);
            ((SettingsItemViewHolder) currentHolder).checkBox.setTag(mCurrentItem);

            // Runs after the tags are set, so that once the listeners are reattached, any later
            // change already carries this row's Setting.
            handleSwitchState(((SettingsItemViewHolder) currentHolder).switcher, (Setting) mCurrentItem);
            handleCheckBoxState(((SettingsItemViewHolder) currentHolder).checkBox, (Setting) mCurrentItem);
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // The header check short-circuits, so the cast to Setting is only reached for non-header
        // items.
        return (!mItems.get(position).isHeader() && ((Setting) mItems.get(position)).isClickable());
    }

    /**
     * Only NOTIFICATIONS gets a stored value; for any other setting the switch is left as it is.
     * The listener is removed before setChecked so that restoring the saved value does not fire
     * it. The switch is enabled only while ApplicationUtils reports a network connection.
     */
    private void handleSwitchState(SwitchCompat settingSwitch, Setting setting) {
        switch (setting) {
            case NOTIFICATIONS:
                settingSwitch.setOnCheckedChangeListener(null);
                settingSwitch.setChecked(Preferences.getInstance(mApplicationContext).areNotificationsEnabled());
                settingSwitch.setOnCheckedChangeListener(mOnSwitchFlippedListener);
                settingSwitch.setEnabled(ApplicationUtils.isNetworkConnected(mApplicationContext, false));
                break;
            default:
        }
    }

    /**
     * The listener is detached for every setting, but only DOWNLOAD_IMAGES and SHOW_TUTORIALS get
     * a stored value; the checked state of other settings is left unchanged.
     */
    private void handleCheckBoxState(CheckBox checkBox, Setting setting) {
        checkBox.setOnCheckedChangeListener(null);
        switch (setting) {
            case DOWNLOAD_IMAGES:
                checkBox.setChecked(Preferences.getInstance(mApplicationContext).shouldDownloadImages());
                break;
            case SHOW_TUTORIALS:
                checkBox.setChecked(Preferences.getInstance(mApplicationContext).showTutorials());
                break;
        }
        checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    @Override
    public int getViewTypeCount() {
        // The two types match the two layouts: 0 for header rows and 1 for settings rows, as
        // returned by getItemViewType.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).isHeader() ? 0 : 1;
    }

    /**
     * The setting field is filled in on every bind, so code reading the holder gets the row's
     * current Setting rather than the one the view was first created for.
     */
    public static class SettingsItemViewHolder extends ViewHolder {
        public Setting setting;
        public SwitchCompat switcher;
        public CheckBox checkBox;
        public TextView title;
        public View divider;
    }

    public static class HeaderViewHolder extends ViewHolder {
        TextView title;
    }
}
