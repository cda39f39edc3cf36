package com.eltevio.radio.mobile.android.model;

import java.io.Serializable;

/**
 * Station identity is its number alone: equals and hashCode ignore id, name and every other field.
 */
public class Station implements Serializable {
  /* INSTANCE
   ========================================================================================= */
  private int id;
  private int number;
  private String name;
  private String logo;
  private String genre;
  private int bitrate;
  private int frequency;
  private boolean favorite;

  public Station() {
  }

  /**
   * Leaves id 0 and favorite false.
   */
  public Station(int number, String name, String logo, String genre, int frequency, int bitrate) {
    this.number = number;
    this.name = name;
    this.logo = logo;
    this.genre = genre;
    this.frequency = frequency;
    this.bitrate = bitrate;
  }

  /* OVERRIDES
   ========================================================================================= */

  @Override
  public String toString() {
    return this.name;
  }

  @Override
  public int hashCode() {
    // Built from number only, matching equals, so two stations with the same number hash alike.
    return 31 + this.number;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class match, so a subclass instance never equals a Station.
    if (Station.class != obj.getClass()) {
      return false;
    }
    Station other = (Station) obj;
    if (this.number != other.number) {
      return false;
    }
    return true;
  }

  /* GETTERS & SETTERS
   ========================================================================================= */

  public int getBitrate() {
    return this.bitrate;
  }

  public void setBitrate(int bitrate) {
    this.bitrate = bitrate;
  }

  public int getFrequency() {
    return this.frequency;
  }

  public void setFrequency(int frequency) {
    this.frequency = frequency;
  }

  public String getGenre() {
    return this.genre;
  }

  public void setGenre(String type) {
    this.genre = type;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getNumber() {
    return number;
  }

  public void setNumber(int number) {
    this.number = number;
  }

  public final String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLogo() {
    return logo;
  }

  public void setLogo(String logo) {
    this.logo = logo;
  }

  public boolean isFavorite() {
    return favorite;
  }

  public void setFavorite(boolean favorite) {
    this.favorite = favorite;
  }

}
