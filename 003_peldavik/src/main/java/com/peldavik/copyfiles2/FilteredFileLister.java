/*
 * Walks the directory tree below a root entry and reports the files that pass the configured
 * filters to a result handler. A deque of pending directory entries holds the walk position:
 * addPathEntries seeds it with the root entry, or with each directory along a resume path, and
 * listChildrenFrom always works on the newest entry. Directory entries first resolve their resume
 * cursor with a one-entry metadata query; other entries are read in key order from their parent
 * key. The object is both submitter and callback of its FileProcessingPool, and it forwards items,
 * errors and exhaustion to the callback; startListing begins the walk.
 */
package com.peldavik.copyfiles2;

import com.google.protobuf.ByteString;
import com.peldavik.common.FilePath;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.PayloadBlob;
import com.peldavik.task.throttle.FileProcessingPool;
import com.peldavik.task.throttle.KeyedItem;
import com.peldavik.task.throttle.ProcessingCallback;
import com.peldavik.task.throttle.TaskSubmitter;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.attributes.storage.index.IndexKeys;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.RPC$UserCredentials;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * Lists the files below a root entry that match the copy filters.
 */
public class FilteredFileLister implements ProcessingCallback, TaskSubmitter {

  private final MetadataRequestFactory metadataService;
  private final RPC$UserCredentials credentials;
  private final ByteString volumeId;
  private final PathEntry rootEntry;
  private final ByteString rootPath;
  /**
   * Built once from the filter settings and passed with every filterFiles query.
   */
  private final Predicate filter;
  private final static String SEPARATOR = "/";

  /**
   * Directory entries still to be listed; entries are appended, and the last one is always the
   * next to be read.
   */
  final ArrayDeque pendingEntries = new ArrayDeque();
  final ResultHandler callback;
  final FileProcessingPool cursor;
  long offset;

  public FilteredFileLister(MetadataRequestFactory metadataService, RPC$UserCredentials credentials, ByteString volumeId, long rootId, ByteString rootEntryPath,
          int parallelLimit, Collection filters, ByteString rootPath, ResultHandler callback) {
    this.metadataService = metadataService;
    this.volumeId = volumeId;
    this.credentials = credentials;
    filter = buildFilter(filters);
    this.callback = callback;
    // A limit of zero or less falls back to the pool's configured parallelFilesProcessingLimit.
    cursor = new FileProcessingPool(this, this, parallelLimit > 0 ? parallelLimit
            : FileProcessingPool.parallelFilesProcessingLimit.get(), null);
    rootEntry = new PathEntry(rootId, rootEntryPath, ByteString.EMPTY);
    // A null rootPath becomes empty, so listIfChanged skips the path check.
    if (rootPath == null) {
      this.rootPath = ByteString.EMPTY;
    } else {
      this.rootPath = rootPath;
    }
  }

