/*
 * Decodes an aws-chunked body with a state machine that runs HEADER, DATA, TRAILER, back to
 * HEADER, and ends in END after the chunk of size 0. Header and trailer lines are read byte by
 * byte into line. Data bytes go straight into the caller's buffer and into the chunk's digest.
 * remainingEncoded caps what is taken from the source. Each verified signature seeds the next
 * check, starting from the request signature. Any malformed, truncated or wrongly signed input
 * ends in PAYLOAD_MISMATCH.
 */
package com.peldavik.s3.auth;

import com.peldavik.util.BinaryCodec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import lombok.SneakyThrows;

/**
 * Decodes a body sent with Content-Encoding aws-chunked (payload hash
 * STREAMING-AWS4-HMAC-SHA256-PAYLOAD): each chunk is "hex-size;chunk-signature=sig\r\n data \r\n",
 * the last one has size 0. Every chunk signature is checked against the one computed with the
 * request's signing key, chained from the request signature. Like LengthLimitedInputStream it
 * throws NotReadyException when the source has no data yet, keeping its place.
 */
class AwsChunkedInputStream extends ServletInputStream {
    private static final String CHUNK_ALGORITHM = "AWS4-HMAC-SHA256-PAYLOAD";
    private static final String EMPTY_HASH = BinaryCodec.toHex(SigningUtils.sha256("")).toLowerCase();
    private static final NotReadyException notReady = new NotReadyException();
    private static final int MAX_HEADER = 4096;

    private enum State { HEADER, DATA, TRAILER, END }

    private final ServletInputStream source;
    private final AuthResult auth;
    private long remainingEncoded;
    private State state = State.HEADER;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private String previousSignature;
    private String chunkSignature;
    private long chunkRemaining;
    private long chunkSize;
    private MessageDigest chunkDigest;

    AwsChunkedInputStream(ServletInputStream source, AuthResult auth, long encodedLength) {
        this.source = source;
        this.auth = auth;
        // A negative length means none was announced, so the source is not capped.
        this.remainingEncoded = encodedLength < 0 ? Long.MAX_VALUE : encodedLength;
        // The first chunk's signature chains from the request's own signature.
        this.previousSignature = auth.getSignature();
    }

