package com.peldavik.ui.webconsole.client.data;

import com.peldavik.ui.webconsole.shared.tasks.copyfile.S3Bucket;

import java.util.HashMap;
import java.util.Map;

/**
 * External storage (S3 buckets that copy tasks read from or write to) by id.
 */
public class ExternalStorageResolver {
  private final Map<String, S3Bucket> bucketsById = new HashMap<>();

  public void setBuckets(Map<String, S3Bucket> buckets) {
    bucketsById.clear();
    bucketsById.putAll(buckets);
  }

  /** The bucket URL, or null when the id names no known external storage. */
  public String getName(String id) {
    S3Bucket bucket = id == null ? null : bucketsById.get(id);
    return bucket == null ? null : bucket.getUrl();
  }
}
