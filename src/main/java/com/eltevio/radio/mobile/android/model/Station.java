package com.eltevio.radio.mobile.android.model;

import java.io.Serializable;

/**
 * Only stationId defines identity, so two stations with different names or URLs but the same id
 * are equal.
 */
public class Station implements Serializable {

    private int stationId;
    private String name;
    private String url;
    private String genre;
    private int bitrate;
    private int sampleRate;

    /**
     * position and favorite are not set by either constructor, so they start at 0 and false.
     */
    private int position;
    private boolean favorite;

    public Station() {
        // Nothing to do here
    }

    public Station(int stationId, String name, String url, String genre, int bitrate, int sampleRate) {
        this.stationId = stationId;
        this.name = name;
        this.url = url;
        this.genre = genre;
        this.bitrate = bitrate;
        this.sampleRate = sampleRate;
    }

    public String getGenre() {
        return genre;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setGenre(String genre) {
        this.genre = genre;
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

    /**
     * Returns the same value as getGenre.
     */
    public String getGenreLabel() {
        return genre;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStationId() {
        return stationId;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getUrl() {
        return url;
    }

    public int getBitrate() {
        return bitrate;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Station other = (Station) o;
        // The class check means a subclass instance never equals a Station, even with the same id.
        return this.stationId == other.stationId;
    }

    @Override
    public int hashCode() {
        // Gives 31 + stationId, e.g. id 7 hashes to 38, which keeps it consistent with equals.
        int hashCode = 1;
        hashCode = 31 * hashCode + stationId;
        return hashCode;
    }

    @Override
    public String toString() {
        // Returns the name as is, so an unnamed station prints as "null".
        return name;
    }

}
