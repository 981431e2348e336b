/*
 * Builds and holds the protobuf file descriptor for a set of RPC request and response messages,
 * two enums and one service, and exposes a descriptor and a field accessor table for each message
 * type. All the work runs once in the static initializer when the class is first loaded. It parses
 * the serialized descriptor data against the descriptors of seven dependency classes. It then
 * looks up each message type by its position and pairs it with an accessor table of camel-case
 * field names. Finally it re-reads custom options with three extensions from PBRPC. getDescriptor
 * only returns the result, so every lookup depends on this initialization order.
 */
package com.peldavik.proto;

/**
 * A static holder only: nothing in the class is per-instance, and the final modifier together with
 * the private constructor keeps it from being subclassed or created.
 */
public final class CONFIGURATION {

  /**
   * Private so the class can never be instantiated; every member is static and reached through the
   * class name.
   */
  private CONFIGURATION() {}

  /**
   * Each message type gets a descriptor and an accessor table side by side. Both are
   * package-private, so other classes in this package can read them. Both are static final, so the
   * static initializer must assign each exactly once before the class finishes loading. This pair
   * is filled from top-level message index 0.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_SetGlobalConfigurationRequest_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_SetGlobalConfigurationRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_SetGlobalConfigurationResponse_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_SetGlobalConfigurationResponse_fieldAccessorTable;
  /**
   * Filled from top-level index 2; its accessor table lists only the two names Configuration and
   * Key, the same first two names as the index 0 request.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_GetGlobalConfigurationRequest_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_GetGlobalConfigurationRequest_fieldAccessorTable;
  /**
   * Filled from index 3; its nine accessor names match the last nine of the index 0 request,
   * without Configuration and Key.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_GetGlobalConfigurationResponse_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_GetGlobalConfigurationResponse_fieldAccessorTable;
  /**
   * The license pairs occupy indices 4 through 9 in this order: verify request and response,
   * set-key request and response, details request and response.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_VerifyLicenseRequest_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_VerifyLicenseRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_VerifyLicenseResponse_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_VerifyLicenseResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_SetLicenseKeyRequest_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_SetLicenseKeyRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_SetLicenseKeyResponse_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_SetLicenseKeyResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_GetLicenseDetailsRequest_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_GetLicenseDetailsRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_GetLicenseDetailsResponse_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_GetLicenseDetailsResponse_fieldAccessorTable;
  /**
   * Filled from index 10; its table holds the single name StreamId, and the matching response at
   * index 11 holds only SystemConfiguration.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_StreamSystemConfigurationRequest_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_StreamSystemConfigurationRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_StreamSystemConfigurationResponse_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_StreamSystemConfigurationResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_GetPolicyEngineEnabledRequest_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_GetPolicyEngineEnabledRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_GetPolicyEngineEnabledResponse_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_GetPolicyEngineEnabledResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_GetClusterNameRequest_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_GetClusterNameRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_GetClusterNameResponse_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_GetClusterNameResponse_fieldAccessorTable;
  /**
   * Indices 16 and 17; the request's table has two names and the response's table is empty.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_AcceptTermsAndConditionsRequest_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_AcceptTermsAndConditionsRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_AcceptTermsAndConditionsResponse_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_AcceptTermsAndConditionsResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_GetUserDirectoryInfosRequest_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_GetUserDirectoryInfosRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_GetUserDirectoryInfosResponse_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_GetUserDirectoryInfosResponse_fieldAccessorTable;
  /**
   * Unlike every other pair, this descriptor is not a top-level message. It is read from the
   * nested types of the index 19 response, so it can only be set after that response's descriptor
   * exists.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_GetUserDirectoryInfosResponse_UserDirectoryInfo_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_GetUserDirectoryInfosResponse_UserDirectoryInfo_fieldAccessorTable;
  /**
   * Filled from top-level index 20, the last position read. Nested types are not counted in the
   * top-level list, so this index follows 19 directly.
   */
  static final com.google.protobuf.Descriptors.Descriptor internal_static_peldavik_pbrpc_CreateGlobalConfigurationResponse_descriptor;
  static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_pbrpc_CreateGlobalConfigurationResponse_fieldAccessorTable;

