/*
 * Groups a list of meets into fast-scroll sections by departure date, with one section per
 * distinct short-formatted date plus one for meets without a date, in order of first appearance.
 * buildIndex records each section's name and the list position of its first meet. rebuildIndex
 * swaps in the new list and clears both section lists before building again. getSectionForPosition
 * formats a meet's date again and looks up the matching section name.
 */
package com.fenvobex.meet.ui.common.adapter;

import android.widget.SectionIndexer;

import com.fenvobex.meet.model.Meet;
import com.fenvobex.meet.util.Constants;
import com.fenvobex.meet.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MeetsDateIndexer implements SectionIndexer {

    private static String DATE_UNSPECIFIED = "Date unspecified";

    private List<Meet> mMeetsList;
    private ArrayList<String> mSections;
    private ArrayList<Integer> mSectionIndices;

    public MeetsDateIndexer(final List<Meet> list) {
        mSections = new ArrayList<>();
        mSectionIndices = new ArrayList<>();
        mMeetsList = list;
        buildIndex(list);
    }

    public void rebuildIndex(final List<Meet> list) {
        mMeetsList = list;
        mSections.clear();
        mSectionIndices.clear();
        buildIndex(list);
    }

    private void buildIndex(final List<Meet> meetsList) {
        for (Meet m : meetsList) {
            if (m.getDepartureDate() != null) {
                String currentDateString = StringUtils.getStringFromDate(m.getDepartureDate(), Constants.DEPARTURE_DATE_FORMAT_DISPLAY_SHORT);
                if (!mSections.contains(currentDateString)) {
                    mSections.add(currentDateString);
                    // indexOf returns the first equal meet, which is this one unless an equal meet
                    // appears earlier in the list.
                    mSectionIndices.add(mMeetsList.indexOf(m));
                }
            } else if (!mSections.contains(DATE_UNSPECIFIED)) {
                mSections.add(DATE_UNSPECIFIED);
                mSectionIndices.add(meetsList.indexOf(m));
            }
        }
    }

    @Override
    public int getPositionForSection(int section) {
        // A section past the end maps to the section count rather than a list position. Example:
        // with 3 sections, section 5 returns 3.
        return section >= mSectionIndices.size() ? mSectionIndices.size() : mSectionIndices.get(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        Meet m = mMeetsList.get(position);
        return m.getDepartureDate() == null ? mSections.indexOf(DATE_UNSPECIFIED)
                : mSections.indexOf(StringUtils.getStringFromDate(m.getDepartureDate(), Constants.DEPARTURE_DATE_FORMAT_DISPLAY_SHORT));
    }

    @Override
    public Object[] getSections() {
        return mSections.toArray();
    }
}
