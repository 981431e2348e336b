/*
 * Walks a bucket's directory tree depth-first in path order and turns entries into page tokens
 * that hold a stored object, a common prefix or both. The constructor checks prefix and marker,
 * then initStack stacks the existing directories above them and openListing lists the deepest one
 * from the marker's child name. nextEntry descends by pushing a directory and listing it from the
 * start, and backtrack pops a finished directory and resumes its parent just after it. Failures
 * inside iteration are kept in lastError and thrown wrapped in RuntimeException, because the
 * Iterator methods cannot throw S3Exception.
 */
package com.peldavik.s3.backend.filesystem;

import com.google.common.base.Strings;
import com.peldavik.client.FileStatus;
import com.peldavik.client.FileSystemClient;
import com.peldavik.client.PathComparator;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;
import com.peldavik.s3.acl.HeaderName;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.upload.UploadPageToken;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;

/**
 * Iterates over entries in a bucket. Ignores internal metadata files, see {@link InternalKeyFilter}.
 *
 * Directories that are descended into are pushed onto a stack. Once the iterator reaches the
 * end of a listing, the directory is removed from the stack and the listing of its parent
 * directory continues after it.
 *
 * This allows to provide additional services like simulated subdirectory-markers and removal
 * of deleted objects that exist in versioned responses.
 */
public class ObjectListingIterator  implements Iterator  {

    /**
     * Keys are split on the platform file separator, so prefix, marker and entry paths are
     * compared using it.
     */
    static final String separator = File.separator;
    private final FileSystemClient client;
    private final ObjectLookup lookup;
    /**
     * First element is the outermost directory initStack found, last is the directory whose
     * listing is open; backtrack never pops the first one.
     */
    private final Deque<FileStatus> dirStack;
    private final int batchLimit;
    /**
     * Replaced on every push and pop, so a parent's position is not kept but recovered from the
     * child's name.
     */
    private Iterator currentListing;
    /**
     * Lets callers read the S3 error code behind a RuntimeException thrown from hasNext or
     * nextEntry.
     */
    private S3Exception lastError;
    private final String marker;
    private final String prefix;
    /**
     * Directory holding the prefix's last component, e.g. "a/b" for prefix "a/b/c" and null for
     * "abc".
     */
    private final String prefixParent;
    private final boolean recursive;
    private boolean skipDeleteMarkers;

    @SneakyThrows
    public ObjectListingIterator(FileSystemClient client, ObjectLookup lookup, String prefix, String marker, String delimiter, int batchLimit, boolean skipDeleteMarkers) {
        assert client != null;
        assert lookup != null;
        if (!Strings.isNullOrEmpty(prefix) && prefix.startsWith(separator)) {
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        }
        if (!Strings.isNullOrEmpty(marker) && marker.startsWith(separator)) {
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        }
        // A marker outside the prefix, e.g. prefix "a/" with marker "b/x", is rejected; if either
        // one is empty this check is skipped.
        if (!Strings.isNullOrEmpty(prefix) && !Strings.isNullOrEmpty(marker) && !marker.startsWith(prefix)) {
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        }
        this.client = client;
        this.lookup = lookup;
        this.dirStack = new ArrayDeque<>();
        this.batchLimit = batchLimit;
        this.marker = marker;
        this.prefix = prefix;
        this.prefixParent = parentDirectory(prefix);
        // Only a delimiter equal to the separator gives the folder-style listing with common
        // prefixes; any other delimiter, null included, descends into every directory.
        this.recursive = !separator.equals(delimiter);
        this.skipDeleteMarkers = skipDeleteMarkers;
        // initStack must run first, since openListing lists whichever directory it left last on
        // the stack.
        this.openListing(this.initStack());
    }

    @Override
    public boolean hasNext() {
        // Pops finished directories until one still has raw entries; a true result does not
        // promise that nextEntry will return a token, as it may filter all remaining entries and
        // return null.
        do {
            if (!this.currentListing.hasNext()) continue;
            return true;
        } while(this.backtrack());

        return false;
    }

