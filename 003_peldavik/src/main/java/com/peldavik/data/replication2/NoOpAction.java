/*
 * Does nothing; FileAction.NO_OP uses it as the default action.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.FileIdentity;

class NoOpAction implements FileAction {

  @Override
  public void apply(FileIdentity fileIdentity) {
  }
}
