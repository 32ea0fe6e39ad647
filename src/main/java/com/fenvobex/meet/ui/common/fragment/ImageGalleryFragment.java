/*
 * Shows a swipeable full-screen gallery of the entries passed in the arguments. The subtitle reads
 * "position of total", and an info overlay shows the current entry's author icon, author name and
 * date. onCreate reads the arguments and builds the adapter and the hide runnable, and
 * onCreateView loads both fade animations before setupFragmentViews wires the pager, because setup
 * ends by calling updateEntryInfoContainer, which starts them. Page selections and taps on a
 * touch-intercepting view both call updateEntryInfoContainer. When a fade-in ends, the delayed
 * fade-out is scheduled; when the fade-out ends, the overlay is set to GONE.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.EventAction;
import com.fenvobex.meet.analytics.EventCategory;
import com.fenvobex.meet.analytics.EventLabel;
import com.fenvobex.meet.model.ImageGalleryEntry;
import com.fenvobex.meet.model.MeetComment;
import com.fenvobex.meet.ui.common.adapter.ImageGalleryPagerAdapter;
import com.fenvobex.meet.ui.common.animation.DepthPageTransformer;
import com.fenvobex.meet.ui.common.view.TapDetector;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;

import java.util.List;

/**
 * Full-screen pager over gallery entries with an info overlay showing the author icon, the author
 * name and the date. The overlay fades in on a page change or a tap, then fades out after
 * TIMEOUT_HIDE_ENTRY_INFO_CONTAINER ms.
 */
