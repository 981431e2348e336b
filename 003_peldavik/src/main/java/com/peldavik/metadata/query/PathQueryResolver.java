/*
 * Lists the entries under a start directory for a query, in batches and depth first. In an
 * unfiltered scan each directory's contents are emitted before the directory itself. iterate opens
 * a non-isolated session and checks access to the start directory when an access context is set.
 * On the first batch of a root scan it emits the root itself, then calls findEntry, which recurses
 * into subdirectories. Resume keys are slash-joined names relative to the start directory. If
 * applyFilter runs before iterate, it may move the start directory and turn off recursion through
 * the parentId and unfiltered fields.
 */
package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;
import com.peldavik.common.FilePath;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.EntryIterator;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.accounting.DirectoryEntry;
import com.peldavik.metadata.attributes.storage.index.IndexKeys;
import com.peldavik.proto.MRCQUERYRUNNER$QueryConjunction;
import com.peldavik.proto.MRCQUERYRUNNER$QueryFilter;
import com.peldavik.proto.MRCQUERYRUNNER$QueryPredicate;
import com.peldavik.proto.MRCQUERYRUNNER$QueryPredicate$Operator;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProperty;
import com.peldavik.proto.RPC$POSIXErrno;

import java.util.NoSuchElementException;

class PathQueryResolver implements IndexIterator {
  
  private static final ByteString SLASH = ByteString.copyFromUtf8("/");
  /**
   * Resume key for when the processor stopped at the root entry. iterate turns it back into an
   * empty key, so the listing starts from the beginning without emitting the root again.
   */
  private static final ByteString DOT = ByteString.copyFromUtf8(".");
  
  private static final long ROOT_ID = 1;

  private final VolumeManager store;
  private final AccessContext permissionFilter;
  
  private MRCQUERYRUNNER$QueryPredicate predicate;
  private long parentId;
  /**
   * findEntry descends into subdirectories only while this is true, that is, until applyFilter
   * installs a parent id predicate.
   */
  private boolean unfiltered;
  
  PathQueryResolver(VolumeManager store, AccessContext permissionFilter) {
    this.store = store;
    this.permissionFilter = permissionFilter;
    parentId = ROOT_ID;
    unfiltered = true;
  }

  @Override
  public void applyFilter(MRCQUERYRUNNER$QueryFilter filter) {
    // With an access context the filter never narrows the scan. The listing then starts at the
    // root, and every directory entered is access checked.
    if (permissionFilter != null) {
      // Permission filtering takes precedence
      return;
    }

    // Parent id optimization
    predicate = findParentIdPredicate(filter);
    if (predicate == null) {
      return;
    }

    // Find a parent directory constraint
    parentId = predicate.getLongArg(0);
    // Every conjunction requires this parent, so only its direct children can match and no
    // recursion is needed.
    unfiltered = false;
  }

  /**
   * Yields a predicate only when every conjunction holds a parent id predicate, the first one met
   * uses LONG_EQUALS, and all the others equal it. For (parent = 5 and size > 0) or (parent = 5)
   * it returns parent = 5. For (parent = 5) or (size > 0), or for no conjunctions at all, it
   * returns null.
   */
  static MRCQUERYRUNNER$QueryPredicate findParentIdPredicate(MRCQUERYRUNNER$QueryFilter filter) {
    // We can only use this optimization if all conjunctions contain
    // the same parent id query predicate (for now)
    MRCQUERYRUNNER$QueryPredicate parentIdPredicate = null;
    for (MRCQUERYRUNNER$QueryConjunction c : filter.getConjunctionList()) {
      assert (c.getPredicateCount() >= 1);
      boolean found = false;
      for (MRCQUERYRUNNER$QueryPredicate p : c.getPredicateList()) {
        if (p.getProperty() == MRCQUERYRUNNER$QueryProperty.FILEMETADATA_PARENTID) {
          if (parentIdPredicate == null) {
            if (p.getOperator() != MRCQUERYRUNNER$QueryPredicate$Operator.LONG_EQUALS) {
              return null;
            }
            parentIdPredicate = p;
            found = true;
          } else if (parentIdPredicate.equals(p)) {
            found = true;
          } else {
            return null;
          }
        }
      }
      if (!found) {
        return null;
      }
    }
    return parentIdPredicate;
  }
  
  @Override
  public BatchResult iterate(
      QueryProcessor processor,
      QueryFilterMatcher filterMatcher,
      ByteString volumeId,
      int maxResults,
      ByteString lastKey) {
    int processedCount = 0;
    int skippedCount = 0;

    try (MetadataSession session =
        store.openVolume(
            volumeId, IsolationMode.NON_ISOLATED)) {
      assert (parentId > 0);
      FileMetadataRecord parentDir = session.getFileById(parentId);
      if (permissionFilter != null) {
        if (!checkAccess(parentDir, 33)) {
          // Denied access ends the scan: one entry counts as processed and skipped, and no resume
          // key is given.
          return new BatchResult(null, 1, 1);
        }
      }
      
      assert (maxResults >= 1);
      // The root is emitted once, on the first batch of a root scan. It is counted on top of
      // maxResults because findEntry still gets the full budget.
      if (lastKey.isEmpty() && parentId == ROOT_ID) {
        QueryEntry entry = new QueryEntry(parentId, session);
        processedCount++;
        if (filterMatcher.matches(entry, session)) {
          if (!processor.process(entry, session)) {
            // The next call passes DOT back, which skips the root and lists from the beginning.
            return new BatchResult(DOT, 1, 0);
          }
        } else {
          skippedCount++;
        }
      }
      if (lastKey.equals(DOT)) {
        lastKey = ByteString.EMPTY;
      }

      BatchResult result =
          findEntry(
              parentId,
              lastKey,
              processor,
              filterMatcher,
              maxResults,
              session);
      return new BatchResult(
          result.nextKey,
          processedCount + result.processedEntries,
          skippedCount + result.skippedEntries);
    }
  }
  
