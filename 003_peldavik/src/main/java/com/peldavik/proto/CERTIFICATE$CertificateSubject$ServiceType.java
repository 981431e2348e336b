package com.peldavik.proto;

/**
 * Protobuf enum {@code peldavik.dir.CertificateSubject.ServiceType}
 */
public enum CERTIFICATE$CertificateSubject$ServiceType
    implements com.google.protobuf.ProtocolMessageEnum {
  /**
   * <code>METADATA_SERVICE = 1;</code>
   */
  METADATA_SERVICE(1),
  /**
   * <code>STORAGE_SERVICE = 2;</code>
   */
  STORAGE_SERVICE(2),
  /**
   * <code>DIRECTORY_SERVICE = 3;</code>
   */
  DIRECTORY_SERVICE(3),
  /**
   * <code>CLIENT = 4;</code>
   */
  CLIENT(4),
  /**
   * <code>API_PROXY = 5;</code>
   */
  API_PROXY(5),
  /**
   * <code>NFS_PROXY = 6;</code>
   */
  NFS_PROXY(6),
  /**
   * <code>WEBCONSOLE = 7;</code>
   */
  WEBCONSOLE(7),
  /**
   * <code>S3_PROXY = 8;</code>
   */
  S3_PROXY(8),
  ;

  /**
   * <code>METADATA_SERVICE = 1;</code>
   */
  public static final int METADATA_SERVICE_VALUE = 1;
  /**
   * <code>STORAGE_SERVICE = 2;</code>
   */
  public static final int STORAGE_SERVICE_VALUE = 2;
  /**
   * <code>DIRECTORY_SERVICE = 3;</code>
   */
  public static final int DIRECTORY_SERVICE_VALUE = 3;
  /**
   * <code>CLIENT = 4;</code>
   */
  public static final int CLIENT_VALUE = 4;
  /**
   * <code>API_PROXY = 5;</code>
   */
  public static final int API_PROXY_VALUE = 5;
  /**
   * <code>NFS_PROXY = 6;</code>
   */
  public static final int NFS_PROXY_VALUE = 6;
  /**
   * <code>WEBCONSOLE = 7;</code>
   */
  public static final int WEBCONSOLE_VALUE = 7;
  /**
   * <code>S3_PROXY = 8;</code>
   */
  public static final int S3_PROXY_VALUE = 8;


  /**
   * The wire number, not the ordinal. For example, CLIENT gives 4 while its ordinal is 3.
   */
  public final int getNumber() {
    return value;
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static CERTIFICATE$CertificateSubject$ServiceType valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static CERTIFICATE$CertificateSubject$ServiceType forNumber(int value) {
    // Only 1 through 8 map to a constant. Any other number, including 0, gives null, so callers
    // must handle null.
    switch (value) {
      case 1: return METADATA_SERVICE;
      case 2: return STORAGE_SERVICE;
      case 3: return DIRECTORY_SERVICE;
      case 4: return CLIENT;
      case 5: return API_PROXY;
      case 6: return NFS_PROXY;
      case 7: return WEBCONSOLE;
      case 8: return S3_PROXY;
      default: return null;
    }
  }

  /**
   * Lets the protobuf runtime map wire numbers to constants. It uses the same null-on-unknown rule
   * as forNumber.
   */
  public static com.google.protobuf.Internal.EnumLiteMap<CERTIFICATE$CertificateSubject$ServiceType>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final com.google.protobuf.Internal.EnumLiteMap<
      CERTIFICATE$CertificateSubject$ServiceType> internalValueMap =
        new com.google.protobuf.Internal.EnumLiteMap<CERTIFICATE$CertificateSubject$ServiceType>() {
          public CERTIFICATE$CertificateSubject$ServiceType findValueByNumber(int number) {
            return CERTIFICATE$CertificateSubject$ServiceType.forNumber(number);
          }
        };

  public final com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // Uses the ordinal as the descriptor index, so the declaration order must match the order in
    // the .proto file.
    return getDescriptor().getValues().get(ordinal());
  }
  public final com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }
  public static final com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    return com.peldavik.proto.CERTIFICATE$CertificateSubject.getDescriptor().getEnumTypes().get(0);
  }

  /**
   * Cached because values() returns a new array copy on every call.
   */
  private static final CERTIFICATE$CertificateSubject$ServiceType[] VALUES = values();

  public static CERTIFICATE$CertificateSubject$ServiceType valueOf(
      com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    // A descriptor from another enum type would index VALUES wrongly, so it is rejected.
    if (desc.getType() != getDescriptor()) {
      throw new IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    return VALUES[desc.getIndex()];
  }

  private final int value;

  private CERTIFICATE$CertificateSubject$ServiceType(int value) {
    this.value = value;
  }
}
