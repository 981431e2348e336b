package com.peldavik.database.cursor;

import com.google.protobuf.Message;

/** An entry returned by a {@link Cursor}. */
public interface CursorEntry {
    byte[] getKey();

    /** Parses the value as a message of the type of the given default instance. */
    <M extends Message> M parseValue(M defaultInstance);
}
