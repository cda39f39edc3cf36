/*
 * Serializable station model holding a number, name, logo, stream URL, list position, state and
 * favorite flag. Identity rests on the number alone: equals and hashCode ignore every other field.
 * RecordManager also uses the number as the key that links recordings to stations.
 */
package com.eltevio.radio.mobile.android.model;

import java.io.Serializable;

public class Station implements Serializable {
  /* INSTANCE
   ========================================================================================= */
  private int id;
  private int number;
  private String name;
  private String logo;
  private String streamUrl;
  private int position;
  private int state;
  private boolean favorite;

  public Station() {
  }

  /**
   * Leaves id at 0 and favorite at false; callers that need other values use the setters.
   */
  public Station(int number, String name, String logo, String streamUrl, int state, int position) {
    this.number = number;
    this.name = name;
    this.logo = logo;
    this.streamUrl = streamUrl;
    this.state = state;
    this.position = position;
  }

  /* OVERRIDES
   ========================================================================================= */

  @Override
  public String toString() {
    return this.name;
  }

  @Override
  public int hashCode() {
    // Derived from number alone so it agrees with equals. Because setNumber can change the number,
    // a station changed while it sits in a hash set or serves as a map key is no longer found
    // there.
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
    // Compares exact classes rather than using instanceof, so a subclass instance is never equal
    // to a Station.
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

  public int getPosition() {
    return this.position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public int getState() {
    return this.state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public String getStreamUrl() {
    return this.streamUrl;
  }

  public void setStreamUrl(String streamUrl) {
    this.streamUrl = streamUrl;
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
