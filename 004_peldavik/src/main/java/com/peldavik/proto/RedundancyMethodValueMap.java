/*
 * Lets protobuf runtime code turn a wire enum number into a RedundancyMethod constant, leaving the
 * lookup entirely to that enum's forNumber.
 */
package com.peldavik.proto;

class RedundancyMethodValueMap implements com.google.protobuf.Internal.EnumLiteMap<VOLUMECONFIGURATION$FileLayoutConfiguration$RedundancyMethod> {

  @Override
  public VOLUMECONFIGURATION$FileLayoutConfiguration$RedundancyMethod findValueByNumber(int number) {
    return VOLUMECONFIGURATION$FileLayoutConfiguration$RedundancyMethod.forNumber(number);
  }
}
