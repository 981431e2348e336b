package com.peldavik.common;

import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.io.IOException;

/** Parses messages from protobuf text format. */
public class ProtoTextParser<T extends Message> {

    private final T prototype;

    public ProtoTextParser(T prototype) {
        this.prototype = prototype;
    }

    /** Throws IOException (TextFormat.ParseException) for text that is not a valid message. */
    @SuppressWarnings("unchecked")
    public T parse(String text) throws IOException {
        Message.Builder builder = prototype.newBuilderForType();
        TextFormat.merge(text, builder);
        return (T) builder.build();
    }
}
