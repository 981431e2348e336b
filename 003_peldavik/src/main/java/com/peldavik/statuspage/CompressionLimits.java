package com.peldavik.statuspage;

import com.peldavik.common.config.ServiceConfig;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the tail of the service's log file, at most a configured number of bytes. Also holds the
 * block size the log readers flush compressed data at.
 */
public class CompressionLimits extends StatusModule {

  /** Compressed log data is flushed in blocks of this many uncompressed bytes. */
  public static long blockFlushSize = 4L * 1024 * 1024;

  private final String path;
  private final ServiceConfig config;
  private final long maxBytes;
  private final boolean publicPage;

  public CompressionLimits(String path, ServiceConfig config, long maxBytes, boolean publicPage) {
    this.path = path;
    this.config = config;
    this.maxBytes = maxBytes;
    this.publicPage = publicPage;
  }

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    String fileName = config.getLogFileName();
    if (fileName == null || !new File(fileName).isFile()) {
      HtmlWriter.writeUnavailable(response, "This service writes no log file.");
      return;
    }
    byte[] tail = readTail(new File(fileName), maxBytes);
    HtmlWriter.writeBytes(response, tail, tail.length);
  }

  /** The last maxBytes bytes of the file, starting at a line start when cut. */
  static byte[] readTail(File file, long maxBytes) throws IOException {
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
      long start = Math.max(0, in.length() - maxBytes);
      byte[] data = new byte[(int) (in.length() - start)];
      in.seek(start);
      in.readFully(data);
      if (start > 0) {
        String text = new String(data, StandardCharsets.UTF_8);
        int newline = text.indexOf('\n');
        return (newline < 0 ? text : text.substring(newline + 1)).getBytes(StandardCharsets.UTF_8);
      }
      return data;
    }
  }

  @Override
  public String getTitle() {
    return "Log File";
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public boolean isPublic() {
    return publicPage;
  }
}
