package com.peldavik.s3.upload;

import com.google.common.base.Strings;
import com.peldavik.client.FileStatus;
import com.peldavik.client.FileSystemClient;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;

/**
 * Lists the directory tree of a bucket as S3 listing entries, honouring prefix, marker and
 * delimiter.
 */
public class DirectoryListingIterator implements Iterator<UploadPageToken> {
   /**
    * Directories from the start directory (first) down to the one being listed (last); each path
    * starts with the path of the entry before it.
    */
   private final Deque<FileStatus>         directoryStack;
   private final FileSystemClient          client;
   private final CpuTopologyProvider       entryFactory;
   /**
    * Lists the children of the last directory on the stack, or is empty when the stack is.
    */
   private Iterator<FileStatus>            currentIterator;
   /**
    * Listing calls request batchLimit + 1 entries.
    */
   private final int                       batchLimit;
   private final String                    marker;
   private final String                    prefix;
   /**
    * The prefix cut at its last separator, e.g. "a/b/c" gives "a/b" and "a/" gives "a"; null when
    * the prefix has no separator after its first character.
    */
   private final String                    prefixParentDirectory;
   private final boolean                   listRecursively;
   /**
    * Set before a listing failure is rethrown as a RuntimeException, since the Iterator methods
    * cannot throw S3Exception2.
    */
   private S3Exception                    lastException;
   final static String                     SEPARATOR = File.separator;


   /**
    * Construct a new listing iterator
    *
    * @param client
    *           initialized Peldavik client
    * @param entryFactory
    *           initialized S3Directory entry factory
    * @param prefix
    *           a prefix filled into the search request
    * @param marker
    *           the first marker to resume at
    * @param delimiter
    *           optional delimiter character to generate prefix markers for directories
    * @param batchLimit
    *           limit for directory entries loaded in a single batch
    */
   DirectoryListingIterator(FileSystemClient client, CpuTopologyProvider entryFactory, String prefix,
         String marker, String delimiter, int batchLimit) throws S3Exception {
      assert client != null;
      assert entryFactory != null;

      // Prefix and marker are relative to the bucket root, and a marker must lie inside the
      // prefix: "a/x" with prefix "a/" passes, "b" does not.
      if (!Strings.isNullOrEmpty(prefix) && prefix.startsWith(SEPARATOR))
         throw new S3Exception(S3ErrorCode.InvalidArgument);

      if (!Strings.isNullOrEmpty(marker) && marker.startsWith(SEPARATOR))
         throw new S3Exception(S3ErrorCode.InvalidArgument);

      if (!Strings.isNullOrEmpty(prefix) && !Strings.isNullOrEmpty(marker)
            && !marker.startsWith(prefix))
         throw new S3Exception(S3ErrorCode.InvalidArgument);

      this.client = client;
      this.entryFactory = entryFactory;
      this.directoryStack = new ArrayDeque<FileStatus>();
      this.batchLimit = batchLimit;
      this.marker = marker;
      this.prefix = prefix;
      this.prefixParentDirectory = parentPath(prefix);
      // Any delimiter other than the separator, including none, lists the whole subtree; only the
      // separator yields common prefixes.
      this.listRecursively = !SEPARATOR.equals(delimiter);

      // Builds the stack and starts the deepest directory's listing at the marker's first path
      // segment below it.
      loadListing(resolveStartDirectories());
   }

   @Override
   public boolean hasNext() {
      // Pops finished directories until one has entries; the bottom entry is never popped, so this
      // ends when its listing runs out.
      while (!currentIterator.hasNext() && advanceDirectory()) {
         ;
      }
      return currentIterator.hasNext();
   }

