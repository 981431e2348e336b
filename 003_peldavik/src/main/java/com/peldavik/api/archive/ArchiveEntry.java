package com.peldavik.api.archive;

import java.io.IOException;

/**
 * One file of an archive. What is written becomes part of the archive when the entry is closed.
 */
public interface ArchiveEntry extends AutoCloseable {

  void write(byte[] data) throws IOException;

  @Override
  void close() throws IOException;
}
