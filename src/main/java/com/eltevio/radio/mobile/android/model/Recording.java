/*
 * Serializable holder for one recording: its title, start and end times, file path, source station
 * and a row id. Setters store the given Date and Station references as they are, and serializing a
 * Recording also writes its Station.
 */
package com.eltevio.radio.mobile.android.model;

import java.io.Serializable;
import java.util.Date;

public class Recording implements Serializable {

    private String title;
    private Date startTime;
    private Date endTime;
    private String filePath;
    /**
     * Must itself be Serializable, since it is a non-transient field of a Serializable class.
     */
    private Station station;

    private int rowId;

    public Station getStation() {
        return station;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public void setStation(Station station) {
        this.station = station;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getTitle() {
        return title;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getFilePath() {
        return filePath;
    }
}
