/*
 * Builds the protocol buffer descriptors for a set of maintenance task messages and holds them in
 * static fields. The static block first parses one serialized file descriptor and links it against
 * the PBRPC and MAINTENANCEDATAMODEL descriptors. It then fetches each message descriptor by its
 * position, either among the file's top-level messages or among a parent message's nested types.
 * For each one it builds a field accessor table that pairs the descriptor with the camel-case
 * names of its fields. Last, it registers two PBRPC extensions and refreshes the file descriptor
 * with them. Every later step reads state set by an earlier one, so the steps must keep this
 * order.
 */
package com.peldavik.proto;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;

/**
 * Holds only static members and is never instantiated. The package-private fields let other
 * classes in this package reach each message's descriptor and accessor table without repeating the
 * lookups done in the static block.
 */
public final class MAINTENANCEAPI {

  /**
   * Each Descriptor field below names one message type and is assigned exactly once in the static
   * block. A field whose name joins two or more type names, such as TaskInfo_Progress, holds a
   * nested type, and the static block reads it from its parent's descriptor rather than from the
   * file.
   */
  static final  Descriptor internal_static_peldavik_maintenance_SubjectList_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_TaskInfo_descriptor;
  /**
   * The four TaskInfo nested descriptors, on this line and the next four, are read from TaskInfo's
   * nested types at positions 0 to 3, in the order Progress, ExecutionProblem, Performance,
   * ErrorDetails. TaskInfo's own descriptor must therefore already be set when they are read.
   */
  static final Descriptor internal_static_peldavik_maintenance_TaskInfo_Progress_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_descriptor;
  /**
   * Nested two levels deep, so it is read from the ExecutionProblem descriptor, which must be
   * assigned before it.
   */
  static final Descriptor internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_CounterByRpcTarget_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_TaskInfo_Performance_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_TaskInfo_ErrorDetails_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_RebalanceSettings_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_CatchUpSettings_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_ScrubSettings_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_MakeDeviceSettings_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_DeleteFilesSettings_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_CopyFilesSettings_descriptor;
  /**
   * This field and the six below form the deepest chain in the file: Job is nested in
   * CopyFilesSettings, Location, Filter and DestinationFileSettings are nested in Job, and the
   * three location kinds are nested in Location. Each level is read from the one above it.
   */
  static final Descriptor internal_static_peldavik_maintenance_CopyFilesSettings_Job_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_Peldavik_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_S3Bucket_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_AzureContainer_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_CopyFilesSettings_Job_Filter_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_CopyFilesSettings_Job_DestinationFileSettings_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_StartTaskRequest_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_StartTaskResponse_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_GetTasksRequest_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_GetTasksResponse_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_DumpPersistentTaskStatesRequest_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_DumpPersistentTaskStatesResponse_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_StopTaskRequest_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_StopTaskResponse_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_GetTaskCountRequest_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_GetTaskCountResponse_descriptor;
  /**
   * Read as nested type 0 of GetTaskCountResponse, not as a top-level message, so it does not take
   * up one of the file's top-level positions.
   */
  static final Descriptor internal_static_peldavik_maintenance_GetTaskCountResponse_TaskCount_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_ResumeTaskRequest_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_ResumeTaskResponse_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_RetryTaskRequest_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_RetryTaskResponse_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_GetAnalyzeReportsRequest_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_AnalyzeVolumeReport_descriptor;
  /**
   * This bucket type and the Histogram type on the next line are nested types 0 and 1 of
   * AnalyzeVolumeReport, in that order.
   */
  static final Descriptor internal_static_peldavik_maintenance_AnalyzeVolumeReport_HistogramBucket_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_AnalyzeVolumeReport_Histogram_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_GetAnalyzeReportsResponse_descriptor;
  /**
   * Each FieldAccessorTable here belongs to the Descriptor field with the same prefix. It is built
   * in the static block from that descriptor and from an array holding one camel-case name for
   * each field, in the order the fields are declared.
   */
  static final  FieldAccessorTable internal_static_peldavik_maintenance_SubjectList_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_TaskInfo_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_TaskInfo_Progress_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_CounterByRpcTarget_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_TaskInfo_Performance_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_TaskInfo_ErrorDetails_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_RebalanceSettings_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_CatchUpSettings_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_ScrubSettings_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_MakeDeviceSettings_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_DeleteFilesSettings_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_CopyFilesSettings_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_CopyFilesSettings_Job_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_Peldavik_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_S3Bucket_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_AzureContainer_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_CopyFilesSettings_Job_Filter_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_CopyFilesSettings_Job_DestinationFileSettings_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_StartTaskRequest_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_StartTaskResponse_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_GetTasksRequest_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_GetTasksResponse_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_DumpPersistentTaskStatesRequest_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_DumpPersistentTaskStatesResponse_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_StopTaskRequest_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_StopTaskResponse_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_GetTaskCountRequest_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_GetTaskCountResponse_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_GetTaskCountResponse_TaskCount_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_ResumeTaskRequest_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_ResumeTaskResponse_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_RetryTaskRequest_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_RetryTaskResponse_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_GetAnalyzeReportsRequest_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_AnalyzeVolumeReport_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_AnalyzeVolumeReport_HistogramBucket_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_AnalyzeVolumeReport_Histogram_fieldAccessorTable;
  static final FieldAccessorTable internal_static_peldavik_maintenance_GetAnalyzeReportsResponse_fieldAccessorTable;
  /**
   * The private constructor rules out instances. Every member is static and is filled in by the
   * class's static initializer.
   */
  private MAINTENANCEAPI() {}
  /**
   * The body is empty, so calling this adds nothing to the given registry. It gives callers one
   * uniform call, whether or not any extensions are declared here.
   */
  public static void registerAllExtensions(ExtensionRegistryLite registry) {
  }


  /**
   * This overload accepts the full registry type and passes it on to the lite overload, so both
   * share one body.
   */
  public static void registerAllExtensions(ExtensionRegistry registry) {
    // The cast picks the ExtensionRegistryLite overload. Without it, the call would resolve to
    // this same method and recurse until the stack overflowed.
    registerAllExtensions((ExtensionRegistryLite) registry);
  }




  /**
   * Returns the file descriptor assigned in the static block. A call from outside the class first
   * triggers class initialization, so it never sees the field unset. Calls made from inside the
   * static block only work after the assignment that follows the descriptor data.
   */
  public static FileDescriptor getDescriptor() {
    return descriptor;
  }

