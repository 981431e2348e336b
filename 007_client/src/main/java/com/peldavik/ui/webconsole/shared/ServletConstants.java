package com.peldavik.ui.webconsole.shared;

/**
 * Names shared by the console's servlets and the client code that builds their URLs.
 */
public class ServletConstants {
  /** Path of the download servlet, relative to the host page. */
  public static final String DOWNLOAD_SERVLET = "download";

  public enum QueryKey {
    DOWNLOAD("download"),
    REQUEST("request"),
    UUID("uuid"),
    TARGET("target");

    private final String value;

    QueryKey(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  public enum QueryValue {
    LOG("log");

    private final String value;

    QueryValue(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  private ServletConstants() {
  }
}
