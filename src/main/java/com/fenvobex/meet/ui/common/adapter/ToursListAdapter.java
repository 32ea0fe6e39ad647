/*
 * Shows tours as single text rows and answers SectionIndexer queries by passing them to a
 * SimpleAlphabetIndexer built from the tour names. The indexer is created or rebuilt in
 * setDataSource, so the section methods rely on a data source having been set first. Rebuilding on
 * every new data source keeps section positions aligned with the current items.
 */
package com.fenvobex.meet.ui.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenvobex.meet.R;
import com.fenvobex.meet.model.Tour;

import java.util.List;

public class ToursListAdapter extends AbstractListAdapter<Tour> implements SectionIndexer {

    private SimpleAlphabetIndexer mAlphabetIndexer;

    public ToursListAdapter(Context applicationContext, LayoutInflater inflater) {
        super(applicationContext, inflater);
    }

    /**
     * Keeps list order, so index i of the returned array is the position of tour i, as the
     * indexer's section positions require.
     */
    private String[] getTourNamesArray(List<Tour> data) {
        String[] tourNames = new String[data.size()];
        for (int i = 0, count = tourNames.length; i < count; i++) {
            tourNames[i] = data.get(i).getTourName();
        }
        return tourNames;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        mCurrentItem = mItems.get(position);

        // The inflated layout's root is used directly as a TextView, so simple_list_item must have
        // a TextView as its root.
        convertView = (convertView == null) ? mInflater.inflate(R.layout.simple_list_item, parent, false) : convertView;
        ((TextView) convertView).setText(mCurrentItem.getTourName());

        return convertView;
    }

    @Override
    public int getPositionForSection(int section) {
        return mAlphabetIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Goes from position to tour name to section, so the section reflects the name's first
        // character.
        return mAlphabetIndexer.getSectionForPosition(mItems.get(position).getTourName());
    }

    @Override
    public Object[] getSections() {
        return mAlphabetIndexer.getSections();
    }

    @Override
    public void setDataSource(List<Tour> dataSource) {
        super.setDataSource(dataSource);
        // Reuses the existing indexer instance and rebuilds its sections and positions from the
        // new tour names.
        if (mAlphabetIndexer != null) {
            mAlphabetIndexer.rebuildIndex(getTourNamesArray(dataSource));
        } else {
            mAlphabetIndexer = new SimpleAlphabetIndexer(getTourNamesArray(dataSource));
        }
    }
}
