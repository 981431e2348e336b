/*
 * Finishes an upload once its body has been streamed. On success it turns the md5 state into a
 * lowercase hex etag, commits the temporary file through ObjectUploader.finalizeObject and then
 * notifies the wrapped callback. On any failure it closes the md5 state, deletes the temporary
 * file and forwards the error to the wrapped callback.
 */
package com.peldavik.s3.upload;

import com.peldavik.client.FileSystemClient;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.backend.filesystem.Hasher;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;
import com.peldavik.util.BinaryCodec;

class UploadCompletionCallback implements Callback {

    final ObjectUploader owner;
    final Hasher md5State;
    final StoredObject object;
    final FileSystemClient client;
    final String tempPath;
    final String objectKey;
    final String expectedMd5;
    final boolean objExists;
    final Callback callback;

    UploadCompletionCallback(ObjectUploader owner, Hasher md5State,
                             StoredObject object, FileSystemClient client,
                             String tempPath, String objectKey,
                             String expectedMd5, boolean objExists,
                             Callback callback) {
        this.owner = owner;
        this.md5State = md5State;
        this.object = object;
        this.client = client;
        this.tempPath = tempPath;
        this.objectKey = objectKey;
        this.expectedMd5 = expectedMd5;
        this.objExists = objExists;
        this.callback = callback;
    }

    @Override
    public void onComplete() {
        try {
            // Lowercasing matters because finalizeObject compares this etag to the expected md5
            // with a case-sensitive equals; a mismatch throws BadDigest, which goes to onFailure.
            String etag = BinaryCodec.toHex(md5State.digest()).toLowerCase();
            ObjectUploader.finalizeObject(object, client, tempPath, objectKey,
                    expectedMd5, etag, objExists);
            callback.onComplete();
        } catch (RuntimeException e) {
            onFailure(new S3Exception(S3ErrorCode.InternalError, e));
        } catch (S3Exception e) {
            onFailure(e);
        }
    }

    @Override
    public void onFailure(S3Exception e) {
        md5State.close();
        ObjectUploader.deleteQuietly(client, tempPath);
        callback.onFailure(e);
    }
}
