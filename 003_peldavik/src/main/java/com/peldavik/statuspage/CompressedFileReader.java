package com.peldavik.statuspage;

import com.google.common.base.Strings;
import com.peldavik.foundation.logging.codec.LogCodec;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import lombok.SneakyThrows;

/**
 * Read a full file from a gzipped version. Compress it again with the passed
 * {@code codec} and {@code option}.
 */
public class CompressedFileReader implements AutoCloseable {

  /**
   * Size of each chunk read from the gzip stream.
   */
  private static final int BUFFER_SIZE = 1024 * 1024; // 1MB

  private FileInputStream fileStream;
  private GZIPInputStream gzipStream;
  private ByteArrayOutputStream buffer;
  private int level;
  private LogCodec codec;
  private String option;

  /**
   * Open a compressed file reader.
   * After reading, {@link #close()} needs to be called.
   */
  public CompressedFileReader(String filename, int level, LogCodec codec, String option)
      throws IOException {
    this.level = level;
    this.codec = codec;
    this.option = option;
    fileStream = new FileInputStream(filename);
    try {
      gzipStream = new GZIPInputStream(fileStream);
    } catch (IOException e) {
      fileStream.close();
      throw e;
    }
    buffer = new ByteArrayOutputStream();
  }

  @Override
  public void close () {
    if (fileStream != null) {
      try {
        fileStream.close();
      } catch (Exception e) {
        //ignore
      }
    }
    if (gzipStream != null) {
      try {
        gzipStream.close();
      } catch (Exception e) {
        //ignore
      }
    }
  }

  /**
   * Read the full contents of the file.
   */
  public CompressedBlob read() {
    return readAll();
  }

  /**
   * Read the contents of the file and compress them again.
   *
   * @return the bytes read and compressed with blocks of
   *     {@link CompressionLimits#blockFlushSize}
   */
  @SneakyThrows
  CompressedBlob readAll() {
    if (gzipStream == null || buffer == null) {
      // A reader without streams yields an empty blob of length 0.
      return new CompressedBlob(0, new byte[0]);
    }

    byte[] data = new byte[BUFFER_SIZE];
    int bytesRead = -1;

    byte[] blockFlushPart = new byte[0];
    // A read returning 0 ends the loop just as end of stream (-1) does.
    while ((bytesRead = gzipStream.read(data)) > 0) {
      // keep only the most recent full block and what follows it
      buffer.write(data, 0, bytesRead);
      // Example: with a 3 MB limit and full 1 MB reads of a 7 MB file, blockFlushPart holds bytes
      // 3 to 6 MB and the buffer holds the last 1 MB, giving 4 MB in total.
      if (buffer.size() >= CompressionLimits.blockFlushSize) {
        blockFlushPart = buffer.toByteArray();
        buffer.reset();
      }
    }

    byte[] res = BlockCompressor.concat(blockFlushPart, buffer.toByteArray());
    // Emptied here because encode reuses the buffer as scratch space.
    buffer.reset();

    res = BlockCompressor.compress(res, res.length, (int) CompressionLimits.blockFlushSize);
    // The recorded length is the size after the first compression, not the size of the final data.
    int compressedLength = res.length;
    // Encoding runs only when a codec is given or the option string is non-empty.
    if (codec != null || !Strings.isNullOrEmpty(option)) {
      res = BlockCompressor.encode(res, level, codec, option, buffer);
    }
    res = BlockCompressor.compress(res, res.length, level);
    return new CompressedBlob(compressedLength, res);
  }
}
