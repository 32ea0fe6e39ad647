/*
 * Shows operator names as plain text rows and supplies fast-scroll sections from a
 * SimpleAlphabetIndexer built over those names. setDataSource must run before any SectionIndexer
 * method, since the indexer is first created there; later calls rebuild it with the new names.
 */
package com.fenvobex.meet.ui.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.model.Operator;

import java.util.List;

public class OperatorsListAdapter extends AbstractListAdapter<Operator> implements SectionIndexer {



    private SimpleAlphabetIndexer mAlphabetIndexer;


    public OperatorsListAdapter(Context applicationContext, LayoutInflater inflater) {
        super(applicationContext, inflater);
    }

    /**
     * Names are copied in list order so array indexes match adapter positions for the indexer.
     */
    private String[] getOperatorNamesArray(List<Operator> operators) {
        String[] operatorNames = new String[operators.size()];

        int size = operatorNames.length;

        for (int currentIndex = 0; currentIndex < size; currentIndex++) {
            operatorNames[currentIndex] = operators.get(currentIndex).getOperatorName();
        }
        return operatorNames;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // Reads mItems directly, without consulting any filtered list.
        mCurrentItem = mItems.get(position);

        if (view == null) {
            view = mInflater.inflate(R.layout.simple_list_item, viewGroup, false);
        }

        // The inflated row's root view is the TextView itself.
        TextView itemTextView = (TextView) view;
        itemTextView.setText(mCurrentItem.getOperatorName());

        return view;
    }


    @Override
    public int getPositionForSection(int sectionIndex) {
        return mAlphabetIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        String operatorName = mItems.get(position).getOperatorName();
        // The section is derived from the operator name at that position.
        return mAlphabetIndexer.getSectionForPosition(operatorName);
    }

    @Override
    public Object[] getSections() {
        return mAlphabetIndexer.getSections();
    }


    @Override
    public void setDataSource(List<Operator> items) {
        super.setDataSource(items);

        // An existing indexer is rebuilt in place rather than replaced.
        if (mAlphabetIndexer != null) {
            mAlphabetIndexer.rebuildIndex(getOperatorNamesArray(items));
        } else {
            mAlphabetIndexer = new SimpleAlphabetIndexer(getOperatorNamesArray(items));
        }
    }
}
