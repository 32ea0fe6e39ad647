/*
 * Inflates a layout holding a spinner of options and a count label, and reports the chosen option
 * to one listener as upper-case text. setFilterOptions must run before any selection or reset,
 * because it installs the adapter and the item-selected hook. It also clears mIsInitialized, so
 * the first selection callback after new options are set is swallowed. setItemCountResources must
 * come before setFilteredItemCount, which picks a singular or plural format string by the count.
 */
package com.fenvobex.meet.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvobex.meet.R;

import java.util.Locale;

public class FilterView extends RelativeLayout implements AdapterView.OnItemSelectedListener {

    private Spinner mFilterSpinner;
    private ArrayAdapter<CharSequence> mFilterOptionAdapter;
    private TextView mFilteredCount;
    private FilterListener mListener;
    private boolean mIsInitialized;
    private int mSingleCountResId;
    private int mMultiCountResId;

    public FilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupChildViews(context);
    }

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupChildViews(context);
    }

    public FilterView(Context context) {
        super(context);
        setupChildViews(context);
    }

    private void setupChildViews(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Children are found by index, so the order in filter_view decides which child is the
        // spinner (index 1) and which is the count label (index 2).
        inflater.inflate(R.layout.filter_view, this, true);

        // Bind views
        mFilteredCount = (TextView) getChildAt(2);
        mFilterSpinner = (Spinner) getChildAt(1);

    }

    public void setFilterOptions(int filterOptionsArrayResId) {

        // Cleared so that notifyListener treats the next selection callback, fired for the
        // spinner's initial item, as setup and not as a user choice.
        mIsInitialized = false;

        mFilterOptionAdapter = ArrayAdapter.createFromResource(getContext(), filterOptionsArrayResId, R.layout.spinner_dropdown_item);
        mFilterSpinner.setAdapter(mFilterOptionAdapter);
        mFilterSpinner.setOnItemSelectedListener(this);
    }

    public void setItemCountResources(int singleCountResId, int multiCountResId) {
        mSingleCountResId = singleCountResId;
        mMultiCountResId = multiCountResId;
    }

    public void setFilteredItemCount(int count) {
        // Only a count of exactly 1 takes the single resource; 0 and 5 both use the multi one. The
        // count is also passed as the format argument.
        final int resId = (count == 1) ? mSingleCountResId : mMultiCountResId;
        mFilteredCount.setText(getContext().getString(resId, count));
    }

    public void setFilterListener(FilterListener listener) {
        mListener = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        notifyListener();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void resetFilterOption() {

        // Assure the jump from last to first selection so it calls back
        mFilterSpinner.setOnItemSelectedListener(null);
        // Moving to the last item while no listener is attached makes the later move to item 0 a
        // real change, and a change is what triggers a selection callback. Without this step,
        // resetting while item 0 was already selected would not notify.
        mFilterSpinner.setSelection(mFilterSpinner.getCount() - 1, true);
        mFilterSpinner.setOnItemSelectedListener(this);
        mFilterSpinner.setSelection(0, true);

    }

    private void notifyListener() {
        // Skip the first selection callback, which the spinner fires when its options are set up.
        if (mListener != null && mIsInitialized) {
            // The English locale keeps upper-casing independent of the device language; for
            // example, a spinner item "Recent" arrives as "RECENT".
            mListener.onFilterOptionSelected(mFilterSpinner.getSelectedItem().toString().toUpperCase(Locale.ENGLISH));

        } else if (!mIsInitialized) {
            mIsInitialized = true;
        }
    }

    public static interface FilterListener {
        public void onFilterOptionSelected(String filterOption);
    }

    public static interface FilterOption {

        public FilterOption getOption(String option);
    }
}
