package com.peldavik.proto;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3.FieldAccessorTable;

/**
 * Holds the descriptor of the maintenance API file, plus one descriptor and one reflection
 * accessor table for each message type declared in it. All state is static and fixed once class
 * initialization completes.
 */
public final class MAINTENANCEAPI {

  /**
   * Package-private so message classes in this package can read them. Being final, each must be
   * assigned exactly once in the static block below, and the compiler enforces that. A nested
   * type's field joins the enclosing names with underscores:
   * TaskInfo_ExecutionProblem_CounterByRpcTarget is CounterByRpcTarget inside ExecutionProblem
   * inside TaskInfo.
   */
  static final  Descriptor internal_static_peldavik_maintenance_SubjectList_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_TaskInfo_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_TaskInfo_Progress_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_CounterByRpcTarget_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_TaskInfo_Performance_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_TaskInfo_ErrorDetails_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_RebalanceSettings_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_CatchUpSettings_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_ScrubSettings_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_MakeDeviceSettings_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_DeleteFilesSettings_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_CopyFilesSettings_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_CopyFilesSettings_Job_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_Peldavik_descriptor;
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
  static final Descriptor internal_static_peldavik_maintenance_GetTaskCountResponse_TaskCount_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_ResumeTaskRequest_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_ResumeTaskResponse_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_RetryTaskRequest_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_RetryTaskResponse_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_GetAnalyzeReportsRequest_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_AnalyzeVolumeReport_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_AnalyzeVolumeReport_HistogramBucket_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_AnalyzeVolumeReport_Histogram_descriptor;
  static final Descriptor internal_static_peldavik_maintenance_GetAnalyzeReportsResponse_descriptor;
  /**
   * There is one table per descriptor above, built from that descriptor plus a camel-case list of
   * its field names. These tables back reflective get, set and has calls on the matching messages.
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
   * No instances; the class only carries static state.
   */
  private MAINTENANCEAPI() {}
  /**
   * The body is empty, so calling this on either registry type adds nothing.
   */
  public static void registerAllExtensions(ExtensionRegistryLite registry) {
  }


  public static void registerAllExtensions(ExtensionRegistry registry) {
    // ExtensionRegistry extends ExtensionRegistryLite, and the cast selects the overload above.
    // Without the cast, overload resolution picks this same method again, and the call recurses
    // until StackOverflowError.
    registerAllExtensions((ExtensionRegistryLite) registry);
  }




  /**
   * Calling this from outside triggers class initialization, so outside callers never see null.
   * Inside the static block it returns null until the build call has assigned the field.
   */
  public static FileDescriptor getDescriptor() {
    return descriptor;
  }

