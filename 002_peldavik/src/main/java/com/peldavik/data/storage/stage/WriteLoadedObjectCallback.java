package com.peldavik.data.storage.stage;

import com.peldavik.data.storage.StorageException;
import com.peldavik.foundation.ErrorResponseException;

import java.io.IOException;

/**
 * Called to write a loaded object into its object file.
 */
public interface WriteLoadedObjectCallback {
  /**
   * Implemented by WriteLoadedObjectTask, which passes itself to scheduleWrite.
   */
  void execute() throws StorageException, ErrorResponseException, IOException;
}
