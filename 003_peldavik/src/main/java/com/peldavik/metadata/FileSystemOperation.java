/*
 * Lists the user-visible file system operations, each with the label string that toString returns;
 * OperationMetrics builds its "op=" metric tags from these labels and stores its per-operation
 * metrics by ordinal.
 */
package com.peldavik.metadata;

/**
 * Operations on the file system from the user perspective.
 */
enum FileSystemOperation {
  STAT("stat"),
  READDIR("readdir"),
  SETATTR("setattr"),
  GETATTR("getattr"),
  READLINK("readlink"),
  UNLINK("unlink"),
  MKDIR("mkdir"),
  RMDIR("rmdir"),
  SYMLINK("symlink"),
  CREATE_SPECIAL_FILE("CreateSpecialFile"),
  RENAME("rename"),
  LINK("link"),
  OPEN("open"),
  GETXATTR("getxattr"),
  SETXATTR("setxattr"),
  LISTXATTR("listxattr"),
  REMOVEXATTR("removexattr"),
  LOOKUP("lookup"),
  FORGET("forget"),
  ACCESS("access"),
  SETACL("setacl"),
  GETACL("getacl"),
  FALLOCATE("fallocate"),
  FTRUNCATE("ftruncate"),
  GETSEGMENT("getsegment"),
  UPDATEFILESIZE("updatefilesize"),
  RENEWCREDENTIALS("renewcap"),
  GET_OR_CREATE_DIRECTORY("GetOrCreateDirectory"),
  CREATE_TMP_FILE("CreateTmpFile"),
  REPLACE_FILE("ReplaceFile"),
  APPLY_METADATA("ApplyMetadata"),
  RESOLVE_PATH("ResolvePath"),
  COMMIT_TMP_FILE("CommitTmpFile");

  /**
   * The label goes into metric tags exactly as written, so mixed cases such as "CreateSpecialFile"
   * and "stat" show up unchanged.
   */
  private final String name;

  FileSystemOperation(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
