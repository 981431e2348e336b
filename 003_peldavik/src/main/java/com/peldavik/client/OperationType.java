package com.peldavik.client;

/** File system operations of the Java client; toString is the latency metric label. */
enum OperationType {
  CHOWN, DELETE, GET_ACL, GET_XATTR, LINK, MKDIR, MKDIRS, MOVE, OPEN, RMDIR, SET_ACL, SET_XATTR, STAT, SYMLINK,
  UNLINK;

  /** For example "operation=get_acl". */
  @Override
  public String toString() {
    return "operation=" + name().toLowerCase();
  }
}
