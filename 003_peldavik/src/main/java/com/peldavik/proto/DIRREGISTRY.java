package com.peldavik.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class DIRREGISTRY {

    private DIRREGISTRY() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    private static Descriptors.FileDescriptor descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(new String[]{
            "\n\032registry/DIRREGISTRY.proto\022\014peldavik.d" +
            "ir\032\021pbrpc/PBRPC.proto\032\027registry/DIRTYPES" +
            ".proto\032\033registry/DIRDATAMODEL.proto\032\"reg" +
            "istry/GLOBALCONFIGURATION.proto\032\"registr" +
            "y/REMOTECONFIGURATION.proto\"\251\001\n\023SetupSer" +
            "viceRequest\022\020\n\010hostname\030\001 \001(\t\022\024\n\014service" +
            "_uuid\030\002 \001(\t\0227\n\014service_type\030\003 \001(\0162!.peld" +
            "avik.dir.ServiceOrDeviceType\022\027\n\017release_" +
            "version\030\004 \001(\t\022\030\n\020service_revision\030\005 \001(\003\"" +
            "\237\004\n\024SetupServiceResponse\022!\n\025OBSOLETE_ser" +
            "vice_uuid\030\001 \001(\tB\002\030\001\022\024\n\014cluster_uuid\030\002 \001(" +
            "\t\022>\n\rclient_config\030\003 \001(\0132\'.peldavik.dir." +
            "RemoteClientConfiguration\022@\n\016service_con" +
            "fig\030\004 \001(\0132(.peldavik.dir.RemoteServiceCo" +
            "nfiguration\022\033\n\023failure_domain_path\030\005 \001(\t" +
            "\022O\n\017global_constant\030\006 \003(\01326.peldavik.dir" +
            ".SetupServiceResponse.GlobalConstantValu" +
            "e\022L\n\020minimal_revision\030\007 \003(\01322.peldavik.d" +
            "ir.SetupServiceResponse.ServiceRevision\032" +
            "2\n\023GlobalConstantValue\022\014\n\004name\030\001 \001(\t\022\r\n\005" +
            "value\030\002 \001(\t\032\\\n\017ServiceRevision\0227\n\014servic" +
            "e_type\030\001 \001(\0162!.peldavik.dir.ServiceOrDev" +
            "iceType\022\020\n\010revision\030\002 \001(\003\"\334\002\n\026RegisterSe" +
            "rviceRequest\022\024\n\014service_uuid\030\001 \001(\t\022A\n\027de" +
            "fault_gateway_address\030\002 \001(\0132 .peldavik.d" +
            "ir.db.NetworkEndpoint\0227\n\rother_address\030\003" +
            " \003(\0132 .peldavik.dir.db.NetworkEndpoint\0227" +
            "\n\rstatus_server\030\004 \001(\0132 .peldavik.dir.db." +
            "NetworkEndpoint\022D\n\032additional_service_ad" +
            "dress\030\005 \001(\0132 .peldavik.dir.db.NetworkEnd" +
            "point\022\024\n\014rdma_enabled\030\006 \001(\010\022\033\n\023status_se" +
            "rver_token\030\007 \001(\t\"\031\n\027RegisterServiceRespo" +
            "nse\"V\n\030DeregisterServiceRequest\022\024\n\014servi" +
            "ce_uuid\030\001 \001(\t\022$\n\034deregister_available_se" +
            "rvice\030\002 \001(\010\"\033\n\031DeregisterServiceResponse" +
            "\"\227\003\n\027RegisterLocationRequest\022\021\n\tdevice_i" +
            "d\030\001 \001(\003\022/\n\004type\030\002 \001(\0162!.peldavik.dir.Ser" +
            "viceOrDeviceType\022\024\n\014service_uuid\030\003 \001(\t\022\024" +
            "\n\014device_model\030\004 \001(\t\022\034\n\024device_serial_nu" +
            "mber\030\005 \001(\t\022<\n\022detected_disk_type\030\006 \001(\0162 " +
            ".peldavik.dir.DeviceHardwareType\022\022\n\nmoun" +
            "t_path\030\007 \001(\t\022\024\n\014service_name\030\010 \001(\t\022\024\n\014cl" +
            "uster_uuid\030\t \001(\t\022\027\n\017device_location\030\n \001(" +
            "\t\022\017\n\007fs_uuid\030\013 \001(\t\022\027\n\017device_capacity\030\014 " +
            "\001(\003\022-\n%deregister_all_other_device_locat" +
            "ions\030\r \001(\010\"\032\n\030RegisterLocationResponse\"D" +
            "\n\031DeregisterLocationRequest\022\021\n\tdevice_id" +
            "\030\001 \001(\003\022\024\n\014service_uuid\030\002 \001(\t\"\034\n\032Deregist" +
            "erLocationResponse\"5\n\035DeregisterAllLocat" +
            "ionsRequest\022\024\n\014service_uuid\030\001 \001(\t\" \n\036Der" +
            "egisterAllLocationsResponse\"\265\001\n\030GetStora" +
            "geDevicesRequest\022\021\n\tdevice_id\030\001 \003(\003\022\026\n\016o" +
            "nly_available\030\002 \001(\010\0224\n\tonly_type\030\003 \001(\0162!" +
            ".peldavik.dir.ServiceOrDeviceType\0228\n\tonl" +
            "y_mode\030\004 \001(\0162%.peldavik.dir.db.StorageDe" +
            "vice.Status\"\257\006\n\030DynamicStorageDeviceInfo" +
            "\022\025\n\rcapacityBytes\030\001 \001(\003\022\021\n\tusedBytes\030\002 \001" +
            "(\003\022$\n\034object_loader_fetching_bytes\030\034 \001(\003" +
            "\022\017\n\007isEmpty\030\003 \001(\010\022\032\n\022current_mount_path\030" +
            "\004 \001(\t\022\022\n\nfile_count\030\005 \001(\003\022\030\n\020error_file_" +
            "count\030\035 \001(\003\022\035\n\025volume_database_count\030\006 \001" +
            "(\003\022\037\n\027registry_database_count\030\007 \001(\003\022\026\n\016i" +
            "o_error_count\030\010 \001(\003\022\027\n\017crc_error_count\030\t" +
            " \001(\003\022\033\n\023current_utilization\030\n \001(\001\022\035\n\025rea" +
            "llocated_sector_ct\030\013 \001(\003\022\032\n\022reported_unc" +
            "orrect\030\014 \001(\003\022\027\n\017command_timeout\030\r \001(\003\022\036\n" +
            "\026current_pending_sector\030\016 \001(\003\022\035\n\025offline" +
            "_uncorrectable\030\017 \001(\003\022\026\n\016power_on_hours\030\020" +
            " \001(\003\022\033\n\023total_bytes_written\030\021 \001(\003\022\030\n\020tot" +
            "al_bytes_read\030\025 \001(\003\022\030\n\020device_life_left\030" +
            "\022 \001(\003\022\035\n\025smart_crc_error_count\030\024 \001(\003\022\037\n\027" +
            "device_temperature_in_c\030\033 \001(\003\022\027\n\017availab" +
            "le_spare\030\026 \001(\003\022\027\n\017percentage_used\030\027 \001(\003\022" +
            "\030\n\020unsafe_shutdowns\030\030 \001(\003\022\024\n\014media_error" +
            "s\030\031 \001(\003\022\"\n\032critical_warning_indicator\030\032 " +
            "\001(\003\022\030\n\020firmware_version\030\023 \001(\t\"\032\n\nDeviceT" +
            "ags\022\014\n\004tags\030\001 \003(\t\"\270\017\n\022StorageDeviceState" +
            "\022\021\n\tdevice_id\030\001 \001(\003\022\r\n\005label\030\002 \001(\t\022\034\n\024de" +
            "vice_serial_number\030\003 \001(\t\022\024\n\014device_model" +
            "\030\004 \001(\t\022<\n\022detected_disk_type\030\014 \001(\0162 .pel" +
            "davik.dir.DeviceHardwareType\022\027\n\017device_c" +
            "apacity\030\031 \001(\003\0229\n\007content\030\006 \003(\0132(.peldavi" +
            "k.dir.StorageDeviceState.Content\0225\n\006stat" +
            "us\030\007 \001(\0162%.peldavik.dir.db.StorageDevice" +
            ".Status\022Q\n\037latest_device_mode_change_own" +
            "er\030\025 \001(\0162(.peldavik.dir.db.StorageDevice" +
            ".OwnerType\022<\n\nled_status\030\016 \001(\0162(.peldavi" +
            "k.dir.db.StorageDevice.LEDStatus\022>\n\013moun" +
            "t_state\030\023 \001(\0162).peldavik.dir.db.StorageD" +
            "evice.MountState\022`\n\035filesystem_check_bef" +
            "ore_mount\030\024 \001(\01629.peldavik.dir.db.Storag" +
            "eDevice.FileSystemCheckBeforeMount\022K\n\022tr" +
            "im_device_method\030\026 \001(\0162/.peldavik.dir.db" +
            ".StorageDevice.TrimDeviceMethod\022&\n\004tags\030" +
            "\010 \001(\0132\030.peldavik.dir.DeviceTags\022C\n\023dynam" +
            "ic_information\030\t \001(\0132&.peldavik.dir.Dyna" +
            "micStorageDeviceInfo\022#\n\027OBSOLETE_failure" +
            "_domain\030\n \003(\tB\002\030\001\022=\n\024failure_domain_info" +
            "s\030\r \003(\0132\037.peldavik.dir.FailureDomainInfo" +
            "\022\027\n\017last_cleanup_ms\030\013 \001(\003\022\026\n\016last_fstrim" +
            "_ms\030\017 \001(\003\022 \n\030last_device_available_ms\030\022 " +
            "\001(\003\022\035\n\025device_empty_since_ms\030\027 \001(\003\022D\n\rde" +
            "vice_health\030\021 \001(\0132-.peldavik.dir.Storage" +
            "DeviceState.DeviceHealth\022^\n\033device_healt" +
            "h_metric_sample\030\030 \001(\01329.peldavik.dir.Sto" +
            "rageDeviceState.DeviceHealthMetricSample" +
            "\032\302\003\n\007Content\0227\n\014content_type\030\001 \001(\0162!.pel" +
            "davik.dir.ServiceOrDeviceType\022\024\n\014service" +
            "_uuid\030\002 \001(\t\022\020\n\010hostname\030\003 \001(\t\022\024\n\014is_avai" +
            "lable\030\004 \001(\010\022\036\n\026last_seen_timestamp_ms\030\005 " +
            "\001(\003\022\036\n\026last_seen_service_uuid\030\006 \001(\t\022\036\n\026l" +
            "ast_seen_service_name\030\007 \001(\t\022\034\n\024last_seen" +
            "_mount_path\030\010 \001(\t\022!\n\031last_content_availa" +
            "ble_ms\030\t \001(\003\022#\n\033last_content_unavailable" +
            "_ms\030\n \001(\003\022!\n\031last_seen_device_location\030\013" +
            " \001(\t\022;\n\021network_addresses\030\014 \003(\0132 .peldav" +
            "ik.dir.db.NetworkEndpoint\022\032\n\022deregistere" +
            "d_at_ms\030\r \001(\003\032\257\001\n\014DeviceHealth\022W\n\rhealth" +
            "_status\030\001 \001(\0162@.peldavik.dir.StorageDevi" +
            "ceState.DeviceHealth.DeviceHealthStatus\022" +
            "\024\n\014error_report\030\002 \001(\t\"0\n\022DeviceHealthSta" +
            "tus\022\013\n\007HEALTHY\020\001\022\r\n\tDEFECTIVE\020\002\032\234\001\n\030Devi" +
            "ceHealthMetricSample\022\026\n\016io_error_count\030\001" +
            " \001(\003\022$\n\034corrupted_on_disk_data_count\030\002 \001" +
            "(\003\022!\n\031data_stalled_thread_count\030\003 \001(\003\022\037\n" +
            "\027db_stalled_thread_count\030\004 \001(\003J\004\010\020\020\021\"M\n\031" +
            "GetStorageDevicesResponse\0220\n\006device\030\001 \003(" +
            "\0132 .peldavik.dir.StorageDeviceState\"\375\004\n\023" +
            "UpdateDeviceRequest\022\021\n\tdevice_id\030\001 \001(\003\022\020" +
            "\n\010new_name\030\002 \001(\t\0229\n\nnew_status\030\003 \001(\0162%.p" +
            "eldavik.dir.db.StorageDevice.Status\022-\n\013d" +
            "evice_tags\030\004 \001(\0132\030.peldavik.dir.DeviceTa" +
            "gs\0226\n\013device_type\030\005 \003(\0162!.peldavik.dir.S" +
            "erviceOrDeviceType\022\033\n\023remove_device_type" +
            "s\030\006 \001(\010\022\017\n\007comment\030\010 \001(\t\022<\n\nled_status\030\t" +
            " \001(\0162(.peldavik.dir.db.StorageDevice.LED" +
            "Status\022D\n\rdevice_health\030\n \001(\0132-.peldavik" +
            ".dir.StorageDeviceState.DeviceHealth\022>\n\013" +
            "mount_state\030\013 \001(\0162).peldavik.dir.db.Stor" +
            "ageDevice.MountState\022`\n\035filesystem_check" +
            "_before_mount\030\014 \001(\01629.peldavik.dir.db.St" +
            "orageDevice.FileSystemCheckBeforeMount\022K" +
            "\n\022trim_device_method\030\r \001(\0162/.peldavik.di" +
            "r.db.StorageDevice.TrimDeviceMethod\"\026\n\024U" +
            "pdateDeviceResponse\"x\n\022GetServicesReques" +
            "t\022M\n\014service_type\030\001 \003(\01627.peldavik.dir.d" +
            "b.NetworkServiceRegistration.ServiceType" +
            "\022\023\n\013serviceUuid\030\002 \001(\t\"H\n\023GetServicesResp" +
            "onse\0221\n\007service\030\001 \003(\0132 .peldavik.dir.Ser" +
            "viceDescription\"\353\004\n\022ServiceDescription\022\024" +
            "\n\014service_uuid\030\001 \001(\t\022\020\n\010hostname\030\006 \001(\t\022;" +
            "\n\021network_addresses\030\010 \003(\0132 .peldavik.dir" +
            ".db.NetworkEndpoint\0227\n\rstatus_server\030\002 \001" +
            "(\0132 .peldavik.dir.db.NetworkEndpoint\022M\n\014" +
            "service_type\030\003 \001(\01627.peldavik.dir.db.Net" +
            "workServiceRegistration.ServiceType\022\036\n\026l" +
            "ast_seen_timestamp_ms\030\004 \001(\003\022\024\n\014is_availa" +
            "ble\030\005 \001(\010\022\025\n\ris_registered\030\007 \001(\010\022$\n\030OBSO" +
            "LETE_failure_domains\030\t \003(\tB\002\030\001\022=\n\024failur" +
            "e_domain_infos\030\n \003(\0132\037.peldavik.dir.Fail" +
            "ureDomainInfo\022D\n\032additional_service_addr" +
            "ess\030\013 \001(\0132 .peldavik.dir.db.NetworkEndpo" +
            "int\022\024\n\014rdma_enabled\030\014 \001(\010\022\033\n\023status_serv" +
            "er_token\030\r \001(\t\022\027\n\017release_version\030\016 \001(\t\022" +
            "$\n\034x509_certificate_fingerprint\030\017 \001(\t\"e\n" +
            "\021FailureDomainInfo\022\014\n\004name\030\001 \001(\t\022B\n\013doma" +
            "in_type\030\002 \001(\0162$.peldavik.pbrpc.db.Failur" +
            "eDomainType:\007MACHINE\"\245\002\n\025AssignDeviceIdR" +
            "equest\022\024\n\014device_model\030\002 \001(\t\022\034\n\024device_s" +
            "erial_number\030\003 \001(\t\0226\n\013device_type\030\004 \003(\0162" +
            "!.peldavik.dir.ServiceOrDeviceType\022@\n\026de" +
            "tected_hardware_type\030\005 \001(\0162 .peldavik.di" +
            "r.DeviceHardwareType\022\036\n\022OBSOLETE_device_" +
            "id\030\006 \001(\003B\002\030\001\022\017\n\007fs_uuid\030\007 \001(\t\022-\n\013device_" +
            "tags\030\010 \001(\0132\030.peldavik.dir.DeviceTags\"A\n\026" +
            "AssignDeviceIdResponse\022\021\n\tdevice_id\030\001 \001(" +
            "\003\022\024\n\014cluster_uuid\030\002 \001(\t\"$\n\022ListDevicesRe" +
            "quest\022\016\n\006device\030\001 \003(\003\"\254\002\n\013DeviceState\022\021\n" +
            "\tdevice_id\030\001 \001(\003\0226\n\013device_type\030\002 \003(\0162!." +
            "peldavik.dir.ServiceOrDeviceType\0225\n\006stat" +
            "us\030\003 \001(\0162%.peldavik.dir.db.StorageDevice" +
            ".Status\022<\n\nled_status\030\004 \001(\0162(.peldavik.d" +
            "ir.db.StorageDevice.LEDStatus\022!\n\031last_se" +
            "en_device_location\030\005 \001(\t\022:\n\022device_mount" +
            "_state\030\006 \001(\0132\036.peldavik.dir.DeviceMountS" +
            "tate\"A\n\023ListDevicesResponse\022*\n\007devices\030\001" +
            " \003(\0132\031.peldavik.dir.DeviceState\"\027\n\025GetDe" +
            "viceStatsRequest\"\371\002\n\026GetDeviceStatsRespo" +
            "nse\022\037\n\027registered_device_count\030\001 \001(\005\022!\n\031" +
            "unassociated_device_count\030\002 \001(\005\022 \n\030unava" +
            "ilable_device_count\030\003 \001(\005\022\035\n\025decommissio" +
            "ned_device\030\004 \001(\005\022\036\n\026defective_device_cou" +
            "nt\030\005 \001(\005\022(\n unmounted_available_device_c" +
            "ount\030\006 \001(\005\0221\n)not_online_empty_undefecti" +
            "ve_device_count\030\007 \001(\005\022(\n offline_undefec" +
            "tive_device_count\030\010 \001(\005\0223\n+online_unavai" +
            "lable_undefective_device_count\030\t \001(\005\"\374\002\n" +
            "\022GetAuditLogRequest\022B\n\021only_subject_type" +
            "\030\001 \001(\0162\'.peldavik.dir.db.AuditEvent.Subj" +
            "ectType\022\027\n\017only_subject_id\030\002 \001(\t\022\025\n\ronly" +
            "_username\030\007 \001(\t\022G\n\014start_at_key\030\006 \001(\01321." +
            "peldavik.dir.GetAuditLogRequest.AuditDat" +
            "abaseKey\022\022\n\nlogs_limit\030\004 \001(\005\022\030\n\020oldest_l" +
            "og_first\030\005 \001(\010\032{\n\020AuditDatabaseKey\022=\n\014su" +
            "bject_type\030\001 \001(\0162\'.peldavik.dir.db.Audit" +
            "Event.SubjectType\022\022\n\nsubject_id\030\002 \001(\t\022\024\n" +
            "\014timestamp_ms\030\003 \001(\003\"G\n\023GetAuditLogRespon" +
            "se\0220\n\013audit_event\030\001 \003(\0132\033.peldavik.dir.d" +
            "b.AuditEvent\"+\n\031ResetAuditDatabaseReques" +
            "t\022\016\n\006remove\030\001 \001(\010\"\034\n\032ResetAuditDatabaseR" +
            "esponse\"j\n\025GetLatestEventRequest\022=\n\014subj" +
            "ect_type\030\001 \001(\0162\'.peldavik.dir.db.AuditEv" +
            "ent.SubjectType\022\022\n\nsubject_id\030\002 \001(\t\"K\n\026G" +
            "etLatestEventResponse\0221\n\014latest_event\030\001 " +
            "\001(\0132\033.peldavik.dir.db.AuditEvent\"=\n\030Stre" +
            "amDeviceStateRequest\022\021\n\tstream_id\030\001 \001(\t\022" +
            "\016\n\006device\030\002 \003(\003\"F\n\031StreamDeviceStateResp" +
            "onse\022)\n\006device\030\001 \003(\0132\031.peldavik.dir.Devi" +
            "ceState\"\366\003\n\026DeviceInfoForPlacement\022\021\n\tde" +
            "vice_id\030\001 \001(\003\022\024\n\014service_uuid\030\002 \001(\t\022\024\n\014i" +
            "s_available\030\003 \001(\010\022:\n\020network_endpoint\030\004 " +
            "\003(\0132 .peldavik.dir.db.NetworkEndpoint\0223\n" +
            "\004mode\030\005 \001(\0162%.peldavik.dir.db.StorageDev" +
            "ice.Status\022\026\n\016capacity_bytes\030\006 \001(\003\022\022\n\nus" +
            "ed_bytes\030\007 \001(\003\022$\n\034object_loader_fetching" +
            "_bytes\030\014 \001(\003\022&\n\004tags\030\010 \001(\0132\030.peldavik.di" +
            "r.DeviceTags\022<\n\023failure_domain_info\030\t \003(" +
            "\0132\037.peldavik.dir.FailureDomainInfo\022\035\n\025vo" +
            "lume_database_count\030\n \001(\005\022\034\n\024file_refere" +
            "nce_count\030\r \001(\003\0227\n\rhardware_type\030\013 \001(\0162 " +
            ".peldavik.dir.DeviceHardwareType\"k\n Stre" +
            "amDevicesForPlacementRequest\022\021\n\tstream_i" +
            "d\030\001 \001(\t\0224\n\tonly_type\030\002 \001(\0162!.peldavik.di" +
            "r.ServiceOrDeviceType\"\314\001\n!StreamDevicesF" +
            "orPlacementResponse\0224\n\006device\030\001 \003(\0132$.pe" +
            "ldavik.dir.DeviceInfoForPlacement\022I\n\033ver" +
            "sion_log_sequence_number\030\002 \001(\0132$.peldavi" +
            "k.dir.DatabaseSequenceNumber\022&\n\036device_i" +
            "d_without_data_content\030\003 \001(\003\"\263\002\n\020DeviceM" +
            "ountState\022\030\n\020device_serial_id\030\001 \001(\t\022\017\n\007f" +
            "s_uuid\030\002 \001(\t\022E\n\022target_mount_state\030\003 \001(\016" +
            "2).peldavik.dir.db.StorageDevice.MountSt" +
            "ate\022`\n\035filesystem_check_before_mount\030\004 \001" +
            "(\01629.peldavik.dir.db.StorageDevice.FileS" +
            "ystemCheckBeforeMount\022K\n\022trim_device_met" +
            "hod\030\005 \001(\0162/.peldavik.dir.db.StorageDevic" +
            "e.TrimDeviceMethod\"Y\n\033GetDeviceMountStat" +
            "esRequest\022:\n\022device_mount_state\030\001 \003(\0132\036." +
            "peldavik.dir.DeviceMountState\"Z\n\034GetDevi" +
            "ceMountStatesResponse\022:\n\022device_mount_st" +
            "ate\030\001 \003(\0132\036.peldavik.dir.DeviceMountStat" +
            "e\"\026\n\024GetDeviceTagsRequest\"$\n\025GetDeviceTa" +
            "gsResponse\022\013\n\003tag\030\001 \003(\t*x\n\022DeviceHardwar" +
            "eType\022\013\n\007UNKNOWN\020\001\022\021\n\rROTATING_DISK\020\002\022\024\n" +
            "\020SOLID_STATE_DISK\020\003\022\021\n\rSHINGLED_DISK\020\004\022\031" +
            "\n\025SOLID_STATE_DISK_NVME\020\0052\223\020\n\030DirectoryS" +
            "erviceRegistry\022^\n\014setupService\022!.peldavi" +
            "k.dir.SetupServiceRequest\032\".peldavik.dir" +
            ".SetupServiceResponse\"\007\215\265\030\001\000\000\000\022g\n\017regist" +
            "erService\022$.peldavik.dir.RegisterService" +
            "Request\032%.peldavik.dir.RegisterServiceRe" +
            "sponse\"\007\215\265\030\002\000\000\000\022m\n\021deregisterService\022&.p" +
            "eldavik.dir.DeregisterServiceRequest\032\'.p" +
            "eldavik.dir.DeregisterServiceResponse\"\007\215" +
            "\265\030\023\000\000\000\022[\n\013getServices\022 .peldavik.dir.Get" +
            "ServicesRequest\032!.peldavik.dir.GetServic" +
            "esResponse\"\007\215\265\030\003\000\000\000\022j\n\020registerLocation\022" +
            "%.peldavik.dir.RegisterLocationRequest\032&" +
            ".peldavik.dir.RegisterLocationResponse\"\007" +
            "\215\265\030\013\000\000\000\022p\n\022deregisterLocation\022\'.peldavik" +
            ".dir.DeregisterLocationRequest\032(.peldavi" +
            "k.dir.DeregisterLocationResponse\"\007\215\265\030\021\000\000" +
            "\000\022|\n\026deregisterAllLocations\022+.peldavik.d" +
            "ir.DeregisterAllLocationsRequest\032,.pelda" +
            "vik.dir.DeregisterAllLocationsResponse\"\007" +
            "\215\265\030\022\000\000\000\022m\n\021getStorageDevices\022&.peldavik." +
            "dir.GetStorageDevicesRequest\032\'.peldavik." +
            "dir.GetStorageDevicesResponse\"\007\215\265\030\r\000\000\000\022^" +
            "\n\014updateDevice\022!.peldavik.dir.UpdateDevi" +
            "ceRequest\032\".peldavik.dir.UpdateDeviceRes" +
            "ponse\"\007\215\265\030\016\000\000\000\022[\n\013listDevices\022 .peldavik" +
            ".dir.ListDevicesRequest\032!.peldavik.dir.L" +
            "istDevicesResponse\"\007\215\265\030\017\000\000\000\022d\n\016assignDev" +
            "iceId\022#.peldavik.dir.AssignDeviceIdReque" +
            "st\032$.peldavik.dir.AssignDeviceIdResponse" +
            "\"\007\215\265\030\020\000\000\000\022d\n\016getDeviceStats\022#.peldavik.d" +
            "ir.GetDeviceStatsRequest\032$.peldavik.dir." +
            "GetDeviceStatsResponse\"\007\215\265\030\024\000\000\000\022[\n\013getAu" +
            "ditLog\022 .peldavik.dir.GetAuditLogRequest" +
            "\032!.peldavik.dir.GetAuditLogResponse\"\007\215\265\030" +
            "\025\000\000\000\022p\n\022resetAuditDatabase\022\'.peldavik.di" +
            "r.ResetAuditDatabaseRequest\032(.peldavik.d" +
            "ir.ResetAuditDatabaseResponse\"\007\215\265\030\026\000\000\000\022d" +
            "\n\016getLatestEvent\022#.peldavik.dir.GetLates" +
            "tEventRequest\032$.peldavik.dir.GetLatestEv" +
            "entResponse\"\007\215\265\030\027\000\000\000\022m\n\021streamDeviceStat" +
            "e\022&.peldavik.dir.StreamDeviceStateReques" +
            "t\032\'.peldavik.dir.StreamDeviceStateRespon" +
            "se\"\007\215\265\030\030\000\000\000\022v\n\024getDeviceMountStates\022).pe" +
            "ldavik.dir.GetDeviceMountStatesRequest\032*" +
            ".peldavik.dir.GetDeviceMountStatesRespon" +
            "se\"\007\215\265\030\031\000\000\000\022a\n\rgetDeviceTags\022\".peldavik." +
            "dir.GetDeviceTagsRequest\032#.peldavik.dir." +
            "GetDeviceTagsResponse\"\007\215\265\030\033\000\000\000\022\205\001\n\031strea" +
            "mDevicesForPlacement\022..peldavik.dir.Stre" +
            "amDevicesForPlacementRequest\032/.peldavik." +
            "dir.StreamDevicesForPlacementResponse\"\007\215" +
            "\265\030\034\000\000\000\032\007\225\265\030\3112\000\000B\024\n\022com.peldavik.proto"},
            new Descriptors.FileDescriptor[]{PBRPC.getDescriptor(), DIRTYPES.getDescriptor(), DIRDATAMODEL.getDescriptor(), GLOBALCONFIGURATION.getDescriptor(), REMOTECONFIGURATION.getDescriptor(),});

    static final Descriptors.Descriptor internal_static_peldavik_dir_SetupServiceRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_SetupServiceRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_SetupServiceResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_SetupServiceResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_SetupServiceResponse_GlobalConstantValue_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_SetupServiceResponse_GlobalConstantValue_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_SetupServiceResponse_ServiceRevision_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_SetupServiceResponse_ServiceRevision_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_RegisterServiceRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_RegisterServiceRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_RegisterServiceResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_RegisterServiceResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_DeregisterServiceRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DeregisterServiceRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_DeregisterServiceResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DeregisterServiceResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_RegisterLocationRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_RegisterLocationRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_RegisterLocationResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_RegisterLocationResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_DeregisterLocationRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DeregisterLocationRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_DeregisterLocationResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DeregisterLocationResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_DeregisterAllLocationsRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DeregisterAllLocationsRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_DeregisterAllLocationsResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DeregisterAllLocationsResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_GetStorageDevicesRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetStorageDevicesRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_DynamicStorageDeviceInfo_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DynamicStorageDeviceInfo_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_DeviceTags_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DeviceTags_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_StorageDeviceState_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_StorageDeviceState_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_StorageDeviceState_Content_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_StorageDeviceState_Content_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_StorageDeviceState_DeviceHealth_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_StorageDeviceState_DeviceHealth_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_StorageDeviceState_DeviceHealthMetricSample_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_StorageDeviceState_DeviceHealthMetricSample_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_GetStorageDevicesResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetStorageDevicesResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_UpdateDeviceRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_UpdateDeviceRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_UpdateDeviceResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_UpdateDeviceResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_GetServicesRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetServicesRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_GetServicesResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetServicesResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_ServiceDescription_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_ServiceDescription_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_FailureDomainInfo_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_FailureDomainInfo_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_AssignDeviceIdRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_AssignDeviceIdRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_AssignDeviceIdResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_AssignDeviceIdResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_ListDevicesRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_ListDevicesRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_DeviceState_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DeviceState_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_ListDevicesResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_ListDevicesResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_GetDeviceStatsRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetDeviceStatsRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_GetDeviceStatsResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetDeviceStatsResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_GetAuditLogRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetAuditLogRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_GetAuditLogRequest_AuditDatabaseKey_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetAuditLogRequest_AuditDatabaseKey_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_GetAuditLogResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetAuditLogResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_ResetAuditDatabaseRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_ResetAuditDatabaseRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_ResetAuditDatabaseResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_ResetAuditDatabaseResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_GetLatestEventRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetLatestEventRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_GetLatestEventResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetLatestEventResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_StreamDeviceStateRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_StreamDeviceStateRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_StreamDeviceStateResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_StreamDeviceStateResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_DeviceInfoForPlacement_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DeviceInfoForPlacement_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_StreamDevicesForPlacementRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_StreamDevicesForPlacementRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_StreamDevicesForPlacementResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_StreamDevicesForPlacementResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_DeviceMountState_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DeviceMountState_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_GetDeviceMountStatesRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetDeviceMountStatesRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_GetDeviceMountStatesResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetDeviceMountStatesResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_GetDeviceTagsRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetDeviceTagsRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_peldavik_dir_GetDeviceTagsResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetDeviceTagsResponse_fieldAccessorTable;

    static {
        internal_static_peldavik_dir_SetupServiceRequest_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_peldavik_dir_SetupServiceRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_SetupServiceRequest_descriptor, new String[]{"Hostname", "ServiceUuid", "ServiceType", "ReleaseVersion", "ServiceRevision",});
        internal_static_peldavik_dir_SetupServiceResponse_descriptor = getDescriptor().getMessageTypes().get(1);
        internal_static_peldavik_dir_SetupServiceResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_SetupServiceResponse_descriptor, new String[]{"OBSOLETEServiceUuid", "ClusterUuid", "ClientConfig", "ServiceConfig", "FailureDomainPath", "GlobalConstant", "MinimalRevision",});
        internal_static_peldavik_dir_SetupServiceResponse_GlobalConstantValue_descriptor = internal_static_peldavik_dir_SetupServiceResponse_descriptor.getNestedTypes().get(0);
        internal_static_peldavik_dir_SetupServiceResponse_GlobalConstantValue_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_SetupServiceResponse_GlobalConstantValue_descriptor, new String[]{"Name", "Value",});
        internal_static_peldavik_dir_SetupServiceResponse_ServiceRevision_descriptor = internal_static_peldavik_dir_SetupServiceResponse_descriptor.getNestedTypes().get(1);
        internal_static_peldavik_dir_SetupServiceResponse_ServiceRevision_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_SetupServiceResponse_ServiceRevision_descriptor, new String[]{"ServiceType", "Revision",});
        internal_static_peldavik_dir_RegisterServiceRequest_descriptor = getDescriptor().getMessageTypes().get(2);
        internal_static_peldavik_dir_RegisterServiceRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_RegisterServiceRequest_descriptor, new String[]{"ServiceUuid", "DefaultGatewayAddress", "OtherAddress", "StatusServer", "AdditionalServiceAddress", "RdmaEnabled", "StatusServerToken",});
        internal_static_peldavik_dir_RegisterServiceResponse_descriptor = getDescriptor().getMessageTypes().get(3);
        internal_static_peldavik_dir_RegisterServiceResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_RegisterServiceResponse_descriptor, new String[]{});
        internal_static_peldavik_dir_DeregisterServiceRequest_descriptor = getDescriptor().getMessageTypes().get(4);
        internal_static_peldavik_dir_DeregisterServiceRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_DeregisterServiceRequest_descriptor, new String[]{"ServiceUuid", "DeregisterAvailableService",});
        internal_static_peldavik_dir_DeregisterServiceResponse_descriptor = getDescriptor().getMessageTypes().get(5);
        internal_static_peldavik_dir_DeregisterServiceResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_DeregisterServiceResponse_descriptor, new String[]{});
        internal_static_peldavik_dir_RegisterLocationRequest_descriptor = getDescriptor().getMessageTypes().get(6);
        internal_static_peldavik_dir_RegisterLocationRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_RegisterLocationRequest_descriptor, new String[]{"DeviceId", "Type", "ServiceUuid", "DeviceModel", "DeviceSerialNumber", "DetectedDiskType", "MountPath", "ServiceName", "ClusterUuid", "DeviceLocation", "FsUuid", "DeviceCapacity", "DeregisterAllOtherDeviceLocations",});
        internal_static_peldavik_dir_RegisterLocationResponse_descriptor = getDescriptor().getMessageTypes().get(7);
        internal_static_peldavik_dir_RegisterLocationResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_RegisterLocationResponse_descriptor, new String[]{});
        internal_static_peldavik_dir_DeregisterLocationRequest_descriptor = getDescriptor().getMessageTypes().get(8);
        internal_static_peldavik_dir_DeregisterLocationRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_DeregisterLocationRequest_descriptor, new String[]{"DeviceId", "ServiceUuid",});
        internal_static_peldavik_dir_DeregisterLocationResponse_descriptor = getDescriptor().getMessageTypes().get(9);
        internal_static_peldavik_dir_DeregisterLocationResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_DeregisterLocationResponse_descriptor, new String[]{});
        internal_static_peldavik_dir_DeregisterAllLocationsRequest_descriptor = getDescriptor().getMessageTypes().get(10);
        internal_static_peldavik_dir_DeregisterAllLocationsRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_DeregisterAllLocationsRequest_descriptor, new String[]{"ServiceUuid",});
        internal_static_peldavik_dir_DeregisterAllLocationsResponse_descriptor = getDescriptor().getMessageTypes().get(11);
        internal_static_peldavik_dir_DeregisterAllLocationsResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_DeregisterAllLocationsResponse_descriptor, new String[]{});
        internal_static_peldavik_dir_GetStorageDevicesRequest_descriptor = getDescriptor().getMessageTypes().get(12);
        internal_static_peldavik_dir_GetStorageDevicesRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_GetStorageDevicesRequest_descriptor, new String[]{"DeviceId", "OnlyAvailable", "OnlyType", "OnlyMode",});
        internal_static_peldavik_dir_DynamicStorageDeviceInfo_descriptor = getDescriptor().getMessageTypes().get(13);
        internal_static_peldavik_dir_DynamicStorageDeviceInfo_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_DynamicStorageDeviceInfo_descriptor, new String[]{"CapacityBytes", "UsedBytes", "ObjectLoaderFetchingBytes", "IsEmpty", "CurrentMountPath", "FileCount", "ErrorFileCount", "VolumeDatabaseCount", "RegistryDatabaseCount", "IoErrorCount", "CrcErrorCount", "CurrentUtilization", "ReallocatedSectorCt", "ReportedUncorrect", "CommandTimeout", "CurrentPendingSector", "OfflineUncorrectable", "PowerOnHours", "TotalBytesWritten", "TotalBytesRead", "DeviceLifeLeft", "SmartCrcErrorCount", "DeviceTemperatureInC", "AvailableSpare", "PercentageUsed", "UnsafeShutdowns", "MediaErrors", "CriticalWarningIndicator", "FirmwareVersion",});
        internal_static_peldavik_dir_DeviceTags_descriptor = getDescriptor().getMessageTypes().get(14);
        internal_static_peldavik_dir_DeviceTags_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_DeviceTags_descriptor, new String[]{"Tags",});
        internal_static_peldavik_dir_StorageDeviceState_descriptor = getDescriptor().getMessageTypes().get(15);
        internal_static_peldavik_dir_StorageDeviceState_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_StorageDeviceState_descriptor, new String[]{"DeviceId", "Label", "DeviceSerialNumber", "DeviceModel", "DetectedDiskType", "DeviceCapacity", "Content", "Status", "LatestDeviceModeChangeOwner", "LedStatus", "MountState", "FilesystemCheckBeforeMount", "TrimDeviceMethod", "Tags", "DynamicInformation", "OBSOLETEFailureDomain", "FailureDomainInfos", "LastCleanupMs", "LastFstrimMs", "LastDeviceAvailableMs", "DeviceEmptySinceMs", "DeviceHealth", "DeviceHealthMetricSample",});
        internal_static_peldavik_dir_StorageDeviceState_Content_descriptor = internal_static_peldavik_dir_StorageDeviceState_descriptor.getNestedTypes().get(0);
        internal_static_peldavik_dir_StorageDeviceState_Content_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_StorageDeviceState_Content_descriptor, new String[]{"ContentType", "ServiceUuid", "Hostname", "IsAvailable", "LastSeenTimestampMs", "LastSeenServiceUuid", "LastSeenServiceName", "LastSeenMountPath", "LastContentAvailableMs", "LastContentUnavailableMs", "LastSeenDeviceLocation", "NetworkAddresses", "DeregisteredAtMs",});
        internal_static_peldavik_dir_StorageDeviceState_DeviceHealth_descriptor = internal_static_peldavik_dir_StorageDeviceState_descriptor.getNestedTypes().get(1);
        internal_static_peldavik_dir_StorageDeviceState_DeviceHealth_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_StorageDeviceState_DeviceHealth_descriptor, new String[]{"HealthStatus", "ErrorReport",});
        internal_static_peldavik_dir_StorageDeviceState_DeviceHealthMetricSample_descriptor = internal_static_peldavik_dir_StorageDeviceState_descriptor.getNestedTypes().get(2);
        internal_static_peldavik_dir_StorageDeviceState_DeviceHealthMetricSample_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_StorageDeviceState_DeviceHealthMetricSample_descriptor, new String[]{"IoErrorCount", "CorruptedOnDiskDataCount", "DataStalledThreadCount", "DbStalledThreadCount",});
        internal_static_peldavik_dir_GetStorageDevicesResponse_descriptor = getDescriptor().getMessageTypes().get(16);
        internal_static_peldavik_dir_GetStorageDevicesResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_GetStorageDevicesResponse_descriptor, new String[]{"Device",});
        internal_static_peldavik_dir_UpdateDeviceRequest_descriptor = getDescriptor().getMessageTypes().get(17);
        internal_static_peldavik_dir_UpdateDeviceRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_UpdateDeviceRequest_descriptor, new String[]{"DeviceId", "NewName", "NewStatus", "DeviceTags", "DeviceType", "RemoveDeviceTypes", "Comment", "LedStatus", "DeviceHealth", "MountState", "FilesystemCheckBeforeMount", "TrimDeviceMethod",});
        internal_static_peldavik_dir_UpdateDeviceResponse_descriptor = getDescriptor().getMessageTypes().get(18);
        internal_static_peldavik_dir_UpdateDeviceResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_UpdateDeviceResponse_descriptor, new String[]{});
        internal_static_peldavik_dir_GetServicesRequest_descriptor = getDescriptor().getMessageTypes().get(19);
        internal_static_peldavik_dir_GetServicesRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_GetServicesRequest_descriptor, new String[]{"ServiceType", "ServiceUuid",});
        internal_static_peldavik_dir_GetServicesResponse_descriptor = getDescriptor().getMessageTypes().get(20);
        internal_static_peldavik_dir_GetServicesResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_GetServicesResponse_descriptor, new String[]{"Service",});
        internal_static_peldavik_dir_ServiceDescription_descriptor = getDescriptor().getMessageTypes().get(21);
        internal_static_peldavik_dir_ServiceDescription_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_ServiceDescription_descriptor, new String[]{"ServiceUuid", "Hostname", "NetworkAddresses", "StatusServer", "ServiceType", "LastSeenTimestampMs", "IsAvailable", "IsRegistered", "OBSOLETEFailureDomains", "FailureDomainInfos", "AdditionalServiceAddress", "RdmaEnabled", "StatusServerToken", "ReleaseVersion", "X509CertificateFingerprint",});
        internal_static_peldavik_dir_FailureDomainInfo_descriptor = getDescriptor().getMessageTypes().get(22);
        internal_static_peldavik_dir_FailureDomainInfo_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_FailureDomainInfo_descriptor, new String[]{"Name", "DomainType",});
        internal_static_peldavik_dir_AssignDeviceIdRequest_descriptor = getDescriptor().getMessageTypes().get(23);
        internal_static_peldavik_dir_AssignDeviceIdRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_AssignDeviceIdRequest_descriptor, new String[]{"DeviceModel", "DeviceSerialNumber", "DeviceType", "DetectedHardwareType", "OBSOLETEDeviceId", "FsUuid", "DeviceTags",});
        internal_static_peldavik_dir_AssignDeviceIdResponse_descriptor = getDescriptor().getMessageTypes().get(24);
        internal_static_peldavik_dir_AssignDeviceIdResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_AssignDeviceIdResponse_descriptor, new String[]{"DeviceId", "ClusterUuid",});
        internal_static_peldavik_dir_ListDevicesRequest_descriptor = getDescriptor().getMessageTypes().get(25);
        internal_static_peldavik_dir_ListDevicesRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_ListDevicesRequest_descriptor, new String[]{"Device",});
        internal_static_peldavik_dir_DeviceState_descriptor = getDescriptor().getMessageTypes().get(26);
        internal_static_peldavik_dir_DeviceState_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_DeviceState_descriptor, new String[]{"DeviceId", "DeviceType", "Status", "LedStatus", "LastSeenDeviceLocation", "DeviceMountState",});
        internal_static_peldavik_dir_ListDevicesResponse_descriptor = getDescriptor().getMessageTypes().get(27);
        internal_static_peldavik_dir_ListDevicesResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_ListDevicesResponse_descriptor, new String[]{"Devices",});
        internal_static_peldavik_dir_GetDeviceStatsRequest_descriptor = getDescriptor().getMessageTypes().get(28);
        internal_static_peldavik_dir_GetDeviceStatsRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_GetDeviceStatsRequest_descriptor, new String[]{});
        internal_static_peldavik_dir_GetDeviceStatsResponse_descriptor = getDescriptor().getMessageTypes().get(29);
        internal_static_peldavik_dir_GetDeviceStatsResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_GetDeviceStatsResponse_descriptor, new String[]{"RegisteredDeviceCount", "UnassociatedDeviceCount", "UnavailableDeviceCount", "DecommissionedDevice", "DefectiveDeviceCount", "UnmountedAvailableDeviceCount", "NotOnlineEmptyUndefectiveDeviceCount", "OfflineUndefectiveDeviceCount", "OnlineUnavailableUndefectiveDeviceCount",});
        internal_static_peldavik_dir_GetAuditLogRequest_descriptor = getDescriptor().getMessageTypes().get(30);
        internal_static_peldavik_dir_GetAuditLogRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_GetAuditLogRequest_descriptor, new String[]{"OnlySubjectType", "OnlySubjectId", "OnlyUsername", "StartAtKey", "LogsLimit", "OldestLogFirst",});
        internal_static_peldavik_dir_GetAuditLogRequest_AuditDatabaseKey_descriptor = internal_static_peldavik_dir_GetAuditLogRequest_descriptor.getNestedTypes().get(0);
        internal_static_peldavik_dir_GetAuditLogRequest_AuditDatabaseKey_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_GetAuditLogRequest_AuditDatabaseKey_descriptor, new String[]{"SubjectType", "SubjectId", "TimestampMs",});
        internal_static_peldavik_dir_GetAuditLogResponse_descriptor = getDescriptor().getMessageTypes().get(31);
        internal_static_peldavik_dir_GetAuditLogResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_GetAuditLogResponse_descriptor, new String[]{"AuditEvent",});
        internal_static_peldavik_dir_ResetAuditDatabaseRequest_descriptor = getDescriptor().getMessageTypes().get(32);
        internal_static_peldavik_dir_ResetAuditDatabaseRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_ResetAuditDatabaseRequest_descriptor, new String[]{"Remove",});
        internal_static_peldavik_dir_ResetAuditDatabaseResponse_descriptor = getDescriptor().getMessageTypes().get(33);
        internal_static_peldavik_dir_ResetAuditDatabaseResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_ResetAuditDatabaseResponse_descriptor, new String[]{});
        internal_static_peldavik_dir_GetLatestEventRequest_descriptor = getDescriptor().getMessageTypes().get(34);
        internal_static_peldavik_dir_GetLatestEventRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_GetLatestEventRequest_descriptor, new String[]{"SubjectType", "SubjectId",});
        internal_static_peldavik_dir_GetLatestEventResponse_descriptor = getDescriptor().getMessageTypes().get(35);
        internal_static_peldavik_dir_GetLatestEventResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_GetLatestEventResponse_descriptor, new String[]{"LatestEvent",});
        internal_static_peldavik_dir_StreamDeviceStateRequest_descriptor = getDescriptor().getMessageTypes().get(36);
        internal_static_peldavik_dir_StreamDeviceStateRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_StreamDeviceStateRequest_descriptor, new String[]{"StreamId", "Device",});
        internal_static_peldavik_dir_StreamDeviceStateResponse_descriptor = getDescriptor().getMessageTypes().get(37);
        internal_static_peldavik_dir_StreamDeviceStateResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_StreamDeviceStateResponse_descriptor, new String[]{"Device",});
        internal_static_peldavik_dir_DeviceInfoForPlacement_descriptor = getDescriptor().getMessageTypes().get(38);
        internal_static_peldavik_dir_DeviceInfoForPlacement_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_DeviceInfoForPlacement_descriptor, new String[]{"DeviceId", "ServiceUuid", "IsAvailable", "NetworkEndpoint", "Mode", "CapacityBytes", "UsedBytes", "ObjectLoaderFetchingBytes", "Tags", "FailureDomainInfo", "VolumeDatabaseCount", "FileReferenceCount", "HardwareType",});
        internal_static_peldavik_dir_StreamDevicesForPlacementRequest_descriptor = getDescriptor().getMessageTypes().get(39);
        internal_static_peldavik_dir_StreamDevicesForPlacementRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_StreamDevicesForPlacementRequest_descriptor, new String[]{"StreamId", "OnlyType",});
        internal_static_peldavik_dir_StreamDevicesForPlacementResponse_descriptor = getDescriptor().getMessageTypes().get(40);
        internal_static_peldavik_dir_StreamDevicesForPlacementResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_StreamDevicesForPlacementResponse_descriptor, new String[]{"Device", "VersionLogSequenceNumber", "DeviceIdWithoutDataContent",});
        internal_static_peldavik_dir_DeviceMountState_descriptor = getDescriptor().getMessageTypes().get(41);
        internal_static_peldavik_dir_DeviceMountState_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_DeviceMountState_descriptor, new String[]{"DeviceSerialId", "FsUuid", "TargetMountState", "FilesystemCheckBeforeMount", "TrimDeviceMethod",});
        internal_static_peldavik_dir_GetDeviceMountStatesRequest_descriptor = getDescriptor().getMessageTypes().get(42);
        internal_static_peldavik_dir_GetDeviceMountStatesRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_GetDeviceMountStatesRequest_descriptor, new String[]{"DeviceMountState",});
        internal_static_peldavik_dir_GetDeviceMountStatesResponse_descriptor = getDescriptor().getMessageTypes().get(43);
        internal_static_peldavik_dir_GetDeviceMountStatesResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_GetDeviceMountStatesResponse_descriptor, new String[]{"DeviceMountState",});
        internal_static_peldavik_dir_GetDeviceTagsRequest_descriptor = getDescriptor().getMessageTypes().get(44);
        internal_static_peldavik_dir_GetDeviceTagsRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_GetDeviceTagsRequest_descriptor, new String[]{});
        internal_static_peldavik_dir_GetDeviceTagsResponse_descriptor = getDescriptor().getMessageTypes().get(45);
        internal_static_peldavik_dir_GetDeviceTagsResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_peldavik_dir_GetDeviceTagsResponse_descriptor, new String[]{"Tag",});
        ExtensionRegistry registry = ExtensionRegistry.newInstance();
        registry.add(PBRPC.interfaceId);
        registry.add(PBRPC.procId);
        Descriptors.FileDescriptor.internalUpdateFileDescriptor(descriptor, registry);
        PBRPC.getDescriptor();
        DIRTYPES.getDescriptor();
        DIRDATAMODEL.getDescriptor();
        GLOBALCONFIGURATION.getDescriptor();
        REMOTECONFIGURATION.getDescriptor();
    }
}
