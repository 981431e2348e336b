/*
 * Builds a zip dump archive in which directories are only name prefixes and entries buffer their
 * bytes until closed. On close, an entry hands its bytes to one synchronized add that writes the
 * whole zip entry at once. That method also makes names unique, and once the archive is closed it
 * refuses further entries.
 */
package com.peldavik.api.supportdump;

import com.google.common.io.ByteStreams;
import com.peldavik.api.archive.ArchiveDirectory;
import com.peldavik.api.archive.ArchiveEntry;
import com.peldavik.foundation.logging.Logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A dump archive written as a zip file. Each entry is collected in memory and added to the zip
 * as a whole when it is closed, so entries of several threads do not mix; a name used twice gets
 * a numeric suffix.
 */
class FileDumpArchive implements DumpArchive {
  static final String PROPERTIES_DIRECTORY = "properties";

  private final ZipOutputStream zip;
  /**
   * Every entry name written so far, checked in add to keep zip entry names unique.
   */
  private final Set<String> names = new HashSet<>();
  private boolean closed;

  FileDumpArchive(File file) throws FileNotFoundException {
    this.zip = new ZipOutputStream(new FileOutputStream(file));
  }

  @Override
  public ArchiveDirectory openDirectory() {
    return new Directory("");
  }

  @Override
  public ArchiveDirectory openPropertiesDirectory() {
    return new Directory(PROPERTIES_DIRECTORY + "/");
  }

  @Override
  public void addEntry(String name, InputStream content) throws IOException {
    // The whole stream is read into memory before add is called, so the archive lock is held only
    // while the zip entry is written.
    add(name, ByteStreams.toByteArray(content));
  }

  synchronized void add(String name, byte[] data) throws IOException {
    if (closed) {
      throw new IOException("The dump archive is closed");
    }
    // A repeated name gets the first free suffix from 2 upward: adding "a" three times gives "a",
    // "a-2" and "a-3", and if "a-2" was already used explicitly the second "a" becomes "a-3".
    String unique = name;
    for (int i = 2; !names.add(unique); i++) {
      unique = name + "-" + i;
    }
    zip.putNextEntry(new ZipEntry(unique));
    zip.write(data);
    zip.closeEntry();
  }

  @Override
  public synchronized void close() {
    // A second close does nothing; the flag is set before the stream is closed, so later adds fail
    // even if closing throws.
    if (closed) {
      return;
    }
    closed = true;
    try {
      zip.close();
    } catch (IOException e) {
      throw new java.io.UncheckedIOException("Could not finish the dump archive", e);
    }
  }

  /**
   * The prefix is empty or ends with "/": opening "x" and then "y" gives the prefix "x/y/", and an
   * entry "f" there is named "x/y/f". Opening or closing a directory writes nothing to the zip.
   */
  private final class Directory implements ArchiveDirectory {
    private final String prefix;

    Directory(String prefix) {
      this.prefix = prefix;
    }

    @Override
    public ArchiveEntry openEntry(String name) {
      return createEntry(name);
    }

    @Override
    public ArchiveEntry createEntry(String name) {
      return new Entry(prefix + name);
    }

    @Override
    public ArchiveDirectory openDirectory(String name) {
      return new Directory(prefix + name + "/");
    }

    @Override
    public void close() {
    }
  }

  private final class Entry implements ArchiveEntry {
    private final String name;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private boolean added;

    Entry(String name) {
      this.name = name;
    }

    @Override
    public void write(byte[] bytes) {
      data.write(bytes, 0, bytes.length);
    }

    @Override
    public void close() throws IOException {
      // The flag makes a repeated close add the entry only once; an entry that is never closed is
      // never written, and closing one after the archive has closed throws.
      if (!added) {
        added = true;
        add(name, data.toByteArray());
      }
    }
  }
}
