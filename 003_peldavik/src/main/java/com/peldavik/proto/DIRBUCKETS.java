/*
 * Holds the protobuf schema for a bucket registry, together with the per-message descriptors and
 * reflection tables that other classes in this package read. When the class loads, the static
 * block parses serialized schema bytes into a FileDescriptor and resolves its dependency on
 * PBRPC's descriptor. It then takes the 33 top-level message descriptors out by index and pairs
 * each one with a FieldAccessorTable of camel-case field names. Finally it rereads the schema's
 * options against a registry holding two PBRPC extensions. All state is static and is set once
 * during class initialization, so the order of steps in the static block must be kept.
 */
package com.peldavik.proto;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;

/**
 * A holder with static members only. Nothing in it is usable until the static block below has run
 * to completion. The JVM does this class initialization once, under its class-init lock, so
 * concurrent first callers all see fully built descriptors.
 */
public final class DIRBUCKETS {

  /**
   * Private and empty, so no instance can be created from outside the class; no member reads
   * instance state.
   */
  private DIRBUCKETS() {
  }

  /**
   * The body is empty, so the registry comes back to the caller unchanged. A null argument is
   * never dereferenced here.
   */
  public static void registerAllExtensions(
          ExtensionRegistryLite registry) {
  }

  /**
   * Overload for the full registry, which forwards to the lite overload so that both entry points
   * behave the same way.
   */
  public static void registerAllExtensions(
          ExtensionRegistry registry) {
    // The cast is what selects the lite overload. Without it, overload resolution would pick this
    // same method as the most specific match, and the call would recurse until a
    // StackOverflowError.
    registerAllExtensions(
            (ExtensionRegistryLite) registry);
  }

  /**
   * Descriptor of the message type at index 0 of the file. It is package-private so other classes
   * in this package can reach it, and final so the static block must assign it exactly once, which
   * the compiler checks.
   */
  static final Descriptor internal_static_peldavik_dir_ResolveBucketRequest_descriptor;

  /**
   * Maps the fields of the message above to accessor methods. The static block builds it with
   * names only; the library binds the real getter and setter methods later, when
   * ensureFieldAccessorsInitialized is called with concrete message and builder classes.
   */
  static final FieldAccessorTable internal_static_peldavik_dir_ResolveBucketRequest_fieldAccessorTable;

  /**
   * Descriptor at index 1. Its table below lists seven names, one per field of this message.
   */
  static final Descriptor internal_static_peldavik_dir_ResolveBucketResponse_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_ResolveBucketResponse_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_WebsiteConfiguration_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_WebsiteConfiguration_fieldAccessorTable;

  /**
   * Descriptor at index 3, whose table holds a single field name.
   */
  static final Descriptor internal_static_peldavik_dir_CORSConfiguration_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_CORSConfiguration_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_CORSRule_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_CORSRule_fieldAccessorTable;

  /**
   * Descriptors from here on take consecutive indices in the same order as these declarations, up
   * to index 32.
   */
  static final Descriptor internal_static_peldavik_dir_CreateBucketRequest_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_CreateBucketRequest_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_CreateBucketResponse_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_CreateBucketResponse_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_CreateBucketVolumeRequest_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_CreateBucketVolumeRequest_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_CreateBucketVolumeResponse_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_CreateBucketVolumeResponse_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_UpdateBucketCorsConfigurationRequest_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_UpdateBucketCorsConfigurationRequest_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_UpdateBucketWebsiteConfigurationRequest_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_UpdateBucketWebsiteConfigurationRequest_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_UpdateBucketCorsConfigurationResponse_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_UpdateBucketCorsConfigurationResponse_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_UpdateBucketWebsiteConfigurationResponse_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_UpdateBucketWebsiteConfigurationResponse_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_DeleteBucketCorsConfigurationRequest_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_DeleteBucketCorsConfigurationRequest_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_DeleteBucketCorsConfigurationResponse_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_DeleteBucketCorsConfigurationResponse_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_DeleteBucketWebsiteConfigurationRequest_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_DeleteBucketWebsiteConfigurationRequest_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_DeleteBucketWebsiteConfigurationResponse_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_DeleteBucketWebsiteConfigurationResponse_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_DeleteBucketRequest_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_DeleteBucketRequest_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_DeleteBucketResponse_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_DeleteBucketResponse_fieldAccessorTable;

