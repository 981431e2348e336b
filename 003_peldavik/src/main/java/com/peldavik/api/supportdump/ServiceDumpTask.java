/*
 * Fetches the status pages of one service over HTTP or HTTPS and stores each one under a directory
 * named after the service in the dump archive. A service without a status server only gets a log
 * line. Otherwise every common page is fetched, plus the log page for a service dump. Each page's
 * success or error is logged separately, so one failing page does not stop the rest.
 */
package com.peldavik.api.supportdump;

import com.google.common.io.ByteStreams;
import com.peldavik.api.archive.ArchiveDirectory;
import com.peldavik.api.archive.ArchiveEntry;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint$Protocol;
import com.peldavik.proto.DIRREGISTRY$ServiceDescription;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Fetches the status pages of one service from its status server (with the token it registered)
 * and stores each as an entry of the service's directory in the dump archive.
 */
class ServiceDumpTask implements Runnable {
  private static final int HTTP_TIMEOUT_MS = 60_000;

  /** Status pages in every dump: index, configuration, threads, JVM, constants, metrics. */
  static final String[] PAGES = {"", "/config", "/strace", "/jvm", "/global_constants",
      "/global_overrides", "/rpc_server", "/prometheus"};
  /** Pages only a dump of one service takes. */
  static final String[] SERVICE_DUMP_PAGES = {"/log"};

  private final SupportDumpLog log;
  private final DumpArchive archive;
  private final DIRREGISTRY$ServiceDescription service;
  private final DumpTaskType type;

  ServiceDumpTask(SupportDumpLog log, DumpArchive archive, DIRREGISTRY$ServiceDescription service,
      DumpTaskType type) {
    this.log = log;
    this.archive = archive;
    this.service = service;
    this.type = type;
  }

  /** The directory name of the service: type, host and uuid. */
  String directoryName() {
    return service.getServiceType() + "-" + service.getHostname() + "-" + service.getServiceUuid();
  }

  @Override
  public void run() {
    if (!service.hasStatusServer()) {
      // Nothing is written to the archive for such a service.
      log.logEmptyModule(6, this, directoryName());
      return;
    }
    // Both directories are closed by try-with-resources; an IOException from opening or closing
    // them is logged once for the whole service.
    try (ArchiveDirectory top = archive.openDirectory();
        ArchiveDirectory directory = top.openDirectory(directoryName())) {
      fetchAll(directory, PAGES);
      if (type == DumpTaskType.SERVICE_DUMP) {
        fetchAll(directory, SERVICE_DUMP_PAGES);
      }
    } catch (IOException e) {
      log.logModuleResult(6, this, directoryName(), e.toString());
    }
  }

  private void fetchAll(ArchiveDirectory directory, String[] pages) {
    for (String page : pages) {
      // Page to entry name: "" gives "index.html", "/config" gives "config.html", and a nested
      // path such as "/a/b" gives "a_b.html".
      String entryName = page.isEmpty() ? "index.html" : page.substring(1).replace('/', '_') + ".html";
      // If fetch throws, the entry is still closed before the error is logged; with
      // FileDumpArchive, closing adds it to the zip with no bytes.
      try (ArchiveEntry entry = directory.createEntry(entryName)) {
        entry.write(fetch(page));
        log.logModuleResult(7, this, directoryName() + "/" + entryName, null);
      } catch (IOException e) {
        log.logModuleResult(7, this, directoryName() + "/" + entryName, e.toString());
      }
    }
  }

  byte[] fetch(String page) throws IOException {
    DIRDATAMODEL$NetworkEndpoint endpoint = service.getStatusServer();
    String scheme = endpoint.getProtocol() == DIRDATAMODEL$NetworkEndpoint$Protocol.HTTPS ? "https" : "http";
    // The empty page is requested as "/"; the host is the registered IP address of the status
    // server, with its registered port.
    URL url = new URL(scheme, endpoint.getIpAddress(), endpoint.getPort(), page.isEmpty() ? "/" : page);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(HTTP_TIMEOUT_MS);
    connection.setReadTimeout(HTTP_TIMEOUT_MS);
    // Without a token, no Authorization header is sent.
    if (!service.getStatusServerToken().isEmpty()) {
      // The status server takes any user name with its token as password.
      connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
          ("support:" + service.getStatusServerToken()).getBytes(StandardCharsets.UTF_8)));
    }
    try {
      // Only 200 counts as success; any other code, other 2xx codes included, becomes an
      // IOException naming the URL.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
      }
      try (InputStream in = connection.getInputStream()) {
        return ByteStreams.toByteArray(in);
      }
    } finally {
      // The connection is disconnected on success and on failure alike.
      connection.disconnect();
    }
  }
}
