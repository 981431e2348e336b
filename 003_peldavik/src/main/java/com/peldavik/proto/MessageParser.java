package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads single top-level fields of a serialized message without parsing the whole message. Queries
 * are added first, then parse() fills them in one pass; fields nobody asked for are skipped.
 */
public class MessageParser {

    private final ByteBuffer message;
    private final List<FieldValueParser> queries = new ArrayList<>();

    private MessageParser(ByteBuffer message) {
        this.message = message;
    }

    /** The buffer's position and limit are left as they are. */
    public static MessageParser createForSerializedProtoMessage(ByteBuffer message) {
        return new MessageParser(message.duplicate());
    }

    public MessageParser$ByteStringValue addByteStringQuery(int fieldNumber) {
        return add(new BytesValueParser(fieldNumber, null));
    }

    public MessageParser$LongValue addLongQuery(int fieldNumber) {
        return add(new Int64ValueParser(fieldNumber, null));
    }

    /** The value is defaultValue when the message lacks the field. */
    public MessageParser$LongValue addLongQuery(int fieldNumber, long defaultValue) {
        Int64ValueParser parser = new Int64ValueParser(fieldNumber, null);
        parser.longValue = defaultValue;
        return add(parser);
    }

    /** Tells whether the message holds the (message) field at all. */
    public MessageParser$HasTag addHasMessageQuery(int fieldNumber) {
        return add(new MarkerValueParser(fieldNumber, null, false));
    }

    private <T extends FieldValueParser> T add(T parser) {
        queries.add(parser);
        return parser;
    }

    public void parse() throws IOException {
        CodedInputStream stream = CodedInputStream.newInstance(message);
        int open = queries.size();
        for (int tag = stream.readTag(); tag != 0 && open > 0; tag = stream.readTag()) {
            FieldValueParser match = null;
            for (FieldValueParser query : queries) {
                if (query.matchesTag(ProtoHelper.toWireTypedTag(tag >>> 3)) && !(query.hasResult && !query.repeated)) {
                    match = query;
                    break;
                }
            }
            if (match == null) {
                stream.skipField(tag);
                continue;
            }
            if (match.parseValue(stream)) {
                open--;
            }
            if (match.isPacked()) {
                // Marker queries note the field without reading it.
                stream.skipField(tag);
            }
        }
    }
}
