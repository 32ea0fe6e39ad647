/*
 * Shows a list of dates, one per row, each as a single TextView holding the date in the long
 * display format.
 */
package com.fenvobex.meet.ui.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.model.Operator;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;

import java.util.Date;
import java.util.List;

public class DatesListAdapter extends AbstractListAdapter<Date> {

    // === CONSTRUCTORS ===

    public DatesListAdapter(final Context applicationContext, final LayoutInflater layoutInflater) {
        super(applicationContext, layoutInflater);
    }

    // === OTHER METHODS ===

    private String[] getOperatorNamesArray(final List<Operator> operatorsList) {
        // Builds the operator names in list order. An empty list gives an empty array.
        String[] operatorNames = new String[operatorsList.size()];
        for (int i = 0, j = operatorNames.length; i < j; ++i) {
            operatorNames[i] = operatorsList.get(i).getOperatorName();
        }
        return operatorNames;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        mCurrentItem = mItems.get(position);
        if (convertView == null) {
            // Inflates a new row only when no recycled view is given. A recycled view is reused as
            // it is.
            convertView = mInflater.inflate(R.layout.simple_list_item, parent, false);
        }
        String currentDateString = StringUtils.getStringFromDate(mCurrentItem, Constants.DATE_FORMAT_DISPLAY_LONG);
        // The cast depends on simple_list_item having a TextView as its root view.
        TextView dateTextView = (TextView) convertView;
        dateTextView.setText(currentDateString);
        return convertView;
    }
}
