/*
 * Holds a resume state of two longs and an optional byte array, and converts it to and from a
 * compact big-endian form: head, then tail, then the payload bytes, with trailing parts dropped
 * when unused. The accessors at the end are aliases: the payload serves as resume position or key,
 * head as position or cursor, and tail as segment total.
 */
package com.peldavik.maintenance;

import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;

public class PayloadBlob {
    private long head;
    private long tail;
    private volatile byte[] payload;

    public PayloadBlob(ByteString blob) {
        // An empty ByteString leaves head and tail at 0 and payload null, which isEmpty reports
        // and toByteString turns back into EMPTY.
        if (!blob.isEmpty()) {
            ByteBuffer buffer = ByteBuffer.wrap(blob.toByteArray());

            // A non-empty blob needs at least 8 bytes for head; tail and payload are read only if
            // bytes remain.
            head = buffer.getLong();
            if (buffer.remaining() > 0) {
                tail = buffer.getLong();
            }
            if (buffer.remaining() > 0) {
                payload = new byte[buffer.remaining()];
                buffer.get(payload);
            }
        }
    }

    public boolean isEmpty() {
        return head == 0 && tail == 0 && payload == null;
    }


    public long getHead() {
        return head;
    }

    public long getTail() {
        return tail;
    }

    public byte[] getPayload() {
        return payload;
    }

    public ByteString getPayloadBytes() {
        byte[] local = this.payload;
        // The volatile field is read once, so the null check and the copy use the same array.
        return local == null ? ByteString.EMPTY : ByteString.copyFrom(local);
    }

    public void setHead(long head) {
        this.head = head;
    }

    public void setTail(long tail) {
        this.tail = tail;
    }

    public void setPayload(ByteString payload) {
        // An empty ByteString is stored as null, so an empty payload is left out on serialization.
        this.payload = payload.isEmpty() ? null : payload.toByteArray();
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public ByteString toByteString() {
        byte[] local = this.payload;
        if (head == 0 && tail == 0 && local == null) {
            return ByteString.EMPTY;
        }
        // Size examples: no payload and tail 0 gives 8 bytes, head only; no payload and tail 7
        // gives 16; a 5-byte payload gives 16 + 5 = 21, with tail written even when it is 0 so the
        // payload always starts at offset 16, where the constructor expects it.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[local == null ? (tail > 0) ? 16 : 8 : (16 + local.length)]);
        buffer.putLong(head);
        if (tail > 0 || local != null) {
            buffer.putLong(tail);
        }
        if (local != null) {
            buffer.put(local);
        }
        // After the puts the position equals the capacity; flip resets it to 0 so copyFrom, which
        // copies the remaining bytes, takes the whole buffer.
        buffer.flip();
        return ByteString.copyFrom(buffer);
    }

    // The names the tasks use for the parts of their resume position.

    public byte[] getResumePosition() {
        return payload;
    }

    public void updateResumePosition(byte[] key) {
        setPayload(key);
    }

    public byte[] getResumeKey() {
        return payload;
    }

    public void setResumeKey(byte[] key) {
        setPayload(key);
    }

    public long getPosition() {
        return head;
    }

    public void setPosition(long position) {
        head = position;
    }

    public void setCursor(long cursor) {
        head = cursor;
    }

    public long getTotalSegments() {
        return tail;
    }
}