    public UploadPageToken nextEntry() {
        // Each pass takes one raw entry from the open listing, backtracking to the parent when it
        // runs dry.
        while (this.currentListing.hasNext() || this.backtrack()) {
            if (!this.currentListing.hasNext()) {
                continue;
            }

            FileStatus entry = (FileStatus) this.currentListing.next();
            // Delete markers are recognised only by this attribute holding exactly "true".
            if (this.skipDeleteMarkers && "true".equals(entry.getAttribute(HeaderName.OBJECT_DELETE_MARKER.getKey()))) {
                continue;
            }

            // Listings are in path order, so the first entry past the prefix ends the walk and the
            // method returns null even if other directories are still stacked.
            if (!this.matchesPrefix(entry)) {
                break;
            }

            // The directory is pushed before it is returned, so its children follow it,
            // depth-first; in folder mode only the prefix's parent is entered, e.g. "x" for prefix
            // "x/".
            if (entry.isDirectory() && (this.recursive || entry.getPath().equals(this.prefixParent))) {
                this.pushDirectory(entry);
            }
            // skips the marker itself and the directories that contain it
            if (!Strings.isNullOrEmpty(this.marker) && this.marker.startsWith(entry.getPath())) {
                // With marker "a/b/c.txt" the entries "a", "a/b" and "a/b/c.txt" are skipped here,
                // after "a" and "a/b" have been pushed so the walk still descends towards the
                // marker.
                continue;
            }

            assert (Strings.isNullOrEmpty(this.marker) || PathComparator.compare(this.marker, entry.getPath()) < 0) : this.marker + " >= " + entry.getPath();
            // Example: prefix "x/" and directory entry "x" give true, so that folder is looked up
            // as an object and never reported as a common prefix.
            boolean isPrefixDirectory = (entry.getPath() + separator).equals(this.prefix);

            StoredObject object = this.lookup.findObject(entry, isPrefixDirectory);
            String commonPrefix = null;
            // A directory that holds a plain stored object and has no children is reported only as
            // that object; any other directory in folder mode becomes a common prefix ending in
            // the separator.
            if (!this.recursive && entry.isDirectory() && !isPrefixDirectory
                    && (object == null || object.isDirectory() || this.hasChildren(entry.getPath()))) {
                commonPrefix = entry.getPath() + separator;
            }
            if (object != null || commonPrefix != null) {
                return new UploadPageToken(object, commonPrefix);
            }
        }
        // Null means either every stacked directory is exhausted or the walk has passed the
        // prefix.
        return null;
    }

    public S3Exception getLastError() {
        return this.lastError;
    }

    /**
     * The bottom directory is never popped, so it acts as the end of the walk; after popping "a/b"
     * the listing of "a" resumes from the name "b".
     */
    private boolean backtrack() {
        if (this.dirStack.size() > 1) {
            String directoryPath = this.dirStack.removeLast().getPath();

            try {
                this.openListing(this.toChildMarker(directoryPath));
                // The first resumed entry is dropped, taken to be the directory just finished.
                if (this.currentListing.hasNext()) {
                    this.currentListing.next();
                }

                return true;
            } catch (S3Exception ex) {
                this.lastError = ex;
                throw new RuntimeException(ex);
            }
        } else {
            return false;
        }
    }

    /**
     * The current listing is dropped here and opened again by backtrack once this directory is
     * done.
     */
    private void pushDirectory(FileStatus directory) {
        assert this.dirStack.isEmpty() || directory.getPath().startsWith(this.dirStack.getLast().getPath());

        try {
            this.dirStack.addLast(directory);
            this.openListing(null);
        } catch (S3Exception ex) {
            this.lastError = ex;
            throw new RuntimeException(ex);
        }
    }

    private void openListing(String startMarker) throws S3Exception {
        if (this.dirStack.isEmpty()) {
            this.currentListing = Collections.emptyIterator();
        } else {
            try {
                // A directory that is missing or not readable yields an empty listing, so it is
                // silently skipped; other failures become S3 errors.
                this.currentListing = this.client.listDirectory(this.dirStack.getLast().getPath(), InternalKeyFilter.INSTANCE, startMarker, this.batchLimit + 1, true, false);
            } catch (AccessDeniedException | NoSuchFileException ex) {
                this.currentListing = Collections.emptyIterator();
            } catch (IllegalArgumentException ex) {
                throw new S3Exception(S3ErrorCode.InvalidArgument, ex);
            } catch (IllegalStateException | IOException ex) {
                throw new S3Exception(S3ErrorCode.InternalError, ex);
            }

        }
    }

    /**
     * Turns a full path into the name of its first component below the top directory, e.g. top "a"
     * and path "a/b/c.txt" give "b".
     */
    private String toChildMarker(String path) {
        if (path == null) {
            return null;
        } else {
            assert !this.dirStack.isEmpty() : "Marker parent directory was not properly resolved.";

            FileStatus parent = this.dirStack.getLast();
            assert path.startsWith(parent.getPath());

            return firstPathComponent(path.substring(parent.getPath().length()));
        }
    }

    /**
     * Examples: "/b/c" and "b/c" give "b", "c.txt" stays "c.txt", and "" or "/" give null.
     */
    static String firstPathComponent(String path) {
        String relative = path.startsWith(separator) ? path.substring(1) : path;
        if (Strings.isNullOrEmpty(relative)) {
            return null;
        } else {
            assert !relative.startsWith(separator);

            return relative.indexOf(separator, 0) != -1 ? relative.substring(0, relative.indexOf(separator, 0)) : relative;
        }
    }

