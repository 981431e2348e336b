package com.peldavik.client;

import com.google.common.base.Strings;
import com.peldavik.proto.GlobalTypes$XAttr;
import com.peldavik.proto.MRCLOWLEVEL$Stat;

import java.io.File;

/**
 * A file or directory of a volume: its path relative to the volume root ("a/b", "" for the root)
 * and, once stat'ed, its attributes.
 */
public class FileStatus {
    private static final int S_IFMT = 0170000;
    private static final int S_IFDIR = 0040000;

    private final String parent;
    private final String name;
    private final MRCLOWLEVEL$Stat stat;

    /**
     * parent: the client's working directory, relative to the volume root ("" or null for the root);
     * name: the path below it (may be null).
     */
    public FileStatus(String parent, String name) {
        this(parent, name, null);
    }

    private FileStatus(String parent, String name, MRCLOWLEVEL$Stat stat) {
        this.parent = Strings.nullToEmpty(parent);
        this.name = Strings.nullToEmpty(name);
        this.stat = stat;
    }

    /** The same entry with the given attributes. */
    public FileStatus withStat(MRCLOWLEVEL$Stat newStat) {
        return new FileStatus(parent, name, newStat);
    }

    /** The path relative to the working directory (e.g. an S3 bucket's root), without leading separator. */
    public String getPath() {
        return name;
    }

    /** The entry of the given name in this directory. */
    public FileStatus child(String childName) {
        return new FileStatus(parent, name.isEmpty() ? childName : name + File.separator + childName);
    }

    /** The last element of the path. */
    public String getName() {
        return PathNames.lastSegment(getFullPath());
    }

    /** The path from the volume root, with leading separator. */
    public String getFullPath() {
        if (parent.isEmpty()) {
            return File.separator + name;
        }
        return File.separator + (name.isEmpty() ? parent : parent + File.separator + name);
    }

    public MRCLOWLEVEL$Stat getStat() {
        return stat;
    }

    public boolean isDirectory() {
        return stat != null && (stat.getPosixAttrs().getMode() & S_IFMT) == S_IFDIR;
    }

    /** Whether the entry belongs to a snapshot (a version of the volume other than the current). */
    public boolean isSnapshot() {
        return stat != null && stat.getSnapshotVersion() > 0;
    }

    /** Whether the entry carries extended attributes. */
    public boolean hasMetadata() {
        return stat != null && stat.getXattrs().getXattrsCount() > 0;
    }

    /** The value of an extended attribute, null if it is not set. */
    public String getAttribute(String attributeName) {
        if (stat == null) {
            return null;
        }
        for (GlobalTypes$XAttr xattr : stat.getXattrs().getXattrsList()) {
            if (xattr.getName().equals(attributeName)) {
                return xattr.getValue().toStringUtf8();
            }
        }
        return null;
    }

    public long getSizeInBytes() {
        return stat == null ? 0 : stat.getPosixAttrs().getSize();
    }

    /** Access time, in seconds. */
    public long getAtime() {
        return stat == null ? 0 : stat.getPosixAttrs().getAtimeS();
    }

    /** Change time, in seconds. */
    public long getCtime() {
        return stat == null ? 0 : stat.getPosixAttrs().getCtimeS();
    }

    /** Modification time, in seconds. */
    public long getMtime() {
        return stat == null ? 0 : stat.getPosixAttrs().getMtimeS();
    }

    @Override
    public String toString() {
        return getFullPath();
    }
}
