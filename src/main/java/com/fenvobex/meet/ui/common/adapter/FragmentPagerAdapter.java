/*
 * Pager adapter for a fixed set of four tab slots, each holding a FragmentId set through
 * setFragmentId and a cached page fragment. getItem looks for a slot's page in three places: first
 * the cache, then the fragment manager under the pager's tag, then it creates a new instance of
 * the id's fragment class. It then marks the page hidden. setPrimaryItem marks the page on screen
 * visible again, and getPageFragment lets callers reach a page by its id.
 */
package com.fenvobex.meet.ui.common.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.fenvobex.meet.ui.common.fragment.AbstractFragment;
import com.fenvobex.meet.ui.common.fragment.FragmentId;
import com.fenvobex.meet.ui.phone.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class FragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    private FragmentManager mFragmentManager;
    private int mContainerId;

    private ArrayList<FragmentId> mTabFragmentIds;
    private ArrayList<AbstractFragment> mPageFragments;

    // === CONSTRUCTORS ===

    public FragmentPagerAdapter(final FragmentManager fragmentManager, final int containerId) {
        super(fragmentManager);
        mFragmentManager = fragmentManager;
        mContainerId = containerId;
        initializeLists();
    }

    // === OTHER METHODS ===

    private static String makeFragmentName(final int viewId, final int index) {
        // Builds the same tag that the support FragmentPagerAdapter gives the fragments it adds,
        // so pages that the fragment manager restores can be found again.
        return "android:switcher:" + viewId + ":" + index;
    }

    private void initializeLists() {
        mTabFragmentIds = new ArrayList<>(4);
        mPageFragments = new ArrayList<>(4);
        // Fills four null slots so that set(position, ...) works. getCount stays 4 whether or not
        // each slot has an id.
        for (int i = 0, j = 4; i < j; ++i) {
            mTabFragmentIds.add(i, null);
            mPageFragments.add(i, null);
        }
    }

    @Override
    public Fragment getItem(final int position) {
        FragmentId selectedId = mTabFragmentIds.get(position);
        AbstractFragment currentFragment = mPageFragments.get(position);
        if (currentFragment == null) {
            currentFragment =
                    (AbstractFragment) mFragmentManager.findFragmentByTag(makeFragmentName(mContainerId, position));
        }
        if (currentFragment == null) {
            // The slot's FragmentId must be set by this point, because a null selectedId fails
            // here.
            currentFragment = (AbstractFragment) MainActivity.instantiateFragment(selectedId.getFragmentClass());
        }
            // The id and the hidden hint are applied again on every call, including to cached or
            // found pages.
            currentFragment.setId(selectedId);
            currentFragment.setUserVisibleHint(false);
        mPageFragments.set(position, currentFragment);
        return currentFragment;
    }

    @Override
    public int getCount() {
        return mTabFragmentIds.size();
    }

    public void setFragmentId(final int position, final FragmentId fragmentId) {
        mTabFragmentIds.set(position, fragmentId);
    }

    public FragmentId getFragmentId(final int position) {
        return mTabFragmentIds.get(position);
    }

    public int indexOf(final FragmentId fragmentId) {
        return mTabFragmentIds.indexOf(fragmentId);
    }

    public AbstractFragment getPageFragment(final ViewGroup container, final FragmentId fragmentID) {
        // Returns null when the id is in no tab slot. A page already built is returned as it is,
        // since getItem would mark it hidden though it may be on screen.
        if (indexOf(fragmentID) != -1 && mPageFragments.get(indexOf(fragmentID)) != null) {
            return mPageFragments.get(indexOf(fragmentID));
        }
        return indexOf(fragmentID) != -1 ? (AbstractFragment) getItem(indexOf(fragmentID)) : null;
    }

    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        super.setPrimaryItem(container, position, object);
        // Looks the fragment up by its tag rather than by the object passed in, and marks it
        // visible only if it is not visible already.
        Fragment f = mFragmentManager.findFragmentByTag(makeFragmentName(mContainerId, position));
        if (f != null && !f.getUserVisibleHint()) {
            f.setUserVisibleHint(true);
        }
    }

    public void cleanUp() {
        // Must be the last call, because getItem and getPageFragment read this list.
        mPageFragments = null;
    }

    public List<FragmentId> getFragmentIds() {
        return mTabFragmentIds;
    }
}
