/*
 * Base for list screens: it holds the adapter and ListView, makes the fragment the item-click,
 * scroll and search listener, and provides empty-view setup, posted scrolling, image-load
 * throttling by scroll speed and a lazy-loading footer. A subclass must inflate
 * mFragmentContentView before calling super.onCreateView, which looks the ListView up in it. The
 * subclass must also create mAdapter, since onScroll and onScrollStateChanged use it without a
 * null check. With lazy loading on, scrolling until the footer is the last visible child calls
 * lazyLoadNextBatch, which subclasses override.
 */
package com.fenvobex.meet.ui.common.fragment;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.ui.common.adapter.AbstractListAdapter;
import com.fenvobex.meet.ui.common.view.FilterView;
import com.fenvobex.meet.ui.common.view.SearchViewCompat;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.TrLog;

public abstract class AbstractListFragment<T> extends AbstractFragment
        implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, SearchViewCompat.SearchListener {

    /**
     * Lives longer than the view: it is cleaned up in onDestroy, not in onDestroyView.
     */
    protected AbstractListAdapter<T> mAdapter;
    protected ListView mListView;

    protected int mOverScrollProgressLimit;
    protected boolean mIsOverscrollReset, mIsSwipeDownShown;

    /**
     * Inflated at most once per view lifetime and reused when lazy loading is toggled off and on
     * again.
     */
    private View mLazyLoadFooter;
    private boolean mLazyLoadingEnabled;
    private LazyLoadDataSetObserver mLazyLoadDataSetObserver;
    /**
     * Items per second, measured from the time between changes of the first visible row.
     */
    private double mScrollSpeed;
    private long mPreviousEventTime;
    private Runnable mScrollToBottomRunnable;
    private Runnable mScrollToTopRunnable;
    private int mPreviousFirstVisibleItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOverScrollProgressLimit = getResources().getInteger(R.integer.trm_progress_overscroll);

        // The runnables are built once so that post and postDelayed share the same instances. Each
        // one checks the list and adapter again, because it runs later, possibly after
        // onDestroyView has set mListView to null.
        this.mScrollToBottomRunnable = new Runnable() {
            public void run() {
                if (mListView != null && mAdapter != null && !mAdapter.isEmpty()) {
                    mListView.setSelection(mAdapter.getCount() - 1);
                }
            }
        };

        this.mScrollToTopRunnable = new Runnable() {
            public void run() {
                if (mListView != null && mAdapter != null && !mAdapter.isEmpty()) {
                    mListView.setSelection(0);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes the subclass has already inflated mFragmentContentView, as
        // AbstractMeetsListFragment does before calling up.
        mListView = (ListView) mFragmentContentView.findViewById(R.id.AbstractListFragment_ListView);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);

        setupLoadingIndicator();
        setupFragmentViews();

        return mFragmentContentView;
    }

    /**
     * Arguments are resource ids. Emphasis and message are hidden when they are zero or negative,
     * while the action is hidden only when it is exactly 0; for example (R.string.x, 0, 0) shows
     * only the message.
     */
    protected void setupEmptyListView(int message, int emphasis, int actionIcon) {

        // The empty view is detached while it is being set up and attached again at the end.
        mListView.setEmptyView(null);

        ViewGroup emptyView = (ViewGroup) mFragmentContentView.findViewById(R.id.EmptyList);

        TextView tvEmphasis, tvMessage;
        View action;
        ImageView ivAction;
        tvEmphasis = (TextView) emptyView.findViewById(R.id.EmptyList_Emphasis);
        tvMessage = (TextView) emptyView.findViewById(R.id.EmptyList_Message);
        action = emptyView.findViewById(R.id.EmptyList_Action);
        ivAction = (ImageView) emptyView.findViewById(R.id.EmptyList_ActionIcon);

        if (emphasis <= 0) {
            tvEmphasis.setVisibility(View.GONE);
        } else {
            tvEmphasis.setText(emphasis);
            tvEmphasis.setVisibility(View.VISIBLE);
        }

        if (message <= 0) {
            tvMessage.setVisibility(View.GONE);
        } else {
            tvMessage.setText(message);
            tvMessage.setVisibility(View.VISIBLE);
        }

        if (actionIcon == 0) {
            action.setVisibility(View.GONE);
        } else {
            ivAction.setImageResource(actionIcon);
            action.setVisibility(View.VISIBLE);
            // Taps on the action reach this fragment's onClick.
            emptyView.findViewById(R.id.EmptyList_Action).setOnClickListener(this);
        }

        mListView.setEmptyView(emptyView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onSearchStarted() {
    }

    @Override
    public void onQueryChanged(String query) {
    }

    @Override
    public void onQueryCleared() {
    }

    @Override
    public void onSearchStopped(String query) {
    }

    public void performFiltering(String query, FilterView.FilterOption selectedOption) {

    }

    protected void setOverScrollProgress(int progress) {
        getMainActivity().setOverScrollProgress(progress);
    }

    protected void showSwipeDownHint(boolean showHint) {
        getMainActivity().showSwipeDownHint(showHint);
    }

    @Override
    public void onDestroyView() {

        if (mListView != null) {

            // Resetting the flag and footer means the next enableLazyLoading(true) is not ignored
            // and inflates a fresh footer for the new view.
            mLazyLoadingEnabled = false;
            mLazyLoadFooter = null;

            // The scroll listener and adapter are detached so the list keeps no reference to this
            // fragment or its adapter.
            mListView.setOnScrollListener(null);
            mListView.setAdapter(null);
            mListView = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) {
            mAdapter.cleanUp();
            mAdapter = null;
        }
        super.onDestroy();
    }

    protected void scrollToTop(boolean canDelay) {
        if (mListView != null) {
            // The delayed path waits Constants.DELAY_PROGRAMMATICAL_SCROLL before selecting; the
            // other path waits only for the next pass of the view's message queue.
            if (canDelay) {
                mListView.postDelayed(mScrollToTopRunnable, Constants.DELAY_PROGRAMMATICAL_SCROLL);
            } else {
                if (mListView != null) {
                    mListView.post(mScrollToTopRunnable);
                }
            }
        }
    }

    protected void scrollToBottom(boolean canDelay) {
        if (mListView != null) {
            if (canDelay) {
                mListView.postDelayed(mScrollToBottomRunnable, Constants.DELAY_PROGRAMMATICAL_SCROLL);
            } else {
                mListView.post(mScrollToBottomRunnable);
            }
        }
    }

    @Override
    public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Any scroll turns off transcript mode, so changes to the data no longer move the list to
        // its bottom.
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);

        // Speed is recomputed only when the first visible row changes. For example, 250 ms between
        // changes gives 1 / 250 * 1000 = 4 items per second. Because mPreviousEventTime starts at
        // 0, the first measurement is close to zero.
        if (mPreviousFirstVisibleItem != firstVisibleItem) {

            long currTime = System.currentTimeMillis();
            long timeToScrollOneElement = currTime - mPreviousEventTime;
            mScrollSpeed = ((double) 1 / timeToScrollOneElement) * 1000;

            mPreviousFirstVisibleItem = firstVisibleItem;
            mPreviousEventTime = currTime;
        }

        // Stop loading images while scrolling faster than two items per second
        if (mScrollSpeed > Constants.IMAGE_LOADING_SCROLL_SPEED_LIMIT) {
            // Images are turned back on only in onScrollStateChanged when scrolling goes idle.
            mAdapter.setLoadImages(false);
        }

        if (mLazyLoadFooter != null && !mAdapter.isEmpty()) {
            // Compares against the index of the last row, counting headers and footers. With 10
            // items, 1 header and 1 footer, the last row is position 11.
            final boolean showsLastElement = mListView.getLastVisiblePosition() == mAdapter.getCount() + mListView.getHeaderViewsCount() + mListView.getFooterViewsCount() - 1;

            if (showsLastElement) {
                // The last attached child is the bottom row on screen; only when its id matches
                // the footer's is the next batch requested.
                final View lastElement = mListView.getChildAt(visibleItemCount - 1);
                final boolean footerIsVisible = lastElement.getId() == mLazyLoadFooter.getId();

                if (footerIsVisible) {
                    lazyLoadNextBatch();
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mAdapter.setLoadImages(false);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // invalidateViews rebinds the visible rows so the images skipped during the fling
                // are loaded. It runs only if loading had been turned off.
                if (!mAdapter.shouldLoadImages()) {
                    mAdapter.setLoadImages(true);
                    mListView.invalidateViews();
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                // do nothing
        }
    }

    /**
     * Calling this with the current state does nothing. The footer is added or removed with the
     * adapter detached, and the adapter is then set again so the ListView wraps it with the
     * footer. The list is put back at the row and offset it showed, as setting the adapter
     * scrolls it to the top.
     */
    public void enableLazyLoading(boolean enable) {
        if (enable != mLazyLoadingEnabled) {
            // Position and pixel offset are read before the adapter is reset, so
            // setSelectionFromTop can restore them.
            final int position = mListView.getFirstVisiblePosition();
            final int top = mListView.getChildCount() > 0 ? mListView.getChildAt(0).getTop() : 0;

            mLazyLoadingEnabled = enable;

            if (mLazyLoadingEnabled) {
                mLazyLoadFooter = (mLazyLoadFooter == null) ? getInflater().inflate(R.layout.list_footer_lazy_loading, null, false) : mLazyLoadFooter;
                // With an empty adapter the footer is deferred: the observer adds it once the
                // first data arrives. Otherwise it is added at once.
                if (mAdapter != null && mAdapter.getCount() == 0) {
                    // The observer is reused. Registering an instance that is already registered
                    // throws IllegalStateException, which is only logged here.
                    mLazyLoadDataSetObserver = (mLazyLoadDataSetObserver == null) ? new LazyLoadDataSetObserver() : mLazyLoadDataSetObserver;
                    try {
                        mAdapter.registerDataSetObserver(mLazyLoadDataSetObserver);
                    } catch (IllegalStateException e) {
                        TrLog.w(getClass(), "Could not register DataSetObserver!", e);
                    }
                } else {
                    mListView.setAdapter(null);
                    mListView.addFooterView(mLazyLoadFooter, null, false);
                }
            } else {
                // An observer still waiting for the first data goes too, so that data adds no
                // footer.
                if (mLazyLoadDataSetObserver != null) {
                    try {
                        mAdapter.unregisterDataSetObserver(mLazyLoadDataSetObserver);
                    } catch (IllegalStateException e) {
                        // not registered: it has fired already
                    }
                }
                mListView.setAdapter(null);
                mListView.removeFooterView(mLazyLoadFooter);
            }
            mListView.setAdapter(mAdapter);
            mListView.setSelectionFromTop(position, top);
            // Forces the rows to rebind after the adapter has been set again.
            mAdapter.notifyDataSetChanged();
        }
    }

    protected void lazyLoadNextBatch() {

    }

    public abstract void loadData();

    /**
     * Waits for the adapter's first non-empty change, then unregisters itself and adds the footer
     * once, using the same detach-and-reattach steps as enableLazyLoading.
     */
    private class LazyLoadDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            if (mListView != null && mAdapter != null && !mAdapter.isEmpty() && mLazyLoadFooter != null) {
                try {
                    mAdapter.unregisterDataSetObserver(this);
                } catch (IllegalStateException e) {
                    //unregister can't be invoked more than once
                }
                mListView.setAdapter(null);
                mListView.addFooterView(mLazyLoadFooter, null, false);
                mListView.setAdapter(mAdapter);
            }
        }
    }

    public interface ListItem {
        boolean isHeader();
    }
}
