package com.fenvobex.meet.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * A key and value stored for a tour. Values that hold a list join its items with ';', as the
 * "optional_extras" entry does.
 */
public class TourMetaData implements Serializable {

    private static final long serialVersionUID = 6193742581204867313L;

    @DatabaseField(generatedId = true)
    private long id;

    /**
     * The back-reference that Tour's metadata collection is built on (Tour.TOUR), stored in the
     * tour_id column.
     */
    @DatabaseField(foreign = true)
    private Tour tour;

    @DatabaseField
    private String key;

    @DatabaseField
    private String value;

    protected TourMetaData() {
        // Required by OrmLite
    }

    public TourMetaData(final Tour tour, final String key, final String value) {
        this.tour = tour;
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