  /**
   * Not final, because the static block assigns it and then passes it to
   * internalUpdateFileDescriptor. After initialization finishes, it is only read, through
   * getDescriptor.
   */
  private static FileDescriptor
      descriptor;
  static {
    // The descriptor is stored as Java string literals joined at compile time into a single array
    // element. Each char holds one byte of a serialized FileDescriptorProto, written as octal
    // escapes where it is not printable, and the library turns the chars back into bytes. Nested
    // records in that data carry their byte lengths, so changing any piece by hand makes the parse
    // fail.
    String[] descriptorData = {
      "\n\035registry/MAINTENANCEAPI.proto\022\024peldavi" +
      "k.maintenance\032\021pbrpc/PBRPC.proto\032#regist" +
      "ry/MAINTENANCEDATAMODEL.proto\"\375\001\n\013Subjec" +
      "tList\0224\n\004type\030\001 \001(\0162&.peldavik.maintenan" +
      "ce.SubjectList.Type\022\022\n\nsubject_id\030\002 \003(\t\022" +
      "G\n\ndeviceType\030\003 \001(\01623.peldavik.maintenan" +
      "ce.MakeDeviceSettings.DeviceType\"[\n\004Type" +
      "\022\n\n\006DEVICE\020\000\022\n\n\006VOLUME\020\001\022\010\n\004TASK\020\002\022\026\n\022UN" +
      "FORMATTED_DEVICE\020\003\022\014\n\010SNAPSHOT\020\004\022\013\n\007SERV" +
      "ICE\020\005\"\352\030\n\010TaskInfo\0221\n\ttask_type\030\001 \001(\0162\036." +
      "peldavik.maintenance.TaskType\022\017\n\007task_id" +
      "\030\002 \001(\t\022\025\n\rsuper_task_id\030\003 \001(\t\0220\n\005scope\030\004" +
      " \003(\0132!.peldavik.maintenance.SubjectList\022" +
      "3\n\ntask_state\030\005 \001(\0162\037.peldavik.maintenan" +
      "ce.TaskState\0229\n\rtask_priority\0301 \001(\0162\".pe" +
      "ldavik.maintenance.TaskPriority\022\033\n\023brief" +
      "_error_message\030\006 \001(\t\022J\n\021scheduling_reaso" +
      "n\0303 \003(\0162/.peldavik.maintenance.TaskInfo." +
      "SchedulingReason\022A\n\020progress_summary\030\007 \001" +
      "(\0132\'.peldavik.maintenance.TaskInfo.Progr" +
      "ess\022J\n\021execution_problem\0300 \001(\0132/.peldavi" +
      "k.maintenance.TaskInfo.ExecutionProblem\022" +
      "?\n\013performance\030\010 \003(\0132*.peldavik.maintena" +
      "nce.TaskInfo.Performance\022\037\n\027submission_t" +
      "imestamp_ms\0305 \001(\003\022\030\n\020total_runtime_ms\0306 " +
      "\001(\003\022\032\n\022begin_timestamp_ms\030\t \001(\003\022\030\n\020end_t" +
      "imestamp_ms\030\n \001(\003\022B\n\rerror_details\030\014 \003(\013" +
      "2+.peldavik.maintenance.TaskInfo.ErrorDe" +
      "tails\022!\n\025OBSOLETE_user_comment\030\013 \001(\tB\002\030\001" +
      "\022B\n\nowner_type\030- \001(\0162(.peldavik.maintena" +
      "nce.TaskInfo.OwnerType:\004USER\022F\n\024make_dev" +
      "ice_settings\030. \001(\0132(.peldavik.maintenanc" +
      "e.MakeDeviceSettings\022C\n\022copy_file_settin" +
      "gs\030/ \001(\0132\'.peldavik.maintenance.CopyFile" +
      "sSettings\022H\n\025delete_files_settings\0304 \001(\013" +
      "2).peldavik.maintenance.DeleteFilesSetti" +
      "ngs\032\331\003\n\010Progress\022\030\n\020success_fraction\030\001 \001" +
      "(\002\022\030\n\020failure_fraction\030\002 \001(\002\022\026\n\016time_ela" +
      "psed_s\030\003 \001(\003\022\r\n\005eta_s\030\004 \001(\003\022\"\n\032operation" +
      "s_in_flight_count\030, \001(\005\022_\n\026long_running_" +
      "operation\030\010 \003(\0132?.xtreemstorage.maintena" +
      "nce.db.TaskProgress.LongRunningOperation" +
      "\022-\n%current_long_running_operations_coun" +
      "t\030\t \001(\005\022+\n#total_long_running_operations" +
      "_count\030\n \001(\003\022%\n\035are_all_subject_operatio" +
      "ns_ok\030\006 \001(\010\022\036\n\026human_readable_summary\030\007 " +
      "\001(\t\022J\n\033OBSOLETE_stalled_by_subject\030\005 \001(\013" +
      "2!.peldavik.maintenance.SubjectListB\002\030\001\032" +
      "\273\010\n\020ExecutionProblem\022%\n\035operations_for_o" +
      "ffline_device\030\001 \001(\005\022\031\n\021offline_device_id" +
      "\030\002 \003(\003\022\"\n\032operations_for_full_device\030\003 \001" +
      "(\005\022\026\n\016full_device_id\030\004 \003(\003\022\'\n\037operations" +
      "_for_defective_device\030\005 \001(\005\022\033\n\023defective" +
      "_device_id\030\006 \003(\003\022\'\n\037operations_for_unmou" +
      "nted_device\030\007 \001(\005\022\033\n\023unmounted_device_id" +
      "\030\010 \003(\003\022*\n\"operations_for_unregistered_de" +
      "vice\030\t \001(\005\022\036\n\026unregistered_device_id\030\n \003" +
      "(\003\022\"\n\032operations_for_busy_device\030\013 \001(\005\022\023" +
      "\n\013busy_device\030\014 \003(\003\022(\n operations_for_no" +
      "_primary_volume\030\r \001(\005\022\036\n\026no_primary_volu" +
      "me_uuid\030\016 \003(\t\022%\n\035operations_for_deleted_" +
      "volume\030\017 \001(\005\022\033\n\023deleted_volume_uuid\030\020 \003(" +
      "\t\022*\n\"operations_for_unavailable_service\030" +
      "\021 \001(\005\022 \n\030unavailable_service_uuid\030\022 \003(\t\022" +
      "%\n\035operations_for_remote_cluster\030\026 \001(\005\022\026" +
      "\n\016remote_cluster\030\027 \003(\t\022k\n\037operation_coun" +
      "t_per_volume_uuid\030\023 \003(\0132B.peldavik.maint" +
      "enance.TaskInfo.ExecutionProblem.Counter" +
      "ByRpcTarget\022i\n\035operation_count_per_devic" +
      "e_id\030\024 \003(\0132B.peldavik.maintenance.TaskIn" +
      "fo.ExecutionProblem.CounterByRpcTarget\022l" +
      "\n operation_count_per_service_uuid\030\025 \003(\013" +
      "2B.peldavik.maintenance.TaskInfo.Executi" +
      "onProblem.CounterByRpcTarget\0327\n\022CounterB" +
      "yRpcTarget\022\022\n\nidentifier\030\001 \001(\t\022\r\n\005count\030" +
      "\002 \001(\005\032\325\001\n\013Performance\022=\n\004type\030\001 \001(\0162/.pe" +
      "ldavik.maintenance.TaskInfo.Performance." +
      "Type\022\022\n\nper_second\030\002 \001(\002\022\021\n\tprocessed\030\003 " +
      "\001(\003\022\r\n\005error\030\004 \001(\003\022\r\n\005total\030\005 \001(\003\"B\n\004Typ" +
      "e\022\010\n\004BYTE\020\000\022\010\n\004FILE\020\001\022\n\n\006VOLUME\020\002\022\014\n\010REG" +
      "ISTRY\020\003\022\014\n\010SCANNING\020\004\0321\n\014ErrorDetails\022\023\n" +
      "\013description\030\001 \001(\t\022\014\n\004item\030\002 \003(\t\"\336\001\n\020Sch" +
      "edulingReason\022\033\n\027ALL_SUBTASKS_TERMINATED" +
      "\020\000\022\035\n\031NOT_IN_MAINTENANCE_WINDOW\020\001\022\034\n\030HAS" +
      "_HIGHER_PRIORITY_TASK\020\002\022\031\n\025NUMBER_OF_TAS" +
      "KS_LIMIT\020\003\022(\n$NUMBER_OF_INACCESSIBLE_DEV" +
      "ICES_LIMIT\020\004\022\032\n\026PRECONDITION_VIOLATION\020\005" +
      "\022\017\n\013USER_ACTION\020\006\")\n\tOwnerType\022\010\n\004USER\020\000" +
      "\022\022\n\016HEALTH_MANAGER\020\001J\004\0102\0203\"\205\001\n\021Rebalance" +
      "Settings\022*\n\"underutilized_threshold_perc" +
      "entage\030\001 \001(\005\022)\n!overutilized_threshold_p" +
      "ercentage\030\002 \001(\005\022\031\n\021max_bytes_to_move\030\004 \001" +
      "(\003\"f\n\017CatchUpSettings\022#\n\033downtime_begin_" +
      "timestamp_ms\030\001 \001(\003\022.\n\"OBSOLETE_downtime_" +
      "end_timestamp_ms\030\002 \001(\003B\002\030\001\"X\n\rScrubSetti" +
      "ngs\022!\n\031ec_consistency_check_only\030\002 \001(\010\022$" +
      "\n\030OBSOLETE_skip_open_files\030\001 \001(\010B\002\030\001\"\270\002\n" +
      "\022MakeDeviceSettings\022\024\n\014service_uuid\030\001 \001(" +
      "\t\022@\n\007fs_type\030\002 \001(\0162/.peldavik.maintenanc" +
      "e.MakeDeviceSettings.FsType\022H\n\013device_ty" +
      "pe\030\003 \001(\01623.peldavik.maintenance.MakeDevi" +
      "ceSettings.DeviceType\022\023\n\013device_path\030\004 \001" +
      "(\t\022\032\n\022initial_device_tag\030\005 \003(\t\"\033\n\006FsType" +
      "\022\010\n\004EXT4\020\000\022\007\n\003XFS\020\001\"2\n\nDeviceType\022\014\n\010REG" +
      "ISTRY\020\000\022\014\n\010METADATA\020\001\022\010\n\004DATA\020\002\"-\n\023Delet" +
      "eFilesSettings\022\026\n\016directory_path\030\001 \001(\t\"\371" +
      "\017\n\021CopyFilesSettings\0228\n\003job\030\001 \003(\0132+.peld" +
      "avik.maintenance.CopyFilesSettings.Job\022\023" +
      "\n\013run_as_user\030\002 \001(\010\032\224\017\n\003Job\022D\n\006source\030\001 " +
      "\001(\01324.peldavik.mainte" +
      "nance.CopyFilesSettings.Job.Location\022I\n\013" +
      "destination\030\002 \001(\01324.peldavik.maintenance" +
      ".CopyFilesSettings.Job.Location\022B\n\006filte" +
      "r\030\003 \003(\01322.peldavik.maintenance.CopyFiles" +
      "Settings.Job.Filter\022f\n\031destination_file_" +
      "settings\030\004 \001(\0132C.peldavik.maintenance.Co" +
      "pyFilesSettings.Job.DestinationFileSetti" +
      "ngs\022O\n\rcommit_action\030\005 \001(\01628.peldavik.ma" +
      "intenance.CopyFilesSettings.Job.CommitAc" +
      "tion\022%\n\035do_not_fail_on_modified_files\030\006 " +
      "\001(\010\022 \n\030do_not_fail_on_any_error\030\007 \001(\010\022\027\n" +
      "\017max_concurrency\030\010 \001(\003\032\227\004\n\010Location\022O\n\010p" +
      "eldavik\030\001 \001(\0132=.peldavik.maintenance.Cop" +
      "yFilesSettings.Job.Location.Peldavik\022P\n\t" +
      "s3_bucket\030\002 \001(\0132=.peldavik.maintenance.C" +
      "opyFilesSettings.Job.Location.S3Bucket\022\\" +
      "\n\017azure_container\030\003 \001(\0132C.peldavik.maint" +
      "enance.CopyFilesSettings.Job.Location.Az" +
      "ureContainer\022&\n\036external_storage_locatio" +
      "n_uuid\030\004 \001(\t\032T\n\010" +
      "Peldavik\022\020\n\010registry\030\001 \003(\t\022\016\n\006volume\030\002 \001" +
      "(\t\022\014\n\004path\030\003 \001(\t\022\030\n\020snapshot_version\030\004 \001" +
      "(\003\032Y\n\010S3Bucket\022\013\n\003url\030\001 \001(\t\022\025\n\raccess_ke" +
      "y_id\030\002 \001(\t\022\031\n\021access_key_secret\030\003 \001(\t\022\016\n" +
      "\006prefix\030\004 \001(\t\0321\n\016AzureContainer\022\013\n\003url\030\001" +
      " \001(\t\022\022\n\naccess_key\030\002 \001(\t\032\366\002\n\006Filter\022E\n\004t" +
      "ype\030\001 \001(" +
      "\01627.peldavik.maintenance.CopyFilesSettin" +
      "gs.Job.Filter.Type\022M\n\010operator\030\002 \001(\0162;.p" +
      "eldavik.maintenance.CopyFilesSettings.Jo" +
      "b.Filter.Operator\022\r\n\005value\030\003 \001(\003\"Q\n\004Type" +
      "\022\025\n\021CURRENT_FILE_SIZE\020\001\022\025\n\021LAST_ACCESS_A" +
      "GE_S\020\002\022\033\n\027LAST_MODIFICATION_AGE_S\020\003\"t\n\010O" +
      "perator\022\020\n\014SMALLER_THAN\020\001\022\017\n\013LARGER_THAN" +
      "\020\002\022\n\n\006EQUALS\020\003\022\034\n\030SMALLER_THAN_OR_EQUAL_" +
      "TO\020\004\022\033\n\027LARGER_THAN_OR_EQUAL_TO\020\005\032\327\003\n\027De" +
      "stinationFileSettings\022\200\001\n\017create_behavio" +
      "r\030\001 \001(\0162R.peldavik.maintenance.CopyFiles" +
      "Settings.Job.DestinationFileSettings.Cre" +
      "ateBehavior:\023FAIL_IF_FILE_EXISTS\022\221\001\n\022red" +
      "undancy_setting\030\002 \001(\0162U.peldavik.mainten" +
      "ance.CopyFilesSettings.Job.DestinationFi" +
      "leSettings.RedundancySetting:\036APPLY_DEST" +
      "INATION_POLICY_RULES\"l\n\016CreateBehavior\022\027" +
      "\n\023FAIL_IF_FILE_EXISTS\020\001\022\033\n\027OVERWRITE_EXI" +
      "STING_FILE\020\002\022$\n OVERWRITE_EXISTING_FILE_" +
      "IF_OLDER\020\003\"7\n\021RedundancySetting\022\"\n\036APPLY" +
      "_DESTINATION_POLICY_RULES\020\001\"0\n\014CommitAct" +
      "ion\022\026\n\022DELETE_SOURCE_FILE\020\001\022\010\n\004NONE\020\000\"\351\004" +
      "\n\020StartTas" +
      "kRequest\0221\n\ttask_type\030\001 \001(\0162\036.peldavik.m" +
      "aintenance.TaskType\022\025\n\rtarget_volume\030\002 \003" +
      "(\t\022\025\n\rtarget_device\030\003 \003(\003\022\025\n\raudit_comme" +
      "nt\030\004 \001(\t\022C\n\022rebalance_settings\030\005 \001(\0132\'.p" +
      "eldavik.maintenance.RebalanceSettings\022@\n" +
      "\021catch_up_settings\030\006 \001(\0132%.peldavik.main" +
      "tenance.CatchUpSettings\022;\n\016scrub_setting" +
      "s\030\007 \001(\0132#.peldavik.maintenance.ScrubSett" +
      "ings\022F\n\024make_device_settings\030\010 \001(\0132(.pel" +
      "davik.maintenance.MakeDeviceSettings\022D\n\023" +
      "copy_files_settings\030\t \001(\0132\'.peldavik.mai" +
      "ntenance.CopyFilesSettings\022A\n\rtask_prior" +
      "ity\030\n \001(\0162\".peldavik.maintenance.TaskPri" +
      "ority:\006NORMAL\022H\n\025delete_files_settings\030\013" +
      " \001(\0132).peldavik.maintenance.DeleteFilesS" +
      "ettings\"$\n\021StartTaskResponse\022\017\n\007task_id\030" +
      "\001 \001(\t\"\304\003\n\017GetTasksRequest\022\033\n\023restrict_to" +
      "_task_id\030\001 \003(\t\022=\n\025restrict_to_task_type\030" +
      "\002 \003(\0162\036.peldavik.maintenance.TaskType\022?\n" +
      "\026restrict_to_task_state\030\003 \003(\0162\037.peldavik" +
      ".maintenance.TaskState\022E\n\031restrict_to_ta" +
      "sk_priority\030\007 \003(\0162\".peldavik.maintenance" +
      ".TaskPriority\022T\n\026restrict_to_task_level\030" +
      "\004 \001(\0162/.peldavik.maintenance.GetTasksReq" +
      "uest.TaskLevel:\003ALL\022\031\n\021task_batch_cursor" +
      "\030\005 \001(\t\022\035\n\025task_batch_size_limit\030\006 \001(\005\"=\n" +
      "\tTaskLevel\022\007\n\003ALL\020\000\022\023\n\017ROOT_TASKS_ONLY\020\001" +
      "\022\022\n\016SUB_TASKS_ONLY\020\002\"@\n\020GetTasksResponse" +
      "\022,\n\004task\030\001 \003(\0132\036.peldavik.maintenance.Ta" +
      "skInfo\"!\n\037DumpPersistentTaskStatesReques" +
      "t\"t\n DumpPersistentTaskStatesResponse\022P\n" +
      "\025persistent_task_state\030\001 \003(\01321.xtreemsto" +
      "rage.maintenance.db.PersistentTaskState\"" +
      "X\n\017StopTaskRequest\022\017\n\007task_id\030\001 \003(\t\022\r\n\005f" +
      "orce\030\002 \001(\010\022\016\n\006delete\030\003 \001(\010\022\025\n\raudit_comm" +
      "ent\030\004 \001(\t\"\022\n\020StopTaskResponse\"V\n\023GetTask" +
      "CountRequest\022?\n\026restrict_to_task_state\030\001" +
      " \003(\0162\037.peldavik.maintenance.TaskState\"\312\001" +
      "\n\024GetTaskCountResponse\022H\n\ntask_count\030\001 \003" +
      "(\01324.peldavik.maintenance.GetTaskCountRe" +
      "sponse.TaskCount\032h\n\tTaskCount\0223\n\ntask_st" +
      "ate\030\001 \001(\0162\037.peldavik.maintenance.TaskSta" +
      "te\022\022\n\ntask_count\030\002 \001(\005\022\022\n\nhas_errors\030\003 \001" +
      "(\010\";\n\021ResumeTaskRequest\022\017\n\007task_id\030\001 \003(\t" +
      "\022\025\n\raudit_comment\030\002 \001(\t\"\024\n\022ResumeTaskRes" +
      "ponse\":\n\020RetryTaskRequest\022\017\n\007task_id\030\001 \003" +
      "(\t\022\025\n\raudit_comment\030\002 \001(\t\"\023\n\021RetryTaskRe" +
      "sponse\"@\n\030GetAnalyzeReportsRequest\022\023\n\013vo" +
      "lume_uuid\030\001 \001(\t\022\017\n\007task_id\030\002 \001(\t\"\350\002\n\023Ana" +
      "lyzeVolumeReport\022\023\n\013volume_uuid\030\001 \001(\t\022J\n" +
      "\thistogram\030\002 \003(\01323.peldavik.maintenance." +
      "AnalyzeVolumeReport.HistogramB\002\030\001\022\030\n\020rep" +
      "ort_file_html\030\003 \001(\t\032>\n\017HistogramBucket\022\r" +
      "\n\005label\030\001 \001(\t\022\r\n\005limit\030\002 \001(\003\022\r\n\005count\030\003 " +
      "\001(\003\032\225\001\n\tHistogram\022\014\n\004name\030\001 \001(\t\022\023\n\013descr" +
      "iption\030\002 \001(\t\022I\n\006bucket\030\003 \003(\01329.peldavik." +
      "maintenance.AnalyzeVolumeReport.Histogra" +
      "mBucket\022\r\n\005count\030\004 \001(\003\022\013\n\003sum\030\005 \001(\003\"e\n\031G" +
      "etAnalyzeReportsResponse\022H\n\025analyze_volu" +
      "me_report\030\001 \001(\0132).peldavik.maintenance.A" +
      "nalyzeVolumeReport*\265\004\n\010TaskType\022\013\n\007CLEAN" +
      "UP\020\000\022\025\n\021RETENTION_CLEANUP\020\032\022\t\n\005DRAIN\020\001\022\016" +
      "\n\nREGENERATE\020\002\022\025\n\021ENFORCE_PLACEMENT\020\004\022\034\n" +
      "\030ENFORCE_VOLUME_PLACEMENT\020\016\022\013\n\007TIERING\020\021" +
      "\022\032\n\026REBALANCE_DATA_DEVICES\020\005\022\036\n\032REBALANC" +
      "E_METADATA_DEVICES\020\n\022\t\n\005SCRUB\020\006\022\025\n\021UPDAT" +
      "E_FILE_SIZES\020\025\022\017\n\013CHECK_FILES\020\033\022\014\n\010CATCH" +
      "_UP\020\007\022\n\n\006FSTRIM\020\010\022\017\n\013MAKE_DEVICE\020\t\022\021\n\rER" +
      "ASE_VOLUMES\020\013\022\023\n\017ERASE_SNAPSHOTS\020\014\022\016\n\nCO" +
      "PY_FILES\020\r\022\016\n\nMOVE_FILES\020\026\022\020\n\014RECODE_FIL" +
      "ES\020\027\022\023\n\017RELEASE_ROLLOUT\020\017\022\023\n\017ANALYZE_VOL" +
      "UMES\020\020\022\025\n\021REACCOUNT_VOLUMES\020\022\022\033\n\027DELETE_" +
      "FILES_IN_VOLUMES\020\023\022\032\n\026UPDATE_DATABASE_SC" +
      "HEMA\020\024\022\034\n\030CONVERT_FILES_IN_VOLUMES\020\034\022\r\n\t" +
      "PUSH_DATA\020\035\022\r\n\tPULL_DATA\020\036*k\n\tTaskState\022" +
      "\r\n\tSCHEDULED\020\000\022\n\n\006QU" +
      "EUED\020\006\022\013\n\007RUNNING\020\001\022\014\n\010FINISHED\020\002\022\n\n\006FAI" +
      "LED\020\003\022\016\n\nCANCELLING\020\004\022\014\n\010CANCELED\020\005*J\n\014T" +
      "askPriority\022\014\n\010VERY_LOW\020\001\022\007\n\003LOW\020\002\022\n\n\006NO" +
      "RMAL\020\003\022\010\n\004HIGH\020\004\022\r\n\tVERY_HIGH\020\0052\235\007\n\016Main" +
      "tenanceApi\022e\n\tstartTask\022&.peldavik.maint" +
      "enance.StartTaskRequest\032\'.peldavik.maint" +
      "enance.StartTaskResponse\"\007\215\265\030\001\000\000\000\022b\n\010sto" +
      "pTask\022%.peldavik.maintenance.StopTaskReq" +
      "uest\032&.peldavik.maintenance.StopTaskResp" +
      "onse\"\007\215\265\030\002\000\000\000\022b\n\010getTasks\022%.peldavik.mai" +
      "ntenance.GetTasksRequest\032&.peldavik.main" +
      "tenance.GetTasksResponse\"\007\215\265\030\003\000\000\000\022\222\001\n\030du" +
      "mpPersistentTaskStates\0225.peldavik.mainte" +
      "nance.DumpPersistentTaskStatesRequest\0326." +
      "peldavik.maintenance.DumpPersistentTaskS" +
      "tatesResponse\"\007\215\265\030\007\000\000\000\022n\n\014getTaskCount\022)" +
      ".peldavik.maintenance.GetTaskCountReques" +
      "t\032*.peldavik.maintenance.GetTaskCountRes" +
      "ponse\"\007\215\265\030\004\000\000\000\022h\n\nresumeTask\022\'.peldavik." +
      "maintenance.ResumeTaskRequest\032(.peldavik" +
      ".maintenance.ResumeTaskResponse\"\007\215\265\030\005\000\000\000" +
      "\022e\n\tretryTask\022&.peldavik.maintenance.Ret" +
      "ryTaskRequest\032\'.peldavik.maintenance.Ret" +
      "ryTaskResponse\"\007\215\265\030\006\000\000\000\022}\n\021getAnalyzeRep" +
      "orts\022..peldavik.maintenance.GetAnalyzeRe" +
      "portsRequest\032/.peldavik.maintenance.GetA" +
      "nalyzeReportsResponse\"\007\215\265\030\010\000\000\000\032\007\225\265\030\021\244\000\000B" +
      "\024\n\022com.peldavik.proto"
    };
    // Parses the serialized data and resolves type names from other packages against the two
    // dependency descriptors passed here. Both dependency getDescriptor calls run their own class
    // initialization first, so their descriptors are complete before linking. Any type in the data
    // that neither this file nor a listed dependency defines makes the build throw, and the whole
    // class then fails to initialize.
    descriptor = FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new FileDescriptor[] {
          PBRPC.getDescriptor(),
          MAINTENANCEDATAMODEL.getDescriptor(),
        });
    // Position 0 among the file's top-level messages. The top-level indices used in this block run
    // from 0 to 24 without gaps, so they cover 25 messages, and each index must match the order of
    // the messages in the serialized data.
    internal_static_peldavik_maintenance_SubjectList_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(0);
    // Three names, so SubjectList must declare exactly three fields. When a message first resolves
    // accessors, the library looks up methods from each name. For SubjectId it looks for
    // getSubjectId-style methods on the message and its builder, so a name that matches no method
    // fails at that point, not here.
    internal_static_peldavik_maintenance_SubjectList_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_SubjectList_descriptor,
                          new String[] {
                                "Type",
                                "SubjectId",
                                "DeviceType",
                               });
        // Position 1. The nested lookups for Progress, ExecutionProblem, Performance and
        // ErrorDetails further down depend on this assignment, so it must come before them.
        internal_static_peldavik_maintenance_TaskInfo_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(1);
    // TaskInfo has the longest list here, with 21 names, one for each declared field. Reflection
    // pairs the names with fields by position, so TaskPriority, the sixth name, must belong to the
    // sixth declared field. Reordering the names without reordering the fields would attach
    // accessors to the wrong fields.
    internal_static_peldavik_maintenance_TaskInfo_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_TaskInfo_descriptor,
                          new String[] {
                                "TaskType",
                                "TaskId",
                                "SuperTaskId",
                                "Scope",
                                "TaskState",
                                "TaskPriority",
                                "BriefErrorMessage",
                                "SchedulingReason",
                                "ProgressSummary",
                                "ExecutionProblem",
                                "Performance",
                                "SubmissionTimestampMs",
                                "TotalRuntimeMs",
                                "BeginTimestampMs",
                                "EndTimestampMs",
                                "ErrorDetails",
                                "OBSOLETEUserComment",
                                "OwnerType",
                                "MakeDeviceSettings",
                                "CopyFileSettings",
                                "DeleteFilesSettings",
                               });
        // Nested position 0 of TaskInfo. Nested indices restart at 0 inside each parent, so they
        // are independent of the top-level indices.
        internal_static_peldavik_maintenance_TaskInfo_Progress_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_TaskInfo_descriptor.getNestedTypes().get(0);
    // Eleven names, matched in order to Progress's fields. The first two names are read through
    // accessors built from SuccessFraction and FailureFraction.
    internal_static_peldavik_maintenance_TaskInfo_Progress_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_TaskInfo_Progress_descriptor,
                          new String[] {
                                "SuccessFraction",
                                "FailureFraction",
                                "TimeElapsedS",
                                "EtaS",
                                "OperationsInFlightCount",
                                "LongRunningOperation",
                                "CurrentLongRunningOperationsCount",
                                "TotalLongRunningOperationsCount",
                                "AreAllSubjectOperationsOk",
                                "HumanReadableSummary",
                                "OBSOLETEStalledBySubject",
                               });
        // Nested position 1 of TaskInfo. Its own nested type, CounterByRpcTarget, is read from
        // this descriptor a few steps below.
        internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_TaskInfo_descriptor.getNestedTypes().get(1);
    // Twenty-three names. Most come in pairs of an OperationsFor… count and a matching identifier
    // list, followed by three OperationCountPer… entries at the end. The count must still equal
    // ExecutionProblem's field count exactly.
    internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_descriptor,
                          new String[] {
                                "OperationsForOfflineDevice",
                                "OfflineDeviceId",
                                "OperationsForFullDevice",
                                "FullDeviceId",
                                "OperationsForDefectiveDevice",
                                "DefectiveDeviceId",
                                "OperationsForUnmountedDevice",
                                "UnmountedDeviceId",
                                "OperationsForUnregisteredDevice",
                                "UnregisteredDeviceId",
                                "OperationsForBusyDevice",
                                "BusyDevice",
                                "OperationsForNoPrimaryVolume",
                                "NoPrimaryVolumeUuid",
                                "OperationsForDeletedVolume",
                                "DeletedVolumeUuid",
                                "OperationsForUnavailableService",
                                "UnavailableServiceUuid",
                                "OperationsForRemoteCluster",
                                "RemoteCluster",
                                "OperationCountPerVolumeUuid",
                                "OperationCountPerDeviceId",
                                "OperationCountPerServiceUuid",
                               });
        // Nested position 0 of ExecutionProblem, so it is two levels below TaskInfo. This only
        // works because the ExecutionProblem descriptor was assigned just above.
        internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_CounterByRpcTarget_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_descriptor.getNestedTypes().get(0);
    // Two names, Identifier and Count, for the two fields of each per-target counter entry.
    internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_CounterByRpcTarget_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_CounterByRpcTarget_descriptor,
                          new String[] {
                                "Identifier",
                                "Count",
                               });
        // Nested position 2 of TaskInfo.
        internal_static_peldavik_maintenance_TaskInfo_Performance_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_TaskInfo_descriptor.getNestedTypes().get(2);
    // Five names. Type is the first field, followed by the four counters PerSecond, Processed,
    // Error and Total.
    internal_static_peldavik_maintenance_TaskInfo_Performance_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_TaskInfo_Performance_descriptor,
                          new String[] {
                                "Type",
                                "PerSecond",
                                "Processed",
                                "Error",
                                "Total",
                               });
        // Nested position 3 of TaskInfo, the last of TaskInfo's nested types used in this block.
        internal_static_peldavik_maintenance_TaskInfo_ErrorDetails_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_TaskInfo_descriptor.getNestedTypes().get(3);
    // Two names, Description and Item, matched to ErrorDetails's two fields in order.
    internal_static_peldavik_maintenance_TaskInfo_ErrorDetails_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_TaskInfo_ErrorDetails_descriptor,
                          new String[] {
                                "Description",
                                "Item",
                               });
        // Position 2 among the top-level messages. Lookups return to getDescriptor here because
        // RebalanceSettings is not nested in TaskInfo.
        internal_static_peldavik_maintenance_RebalanceSettings_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(2);
    // Three names. MaxBytesToMove is the third, so it maps to the third declared field whatever
    // number that field carries on the wire.
    internal_static_peldavik_maintenance_RebalanceSettings_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_RebalanceSettings_descriptor,
                          new String[] {
                                "UnderutilizedThresholdPercentage",
                                "OverutilizedThresholdPercentage",
                                "MaxBytesToMove",
                               });
        // Position 3 among the top-level messages.
        internal_static_peldavik_maintenance_CatchUpSettings_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(3);
    // Two names, including the OBSOLETE-prefixed one. That field still needs a table entry because
    // the table must cover every declared field.
    internal_static_peldavik_maintenance_CatchUpSettings_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_CatchUpSettings_descriptor,
                          new String[] {
                                "DowntimeBeginTimestampMs",
                                "OBSOLETEDowntimeEndTimestampMs",
                               });
        // Position 4 among the top-level messages.
        internal_static_peldavik_maintenance_ScrubSettings_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(4);
    // Two names, and again an OBSOLETE-prefixed field keeps its slot in the table.
    internal_static_peldavik_maintenance_ScrubSettings_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_ScrubSettings_descriptor,
                          new String[] {
                                "EcConsistencyCheckOnly",
                                "OBSOLETESkipOpenFiles",
                               });
        // Position 5 among the top-level messages.
        internal_static_peldavik_maintenance_MakeDeviceSettings_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(5);
    // Five names, in field order from ServiceUuid through InitialDeviceTag.
    internal_static_peldavik_maintenance_MakeDeviceSettings_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_MakeDeviceSettings_descriptor,
                          new String[] {
                                "ServiceUuid",
                                "FsType",
                                "DeviceType",
                                "DevicePath",
                                "InitialDeviceTag",
                               });
        // Position 6 among the top-level messages.
        internal_static_peldavik_maintenance_DeleteFilesSettings_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(6);
    // A single name, since DeleteFilesSettings declares one field.
    internal_static_peldavik_maintenance_DeleteFilesSettings_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_DeleteFilesSettings_descriptor,
                          new String[] {
                                "DirectoryPath",
                               });
        // Position 7 among the top-level messages. The Job descriptor and everything nested
        // beneath it are read from this one, so it must be assigned first.
        internal_static_peldavik_maintenance_CopyFilesSettings_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(7);
    // Two names. Job is a nested message type whose own accessor table is built right after this.
    internal_static_peldavik_maintenance_CopyFilesSettings_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_CopyFilesSettings_descriptor,
                          new String[] {
                                "Job",
                                "RunAsUser",
                               });
        // Nested position 0 of CopyFilesSettings. This is the parent for Location, Filter and
        // DestinationFileSettings, at Job's nested positions 0, 1 and 2.
        internal_static_peldavik_maintenance_CopyFilesSettings_Job_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_CopyFilesSettings_descriptor.getNestedTypes().get(0);
    // Eight names, from Source to MaxConcurrency. Source and Destination both refer to the
    // Location type read next.
    internal_static_peldavik_maintenance_CopyFilesSettings_Job_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_CopyFilesSettings_Job_descriptor,
                          new String[] {
                                "Source",
                                "Destination",
                                "Filter",
                                "DestinationFileSettings",
                                "CommitAction",
                                "DoNotFailOnModifiedFiles",
                                "DoNotFailOnAnyError",
                                "MaxConcurrency",
                               });
        // Nested position 0 of Job. The three location variants below are read from this
        // descriptor at its nested positions 0, 1 and 2.
        internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_CopyFilesSettings_Job_descriptor.getNestedTypes().get(0);
    // Four names. The first three hold the three nested location variants, and the last holds a
    // plain identifier.
    internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_descriptor,
                          new String[] {
                                "Peldavik",
                                "S3Bucket",
                                "AzureContainer",
                                "ExternalStorageLocationUuid",
                               });
        // Nested position 0 of Location, three levels below CopyFilesSettings.
        internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_Peldavik_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_descriptor.getNestedTypes().get(0);
    // Four names, from Registry to SnapshotVersion, in field order.
    internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_Peldavik_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_Peldavik_descriptor,
                          new String[] {
                                "Registry",
                                "Volume",
                                "Path",
                                "SnapshotVersion",
                               });
        // Nested position 1 of Location.
        internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_S3Bucket_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_descriptor.getNestedTypes().get(1);
    // Four names, matched to that location variant's four fields in order.
    internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_S3Bucket_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_S3Bucket_descriptor,
                          new String[] {
                                "Url",
                                "AccessKeyId",
                                "AccessKeySecret",
                                "Prefix",
                               });
        // Nested position 2 of Location, the last of its nested types.
        internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_AzureContainer_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_descriptor.getNestedTypes().get(2);
    // Two names, Url and AccessKey.
    internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_AzureContainer_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_AzureContainer_descriptor,
                          new String[] {
                                "Url",
                                "AccessKey",
                               });
        // Nested position 1 of Job. Lookups go back up from Location to Job here, so the Job
        // descriptor must still be the parent used.
        internal_static_peldavik_maintenance_CopyFilesSettings_Job_Filter_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_CopyFilesSettings_Job_descriptor.getNestedTypes().get(1);
    // Three names, Type, Operator and Value, which make up each filter entry.
    internal_static_peldavik_maintenance_CopyFilesSettings_Job_Filter_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_CopyFilesSettings_Job_Filter_descriptor,
                          new String[] {
                                "Type",
                                "Operator",
                                "Value",
                               });
        // Nested position 2 of Job.
        internal_static_peldavik_maintenance_CopyFilesSettings_Job_DestinationFileSettings_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_CopyFilesSettings_Job_descriptor.getNestedTypes().get(2);
    // Two names, one for each of the two enum-typed settings.
    internal_static_peldavik_maintenance_CopyFilesSettings_Job_DestinationFileSettings_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_CopyFilesSettings_Job_DestinationFileSettings_descriptor,
                          new String[] {
                                "CreateBehavior",
                                "RedundancySetting",
                               });
        // Position 8 among the top-level messages. The numbering continues here after the
        // CopyFilesSettings subtree, whose nested types did not use any top-level positions.
        internal_static_peldavik_maintenance_StartTaskRequest_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(8);
    // Eleven names. The five Settings-suffixed entries sit between the plain request fields, and
    // their order must match StartTaskRequest's declared field order.
    internal_static_peldavik_maintenance_StartTaskRequest_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_StartTaskRequest_descriptor,
                          new String[] {
                                "TaskType",
                                "TargetVolume",
                                "TargetDevice",
                                "AuditComment",
                                "RebalanceSettings",
                                "CatchUpSettings",
                                "ScrubSettings",
                                "MakeDeviceSettings",
                                "CopyFilesSettings",
                                "TaskPriority",
                                "DeleteFilesSettings",
                               });
        // Position 9 among the top-level messages.
        internal_static_peldavik_maintenance_StartTaskResponse_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(9);
    // One name, TaskId, the response's only field.
    internal_static_peldavik_maintenance_StartTaskResponse_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_StartTaskResponse_descriptor,
                          new String[] {
                                "TaskId",
                               });
        // Position 10 among the top-level messages.
        internal_static_peldavik_maintenance_GetTasksRequest_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(10);
    // Seven names: four RestrictTo… filters, a task level, and a batch cursor with its size limit.
    internal_static_peldavik_maintenance_GetTasksRequest_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_GetTasksRequest_descriptor,
                          new String[] {
                                "RestrictToTaskId",
                                "RestrictToTaskType",
                                "RestrictToTaskState",
                                "RestrictToTaskPriority",
                                "RestrictToTaskLevel",
                                "TaskBatchCursor",
                                "TaskBatchSizeLimit",
                               });
        // Position 11 among the top-level messages.
        internal_static_peldavik_maintenance_GetTasksResponse_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(11);
    // One name, Task, for the response's single field.
    internal_static_peldavik_maintenance_GetTasksResponse_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_GetTasksResponse_descriptor,
                          new String[] {
                                "Task",
                               });
        // Position 12 among the top-level messages.
        internal_static_peldavik_maintenance_DumpPersistentTaskStatesRequest_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(12);
    // The name array is empty, so the message declares no fields. Reflection over it finds nothing
    // to map, but it still needs a table so the message can resolve accessors like the others.
    internal_static_peldavik_maintenance_DumpPersistentTaskStatesRequest_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_DumpPersistentTaskStatesRequest_descriptor,
                          new String[] {
                               });
        // Position 13 among the top-level messages.
        internal_static_peldavik_maintenance_DumpPersistentTaskStatesResponse_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(13);
    // One name, for a field whose type is defined in a dependency. That is one reason the
    // dependency descriptors had to be linked before this lookup.
    internal_static_peldavik_maintenance_DumpPersistentTaskStatesResponse_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_DumpPersistentTaskStatesResponse_descriptor,
                          new String[] {
                                "PersistentTaskState",
                               });
        // Position 14 among the top-level messages.
        internal_static_peldavik_maintenance_StopTaskRequest_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(14);
    // Four names, from TaskId to AuditComment, in field order.
    internal_static_peldavik_maintenance_StopTaskRequest_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_StopTaskRequest_descriptor,
                          new String[] {
                                "TaskId",
                                "Force",
                                "Delete",
                                "AuditComment",
                               });
        // Position 15 among the top-level messages.
        internal_static_peldavik_maintenance_StopTaskResponse_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(15);
    // An empty name array, for a message that declares no fields.
    internal_static_peldavik_maintenance_StopTaskResponse_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_StopTaskResponse_descriptor,
                          new String[] {
                               });
        // Position 16 among the top-level messages.
        internal_static_peldavik_maintenance_GetTaskCountRequest_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(16);
    // One name, the task state restriction.
    internal_static_peldavik_maintenance_GetTaskCountRequest_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_GetTaskCountRequest_descriptor,
                          new String[] {
                                "RestrictToTaskState",
                               });
        // Position 17 among the top-level messages. Its nested TaskCount type is read from this
        // descriptor next, so the order matters.
        internal_static_peldavik_maintenance_GetTaskCountResponse_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(17);
    // One name, TaskCount. It matches the name of the nested type, but here it refers to the
    // response's field.
    internal_static_peldavik_maintenance_GetTaskCountResponse_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_GetTaskCountResponse_descriptor,
                          new String[] {
                                "TaskCount",
                               });
        // Nested position 0 of GetTaskCountResponse.
        internal_static_peldavik_maintenance_GetTaskCountResponse_TaskCount_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_GetTaskCountResponse_descriptor.getNestedTypes().get(0);
    // Three names. TaskCount appears here as a field name again, this time inside the nested type,
    // and each table only has to be unique within its own message.
    internal_static_peldavik_maintenance_GetTaskCountResponse_TaskCount_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_GetTaskCountResponse_TaskCount_descriptor,
                          new String[] {
                                "TaskState",
                                "TaskCount",
                                "HasErrors",
                               });
        // Position 18 among the top-level messages.
        internal_static_peldavik_maintenance_ResumeTaskRequest_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(18);
    // Two names, TaskId and AuditComment, the same shape as the retry request below.
    internal_static_peldavik_maintenance_ResumeTaskRequest_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_ResumeTaskRequest_descriptor,
                          new String[] {
                                "TaskId",
                                "AuditComment",
                               });
        // Position 19 among the top-level messages.
        internal_static_peldavik_maintenance_ResumeTaskResponse_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(19);
    // An empty name array, for a message that declares no fields.
    internal_static_peldavik_maintenance_ResumeTaskResponse_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_ResumeTaskResponse_descriptor,
                          new String[] {
                               });
        // Position 20 among the top-level messages.
        internal_static_peldavik_maintenance_RetryTaskRequest_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(20);
    // Two names, in the same order as the resume request's table.
    internal_static_peldavik_maintenance_RetryTaskRequest_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_RetryTaskRequest_descriptor,
                          new String[] {
                                "TaskId",
                                "AuditComment",
                               });
        // Position 21 among the top-level messages.
        internal_static_peldavik_maintenance_RetryTaskResponse_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(21);
    // An empty name array, for a message that declares no fields.
    internal_static_peldavik_maintenance_RetryTaskResponse_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_RetryTaskResponse_descriptor,
                          new String[] {
                               });
        // Position 22 among the top-level messages.
        internal_static_peldavik_maintenance_GetAnalyzeReportsRequest_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(22);
    // Two names, VolumeUuid and TaskId.
    internal_static_peldavik_maintenance_GetAnalyzeReportsRequest_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_GetAnalyzeReportsRequest_descriptor,
                          new String[] {
                                "VolumeUuid",
                                "TaskId",
                               });
        // Position 23 among the top-level messages. Its two nested types are read from this
        // descriptor next.
        internal_static_peldavik_maintenance_AnalyzeVolumeReport_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(23);
    // Three names. Histogram is the middle field and refers to the nested type read two steps
    // below.
    internal_static_peldavik_maintenance_AnalyzeVolumeReport_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_AnalyzeVolumeReport_descriptor,
                          new String[] {
                                "VolumeUuid",
                                "Histogram",
                                "ReportFileHtml",
                               });
        // Nested position 0 of AnalyzeVolumeReport.
        internal_static_peldavik_maintenance_AnalyzeVolumeReport_HistogramBucket_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_AnalyzeVolumeReport_descriptor.getNestedTypes().get(0);
    // Three names, Label, Limit and Count, for each bucket.
    internal_static_peldavik_maintenance_AnalyzeVolumeReport_HistogramBucket_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_AnalyzeVolumeReport_HistogramBucket_descriptor,
                          new String[] {
                                "Label",
                                "Limit",
                                "Count",
                               });
        // Nested position 1 of AnalyzeVolumeReport. Its Bucket field refers to the type read just
        // above.
        internal_static_peldavik_maintenance_AnalyzeVolumeReport_Histogram_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_AnalyzeVolumeReport_descriptor.getNestedTypes().get(1);
    // Five names, from Name to Sum, in field order.
    internal_static_peldavik_maintenance_AnalyzeVolumeReport_Histogram_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_AnalyzeVolumeReport_Histogram_descriptor,
                          new String[] {
                                "Name",
                                "Description",
                                "Bucket",
                                "Count",
                                "Sum",
                               });
        // Position 24, the highest top-level index used. A file declaring fewer messages would
        // make this get throw IndexOutOfBoundsException during class initialization.
        internal_static_peldavik_maintenance_GetAnalyzeReportsResponse_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(24);
    // One name, for the report the response carries.
    internal_static_peldavik_maintenance_GetAnalyzeReportsResponse_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_GetAnalyzeReportsResponse_descriptor,
                          new String[] {
                                "AnalyzeVolumeReport",
                               });
    // A fresh registry used only inside this block to hold the two extensions added next.
    ExtensionRegistry registry = ExtensionRegistry.newInstance();
    // Adds the first of the two PBRPC extensions so that option data using it can be read as a
    // typed value.
    registry.add(PBRPC.interfaceId);
    // Adds the second PBRPC extension. Both must be in the registry before the update call below
    // reads the options.
    registry.add(PBRPC.procId);
    // Re-reads the options in this file's descriptor with the registry, so values set through the
    // two extensions are available as extensions instead of raw bytes. This must run after the
    // descriptor is built and after both extensions are added.
    com.google.protobuf.Descriptors.FileDescriptor
          .internalUpdateFileDescriptor(descriptor, registry);
    // The returned value is discarded. The call only makes sure the PBRPC class has finished
    // initializing.
    PBRPC.getDescriptor();
    // Same as the line above, for MAINTENANCEDATAMODEL. Both dependencies were already touched
    // when the descriptor was built, so these calls do not change any state of this class.
    MAINTENANCEDATAMODEL.getDescriptor();
  }

}
