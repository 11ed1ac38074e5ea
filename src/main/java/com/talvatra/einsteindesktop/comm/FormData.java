package com.talvatra.einsteindesktop.comm;

import java.util.HashMap;

/**
 * 
 * class to hold form data.
 * This class is just a HashMap that forces the type String to both
 * key and value.
 *
 */
public class FormData extends HashMap<String, String> {
  private static final long serialVersionUID = 1L;

  public FormData add(
      String key, 
      String value)
  {
    this.put(key, value);
    return this;
  }
}
