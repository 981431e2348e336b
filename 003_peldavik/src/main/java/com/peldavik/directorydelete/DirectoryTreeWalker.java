/*
 * Walks the directories below a root depth first, sending the client's pair request for each one
 * after all of its subdirectories and skipping FilePath.ROOT. start lists the root, and
 * ChildListCallback pushes each listing as a DirectoryFrame. walkNext then lists the top frame's
 * next child, lists that directory again with the frame's contents, or pops the frame and sends
 * the request, whose WalkerStepCallback calls walkNext again. Each step starts at most one
 * request, and the walk ends through callback.succeed or callback.fail.
 */
package com.peldavik.directorydelete;

import com.google.protobuf.ByteString;
import com.peldavik.client.ForwardingClient;
import com.peldavik.common.FilePath;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.DirEntry;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.proto.RPC$UserCredentials;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.function.Predicate;

public class DirectoryTreeWalker {

    /**
     * Passed as the page size of every filterFiles call.
     */
    private static final int PAGE_SIZE = 1000;
    final ResultHandler callback;
    /**
     * The tail is the top; only ChildListCallback pushes and only walkNext pops.
     */
    final Deque stack;
    private final FileMetadataRecord root;
    private final ByteString rootPath;

    private final MetadataRequestFactory metadataStore;
    private final ForwardingClient client;
    private final ByteString volumeId;
    private final RPC$UserCredentials credentials;

    public DirectoryTreeWalker(ForwardingClient client,
            MetadataRequestFactory metadataStore,
            RPC$UserCredentials credentials,
            ByteString volumeId,
            ByteString rootPath,
            FileMetadataRecord root,
            ResultHandler callback)
    {
        this.root = root;
        assert root.getFileType() == FileType.DIRECTORY;
        this.rootPath = rootPath;
        this.client = client;
        this.metadataStore = metadataStore;
        this.volumeId = volumeId;
        this.credentials = credentials;
        this.callback = callback;
        stack = new ArrayDeque();
    }

    public void start() {
        listChildren(root, rootPath, null);
    }

    /**
     * If possible, walks down one edge (child).
     */
    final void walkNext() {
        WalkerStepCallback callback = new WalkerStepCallback(this);
        if (stack.isEmpty()) {
            // Reached after the root frame's request completes, or when the root listing itself
            // failed and nothing was pushed.
            this.callback.succeed(null);
            return;
        }

        DirectoryFrame frame = (DirectoryFrame) stack.peekLast();
        Iterator children = frame.children;
        if (children.hasNext()) {
            DirEntry child = (DirEntry) children.next();
            // Child paths are joined with "/": parent "/a" and child "b" give "/a/b".
            listChildren(
                child.getRecord(),
                frame.path.concat(SLASH).concat(child.getName()),
                null);
        } else if (frame.contents != null) {
            // The popped frame is replaced by the frame of the new listing, so the directory keeps
            // its depth.
            stack.removeLast();
            listChildren(frame.entry, frame.path, frame.contents);
        } else {
            DirectoryFrame currentFrame = (DirectoryFrame) stack.removeLast();
            if (!currentFrame.path.equals(FilePath.ROOT)) {
                client.sendPairRequestAsync(
                    volumeId,
                    currentFrame.path,
                    currentFrame.entry.getId(),
                    callback);
            } else {
                // A frame whose path is FilePath.ROOT gets no request and ends the walk at once.
                this.callback.succeed(null);
            }
        }
    }

    private void listChildren(FileMetadataRecord entry, ByteString path, byte[] bytes) {
        ChildListCallback cb = new ChildListCallback(this, entry, path);
        metadataStore.filterFiles(
            credentials,
            volumeId,
            Long.valueOf(entry.getId()),
            bytes,
            PAGE_SIZE,
            false,
            createDirectoryFilter(),
            cb);
    }

    private Predicate createDirectoryFilter() {
        return new DirectoryPredicate(this);
    }

    private static final ByteString SLASH = ByteString.copyFromUtf8("/");
}
