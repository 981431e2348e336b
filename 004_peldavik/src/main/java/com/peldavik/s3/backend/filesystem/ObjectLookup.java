package com.peldavik.s3.backend.filesystem;

import com.peldavik.client.FileStatus;
import com.peldavik.s3.acl.StoredObject;

/**
 * Finds the object a listed file system entry stands for.
 */
public interface ObjectLookup {

    /**
     * @param isPrefixDirectory the entry is the directory the listing prefix names.
     * @return the object, or null when the entry stands for none (e.g. a plain directory).
     */
    StoredObject findObject(FileStatus entry, boolean isPrefixDirectory);
}
