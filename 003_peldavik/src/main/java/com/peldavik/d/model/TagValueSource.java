package com.peldavik.d.model;

import java.util.List;

/**
 * Source of tag values; a tag can have several values, hence the list.
 */
public interface TagValueSource {
  /**
   * Returns the values for a tag.
   */
  List<String> getValues(String tag);
}
