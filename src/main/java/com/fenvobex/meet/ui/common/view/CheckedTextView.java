/*
 * Makes the platform checked text view toggle itself on click and report each setChecked call to
 * one optional listener. That includes the calls made by toggle. Every constructor runs the same
 * setup, so the view is clickable, listens to its own clicks and centres its text vertically,
 * however it is created.
 */
package com.fenvobex.meet.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class CheckedTextView extends android.widget.CheckedTextView implements View.OnClickListener {
    
    private OnCheckedChangeListener mListener;

    public CheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupChildViews();
    }

    public CheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupChildViews();
    }

    public CheckedTextView(Context context) {
        super(context);
        setupChildViews();
    }
    
    private void setupChildViews() {
        setClickable(true);
        setOnClickListener(this);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    public void setChecked(boolean checked) {
        // The listener is called after the state is stored, even when the value did not change, so
        // setChecked(true) on an already checked view still calls back with true.
        super.setChecked(checked);
        if (mListener != null) {
            mListener.onCheckedChanged(this, checked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }
 
    public static interface OnCheckedChangeListener {
        public void onCheckedChanged(CheckedTextView checkedTextView, boolean isChecked);
    }

    @Override
    public void onClick(View v) {
        // toggle goes through the overridden setChecked, which is how a click reaches the
        // listener.
        toggle();
    }
}
