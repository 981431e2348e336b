/*
 * Writes each support-dump log message to the regular logging system when its level is accepted
 * there, and also to a private temporary file that is later read back through openLogStream. If
 * the temp file cannot be set up, both file fields are null and the logger falls back to the
 * regular log; close, flush and writes check for that. close flushes and closes the stream, and
 * deleteLogFile removes the file. The result helpers turn a null message into Success and any
 * other text into a Fail line.
 */
package com.peldavik.api.supportdump;

import com.peldavik.foundation.logging.LogMessageFormatter;
import com.peldavik.foundation.logging.Logging;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is a logger designed to accumulate logs for the support dump generation task.
 */
public class SupportDumpLog implements Closeable {

  /**
   * Both formats render the entry name, an arrow and the outcome; for example, name X with a null
   * message gives X -> Success.
   */
  private static final String RESULT_FORMAT = "%s -> %s";
  private static final String EMPTY_RESULT_FORMAT = "%s -> %s (empty result)";

  /* the logfile in constant use, keep track of it for the possible cleanup */
  File logFile;
  FileOutputStream logStream;

  SupportDumpLog() {
    try {
      // createTempFile inserts a unique part between the prefix and suffix, so separate dumps do
      // not share a file.
      logFile  = File.createTempFile("peldavik-supportdump-", ".log");
      logStream = new FileOutputStream(logFile);
    } catch (IOException e) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "Could not initialize " +
          "logfile for support dump generation: %s", e);
      // Null fields mark file logging as disabled for the rest of this object's life.
      logFile = null;
      logStream = null;
    }
  }

  /* ----------------------------------------------------------------------------------
   * Lifecycle methods
   */

  @Override
  public void close() {
    if (logStream == null) {
      return;
    }
    flush();

    try {
      logStream.close();
    } catch (IOException e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Could not close support dump log stream: %s", e);
    }
  }

  void deleteLogFile() {
    if (logFile == null) {
      return;
    }
    logFile.delete();
  }

  /**
   * Opens a separate read stream over whatever has been written to the file so far.
   */
  InputStream openLogStream() throws FileNotFoundException {
    return new FileInputStream(logFile);
  }

  /* ----------------------------------------------------------------------------------
   * Log message methods
   */

  void logResult(int level, Object object, String entryName,  String message, Object... params) {
    // Only message decides the outcome text; for example, entry T with message timeout logs T ->
    // Fail: timeout.
    logMessage(level, object, String.format(RESULT_FORMAT, entryName,
        describeResult(message)));
  }

  void logEmptyResult(int level, Object object, String entryName, Object... params) {
    // Always reports Success with the empty-result marker, since describeResult receives null.
    logMessage(level, object, String.format(EMPTY_RESULT_FORMAT, entryName,
        describeResult(null)));
  }

  /** A module's result: a null message means it succeeded. */
  void logModuleResult(int level, Object object, String moduleName, String message) {
    logResult(level, object, moduleName, message);
  }

  void logEmptyModule(int level, Object object, String moduleName) {
    logEmptyResult(level, object, moduleName);
  }

  void logMessage(int level, Object object, String msg, Object... params) {
    // The message must have at least one destination: either the regular log accepts the level or
    // the file stream is open.
    assert(Logging.isAccepted(level) || logStream != null);

    // The message is formatted once so that both destinations get identical text.
    String message = LogMessageFormatter.formatMessage(level, object, null, msg, params);

    if (Logging.isAccepted(level)) {
      Logging.logFormattedMessage(message);
    }

    if (logStream != null) {
      try {
        // The message is encoded with the platform default charset.
        byte[] bytes = message.getBytes();
        // Synchronizing on the stream stops writes from different threads from interleaving within
        // one message.
        synchronized (logStream) {
          logStream.write(bytes);
        }
      } catch(IOException e) {
        Logging.logMessage(Logging.LEVEL_INFO, object, "Could not write " +
            "support dump log to the temp file: %s", e);
      }
    }
  }

  void flush() {
    if (logStream == null) {
      return;
    }
    try {
      logStream.flush();
    } catch(IOException e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Could not flush support dump log stream: %s", e);
    }
  }

  private static String describeResult(String result) {
    return result == null ? "Success" : "Fail: " + result;
  }

}
