package com.peldavik.s3.upload;

import com.peldavik.client.FileSystemClient;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.s3.acl.ObjectType;
import com.peldavik.s3.request2.AccessPolicy;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;

import java.io.IOException;
import java.nio.file.NoSuchFileException;

/**
 * Stores a changed access policy of an object.
 */
abstract class ObjectPermissions {

    private ObjectPermissions() {
    }

    /**
     * Writes the policy to the file that holds the object's data: dataPath is that file (the
     * object's own path, or the data file inside a directory of the object's name), objectName
     * the object's key.
     */
    static void setPermissions(FileSystemClient client, String dataPath, String objectName,
                               AccessPolicy policy, ObjectType type) throws S3Exception {
        try {
            ObjectWriter.writeAcl(client, dataPath, policy, type);
            ObjectWriter.grantSearch(client, dataPath, policy);
        } catch (AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (NoSuchFileException e) {
            throw new S3Exception(S3ErrorCode.NoSuchKey, e);
        } catch (DispatcherException e) {
            throw S3Exception.fromDispatcherException(e);
        } catch (IOException | RuntimeException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }
}
