package com.peldavik.api.archive;

import java.io.IOException;

/**
 * A directory of an archive that entries and subdirectories are created in.
 */
public interface ArchiveDirectory extends AutoCloseable {

  /** The entry of that name, for sections written once per archive. */
  ArchiveEntry openEntry(String name) throws IOException;

  /** A new entry of that name. */
  ArchiveEntry createEntry(String name) throws IOException;

  ArchiveDirectory openDirectory(String name) throws IOException;

  @Override
  void close() throws IOException;
}
