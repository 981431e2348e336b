/*
 * Base request that reads the encoding-type query parameter at construction and wraps it in an
 * EncodingType, which subclasses may replace through setEncodingType.
 */
package com.peldavik.s3.request2;

import static com.peldavik.s3.request2.SubResource.ENCODING_TYPE;

import com.peldavik.s3.auth.AuthContext;

public class EncodingTypeRequest extends BaseRequest {
  protected EncodingType encodingType;

  EncodingTypeRequest(AuthContext request) {
    super(request);
    String encodingType = request.getParameter(ENCODING_TYPE);
    this.encodingType = new EncodingType(encodingType);
  }

  protected void setEncodingType(EncodingType encodingType) {
    this.encodingType = encodingType;
  }
}
