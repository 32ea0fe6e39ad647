/*
 * Builds a section index over an array of strings. Each distinct first character, uppercased in
 * the English locale, becomes one section, and strings that start with a digit are grouped under
 * "#". Sections keep the order in which they first appear, and each one records the index of the
 * item that introduced it. A list view can then map sections to positions and back.
 */
package com.fenvobex.meet.ui.common.adapter;

import com.fenvobex.meet.util.StringUtils;
import com.fenvobex.meet.util.TrLog;

import java.util.ArrayList;
import java.util.Locale;

public class SimpleAlphabetIndexer {

    private ArrayList<String> mSections;
    private ArrayList<Integer> mSectionIndices;

    public SimpleAlphabetIndexer(String[] items) {
        buildIndex(items);
    }

    public void rebuildIndex(String[] items) {
        buildIndex(items);
    }

    private void buildIndex(String[] items) {
        mSections = new ArrayList<>();
        mSectionIndices = new ArrayList<>();
        int count = items.length;
        for (int i = 0; i < count; i++) {
            final String item = items[i];
            String section = null;
            // Null and empty strings add no section, but they still take up an index.
            if (item != null && !item.isEmpty()) {
                if (StringUtils.isInteger(item.charAt(0))) {
                    section = "#";
                } else {
                    section = item.substring(0, 1).toUpperCase(Locale.ENGLISH);
                }

                // Only the first occurrence opens a section. For example, ["apple", "avocado",
                // "banana", "3x"] gives A at 0, B at 2 and # at 3.
                if (!mSections.contains(section)) {
                    mSections.add(section);
                    mSectionIndices.add(i);
                }

            }
        }
        TrLog.d(getClass(), "section index built");
    }

    public int getPositionForSection(int section) {
        // An out-of-range section yields the number of sections, not an item position.
        return (section >= mSections.size()) ? mSections.size() : mSectionIndices.get(section);
    }

    public int getSectionForPosition(String currentItem) {
        // Null, empty and digit-first strings map to section 0. A first letter that was never
        // indexed makes indexOf return -1.
        return (currentItem == null || currentItem.isEmpty() || StringUtils.isInteger(currentItem.charAt(0))) ? 0 : mSections.indexOf(currentItem.substring(0, 1).toUpperCase(Locale.ENGLISH));
    }

    public Object[] getSections() {
        return mSections.toArray();
    }
}
