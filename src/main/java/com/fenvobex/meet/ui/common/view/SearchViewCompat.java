/*
 * A search box built from an inflated layout with a query field, a hint container and a clear
 * button; it turns text edits into listener events. Each text change trims the query and reports
 * it once it reaches three characters, and it reports a clear when the query empties while the
 * view is active. The hint shows, and the clear button hides, whenever the query is empty.
 * setActive(true) reports a start and, after a short delay, sends a synthetic tap to the field.
 * setActive(false) reports a stop with the last query, empties the field and drops the listener.
 * Only the two-argument constructor, and the one that delegates to it, inflate and bind the views.
 */
package com.fenvobex.meet.ui.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.fenvobex.meet.R;

/**
 * Search filter view.
 */
public class SearchViewCompat extends RelativeLayout implements View.OnClickListener, TextWatcher {

    /**
     * The trimmed query needs at least this many characters before onQueryChanged fires: "ab" is
     * never reported, while "abc" is.
     */
    private static final int SEARCH_MINIMUM_CHARACTERS = 3;
    /**
     * Delay in milliseconds before the synthetic tap runs, passed to postDelayed.
     */
    private static final int SHOW_IME_DELAY = 300;

    private SearchListener mSearchListener;
    private ViewGroup mHintContainer;
    private EditText mQueryField;
    private View mClearButton;

    /**
     * The trimmed field text as of the last text change. It is null until the first change, so
     * onSearchStopped receives null if the search stops before any typing.
     */
    private String mCurrentQuery;
    /**
     * Decides whether an emptied query is reported as cleared in onTextChanged.
     */
    private boolean mIsActive;
    private Handler mShowIMEHandler;
    private Runnable mShowIMERunnable;
    private MotionEvent mMotionEventDown;
    private MotionEvent mMotionEventUp;

    public SearchViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SearchViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Children are found by index: 0 is the query field, 1 the hint container and 2 the clear
        // button.
        inflater.inflate(R.layout.search_view, this, true);

        // Bind views
        mQueryField = (EditText) getChildAt(0);
        mHintContainer = (ViewGroup) getChildAt(1);
        mClearButton = getChildAt(2);

        mClearButton.setOnClickListener(this);
        mQueryField.addTextChangedListener(this);
        mQueryField.setFocusableInTouchMode(true);

        // Starts with the empty-query look: hint shown and clear button hidden.
        handleHintVisibility(true);
        setupIMEHandler();
    }

    public SearchViewCompat(Context context) {
        this(context, null);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View clickedView) {

        switch (clickedView.getId()) {

        case R.id.SearchFilterView_ClearButton:
            // Clearing the text runs onTextChanged, which already reports a clear if the view is
            // active. The call below reports one regardless of mIsActive.
            mQueryField.getText().clear();
            notifyListener(SearchState.QUERY_CLEARED);
            handleHintVisibility(true);
            break;
        }

    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the field rather than s, and trims it, so "  ab " counts as 2 characters.
        mCurrentQuery = mQueryField.getText().toString().trim();

        // Queries of 1 or 2 characters report nothing, so deleting from "abc" to "ab" leaves the
        // listener with the last reported "abc".
        if (mCurrentQuery.length() >= SEARCH_MINIMUM_CHARACTERS) {
            notifyListener(SearchState.QUERY_CHANGED);
            
        } else if (mCurrentQuery.isEmpty() && mIsActive) {
            notifyListener(SearchState.QUERY_CLEARED);
        }

        handleHintVisibility(mCurrentQuery.isEmpty());
    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    private void handleHintVisibility(boolean isHintVisible) {
        mHintContainer.setVisibility(isHintVisible ? View.VISIBLE : View.GONE);
        mClearButton.setVisibility(isHintVisible ? View.GONE : View.VISIBLE);
    }

    public void setSearchListener(SearchListener listener) {
        mSearchListener = listener;
    }

    /**
     * Events are dropped while no listener is set, for example after setActive(false) has released
     * it.
     */
    private void notifyListener(SearchState searchState) {

        if (mSearchListener != null) {
            switch (searchState) {

            case STARTED:
                mSearchListener.onSearchStarted();
                break;

            case QUERY_CHANGED:
                mSearchListener.onQueryChanged(mCurrentQuery);
                break;

            case QUERY_CLEARED:
                mSearchListener.onQueryCleared();
                break;

            case STOPPED:
                mSearchListener.onSearchStopped(mCurrentQuery);
                break;
            }
        }
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void setActive(boolean isActive) {

        // Stored first so that the setText("") below sees the view as inactive, and onTextChanged
        // reports no clear.
        mIsActive = isActive;

        if (!mIsActive) {
            // The stop is reported before the field is emptied, so onSearchStopped gets the query
            // as it was. The listener is then released, so setSearchListener must be called again
            // before a later activation can be reported.
            notifyListener(SearchState.STOPPED);
            mQueryField.setText("");
            mQueryField.clearFocus();
            mSearchListener = null;

        } else {
            notifyListener(SearchState.STARTED);
            showIME();
        }
    }

    private void setupIMEHandler() {

        // Synthetic down and up at (0,0) in the field's own coordinates. Dispatching them makes
        // the field handle a tap as if the user touched it. The same two events are reused on
        // every showIME until the view is detached.
        mMotionEventDown = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
        mMotionEventUp = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);

        // A Handler built with no looper argument runs its posts on the thread that created this
        // view.
        mShowIMEHandler = new Handler();
        mShowIMERunnable = new Runnable() {
            @Override
            public void run() {
                mQueryField.dispatchTouchEvent(mMotionEventDown);
                mQueryField.dispatchTouchEvent(mMotionEventUp);
            }
        };
    }

    private void showIME() {
        // Each call queues another run of the same runnable, so two activations within the delay
        // send two taps.
        mShowIMEHandler.postDelayed(mShowIMERunnable, SHOW_IME_DELAY);
    }

    public String getCurrentQuery() {
        return mCurrentQuery;
    }

    public static interface SearchListener {
        public void onSearchStarted();

        public void onSearchStopped(String currentQuery);

        public void onQueryChanged(String query);

        public void onQueryCleared();
    }

    private static enum SearchState {
        /**
         * QUERY_CHANGED and STOPPED pass mCurrentQuery to the listener, while STARTED and
         * QUERY_CLEARED pass nothing.
         */
        STARTED, QUERY_CHANGED, QUERY_CLEARED, STOPPED
    }

    @Override
    protected void onDetachedFromWindow() {
        // After recycling, the two synthetic events must not be dispatched again: a pending tap is
        // dropped, and a later attach and activation gets new ones.
        mShowIMEHandler.removeCallbacks(mShowIMERunnable);
        mMotionEventDown.recycle();
        mMotionEventUp.recycle();
        setupIMEHandler();
        super.onDetachedFromWindow();
    }
}