  /**
   * Encode directories and the final candidate path. The root entry may be nested below the file system root and child directories of the
   * {@code rootEntry} may be nested by further intermediate directories before the final candidate path is encountered.
   */
  void addPathEntries(ByteString fullPath, FileMetadataRecord[] records) {
    if (records == null) { // Without records, start from the root entry.
      DirectoryEntry first = new DirectoryEntry(rootEntry.id, rootEntry.path, rootEntry.parentPath);
      pendingEntries.add(first);
      return;
    }
    assert rootEntry.path.startsWith(FilePath.PATH_SEPARATOR);
    assert fullPath != null && fullPath.size() > rootEntry.path.size()
            && fullPath.toStringUtf8().startsWith(rootEntry.path.toStringUtf8());
    // The trailing slash is stripped so that splitting counts only real components, e.g. "/a/b/"
    // becomes "/a/b".
    String root = stripTrailingSlash(rootEntry.path.toStringUtf8());
    /*
     * Skip the records of the ancestors of the root entry; for the file system root there are none.
     */
    int startIndex;
    // Example: root "/a/b" splits into ["", "a", "b"], giving startIndex 2, so records[2] must be
    // the root entry. For "/" the index stays 0.
    if (root.length() == 1) {
      startIndex = 0;
    } else {
      startIndex = root.split(FilePath.PATH_SEPARATOR.toStringUtf8()).length - 1;
    }
    assert records != null && records.length >= 2 : fullPath.toStringUtf8() + " should be at least " + root + "/<some additional path>";
    DirectoryEntry last = null;
    // Stops before the last record, which is the candidate itself. The first entry reuses the root
    // entry; deeper entries extend the previous entry's path with their own name.
    for (int i = startIndex; i < records.length - 1; i++) {
      DirectoryEntry current = null;
      if (last == null) {
        assert rootEntry.id == records[i].getId();
        current = new DirectoryEntry(rootEntry.id, rootEntry.path, rootEntry.parentPath);
      } else {
        current = new DirectoryEntry(records[i].getId(), last.childPath(records[i].getFileName()), records[i].getFileName());
      }
      // Intermediate directory: its cursor key names the next record on the path, so listing in it
      // resumes at that child.
      if (i + 1 != records.length - 1) {
        assert records[i].getFileType() == FileType.DIRECTORY;
        current.isDirectory = true;
        current.directoryKey = IndexKeys.directoryTreeKey(records[i + 1].getParentId(), records[i + 1].getFileName());
        current.parentKey = null;
        pendingEntries.add(current);
        last = current;
        continue;
      }
      // Parent of a file or special file: reading resumes from the key built from the candidate's
      // own name.
      if (records[i + 1].getFileType() == FileType.FILE || records[i + 1].isSpecialFile()) {
        current.parentKey = IndexKeys.directoryTreeKey(records[i].getId(), new FilePath(fullPath).lastComponent());
        pendingEntries.add(current);
        break;
      }
      // records[i + 1] is a directory.
      current.directoryKey = IndexKeys.directoryTreeKey(records[i + 1].getParentId(), records[i + 1].getFileName());
      current.isDirectory = true;
      current.parentKey = null;
      pendingEntries.add(current);
      DirectoryEntry next = new DirectoryEntry(records[i + 1].getId(), current.childPath(records[i + 1].getFileName()),
              records[i + 1].getFileName());
      pendingEntries.add(next);
      break;
    }
  }

  @Override
  public void submit(int key, ResultHandler handler) {
    // Each submission starts a fresh list. The key goes into the same filterFiles argument that
    // resolveCursor sets to 1, the number of entries to fetch.
    listChildrenFrom(key, new ArrayList(), handler);
  }

  /**
   * Collects the next entries of the last pending entry and passes them to the handler.
   */
  void listChildrenFrom(int key, final List list, ResultHandler handler) {
    final DirectoryEntry last = (DirectoryEntry) pendingEntries.peekLast();
    // With nothing pending the walk is done: the handler gets null if nothing was collected,
    // otherwise a read-only view of the list.
    if (last == null) {
      if (list.size() == 0) {
        handler.succeed(null);
      } else {
        handler.succeed(Collections.unmodifiableList(list));
      }
      return;
    }
    // A directory entry first needs its iteration cursor resolved.
    if (last.isDirectory) {
      resolveCursor(last, new CursorResolvedHandler(this, key, list, handler, last));
    } else {
      readEntries(key, list, last, handler);
    }
  }

  void resolveCursor(DirectoryEntry entry, ResultHandler handler) {
    CursorResolver resolver = new CursorResolver(this, entry, handler);
    // A single entry is enough to locate the directory cursor.
    metadataService.filterFiles(credentials, volumeId, Long.valueOf(entry.id), entry.directoryKey, 1, true, filter, resolver);
  }

  /**
   * Iterate from the last observed entry on, fetching entries in key order.
   */
  final void readEntries(int key, List list, DirectoryEntry entry, ResultHandler handler) {
    EntriesReadHandler handler0 = new EntriesReadHandler(this, entry, list, key, handler);
    metadataService.filterFiles(credentials, volumeId, Long.valueOf(entry.id), entry.parentKey, key, true, filter, handler0);
  }

  public static Predicate buildFilter(Collection filters) {
    // An empty collection accepts everything. Otherwise, with assertions enabled, each filter must
    // have a type, an operator and a non-negative value.
    if (filters.isEmpty()) {
      return new AcceptAllFilter();
    }
    for (Object f : filters) {
      MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter filter = (MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter) f;
      assert filter.hasType() && filter.hasOperator() && filter.getValue() >= 0
              : "Invalid filter: " + filter;
    }
    return new FiltersPredicate(filters);
  }

