package com.peldavik.foundation.logging.codec;

/**
 * Re-encodes log file contents before they are compressed for download.
 */
public interface LogCodec {

    /**
     * @param data the plain log bytes
     * @param option codec specific option, may be empty
     * @return the encoded bytes
     */
    byte[] encode(byte[] data, String option);
}