    @Override
    public int read() {
        byte[] one = new byte[1];
        int n;
        // read(b, off, len) can return 0 when the source read returns nothing, so this loops until
        // it gets a byte or -1.
        do {
            n = read(one, 0, 1);
        } while (n == 0);
        return n < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    @SneakyThrows
    public int read(byte[] b, int off, int len) {
        while (true) {
            // Header and trailer bytes are used up inside this loop, so a call returns only data
            // or -1. When notReady is thrown, state and the partial line are kept, so the next
            // call resumes where it stopped.
            switch (state) {
                case END:
                    return -1;
                case HEADER:
                case TRAILER:
                    int c = nextByte();
                    if (c < 0) {
                        // The source ended or the encoded length ran out in the middle of a line,
                        // which means the body was cut short.
                        throw AuthErrors.PAYLOAD_MISMATCH;
                    }
                    line.write(c);
                    // Bounds the buffered line so that a stream with no newline cannot grow it
                    // without limit.
                    if (line.size() > MAX_HEADER) {
                        throw AuthErrors.PAYLOAD_MISMATCH;
                    }
                    if (c == '\n') {
                        // trim removes the trailing CR LF. The trailer line after a chunk's data
                        // is not inspected; reaching its newline only triggers verification.
                        String text = line.toString(StandardCharsets.US_ASCII.name()).trim();
                        line.reset();
                        if (state == State.TRAILER) {
                            verifyChunk();
                            state = State.HEADER;
                        } else {
                            startChunk(text);
                        }
                    }
                    break;
                // Within DATA, at most one source read is done and its count is returned, which
                // may be less than len.
                case DATA:
                    if (remainingEncoded <= 0) {
                        throw AuthErrors.PAYLOAD_MISMATCH;
                    }
                    if (!source.isReady()) {
                        throw notReady;
                    }
                    // The read is capped by len, by the chunk's remaining bytes and by the encoded
                    // budget, so bytes of the next header never land in b. For example, with len
                    // 8192 and 100 bytes left in the chunk, at most 100 are read.
                    int n = source.read(b, off, (int) Math.min(len, Math.min(chunkRemaining, remainingEncoded)));
                    if (n < 0) {
                        throw AuthErrors.PAYLOAD_MISMATCH;
                    }
                    remainingEncoded -= n;
                    chunkRemaining -= n;
                    chunkDigest.update(b, off, n);
                    if (chunkRemaining == 0) {
                        state = State.TRAILER;
                    }
                    return n;
            }
        }
    }

    private int nextByte() throws java.io.IOException {
        // An exhausted budget reads as end of input, which the callers reject.
        if (remainingEncoded <= 0) {
            return -1;
        }
        if (!source.isReady()) {
            throw notReady;
        }
        int c = source.read();
        if (c >= 0) {
            remainingEncoded--;
        }
        return c;
    }

    private void startChunk(String header) throws AuthErrors {
        // Blank lines are skipped and the state stays HEADER.
        if (header.isEmpty()) {
            return;
        }
        // For "400;chunk-signature=ab12", the semicolon sits at 3, the size is hex 400 = 1024 and
        // the signature is "ab12". A missing or empty size is rejected by semicolon <= 0.
        int semicolon = header.indexOf(';');
        int eq = header.indexOf("chunk-signature=");
        if (semicolon <= 0 || eq < 0) {
            throw AuthErrors.PAYLOAD_MISMATCH;
        }
        try {
            chunkSize = Long.parseLong(header.substring(0, semicolon), 16);
        } catch (NumberFormatException e) {
            throw AuthErrors.PAYLOAD_MISMATCH;
        }
        chunkSignature = header.substring(eq + "chunk-signature=".length());
        chunkRemaining = chunkSize;
        chunkDigest = SigningUtils.newSha256Digest();
        // The final chunk of size 0 is verified at once over the empty digest and has no trailer
        // to read.
        if (chunkSize == 0) {
            verifyChunk();
            state = State.END;
        } else {
            state = State.DATA;
        }
    }

    /** The chunk's signature chains the previous one with the hash of the chunk's data. */
    private void verifyChunk() throws AuthErrors {
        // The string to sign holds the algorithm, date, scope, the previous signature, the fixed
        // hash of an empty string and the hex SHA-256 of this chunk's data, joined by newlines.
        String stringToSign = CHUNK_ALGORITHM + "\n" + auth.getAmzDate() + "\n" + auth.getScope() + "\n"
                + previousSignature + "\n" + EMPTY_HASH + "\n"
                + BinaryCodec.toHex(chunkDigest.digest()).toLowerCase();
        String expected = BinaryCodec.toHex(SigningUtils.hmac(stringToSign.getBytes(StandardCharsets.UTF_8),
                auth.getSigningKey(), HmacAlgorithm.HmacSHA256)).toLowerCase();
        // Both sides are lowercase hex, so a signature in uppercase or of another length fails.
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                chunkSignature.getBytes(StandardCharsets.US_ASCII))) {
            throw AuthErrors.PAYLOAD_MISMATCH;
        }
        // The accepted signature becomes the link for the next chunk.
        previousSignature = chunkSignature;
    }

    @Override
    public boolean isFinished() {
        return state == State.END;
    }

    @Override
    public boolean isReady() {
        // Reports ready once END is reached, so a reader is not left waiting on a source that has
        // nothing left to send.
        return state == State.END || source.isReady();
    }

    @Override
    public void setReadListener(ReadListener readListener) {
        source.setReadListener(readListener);
    }
}
