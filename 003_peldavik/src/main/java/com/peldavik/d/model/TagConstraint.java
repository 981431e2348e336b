package com.peldavik.d.model;

/** A constraint on the values of a tag. */
public interface TagConstraint {
  /**
   * Whether any tag value at all can meet this constraint.
   */
  boolean isSatisfiable();

  /** @return true if tagValue is allowed for the relevant tag. */
  boolean accepts(String tagValue);
}