  /**
   * Index 19, a message whose table lists two names, VolumeUuid then BucketName.
   */
  static final Descriptor internal_static_peldavik_dir_PublishVolumeRequest_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_PublishVolumeRequest_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_PublishVolumeResponse_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_PublishVolumeResponse_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_UnpublishVolumeRequest_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_UnpublishVolumeRequest_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_UnpublishVolumeResponse_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_UnpublishVolumeResponse_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_SetUserDefaultVolumeRequest_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_SetUserDefaultVolumeRequest_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_SetUserDefaultVolumeResponse_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_SetUserDefaultVolumeResponse_fieldAccessorTable;

  static final Descriptor internal_static_peldavik_dir_ListBucketRequest_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_ListBucketRequest_fieldAccessorTable;

  /**
   * Index 26, a message with five accessor names.
   */
  static final Descriptor internal_static_peldavik_dir_Bucket_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_Bucket_fieldAccessorTable;

  /**
   * Index 27, a message whose table holds the single name Buckets.
   */
  static final Descriptor internal_static_peldavik_dir_ListBucketResponse_descriptor;

  static final FieldAccessorTable internal_static_peldavik_dir_ListBucketResponse_fieldAccessorTable;
  /**
   * These five descriptor and table pairs cover indices 28 through 32. The static block fills them
   * the same way as the pairs above, though their assignments leave out the cast.
   */
  static final Descriptor internal_static_peldavik_dir_ObjectLockConfiguration_descriptor;
  static final FieldAccessorTable internal_static_peldavik_dir_ObjectLockConfiguration_fieldAccessorTable;
  static final Descriptor internal_static_peldavik_dir_UpdateBucketVersioningRequest_descriptor;
  static final FieldAccessorTable internal_static_peldavik_dir_UpdateBucketVersioningRequest_fieldAccessorTable;
  static final Descriptor internal_static_peldavik_dir_UpdateBucketVersioningResponse_descriptor;
  static final FieldAccessorTable internal_static_peldavik_dir_UpdateBucketVersioningResponse_fieldAccessorTable;
  static final Descriptor internal_static_peldavik_dir_UpdateBucketObjectLockConfigurationRequest_descriptor;
  static final FieldAccessorTable internal_static_peldavik_dir_UpdateBucketObjectLockConfigurationRequest_fieldAccessorTable;
  static final Descriptor internal_static_peldavik_dir_UpdateBucketObjectLockConfigurationResponse_descriptor;
  static final FieldAccessorTable internal_static_peldavik_dir_UpdateBucketObjectLockConfigurationResponse_fieldAccessorTable;

  /**
   * Returns the parsed file descriptor. Reaching this method from outside first triggers class
   * initialization, so external callers receive the descriptor the static block built. Inside the
   * block it is called only after the assignment at its start; any earlier call would return null.
   */
  public static FileDescriptor getDescriptor() {
    return descriptor;
  }

  /**
   * Assigned once, in the static block. It is not final, so the compiler does not enforce that
   * single assignment, and no other code in the class writes it.
   */
  private static FileDescriptor descriptor;

