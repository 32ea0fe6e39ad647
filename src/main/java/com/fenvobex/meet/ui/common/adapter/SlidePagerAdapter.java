/*
 * Feeds a caller-supplied list of slide views to a ViewPager while also acting as its page-change
 * listener, keeping a row of indicator dots and a finish button found in the root container in
 * step with the pages. The number of dots comes from the SlideType, but the page count comes from
 * the list. As a result, selecting a page beyond the slide count, such as the exit page added by
 * enableExitTransition, reports the slideshow as finished instead of moving a dot. cleanUp drops
 * every view reference, after which the adapter cannot be used again.
 */
package com.fenvobex.meet.ui.common.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvobex.meet.R;

import java.util.ArrayList;
import java.util.List;

public class SlidePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Each type fixes how many indicator dots are built and which page index counts as past the
     * end of the slideshow.
     */
    public enum SlideType {
        APP_INTRODUCTION(5),
        TRAVEL_FOR_FREE_INTRODUCTION(3);

        private int mNumberOfSlides;

        private SlideType(int numberOfSlides) {
            mNumberOfSlides = numberOfSlides;
        }

        public int numberOfSlides() {
            return mNumberOfSlides;
        }
    }

    public enum PageIndicatorColorScheme {
        LIGHT,
        DARK;
    }

    private SlideType mSlideType;
    private LayoutInflater mInflater;
    private List<ViewGroup> mSlideViews;

    private ViewGroup mPageIndicatorContainer;
    private ArrayList<ImageView> mPageIndicatorDots;
    private View mFinishButton;
    private OnSlideShowFinishedListener mOnSlideShowFinishedListener;
    private int mCurrentIndex;
    private ViewGroup mExitTransitionView;

    private PageIndicatorColorScheme mIndicatorColorScheme = PageIndicatorColorScheme.LIGHT;

    public SlidePagerAdapter(LayoutInflater inflater, SlideType type, ViewGroup rootContainer, List<ViewGroup> slideViews, PageIndicatorColorScheme indicatorColorScheme) {
        mInflater = inflater;
        mSlideType = type;
        mSlideViews = slideViews;
        mCurrentIndex = 0;
        // The finish button is optional here; it gets this adapter as its click listener only when
        // the layout contains it.
        mFinishButton = rootContainer.findViewById(R.id.SlideShow_Finish);
        if (mFinishButton != null) {
            mFinishButton.setOnClickListener(this);
        }
        mIndicatorColorScheme = indicatorColorScheme;
        // Must run after mIndicatorColorScheme is assigned, because the dot drawables are chosen
        // from that scheme.
        setupPageIndicators(type.numberOfSlides(), rootContainer);
    }

    @Override
    public int getCount() {
        return mSlideViews.size();
    }

    @Override
    public void onPageScrolled(int index, float offset, int offsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int newScrollState) {
    }

    @Override
    public void onPageSelected(int newIndex) {
        // With APP_INTRODUCTION (5 slides), indices 0 to 4 move the highlight, while index 5, for
        // example an appended exit page, calls the finish listener.
        if (newIndex > mSlideType.numberOfSlides() - 1) {
            mOnSlideShowFinishedListener.onSlideShowFinished();
        } else {
            // The previous dot is found through mCurrentIndex, which is why that index is updated
            // only after both drawables are swapped.
            mPageIndicatorDots.get(mCurrentIndex).setImageResource(getPageIndicatorUnselectedResId());
            mPageIndicatorDots.get(newIndex).setImageResource(getPageIndicatorSelectedResId());
            mCurrentIndex = newIndex;
        }
    }

    public void setSelection(int selectedIndex, boolean smoothScroll) {
    }

    private void setupPageIndicators(int numberOfSlides, ViewGroup rootContainer) {
        // The null check keeps dots from being added twice if this runs again.
        if (mPageIndicatorContainer == null) {
            mPageIndicatorContainer = (ViewGroup) rootContainer.findViewById(R.id.PageIndicatorContainer);
            mPageIndicatorDots = new ArrayList<ImageView>();
            for (int i = 0; i < numberOfSlides; i++) {
                final ImageView pageIndicatorDot = (ImageView) mInflater.inflate(R.layout.page_indicator_dot, null);
                pageIndicatorDot.setImageResource(getPageIndicatorUnselectedResId());
                mPageIndicatorContainer.addView(pageIndicatorDot);
                mPageIndicatorDots.add(pageIndicatorDot);
            }
            // Highlights the first dot to match mCurrentIndex starting at 0; this needs at least
            // one slide.
            mPageIndicatorDots.get(0).setImageResource(getPageIndicatorSelectedResId());
        }
    }

    /**
     * Appended only once. Because getCount reads the list size, the exit view becomes an extra
     * page after the last slide.
     */
    public void enableExitTransition() {
        if (mExitTransitionView == null) {
            mExitTransitionView = (ViewGroup) mInflater.inflate(R.layout.slide_transition_exit, null);
            mSlideViews.add(mExitTransitionView);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == mFinishButton.getId() && mOnSlideShowFinishedListener != null) {
            mOnSlideShowFinishedListener.onSlideShowFinished();
        }
    }

    public void setOnSlideShowFinishedListener(OnSlideShowFinishedListener onSlideShowFinishedListener) {
        mOnSlideShowFinishedListener = onSlideShowFinishedListener;
    }

    public void hideUI(boolean hide) {
        int visibility = hide ? View.INVISIBLE : View.VISIBLE;
        mFinishButton.setVisibility(visibility);
        mPageIndicatorContainer.setVisibility(visibility);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by the view itself, since instantiateItem returns the same view it adds
        // to the container.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mSlideViews.get(position));
        return mSlideViews.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(mSlideViews.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning the view's current index keeps existing pages in place when the list changes.
        // A view no longer in the list gets POSITION_NONE, so the pager removes it.
        int index = mSlideViews.indexOf(object);
        if (index < 0) {
            index = POSITION_NONE;
        }
        return index;
    }

    public void cleanUp() {
        // The stored list is the caller's own list, so clearing it here also empties the list the
        // caller passed in.
        mSlideViews.clear();
        mSlideViews = null;
        mPageIndicatorDots.clear();
        mPageIndicatorDots = null;
        mFinishButton = null;
        mExitTransitionView = null;
        mPageIndicatorContainer = null;
        mOnSlideShowFinishedListener = null;
    }

    public interface OnSlideShowFinishedListener {
        void onSlideShowFinished();
    }

    /**
     * The LIGHT scheme uses the plain drawables; any other scheme uses the dark ones. The same
     * rule applies to the selected variant below.
     */
    private int getPageIndicatorUnselectedResId() {
        return mIndicatorColorScheme.equals(PageIndicatorColorScheme.LIGHT)
                ? R.drawable.bg_page_indicator
                : R.drawable.bg_page_indicator_dark;
    }

    private int getPageIndicatorSelectedResId() {
        return mIndicatorColorScheme.equals(PageIndicatorColorScheme.LIGHT)
                ? R.drawable.bg_page_indicator_selected
                : R.drawable.bg_page_indicator_dark_selected;
    }

}
