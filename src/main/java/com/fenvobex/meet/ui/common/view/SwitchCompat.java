/*
 * A custom switch: a button view inside a container slides from one side to the other, and the
 * checked state, side, background and label change only when the slide animation ends. A click
 * starts the left-to-right slide when unchecked and the right-to-left slide when checked.
 * onAnimationStart sets mIsAnimating, which blocks clicks and press-highlight changes until
 * onAnimationEnd flips the state, clears the flag and notifies the listener. setChecked changes
 * the look at once, with no animation and no callback. Only the two-argument constructor, and the
 * one delegating to it, load the animations and bind the views.
 */
package com.fenvobex.meet.ui.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvobex.meet.R;

/**
 * Class that emulates a switch view. You can apply different text and background resources when it has been flipped.
 */
public class SwitchCompat extends RelativeLayout implements View.OnClickListener, Animation.AnimationListener, View.OnTouchListener {

    /**
     * These four static ints are resource ids; setChecked picks one of each pair by the checked
     * state.
     */
    private static int CHECKED_STATE_BUTTON_BACKGROUND = R.drawable.bg_switch_button_on;

    private static int UNCHECKED_STATE_BUTTON_BACKGROUND = R.drawable.bg_switch_button_off;

    private static int CHECKED_STATE_BUTTON_TEXT = R.string.view_switch_button_on;

    private static int UNCHECKED_STATE_BUTTON_TEXT = R.string.view_switch_button_off;

    /**
     * Set as the container's gravity to place the button at the left edge when unchecked or the
     * right edge when checked.
     */
    private static int GRAVITY_CENTER_LEFT = Gravity.CENTER | Gravity.LEFT;

    private static int GRAVITY_CENTER_RIGHT = Gravity.CENTER | Gravity.RIGHT;

    private ViewGroup mButtonView;

    private RelativeLayout mButtonContainer;

    private Animation mAnimationLeftToRight;

    private Animation mAnimationRightToLeft;

    private Animation mAnimationAntiFlicker;

    private TextView mButtonTextView;

    private View mButtonDisabled;

    private View mButtonPressedHighlight;

    private boolean mIsChecked;

    private boolean mIsAnimating;

    /**
     * Makes the wrap_content override in onLayout run on the first layout pass only.
     */
    private boolean mIsInitiallyLaidOut;

    private OnSwitchFlippedListener mOnCheckedChangeListener;

    public SwitchCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources resources = context.getResources();
        mAnimationLeftToRight = AnimationUtils.loadAnimation(context, R.anim.an_left_to_right);
        mAnimationRightToLeft = AnimationUtils.loadAnimation(context, R.anim.an_right_to_left);
        // A translation that moves nothing, lasting 1 ms. onAnimationEnd starts it on the button
        // to replace the finished slide.
        mAnimationAntiFlicker = new TranslateAnimation(0, 0, 0, 0);

        // Only the two slides report to this view. The anti-flicker animation has no listener, so
        // its end does not flip the state a second time.
        mAnimationLeftToRight.setAnimationListener(this);
        mAnimationRightToLeft.setAnimationListener(this);
        mAnimationAntiFlicker.setDuration(1);

        // Get the view hierarchy via Inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.switch_view, this, true);

        // Get the views
        mButtonContainer = (RelativeLayout) getChildAt(0);
        mButtonView = (ViewGroup) mButtonContainer.getChildAt(0);
        mButtonPressedHighlight = mButtonView.getChildAt(0);
        mButtonTextView = (TextView) mButtonView.getChildAt(1);
        mButtonDisabled = mButtonView.getChildAt(2);

        // The same padding dimension on all four sides widens the area around the button that
        // receives touches.
        setPadding(resources.getDimensionPixelSize(R.dimen.trm_padding_square_switch_touchable_area), resources
                .getDimensionPixelSize(R.dimen.trm_padding_square_switch_touchable_area), resources
                .getDimensionPixelSize(R.dimen.trm_padding_square_switch_touchable_area), resources
                .getDimensionPixelSize(R.dimen.trm_padding_square_switch_touchable_area));

