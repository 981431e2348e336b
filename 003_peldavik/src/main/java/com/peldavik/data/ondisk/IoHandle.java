package com.peldavik.data.ondisk;

import java.io.Closeable;
import java.io.IOException;

/** A device resource held for the duration of a storage operation. */
public interface IoHandle extends Closeable {
    @Override
    void close() throws IOException;
}
