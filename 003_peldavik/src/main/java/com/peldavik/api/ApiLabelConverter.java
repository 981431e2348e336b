/*
 * Adapts label conversion to the Guava Function interface so collections of management API labels
 * can be transformed into internal labels. Both apply and convertLabel delegate to
 * ProtoConverter.convertFromApi.
 */
package com.peldavik.api;

import com.google.common.base.Function;
import com.peldavik.proto.LABEL;
import com.peldavik.proto.LABEL$Label;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$Label;

/** Translates {@link com.peldavik.proto.MGMTAPI.Label}s to internal proto {@link com.peldavik.proto.LABEL.Label}s. */
class ApiLabelConverter implements Function<MGMTAPI$Label, LABEL$Label> {

  final ManagementSessionImpl implementation;

  ApiLabelConverter(ManagementSessionImpl implementation) {
    this.implementation = implementation;
  }

  @Override
  public LABEL$Label apply(MGMTAPI$Label from) {
    return convertLabel(from);
  }

  /**
   * Gives the same result as apply, for callers that convert a single label directly.
   */
  public LABEL$Label convertLabel(MGMTAPI$Label label) {
    return ProtoConverter.convertFromApi(label);
  }

}
