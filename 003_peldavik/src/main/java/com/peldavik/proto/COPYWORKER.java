/*
 * Builds and holds the protobuf schema for a copy-job RPC service, all of it set up once in a
 * static initializer when the class is first used. The initializer builds a file descriptor from
 * the embedded serialized data and from the PBRPC and RPC descriptors that data depends on. It
 * then takes twelve message descriptors from that file descriptor by position, and gives each one
 * a FieldAccessorTable that lists its field names. Last, it registers two PBRPC extensions and
 * updates the descriptor against them. Other code reaches the schema through getDescriptor or the
 * package-private static fields.
 */
package com.peldavik.proto;

public final class COPYWORKER {
    /**
     * The private constructor blocks instantiation, because every member is static.
     */
    private COPYWORKER() {
    }


    /**
     * Each message type has a pair of fields here, a descriptor and its accessor table. Each is
     * static final and is assigned exactly once in the static block, so these fields are only
     * valid after class initialization has finished.
     */
    static final com.google.protobuf.Descriptors.Descriptor internal_static_osd_CopyLocationPeldavik_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_osd_CopyLocationPeldavik_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_osd_CopyLocation_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_osd_CopyLocation_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_osd_CopyResult_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_osd_CopyResult_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_osd_CopyEntry_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_osd_CopyEntry_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_osd_StartCopyRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_osd_StartCopyRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_osd_StartCopyResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_osd_StartCopyResponse_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_osd_CancelCopyRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_osd_CancelCopyRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_osd_CancelCopyResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_osd_CancelCopyResponse_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_osd_GetCopyStatusRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_osd_GetCopyStatusRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_osd_GetCopyStatusResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_osd_GetCopyStatusResponse_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_osd_GetAllCopyJobsRequest_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_osd_GetAllCopyJobsRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor internal_static_osd_GetAllCopyJobsResponse_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_osd_GetAllCopyJobsResponse_fieldAccessorTable;

