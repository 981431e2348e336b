package com.peldavik.api.supportdump;

import com.peldavik.api.archive.ArchiveDirectory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The archive a support or service dump is written to. Entries may be written from several
 * threads.
 */
interface DumpArchive {

  /** The top directory of the archive. */
  ArchiveDirectory openDirectory() throws IOException;

  /** The directory of the dump's properties (e.g. the support ticket). */
  ArchiveDirectory openPropertiesDirectory() throws IOException;

  void addEntry(String name, InputStream content) throws IOException;

  /** Finishes the archive; an error is thrown as UncheckedIOException. */
  void close();
}