  /**
   * Assigned once, in the static initializer. The JVM runs that block exactly once under a lock,
   * so every thread that reads the field afterwards sees the fully built descriptor.
   */
  private static FileDescriptor
      descriptor;
  static {
    // This is the serialized file descriptor, split into many literals because a single Java
    // string constant is capped at 65535 bytes in the class file. The library joins the pieces and
    // takes each char as one byte, so every octal escape is a raw byte of the encoding. Changing,
    // adding or dropping one corrupts it and parsing fails. An exception anywhere in this static
    // block surfaces as ExceptionInInitializerError on first use and NoClassDefFoundError on every
    // later use, so the whole class becomes unusable.
    String[] descriptorData = {
      "\n\035registry/MAINTENANCEAPI.proto\022\023quobyte" + ".maintenance\032\021pbrpc/PBRPC.proto\032#registr"
      + "y/MAINTENANCEDATAMODEL.proto\"\373\001\n\013Subjec"
      + "tList\0223\n\004type\030\001 \001(\0162%.peldavik.maintena"
      + "nce.SubjectList.Type\022\022\n\nsubject_id\030\002 \003(\t"
      + "\022F\n\ndeviceType\030\003 \001(\01622.peldavik.maintena"
      + "nce.MakeDeviceSettings.DeviceType\"[\n\004Typ"
      + "e\022\n\n\006DEVICE\020\000\022\n\n\006VOLUME\020\001\022\010\n\004TASK\020\002\022\026\n\022U"
      + "NFORMATTED_DEVICE\020\003\022\014\n\010SNAPSHOT\020\004\022\013\n\007SE"
      + "RVICE\020\005\"\330\030\n\010TaskInfo\0220\n\ttask_type\030\001 \001(\016"
      + "2\035.peldavik.maintenance.TaskType\022\017\n\007task_"
      + "id\030\002 \001(\t\022\025\n\rsuper_task_id\030\003 \001(\t\022/\n\005scope"
      + "\030\004 \003(\0132 .peldavik.maintenance.SubjectList"
      + "\0222\n\ntask_state\030\005 \001(\0162\036.peldavik.maintenan"
      + "ce.TaskState\0228\n\rtask_priority\0301 \001(\0162!.qu"
      + "obyte.maintenance.TaskPriority\022\033\n\023brief_"
      + "error_message\030\006 \001(\t\022I\n\021scheduling_reason"
      + "\0303 \003(\0162..peldavik.maintenance.TaskInfo.Sc"
      + "hedulingReason\022@\n\020progress_summary\030\007 \001(\013"
      + "2&.peldavik.maintenance.TaskInfo.Progress"
      + "\022I\n\021execution_problem\0300 \001(\0132..peldavik.ma"
      + "intenance.TaskInfo.ExecutionProblem\022>\n\013p"
      + "erformance\030\010 \003(\0132).peldavik.maintenance.T"
      + "askInfo.Performance\022\037\n\027submission_timest"
      + "amp_ms\0305 \001(\003\022\030\n\020total_runtime_ms\0306 \001(\003\022\032"
      + "\n\022begin_timestamp_ms\030\t \001(\003\022\030\n\020end_timest"
      + "amp_ms\030\n \001(\003\022A\n\rerror_details\030\014 \003(\0132*.qu"
      + "obyte.maintenance.TaskInfo.ErrorDetails\022"
      + "!\n\025OBSOLETE_user_comment\030\013 \001(\tB\002\030\001\022A\n\now"
      + "ner_type\030- \001(\0162\'.peldavik.maintenance.Tas"
      + "kInfo.OwnerType:\004USER\022E\n\024make_device_sett"
      + "ings\030. \001(\0132\'.peldavik.maintenance.MakeDevi"
      + "ceSettings\022B\n\022copy_file_settings\030/ \001(\0132&."
      + "peldavik.maintenance.CopyFilesSettings\022G\n"
      + "\025delete_files_settings\0304 \001(\0132(.peldavik.m"
      + "aintenance.DeleteFilesSettings\032\330\003\n\010Progr"
      + "ess\022\030\n\020success_fraction\030\001 \001(\002\022\030\n\020failur"
      + "e_fraction\030\002 \001(\002\022\026\n\016time_elapsed_s\030\003 \001("
      + "\003\022\r\n\005eta_s\030\004 \001(\003\022\"\n\032operations_in_flight_"
      + "count\030, \001(\005\022_\n\026long_running_operation\030\010 "
      + "\003(\0132?.xtreemstorage.maintenance.db.TaskP"
      + "rogress.LongRunningOperation\022-\n%current_"
      + "long_running_operations_count\030\t \001(\005\022+\n#to"
      + "tal_long_running_operations_count\030\n \001(\003\022"
      + "%\n\035are_all_subject_operations_ok\030\006 \001(\010\022\036"
      + "\n\026human_readable_summary\030\007 \001(\t\022I\n\033OBSOLET"
      + "E_stalled_by_subject\030\005 \001(\0132 .peldavik.mai"
      + "ntenance.SubjectListB\002\030\001\032\270\010\n\020ExecutionP"
      + "roblem\022%\n\035operations_for_offline_device\030\001"
      + " \001(\005\022\031\n\021offline_device_id\030\002 \003(\003\022\"\n\032opera"
      + "tions_for_full_device\030\003 \001(\005\022\026\n\016full_devic"
      + "e_id\030\004 \003(\003\022\'\n\037operations_for_defective_de"
      + "vice\030\005 \001(\005\022\033\n\023defective_device_id\030\006 \003(\003\022"
      + "\'\n\037operations_for_unmounted_device\030\007 \001(\005\022"
      + "\033\n\023unmounted_device_id\030\010 \003(\003\022*\n\"operatio"
      + "ns_for_unregistered_device\030\t \001(\005\022\036\n\026unre"
      + "gistered_device_id\030\n \003(\003\022\"\n\032operations_f"
      + "or_busy_device\030\013 \001(\005\022\023\n\013busy_device\030\014 \003("
      + "\003\022(\n operations_for_no_primary_volume\030\r "
      + "\001(\005\022\036\n\026no_primary_volume_uuid\030\016 \003(\t\022%\n\035o"
      + "perations_for_deleted_volume\030\017 \001(\005\022\033\n\023de"
      + "leted_volume_uuid\030\020 \003(\t\022*\n\"operations_fo"
      + "r_unavailable_service\030\021 \001(\005\022 \n\030unavailab"
      + "le_service_uuid\030\022 \003(\t\022%\n\035operations_for_"
      + "remote_cluster\030\026 \001(\005\022\026\n\016remote_cluster\030\027"
      + " \003(\t\022j\n\037operation_count_per_volume_uuid\030\023"
      + " \003(\0132A.peldavik.maintenance.TaskInfo.Execu"
      + "tionProblem.CounterByRpcTarget\022h\n\035operati"
      + "on_count_per_device_id\030\024 \003(\0132A.peldavik.m"
      + "aintenance.TaskInfo.ExecutionProblem.Coun"
      + "terByRpcTarget\022k\n operation_count_per_ser"
      + "vice_uuid\030\025 \003(\0132A.peldavik.maintenance.Tas"
      + "kInfo.ExecutionProblem.CounterByRpcTarget"
      + "\0327\n\022CounterByRpcTarget\022\022\n\nidentifier\030\001 \001("
      + "\t\022\r\n\005count\030\002 \001(\005\032\324\001\n\013Performance\022<\n\004type\030"
      + "\001 \001(\0162..peldavik.maintenance.TaskInfo.Perf"
      + "ormance.Type\022\022\n\nper_second\030\002 \001(\002\022\021\n\tproce"
      + "ssed\030\003 \001(\003\022\r\n\005error\030\004 \001(\003\022\r\n\005total\030\005 \001(\003\""
      + "B\n\004Type\022\010\n\004BYTE\020\000\022\010\n\004FILE\020\001\022\n\n\006VOLUME\020\002\022\014"
      + "\n\010REGISTRY\020\003\022\014\n\010SCANNING\020\004\0321\n\014ErrorDetai"
      + "ls\022\023\n\013description\030\001 \001(\t\022\014\n\004item\030\002 \003(\t\"\336\001"
      + "\n\020SchedulingReason\022\033\n\027ALL_SUBTASKS_TERMI"
      + "NATED\020\000\022\035\n\031NOT_IN_MAINTENANCE_WINDOW\020\001\022\034"
      + "\n\030HAS_HIGHER_PRIORITY_TASK\020\002\022\031\n\025NUMBER_O"
      + "F_TASKS_LIMIT\020\003\022(\n$NUMBER_OF_INACCESSIBL"
      + "E_DEVICES_LIMIT\020\004\022\032\n\026PRECONDITION_VIOLAT"
      + "ION\020\005\022\017\n\013USER_ACTION\020\006\")\n\tOwnerType\022\010\n\004U"
      + "SER\020\000\022\022\n\016HEALTH_MANAGER\020\001J\004\0102\0203\"\205\001\n\021Reba"
      + "lanceSettings\022*\n\"underutilized_threshold"
      + "_percentage\030\001 \001(\005\022)\n!overutilized_thresh"
      + "old_percentage\030\002 \001(\005\022\031\n\021max_bytes_to_mov"
      + "e\030\004 \001(\003\"f\n\017CatchUpSettings\022#\n\033downtime_be"
      + "gin_timestamp_ms\030\001 \001(\003\022.\n\"OBSOLETE_downt"
      + "ime_end_timestamp_ms\030\002 \001(\003B\002\030\001\"X\n\rScrubS"
      + "ettings\022!\n\031ec_consistency_check_only\030\002 \001"
      + "(\010\022$\n\030OBSOLETE_skip_open_files\030\001 \001(\010B\002\030\001"
      + "\"\266\002\n\022MakeDeviceSettings\022\024\n\014service_uuid\030\001"
      + " \001(\t\022?\n\007fs_type\030\002 \001(\0162..peldavik.maintena"
      + "nce.MakeDeviceSettings.FsType\022G\n\013device_"
      + "type\030\003 \001(\01622.peldavik.maintenance.MakeDev"
      + "iceSettings.DeviceType\022\023\n\013device_path\030\004 \001"
      + "(\t\022\032\n\022initial_device_tag\030\005 \003(\t\"\033\n\006FsType"
      + "\022\010\n\004EXT4\020\000\022\007\n\003XFS\020\001\"2\n\nDeviceType\022\014\n\010REG"
      + "ISTRY\020\000\022\014\n\010METADATA\020\001\022\010\n\004DATA\020\002\"-\n\023Delet"
      + "eFilesSettings\022\026\n\016directory_path\030\001 \001(\t\"\313"
      + "\014\n\021CopyFilesSettings\0227\n\003job\030\001 \003(\0132*.quob"
      + "yte.maintenance.CopyFilesSettings.Job\032\374\013"
      + "\n\003Job\022C\n\006source\030\001 \001(\01323.peldavik.maintena"
      + "nce.CopyFilesSettings.Job.Location\022H\n\013de"
      + "stination\030\002 \001(\01323.peldavik.maintenance.Co"
      + "pyFilesSettings.Job.Location\022A\n\006filter\030\003 "
      + "\003(\01321.peldavik.maintenance.CopyFilesSetti"
      + "ngs.Job.Filter\022e\n\031destination_file_setti"
      + "ngs\030\004 \001(\0132B.peldavik.maintenance.CopyFile"
      + "sSettings.Job.DestinationFileSettings\022N\n"
      + "\rcommit_action\030\005 \001(\01627.peldavik.maintenan"
      + "ce.CopyFilesSettings.Job.CommitAction\022%\n"
      + "\035do_not_fail_on_modified_files\030\006 \001(\010\022 \n\030"
      + "do_not_fail_on_any_error\030\007 \001(\010\022\027\n\017max_co"
      + "ncurrency\030\010 \001(\003\032\223\001\n\010Location\022L\n\007quobyte\030"
      + "\001 \001(\0132;.peldavik.maintenance.CopyFilesSett"
      + "ings.Job.Location.Peldavik\0329\n\007Peldavik\022\020\n\010"
      + "registry\030\001 \003(\t\022\016\n\006volume\030\002 \001(\t\022\014\n\004path\030\003"
      + " \001(\t\032\364\002\n\006Filter\022D\n\004type\030\001 \001(\01626.peldavik.m"
      + "aintenance.CopyFilesSettings.Job.Filter.T"
      + "ype\022L\n\boperator\030\002 \001(\0162:.peldavik.maintenan"
      + "ce.CopyFilesSettings.Job.Filter.Operator\022"
      + "\r\n\005value\030\003 \001(\003\"Q\n\004Type\022\025\n\021CURRENT_FILE_S"
      + "IZE\020\001\022\025\n\021LAST_ACCESS_AGE_S\020\002\022\033\n\027LAST_MODI"
      + "FICATION_AGE_S\020\003\"t\n\010Operator\022\020\n\014SMALLER_T"
      + "HAN\020\001\022\017\n\013LARGER_THAN\020\002\022\n\n\006EQUALS\020\003\022\034\n\030SM"
      + "ALLER_THAN_OR_EQUAL_TO\020\004\022\033\n\027LARGER_THAN_"
      + "OR_EQUAL_TO\020\005\032\324\003\n\027DestinationFileSettings"
      + "\022\177\n\017create_behavior\030\001 \001(\0162Q.peldavik.main"
      + "tenance.CopyFilesSettings.Job.Destination"
      + "FileSettings.CreateBehavior:\023FAIL_IF_FILE"
      + "_EXISTS\022\220\001\n\022redundancy_setting\030\002 \001(\0162T.q"
      + "uobyte.maintenance.CopyFilesSettings.Job."
      + "DestinationFileSettings.RedundancySetting"
      + ":\036APPLY_DESTINATION_POLICY_RULES\"l\n\016Crea"
      + "teBehavior\022\027\n\023FAIL_IF_FILE_EXISTS\020\001\022\033\n\027OV"
      + "ERWRITE_EXISTING_FILE\020\002\022$\n OVERWRITE_EXI"
      + "STING_FILE_IF_OLDER\020\003\"7\n\021RedundancySetti"
      + "ng\022\"\n\036APPLY_DESTINATION_POLICY_RULES\020\001\"&"
      + "\n\014CommitAction\022\026\n\022DELETE_SOURCE_FILE\020\001\"\341"
      + "\004\n\020StartTaskRequest\0220\n\ttask_type\030\001 \001(\0162"
      + "\035.peldavik.maintenance.TaskType\022\025\n\rtarget"
      + "_volume\030\002 \003(\t\022\025\n\rtarget_device\030\003 \003(\003\022\025\n\r"
      + "audit_comment\030\004 \001(\t\022B\n\022rebalance_settings"
      + "\030\005 \001(\0132&.peldavik.maintenance.RebalanceSe"
      + "ttings\022?\n\021catch_up_settings\030\006 \001(\0132$.quob"
      + "yte.maintenance.CatchUpSettings\022:\n\016scrub"
      + "_settings\030\007 \001(\0132\".peldavik.maintenance.Sc"
      + "rubSettings\022E\n\024make_device_settings\030\010 \001(\013"
      + "2\'.peldavik.maintenance.MakeDeviceSettings"
      + "\022C\n\023copy_files_settings\030\t \001(\0132&.peldavik."
      + "maintenance.CopyFilesSettings\022@\n\rtask_pr"
      + "iority\030\n \001(\0162!.peldavik.maintenance.TaskP"
      + "riority:\006NORMAL\022G\n\025delete_files_settings\030"
      + "\013 \001(\0132(.peldavik.maintenance.DeleteFilesS"
      + "ettings\"$\n\021StartTaskResponse\022\017\n\007task_id\030"
      + "\001 \001(\t\"\300\003\n\017GetTasksRequest\022\033\n\023restrict_to"
      + "_task_id\030\001 \003(\t\022<\n\025restrict_to_task_type\030\002"
      + " \003(\0162\035.peldavik.maintenance.TaskType\022>\n\026re"
      + "strict_to_task_state\030\003 \003(\0162\036.peldavik.main"
      + "tenance.TaskState\022D\n\031restrict_to_task_pri"
      + "ority\030\007 \003(\0162!.peldavik.maintenance.TaskPri"
      + "ority\022S\n\026restrict_to_task_level\030\004 \001(\0162..q"
      + "uobyte.maintenance.GetTasksRequest.TaskLe"
      + "vel:\003ALL\022\031\n\021task_batch_cursor\030\005 \001(\t\022\035\n\025ta"
      + "sk_batch_size_limit\030\006 \001(\005\"=\n\tTaskLevel\022\007"
      + "\n\003ALL\020\000\022\023\n\017ROOT_TASKS_ONLY\020\001\022\022\n\016SUB_TASK"
      + "S_ONLY\020\002\"?\n\020GetTasksResponse\022+\n\004task\030\001 \003("
      + "\0132\035.peldavik.maintenance.TaskInfo\"!\n\037Dump"
      + "PersistentTaskStatesRequest\"t\n DumpPersi"
      + "stentTaskStatesResponse\022P\n\025persistent_tas"
      + "k_state\030\001 \003(\01321.xtreemstorage.maintenanc"
      + "e.db.PersistentTaskState\"X\n\017StopTaskRequ"
      + "est\022\017\n\007task_id\030\001 \003(\t\022\r\n\005force\030\002 \001(\010\022\016\n\006de"
      + "lete\030\003 \001(\010\022\025\n\raudit_comment\030\004 \001(\t\"\022\n\020Sto"
      + "pTaskResponse\"U\n\023GetTaskCountRequest\022>\n\026"
      + "restrict_to_task_state\030\001 \003(\0162\036.peldavik.ma"
      + "intenance.TaskState\"\310\001\n\024GetTaskCountResp"
      + "onse\022G\n\ntask_count\030\001 \003(\01323.peldavik.maint"
      + "enance.GetTaskCountResponse.TaskCount\032g\n"
      + "\tTaskCount\0222\n\ntask_state\030\001 \001(\0162\036.peldavik."
      + "maintenance.TaskState\022\022\n\ntask_count\030\002 \001(\005"
      + "\022\022\n\nhas_errors\030\003 \001(\010\";\n\021ResumeTaskRequest"
      + "\022\017\n\007task_id\030\001 \003(\t\022\025\n\raudit_comment\030\002 \001(\t"
      + "\"\024\n\022ResumeTaskResponse\":\n\020RetryTaskReques"
      + "t\022\017\n\007task_id\030\001 \003(\t\022\025\n\raudit_comment\030\002 \001("
      + "\t\"\023\n\021RetryTaskResponse\"@\n\030GetAnalyzeRepo"
      + "rtsRequest\022\023\n\013volume_uuid\030\001 \001(\t\022\017\n\007task_"
      + "id\030\002 \001(\t\"\346\002\n\023AnalyzeVolumeReport\022\023\n\013volu"
      + "me_uuid\030\001 \001(\t\022I\n\thistogram\030\002 \003(\01322.quoby"
      + "te.maintenance.AnalyzeVolumeReport.Histo"
      + "gramB\002\030\001\022\030\n\020report_file_html\030\003 \001(\t\032>\n\017Hi"
      + "stogramBucket\022\r\n\005label\030\001 \001(\t\022\r\n\005limit\030\002 \001"
      + "(\003\022\r\n\005count\030\003 \001(\003\032\224\001\n\tHistogram\022\014\n\004name\030\001"
      + " \001(\t\022\023\n\013description\030\002 \001(\t\022H\n\006bucket\030\003 \003(\013"
      + "28.peldavik.maintenance.AnalyzeVolumeRepor"
      + "t.HistogramBucket\022\r\n\005count\030\004 \001(\003\022\013\n\003sum\030"
      + "\005 \001(\003\"d\n\031GetAnalyzeReportsResponse\022G\n\025anal"
      + "yze_volume_report\030\001 \001(\0132(.peldavik.mainte"
      + "nance.AnalyzeVolumeReport*\371\003\n\010TaskType\022\013\n"
      + "\007CLEANUP\020\000\022\025\n\021RETENTION_CLEANUP\020\032\022\t\n\005DRA"
      + "IN\020\001\022\016\n\nREGENERATE\020\002\022\025\n\021ENFORCE_PLACEMEN"
      + "T\020\004\022\034\n\030ENFORCE_VOLUME_PLACEMENT\020\016\022\013\n\007TIE"
      + "RING\020\021\022\032\n\026REBALANCE_DATA_DEVICES\020\005\022\036\n\032RE"
      + "BALANCE_METADATA_DEVICES\020\n\022\t\n\005SCRUB\020\006\022\025\n"
      + "\021UPDATE_FILE_SIZES\020\025\022\017\n\013CHECK_FILES\020\033\022\014\n"
      + "\010CATCH_UP\020\007\022\n\n\006FSTRIM\020\010\022\017\n\013MAKE_DEVICE\020"
      + "\t\022\021\n\rERASE_VOLUMES\020\013\022\023\n\017ERASE_SNAPSHOTS\020"
      + "\014\022\016\n\nCOPY_FILES\020\r\022\016\n\nMOVE_FILES\020\026\022\020\n\014REC"
      + "ODE_FILES\020\027\022\023\n\017RELEASE_ROLLOUT\020\017\022\023\n\017ANAL"
      + "YZE_VOLUMES\020\020\022\025\n\021REACCOUNT_VOLUMES\020\022\022\033\n\027"
      + "DELETE_FILES_IN_VOLUMES\020\023\022\032\n\026UPDATE_DATA"
      + "BASE_SCHEMA\020\024*k\n\tTaskState\022\r\n\tSCHEDULED\020"
      + "\000\022\n\n\006QUEUED\020\006\022\013\n\007RUNNING\020\001\022\014\n\010FINISHED\020\002"
      + "\022\n\n\006FAILED\020\003\022\016\n\nCANCELLING\020\004\022\014\n\010CANCELED"
      + "\020\005*J\n\014TaskPriority\022\014\n\010VERY_LOW\020\001\022\007\n\003LOW\020"
      + "\002\022\n\n\006NORMAL\020\003\022\010\n\004HIGH\020\004\022\r\n\tVERY_HIGH\020\0052\215"
      + "\007\n\016MaintenanceApi\022c\n\tstartTask\022%.peldavik"
      + ".maintenance.StartTaskRequest\032&.peldavik."
      + "maintenance.StartTaskResponse\"\007\215\265\030\001\0\0\0\022`\n"
      + "\010stopTask\022$.peldavik.maintenance.StopTask"
      + "Request\032%.peldavik.maintenance.StopTaskRes"
      + "ponse\"\007\215\265\030\002\0\0\0\022`\n\010getTasks\022$.quobyte.main"
      + "tenance.GetTasksRequest\032%.peldavik.mainte"
      + "nance.GetTasksResponse\"\007\215\265\030\003\0\0\0\022\220\001\n\030dump"
      + "PersistentTaskStates\0224.peldavik.maintenan"
      + "ce.DumpPersistentTaskStatesRequest\0325.quo"
      + "byte.maintenance.DumpPersistentTaskState"
      + "sResponse\"\007\215\265\030\007\0\0\0\022l\n\014getTaskCount\022(.quo"
      + "byte.maintenance.GetTaskCountRequest\032).q"
      + "uobyte.maintenance.GetTaskCountResponse\""
      + "\007\215\265\030\004\0\0\0\022f\n\nresumeTask\022&.peldavik.mainten"
      + "ance.ResumeTaskRequest\032\'.peldavik.mainten"
      + "ance.ResumeTaskResponse\"\007\215\265\030\005\0\0\0\022c\n\tretry"
      + "Task\022%.peldavik.maintenance.RetryTaskReque"
      + "st\032&.peldavik.maintenance.RetryTaskRespons"
      + "e\"\007\215\265\030\006\0\0\0\022{\n\021getAnalyzeReports\022-.quobyt"
      + "e.maintenance.GetAnalyzeReportsRequest\032."
      + ".peldavik.maintenance.GetAnalyzeReportsRe"
      + "sponse\"\007\215\265\030\b\0\0\0\032\007\225\265\030\021\244\0\0B\023\n\021com.quobyte.pro"
      + "to"
    };
    // Everything below reads the descriptor through getDescriptor(), so this assignment must stay
    // first in the block. If it were moved later, those calls would see null and the initializer
    // would fail with a NullPointerException. The second argument supplies the descriptor of each
    // file this one refers to, and calling their getDescriptor() forces those classes to
    // initialize before parsing starts. Leaving one out makes the build throw as soon as a type
    // here names a type from that file.
    descriptor = FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new FileDescriptor[] {
          PBRPC.getDescriptor(),
          MAINTENANCEDATAMODEL.getDescriptor(),
        });
    // Indices into getMessageTypes() follow the order in which top-level messages are declared in
    // the serialized file, from 0 here up to 24 for GetAnalyzeReportsResponse. Adding, removing or
    // reordering a message shifts every later index. A wrong index silently binds a name array to
    // another message's fields.
    internal_static_peldavik_maintenance_SubjectList_descriptor = (Descriptor) getDescriptor().getMessageTypes().get(0);
    // Entry i of the name array pairs with field i of the descriptor in declaration order, and
    // there must be exactly one entry per field. Each entry is the field name in camel case with
    // underscores dropped and the next letter raised, so subject_id gives SubjectId. The table
    // uses these names to find the accessor methods on the message and builder classes. A
    // misspelled, missing or misordered name therefore fails only when reflection first binds the
    // table, not here.
    internal_static_peldavik_maintenance_SubjectList_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_SubjectList_descriptor,
                          new String[] {
                                "Type",
                                "SubjectId",
                                "DeviceType",
                               });
        internal_static_peldavik_maintenance_TaskInfo_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(1);
    // Twenty-one names for TaskInfo's fields in declaration order. A name whose field starts in
    // capitals keeps them: the OBSOLETE prefix stays as written, and only the letter after each
    // underscore is raised. OBSOLETE_user_comment becomes OBSOLETEUserComment, not
    // ObsoleteUserComment.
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
        // getNestedTypes() lists only nested messages, not nested enums, so TaskInfo's enum types
        // take no index here. Progress, ExecutionProblem, Performance and ErrorDetails are 0 to 3
        // in declaration order.
        internal_static_peldavik_maintenance_TaskInfo_Progress_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_TaskInfo_descriptor.getNestedTypes().get(0);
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
        internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_TaskInfo_descriptor.getNestedTypes().get(1);
    // Twenty-three names, in pairs of a count and its matching id list, followed by three repeated
    // counter lists. Keeping each pair adjacent and in order matters because entries are bound by
    // position, not by name.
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
        // This index is relative to ExecutionProblem, not TaskInfo. The parent's descriptor must
        // therefore be assigned before this line. The same parent-before-child order holds for
        // every nested lookup below.
        internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_CounterByRpcTarget_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_descriptor.getNestedTypes().get(0);
    // Two fields, so two names: Identifier pairs with field 0 and Count with field 1.
    internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_CounterByRpcTarget_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_TaskInfo_ExecutionProblem_CounterByRpcTarget_descriptor,
                          new String[] {
                                "Identifier",
                                "Count",
                               });
        internal_static_peldavik_maintenance_TaskInfo_Performance_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_TaskInfo_descriptor.getNestedTypes().get(2);
    internal_static_peldavik_maintenance_TaskInfo_Performance_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_TaskInfo_Performance_descriptor,
                          new String[] {
                                "Type",
                                "PerSecond",
                                "Processed",
                                "Error",
                                "Total",
                               });
        internal_static_peldavik_maintenance_TaskInfo_ErrorDetails_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_TaskInfo_descriptor.getNestedTypes().get(3);
    internal_static_peldavik_maintenance_TaskInfo_ErrorDetails_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_TaskInfo_ErrorDetails_descriptor,
                          new String[] {
                                "Description",
                                "Item",
                               });
        // After TaskInfo and its four nested messages, top-level numbering resumes at 2. Nested
        // messages never consume top-level indices.
        internal_static_peldavik_maintenance_RebalanceSettings_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(2);
    internal_static_peldavik_maintenance_RebalanceSettings_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_RebalanceSettings_descriptor,
                          new String[] {
                                "UnderutilizedThresholdPercentage",
                                "OverutilizedThresholdPercentage",
                                "MaxBytesToMove",
                               });
        internal_static_peldavik_maintenance_CatchUpSettings_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(3);
    internal_static_peldavik_maintenance_CatchUpSettings_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_CatchUpSettings_descriptor,
                          new String[] {
                                "DowntimeBeginTimestampMs",
                                "OBSOLETEDowntimeEndTimestampMs",
                               });
        internal_static_peldavik_maintenance_ScrubSettings_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(4);
    internal_static_peldavik_maintenance_ScrubSettings_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_ScrubSettings_descriptor,
                          new String[] {
                                "EcConsistencyCheckOnly",
                                "OBSOLETESkipOpenFiles",
                               });
        internal_static_peldavik_maintenance_MakeDeviceSettings_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(5);
    internal_static_peldavik_maintenance_MakeDeviceSettings_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_MakeDeviceSettings_descriptor,
                          new String[] {
                                "ServiceUuid",
                                "FsType",
                                "DeviceType",
                                "DevicePath",
                                "InitialDeviceTag",
                               });
        internal_static_peldavik_maintenance_DeleteFilesSettings_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(6);
    internal_static_peldavik_maintenance_DeleteFilesSettings_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_DeleteFilesSettings_descriptor,
                          new String[] {
                                "DirectoryPath",
                               });
        internal_static_peldavik_maintenance_CopyFilesSettings_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(7);
    internal_static_peldavik_maintenance_CopyFilesSettings_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_CopyFilesSettings_descriptor,
                          new String[] {
                                "Job",
                               });
        // Job is the first message nested in CopyFilesSettings. Its own nested messages Location,
        // Filter and DestinationFileSettings take indices 0 to 2 below. Nested enums inside Job,
        // Filter and DestinationFileSettings do not occupy any of these positions.
        internal_static_peldavik_maintenance_CopyFilesSettings_Job_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_CopyFilesSettings_descriptor.getNestedTypes().get(0);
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
        internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_CopyFilesSettings_Job_descriptor.getNestedTypes().get(0);
    internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_descriptor,
                          new String[] {
                                "Peldavik",
                               });
        // There are three levels of nesting here. Job sits inside CopyFilesSettings, Location
        // inside Job, and this type inside Location. Each index counts from its immediate parent
        // only, so this 0 means the first message nested in Location.
        internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_Peldavik_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_descriptor.getNestedTypes().get(0);
    internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_Peldavik_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_CopyFilesSettings_Job_Location_Peldavik_descriptor,
                          new String[] {
                                "Registry",
                                "Volume",
                                "Path",
                               });
        internal_static_peldavik_maintenance_CopyFilesSettings_Job_Filter_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_CopyFilesSettings_Job_descriptor.getNestedTypes().get(1);
    internal_static_peldavik_maintenance_CopyFilesSettings_Job_Filter_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_CopyFilesSettings_Job_Filter_descriptor,
                          new String[] {
                                "Type",
                                "Operator",
                                "Value",
                               });
        internal_static_peldavik_maintenance_CopyFilesSettings_Job_DestinationFileSettings_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_CopyFilesSettings_Job_descriptor.getNestedTypes().get(2);
    internal_static_peldavik_maintenance_CopyFilesSettings_Job_DestinationFileSettings_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_CopyFilesSettings_Job_DestinationFileSettings_descriptor,
                          new String[] {
                                "CreateBehavior",
                                "RedundancySetting",
                               });
        // Index 8 follows the settings messages. Every top-level index from here on depends on the
        // eight messages declared before it.
        internal_static_peldavik_maintenance_StartTaskRequest_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(8);
    // Eleven names, one per field of StartTaskRequest. The settings messages referenced here are
    // the top-level descriptors at indices 2 to 7, which are already built by this point.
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
        internal_static_peldavik_maintenance_StartTaskResponse_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(9);
    internal_static_peldavik_maintenance_StartTaskResponse_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_StartTaskResponse_descriptor,
                          new String[] {
                                "TaskId",
                               });
        internal_static_peldavik_maintenance_GetTasksRequest_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(10);
    // Seven names matching GetTasksRequest's fields. The repeated restriction fields and the batch
    // cursor and limit all get ordinary accessors; the table makes no distinction between singular
    // and repeated fields here.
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
        internal_static_peldavik_maintenance_GetTasksResponse_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(11);
    internal_static_peldavik_maintenance_GetTasksResponse_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_GetTasksResponse_descriptor,
                          new String[] {
                                "Task",
                               });
        internal_static_peldavik_maintenance_DumpPersistentTaskStatesRequest_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(12);
    // The name array is empty because this request message has no fields. A table is still
    // created, so every message type in the file has one and none needs a special case.
    internal_static_peldavik_maintenance_DumpPersistentTaskStatesRequest_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_DumpPersistentTaskStatesRequest_descriptor,
                          new String[] {
                               });
        internal_static_peldavik_maintenance_DumpPersistentTaskStatesResponse_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(13);
    internal_static_peldavik_maintenance_DumpPersistentTaskStatesResponse_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_DumpPersistentTaskStatesResponse_descriptor,
                          new String[] {
                                "PersistentTaskState",
                               });
        internal_static_peldavik_maintenance_StopTaskRequest_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(14);
    // Four names for StopTaskRequest: TaskId, Force, Delete and AuditComment, in field order.
    internal_static_peldavik_maintenance_StopTaskRequest_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_StopTaskRequest_descriptor,
                          new String[] {
                                "TaskId",
                                "Force",
                                "Delete",
                                "AuditComment",
                               });
        internal_static_peldavik_maintenance_StopTaskResponse_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(15);
    // Empty for the same reason as the other field-less messages: the response has no fields, but
    // it still gets a table like the rest.
    internal_static_peldavik_maintenance_StopTaskResponse_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_StopTaskResponse_descriptor,
                          new String[] {
                               });
        internal_static_peldavik_maintenance_GetTaskCountRequest_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(16);
    internal_static_peldavik_maintenance_GetTaskCountRequest_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_GetTaskCountRequest_descriptor,
                          new String[] {
                                "RestrictToTaskState",
                               });
        internal_static_peldavik_maintenance_GetTaskCountResponse_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(17);
    internal_static_peldavik_maintenance_GetTaskCountResponse_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_GetTaskCountResponse_descriptor,
                          new String[] {
                                "TaskCount",
                               });
        internal_static_peldavik_maintenance_GetTaskCountResponse_TaskCount_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_GetTaskCountResponse_descriptor.getNestedTypes().get(0);
    // TaskCount is nested in GetTaskCountResponse, so index 0 counts within that message. Its
    // field named TaskCount is unrelated to the parent's field of the same camel-case name,
    // because each name list applies only to its own descriptor.
    internal_static_peldavik_maintenance_GetTaskCountResponse_TaskCount_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_GetTaskCountResponse_TaskCount_descriptor,
                          new String[] {
                                "TaskState",
                                "TaskCount",
                                "HasErrors",
                               });
        internal_static_peldavik_maintenance_ResumeTaskRequest_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(18);
    internal_static_peldavik_maintenance_ResumeTaskRequest_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_ResumeTaskRequest_descriptor,
                          new String[] {
                                "TaskId",
                                "AuditComment",
                               });
        internal_static_peldavik_maintenance_ResumeTaskResponse_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(19);
    internal_static_peldavik_maintenance_ResumeTaskResponse_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_ResumeTaskResponse_descriptor,
                          new String[] {
                               });
        internal_static_peldavik_maintenance_RetryTaskRequest_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(20);
    internal_static_peldavik_maintenance_RetryTaskRequest_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_RetryTaskRequest_descriptor,
                          new String[] {
                                "TaskId",
                                "AuditComment",
                               });
        internal_static_peldavik_maintenance_RetryTaskResponse_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(21);
    internal_static_peldavik_maintenance_RetryTaskResponse_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_RetryTaskResponse_descriptor,
                          new String[] {
                               });
        internal_static_peldavik_maintenance_GetAnalyzeReportsRequest_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(22);
    internal_static_peldavik_maintenance_GetAnalyzeReportsRequest_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_GetAnalyzeReportsRequest_descriptor,
                          new String[] {
                                "VolumeUuid",
                                "TaskId",
                               });
        internal_static_peldavik_maintenance_AnalyzeVolumeReport_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(23);
    internal_static_peldavik_maintenance_AnalyzeVolumeReport_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_AnalyzeVolumeReport_descriptor,
                          new String[] {
                                "VolumeUuid",
                                "Histogram",
                                "ReportFileHtml",
                               });
        // HistogramBucket and Histogram take 0 and 1 by declaration order. Histogram refers to
        // HistogramBucket, but that reference has no effect on the indices.
        internal_static_peldavik_maintenance_AnalyzeVolumeReport_HistogramBucket_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_AnalyzeVolumeReport_descriptor.getNestedTypes().get(0);
    internal_static_peldavik_maintenance_AnalyzeVolumeReport_HistogramBucket_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_AnalyzeVolumeReport_HistogramBucket_descriptor,
                          new String[] {
                                "Label",
                                "Limit",
                                "Count",
                               });
        internal_static_peldavik_maintenance_AnalyzeVolumeReport_Histogram_descriptor =
        (Descriptor) internal_static_peldavik_maintenance_AnalyzeVolumeReport_descriptor.getNestedTypes().get(1);
    internal_static_peldavik_maintenance_AnalyzeVolumeReport_Histogram_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_AnalyzeVolumeReport_Histogram_descriptor,
                          new String[] {
                                "Name",
                                "Description",
                                "Bucket",
                                "Count",
                                "Sum",
                               });
        // Index 24 is the last top-level message. A new top-level message would take the next
        // index only if declared after this one; otherwise it shifts this and others.
        internal_static_peldavik_maintenance_GetAnalyzeReportsResponse_descriptor =
        (Descriptor) getDescriptor().getMessageTypes().get(24);
    internal_static_peldavik_maintenance_GetAnalyzeReportsResponse_fieldAccessorTable =
      new FieldAccessorTable(internal_static_peldavik_maintenance_GetAnalyzeReportsResponse_descriptor,
                          new String[] {
                                "AnalyzeVolumeReport",
                               });
    // Custom options in the serialized data stay as unknown fields until the file is re-read
    // against a registry that knows their extensions. An extension left out of this registry stays
    // unknown after the update.
    ExtensionRegistry registry = ExtensionRegistry.newInstance();
    // Extensions declared in the PBRPC file. Their values appear as options in this file's
    // serialized data.
    registry.add(PBRPC.interfaceId);
    registry.add(PBRPC.procId);
    // This must run after the build call, with the registry already filled. The update makes the
    // interfaceId and procId option values readable as typed extensions on the descriptors that
    // carry them. It runs inside class initialization, so no other thread can observe the
    // descriptor before the update.
    com.google.protobuf.Descriptors.FileDescriptor
          .internalUpdateFileDescriptor(descriptor, registry);
    // The results are discarded. These calls only ensure both dependency classes have finished
    // static initialization. Both were already called when the descriptor was built, so they add
    // no new ordering requirement.
    PBRPC.getDescriptor();
    MAINTENANCEDATAMODEL.getDescriptor();
  }

}
