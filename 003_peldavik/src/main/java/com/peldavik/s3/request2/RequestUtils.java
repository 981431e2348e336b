/*
 * Has no members; abstract plus private constructor blocks instantiation and outside subclassing.
 */
package com.peldavik.s3.request2;

public abstract class RequestUtils {
  private RequestUtils() {}
}
