/*
 * Serializable holder for one recording's name, station, start and end times and file path, filled
 * in through setters. RecordManager stores these as database rows and rebuilds them from rows
 * joined with the station table.
 */
package com.eltevio.radio.mobile.android.model;

import java.io.Serializable;
import java.util.Date;

public class Record implements Serializable {
  private String name;
  private Station station;
  private Date startTime;
  /**
   * Set on save to the start time plus the audio duration, so it equals the start time when the
   * duration cannot be read.
   */
  private Date endTime;
  private String filePath;

  public Date getEndTime() {
    return endTime;
  }

  public String getFilePath() {
    return filePath;
  }

  public String getName() {
    return name;
  }

  public Station getStation() {
    return station;
  }

  public Date getStartTime() {
    return startTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public void setId(int id) {
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setStation(Station station) {
    this.station = station;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }
}
