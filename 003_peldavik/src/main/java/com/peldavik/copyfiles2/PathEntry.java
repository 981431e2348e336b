/*
 * Position in the directory tree: an id, an absolute path that always ends in the separator, and
 * the last path component it was created with.
 */
package com.peldavik.copyfiles2;

import com.google.protobuf.ByteString;
import com.peldavik.common.FilePath;

class PathEntry {

  final long id;
  final ByteString path;
  final ByteString parentPath;

  PathEntry(long id, ByteString path, ByteString parentPath) {
    assert path.startsWith(FilePath.PATH_SEPARATOR) : path.toStringUtf8();
    this.id = id;
    // Normalising here lets childPath append names directly: "/a" becomes "/a/", and childPath of
    // "b" gives "/a/b".
    this.path = path.endsWith(FilePath.PATH_SEPARATOR) ? path : path.concat(FilePath.PATH_SEPARATOR);
    assert parentPath.isEmpty() || this.path.endsWith(parentPath.concat(FilePath.PATH_SEPARATOR));
    this.parentPath = parentPath;
  }

  ByteString childPath(ByteString name) {
    assert path.endsWith(FilePath.PATH_SEPARATOR) : path.toStringUtf8();
    if (path.size() == 1) {
      return path.concat(name);
    }
    assert !name.startsWith(FilePath.PATH_SEPARATOR) : name.toStringUtf8();
    return path.concat(name);
  }

}
