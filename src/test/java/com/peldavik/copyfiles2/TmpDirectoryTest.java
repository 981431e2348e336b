/*
 * Tests how TmpDirectory finds or creates a task's temporary directory, and one DirectoryMapper
 * path, with the destination interfaces replaced by recording proxies. Each proxied call is stored
 * as its method name followed by its arguments and returns null, so a test answers a request
 * afterwards by taking the ResultHandler from the last argument of the latest call and calling
 * succeed or fail on it. The shared `caller` handler stores whatever completes it in `outcome`.
 */
package com.peldavik.copyfiles2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.metadata.DirEntry;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.task.progress.BaseTaskProgress;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class TmpDirectoryTest {

    /** The calls made on the destination, each as its method name and arguments. */
    final List<Object[]> calls = new ArrayList<>();
    /**
     * Starts as "none", so a later null here shows that the caller was completed with a null
     * result rather than never completed.
     */
    Object outcome = "none";

    /**
     * Raw type, because the tests complete it with results of different types.
     */
    final ResultHandler caller = new ResultHandler<Object, Object>() {
        @Override
        public void onSuccess(Object result) {
            outcome = result;
        }

        @Override
        public void onFailure(Object error) {
            outcome = error;
        }
    };

    /**
     * Returns a dynamic proxy for one interface whose every method appends {name, args...} to
     * `calls` and returns null, so it suits methods that answer through a handler argument rather
     * than a return value.
     */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {type}, (proxy, method, args) -> {
                    Object[] call = new Object[args.length + 1];
                    call[0] = method.getName();
                    System.arraycopy(args, 0, call, 1, args.length);
                    calls.add(call);
                    return null;
                }));
    }

    /**
     * The task id "t7" gives the directory name ".tmp-peldavik-task-t7" checked below; the second
     * argument is null.
     */
    private TmpDirectory tmpDir() {
        CopyWorkerApi api = recorder(CopyWorkerApi.class);
        TaskContext task = new TaskContext(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskId("t7").build(),
                new BaseTaskProgress(com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress.getDefaultInstance()));
        return new TmpDirectory(task, null, api);
    }

    private static RPC$RPCHeader$ErrorResponse error(RPC$ErrorType type, RPC$POSIXErrno errno) {
        return RPC$RPCHeader$ErrorResponse.newBuilder().setErrorType(type).setPosixErrno(errno).setErrorMessage("x").build();
    }

    /**
     * Relies on each recorded method taking its ResultHandler as its last argument.
     */
    private ResultHandler lastHandler() {
        Object[] call = calls.get(calls.size() - 1);
        return (ResultHandler) call[call.length - 1];
    }

    @Test
    void anExistingTmpDirIsReused() {
        TmpDirectory dir = tmpDir();
        dir.createIfNecessary(caller);
        assertEquals("createDirectory", calls.get(0)[0]);
        // Index 2 of a recorded call is the method's second argument, here the directory name
        // being looked up.
        assertEquals(ByteString.copyFromUtf8(".tmp-peldavik-task-t7"), calls.get(0)[2]);
        // The lookup answers with id 57: the directory takes that id, the caller is completed with
        // null, and no second call is made, so the call count stays at 1.
        lastHandler().succeed(57L);
        assertEquals(57, dir.getFileId());
        assertNull(outcome);
        assertEquals(1, calls.size());
    }

    @Test
    void aMissingTmpDirIsCreatedOwnerOnly() {
        TmpDirectory dir = tmpDir();
        dir.createIfNecessary(caller);
        // ENOENT from the lookup makes TmpDirectory create the directory through copyFileData,
        // whose fourth argument is the mode 0700 (octal, 448 decimal: read, write and execute for
        // the owner only).
        lastHandler().fail(error(RPC$ErrorType.ERRNO, RPC$POSIXErrno.POSIX_ERROR_ENOENT));
        assertEquals("copyFileData", calls.get(1)[0]);
        assertEquals(0700, calls.get(1)[4]);
        // Only the file id matters here: the 58 it returns becomes the directory's id.
        lastHandler().succeed(new TargetFileInfo() {
            public long getFileId() {
                return 58;
            }

            public ByteString getName() {
                return null;
            }

            public long getParentId() {
                return 1;
            }

            public com.peldavik.proto.MRCEXTENDED$CreateTmpFileResponse$TargetFileState getTargetFileState() {
                return null;
            }
        });
        assertEquals(58, dir.getFileId());
        assertNull(outcome);
    }

    @Test
    void otherLookupErrorsFailTheCaller() {
        tmpDir().createIfNecessary(caller);
        RPC$RPCHeader$ErrorResponse denied = error(RPC$ErrorType.ERRNO, RPC$POSIXErrno.POSIX_ERROR_EACCES);
        // Any lookup error other than ENOENT, here EACCES, goes to the caller unchanged and no
        // creation is attempted.
        lastHandler().fail(denied);
        assertEquals(denied, outcome);
        assertEquals(1, calls.size());
    }

    @Test
    void aFileInAnUnmappedDirectoryHasItMadeUnderItsParent() {
        // Runnable::run makes the executor run each task inline, so callbacks complete on the test
        // thread; both proxies append to the same `calls` list.
        DirectoryMapper mapper = new DirectoryMapper(null, new TaskExecutor(Runnable::run),
                recorder(CopyWorkerClient.class), recorder(CopyWorkerApi.class), false, ByteString.EMPTY);
        // initRoot records no call on either proxy, since the first recorded call below is
        // mapEntry's ensureFile.
        mapper.initRoot(caller);
        // ensureFile is asked with the 5 given to the DirEntry; once it answers with a directory
        // record, commitFile follows with 1 as its first argument.
        mapper.mapEntry(new CopyFileEntry(new DirEntry(FileMetadataRecord.createPlaceholder("a", 1, 1), 5,
                ByteString.copyFromUtf8("a"))), caller);
        assertNull(outcome, "not skipped");
        assertEquals("ensureFile", calls.get(0)[0]);
        assertEquals(5L, calls.get(0)[1]);
        lastHandler().succeed(FileMetadataRecord.createSampleFile("d", 5));
        assertEquals("commitFile", calls.get(1)[0]);
        assertEquals(1L, calls.get(1)[1]);
    }
}
