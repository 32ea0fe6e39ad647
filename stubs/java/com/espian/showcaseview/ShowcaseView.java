/*
 * Stand-in for ShowcaseView, a UI library that can't be had here: a working overlay. It is added
 * over the whole activity window (the decor view, so action bar items can be showcased too), dims
 * it, rings the target's point (the ring's size follows setScaleMultiplier), and shows the title
 * and message beside the ring with an OK button. It takes every touch while shown, and OK or
 * hide() removes it.
 */
package com.espian.showcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.espian.showcaseview.targets.Target;

public class ShowcaseView extends FrameLayout {
    private static final int OVERLAY_COLOR = 0xB0000000;
    private static final float SHOWCASE_RADIUS_DP = 94f;
    private static final float RING_WIDTH_DP = 4f;
    private static final float TEXT_PADDING_DP = 16f;

    private final Target mTarget;
    private final LinearLayout mTextBlock;
    private final Paint mRingPaint;
    private float mScaleMultiplier = 1f;
    private Point mShowcasePoint;

    /**
     * Options of the real library; the stand-in has none, and null means the defaults.
     */
    public static class ConfigOptions {
    }

    private ShowcaseView(Activity activity, Target target, int titleResId, int messageResId) {
        super(activity);
        mTarget = target;
        setWillNotDraw(false);
        // A clickable overlay takes the touches meant for the views beneath it.
        setClickable(true);

        mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRingPaint.setColor(Color.WHITE);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(dp(RING_WIDTH_DP));

        TextView title = new TextView(activity);
        title.setText(titleResId);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setTypeface(Typeface.DEFAULT_BOLD);

        TextView message = new TextView(activity);
        message.setText(messageResId);
        message.setTextColor(Color.WHITE);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        Button ok = new Button(activity);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        mTextBlock = new LinearLayout(activity);
        mTextBlock.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(dp(TEXT_PADDING_DP));
        mTextBlock.setPadding(padding, padding, padding, padding);
        mTextBlock.addView(title);
        mTextBlock.addView(message);
        mTextBlock.addView(ok, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(mTextBlock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds a showcase of the target over the activity and answers it. The options may be null.
     */
    public static ShowcaseView insertShowcaseView(Target target, Activity activity, int title, int detailText,
                                                  ConfigOptions options) {
        ShowcaseView showcaseView = new ShowcaseView(activity, target, title, detailText);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(showcaseView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return showcaseView;
    }

    public void setScaleMultiplier(float scaleMultiplier) {
        mScaleMultiplier = scaleMultiplier;
        requestLayout();
        invalidate();
    }

    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The target's point is in window coordinates; the overlay's own origin is taken off.
        Point windowPoint = mTarget.getPoint();
        int[] origin = new int[2];
        getLocationInWindow(origin);
        mShowcasePoint = new Point(windowPoint.x - origin[0], windowPoint.y - origin[1]);

        // The text goes below a target in the upper half, above one in the lower half.
        float radius = radius();
        int height = getHeight();
        int textHeight = mTextBlock.getHeight();
        float textTop;
        if (mShowcasePoint.y < height / 2) {
            textTop = Math.min(mShowcasePoint.y + radius, height - textHeight);
        } else {
            textTop = Math.max(0, mShowcasePoint.y - radius - textHeight);
        }
        mTextBlock.setTranslationY(textTop);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(OVERLAY_COLOR);
        if (mShowcasePoint != null) {
            canvas.drawCircle(mShowcasePoint.x, mShowcasePoint.y, radius(), mRingPaint);
        }
    }

    private float radius() {
        return dp(SHOWCASE_RADIUS_DP) * mScaleMultiplier;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