  static {
    // A one-element array holding the serialized file descriptor. Adjacent literals join into one
    // compile-time constant, and each char, mostly written as an octal escape, carries one byte of
    // the encoding. The bytes include length prefixes, so a hand edit to any literal changes sizes
    // and makes parsing fail when the class loads. That failure surfaces as
    // ExceptionInInitializerError, then NoClassDefFoundError on any later use.
    String[] descriptorData = {
      "\n\031registry/DIRBUCKETS.proto\022\014peldavik.di" +
      "r\032\021pbrpc/PBRPC.proto\"+\n\024ResolveBucketReq" +
      "uest\022\023\n\013bucket_name\030\001 \001(\t\"\345\002\n\025ResolveBuc" +
      "ketResponse\022\023\n\013volume_uuid\030\001 \001(\t\022\037\n\027excl" +
      "usive_volume_bucket\030\002 \001(\010\022\021\n\ttenant_id\030\003" +
      " \001(\t\022;\n\022cors_configuration\030\004 \001(\0132\037.pelda" +
      "vik.dir.CORSConfiguration\022A\n\025website_con" +
      "figuration\030\005 \001(\0132\".peldavik.dir.WebsiteC" +
      "onfiguration\0229\n\021bucket_versioning\030\006 \001(\0162" +
      "\036.peldavik.dir.BucketVersioning\022H\n\031objec" +
      "t_lock_configuration\030\007 \001(\0132%.peldavik.di" +
      "r.ObjectLockConfiguration\"A\n\024WebsiteConf" +
      "iguration\022\020\n\010hostname\030\001 \003(\t\022\027\n\017index_pag" +
      "e_name\030\002 \001(\t\">\n\021CORSConfiguration\022)\n\tcor" +
      "s_rule\030\001 \003(\0132\026.peldavik.dir.CORSRule\"\202\001\n" +
      "\010CORSRule\022\026\n\016allowed_origin\030\001 \001(\t\022\026\n\016all" +
      "owed_method\030\002 \003(\t\022\025\n\rexpose_header\030\003 \003(\t" +
      "\022\026\n\016allowed_header\030\004 \003(\t\022\027\n\017max_age_seco" +
      "nds\030\005 \001(\005\"*\n\023CreateBucketRequest\022\023\n\013buck" +
      "et_name\030\001 \001(\t\"+\n\024CreateBucketResponse\022\023\n" +
      "\013volume_uuid\030\001 \001(\t\"0\n\031CreateBucketVolume" +
      "Request\022\023\n\013bucket_name\030\001 \001(\t\"F\n\032CreateBu" +
      "cketVolumeResponse\022\023\n\013volume_uuid\030\001 \001(\t\022" +
      "\023\n\013replica_set\030\002 \003(\003\"x\n$UpdateBucketCors" +
      "ConfigurationRequest\022\023\n\013bucket_name\030\001 \001(" +
      "\t\022;\n\022cors_configuration\030\002 \001(\0132\037.peldavik" +
      ".dir.CORSConfiguration\"\201\001\n\'UpdateBucketW" +
      "ebsiteConfigurationRequest\022\023\n\013bucket_nam" +
      "e\030\001 \001(\t\022A\n\025website_configuration\030\002 \001(\0132\"" +
      ".peldavik.dir.WebsiteConfiguration\"\'\n%Up" +
      "dateBucketCorsConfigurationResponse\"*\n(U" +
      "pdateBucketWebsiteConfigurationResponse\"" +
      ":\n$DeleteBucketCorsConfigurationRequest\022" +
      "\022\n\nbucketName\030\001 \001(\t\"\'\n%DeleteBucketCorsC" +
      "onfigurationResponse\"=\n\'DeleteBucketWebs" +
      "iteConfigurationRequest\022\022\n\nbucketName\030\001 " +
      "\001(\t\"*\n(DeleteBucketWebsiteConfigurationR" +
      "esponse\"*\n\023DeleteBucketRequest\022\023\n\013bucket" +
      "_name\030\001 \001(\t\"\026\n\024DeleteBucketResponse\"@\n\024P" +
      "ublishVolumeRequest\022\023\n\013volume_uuid\030\001 \001(\t" +
      "\022\023\n\013bucket_name\030\002 \001(\t\"\027\n\025PublishVolumeRe" +
      "sponse\"-\n\026UnpublishVolumeRequest\022\023\n\013volu" +
      "me_uuid\030\001 \001(\t\".\n\027UnpublishVolumeResponse" +
      "\022\023\n\013bucket_name\030\001 \003(\t\"E\n\033SetUserDefaultV" +
      "olumeRequest\022\023\n\013volume_uuid\030\001 \001(\t\022\021\n\tten" +
      "ant_id\030\003 \001(\t\"\036\n\034SetUserDefaultVolumeResp" +
      "onse\"(\n\021ListBucketRequest\022\023\n\013volume_uuid" +
      "\030\001 \001(\t\"\330\001\n\006Bucket\022\023\n\013bucket_name\030\001 \001(\t\022\023" +
      "\n\013volume_uuid\030\002 \001(\t\022\037\n\027exclusive_volume_" +
      "bucket\030\003 \001(\010\0229\n\021bucket_versioning\030\004 \001(\0162" +
      "\036.peldavik.dir.BucketVersioning\022H\n\031objec" +
      "t_lock_configuration\030\005 \001(\0132%.peldavik.di" +
      "r.ObjectLockConfiguration\";\n\022ListBucketR" +
      "esponse\022%\n\007buckets\030\001 \003(\0132\024.peldavik.dir." +
      "Bucket\"\315\001\n\027ObjectLockConfiguration\022\017\n\007en" +
      "abled\030\001 \001(\010\022\036\n\026default_retention_days\030\002 " +
      "\001(\005\022\037\n\027default_retention_years\030\003 \001(\005\0228\n\004" +
      "mode\030\004 \001(\0162*.peldavik.dir.ObjectLockConf" +
      "iguration.Mode\"&\n\004Mode\022\016\n\nCOMPLIANCE\020\001\022\016" +
      "\n\nGOVERNANCE\020\002\"o\n\035UpdateBucketVersioning" +
      "Request\022\023\n\013bucket_name\030\001 \001(\t\0229\n\021bucket_v" +
      "ersioning\030\002 \001(\0162\036.peldavik.dir.BucketVer" +
      "sioning\" \n\036UpdateBucketVersioningRespons" +
      "e\"\213\001\n*UpdateBucketObjectLockConfiguratio" +
      "nRequest\022\023\n\013bucket_name\030\001 \001(\t\022H\n\031object_" +
      "lock_configuration\030\002 \001(\0132%.peldavik.dir." +
      "ObjectLockConfiguration\"-\n+UpdateBucketO" +
      "bjectLockConfigurationResponse*2\n\020Bucket" +
      "Versioning\022\007\n\003OFF\020\000\022\006\n\002ON\020\001\022\r\n\tSUSPENDED" +
      "\020\0022\257\013\n\016BucketRegistry\022a\n\rresolveBucket\022\"" +
      ".peldavik.dir.ResolveBucketRequest\032#.pel" +
      "davik.dir.ResolveBucketResponse\"\007\215\265\030\001\000\000\000" +
      "\022^\n\014createBucket\022!.peldavik.dir.CreateBu" +
      "cketRequest\032\".peldavik.dir.CreateBucketR" +
      "esponse\"\007\215\265\030\002\000\000\000\022^\n\014deleteBucket\022!.pelda" +
      "vik.dir.DeleteBucketRequest\032\".peldavik.d" +
      "ir.DeleteBucketResponse\"\007\215\265\030\003\000\000\000\022v\n\024setU" +
      "serDefaultVolume\022).peldavik.dir.SetUserD" +
      "efaultVolumeRequest\032*.peldavik.dir.SetUs" +
      "erDefaultVolumeResponse\"\007\215\265\030\004\000\000\000\022Y\n\013list" +
      "Buckets\022\037.peldavik.dir.ListBucketRequest" +
      "\032 .peldavik.dir.ListBucketResponse\"\007\215\265\030\005" +
      "\000\000\000\022a\n\rpublishVolume\022\".peldavik.dir.Publ" +
      "ishVolumeRequest\032#.peldavik.dir.PublishV" +
      "olumeResponse\"\007\215\265\030\006\000\000\000\022g\n\017unpublishVolum" +
      "e\022$.peldavik.dir.UnpublishVolumeRequest\032" +
      "%.peldavik.dir.UnpublishVolumeResponse\"\007" +
      "\215\265\030\007\000\000\000\022p\n\022createBucketVolume\022\'.peldavik" +
      ".dir.CreateBucketVolumeRequest\032(.peldavi" +
      "k.dir.CreateBucketVolumeResponse\"\007\215\265\030\010\000\000" +
      "\000\022\221\001\n\035updateBucketCorsConfiguration\0222.pe" +
      "ldavik.dir.UpdateBucketCorsConfiguration" +
      "Request\0323.peldavik.dir.UpdateBucketCorsC" +
      "onfigurationResponse\"\007\215\265\030\t\000\000\000\022\232\001\n update" +
      "BucketWebsiteConfiguration\0225.peldavik.di" +
      "r.UpdateBucketWebsiteConfigurationReques" +
      "t\0326.peldavik.dir.UpdateBucketWebsiteConf" +
      "igurationResponse\"\007\215\265\030\n\000\000\000\022\221\001\n\035deleteBuc" +
      "ketCorsConfiguration\0222.peldavik.dir.Dele" +
      "teBucketCorsConfigurationRequest\0323.pelda" +
      "vik.dir.DeleteBucketCorsConfigurationRes" +
      "ponse\"\007\215\265\030\013\000\000\000\022\232\001\n deleteBucketWebsiteCo" +
      "nfiguration\0225.peldavik.dir.DeleteBucketW" +
      "ebsiteConfigurationRequest\0326.peldavik.di" +
      "r.DeleteBucketWebsiteConfigurationRespon" +
      "se\"\007\215\265\030\014\000\000\000\032\007\225\265\030QF\000\000B\024\n\022com.peldavik.pro" +
      "to"
    };
    // Parses the bytes into a FileDescriptor and links type references against the dependency
    // array. Calling PBRPC.getDescriptor() here initializes that class first if needed, so its
    // descriptor exists before this file's references to it are resolved. A dependency left out of
    // the array would make the build throw. This assignment must come before every getDescriptor()
    // call below, which would otherwise see null.
    descriptor = FileDescriptor.internalBuildGeneratedFileFrom(
            descriptorData, new FileDescriptor[] { PBRPC.getDescriptor(), });
    // getMessageTypes lists only top-level messages, in the order the serialized data declares
    // them, so each index in this block is fixed by that order. Index 0 is the first declared
    // message. Nested types are not in this list.
    internal_static_peldavik_dir_ResolveBucketRequest_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(0);
    // Accessor names are field names in camel case with a leading capital. There must be one per
    // field, in declaration order, because the table matches names to fields by position. The
    // single entry BucketName lets reflection find getBucketName, setBucketName and related
    // methods.
    internal_static_peldavik_dir_ResolveBucketRequest_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_ResolveBucketRequest_descriptor,
            new java.lang.String[] { "BucketName", });
    // Index 1 follows the same pattern as index 0, and each later message takes the next index.
    // Inserting a message into the serialized data ahead of any of these would shift every later
    // index by one and pair each name array with the wrong message.
    internal_static_peldavik_dir_ResolveBucketResponse_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(1);
    // Seven names for seven fields, matched by position: the first name goes with the first
    // declared field and the seventh with the last.
    internal_static_peldavik_dir_ResolveBucketResponse_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_ResolveBucketResponse_descriptor,
            new java.lang.String[] { "VolumeUuid", "ExclusiveVolumeBucket",
                    "TenantId", "CorsConfiguration", "WebsiteConfiguration", "BucketVersioning", "ObjectLockConfiguration", });
    // Index 2 is the third top-level message in the serialized data.
    internal_static_peldavik_dir_WebsiteConfiguration_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(2);
    // Two names, Hostname then IndexPageName, for the two fields of the index-2 message, kept in
    // that order.
    internal_static_peldavik_dir_WebsiteConfiguration_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_WebsiteConfiguration_descriptor,
            new java.lang.String[] { "Hostname", "IndexPageName", });
    internal_static_peldavik_dir_CORSConfiguration_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(3);
    // One name for the single field of the index-3 message.
    internal_static_peldavik_dir_CORSConfiguration_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_CORSConfiguration_descriptor,
            new java.lang.String[] { "CorsRule", });
    internal_static_peldavik_dir_CORSRule_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(4);
    // Five names matched in order to the five fields of the index-4 message. Reordering them
    // without reordering the serialized data would attach accessors to the wrong fields.
    internal_static_peldavik_dir_CORSRule_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_CORSRule_descriptor,
            new java.lang.String[] { "AllowedOrigin", "AllowedMethod",
                    "ExposeHeader", "AllowedHeader", "MaxAgeSeconds", });
    // Index 5, a message with one field, BucketName.
    internal_static_peldavik_dir_CreateBucketRequest_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(5);
    internal_static_peldavik_dir_CreateBucketRequest_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_CreateBucketRequest_descriptor,
            new java.lang.String[] { "BucketName", });
    // Index 6, a message with one field, VolumeUuid.
    internal_static_peldavik_dir_CreateBucketResponse_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(6);
    internal_static_peldavik_dir_CreateBucketResponse_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_CreateBucketResponse_descriptor,
            new java.lang.String[] { "VolumeUuid", });
    // Index 7 carries the same single accessor name as index 5, but it is a separate descriptor
    // with its own table.
    internal_static_peldavik_dir_CreateBucketVolumeRequest_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(7);
    internal_static_peldavik_dir_CreateBucketVolumeRequest_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_CreateBucketVolumeRequest_descriptor,
            new java.lang.String[] { "BucketName", });
    internal_static_peldavik_dir_CreateBucketVolumeResponse_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(8);
    // ReplicaSet comes second here, so it must correspond to the message's second declared field.
    internal_static_peldavik_dir_CreateBucketVolumeResponse_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_CreateBucketVolumeResponse_descriptor,
            new java.lang.String[] { "VolumeUuid", "ReplicaSet", });
    internal_static_peldavik_dir_UpdateBucketCorsConfigurationRequest_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(9);
    // Two names for the index-9 message: the bucket name, followed by a CorsConfiguration field.
    internal_static_peldavik_dir_UpdateBucketCorsConfigurationRequest_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_UpdateBucketCorsConfigurationRequest_descriptor,
            new java.lang.String[] { "BucketName", "CorsConfiguration", });
    internal_static_peldavik_dir_UpdateBucketWebsiteConfigurationRequest_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(10);
    // Same shape as the pair above, with WebsiteConfiguration as the second accessor name.
    internal_static_peldavik_dir_UpdateBucketWebsiteConfigurationRequest_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_UpdateBucketWebsiteConfigurationRequest_descriptor,
            new java.lang.String[] { "BucketName", "WebsiteConfiguration", });
    internal_static_peldavik_dir_UpdateBucketCorsConfigurationResponse_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(11);
    // An empty name array describes a message with no fields. The table then has no accessors to
    // bind, but the descriptor and table are still built like the others.
    internal_static_peldavik_dir_UpdateBucketCorsConfigurationResponse_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_UpdateBucketCorsConfigurationResponse_descriptor,
            new java.lang.String[] {});
    internal_static_peldavik_dir_UpdateBucketWebsiteConfigurationResponse_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(12);
    internal_static_peldavik_dir_UpdateBucketWebsiteConfigurationResponse_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_UpdateBucketWebsiteConfigurationResponse_descriptor,
            new java.lang.String[] {});
    internal_static_peldavik_dir_DeleteBucketCorsConfigurationRequest_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(13);
    // The table derives method names from this exact string, so a message field with a differently
    // spelled name still yields accessors named after BucketName.
    internal_static_peldavik_dir_DeleteBucketCorsConfigurationRequest_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_DeleteBucketCorsConfigurationRequest_descriptor,
            new java.lang.String[] { "BucketName", });
    internal_static_peldavik_dir_DeleteBucketCorsConfigurationResponse_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(14);
    internal_static_peldavik_dir_DeleteBucketCorsConfigurationResponse_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_DeleteBucketCorsConfigurationResponse_descriptor,
            new java.lang.String[] {});
    internal_static_peldavik_dir_DeleteBucketWebsiteConfigurationRequest_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(15);
    internal_static_peldavik_dir_DeleteBucketWebsiteConfigurationRequest_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_DeleteBucketWebsiteConfigurationRequest_descriptor,
            new java.lang.String[] { "BucketName", });
    internal_static_peldavik_dir_DeleteBucketWebsiteConfigurationResponse_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(16);
    internal_static_peldavik_dir_DeleteBucketWebsiteConfigurationResponse_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_DeleteBucketWebsiteConfigurationResponse_descriptor,
            new java.lang.String[] {});
    // Index 17, a message with one field, BucketName.
    internal_static_peldavik_dir_DeleteBucketRequest_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(17);
    internal_static_peldavik_dir_DeleteBucketRequest_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_DeleteBucketRequest_descriptor,
            new java.lang.String[] { "BucketName", });
    // Index 18, a message with no fields, hence the empty name array below.
    internal_static_peldavik_dir_DeleteBucketResponse_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(18);
    internal_static_peldavik_dir_DeleteBucketResponse_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_DeleteBucketResponse_descriptor,
            new java.lang.String[] {});
    internal_static_peldavik_dir_PublishVolumeRequest_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(19);
    internal_static_peldavik_dir_PublishVolumeRequest_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_PublishVolumeRequest_descriptor,
            new java.lang.String[] { "VolumeUuid", "BucketName", });
    internal_static_peldavik_dir_PublishVolumeResponse_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(20);
    internal_static_peldavik_dir_PublishVolumeResponse_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_PublishVolumeResponse_descriptor,
            new java.lang.String[] {});
    // Index 21, a message with one field, VolumeUuid.
    internal_static_peldavik_dir_UnpublishVolumeRequest_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(21);
    internal_static_peldavik_dir_UnpublishVolumeRequest_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_UnpublishVolumeRequest_descriptor,
            new java.lang.String[] { "VolumeUuid", });
    internal_static_peldavik_dir_UnpublishVolumeResponse_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(22);
    // The only name, BucketName, maps to this message's single field.
    internal_static_peldavik_dir_UnpublishVolumeResponse_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_UnpublishVolumeResponse_descriptor,
            new java.lang.String[] { "BucketName", });
    internal_static_peldavik_dir_SetUserDefaultVolumeRequest_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(23);
    // Two names, VolumeUuid then TenantId, in the order the message declares its fields.
    internal_static_peldavik_dir_SetUserDefaultVolumeRequest_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_SetUserDefaultVolumeRequest_descriptor,
            new java.lang.String[] { "VolumeUuid", "TenantId", });
    internal_static_peldavik_dir_SetUserDefaultVolumeResponse_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(24);
    internal_static_peldavik_dir_SetUserDefaultVolumeResponse_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_SetUserDefaultVolumeResponse_descriptor,
            new java.lang.String[] {});
    // Index 25 is the 26th top-level message type.
    internal_static_peldavik_dir_ListBucketRequest_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(25);
    internal_static_peldavik_dir_ListBucketRequest_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_ListBucketRequest_descriptor,
            new java.lang.String[] { "VolumeUuid", });
    internal_static_peldavik_dir_Bucket_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(26);
    // Five names, matched by position to the index-26 message's five fields, the last being
    // ObjectLockConfiguration.
    internal_static_peldavik_dir_Bucket_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_Bucket_descriptor,
            new java.lang.String[] { "BucketName", "VolumeUuid",
                    "ExclusiveVolumeBucket", "BucketVersioning", "ObjectLockConfiguration", });
    internal_static_peldavik_dir_ListBucketResponse_descriptor = (Descriptor) getDescriptor()
            .getMessageTypes().get(27);
    // A single name, Buckets, for the index-27 message's only field.
    internal_static_peldavik_dir_ListBucketResponse_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_ListBucketResponse_descriptor,
            new java.lang.String[] { "Buckets", });
    // From here on the cast is left out. getMessageTypes already returns a list of Descriptor, so
    // the assigned value is the same as in the lines above that use the cast. Index 28 is the
    // file's 29th message type.
    internal_static_peldavik_dir_ObjectLockConfiguration_descriptor = getDescriptor().getMessageTypes().get(28);
    // Four names for four fields, the last being Mode. Enums, nested or top-level, do not appear
    // in getMessageTypes, so they take no index.
    internal_static_peldavik_dir_ObjectLockConfiguration_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_ObjectLockConfiguration_descriptor,
            new java.lang.String[] { "Enabled", "DefaultRetentionDays", "DefaultRetentionYears", "Mode", });
    // Index 29, a message whose table lists BucketName and BucketVersioning.
    internal_static_peldavik_dir_UpdateBucketVersioningRequest_descriptor = getDescriptor().getMessageTypes().get(29);
    internal_static_peldavik_dir_UpdateBucketVersioningRequest_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_UpdateBucketVersioningRequest_descriptor,
            new java.lang.String[] { "BucketName", "BucketVersioning", });
    // Index 30, a message with no fields.
    internal_static_peldavik_dir_UpdateBucketVersioningResponse_descriptor = getDescriptor().getMessageTypes().get(30);
    internal_static_peldavik_dir_UpdateBucketVersioningResponse_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_UpdateBucketVersioningResponse_descriptor,
            new java.lang.String[] {});
    // Index 31, whose two accessor names pair a bucket name with an ObjectLockConfiguration field.
    internal_static_peldavik_dir_UpdateBucketObjectLockConfigurationRequest_descriptor = getDescriptor().getMessageTypes().get(31);
    internal_static_peldavik_dir_UpdateBucketObjectLockConfigurationRequest_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_UpdateBucketObjectLockConfigurationRequest_descriptor,
            new java.lang.String[] { "BucketName", "ObjectLockConfiguration", });
    // Index 32, the last of the 33 top-level messages taken from the file.
    internal_static_peldavik_dir_UpdateBucketObjectLockConfigurationResponse_descriptor = getDescriptor().getMessageTypes().get(32);
    internal_static_peldavik_dir_UpdateBucketObjectLockConfigurationResponse_fieldAccessorTable = new FieldAccessorTable(
            internal_static_peldavik_dir_UpdateBucketObjectLockConfigurationResponse_descriptor,
            new java.lang.String[] {});
    // A fresh registry holding only the two PBRPC extensions. Options in the serialized data that
    // use those extensions stay as unknown fields until they are reparsed with a registry that
    // knows them.
    ExtensionRegistry registry = ExtensionRegistry.newInstance();
    registry.add(PBRPC.interfaceId);
    registry.add(PBRPC.procId);
    // Reparses the options of this file and every descriptor in it against the registry, so code
    // reading a descriptor's options can fetch the PBRPC extension values as typed fields. It has
    // to follow the build at the start of the block, because it updates the descriptor created
    // there.
    FileDescriptor.internalUpdateFileDescriptor(descriptor, registry);
    PBRPC.getDescriptor();
  }

}
