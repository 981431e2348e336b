/*
 * Holds the parsed objects of a batch delete and the quiet flag, which decides whether successful
 * deletes are listed in the reply.
 */
package com.peldavik.s3.request2;

import java.util.Collection;

public class DeleteRequest {
    private final Collection<ObjectIdentifier> objects;
    private final boolean quiet;

    DeleteRequest(Collection<ObjectIdentifier> objects, boolean quiet) {
        this.objects = objects;
        this.quiet = quiet;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public Collection<ObjectIdentifier> getObjects() {
        return objects;
    }
}
