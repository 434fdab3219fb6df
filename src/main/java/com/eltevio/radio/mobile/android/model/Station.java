/*
 * Serializable radio station record holding an id, name, logo and stream URLs, state, position,
 * row id and a favorite flag. It is filled either through the six-argument constructor or through
 * the no-argument one plus setters. Identity is the station id alone: equals and hashCode ignore
 * every other field, so two Stations with the same id but different names count as equal in sets
 * and maps. toString returns the name, so it yields null for a station without one.
 */
package com.eltevio.radio.mobile.android.model;

import java.io.Serializable;

public class Station implements Serializable {

    private int stationId;
    private String name;
    private String logoUrl;
    private String streamUrl;
    private int state;
    private int position;

    /**
     * rowId and favorite are not set by either constructor, so they start at 0 and false.
     */
    private int rowId;
    private boolean favorite;

    public Station() {
        // Nothing to do here
    }

    public Station(int stationId, String name, String logoUrl, String streamUrl, int state, int position) {
        this.stationId = stationId;
        this.name = name;
        this.logoUrl = logoUrl;
        this.streamUrl = streamUrl;
        this.state = state;
        this.position = position;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public final String getName() {
        return name;
    }

    public void setStationId(int stationId) {
        this.stationId = stationId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public int getStationId() {
        return stationId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public int getState() {
        return state;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Compares runtime classes rather than using instanceof, so an instance of a subclass
        // never equals a plain Station, even with the same id.
        if (getClass() != o.getClass()) return false;
        Station other = (Station) o;
        return this.stationId == other.stationId;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        // Depends only on stationId, matching equals; for stationId 5 the result is 31 + 5 = 36.
        hashCode = 31 * hashCode + stationId;
        return hashCode;
    }

    @Override
    public String toString() {
        return name;
    }

}
