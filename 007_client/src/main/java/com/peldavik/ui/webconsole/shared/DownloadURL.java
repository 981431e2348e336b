/*
 * Assembles a relative download URL. The Builder appends query parameters in the order its add
 * methods are called, the first after "?" and each later one after "&", and build puts the servlet
 * path in front. Values are appended exactly as given.
 */
package com.peldavik.ui.webconsole.shared;

import java.io.Serializable;

/**
 * URL of a download from the console's download servlet, e.g.
 * "download?request=DOWNLOAD_FILE_ERROR_LIST_FOR_VOLUME&uuid=v1". The caller encodes it.
 */
public class DownloadURL implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum RequestType {
    DOWNLOAD_FILE_ERROR_LIST_FOR_VOLUME,
    DOWNLOAD_FILE_ERROR_LIST_FOR_TENANT,
    DOWNLOAD_FILE_LIST_FOR_VOLUME_BY_FAILURE_DOMAIN,
    DOWNLOAD_FILE_LIST_FOR_TENANT_BY_FAILURE_DOMAIN
  }

  private String url;

  public static class Builder {
    private final StringBuilder query = new StringBuilder();

    public Builder addRequestQuery(String requestType) {
      return add(ServletConstants.QueryKey.REQUEST, requestType);
    }

    public Builder addUuidQuery(String uuid) {
      return add(ServletConstants.QueryKey.UUID, uuid);
    }

    public Builder addTargetQuery(String target) {
      return add(ServletConstants.QueryKey.TARGET, target);
    }

    private Builder add(ServletConstants.QueryKey key, String value) {
      query.append(query.length() == 0 ? "?" : "&").append(key.getValue()).append("=")
          .append(value == null ? "" : value);
      return this;
    }

    public DownloadURL build() {
      DownloadURL result = new DownloadURL();
      // With no parameters added, the URL is just the servlet path.
      result.url = ServletConstants.DOWNLOAD_SERVLET + query;
      return result;
    }
  }

  private DownloadURL() {
  }

  public String getURL() {
    return url;
  }
}
