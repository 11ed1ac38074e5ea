package com.talvatra.einsteindesktop.comm;

/**
 * generic response from network.<br>
 * wraps these fields:
 * <li>{@link #code} - returned HTTP server response code
 * <li>{@link #data} - returned data (or null).
 * <li>{@link #lastModifiedTime} - user or file last modified time. Clients
 *     can later use this time value to request server re-send files only when
 *     they have updated properties (if any).
 * 
 * @param <T>
 *          type of {@link #data}
 */
public class CodeAndDataResponse<T> {
  public int code;
  public T data;
  private int amountOfFilesToDownload = 0;
  private long lastModifiedTime ;

  /**
   * 
   * @param lastModifiedTime
   *          user or file last modified time. Clients can later use this time
   *          value to request server re-send files only when they have updated
   *          properties (if any).
   */
  public CodeAndDataResponse(long lastModifiedTime) {
    super();
    this.lastModifiedTime = lastModifiedTime;
  }

  /**
   * @param act
   *          amount of files we are going to fetch in this context.
   */
  void setAmountOfFilesToDownload(final int act) {
    this.amountOfFilesToDownload = act;
  }

  /**
   * get the amount of files we are going to fetch in this context.
   */
  int getAmountOfFilesToDownload() {
    return amountOfFilesToDownload;
  }

  /**
   * get the last modified time that is attached to the response.
   * 
   * @return ,generic user&file last modified time.
   */
  public long getLastModifiedTime() {
    return lastModifiedTime;
  }
}