   public UploadPageToken nextEntry() {
      while (true) {
         // Acts as an if: with no entries left in any directory on the stack, the listing ends.
         while (!currentIterator.hasNext() && !advanceDirectory()) {
            return null;
         }

         if (currentIterator.hasNext()) {
            FileStatus status = currentIterator.next();

            // Entries are sorted, so the first one outside the prefix ends the listing
            if (!matchesPrefix(status))
               return null;

            if (status.isDirectory()) {
               // Directories are only descended into for recursive listings or when they are the
               // prefix's parent directory
               if (listRecursively || status.getPath().equals(prefixParentDirectory)) {
                  // Pushing switches the current iterator to this directory, so its children come
                  // before its later siblings; the directory itself is still reported below.
                  pushDirectory(status);
               }
            }

            // Skip past the marker
            if (!Strings.isNullOrEmpty(marker) && marker.startsWith(status.getPath())) {
               // This is the marker or a directory containing it; such directories were already
               // pushed above, so their entries after the marker still get listed.
               continue;
            }

            assert Strings.isNullOrEmpty(marker) || (marker.compareTo(status.getPath()) < 0) : marker
                  + " >= " + status.getPath();

            // Whether the entry is the directory named by the prefix
            boolean isPrefixEntry = (status.getPath() + SEPARATOR).equals(prefix);

            StoredObject obj = null;
            String commonPrefix = null;

            // May give null; the directory can then still be reported as a common prefix.
            obj = entryFactory.createEntry(status, isPrefixEntry);

            // Non-recursive listings report directories as common prefixes if they have no
            // object of their own, are a directory object or contain at least one visible entry
            if (!listRecursively && status.isDirectory() && !isPrefixEntry) {
               boolean load = obj == null || obj.isDirectory()
                     || hasChildEntries(status.getPath());

               if (load)
                  commonPrefix = status.getPath() + SEPARATOR;
            }

            if (obj == null && commonPrefix == null) // No entry to report
               continue;

            return new UploadPageToken(obj, commonPrefix);
         }
      }
   }

   /**
    * @return the internal exception that caused this iterator to stop and lose out on results.
    */
   public S3Exception getLastException() {
      return lastException;
   }

   /**
    * Pops the finished directory off the directory stack and resumes listing its parent.
    *
    * @return true if a directory was popped
    */
   private boolean advanceDirectory() {
      // The bottom entry stays, so the listing never climbs above the directory it started from.
      if (directoryStack.size() > 1) {
         // After the pop the parent is on top, so the popped path turns into its own name there,
         // e.g. "a/b" under "a" gives "b".
         String parentDirectory = directoryStack.removeLast().getPath();
         try {
            // Resume the parent's listing at the finished directory's name
            loadListing(relativeChildName(parentDirectory));

            // Skip the first entry, the directory that was just finished
            if (currentIterator.hasNext())
               currentIterator.next();

            return true;
         } catch (S3Exception e) {
            lastException = e;
            // lastException keeps the cause for getLastException after the unchecked rethrow.
            throw new RuntimeException(e);
         }
      }
      return false;
   }

   /**
    * Pushes a directory onto the directory stack and starts listing it.
    *
    * @param stat
    *           DirectoryEntry of the new directory to list.
    */
   private void pushDirectory(FileStatus stat) {
      // A pushed directory must lie below the current top.
      assert directoryStack.isEmpty() || stat.getPath().startsWith(directoryStack.getLast().getPath());
      try {
         directoryStack.addLast(stat);
         // A null marker lists the new directory from its first entry.
         loadListing(null);
      } catch (S3Exception e) {
         lastException = e;
         throw new RuntimeException(e);
      }
   }

   /**
    * Replaces the current iterator with a listing call for the directory at the top of the
    * directoryStack.
    *
    * @param marker
    *           listing's input marker
    */
   private void loadListing(String marker) throws S3Exception {
      // The stack is empty when every start directory was missing.
      if (directoryStack.isEmpty()) {
         // Nothing to list
         currentIterator = Collections.emptyIterator();
         return;
      }

      try {
         // ListingFilter hides internal entries from every batch.
         currentIterator = client.listDirectory(directoryStack.getLast().getPath(), ListingFilter.INSTANCE,
               marker, batchLimit + 1, true, false);
      } catch (AccessDeniedException e) {
         // Inaccessible directories are skipped silently
         currentIterator = Collections.emptyIterator();
      } catch (NoSuchFileException e) {
         // Vanished directories are skipped silently
         currentIterator = Collections.emptyIterator();
      } catch (IllegalArgumentException e) {
         throw new S3Exception(S3ErrorCode.InvalidArgument, e);
      } catch (IllegalStateException | IOException e) {
         throw new S3Exception(S3ErrorCode.InternalError, e);
      }
   }


