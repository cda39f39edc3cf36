package com.eltevio.radio.mobile.android.model;

/**
 * Plain holder with public fields; the setters and direct field access change the same values.
 */
public class RadioInfo {
  public int id;
  public String logo;
  public String name;
  public String url;

  public int getId() {
    return id;
  }

  public String getUrl() {
    return url;
  }

  public String getName() {
    return name;
  }

  public String getLogo() {
    return logo;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setLogo(String logo) {
    this.logo = logo;
  }
}
