/*
 * Mutable holder of a bitrate and of title, name and genre strings; the fields are public, and the
 * paired getters and setters read and write them directly.
 */
package com.eltevio.radio.mobile.android.model;

public class RadioInfo {
  public int bitrate;
  public String title;
  public String name;
  public String genre;

  public int getBitrate() {
    return bitrate;
  }

  public String getGenre() {
    return genre;
  }

  public String getName() {
    return name;
  }

  public String getTitle() {
    return title;
  }

  public void setBitrate(int bitrate) {
    this.bitrate = bitrate;
  }

  public void setGenre(String genre) {
    this.genre = genre;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