  /**
   * Picks the attribute named by the filter type, with ages computed as now minus a seconds
   * timestamp, then compares it to the filter value. Example: now 1000 and mtime 400 give age 600,
   * so LAST_MODIFICATION_AGE_S LARGER_THAN 500 is true. An unknown type or operator throws
   * UnsupportedOperationException.
   */
  static boolean matches(FileMetadataRecord record, MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Filter filter, long now) {
    long attribute;
    switch (filter.getType()) {
      case CURRENT_FILE_SIZE:
        attribute = record.getSize();
        break;
      case LAST_ACCESS_AGE_S:
        attribute = now - record.getAtimeS();
        break;
      case LAST_MODIFICATION_AGE_S:
        attribute = now - record.getMtimeS();
        break;
      default:
        throw new UnsupportedOperationException("Unknown type: " + filter);
    }
    switch (filter.getOperator()) {
      case SMALLER_THAN:
        return attribute < filter.getValue();
      case LARGER_THAN:
        return attribute > filter.getValue();
      case EQUALS:
        return attribute == filter.getValue();
      case SMALLER_THAN_OR_EQUAL_TO:
        return attribute <= filter.getValue();
      case LARGER_THAN_OR_EQUAL_TO:
        return attribute >= filter.getValue();
      default:
        throw new UnsupportedOperationException("Unknown operator: " + filter);
    }
  }

  private static String stripTrailingSlash(String path) {
    // The length check keeps "/" intact, and only one slash is removed: "/a//" becomes "/a/".
    if (path.length() > 1 && path.endsWith(FilePath.PATH_SEPARATOR.toStringUtf8())) {
      return path.substring(0, path.length() - 1);
    }
    return path;
  }

  /**
   * Marks the file's processing key finished, then copies the payload of the pool's first
   * remaining entry; if first() throws NoSuchElementException, payload is left unchanged.
   */
  public void nextEntry(SourceFileInfo file, PayloadBlob payload) {
    assert file instanceof CopyFileEntry : "Must pass only PeldavikSourceFile.";
    CopyFileEntry entry = (CopyFileEntry) file;
    cursor.finish(entry.getProcessingKey());
    try {
      payload.setPayload(((CopyFileEntry) cursor.first()).getPayload());
    } catch (NoSuchElementException e) {
    }
  }

  public void deliverFile(CopyFileEntry file) {
    callback.succeed(file);
  }

  @Override
  public void onError(RPC$RPCHeader$ErrorResponse error) {
    callback.fail(error);
  }

  @Override
  public void onExhausted() {
    // A null success tells the callback that the listing is finished.
    callback.succeed(null);
  }

  public void startListing() {
    assert callback != null;
    ListingStartHandler handler = new ListingStartHandler(this);
    listIfChanged(rootEntry.path, rootPath, handler);
  }

  private void listIfChanged(ByteString path, ByteString expected, ResultHandler handler) {
    // Root entry paths always end in a separator, so an expected path written without one never
    // equals the root path and goes through the lookup.
    if (expected.isEmpty() || path.equals(expected)) {
      handler.succeed(null);
    } else {
      metadataService.resolvePathEntry(volumeId, expected, new PathCheckHandler(this, handler, expected, path));
    }
  }

  /**
   * Return the parent name of a path.
   */
  static String parentPath(ByteString path) {
    // Requires an absolute path with no trailing slash: "/a/b" gives "/a", and "/a" gives "".
    String s = path.toStringUtf8();
    assert !s.isEmpty() && !s.equals("/");
    assert s.startsWith("/") && !s.endsWith("/");
    int sep = s.lastIndexOf("/");
    assert sep >= 0;
    return s.substring(0, sep);
  }

  public String cursorToken(boolean enableCrc) {
    return cursor.describeState(enableCrc);
  }

  @Override
  public void onItem(KeyedItem item) {
    // Each pool item is cast to CopyFileEntry; any other type throws ClassCastException.
    deliverFile((CopyFileEntry) item);
  }
}
