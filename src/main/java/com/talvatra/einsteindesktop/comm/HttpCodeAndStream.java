package com.talvatra.einsteindesktop.comm;

import java.io.InputStream;

/**
 * generic http response from network, used as a return value of the HttpUtil
 * methods get and post.<br>
 * wraps these fields:
 * <li>{@link #line }
 * <li>{@link #code}
 * <li>{@link #inputStream}
 * <li>{@link #lastModifiedTime}
 */
public class HttpCodeAndStream {
  /**
   * response line.
   */
  public String line;
  /**
   * response code.
   */
  public int code;
  /**
   * response input stream.
   */
  public InputStream inputStream;
  public long lastModifiedTime;

  @Override
  public String toString() {
    return "HttpCodeAndStream [line=" + line + ", code=" + code + "]";
  }
}
