/*
 * Maps a tour to an ORMLite table and serializes it as a whole. Plain columns pass straight
 * through getters and setters. The included, not-included and optional-extras lists are derived
 * from the includables and metadata child collections on first access and then cached. Departure
 * dates are held only in memory. A cached list is not rebuilt when the child collections change,
 * and its setter is the only way to replace it.
 */
package com.fenvobex.meet.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class Tour implements Serializable {

    public static final String TOUR_ID_COLUMN = "tour_id";
    public static final String TOUR = "tour";

    private static final long serialVersionUID = 2046626386500606400L;

    @DatabaseField(id = true)
    private long tourId;

    /**
     * foreignAutoRefresh makes ORMLite load the full operator row whenever a tour is read, not
     * just its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Operator operator;

    @DatabaseField
    private String tourName;

    @DatabaseField
    private String tourDescription;

    @DatabaseField
    private String nonMemberPrice;

    @DatabaseField
    private String memberPrice;

    /**
     * TourItineraryEntry rows whose tour column points here, returned in order of their ordinal
     * column.
     */
    @ForeignCollectionField(foreignFieldName = TOUR, orderColumnName = "ordinal")
    private Collection<TourItineraryEntry> itinerary;

    /**
     * These four lists have no DatabaseField annotation, so they are never stored as columns; the
     * first three are filled from the child collections below.
     */
    private List<TourIncludable> included;
    private List<TourIncludable> notIncluded;
    private List<String> optionalExtras;
    private List<Date> departureDates;

    @DatabaseField
    private int duration;

    @DatabaseField(dataType = DataType.DATE)
    private Date lastModified;

    @ForeignCollectionField(foreignFieldName = TOUR)
    private Collection<TourIncludable> includables;

    @ForeignCollectionField(foreignFieldName = TOUR)
    private Collection<TourMetaData> metadata;

    public long getTourId() {
        return tourId;
    }

    public void setTourId(long tourId) {
        this.tourId = tourId;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public String getTourName() {
        return tourName;
    }

    public void setTourName(String name) {
        this.tourName = name;
    }

    public String getTourDescription() {
        return tourDescription;
    }

    public void setTourDescription(String description) {
        this.tourDescription = description;
    }

    public String getNonMemberPrice() {
        return nonMemberPrice;
    }

    public void setNonMemberPrice(String nonMemberPrice) {
        this.nonMemberPrice = nonMemberPrice;
    }

    public String getMemberPrice() {
        return memberPrice;
    }

    public void setMemberPrice(String memberPrice) {
        this.memberPrice = memberPrice;
    }

    public Collection<TourItineraryEntry> getItinerary() {
        return itinerary;
    }

    public void setItinerary(List<TourItineraryEntry> itinerary) {
        this.itinerary = itinerary;
    }

    /**
     * Built once from includables, keeping entries whose included flag is set; later calls return
     * the same cached list until setIncluded replaces it.
     */
    public List<TourIncludable> getIncluded() {
        if (included == null) {
            included = new ArrayList<>();
            for (TourIncludable includable : includables) {
                if (includable.isIncluded()) {
                    included.add(includable);
                }
            }
        }
        return included;
    }

    public void setIncluded(List<TourIncludable> included) {
        this.included = included;
    }

    public List<TourIncludable> getNotIncluded() {
        // Mirrors getIncluded with the flag negated, so each includable lands in exactly one of
        // the two lists.
        if (notIncluded == null) {
            notIncluded = new ArrayList<>();
            for (TourIncludable includable : includables) {
                if (!includable.isIncluded()) {
                    notIncluded.add(includable);
                }
            }
        }
        return notIncluded;
    }

    public void setNotIncluded(List<TourIncludable> notIncluded) {
        this.notIncluded = notIncluded;
    }

    public static final String METADATA_KEY_OPTIONAL_EXTRAS = "optional_extras";

    public List<String> getOptionalExtras() {
        if (optionalExtras == null) {
            optionalExtras = new ArrayList<>();
            // Scans every metadata entry; if several carry the optional_extras key, the last one
            // wins because each match replaces the list, and no match leaves an empty list cached.
            for (TourMetaData entry : metadata) {
                if (entry.getKey().equals(METADATA_KEY_OPTIONAL_EXTRAS)) {
                    // Splits on semicolons, e.g. "Kayak;Bike hire" gives two extras; String.split
                    // drops trailing empty pieces, so "a;b;" also gives two.
                    optionalExtras = new ArrayList<>(Arrays.asList(entry.getValue().split(";")));
                }
            }
        }
        return optionalExtras;
    }

    public void setOptionalExtras(List<String> optional) {
        optionalExtras = optional;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public List<Date> getDepartureDates() {
        // When unset, a new empty list is returned on each call and not stored, so items added to
        // it are lost.
        return departureDates != null ? departureDates : new ArrayList<Date>();
    }

    public void setDepartureDates(List<Date> departureDates) {
        this.departureDates = departureDates;
    }
}