public class ImageGalleryFragment extends AbstractFragment implements ViewPager.OnPageChangeListener,
        Animation.AnimationListener, View.OnTouchListener {

    /**
     * Argument keys; each is stored and read through toString(), which for an enum constant is its
     * name.
     */
    public static enum ImageGalleryFragmentParameter {
        TITLE,
        ENTRIES,
        SELECTED_INDEX,
    }

    /**
     * Milliseconds from the overlay becoming fully visible, or being touched again while visible,
     * to the start of its fade-out.
     */
    private static final int TIMEOUT_HIDE_ENTRY_INFO_CONTAINER = 3000;

    /**
     * Word placed between the current number and the total in the subtitle, read once in onCreate.
     */
    private String mGalleryCountConnector;

    private Animation mFadeInMediumFast;

    private Animation mFadeOutMediumFast;

    /**
     * Created in onCreate, so delayed hides run on the thread the fragment lifecycle runs on,
     * where touching views is allowed.
     */
    private Handler mAnimationRunnableHandler;

    private ViewGroup mEntryInfoContainer;

    private TapDetector mTapDetector;

    private ViewPager mGalleryPager;

    private ImageView mAuthorIcon;

    private ProgressBar mAuthorIconProgress;

    private TextView mAuthorName;

    private ImageGalleryPagerAdapter mAdapter;

    /**
     * Index of the shown page: first read from the arguments, then kept current by onPageSelected
     * and reused by taps and onHiddenChanged.
     */
    private int mSelectedPosition;

    /**
     * Fixed entry count used as the subtitle's denominator.
     */
    private int mTotalCount;

    private List<ImageGalleryEntry> mEntries;

    /**
     * Starts the fade-out; updateEntryInfoContainer removes any pending instance before it
     * schedules a new one.
     */
    private Runnable mHideEntryInfoContainer;

    /**
     * Sits over the pager and receives its touches; onTouch passes every event on to the pager so
     * swiping still works.
     */
    private View mTouchInterceptor;

    /**
     * Returns the best suited size of the image for current screen size.
     */
    public static String getOptimalSizeImagePath(MeetComment comment, int maxScreenDimension) {
        // Picks by the larger screen side: 1080 gives the high path, 720 gives the medium path,
        // and 480 or less gives the thumbnail path, because both comparisons are strict.
        return maxScreenDimension > 800 ? comment.getHighImagePath() : maxScreenDimension > 480 ? comment
                .getMediumImagePath() : comment.getThumbImagePath();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAnimationRunnableHandler = new Handler();
        mTapDetector = new TapDetector(getApplicationContext());

        Bundle arguments = getArguments();

        mGalleryCountConnector = getString(R.string.image_gallery_count_connector);
        // The list must be present, because size() is called at once, and non-empty, because
        // setupFragmentViews reads the entry at the selected index.
        mEntries = (List<ImageGalleryEntry>) arguments.getSerializable(ImageGalleryFragmentParameter.ENTRIES.toString());
        mTotalCount = mEntries.size();
        mAdapter = new ImageGalleryPagerAdapter(getApplicationContext(), mEntries);

        // Bundle.getInt returns 0 when the key is absent, so the gallery then opens on the first
        // entry.
        mSelectedPosition = arguments.getInt(ImageGalleryFragmentParameter.SELECTED_INDEX.toString());

        setTitle(getString(R.string.image_gallery_suffix_photos,
                arguments.getString(ImageGalleryFragmentParameter.TITLE.toString())));

        // The subtitle is 1-based: index 0 of 5 entries shows "1 <connector> 5".
        setGallerySubtitle(mSelectedPosition + 1);

        // Built before any views exist; it only runs after a post from updateEntryInfoContainer or
        // onAnimationEnd, by which time mEntryInfoContainer is set.
        mHideEntryInfoContainer = new Runnable() {
            @Override
            public void run() {
                mEntryInfoContainer.startAnimation(mFadeOutMediumFast);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Loaded here, before setupFragmentViews, because that method ends in
        // updateEntryInfoContainer, which may start mFadeInMediumFast.
        mFadeInMediumFast = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.an_fade_in_medium_fast);
        mFadeOutMediumFast = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.an_fade_out_medium_fast);

        // The fragment listens to both animations so onAnimationEnd can tell them apart and chain
        // fade-in, then delay, then fade-out.
        mFadeInMediumFast.setAnimationListener(this);
        mFadeOutMediumFast.setAnimationListener(this);

        mFragmentContentView = (ViewGroup) inflater.inflate(R.layout.image_gallery, container, false);
        setupFragmentViews();

        return mFragmentContentView;
    }

    @Override
    public void setupFragmentViews() {

        mTouchInterceptor = mFragmentContentView.findViewById(R.id.ImageGallery_TouchInterceptor);
        mTouchInterceptor.setOnTouchListener(this);

        mEntryInfoContainer = (ViewGroup) mFragmentContentView
                .findViewById(R.id.ImageGallery_EntryInfoContainer);
        mAuthorIcon = (ImageView) mFragmentContentView.findViewById(R.id.ImageGallery_AuthorIcon);
        mAuthorIconProgress = (ProgressBar) mFragmentContentView
                .findViewById(R.id.ImageGalleryPage_AuthorIconProgress);
        mAuthorName = (TextView) mFragmentContentView.findViewById(R.id.ImageGallery_EntryAuthorAndDate);

        mGalleryPager = (ViewPager) mFragmentContentView.findViewById(R.id.ImageGalleryPager);
        // The true flag gives reverse drawing order, so the transformer's depth effect layers
        // pages correctly.
        mGalleryPager.setPageTransformer(true, new DepthPageTransformer());
        mGalleryPager.setOffscreenPageLimit(1);
        mGalleryPager.setOnPageChangeListener(this);
        // The adapter is set before setCurrentItem so that the requested index refers to existing
        // pages.
        mGalleryPager.setAdapter(mAdapter);
        mGalleryPager.setCurrentItem(mSelectedPosition);

        // Fills and shows the overlay for the initial entry directly, without relying on a
        // page-change callback.
        updateEntryInfoContainer(mSelectedPosition);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Not used
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Not used
    }

    @Override
    public void onPageSelected(int position) {

        // The analytics label follows the orientation; any value other than portrait or landscape
        // is reported as UNDEFINED.
        int orientation = getResources().getConfiguration().orientation;

        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(
                EventCategory.PHOTO,
                EventAction.VIEWED,
                orientation == Configuration.ORIENTATION_PORTRAIT ?
                        EventLabel.PORTRAIT.toString() :
                        orientation == Configuration.ORIENTATION_LANDSCAPE ?
                                EventLabel.LANDSCAPE.toString() :
                                EventLabel.UNDEFINED.toString(),
                null);

        mSelectedPosition = position;
        setGallerySubtitle(position + 1);
        updateEntryInfoContainer(position);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Shown again after a screen opened over it: its title and subtitle come back.
        if (!hidden) {
            setTitle(getString(R.string.image_gallery_suffix_photos,
                    getArguments().getString(ImageGalleryFragmentParameter.TITLE.toString())));
            setGallerySubtitle(mSelectedPosition + 1);
        }
    }

    /**
     * selectedPhoto is 1-based: 3 with 10 entries formats "3 <connector> 10" into the photo prefix
     * string.
     */
    private void setGallerySubtitle(int selectedPhoto) {
        setSubtitle(getString(R.string.image_gallery_prefix_photo,
                selectedPhoto + " " + mGalleryCountConnector + " " + mTotalCount));
    }

    private void updateEntryInfoContainer(int position) {
        // Any pending hide is cancelled first. A hidden overlay is made visible and faded in, and
        // onAnimationEnd schedules its hide. A visible overlay restarts its countdown, so a tap 2
        // s after the fade-in ends moves the hide from 3 s to 5 s.
        mAnimationRunnableHandler.removeCallbacks(mHideEntryInfoContainer);
        if (mEntryInfoContainer.getVisibility() != View.VISIBLE) {
            mEntryInfoContainer.setVisibility(View.VISIBLE);
            mEntryInfoContainer.startAnimation(mFadeInMediumFast);
        } else {
            mAnimationRunnableHandler.postDelayed(mHideEntryInfoContainer, TIMEOUT_HIDE_ENTRY_INFO_CONTAINER);
        }

        // position must be a valid index into mEntries.
        ImageGalleryEntry entry = mEntries.get(position);
        displayImage(mAuthorIcon, mAuthorIconProgress, entry.getAuthorIconPath(), R.drawable.ic_user_placeholder);

        String dateAdded = StringUtils.getStringFromDate(entry.getDateAdded(), Constants.DATE_FORMAT_DISPLAY_LONG);
        // Without an author name only the date string is shown; otherwise the combined resource is
        // passed through Html.fromHtml so its markup is rendered.
        if (StringUtils.isEmptyOrNull(entry.getAuthorName())) {
            mAuthorName.setText(getString(R.string.image_gallery_date_added, dateAdded));
        } else {
            mAuthorName.setText(
                    Html.fromHtml(
                            getString(R.string.image_gallery_author_and_date_added,
                                    entry.getAuthorName(),
                                    dateAdded)));
        }
    }

    @Override
    public int getActionBarBackgroundResId() {
        return R.color.background_black_semitransparent;
    }

    @Override
    public boolean requiresOverlayActionBar() {
        return true;
    }

    @Override
    public void onAnimationStart(Animation animation) { }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Fade-in end schedules the hide. Fade-out end sets the overlay to GONE, so the next
        // update sees it as not VISIBLE and fades it back in.
        if (mFadeInMediumFast.equals(animation)) {
            mAnimationRunnableHandler.postDelayed(mHideEntryInfoContainer, TIMEOUT_HIDE_ENTRY_INFO_CONTAINER);
        } else if (mFadeOutMediumFast.equals(animation)) {
            mEntryInfoContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }

    @Override
    public void onDestroyView() {

        // The pending hide is removed before the fields are cleared; otherwise it could later run
        // against a null container.
        mAnimationRunnableHandler.removeCallbacks(mHideEntryInfoContainer);
        mAnimationRunnableHandler = null;

        mFadeInMediumFast.cancel();
        mFadeOutMediumFast.cancel();

        // Listeners are detached so that callbacks from the cancelled animations no longer reach
        // this fragment.
        mFadeInMediumFast.setAnimationListener(null);
        mFadeOutMediumFast.setAnimationListener(null);

        mFadeInMediumFast = null;
        mFadeOutMediumFast = null;
        mEntryInfoContainer = null;
        mTapDetector = null;

        mGalleryPager = null;
        mAuthorIcon = null;
        mAuthorIconProgress = null;
        mAuthorName = null;
        mAdapter = null;
        mEntries = null;

        super.onDestroyView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // A tap re-shows the overlay for the current page. The event is passed to the pager either
        // way, and returning true keeps this view receiving the rest of the gesture.
        if (mTapDetector.isTap(event)) {
            updateEntryInfoContainer(mSelectedPosition);
        }

        mGalleryPager.dispatchTouchEvent(event);

        return true;
    }
}
