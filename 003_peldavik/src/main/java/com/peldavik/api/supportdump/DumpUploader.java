package com.peldavik.api.supportdump;

import com.google.common.base.Strings;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Uploads a dump file to the support drop box, an S3 bucket URL ("api.supportDump.uploadUrl");
 * the object is named after the upload name and the file. Without a URL nothing is uploaded.
 */
final class DumpUploader {
  static final StringConstant UPLOAD_URL = new StringConstant("api.supportDump.uploadUrl", "");

  private DumpUploader() {
  }

  /** The HTTP status of the upload; null when there is no upload URL or the upload failed. */
  static Integer upload(String uploadName, File dumpFile) {
    String base = UPLOAD_URL.get();
    if (Strings.isNullOrEmpty(base)) {
      Logging.logMessage(Logging.LEVEL_INFO, DumpUploader.class, "No support upload URL configured, %s stays local", dumpFile);
      return null;
    }
    try {
      URL url = new URL(base.replaceAll("/+$", "") + "/" + uploadName + "/" + dumpFile.getName());
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("PUT");
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(dumpFile.length());
      try (OutputStream out = connection.getOutputStream()) {
        Files.copy(dumpFile.toPath(), out);
      }
      int code = connection.getResponseCode();
      if (code / 100 != 2) {
        try (InputStream error = connection.getErrorStream()) {
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
          factory.setExpandEntityReferences(false);
          S3Error s3Error = error == null ? null
              : S3Error.parse(factory.newDocumentBuilder().parse(error));
          Logging.logMessage(Logging.LEVEL_WARN, DumpUploader.class, "Upload of %s failed with HTTP %d: %s", dumpFile,
              code, s3Error);
        } catch (Exception e) {
          Logging.logMessage(Logging.LEVEL_WARN, DumpUploader.class, "Upload of %s failed with HTTP %d", dumpFile, code);
        }
      }
      return code;
    } catch (IOException e) {
      Logging.logMessage(Logging.LEVEL_WARN, DumpUploader.class, "Upload of %s failed: %s", dumpFile, e);
      return null;
    }
  }
}
