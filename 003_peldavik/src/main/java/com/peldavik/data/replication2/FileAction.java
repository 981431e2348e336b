/*
 * Action that setOperations runs on a file after replacing its operations handler.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.FileIdentity;

public interface FileAction {

  static final FileAction NO_OP = new NoOpAction();

  public void apply(FileIdentity fileIdentity);
}