    /**
     * Walks up the path of the marker or the prefix and collects all existing parent directories
     * on the stack.
     *
     * @return the entry name within the deepest directory at which the listing starts
     */
    private String initStack() throws S3Exception {
        FileStatus root;
        try {
            // Unlike subdirectories, a missing or unreadable root fails the whole listing with
            // AccessDenied.
            root = this.client.openVolumeWithOptions(null, true, false);
        } catch (AccessDeniedException | NoSuchFileException ex) {
            throw new S3Exception(S3ErrorCode.AccessDenied, ex);
        } catch (IllegalArgumentException ex) {
            throw new S3Exception(S3ErrorCode.InvalidArgument, ex);
        } catch (IllegalStateException | IOException ex) {
            throw new S3Exception(S3ErrorCode.InternalError, ex);
        }

        String start;
        // The marker wins over the prefix because it must lie inside the prefix, so it points
        // deeper; a trailing separator is cut so "a/b/" walks up from "a/b".
        if (!Strings.isNullOrEmpty(this.marker)) {
            start = this.marker;
        } else if (!Strings.isNullOrEmpty(this.prefix)) {
            start = this.prefix.endsWith(separator) ? this.prefix.substring(0, this.prefix.length() - 1) : this.prefix;
        } else {
            start = null;
        }

        String path = start;
        String childMarker = null;

        // Walks upward one parent per pass and adds each found directory to the front; the loop
        // runs once past the prefix's parent, e.g. prefix "a/b/c" stacks "a" and "a/b", so leaving
        // "a/b" resumes in "a" and hits the first entry outside the prefix.
        do {
            path = parentDirectory(path);

            FileStatus directory;
            if (Strings.isNullOrEmpty(path)) {
                directory = root;
            } else {
                try {
                    directory = this.client.openVolumeWithOptions(path, true, false);
                } catch (AccessDeniedException | NoSuchFileException ex) {
                    directory = null;
                } catch (IllegalArgumentException ex) {
                    throw new S3Exception(S3ErrorCode.InvalidArgument, ex);
                } catch (IllegalStateException | IOException ex) {
                    throw new S3Exception(S3ErrorCode.InternalError, ex);
                }
            }

            if (directory != null) {
                this.dirStack.addFirst(directory);
                // Set only from the deepest directory found, while it is still the last one on the
                // stack, so the listing starts at the marker's name inside it.
                if (childMarker == null) {
                    childMarker = this.toChildMarker(start);
                }
            } else if (!this.dirStack.isEmpty()) {
                this.dirStack.clear();
                childMarker = null;
            }
        } while (this.isWithinPrefix(path) && !Strings.isNullOrEmpty(path));

        return childMarker;
    }

    /**
     * @param entry Object entry
     * @return true if the directory entry is relevant for further processing, false otherwise;
     * i.e. if the <i>entryName</i> comes before or after the prefix
     */
    private boolean matchesPrefix(FileStatus entry) {
        // Example for prefix "a/b/c": directory "a/b" and file "a/b/cat.txt" match, while "a/b/d"
        // does not and ends the walk.
        if (Strings.isNullOrEmpty(this.prefix)) {
            return true;
        } else if (entry.isDirectory() && this.isWithinPrefix(entry.getPath())) {
            return true;
        } else {
            return entry.getPath().startsWith(this.prefix);
        }
    }

    /**
     * Returns whether the given directory path may lead to keys that match the prefix.
     */
    private boolean isWithinPrefix(String path) {
        // Examples for prefix "a/b/c": "a/b" is within, "a/x" is not, "a/b/cd" is within; for
        // prefix "photos", "photos2" is within and an empty path is too.
        if (Strings.isNullOrEmpty(this.prefix)) {
            return true;
        } else if (Strings.isNullOrEmpty(path)) {
            return Strings.isNullOrEmpty(this.prefixParent);
        } else if (Strings.isNullOrEmpty(this.prefixParent)) {
            return path.startsWith(this.prefix);
        } else if (path.length() == this.prefixParent.length()) {
            return path.equals(this.prefixParent);
        } else {
            String required = this.prefix.length() > this.prefixParent.length() ? this.prefix : this.prefixParent + separator;
            return path.startsWith(required);
        }
    }

    private boolean hasChildren(String path) {
        try {
            // A single entry is enough to tell whether the directory is empty; a missing or
            // unreadable directory counts as empty.
            return this.client.listDirectory(path, InternalKeyFilter.INSTANCE, null, 1, false, false).hasNext();
        } catch (AccessDeniedException | NoSuchFileException ex) {
            return false;
        } catch (IllegalArgumentException ex) {
            this.lastError = new S3Exception(S3ErrorCode.InvalidArgument, ex);
            throw new RuntimeException(this.lastError);
        } catch (IllegalStateException | IOException ex) {
            this.lastError = new S3Exception(S3ErrorCode.InternalError, ex);
            throw new RuntimeException(this.lastError);
        }
    }

    /**
     * Examples: "a/b/c" gives "a/b", "a/" gives "a", and "a" or "/a" give null.
     */
    private static String parentDirectory(String path) {
        if (Strings.isNullOrEmpty(path)) return null;

        int lastSeparator = path.lastIndexOf(separator);
        return lastSeparator > 0 ? path.substring(0, lastSeparator) : null;
    }

    @Override
    public String toString() {
        return "directory stack: " + this.dirStack.toString() + ", marker: " + this.marker + ", prefix: " + this.prefix + ", prefixParentDirectory: " + this.prefixParent + ", readdir batch limit: " + this.batchLimit;
    }

    /**
     * Unlike a usual Iterator, this may return null when every remaining entry was filtered out.
     */
    @Override
    public Object next() {
        return this.nextEntry();
    }

}
