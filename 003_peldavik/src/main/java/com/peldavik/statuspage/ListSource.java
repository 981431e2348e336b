package com.peldavik.statuspage;

import java.util.List;

/**
 * Interface of objects implementing this interface can provide
 * objects that can be put into lists.
 */
public interface ListSource {
  /**
   * Raw List: the element type is left to each implementation.
   */
  List getItems();
}
