/*
 * Declares read-only access to a license response, shared by the message and its builder so
 * callers can read either one. Each field pairs a has-method, which tells an unset field from one
 * set to its default, with a getter. Text fields add a ByteString getter that returns the raw
 * UTF-8 bytes rather than the decoded string.
 */
package com.peldavik.proto;

public interface MGMTAPI$GetLicenseResponseOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  boolean hasCustomerId();
  java.lang.String getCustomerId();
  com.google.protobuf.ByteString
      getCustomerIdBytes();

  boolean hasCustomerName();
  java.lang.String getCustomerName();
  com.google.protobuf.ByteString
      getCustomerNameBytes();

  boolean hasProductVersion();
  java.lang.String getProductVersion();
  com.google.protobuf.ByteString
      getProductVersionBytes();

  boolean hasExpiryDateTimestampS();
  long getExpiryDateTimestampS();

  /**
   * Check the has-method before reading any limit, because a getter returning 0 cannot show
   * whether the limit was unset or set to zero.
   */
  boolean hasLimitedToTotalLogicalBytes();
  long getLimitedToTotalLogicalBytes();

  boolean hasCurrentUsageTotalLogicalBytes();
  long getCurrentUsageTotalLogicalBytes();

  boolean hasLimitedToTotalDeviceCapacityBytes();
  long getLimitedToTotalDeviceCapacityBytes();

  boolean hasLimitedToExternalStorageTotalLogicalBytes();
  long getLimitedToExternalStorageTotalLogicalBytes();

  boolean hasLicenseInfoMessage();
  java.lang.String getLicenseInfoMessage();
  com.google.protobuf.ByteString
      getLicenseInfoMessageBytes();

  boolean hasLicenseWarningMessage();
  java.lang.String getLicenseWarningMessage();
  com.google.protobuf.ByteString
      getLicenseWarningMessageBytes();

  /**
   * The feature set is a single string, not a repeated field.
   */
  boolean hasFeatureSet();
  java.lang.String getFeatureSet();
  com.google.protobuf.ByteString
      getFeatureSetBytes();

  boolean hasLimitedToHddLogicalBytes();
  long getLimitedToHddLogicalBytes();

  boolean hasLimitedToSsdLogicalBytes();
  long getLimitedToSsdLogicalBytes();

  boolean hasLimitedToHddDeviceCapacityBytes();
  long getLimitedToHddDeviceCapacityBytes();

  boolean hasLimitedToSsdDeviceCapacityBytes();
  long getLimitedToSsdDeviceCapacityBytes();

  /**
   * Volume and file limits are counts, not byte amounts.
   */
  boolean hasLimitedToVolumes();
  long getLimitedToVolumes();

  boolean hasLimitedToTotalFiles();
  long getLimitedToTotalFiles();

  boolean hasLimitedToExternalStorageTotalFiles();
  long getLimitedToExternalStorageTotalFiles();
}