   /**
    * Converts an absolute path into the name of its first path segment below the top directory
    * of the directoryStack.
    *
    * @param marker
    *           the marker silently prefixed with the directory's path to resolve
    * @return first path segment of the DirectoryEntry name without the directory stack top name
    *         prefix, or null if no prefix exists
    */
   private String relativeChildName(String marker) {
      if (marker == null) {
         // Start at the beginning of the directory
         return null;
      }

      assert !directoryStack.isEmpty() : "Marker parent directory was not properly resolved.";

      FileStatus topOfStack = directoryStack.getLast();
      assert marker.startsWith(topOfStack.getPath());

      // e.g. top "a/b" and marker "a/b/c/d" give "/c/d", then "c".
      return firstPathSegment(marker.substring(topOfStack.getPath().length()));
   }

   /**
    * Drops one leading separator and returns the text before the next one: "/c/d" gives "c", "c"
    * gives "c", while "" and "/" give null.
    */
   static String firstPathSegment(String relativePath) {
      // Strip a single leading separator
      String path = relativePath.startsWith(SEPARATOR) ? relativePath.substring(1) : relativePath;
      if (Strings.isNullOrEmpty(path))
         return null;

      assert !path.startsWith(SEPARATOR);

      if (path.indexOf(SEPARATOR, 0) != -1)
         return path.substring(0, path.indexOf(SEPARATOR, 0));

      return path;
   }

   /**
    * Invoked once in object construction to fill the directory stack with the directories leading
    * to the marker or prefix. Returns the name of the first marker relative to the top
    * directory stack entry.
    */
   private String resolveStartDirectories() throws S3Exception {
      FileStatus volume;
      try {
         // Open the volume root
         volume = client.openVolumeWithOptions(null, true, false);
      } catch(AccessDeniedException e) {
         throw new S3Exception(S3ErrorCode.AccessDenied, e);
      } catch (NoSuchFileException e) {
         throw new S3Exception(S3ErrorCode.AccessDenied, e);
      } catch (IllegalArgumentException e) {
         throw new S3Exception(S3ErrorCode.InvalidArgument, e);
      } catch (IllegalStateException | IOException e) {
         throw new S3Exception(S3ErrorCode.InternalError, e);
      }

      // Start at the marker, or else at the prefix without its trailing separator
      String startPath;
      if (!Strings.isNullOrEmpty(marker)) {
         startPath = marker;
      } else if (!Strings.isNullOrEmpty(prefix)) {
         // e.g. prefix "a/b/" starts at "a/b", so "a/b" itself is met as an entry of "a".
         startPath = prefix.endsWith(SEPARATOR) ? prefix.substring(0, prefix.length() - 1) : prefix;
      } else {
         startPath = null;
      }
      String dirToPush = startPath;

      String firstRelativeMarker = null;

      // Walks up from the start path's parent, adding each directory at the front, e.g. "a/b/c"
      // adds "a/b", then "a", then the root. It stops after the root or after the first directory
      // outside the prefix's path.
      do {
         dirToPush = parentPath(dirToPush);

         FileStatus parentDirectory = null;
         if (Strings.isNullOrEmpty(dirToPush))
            parentDirectory = volume;
         else {
            try {
               parentDirectory = client.openVolumeWithOptions(dirToPush, true, false);
            } catch (AccessDeniedException | NoSuchFileException e) {
               parentDirectory = null;
            } catch (IllegalArgumentException e) {
               throw new S3Exception(S3ErrorCode.InvalidArgument, e);
            } catch(IllegalStateException | IOException e) {
               throw new S3Exception(S3ErrorCode.InternalError, e);
            }
         }

         if (parentDirectory == null) {
            // A missing directory discards the directories collected below it
            if (!directoryStack.isEmpty()) {
               // The marker is cleared too, so it is recomputed against the next directory found.
               directoryStack.clear();
               firstRelativeMarker = null;
            }

            // continue jumps to the loop condition, so the walk still moves one level up.
            continue;
         }

         directoryStack.addFirst(parentDirectory);
         // Computed once against the deepest directory, which stays last on the stack because
         // parents go in front.
         if (firstRelativeMarker == null) {
            firstRelativeMarker = relativeChildName(startPath);
         }

         // Continue if within prefix and not at the root
      } while (isWithinPrefix(dirToPush) && !Strings.isNullOrEmpty(dirToPush));

      // null means the deepest directory is listed from its start.
      return firstRelativeMarker;
   }

