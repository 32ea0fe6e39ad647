/*
 * Describes one line of what a tour does or does not include, stored as an ORMLite row tied to its
 * tour. The field string selects a category and icon through IncludableCategory, and the value
 * column holds the line's items joined by semicolons. getItems and setItems convert between that
 * joined string and a list, while setValue clears the cached list so it is split again on the next
 * read.
 */
package com.fenvobex.meet.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.fenvobex.meet.R;
import com.fenvobex.meet.util.TrLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TourIncludable {

    public enum IncludableCategory {
        ACCOMMODATION(R.drawable.ic_included_accommodation),
        FLIGHTS(R.drawable.ic_included_flights),
        TRANSPORT(R.drawable.ic_included_transport),
        GUIDE(R.drawable.ic_included_guide),
        INSURANCE(R.drawable.ic_included_insurance),
        MEALS(R.drawable.ic_included_meals),
        OTHERINCLUDED(R.drawable.ic_included_other),
        OTHERNOTINCLUDED(R.drawable.ic_included_other),
        DEFAULT(R.drawable.ic_included_other);


        IncludableCategory(final int iconResId) {
            mIconResId = iconResId;
        }

        private int mIconResId;

        /**
         * Compares field with each constant's lowercase name, so "meals" gives MEALS, but "Meals"
         * or an unknown string logs a warning and falls back to DEFAULT; null throws.
         */
        public static IncludableCategory getByField(final String field) {
            if (field == null) {
                throw new IllegalArgumentException("Field must not be null!");
            }
            for (IncludableCategory category : IncludableCategory.values()) {
                if (category.name().toLowerCase(Locale.ENGLISH).equals(field)) return category;
            }
            TrLog.w(TourIncludable.class, "Unknown field: " + field);
            return DEFAULT;
        }

        @Override
        public String toString() {
            return this.name().toLowerCase(Locale.ENGLISH);
        }

        public int getIconResId() {
            return mIconResId;
        }
    }


    /**
     * Together with tour in the unique combo, this allows at most one row per field per tour.
     */
    @DatabaseField(uniqueCombo = true)
    private String field;

    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean included;

    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String value;

    /**
     * Not persisted. It is derived from value on first access and kept in step with value by
     * setItems and setValue.
     */
    private List<String> items;

    @DatabaseField(foreign = true, uniqueCombo = true)
    private Tour tour;

    public Tour getTour() {
        return tour;
    }

    public void setTour(Tour tour) {
        this.tour = tour;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public boolean isIncluded() {
        return included;
    }

    public void setIncluded(boolean included) {
        this.included = included;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        this.items = null;
    }

    public IncludableCategory getCategory() {
        return IncludableCategory.getByField(field);
    }

    public List<String> getItems() {
        if (items == null) {
            // A null value yields an immutable empty list, so adding to it throws; otherwise the
            // result is a modifiable list, e.g. "Breakfast;Dinner" gives two items.
            items = value != null ? new ArrayList<String>(Arrays.asList(value.split(";"))) : Collections.<String>emptyList();
        }
        return items;
    }

    public void setItems(List<String> items) {
        // The given list is kept by reference and returned by getItems until setValue clears it.
        this.items = items;
        // Puts semicolons only between items, e.g. ["a","b"] becomes "a;b" and an empty list
        // becomes an empty string; an item that itself contains a semicolon comes back as two
        // items once the value is split again.
        StringBuilder builder = new StringBuilder();
        int count = items.size();
        for (int i = 0; i < count; i++) {
            builder.append(items.get(i));
            if (i != count - 1) {
                builder.append(";");
            }
        }
        this.value = builder.toString();
    }
}
