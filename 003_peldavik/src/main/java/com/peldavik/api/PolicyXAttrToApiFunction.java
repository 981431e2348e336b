/*
 * Reverse of ApiXAttrToPolicyFunction: a Guava Function that maps policies data model extended
 * attributes to management API ones through ProtoConverter.convertToApi.
 */
package com.peldavik.api;

import com.google.common.base.Function;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$XAttr;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.POLICIESDATAMODEL$XAttr;

class PolicyXAttrToApiFunction implements Function<POLICIESDATAMODEL$XAttr, MGMTAPI$XAttr> {

  @Override
  public MGMTAPI$XAttr apply(POLICIESDATAMODEL$XAttr from) {
    return convertToApi(from);
  }

  /**
   * Same conversion as apply, for direct calls.
   */
  public MGMTAPI$XAttr convertToApi(POLICIESDATAMODEL$XAttr attr) {
    return ProtoConverter.convertToApi(attr);
  }

}