   /**
    * Verifies the directory against the supplied prefix search term.
    *
    * @return true if the current entry matches the prefix or false if no more elements match the
    *         prefix.
    */
   private boolean matchesPrefix(FileStatus info) {
      if (Strings.isNullOrEmpty(prefix)) {
         return true;
      }

      // Directories on the way to the prefix match as well
      if (info.isDirectory() && isWithinPrefix(info.getPath())) {
         return true;
      }

      return info.getPath().startsWith(prefix);
   }

   /**
    * Filters directories to be either:
    * <ul>
    *    <li>the prefix's search directories (support paths up the prefix)</li>
    *    <li>a child of the prefix's search directory (restrict by prefix)</li>
    * </ul>
    */
   private boolean isWithinPrefix(String path) {
      // For prefix "a/b/c" (parent "a/b"): "a/b" and "a/b/cd" are within, "a" and "a/b/d" are not.
      if (Strings.isNullOrEmpty(prefix))
         return true;

      if (Strings.isNullOrEmpty(path))
         // Inclusion of root for the search directory
         return Strings.isNullOrEmpty(prefixParentDirectory);

      if (Strings.isNullOrEmpty(prefixParentDirectory))
         return false;

      if (path.length() == prefixParentDirectory.length())
         return path.equals(prefixParentDirectory);

      return path.startsWith(
            prefix.length() > prefixParentDirectory.length() ? prefix : prefixParentDirectory + SEPARATOR);
   }

   /**
    * Checks whether a directory has at least one visible child entry.
    *
    * @param path
    *           path of a directory to verify the existence of a child for
    * @return true if any accessible child exists for the directory
    */
   private boolean hasChildEntries(String path) {
      try {
         Iterator<FileStatus> iter =
               client.listDirectory(path, ListingFilter.INSTANCE, null, 1, false, false);
         return iter.hasNext();
      } catch (AccessDeniedException | NoSuchFileException e) {
         // Inaccessible or vanished directories count as empty.
         return false;
      } catch (IllegalArgumentException e) {
         lastException = new S3Exception(S3ErrorCode.InvalidArgument, e);
         throw new RuntimeException(lastException);
      } catch (IllegalStateException | IOException e) {
         lastException = new S3Exception(S3ErrorCode.InternalError, e);
         throw new RuntimeException(lastException);
      }
   }

   /**
    * @param marker
    *           S3 marker/prefix
    * @return path of the parent directory of the marker or null if not applicable
    */
   private static String parentPath(String marker) {
      // e.g. "a/b/c" gives "a/b", "a/" gives "a", while "abc" and "/abc" give null.
      if (!Strings.isNullOrEmpty(marker)) {
         int lastSlash = marker.lastIndexOf(SEPARATOR);
         if (lastSlash > 0) {
            return marker.substring(0, lastSlash);
         }
      }
      return null;
   }

   @Override
   public String toString() {
      return "directory stack: " + directoryStack.toString() + ", marker: " + marker + ", prefix: "
            + prefix + ", prefixParentDirectory: " + prefixParentDirectory + ", readdir batch limit: " + batchLimit;
   }

   @Override
   public UploadPageToken next() {
      return nextEntry();
   }

}
