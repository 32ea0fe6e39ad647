/*
 * Shows a splash screen with a rotating radar image, then after a fixed delay either opens
 * MainActivity directly or, on the first app run, fades the splash out and runs a swipeable
 * introduction built from numbered resources. Initial meet loading is started in onCreate, so it
 * runs while the splash is up. A delayed runnable marks the splash as shown and picks the path.
 * When the slide show finishes, a mock main screen fades in, and the end of that animation starts
 * MainActivity. The login button jumps to MainActivity with the user profile fragment requested,
 * and back skips there once the introduction exists; onDestroy cancels animations and the pending
 * runnable.
 */
package com.fenvobex.meet.ui.phone.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.analytics.AnalyticsManager;
import com.fenvobex.meet.analytics.AppView;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.ui.common.adapter.SlidePagerAdapter;
import com.fenvobex.meet.ui.common.animation.DepthPageTransformer;
import com.fenvobex.meet.ui.common.fragment.FragmentId;
import com.fenvobex.meet.util.ActiveUser;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.MeetDataManager;
import com.fenvobex.meet.util.ResourceUtils;
import com.fenvobex.meet.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity which displays the intro view. After that, it presents the main view.
 * Additionally, it starts loading the initial meet data.
 */
public class IntroActivity extends FragmentActivity implements SlidePagerAdapter.OnSlideShowFinishedListener,
        Animation.AnimationListener, View.OnClickListener {

    /**
     * Time the splash stays up: 3600 ms after onCreate posts it, mShowIntro runs.
     */
    private static final int SPLASH_TIMEOUT_MILLIS = 3600;

    private Handler mHandler;

    private Animation mFadeInFast;
    private Animation mFadeOutMediumFast;
    private Animation mRotateSplashRadarSignal;
    private Runnable mShowIntro;

    /**
     * Read once in onCreate from the first-run preference; it selects introduction versus direct
     * start and whether onResume hides the system bars.
     */
    private boolean mShowIntroduction;
    /**
     * Set only by mShowIntro; onAnimationEnd requires it before the fade-in may start
     * MainActivity.
     */
    private boolean mSplashShown;

    private View mSplashContainer;
    private ImageView mSplashRadarSignal;

    private SlidePagerAdapter mIntroductionPagerAdapter;
    private ViewPager mIntroductionViewPager;
    /**
     * Layout that imitates the main screen, faded in over the introduction when the slide show
     * ends.
     */
    private View mMockMainScreen;
    private View mLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(R.color.highlight_main_blue);

        // Started before any layout work, so meet data loads during the splash delay.
        MeetDataManager.startInitialMeetLoading(getApplicationContext());

        Preferences preferences = Preferences.getInstance(getApplicationContext());
        mShowIntroduction = preferences.isFirstAppRun();

        setContentView(R.layout.intro_activity);

        AnalyticsManager.getInstance(getApplicationContext()).trackView(AppView.SPLASH);

        mHandler = new Handler();

        initializeRunnables();

        mFadeInFast = AnimationUtils.loadAnimation(this, R.anim.an_fade_in_fast);
        mFadeOutMediumFast = AnimationUtils.loadAnimation(this, R.anim.an_fade_out_medium_fast);
        mRotateSplashRadarSignal = AnimationUtils.loadAnimation(this, R.anim.an_splash_radar_rotate_signal);
        // Only the fade-out gets the listener here; mFadeInFast gets it in onSlideShowFinished,
        // and onAnimationEnd tells the two apart.
        mFadeOutMediumFast.setAnimationListener(this);

        mSplashContainer = findViewById(R.id.IntroActivity_Splash);
        mSplashRadarSignal = (ImageView) findViewById(R.id.IntroActivity_SplashRadar_Signal);
        mMockMainScreen = findViewById(R.id.FakeMainScreenContainer);

        mLoginButton = findViewById(R.id.IntroActivity_Button_LogIn);
        mLoginButton.setOnClickListener(this);
        mSplashRadarSignal.startAnimation(mRotateSplashRadarSignal);
        // Posted on the Handler created above on the main thread; onDestroy removes it so a
        // destroyed activity does not run it.
        mHandler.postDelayed(mShowIntro, SPLASH_TIMEOUT_MILLIS);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsManager.getInstance(getApplicationContext()).onResume();

        // Only first-run users see the introduction, so only they get the full-screen mode,
        // reapplied on every resume.
        if (mShowIntroduction) {
            hideUi();
        }
    }

    @Override
    protected void onStop() {
        AnalyticsManager.getInstance(getApplicationContext()).onStop();
        super.onStop();
    }

    private void hideUi() {
        View decorView = getWindow().getDecorView();
        // Flags are OR'ed per API level: on KitKat all three are set, on Jelly Bean only
        // hide-navigation and fullscreen; below Honeycomb setSystemUiVisibility is not called at
        // all.
        int uiOptions = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    private void initializeRunnables() {
        // Runs once on the main thread after the splash delay; mSplashShown is set before
        // branching so the later fade-in check can pass.
        mShowIntro = new Runnable() {
            @Override
            public void run() {
                mSplashShown = true;
                if (!mShowIntroduction) {
                    startMainActivity(null);
                } else {
                    showIntroduction();
                }
            }
        };
    }

    /**
     * extras are non-null only from the login button; finish drops this activity from the back
     * stack, and overridePendingTransition replaces the default switch with fades.
     */
    private void startMainActivity(Bundle extras) {
        Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
        if (extras != null) {
            mainActivityIntent.putExtras(extras);
        }
        startActivity(mainActivityIntent);
        finish();
        overridePendingTransition(R.anim.an_fade_in_fast, R.anim.an_fade_out_fast);
    }

    private void showIntroduction() {
        // The end of this fade-out, in onAnimationEnd, hides the splash and releases the radar
        // views and animation.
        mSplashContainer.startAnimation(mFadeOutMediumFast);

        AnalyticsManager.getInstance(getApplicationContext()).trackView(AppView.INTRODUCTION);

        // First create the introduction slides and pass them to the adapter
        List<ViewGroup> slideViews = createSlideViews();
        // Prepare intro views for the introduction.
        mIntroductionViewPager = (ViewPager) findViewById(R.id.IntroActivity_Introduction);
        // Keeps one page on each side of the current slide alive.
        mIntroductionViewPager.setOffscreenPageLimit(1);
        mIntroductionViewPager.setPageTransformer(true, new DepthPageTransformer());
        mIntroductionViewPager.setVisibility(View.VISIBLE);

        // The adapter gets the slides plus the main container; the next calls enable its exit
        // transition and register this activity for onSlideShowFinished.
        mIntroductionPagerAdapter = new SlidePagerAdapter(getLayoutInflater(),
                SlidePagerAdapter.SlideType.APP_INTRODUCTION,
                (ViewGroup) findViewById(R.id.IntroActivity_MainContainer), slideViews,
                SlidePagerAdapter.PageIndicatorColorScheme.LIGHT);
        mIntroductionPagerAdapter.enableExitTransition();
        mIntroductionPagerAdapter.setOnSlideShowFinishedListener(this);
        // The adapter also acts as page-change listener, so it sees every page switch.
        mIntroductionViewPager.setOnPageChangeListener(mIntroductionPagerAdapter);
        mIntroductionViewPager.setAdapter(mIntroductionPagerAdapter);
        mIntroductionViewPager.setCurrentItem(0);

        // ActiveUser reports logged in when a stored traveller with a nonzero login method was
        // found, so the button is offered only when no one is logged in.
        if (!ActiveUser.getInstance(getApplicationContext()).isLoggedIn()) {
            mLoginButton.setVisibility(View.VISIBLE);
        } else {
            mLoginButton.setVisibility(View.INVISIBLE);
        }
        mIntroductionPagerAdapter.hideUI(false);
    }

    /**
     * Create view hierarchy for every introduction slide.
     *
     * @return the slide views, one per introduction slide
     */
    private List<ViewGroup> createSlideViews() {
        // Resource names are built from the slide number starting at 1: for index 0 the title
        // looked up is slide_title_ plus the slide type's toString plus _1, and images use
        // Constants.ICON_PREFIX the same way.
        List<ViewGroup> slideViews = new ArrayList<ViewGroup>();

        // for every slide create a view
        for (int i = 0; i < SlidePagerAdapter.SlideType.APP_INTRODUCTION.numberOfSlides(); i++) {
            int imageResourceId = ResourceUtils.getResourceIdByName(this,
                    Constants.ICON_PREFIX + SlidePagerAdapter.SlideType.APP_INTRODUCTION.toString() + "_" + String.valueOf(i + 1),
                    Constants.ResourceType.DRAWABLE);

            // search for title string matching the image resource.
            int slideTitleId = ResourceUtils.getResourceIdByName(this,
                    "slide_title_" + SlidePagerAdapter.SlideType.APP_INTRODUCTION.toString() + "_" + String.valueOf(i + 1),
                    Constants.ResourceType.STRING);

            // search for text string matching the image resource.
            int slideTextId = ResourceUtils.getResourceIdByName(this,
                    "slide_text_" + SlidePagerAdapter.SlideType.APP_INTRODUCTION.toString() + "_" + String.valueOf(i + 1),
                    Constants.ResourceType.STRING);

            // An empty title string switches the slide to its title image instead of title text.
            String title = getString(slideTitleId);

            // Inflated with no parent; the list hands each layout to the adapter.
            ViewGroup slideLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.slide_introduction, null);
            ImageView slideImage = (ImageView) slideLayout.findViewById(R.id.IntroductionSlide_CenterImage);
            slideImage.setImageResource(imageResourceId);

            TextView slideTitle = (TextView) slideLayout.findViewById(R.id.IntroductionSlide_Title);
            View slideTitleImage = slideLayout.findViewById(R.id.IntroductionSlide_TitleImage);

            // show the title image instead of the title text when no title is given
            if (StringUtils.isEmptyOrNull(title)) {
                slideTitle.setVisibility(View.GONE);
                slideTitleImage.setVisibility(View.VISIBLE);
            } else {
                slideTitle.setVisibility(View.VISIBLE);
                slideTitleImage.setVisibility(View.GONE);
                slideTitle.setText(title);
            }
            TextView slideText = (TextView) slideLayout.findViewById(R.id.IntroductionSlide_Text);
            slideText.setText(slideTextId);
            slideViews.add(slideLayout);
        }
        return slideViews;
    }

    @Override
    public void onBackPressed() {
        // During the splash the adapter is still null, so back does nothing; super is never
        // called, so back never closes this activity directly.
        if (mIntroductionPagerAdapter != null) {
            // skip introduction and go directly to main activity
            startMainActivity(null);
        }
    }

    @Override
    public void onSlideShowFinished() {
        // start transition to main screen.
        // create a fake layout of the main screen and fade it in to get a "real" intro effect.
        mFadeInFast.setAnimationListener(this);
        // Made visible before the fade starts; the fade's end in onAnimationEnd starts
        // MainActivity.
        mMockMainScreen.setVisibility(View.VISIBLE);
        mMockMainScreen.startAnimation(mFadeInFast);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Compares against the two listened animations to choose the branch.
        if (animation.equals(mFadeInFast)) {
            // The fade-in only runs after the introduction, which mShowIntro starts after setting
            // this flag.
            if (mSplashShown) {
                // hide all introduction screen views and start main activity
                mLoginButton.setVisibility(View.GONE);
                mIntroductionPagerAdapter.hideUI(true);
                startMainActivity(null);
            }
        } else if (animation.equals(mFadeOutMediumFast)) {
            // no use of splash view so destroy it
            mRotateSplashRadarSignal.cancel();
            // After this the splash fields are null, so later code must not touch them.
            mSplashContainer.setVisibility(View.GONE);
            mSplashContainer = null;
            mSplashRadarSignal = null;
            mRotateSplashRadarSignal = null;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    protected void onDestroy() {
        // Animations are stopped and their listeners detached before the fields are cleared.
        mFadeInFast.cancel();
        mFadeOutMediumFast.cancel();
        mFadeInFast.setAnimationListener(null);
        mFadeOutMediumFast.setAnimationListener(null);
        mFadeInFast = null;
        mFadeOutMediumFast = null;
        // The adapter exists only if the introduction was shown.
        if (mIntroductionPagerAdapter != null) {
            mIntroductionPagerAdapter.cleanUp();
            mIntroductionPagerAdapter = null;
        }
        mLoginButton = null;
        mIntroductionViewPager = null;
        mMockMainScreen = null;
        // Drops the pending splash runnable when the activity is destroyed inside the 3600 ms
        // delay.
        mHandler.removeCallbacks(mShowIntro);
        mHandler = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.IntroActivity_Button_LogIn:
                Bundle extras = new Bundle();
                // Passes FragmentId.USER_PROFILE keyed by FragmentId's simple class name.
                extras.putSerializable(FragmentId.class.getSimpleName(), FragmentId.USER_PROFILE);
                startMainActivity(extras);
                break;
            default:
                break;
        }
    }
}
