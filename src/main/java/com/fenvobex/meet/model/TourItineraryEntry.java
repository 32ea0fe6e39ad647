package com.fenvobex.meet.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * One day of a tour's itinerary. Tour loads its entries ordered by ordinal, which follows the
 * order the server lists the days in.
 */
public class TourItineraryEntry implements Serializable {

    private static final long serialVersionUID = -4385718046392758121L;

    @DatabaseField(generatedId = true)
    private long id;

    /**
     * The back-reference that Tour's itinerary collection is built on (Tour.TOUR), stored in the
     * tour_id column.
     */
    @DatabaseField(foreign = true)
    private Tour tour;

    @DatabaseField
    private int ordinal;

    @DatabaseField
    private String title;

    @DatabaseField
    private String description;

    public Tour getTour() {
        return tour;
    }

    public void setTour(Tour tour) {
        this.tour = tour;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
