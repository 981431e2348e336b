package com.peldavik.common;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;

/**
 * A path in a volume. Its components are the volume (first) and the names along the path, e.g.
 * volume "v1" and path "/a/b" give ["v1", "a", "b"]; a path without volume has only the names.
 */
public class FilePath {

    public static final ByteString SEPARATOR = ByteString.copyFromUtf8("/");
    public static final ByteString PATH_SEPARATOR = SEPARATOR;
    public static final ByteString ROOT = SEPARATOR;
    public static final ByteString ROOT_PATH = SEPARATOR;
    public static final ByteString PARENT_NAME = ByteString.copyFromUtf8("..");
    /** Stands for a parent directory that could not be found when a path is rebuilt. */
    public static final ByteString MISSING_PARENT = ByteString.copyFromUtf8("<missing>");
    /** The directory under which snapshots of a directory are reachable. */
    public static final String SNAPSHOTS_DIR = ".snapshots";
    public static final ByteString SNAPSHOTS_DIRECTORY = ByteString.copyFromUtf8(SNAPSHOTS_DIR);

    private final List<ByteString> components = new ArrayList<>();

    public FilePath(ByteString volume, ByteString path) {
        components.add(volume);
        addNames(path);
    }

    public FilePath(ByteString volume, String path) {
        this(volume, ByteString.copyFromUtf8(path));
    }

    public FilePath(ByteString path) {
        addNames(path);
    }

    public FilePath(String path) {
        this(ByteString.copyFromUtf8(path));
    }

    /** Joins parts with the separator: join("v1", "/a/b") gives "v1/a/b". */
    public static ByteString join(ByteString... parts) {
        ByteString result = ByteString.EMPTY;
        for (ByteString part : parts) {
            if (result.isEmpty()) {
                result = part;
            } else if (result.endsWith(SEPARATOR) || part.startsWith(SEPARATOR)) {
                result = result.concat(part);
            } else {
                result = result.concat(SEPARATOR).concat(part);
            }
        }
        return result;
    }

    public int getComponentCount() {
        return components.size();
    }

    public ByteString getComponent(int index) {
        return components.get(index);
    }

    /** The components from..to (both included) as a path, e.g. subPath(1, 2) of ["v", "a", "b"] is "/a/b". */
    public ByteString subPath(int from, int to) {
        ByteString path = ByteString.EMPTY;
        for (int i = from; i <= to; i++) {
            path = path.concat(SEPARATOR).concat(components.get(i));
        }
        return path.isEmpty() ? ROOT : path;
    }

    /** The last component; empty for a path without components. */
    public ByteString lastComponent() {
        return components.isEmpty() ? ByteString.EMPTY : components.get(components.size() - 1);
    }

    /** Whether the path lies in a snapshot: [volume, ".snapshots", snapshot, ...]. */
    public boolean isInSnapshot() {
        return components.size() >= 3 && components.get(1).equals(SNAPSHOTS_DIRECTORY);
    }

    /** The snapshot of a path in a snapshot (component 2). */
    public ByteString getSnapshotName() {
        return components.get(2);
    }

    public String getBaseName() {
        return lastComponent().toStringUtf8();
    }

    private void addNames(ByteString path) {
        for (String name : path.toStringUtf8().split("/")) {
            if (!name.isEmpty()) {
                components.add(ByteString.copyFromUtf8(name));
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilePath && components.equals(((FilePath) o).components);
    }

    @Override
    public int hashCode() {
        return components.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ByteString component : components) {
            sb.append('/').append(component.toStringUtf8());
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }
}
