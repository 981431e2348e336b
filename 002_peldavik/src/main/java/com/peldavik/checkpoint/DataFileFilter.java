/*
 * Accepts regular files other than .checksum and .header as checkpoint data files. With a
 * CheckpointNumberFilter set, a data file must also have a checkpoint number parsed from its name
 * that the filter matches; a file whose name yields -1 is accepted unfiltered.
 */
package com.peldavik.checkpoint;

import com.peldavik.db.CheckpointNumberFilter;

import java.io.File;
import java.io.FileFilter;

class DataFileFilter implements FileFilter {
  final CheckpointNumberFilter filter;
  final CheckpointFiles owner;

  DataFileFilter(CheckpointFiles owner, CheckpointNumberFilter filter) {
    this.owner = owner;
    this.filter = filter;
  }

  @Override
  public boolean accept(File file) {
    boolean isDataFile =
        file.isFile()
            && !file.getName().equals(".checksum")
            && !file.getName().equals(".header");

    if (filter == null) {
      return isDataFile;
    } else if (!isDataFile) {
      return false;
    }

    int checkpointNumber = CheckpointFiles.parseCheckpointNumber(file);
    if (checkpointNumber == -1) {
      // No checkpoint number in the file name: accept the file unfiltered.
      return isDataFile;
    }

    return filter.matches(checkpointNumber);
  }
}