  /**
   * The class declares no extension fields of its own, so this overload adds nothing and leaves
   * the registry exactly as passed in.
   */
  public static void registerAllExtensions(
          com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * ExtensionRegistry extends ExtensionRegistryLite, so callers holding the full registry can pass
   * it here. The cast below selects the lite overload; without it the call would resolve back to
   * this method and recurse until the stack overflows.
   */
  public static void registerAllExtensions(
          com.google.protobuf.ExtensionRegistry registry) {
    // Forwards to the lite overload, so both entry points behave the same, which is currently a
    // no-op.
    registerAllExtensions(
            (com.google.protobuf.ExtensionRegistryLite) registry);
  }

  /**
   * Returns the descriptor built in the static initializer. Because the JVM runs class
   * initialization before this static method can execute, the value is never null when returned.
   * If initialization threw, the class stays unusable and every later access fails instead.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // Every message descriptor in this class is obtained through this call, so the static block
    // relies on the assignment just below having already happened.
    return descriptor;
  }
  /**
   * Assigned exactly once in the static initializer. JVM class-initialization rules make that
   * single write visible to every thread that later calls getDescriptor, without extra locking.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized form of registry/CONFIGURATION.proto.
    String[] descriptorData = {
      "\n\034registry/CONFIGURATION.proto\022\016peldavik" +
      ".pbrpc\032\021pbrpc/PBRPC.proto\032\031registry/AUTO" +
      "MATION.proto\032\"registry/VOLUMECONFIGURATI" +
      "ON.proto\032\"registry/GLOBALCONFIGURATION.p" +
      "roto\032\035registry/QUOTADATAMODEL.proto\032\036reg" +
      "istry/TENANTDATAMODEL.proto\032\034registry/US" +
      "ERDATAMODEL.proto\"\233\005\n\035SetGlobalConfigura" +
      "tionRequest\022>\n\rconfiguration\030\001 \001(\0162\'.pel" +
      "davik.pbrpc.GlobalConfigurationType\022\013\n\003k" +
      "ey\030\002 \001(\t\022F\n\017failure_domains\030\003 \001(\0132-.peld" +
      "avik.pbrpc.db.FailureDomainConfiguration" +
      "\022C\n\rtenant_domain\030\004 \001(\0132,.peldavik.pbrpc" +
      ".db.TenantDomainConfiguration\022A\n\024volume_" +
      "configuration\030\005 \001(\0132#.peldavik.pbrpc.Vol" +
      "umeConfiguration\022@\n\022user_configuration\030\006" +
      " \001(\0132$.peldavik.pbrpc.db.UserConfigurati" +
      "on\0220\n\nquota_pool\030\007 \001(\0132\034.peldavik.pbrpc." +
      "db.QuotaPool\022:\n\017rule_descriptor\030\010 \001(\0132!." +
      "peldavik.pbrpc.db.RuleDescriptor\022D\n\024syst" +
      "em_configuration\030\t \001(\0132&.peldavik.pbrpc." +
      "db.SystemConfiguration\022/\n\007exports\030\013 \001(\0132" +
      "\036.peldavik.pbrpc.db.ExportGroup\0226\n\013virtu" +
      "al_ips\030\014 \001(\0132!.peldavik.pbrpc.db.Virtual" +
      "IpGroup\" \n\036SetGlobalConfigurationRespons" +
      "e\"l\n\035GetGlobalConfigurationRequest\022>\n\rco" +
      "nfiguration\030\001 \001(\0162\'.peldavik.pbrpc.Globa" +
      "lConfigurationType\022\013\n\003key\030\002 \001(\t\"\317\004\n\036GetG" +
      "lobalConfigurationResponse\022F\n\017failure_do" +
      "mains\030\001 \001(\0132-.peldavik.pbrpc.db.FailureD" +
      "omainConfiguration\022C\n\rtenant_domain\030\002 \003(" +
      "\0132,.peldavik.pbrpc.db.TenantDomainConfig" +
      "uration\022A\n\024volume_configuration\030\003 \003(\0132#." +
      "peldavik.pbrpc.VolumeConfiguration\022@\n\022us" +
      "er_configuration\030\004 \003(\0132$.peldavik.pbrpc." +
      "db.UserConfiguration\0220\n\nquota_pool\030\005 \003(\013" +
      "2\034.peldavik.pbrpc.db.QuotaPool\022:\n\017rule_d" +
      "escriptor\030\006 \003(\0132!.peldavik.pbrpc.db.Rule" +
      "Descriptor\022D\n\024system_configuration\030\007 \001(\013" +
      "2&.peldavik.pbrpc.db.SystemConfiguration" +
      "\022/\n\007exports\030\t \003(\0132\036.peldavik.pbrpc.db.Ex" +
      "portGroup\0226\n\013virtual_ips\030\n \003(\0132!.peldavi" +
      "k.pbrpc.db.VirtualIpGroup\")\n\024VerifyLicen" +
      "seRequest\022\021\n\003key\030\001 \001(\tB\004\270\265\030\001\"{\n\025VerifyLi" +
      "censeResponse\022\032\n\016OBSOLETE_valid\030\001 \001(\010B\002\030" +
      "\001\022F\n\023verification_result\030\002 \001(\0162).peldavi" +
      "k.pbrpc.LicenseVerificationResult\")\n\024Set" +
      "LicenseKeyRequest\022\021\n\003key\030\001 \001(\tB\004\270\265\030\001\"_\n\025" +
      "SetLicenseKeyResponse\022F\n\023verification_re" +
      "sult\030\001 \001(\0162).peldavik.pbrpc.LicenseVerif" +
      "icationResult\"\032\n\030GetLicenseDetailsReques" +
      "t\"\344\003\n\031GetLicenseDetailsResponse\022\025\n\rcusto" +
      "mer_name\030\001 \001(\t\022\037\n\027expiry_date_timestamp_" +
      "s\030\002 \001(\004\022(\n limited_to_total_allocated_by" +
      "tes\030\003 \001(\004\022.\n&limited_to_total_device_cap" +
      "acity_bytes\030\004 \001(\004\022\035\n\025ssd_accounting_fact" +
      "or\030\005 \001(\r\022\034\n\024license_info_message\030\006 \001(\t\022\037" +
      "\n\027license_warning_message\030\007 \001(\t\022\026\n\016licen" +
      "se_key_id\030\010 \001(\t\022\023\n\013feature_set\030\t \001(\t\022&\n\036" +
      "limited_to_hdd_allocated_bytes\030\n \001(\004\022,\n$" +
      "limited_to_hdd_device_capacity_bytes\030\013 \001" +
      "(\004\022&\n\036limited_to_ssd_allocated_bytes\030\014 \001" +
      "(\004\022,\n$limited_to_ssd_device_capacity_byt" +
      "es\030\r \001(\004\"5\n StreamSystemConfigurationReq" +
      "uest\022\021\n\tstream_id\030\001 \001(\t\"i\n!StreamSystemC" +
      "onfigurationResponse\022D\n\024system_configura" +
      "tion\030\001 \001(\0132&.peldavik.pbrpc.db.SystemCon" +
      "figuration\"\037\n\035GetPolicyEngineEnabledRequ" +
      "est\"1\n\036GetPolicyEngineEnabledResponse\022\017\n" +
      "\007enabled\030\001 \001(\010\"\027\n\025GetClusterNameRequest\"" +
      "&\n\026GetClusterNameResponse\022\014\n\004name\030\001 \001(\t\"" +
      "d\n\037AcceptTermsAndConditionsRequest\022\'\n\037ve" +
      "rsion_of_terms_and_conditions\030\001 \001(\t\022\030\n\020a" +
      "ccepted_from_ip\030\002 \001(\t\"\"\n AcceptTermsAndC" +
      "onditionsResponse\"\036\n\034GetUserDirectoryInf" +
      "osRequest\"\352\001\n\035GetUserDirectoryInfosRespo" +
      "nse\022M\n\004info\030\001 \003(\0132?.peldavik.pbrpc.GetUs" +
      "erDirectoryInfosResponse.UserDirectoryIn" +
      "fo\032z\n\021UserDirectoryInfo\022\014\n\004name\030\001 \001(\t\022\n\n" +
      "\002id\030\002 \001(\t\0229\n\004type\030\003 \001(\0162+.peldavik.pbrpc" +
      ".db.UserSource.DirectoryType\022\020\n\010disabled" +
      "\030\004 \001(\010\"/\n!CreateGlobalConfigurationRespo" +
      "nse\022\n\n\002id\030\001 \001(\t*\304\001\n\027GlobalConfigurationT" +
      "ype\022\023\n\017FAILURE_DOMAINS\020\001\022\021\n\rTENANT_DOMAI" +
      "N\020\002\022\030\n\024VOLUME_CONFIGURATION\020\003\022\026\n\022RULE_CO" +
      "NFIGURATION\020\004\022\010\n\004USER\020\005\022\016\n\nQUOTA_POOL\020\006\022" +
      "\030\n\024SYSTEM_CONFIGURATION\020\007\022\013\n\007EXPORTS\020\t\022\016" +
      "\n\nVIRTUAL_IP\020\n*M\n\031LicenseVerificationRes" +
      "ult\022\006\n\002OK\020\001\022\013\n\007INVALID\020\002\022\013\n\007EXPIRED\020\003\022\016\n" +
      "\nSUPERSEDED\020\0042\347\t\n\024ConfigurationService\022\200" +
      "\001\n\026setGlobalConfiguration\022-.peldavik.pbr" +
      "pc.SetGlobalConfigurationRequest\032..pelda" +
      "vik.pbrpc.SetGlobalConfigurationResponse" +
      "\"\007\215\265\030\001\000\000\000\022\200\001\n\026getGlobalConfiguration\022-.p" +
      "eldavik.pbrpc.GetGlobalConfigurationRequ" +
      "est\032..peldavik.pbrpc.GetGlobalConfigurat" +
      "ionResponse\"\007\215\265\030\002\000\000\000\022e\n\rverifyLicense\022$." +
      "peldavik.pbrpc.VerifyLicenseRequest\032%.pe" +
      "ldavik.pbrpc.VerifyLicenseResponse\"\007\215\265\030\005" +
      "\000\000\000\022q\n\021getLicenseDetails\022(.peldavik.pbrp" +
      "c.GetLicenseDetailsRequest\032).peldavik.pb" +
      "rpc.GetLicenseDetailsResponse\"\007\215\265\030\006\000\000\000\022e" +
      "\n\rsetLicenseKey\022$.peldavik.pbrpc.SetLice" +
      "nseKeyRequest\032%.peldavik.pbrpc.SetLicens" +
      "eKeyResponse\"\007\215\265\030\n\000\000\000\022\211\001\n\031streamSystemCo" +
      "nfiguration\0220.peldavik.pbrpc.StreamSyste" +
      "mConfigurationRequest\0321.peldavik.pbrpc.S" +
      "treamSystemConfigurationResponse\"\007\215\265\030\007\000\000" +
      "\000\022\200\001\n\026getPolicyEngineEnabled\022-.peldavik." +
      "pbrpc.GetPolicyEngineEnabledRequest\032..pe" +
      "ldavik.pbrpc.GetPolicyEngineEnabledRespo" +
      "nse\"\007\215\265\030\010\000\000\000\022h\n\016getClusterName\022%.peldavi" +
      "k.pbrpc.GetClusterNameRequest\032&.peldavik" +
      ".pbrpc.GetClusterNameResponse\"\007\215\265\030\t\000\000\000\022\206" +
      "\001\n\030acceptTermsAndConditions\022/.peldavik.p" +
      "brpc.AcceptTermsAndConditionsRequest\0320.p" +
      "eldavik.pbrpc.AcceptTermsAndConditionsRe" +
      "sponse\"\007\215\265\030\013\000\000\000\022}\n\025getUserDirectoryInfos" +
      "\022,.peldavik.pbrpc.GetUserDirectoryInfosR" +
      "equest\032-.peldavik.pbrpc.GetUserDirectory" +
      "InfosResponse\"\007\215\265\030\014\000\000\000\032\007\225\265\030A\234\000\000B\024\n\022com.p" +
      "eldavik.proto"
    };
    // Parses the serialized data into a FileDescriptor, resolving type references against the
    // dependency descriptors in the array. A dependency that is absent or does not match makes
    // this call throw, and that aborts class initialization. Calling each dependency's
    // getDescriptor here also forces those classes to initialize first.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.peldavik.proto.PBRPC.getDescriptor(),
          com.peldavik.proto.AUTOMATION.getDescriptor(),
          com.peldavik.proto.VOLUMECONFIGURATION.getDescriptor(),
          com.peldavik.proto.GLOBALCONFIGURATION.getDescriptor(),
          com.peldavik.proto.QUOTADATAMODEL.getDescriptor(),
          com.peldavik.proto.TENANTDATAMODEL.getDescriptor(),
          com.peldavik.proto.USERDATAMODEL.getDescriptor(),
        });
    // getMessageTypes returns top-level messages in declaration order, so each index in this block
    // must match that order. If a message is inserted or reordered in the serialized data, every
    // later index shifts and the descriptors and tables would be paired with the wrong types.
    internal_static_peldavik_pbrpc_SetGlobalConfigurationRequest_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The name array gives one camel-case entry per field, in field-number order: eleven here,
    // starting with Configuration and ending with VirtualIps. This constructor only records the
    // names; binding them to the message and builder classes' getter and setter methods happens
    // later, so a misspelled name surfaces only on first reflective use.
    internal_static_peldavik_pbrpc_SetGlobalConfigurationRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_SetGlobalConfigurationRequest_descriptor,
        new String[] { "Configuration", "Key", "FailureDomains", "TenantDomain", "VolumeConfiguration", "UserConfiguration", "QuotaPool", "RuleDescriptor", "SystemConfiguration", "Exports", "VirtualIps", });
    internal_static_peldavik_pbrpc_SetGlobalConfigurationResponse_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // A message with no fields still needs a table, built here with an empty name array, so
    // reflective access works uniformly for every type.
    internal_static_peldavik_pbrpc_SetGlobalConfigurationResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_SetGlobalConfigurationResponse_descriptor,
        new String[] { });
    internal_static_peldavik_pbrpc_GetGlobalConfigurationRequest_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // Two names, in field order: Configuration, then Key.
    internal_static_peldavik_pbrpc_GetGlobalConfigurationRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_GetGlobalConfigurationRequest_descriptor,
        new String[] { "Configuration", "Key", });
    internal_static_peldavik_pbrpc_GetGlobalConfigurationResponse_descriptor =
      getDescriptor().getMessageTypes().get(3);
    // Nine names for the response, in the order of its field numbers. The two selector fields of
    // the set request have no counterpart here.
    internal_static_peldavik_pbrpc_GetGlobalConfigurationResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_GetGlobalConfigurationResponse_descriptor,
        new String[] { "FailureDomains", "TenantDomain", "VolumeConfiguration", "UserConfiguration", "QuotaPool", "RuleDescriptor", "SystemConfiguration", "Exports", "VirtualIps", });
    internal_static_peldavik_pbrpc_VerifyLicenseRequest_descriptor =
      getDescriptor().getMessageTypes().get(4);
    // A single name, Key. The set-key request at index 6 uses the identical one-name table shape.
    internal_static_peldavik_pbrpc_VerifyLicenseRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_VerifyLicenseRequest_descriptor,
        new String[] { "Key", });
    internal_static_peldavik_pbrpc_VerifyLicenseResponse_descriptor =
      getDescriptor().getMessageTypes().get(5);
    // Names must match the accessor methods exactly, including case, so OBSOLETEValid keeps its
    // upper-case prefix as written here. VerificationResult comes second because it is the second
    // field.
    internal_static_peldavik_pbrpc_VerifyLicenseResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_VerifyLicenseResponse_descriptor,
        new String[] { "OBSOLETEValid", "VerificationResult", });
    internal_static_peldavik_pbrpc_SetLicenseKeyRequest_descriptor =
      getDescriptor().getMessageTypes().get(6);
    internal_static_peldavik_pbrpc_SetLicenseKeyRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_SetLicenseKeyRequest_descriptor,
        new String[] { "Key", });
    internal_static_peldavik_pbrpc_SetLicenseKeyResponse_descriptor =
      getDescriptor().getMessageTypes().get(7);
    // Only VerificationResult, the same accessor name as the second entry of the verify response
    // table, so both responses expose the result through methods with matching names.
    internal_static_peldavik_pbrpc_SetLicenseKeyResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_SetLicenseKeyResponse_descriptor,
        new String[] { "VerificationResult", });
    internal_static_peldavik_pbrpc_GetLicenseDetailsRequest_descriptor =
      getDescriptor().getMessageTypes().get(8);
    // The details request carries no fields, so its table is empty like the other empty requests
    // at indices 12, 14 and 18.
    internal_static_peldavik_pbrpc_GetLicenseDetailsRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_GetLicenseDetailsRequest_descriptor,
        new String[] { });
    internal_static_peldavik_pbrpc_GetLicenseDetailsResponse_descriptor =
      getDescriptor().getMessageTypes().get(9);
    // Thirteen names, the longest list in this class. Each position must line up with the field at
    // the same position in the descriptor, so adding a field means appending its camel-case name
    // at the matching position.
    internal_static_peldavik_pbrpc_GetLicenseDetailsResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_GetLicenseDetailsResponse_descriptor,
        new String[] { "CustomerName", "ExpiryDateTimestampS", "LimitedToTotalAllocatedBytes", "LimitedToTotalDeviceCapacityBytes", "SsdAccountingFactor", "LicenseInfoMessage", "LicenseWarningMessage", "LicenseKeyId", "FeatureSet", "LimitedToHddAllocatedBytes", "LimitedToHddDeviceCapacityBytes", "LimitedToSsdAllocatedBytes", "LimitedToSsdDeviceCapacityBytes", });
    internal_static_peldavik_pbrpc_StreamSystemConfigurationRequest_descriptor =
      getDescriptor().getMessageTypes().get(10);
    internal_static_peldavik_pbrpc_StreamSystemConfigurationRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_StreamSystemConfigurationRequest_descriptor,
        new String[] { "StreamId", });
    internal_static_peldavik_pbrpc_StreamSystemConfigurationResponse_descriptor =
      getDescriptor().getMessageTypes().get(11);
    // The stream response carries one field, read through SystemConfiguration. That is also an
    // accessor name in both the index 0 and index 3 tables.
    internal_static_peldavik_pbrpc_StreamSystemConfigurationResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_StreamSystemConfigurationResponse_descriptor,
        new String[] { "SystemConfiguration", });
    internal_static_peldavik_pbrpc_GetPolicyEngineEnabledRequest_descriptor =
      getDescriptor().getMessageTypes().get(12);
    internal_static_peldavik_pbrpc_GetPolicyEngineEnabledRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_GetPolicyEngineEnabledRequest_descriptor,
        new String[] { });
    internal_static_peldavik_pbrpc_GetPolicyEngineEnabledResponse_descriptor =
      getDescriptor().getMessageTypes().get(13);
    // A single boolean-style accessor name, Enabled, for the index 13 response; its request at
    // index 12 is empty.
    internal_static_peldavik_pbrpc_GetPolicyEngineEnabledResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_GetPolicyEngineEnabledResponse_descriptor,
        new String[] { "Enabled", });
    internal_static_peldavik_pbrpc_GetClusterNameRequest_descriptor =
      getDescriptor().getMessageTypes().get(14);
    internal_static_peldavik_pbrpc_GetClusterNameRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_GetClusterNameRequest_descriptor,
        new String[] { });
    internal_static_peldavik_pbrpc_GetClusterNameResponse_descriptor =
      getDescriptor().getMessageTypes().get(15);
    internal_static_peldavik_pbrpc_GetClusterNameResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_GetClusterNameResponse_descriptor,
        new String[] { "Name", });
    internal_static_peldavik_pbrpc_AcceptTermsAndConditionsRequest_descriptor =
      getDescriptor().getMessageTypes().get(16);
    // Two names in field order: VersionOfTermsAndConditions first, then AcceptedFromIp.
    internal_static_peldavik_pbrpc_AcceptTermsAndConditionsRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_AcceptTermsAndConditionsRequest_descriptor,
        new String[] { "VersionOfTermsAndConditions", "AcceptedFromIp", });
    internal_static_peldavik_pbrpc_AcceptTermsAndConditionsResponse_descriptor =
      getDescriptor().getMessageTypes().get(17);
    internal_static_peldavik_pbrpc_AcceptTermsAndConditionsResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_AcceptTermsAndConditionsResponse_descriptor,
        new String[] { });
    internal_static_peldavik_pbrpc_GetUserDirectoryInfosRequest_descriptor =
      getDescriptor().getMessageTypes().get(18);
    internal_static_peldavik_pbrpc_GetUserDirectoryInfosRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_GetUserDirectoryInfosRequest_descriptor,
        new String[] { });
    internal_static_peldavik_pbrpc_GetUserDirectoryInfosResponse_descriptor =
      getDescriptor().getMessageTypes().get(19);
    // The one field Info is the list that holds the nested type resolved just below; its table is
    // built before the nested lookup, which reads this response's descriptor.
    internal_static_peldavik_pbrpc_GetUserDirectoryInfosResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_GetUserDirectoryInfosResponse_descriptor,
        new String[] { "Info", });
    // Nested types are indexed within their parent, so index 0 here is the first type declared
    // inside the index 19 response, not top-level message 0.
    internal_static_peldavik_pbrpc_GetUserDirectoryInfosResponse_UserDirectoryInfo_descriptor =
      internal_static_peldavik_pbrpc_GetUserDirectoryInfosResponse_descriptor.getNestedTypes().get(0);
    // Four names, Name, Id, Type and Disabled, in the nested type's field order.
    internal_static_peldavik_pbrpc_GetUserDirectoryInfosResponse_UserDirectoryInfo_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_GetUserDirectoryInfosResponse_UserDirectoryInfo_descriptor,
        new String[] { "Name", "Id", "Type", "Disabled", });
    internal_static_peldavik_pbrpc_CreateGlobalConfigurationResponse_descriptor =
      getDescriptor().getMessageTypes().get(20);
    // Single name Id; this is the last accessor table built before options are re-read.
    internal_static_peldavik_pbrpc_CreateGlobalConfigurationResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_peldavik_pbrpc_CreateGlobalConfigurationResponse_descriptor,
        new String[] { "Id", });
    // A fresh registry filled only with extensions this file's options use. Without it those
    // option values would stay unparsed when the descriptor is re-read.
    com.google.protobuf.ExtensionRegistry registry =
      com.google.protobuf.ExtensionRegistry.newInstance();
    // The three extensions come from the PBRPC dependency. They must be added before the update
    // call below, or their option values would not be recognized.
    registry.add(com.peldavik.proto.PBRPC.interfaceId);
    registry.add(com.peldavik.proto.PBRPC.isSecret);
    registry.add(com.peldavik.proto.PBRPC.procId);
    // Re-parses the options already attached to this descriptor using the registry. After this,
    // the PBRPC extensions can be read as typed fields rather than raw unknown bytes. It runs
    // last, once every descriptor and table above has been assigned.
    com.google.protobuf.Descriptors.FileDescriptor
        .internalUpdateFileDescriptor(descriptor, registry);
    com.peldavik.proto.PBRPC.getDescriptor();
    com.peldavik.proto.AUTOMATION.getDescriptor();
    com.peldavik.proto.VOLUMECONFIGURATION.getDescriptor();
    com.peldavik.proto.GLOBALCONFIGURATION.getDescriptor();
    com.peldavik.proto.QUOTADATAMODEL.getDescriptor();
    com.peldavik.proto.TENANTDATAMODEL.getDescriptor();
    com.peldavik.proto.USERDATAMODEL.getDescriptor();
  }
}