  private BatchResult findEntry(
      long parentId,
      ByteString lastKey,
      QueryProcessor processor,
      QueryFilterMatcher filterMatcher,
      int maxResults,
      MetadataSession session) {
    // The resume key is cut at its first slash. "a/b/c" gives fileName "a", where this directory
    // resumes, and remainingPath "b/c" for the recursion into a; a key without a slash is all
    // fileName.
    ByteString fileName = null;
    ByteString remainingPath = ByteString.EMPTY;
    
    if (!lastKey.isEmpty()) {
      for (int i = 0; i < lastKey.size(); i++) {
        if (lastKey.byteAt(i) == '/') {
          fileName = lastKey.substring(0, i);
          remainingPath = lastKey.substring(i + 1);
          break;
        }
      }
      if (fileName == null) {
        fileName = lastKey;
      }
    }

    byte[] lastKeyBytes = null;
    if (fileName != null) {
      lastKeyBytes = IndexKeys.directoryTreeKey(parentId, fileName);
    }

    int processedCount = 0;
    int skippedCount = 0;

    try {
      // Entries are read at the session's snapshot version with no count limit; maxResults is
      // enforced in the loop.
      try (EntryIterator entryIter =
                session.getDirectoryEntry(
                    parentId,
                    null,
                    lastKeyBytes,
                    Integer.MAX_VALUE,
                    session.getSnapshotVersion())) {
        while (entryIter.hasNext()) {
          DirectoryEntry entry = entryIter.next();
          FileMetadataRecord metadata = entry.getMetadata();
          // Entries that lack metadata or links, have an id at or below ROOT_ID, or are named
          // FilePath.PARENT_NAME directly under the root are skipped and not counted.
          if (metadata == null) {
            continue;
          }
          if (metadata.hasNoLinks()) {
            continue;
          }
          if (metadata.getId() <= ROOT_ID) {
            continue;
          }
          if (metadata.getParentId() == ROOT_ID && entry.getFileName().equals(FilePath.PARENT_NAME)) {
            continue;
          }
          if (processedCount >= maxResults) {
            // The budget is full: this entry's name becomes the resume key, and the entry itself
            // waits for the next batch, which starts at it.
            return new BatchResult(entry.getFileName(), processedCount, skippedCount);
          }

          if (metadata.getFileType() == FileType.DIRECTORY && unfiltered) {
            if (permissionFilter == null || checkAccess(metadata, 33)) {
              assert (maxResults >= processedCount) : maxResults + " " + processedCount;
              // The child gets the remaining budget, which is at least one because processedCount
              // is below maxResults here, plus the rest of the resume key.
              BatchResult result = findEntry(
                      metadata.getId(),
                      remainingPath,
                      processor,
                      filterMatcher,
                      maxResults - processedCount,
                      session);
              processedCount += result.processedEntries;
              skippedCount += result.skippedEntries;

              // A key from the child means its budget ran out. Prefixing the directory name and a
              // slash, so that "b" under "a" becomes "a/b", brings the next batch back inside this
              // directory.
              if (result.nextKey != null) {
                ByteString nextKey = entry.getFileName().concat(SLASH);
                nextKey = nextKey.concat(result.nextKey);
                // Last seen entry is a directory, so we don't bother including it in the result
                return new BatchResult(nextKey, processedCount, skippedCount);
              }
            }
          }

          // The resume remainder only applies to the first entry of this directory.
          remainingPath = ByteString.EMPTY;
          processedCount += 1;
          QueryEntry queryEntry = new PathChildEntry(this, entry, session);
          if (filterMatcher.matches(queryEntry, session)) {
            if (!processor.process(queryEntry, session)) {
              // The entry is handled: the window closes, so the next entry is returned as the key.
              maxResults = processedCount;
            }
          } else {
            skippedCount += 1;
          }
        }
      }
    } catch (NoSuchElementException e) {
      // Treated as the end of the entries
    }

    return new BatchResult(null, processedCount, skippedCount);
  }

  /**
   * Any ErrorResponseException from AccessChecker.check gives false, whatever its errno; a passed
   * check gives true.
   */
  private boolean checkAccess(FileMetadataRecord record, int perm) {
    try {
      AccessChecker.check(record, permissionFilter, perm);
    } catch (ErrorResponseException e) {
      if (e.getPosixErrno() == RPC$POSIXErrno.POSIX_ERROR_EACCES) {
        return false;
      }
      return false;
    }
    return true;
  }

  @Override
  public long countEntries(ByteString volumeId) {
    try (MetadataSession session =
        store.openVolume(volumeId, IsolationMode.NON_ISOLATED)) {
      // Counts files, directories and special files of the whole volume, whatever the parent filter.
      return session.getFileCount() + session.getDirectoryCount() + session.getSpecialFileCount();
    }    
  }
}
