/*
 * Turns a parsed XML error document into a record of its code, request id, message and resource.
 * The constructor is private, so parse is the only way to build one.
 */
package com.peldavik.api.supportdump;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

class S3Error {

  private String code;
  private String requestId;
  private String message;
  private String resource;

  private S3Error(String code, String requestId, String message, String resource) {
    this.code = code;
    this.requestId = requestId;
    this.message = message;
    this.resource = resource;
  }

  String getCode() {
    return code;
  }

  String getRequestId() {
    return requestId;
  }

  String getMessage() {
    return message;
  }

  String getResource() {
    return resource;
  }

  @Override
  public String toString() {
    return "S3 Error: [code=" + code + ", requestId=" + requestId +
        ", message=" + message + ", resource=" + resource + "]";
  }

  /**
   * Returns null, rather than throwing, when the document is missing, has other than exactly one
   * top-level node, or that node is not named error in any letter case.
   */
  static S3Error parse(Document document) {
    if (document ==  null || document.getChildNodes().getLength() !=  1) {
      return null;
    }

    Node root = document.getChildNodes().item(0);
    if (!root.getNodeName().toLowerCase().equals("error")) {
      return null;
    }

    String code = null;
    String requestId = null;
    String message = null;
    String resource = null;

    for (int i = 0; i < root.getChildNodes().getLength(); i++ ) {
      Node node  = root.getChildNodes().item(i);
      // Only children holding exactly one child of their own, usually their text, are read.
      // Whitespace text nodes between elements have no children, so they are skipped here and
      // never reach the default branch.
      if (node.getChildNodes().getLength() != 1) {
        continue;
      }
      switch (node.getNodeName().toLowerCase()) {
        case "code":
          code = node.getChildNodes().item(0).getNodeValue();
          break;
        case "message":
          message = node.getChildNodes().item(0).getNodeValue();
          break;
        case "resource":
          resource = node.getChildNodes().item(0).getNodeValue();
          break;
        case "requestid":
          requestId = node.getChildNodes().item(0).getNodeValue();
          break;
        // Any other element with a single child aborts parsing with an exception instead of
        // returning null.
        default:
          throw new UnsupportedOperationException("Unexpected node detected: " + node.getNodeName());
      }
    }
    // Fields whose element was absent stay null.
    return new S3Error(code, requestId, message, resource);
  }

}
