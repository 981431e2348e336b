package com.peldavik.ui.webconsole.shared;

import java.io.Serializable;

/**
 * Addresses the console links to: the API (for the CLI and API guide) and the documentation.
 */
public class LinksToServices implements Serializable {
  private static final long serialVersionUID = 1L;

  private String apiUrl;
  private String documentationUrl;

  @Deprecated
  LinksToServices() {
  }

  public LinksToServices(String apiUrl, String documentationUrl) {
    this.apiUrl = apiUrl;
    this.documentationUrl = documentationUrl;
  }

  public String getApiUrl() {
    return apiUrl;
  }

  public String getDocumentationUrl() {
    return documentationUrl;
  }
}
