/*
 * Converts management API extended attributes into the policies data model form as a Guava
 * Function, delegating each call to ProtoConverter.convertFromApi.
 */
package com.peldavik.api;

import com.google.common.base.Function;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$XAttr;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.POLICIESDATAMODEL$XAttr;

class ApiXAttrToPolicyFunction implements Function<MGMTAPI$XAttr, POLICIESDATAMODEL$XAttr> {

  @Override
  public POLICIESDATAMODEL$XAttr apply(MGMTAPI$XAttr from) {
    return convertFromApi(from);
  }

  /**
   * Same conversion as apply, for direct calls.
   */
  public POLICIESDATAMODEL$XAttr convertFromApi(MGMTAPI$XAttr attr) {
    return ProtoConverter.convertFromApi(attr);
  }

}
