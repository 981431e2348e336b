package com.peldavik.s3.upload;

import com.peldavik.client.FileSystemClient;
import com.peldavik.client.ReadableFile;
import com.peldavik.s3.request2.CompletedPart;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Hands out one stream per completed part in list order; parts and sizes must match in length and
 * order.
 */
class PartInputStreams implements InputStreamSupplier {
   private final FileSystemClient client;
   private final List<CompletedPart> parts;
   private final List<Long> sizes;
   private int index;
   final MultipartUpload upload;

   /**
    * @param client the driver client for the part's parent volume.
    * @param parts the completed parts in upload order.
    * @param sizes the size of each part.
    */
   public PartInputStreams(MultipartUpload origin, FileSystemClient client, List<CompletedPart> parts, List<Long> sizes){
      this.upload = origin;
      this.client = client;
      this.parts = parts;
      this.sizes = sizes;
   }

   @Override
   public boolean hasNext() {
      return index < parts.size();
   }

   @Override
   public InputStream nextStream() throws IOException {
      // Call only while hasNext() is true. index moves on only after the file is obtained, so a
      // failed call yields the same part next time.
      ReadableFile stream = client.truncateFile(
            upload.partPath(parts.get(index).getNumber()), 0L, sizes.get(index));
      index++;
      return stream;
   }

}