    /**
     * The body is empty, so this overload adds nothing to the given registry.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }

    /**
     * The cast selects the ExtensionRegistryLite overload. Without it, the call would resolve to
     * this same method and recurse until the stack overflows.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistry registry) {
        registerAllExtensions(
                (com.google.protobuf.ExtensionRegistryLite) registry);
    }

    /**
     * Returns the field assigned inside the static block. The static block itself calls this
     * method right after that assignment, so those calls have to stay below it.
     */
    public static com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    /**
     * Stays null until the static initializer builds it. The static block assigns it once, and
     * getDescriptor reads it.
     */
    private static com.google.protobuf.Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized form of data/COPYWORKER.proto
        String[] descriptorData = {
                "\n\025data/COPYWORKER.proto\022\003osd\032\021pbrpc/PBRP" +
                "C.proto\032\017pbrpc/RPC.proto\"\353\001\n\024CopyLocatio" +
                "nPeldavik\022\020\n\010registry\030\001 \003(\t\022\016\n\006volume\030\002 " +
                "\001(\t\022\017\n\007file_id\030\003 \001(\003\022\026\n\016certificate_ca\030\004" +
                " \001(\t\022\032\n\022certificate_pkcs12\030\005 \001(\t\022\030\n\020cert" +
                "ificate_cert\030\006 \001(\t\022\027\n\017certificate_key\030\007 " +
                "\001(\t\0229\n\020user_credentials\030\010 \001(\0132\037.peldavik" +
                ".pbrpc.UserCredentials\"D\n\014CopyLocation\0224" +
                "\n\021location_peldavik\030\001 \001(\0132\031.osd.CopyLoca" +
                "tionPeldavik\"\366\001\n\nCopyResult\0223\n\013copy_stat" +
                "us\030\001 \001(\0162\036.osd.CopyResult.CopyStatusType" +
                "\022\026\n\016failure_reason\030\002 \001(\t\022\024\n\014bytes_copied" +
                "\030\003 \001(\003\"\204\001\n\016CopyStatusType\022\016\n\nINVALID_ID\020" +
                "\000\022\n\n\006QUEUED\020\001\022\013\n\007RUNNING\020\002\022\020\n\014FAILED_RET" +
                "RY\020\003\022\023\n\017FINISHED_ENOENT\020\004\022\023\n\017FINISHED_CO" +
                "PIED\020\005\022\r\n\tCANCELLED\020\006\"B\n\tCopyEntry\022\017\n\007co" +
                "py_id\030\001 \001(\t\022$\n\013copy_result\030\002 \001(\0132\017.osd.C" +
                "opyResult\"\260\001\n\020StartCopyRequest\022!\n\006source" +
                "\030\001 \001(\0132\021.osd.CopyLocation\022!\n\006target\030\002 \001(" +
                "\0132\021.osd.CopyLocation\022\024\n\014start_offset\030\003 \001" +
                "(\003\022\016\n\006length\030\004 \001(\003\022\037\n\027estimated_bytes_to" +
                "_copy\030\007 \001(\003\022\017\n\007copy_id\030\005 \001(\t\"u\n\021StartCop" +
                "yResponse\022\034\n\020OBSOLETE_copy_id\030\001 \001(\003B\002\030\001\022" +
                "$\n\013copy_result\030\002 \001(\0132\017.osd.CopyResult\022\034\n" +
                "\024new_copy_job_created\030\003 \001(\010\"B\n\021CancelCop" +
                "yRequest\022\034\n\020OBSOLETE_copy_id\030\001 \001(\003B\002\030\001\022\017" +
                "\n\007copy_id\030\002 \001(\t\"Z\n\022CancelCopyResponse\022\031\n" +
                "\021successful_cancel\030\001 \001(\010\022)\n\020last_copy_re" +
                "sult\030\002 \001(\0132\017.osd.CopyResult\"E\n\024GetCopySt" +
                "atusRequest\022\034\n\020OBSOLETE_copy_id\030\001 \001(\003B\002\030" +
                "\001\022\017\n\007copy_id\030\002 \003(\t\"=\n\025GetCopyStatusRespo" +
                "nse\022$\n\013copy_result\030\001 \003(\0132\017.osd.CopyResul" +
                "t\"/\n\025GetAllCopyJobsRequest\022\026\n\016copy_id_pr" +
                "efix\030\001 \001(\t\"7\n\026GetAllCopyJobsResponse\022\035\n\005" +
                "entry\030\001 \003(\0132\016.osd.CopyEntry2\307\002\n\nCopywork" +
                "er\022C\n\tstartCopy\022\025.osd.StartCopyRequest\032\026" +
                ".osd.StartCopyResponse\"\007\215\265\030\001\000\000\000\022F\n\ncance" +
                "lCopy\022\026.osd.CancelCopyRequest\032\027.osd.Canc" +
                "elCopyResponse\"\007\215\265\030\002\000\000\000\022O\n\rgetCopyStatus" +
                "\022\031.osd.GetCopyStatusRequest\032\032.osd.GetCop" +
                "yStatusResponse\"\007\215\265\030\003\000\000\000\022R\n\016getAllCopyJo" +
                "bs\022\032.osd.GetAllCopyJobsRequest\032\033.osd.Get" +
                "AllCopyJobsResponse\"\007\215\265\030\004\000\000\000\032\007\225\265\030\321\204\000\000B\024\n" +
                "\022com.peldavik.proto"
        };
        // The string chunks are joined and parsed into a file descriptor, with the PBRPC and RPC
        // descriptors supplied as its dependencies. Calling their getDescriptor methods here makes
        // the JVM initialize those classes first. If parsing fails, the exception escapes class
        // initialization and leaves this class unusable.
        descriptor = com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.google.protobuf.Descriptors.FileDescriptor[]{
                                PBRPC.getDescriptor(),
                                RPC.getDescriptor(),
                        });
        // Message types come back in declaration order. The positions 0 to 11 used in this block
        // must follow the order of the messages in the embedded data, or a descriptor would be
        // paired with the wrong field names.
        internal_static_osd_CopyLocationPeldavik_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // FieldAccessorTable takes camel-cased field names and uses them to find accessor methods
        // such as getFileId by reflection. The list needs one name per field, in the descriptor's
        // field order. This table has eight names for the first message type.
        internal_static_osd_CopyLocationPeldavik_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_osd_CopyLocationPeldavik_descriptor,
                new String[]{"Registry", "Volume", "FileId", "CertificateCa", "CertificatePkcs12", "CertificateCert", "CertificateKey", "UserCredentials",});
        // Position 1 has a single field, so its table lists one name.
        internal_static_osd_CopyLocation_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_osd_CopyLocation_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_osd_CopyLocation_descriptor,
                new String[]{"LocationPeldavik",});
        // Position 2 lists three names. CopyStatus is first, so it pairs with the first declared
        // field of that message.
        internal_static_osd_CopyResult_descriptor =
                getDescriptor().getMessageTypes().get(2);
        internal_static_osd_CopyResult_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_osd_CopyResult_descriptor,
                new String[]{"CopyStatus", "FailureReason", "BytesCopied",});
        // Position 3 pairs a CopyId with a CopyResult. The two names must keep this order to match
        // the descriptor's fields.
        internal_static_osd_CopyEntry_descriptor =
                getDescriptor().getMessageTypes().get(3);
        internal_static_osd_CopyEntry_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_osd_CopyEntry_descriptor,
                new String[]{"CopyId", "CopyResult",});
        // Position 4 has six names. The names go by field declaration order, position by position,
        // so moving one name would pair it with a different field.
        internal_static_osd_StartCopyRequest_descriptor =
                getDescriptor().getMessageTypes().get(4);
        internal_static_osd_StartCopyRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_osd_StartCopyRequest_descriptor,
                new String[]{"Source", "Target", "StartOffset", "Length", "EstimatedBytesToCopy", "CopyId",});
        // Position 5 keeps the name OBSOLETECopyId, because accessor lookup uses exactly the
        // strings listed here.
        internal_static_osd_StartCopyResponse_descriptor =
                getDescriptor().getMessageTypes().get(5);
        internal_static_osd_StartCopyResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_osd_StartCopyResponse_descriptor,
                new String[]{"OBSOLETECopyId", "CopyResult", "NewCopyJobCreated",});
        // Position 6 has two names, OBSOLETECopyId and CopyId, in that order.
        internal_static_osd_CancelCopyRequest_descriptor =
                getDescriptor().getMessageTypes().get(6);
        internal_static_osd_CancelCopyRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_osd_CancelCopyRequest_descriptor,
                new String[]{"OBSOLETECopyId", "CopyId",});
        // Position 7 pairs SuccessfulCancel with LastCopyResult, and their order must match the
        // descriptor's field order.
        internal_static_osd_CancelCopyResponse_descriptor =
                getDescriptor().getMessageTypes().get(7);
        internal_static_osd_CancelCopyResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_osd_CancelCopyResponse_descriptor,
                new String[]{"SuccessfulCancel", "LastCopyResult",});
        // Position 8 repeats the two names used at position 6. It is still a separate message type
        // with its own descriptor and table.
        internal_static_osd_GetCopyStatusRequest_descriptor =
                getDescriptor().getMessageTypes().get(8);
        internal_static_osd_GetCopyStatusRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_osd_GetCopyStatusRequest_descriptor,
                new String[]{"OBSOLETECopyId", "CopyId",});
        // Position 9 has one name, CopyResult.
        internal_static_osd_GetCopyStatusResponse_descriptor =
                getDescriptor().getMessageTypes().get(9);
        internal_static_osd_GetCopyStatusResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_osd_GetCopyStatusResponse_descriptor,
                new String[]{"CopyResult",});
        // Position 10 has one name, CopyIdPrefix.
        internal_static_osd_GetAllCopyJobsRequest_descriptor =
                getDescriptor().getMessageTypes().get(10);
        internal_static_osd_GetAllCopyJobsRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_osd_GetAllCopyJobsRequest_descriptor,
                new String[]{"CopyIdPrefix",});
        // Position 11 is the last message type taken by position. A twelfth get with no matching
        // message would throw while the class is initializing.
        internal_static_osd_GetAllCopyJobsResponse_descriptor =
                getDescriptor().getMessageTypes().get(11);
        internal_static_osd_GetAllCopyJobsResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_osd_GetAllCopyJobsResponse_descriptor,
                new String[]{"Entry",});
        // The registry is local and exists only to resolve the two PBRPC extensions that follow.
        // It is not kept after the static block ends.
        com.google.protobuf.ExtensionRegistry registry =
                com.google.protobuf.ExtensionRegistry.newInstance();
        // interfaceId and procId come from the PBRPC class, so that class must be initialized
        // before this line. The earlier dependency setup already did that.
        registry.add(PBRPC.interfaceId);
        registry.add(PBRPC.procId);
        // internalUpdateFileDescriptor re-reads the descriptor's options with the registry. Option
        // values that use interfaceId or procId then become typed extension values instead of
        // unknown fields. This has to run after the extensions are added above.
        com.google.protobuf.Descriptors.FileDescriptor
                .internalUpdateFileDescriptor(descriptor, registry);
        // The return values of these two calls are discarded. Their only effect is to make sure
        // the PBRPC and RPC classes are initialized.
        PBRPC.getDescriptor();
        RPC.getDescriptor();
    }


}
