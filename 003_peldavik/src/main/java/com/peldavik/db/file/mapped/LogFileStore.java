package com.peldavik.db.file.mapped;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;

/** Releases the mappings of memory mapped log files. */
public final class LogFileStore {
    public static final LogFileStore INSTANCE = new LogFileStore();

    private LogFileStore() {
    }

    /** Unmaps the buffer at once, so that the file can be resized; the buffer must not be used afterwards. */
    public void unmap(MappedByteBuffer buffer) throws ErrorResponseException {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field field = unsafeClass.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Method invokeCleaner = unsafeClass.getMethod("invokeCleaner", java.nio.ByteBuffer.class);
            invokeCleaner.invoke(field.get(null), buffer);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e);
        }
    }
}
