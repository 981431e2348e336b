package com.peldavik.s3.acl;

/**
 * Selects which permission mask table AclUtils applies. Only FOLDER differs.
 */
public enum ObjectType {
  /**
   * Represents anything that is not a folder.
   */
  REGULAR,
  /**
   * Represents a folder.
   */
  FOLDER
}