        setGravity(Gravity.CENTER);

        setOnTouchListener(this);
        // onTouch drives the pressed highlight, and onClick starts the flip.
        setOnClickListener(this);
    }

    public SwitchCompat(Context context) {
        this(context, null);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        // Clicks are ignored while mIsAnimating is set, so a click during a slide does not start
        // another one.
        if (!mIsAnimating) {
            // Reapplies the current state's look before the slide starts; the state itself flips
            // only in onAnimationEnd.
            setChecked(mIsChecked);
            // An unchecked button sits on the left, so it slides left to right. For example,
            // unchecked → an_left_to_right → when the slide ends, the switch is checked and the
            // button sits on the right.
            if (!mIsChecked) {
                mButtonView.startAnimation(mAnimationLeftToRight);

            } else {
                mButtonView.startAnimation(mAnimationRightToLeft);
            }
        }
    }

    /**
     * Set checked without flipping animation
     */
    public void setChecked(boolean checked) {
        mIsChecked = checked;
        mButtonContainer.setGravity(mIsChecked ? GRAVITY_CENTER_RIGHT : GRAVITY_CENTER_LEFT);
        mButtonView.setBackgroundResource(mIsChecked ? CHECKED_STATE_BUTTON_BACKGROUND : UNCHECKED_STATE_BUTTON_BACKGROUND);
        mButtonTextView.setText(mIsChecked ? CHECKED_STATE_BUTTON_TEXT : UNCHECKED_STATE_BUTTON_TEXT);
    }

    /**
     * @return the mIsChecked
     */
    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The overlay covers the button only while the switch is disabled.
        mButtonDisabled.setVisibility(enabled ? View.GONE : View.VISIBLE);
        super.setEnabled(enabled);
    }

    /*
     * (non-Javadoc)
     * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        mButtonView.startAnimation(mAnimationAntiFlicker);
        // The new state is applied before mIsAnimating is cleared and before the listener runs, so
        // the listener reads the flipped value and a click made from inside the callback is not
        // blocked.
        setChecked(!mIsChecked);
        mIsAnimating = false;
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onSwitchFlipped(this, mIsChecked);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
     */
    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /*
     * (non-Javadoc)
     * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
     */
    @Override
    public void onAnimationStart(Animation animation) {
        mIsAnimating = true;
    }

    /*
     * (non-Javadoc)
     * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // On the first layout only, sets wrap_content for both width and height, whatever the
        // parent asked for. The parent's layout params must be RelativeLayout.LayoutParams for
        // this cast to succeed.
        if (!mIsInitiallyLaidOut) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            params.height = LayoutParams.WRAP_CONTENT;
            params.width = LayoutParams.WRAP_CONTENT;
            setLayoutParams(params);
            mIsInitiallyLaidOut = true;
        }

        super.onLayout(changed, l, t, r, b);
    }

    public void setOnCheckedChangeListener(OnSwitchFlippedListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (!mIsAnimating) {
            int action = event.getAction();
            // ACTION_DOWN shows the pressed highlight, and ACTION_UP or ACTION_CANCEL hides it;
            // move events change nothing.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mButtonPressedHighlight.setVisibility(View.VISIBLE);

            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mButtonPressedHighlight.setVisibility(View.INVISIBLE);
            }
        }

        // Calling onTouchEvent here and returning its result keeps click handling running exactly
        // once. When it returns true, as it does for a clickable view, the framework skips its own
        // onTouchEvent call.
        return super.onTouchEvent(event);
    }

    public interface OnSwitchFlippedListener {

        /**
         * Notification that a switch view has finished animation and turned into checked or unchecked state.
         * 
         * @param switchView The flipped switch view.
         * @param isChecked The new checked state of the switch.
         */
        public void onSwitchFlipped(SwitchCompat switchView, boolean isChecked);
    }
}
