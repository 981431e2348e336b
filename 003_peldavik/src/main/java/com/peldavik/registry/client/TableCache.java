/*
 * Holds one registry table as raw key and value bytes in a concurrent map that the database
 * subscription fills from its change stream, and decodes a value on demand with the prototype
 * message's parser.
 */
package com.peldavik.registry.client;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import lombok.SneakyThrows;

import java.util.concurrent.ConcurrentHashMap;

public class TableCache extends ConcurrentHashMap<ByteString, ByteString> {

    private Message prototype;

    TableCache(Message prototype) {
        this.prototype = prototype;
    }

    @SneakyThrows
    public Message parseValue(ByteString key) {
        ByteString value = get(key);
        try {
            return prototype.getParserForType().parseFrom(value);
        } catch (InvalidProtocolBufferException e) {
            // Decode failures are rethrown as ErrorResponseException.
            throw new ErrorResponseException(e);
        }
    }

}
