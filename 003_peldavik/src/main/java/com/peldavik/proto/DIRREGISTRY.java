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
            "\n\u001aregistry/DIRREGISTRY.proto\u0012\u000bquobyte.dir\u001a\u0011" +
                    "pbrpc/PBRPC.proto\u001a\u0017registry/DIRTYPES.proto\u001a\u001b" +
                    "registry/DIRDATAMODEL.proto\u001a\"registry/GLOBALCONFIGUR" +
                    "ATION.proto\u001a\"registry/REMOTECONFIGURATION.proto\"\u00a8\u0001\n\u0013Set" +
                    "upServiceRequest\u0012\u0010\n\bhostname\u0018\u0001 \u0001(\t\u0012\u0014\n\fservice" +
                    "_uuid\u0018\u0002 \u0001(\t\u00126\n\fservice_type\u0018\u0003 \u0001(\u000e2 .quobyte.d" +
                    "ir.ServiceOrDeviceType\u0012\u0017\n\u000frelease_version\u0018\u0004 \u0001(" +
                    "\t\u0012\u0018\n\u0010service_revision\u0018\u0005 \u0001(\u0003\"\u009a\u0004\n\u0014SetupSer" +
                    "viceResponse\u0012!\n\u0015OBSOLETE_service_uuid\u0018\u0001 \u0001(\tB\u0002\u0018\u0001" +
                    "\u0012\u0014\n\fcluster_uuid\u0018\u0002 \u0001(\t\u0012=\n\rclient_config\u0018\u0003 \u0001" +
                    "(\u000b2&.quobyte.dir.RemoteClientConfiguration\u0012?\n\u000eservice_" +
                    "config\u0018\u0004 \u0001(\u000b2'.quobyte.dir.RemoteServiceConfiguration\u0012\u001b" +
                    "\n\u0013failure_domain_path\u0018\u0005 \u0001(\t\u0012N\n\u000fglobal_constant\u0018" +
                    "\u0006 \u0003(\u000b25.peldavik.dir.SetupServiceResponse.GlobalConstantValue" +
                    "\u0012K\n\u0010minimal_revision\u0018\u0007 \u0003(\u000b21.quobyte.dir.Setup" +
                    "ServiceResponse.ServiceRevision\u001a2\n\u0013GlobalConstantValue\u0012" +
                    "\f\n\u0004name\u0018\u0001 \u0001(\t\u0012\r\n\u0005value\u0018\u0002 \u0001(\t\u001a[\n\u000fServiceRevi" +
                    "sion\u00126\n\fservice_type\u0018\u0001 \u0001(\u000e2 .quobyte.dir.ServiceO" +
                    "rDeviceType\u0012\u0010\n\brevision\u0018\u0002 \u0001(\u0003\"\u00d8\u0002\n\u0016RegisterServi" +
                    "ceRequest\u0012\u0014\n\fservice_uuid\u0018\u0001 \u0001(\t\u0012@\n\u0017default_ga" +
                    "teway_address\u0018\u0002 \u0001(\u000b2\u001f.quobyte.dir.db.NetworkEndpoi" +
                    "nt\u00126\n\rother_address\u0018\u0003 \u0003(\u000b2\u001f.quobyte.dir.db.Netw" +
                    "orkEndpoint\u00126\n\rstatus_server\u0018\u0004 \u0001(\u000b2\u001f.quobyte.d" +
                    "ir.db.NetworkEndpoint\u0012C\n\u001aadditional_service_address\u0018" +
                    "\u0005 \u0001(\u000b2\u001f.quobyte.dir.db.NetworkEndpoint\u0012\u0014\n\frdma" +
                    "_enabled\u0018\u0006 \u0001(\b\u0012\u001b\n\u0013status_server_token\u0018\u0007 \u0001(" +
                    "\t\"\u0019\n\u0017RegisterServiceResponse\"V\n\u0018DeregisterServi" +
                    "ceRequest\u0012\u0014\n\fservice_uuid\u0018\u0001 \u0001(\t\u0012$\n\u001cderegister" +
                    "_available_service\u0018\u0002 \u0001(\b\"\u001b\n\u0019DeregisterServiceResp" +
                    "onse\"\u0095\u0003\n\u0017RegisterLocationRequest\u0012\u0011\n\tdevice_id\u0018" +
                    "\u0001 \u0001(\u0003\u0012.\n\u0004type\u0018\u0002 \u0001(\u000e2 .quobyte.dir.ServiceOrDe" +
                    "viceType\u0012\u0014\n\fservice_uuid\u0018\u0003 \u0001(\t\u0012\u0014\n\fdevice_model" +
                    "\u0018\u0004 \u0001(\t\u0012\u001c\n\u0014device_serial_number\u0018\u0005 \u0001(\t\u0012;\n\u0012" +
                    "detected_disk_type\u0018\u0006 \u0001(\u000e2\u001f.quobyte.dir.DeviceHardware" +
                    "Type\u0012\u0012\n\nmount_path\u0018\u0007 \u0001(\t\u0012\u0014\n\fservice_name\u0018\b " +
                    "\u0001(\t\u0012\u0014\n\fcluster_uuid\u0018\t \u0001(\t\u0012\u0017\n\u000fdevice_locat" +
                    "ion\u0018\n \u0001(\t\u0012\u000f\n\u0007fs_uuid\u0018\u000b \u0001(\t\u0012\u0017\n\u000fdevic" +
                    "e_capacity\u0018\f \u0001(\u0003\u0012-\n%deregister_all_other_devi" +
                    "ce_locations\u0018\r \u0001(\b\"\u001a\n\u0018RegisterLocationResponse\"D" +
                    "\n\u0019DeregisterLocationRequest\u0012\u0011\n\tdevice_id\u0018\u0001 \u0001(\u0003" +
                    "\u0012\u0014\n\fservice_uuid\u0018\u0002 \u0001(\t\"\u001c\n\u001aDeregisterLocationRe" +
                    "sponse\"5\n\u001dDeregisterAllLocationsRequest\u0012\u0014\n\fservice" +
                    "_uuid\u0018\u0001 \u0001(\t\" \n\u001eDeregisterAllLocationsResponse\"\u00b3\u0001\n" +
                    "\u0018GetStorageDevicesRequest\u0012\u0011\n\tdevice_id\u0018\u0001 \u0003(\u0003" +
                    "\u0012\u0016\n\u000eonly_available\u0018\u0002 \u0001(\b\u00123\n\tonly_type\u0018\u0003 \u0001(" +
                    "\u000e2 .quobyte.dir.ServiceOrDeviceType\u00127\n\tonly_mode\u0018\u0004 \u0001(" +
                    "\u000e2$.quobyte.dir.db.StorageDevice.Status\"\u00af\u0006\n\u0018DynamicSto" +
                    "rageDeviceInfo\u0012\u0015\n\rcapacityBytes\u0018\u0001 \u0001(\u0003\u0012\u0011\n\tuse" +
                    "dBytes\u0018\u0002 \u0001(\u0003\u0012$\n\u001cobject_loader_fetching_bytes\u0018\u001c \u0001(" +
                    "\u0003\u0012\u000f\n\u0007isEmpty\u0018\u0003 \u0001(\b\u0012\u001a\n\u0012current_mount_pat" +
                    "h\u0018\u0004 \u0001(\t\u0012\u0012\n\nfile_count\u0018\u0005 \u0001(\u0003\u0012\u0018\n\u0010error_f" +
                    "ile_count\u0018\u001d \u0001(\u0003\u0012\u001d\n\u0015volume_database_count\u0018\u0006 " +
                    "\u0001(\u0003\u0012\u001f\n\u0017registry_database_count\u0018\u0007 \u0001(\u0003\u0012" +
                    "\u0016\n\u000eio_error_count\u0018\b \u0001(\u0003\u0012\u0017\n\u000fcrc_error_count\u0018" +
                    "\t \u0001(\u0003\u0012\u001b\n\u0013current_utilization\u0018\n \u0001(\u0001\u0012\u001d\n" +
                    "\u0015reallocated_sector_ct\u0018\u000b \u0001(\u0003\u0012\u001a\n\u0012reported_uncor" +
                    "rect\u0018\f \u0001(\u0003\u0012\u0017\n\u000fcommand_timeout\u0018\r \u0001(\u0003\u0012\u001e\n" +
                    "\u0016current_pending_sector\u0018\u000e \u0001(\u0003\u0012\u001d\n\u0015offline_unco" +
                    "rrectable\u0018\u000f \u0001(\u0003\u0012\u0016\n\u000epower_on_hours\u0018\u0010 \u0001(\u0003\u0012" +
                    "\u001b\n\u0013total_bytes_written\u0018\u0011 \u0001(\u0003\u0012\u0018\n\u0010total_bytes" +
                    "_read\u0018\u0015 \u0001(\u0003\u0012\u0018\n\u0010device_life_left\u0018\u0012 \u0001(\u0003\u0012\u001d" +
                    "\n\u0015smart_crc_error_count\u0018\u0014 \u0001(\u0003\u0012\u001f\n\u0017device_temperatu" +
                    "re_in_c\u0018\u001b \u0001(\u0003\u0012\u0017\n\u000favailable_spare\u0018\u0016 \u0001(\u0003\u0012\u0017\n" +
                    "\u000fpercentage_used\u0018\u0017 \u0001(\u0003\u0012\u0018\n\u0010unsafe_shutdowns\u0018\u0018 \u0001(" +
                    "\u0003\u0012\u0014\n\fmedia_errors\u0018\u0019 \u0001(\u0003\u0012\"\n\u001acritical_warning_i" +
                    "ndicator\u0018\u001a \u0001(\u0003\u0012\u0018\n\u0010firmware_version\u0018\u0013 \u0001(\t\"\u001a\n" +
                    "\nDeviceTags\u0012\f\n\u0004tags\u0018\u0001 \u0003(\t\"\u00a8\u000f\n\u0012StorageDeviceS" +
                    "tate\u0012\u0011\n\tdevice_id\u0018\u0001 \u0001(\u0003\u0012\r\n\u0005label\u0018\u0002 \u0001(\t\u0012" +
                    "\u001c\n\u0014device_serial_number\u0018\u0003 \u0001(\t\u0012\u0014\n\fdevice_model\u0018" +
                    "\u0004 \u0001(\t\u0012;\n\u0012detected_disk_type\u0018\f \u0001(\u000e2\u001f.quoby" +
                    "te.dir.DeviceHardwareType\u0012\u0017\n\u000fdevice_capacity\u0018\u0019 " +
                    "\u0001(\u0003\u00128\n\u0007content\u0018\u0006 \u0003(\u000b2'.quobyte.dir.Storage" +
                    "DeviceState.Content\u00124\n\u0006status\u0018\u0007 \u0001(\u000e2$.quobyte" +
                    ".dir.db.StorageDevice.Status\u0012P\n\u001flatest_device_mode_chang" +
                    "e_owner\u0018\u0015 \u0001(\u000e2'.quobyte.dir.db.StorageDevice.OwnerType" +
                    "\u0012;\n\nled_status\u0018\u000e \u0001(\u000e2'.quobyte.dir.db.StorageDevice.L" +
                    "EDStatus\u0012=\n\u000bmount_state\u0018\u0013 \u0001(\u000e2(.quobyte.dir.db" +
                    ".StorageDevice.MountState\u0012_\n\u001dfilesystem_check_before" +
                    "_mount\u0018\u0014 \u0001(\u000e28.quobyte.dir.db.StorageDevice.FileSystemC" +
                    "heckBeforeMount\u0012J\n\u0012trim_device_method\u0018\u0016 \u0001(\u000e2." +
                    ".peldavik.dir.db.StorageDevice.TrimDeviceMethod\u0012%\n\u0004tags\u0018\b" +
                    " \u0001(\u000b2\u0017.quobyte.dir.DeviceTags\u0012B\n\u0013dynamic_infor" +
                    "mation\u0018\t \u0001(\u000b2%.quobyte.dir.DynamicStorageDeviceInfo\u0012" +
                    "#\n\u0017OBSOLETE_failure_domain\u0018\n \u0003(\tB\u0002\u0018\u0001\u0012<\n\u0014failu" +
                    "re_domain_infos\u0018\r \u0003(\u000b2\u001e.quobyte.dir.FailureDomain" +
                    "Info\u0012\u0017\n\u000flast_cleanup_ms\u0018\u000b \u0001(\u0003\u0012\u0016\n\u000elast_f" +
                    "strim_ms\u0018\u000f \u0001(\u0003\u0012 \n\u0018last_device_available_ms\u0018\u0012" +
                    " \u0001(\u0003\u0012\u001d\n\u0015device_empty_since_ms\u0018\u0017 \u0001(\u0003\u0012C\n\r" +
                    "device_health\u0018\u0011 \u0001(\u000b2,.quobyte.dir.Storage" +
                    "DeviceState.DeviceHealth\u0012]\n\u001bdevice_health_metric" +
                    "_sample\u0018\u0018 \u0001(\u000b28.quobyte.dir.StorageDeviceState" +
                    ".DeviceHealthMetricSample\u001a\u00c0\u0003\n\u0007Content\u00126\n\fcontent" +
                    "_type\u0018\u0001 \u0001(\u000e2 .quobyte.dir.ServiceOrDeviceType\u0012\u0014\n" +
                    "\fservice_uuid\u0018\u0002 \u0001(\t\u0012\u0010\n\bhostname\u0018\u0003 \u0001(\t\u0012\u0014" +
                    "\n\fis_available\u0018\u0004 \u0001(\b\u0012\u001e\n\u0016last_seen_timestamp_ms" +
                    "\u0018\u0005 \u0001(\u0003\u0012\u001e\n\u0016last_seen_service_uuid\u0018\u0006 \u0001(\t\u0012" +
                    "\u001e\n\u0016last_seen_service_name\u0018\u0007 \u0001(\t\u0012\u001c\n\u0014last_seen" +
                    "_mount_path\u0018\b \u0001(\t\u0012!\n\u0019last_content_available_ms" +
                    "\u0018\t \u0001(\u0003\u0012#\n\u001blast_content_unavailable_ms\u0018\n \u0001(\u0003" +
                    "\u0012!\n\u0019last_seen_device_location\u0018\u000b \u0001(\t\u0012:\n\u0011network" +
                    "_addresses\u0018\f \u0003(\u000b2\u001f.quobyte.dir.db.NetworkEndpoint\u0012" +
                    "\u001a\n\u0012deregistered_at_ms\u0018\r \u0001(\u0003\u001a\u00ae\u0001\n\fDeviceHea" +
                    "lth\u0012V\n\rhealth_status\u0018\u0001 \u0001(\u000e2?.quobyte.dir.Storag" +
                    "eDeviceState.DeviceHealth.DeviceHealthStatus\u0012\u0014\n\ferror_repo" +
                    "rt\u0018\u0002 \u0001(\t\"0\n\u0012DeviceHealthStatus\u0012\u000b\n\u0007HEALTHY\u0010\u0001\u0012\r\n\t" +
                    "DEFECTIVE\u0010\u0002\u001a\u009c\u0001\n\u0018DeviceHealthMetricSample\u0012\u0016\n\u000eio_err" +
                    "or_count\u0018\u0001 \u0001(\u0003\u0012$\n\u001ccorrupted_on_disk_data_count\u0018\u0002 " +
                    "\u0001(\u0003\u0012!\n\u0019data_stalled_thread_count\u0018\u0003 \u0001(\u0003\u0012\u001f\n\u0017" +
                    "db_stalled_thread_count\u0018\u0004 \u0001(\u0003J\u0004\b\u0010\u0010\u0011\"L\n\u0019GetStorageDe" +
                    "vicesResponse\u0012/\n\u0006device\u0018\u0001 \u0003(\u000b2\u001f.quobyte.dir.S" +
                    "torageDeviceState\"\u00f5\u0004\n\u0013UpdateDeviceRequest\u0012\u0011\n\tdevic" +
                    "e_id\u0018\u0001 \u0001(\u0003\u0012\u0010\n\bnew_name\u0018\u0002 \u0001(\t\u00128\n\nnew_stat" +
                    "us\u0018\u0003 \u0001(\u000e2$.quobyte.dir.db.StorageDevice.Status\u0012," +
                    "\n\u000bdevice_tags\u0018\u0004 \u0001(\u000b2\u0017.quobyte.dir.DeviceTags\u00125\n\u000b" +
                    "device_type\u0018\u0005 \u0003(\u000e2 .quobyte.dir.ServiceOrDeviceType\u0012" +
                    "\u001b\n\u0013remove_device_types\u0018\u0006 \u0001(\b\u0012\u000f\n\u0007comment\u0018\b " +
                    "\u0001(\t\u0012;\n\nled_status\u0018\t \u0001(\u000e2'.quobyte.dir.db.Storag" +
                    "eDevice.LEDStatus\u0012C\n\rdevice_health\u0018\n \u0001(\u000b2,.quo" +
                    "byte.dir.StorageDeviceState.DeviceHealth\u0012=\n\u000bmount_state\u0018\u000b" +
                    " \u0001(\u000e2(.quobyte.dir.db.StorageDevice.MountState\u0012_\n\u001dfi" +
                    "lesystem_check_before_mount\u0018\f \u0001(\u000e28.quobyte.dir.db.St" +
                    "orageDevice.FileSystemCheckBeforeMount\u0012J\n\u0012trim_device_meth" +
                    "od\u0018\r \u0001(\u000e2..peldavik.dir.db.StorageDevice.TrimDeviceMethod" +
                    "\"\u0016\n\u0014UpdateDeviceResponse\"w\n\u0012GetServicesRequest\u0012L\n\fservi" +
                    "ce_type\u0018\u0001 \u0003(\u000e26.quobyte.dir.db.NetworkServ" +
                    "iceRegistration.ServiceType\u0012\u0013\n\u000bserviceUuid\u0018\u0002 \u0001(\t\"" +
                    "G\n\u0013GetServicesResponse\u00120\n\u0007service\u0018\u0001 \u0003(\u000b2\u001f.qu" +
                    "obyte.dir.ServiceDescription\"\u00e6\u0004\n\u0012ServiceDescription\u0012\u0014" +
                    "\n\fservice_uuid\u0018\u0001 \u0001(\t\u0012\u0010\n\bhostname\u0018\u0006 \u0001(\t\u0012:\n\u0011" +
                    "network_addresses\u0018\b \u0003(\u000b2\u001f.quobyte.dir.db.NetworkEndpo" +
                    "int\u00126\n\rstatus_server\u0018\u0002 \u0001(\u000b2\u001f.quobyte.dir.db.Net" +
                    "workEndpoint\u0012L\n\fservice_type\u0018\u0003 \u0001(\u000e26.quobyte.dir.db" +
                    ".NetworkServiceRegistration.ServiceType\u0012\u001e\n\u0016last_seen_t" +
                    "imestamp_ms\u0018\u0004 \u0001(\u0003\u0012\u0014\n\fis_available\u0018\u0005 \u0001(\b\u0012\u0015\n" +
                    "\ris_registered\u0018\u0007 \u0001(\b\u0012$\n\u0018OBSOLETE_failure_domains\u0018\t \u0003(\t" +
                    "B\u0002\u0018\u0001\u0012<\n\u0014failure_domain_infos\u0018\n \u0003(\u000b2\u001e.quob" +
                    "yte.dir.FailureDomainInfo\u0012C\n\u001aadditional_service_addres" +
                    "s\u0018\u000b \u0001(\u000b2\u001f.quobyte.dir.db.NetworkEndpoint\u0012\u0014\n\frdma_" +
                    "enabled\u0018\f \u0001(\b\u0012\u001b\n\u0013status_server_token\u0018\r \u0001(\t\u0012\u0017\n\u000fr" +
                    "elease_version\u0018\u000e \u0001(\t\u0012$\n\u001cx509_certificate_fingerprint\u0018" +
                    "\u000f \u0001(\t\"d\n\u0011FailureDomainInfo\u0012\f\n\u0004name\u0018\u0001 \u0001(\t\u0012A\n" +
                    "\u000bdomain_type\u0018\u0002 \u0001(\u000e2#.quobyte.pbrpc.db.FailureDoma" +
                    "inType:\u0007MACHINE\"\u00a2\u0002\n\u0015AssignDeviceIdRequest\u0012\u0014\n\fdevic" +
                    "e_model\u0018\u0002 \u0001(\t\u0012\u001c\n\u0014device_serial_number\u0018\u0003 \u0001(\t" +
                    "\u00125\n\u000bdevice_type\u0018\u0004 \u0003(\u000e2 .quobyte.dir.ServiceO" +
                    "rDeviceType\u0012?\n\u0016detected_hardware_type\u0018\u0005 \u0001(\u000e2" +
                    "\u001f.quobyte.dir.DeviceHardwareType\u0012\u001e\n\u0012OBSOLETE_device_i" +
                    "d\u0018\u0006 \u0001(\u0003B\u0002\u0018\u0001\u0012\u000f\n\u0007fs_uuid\u0018\u0007 \u0001(\t\u0012,\n\u000bdevic" +
                    "e_tags\u0018\b \u0001(\u000b2\u0017.quobyte.dir.DeviceTags\"A\n\u0016AssignD" +
                    "eviceIdResponse\u0012\u0011\n\tdevice_id\u0018\u0001 \u0001(\u0003\u0012\u0014\n\fcluster_" +
                    "uuid\u0018\u0002 \u0001(\t\"$\n\u0012ListDevicesRequest\u0012\u000e\n\u0006device\u0018" +
                    "\u0001 \u0003(\u0003\"\u00a8\u0002\n\u000bDeviceState\u0012\u0011\n\tdevice_id\u0018\u0001" +
                    " \u0001(\u0003\u00125\n\u000bdevice_type\u0018\u0002 \u0003(\u000e2 .quobyte.dir.S" +
                    "erviceOrDeviceType\u00124\n\u0006status\u0018\u0003 \u0001(\u000e2$.quoby" +
                    "te.dir.db.StorageDevice.Status\u0012;\n\nled_status\u0018\u0004 \u0001(\u000e" +
                    "2'.peldavik.dir.db.StorageDevice.LEDStatus\u0012!\n\u0019last_seen_d" +
                    "evice_location\u0018\u0005 \u0001(\t\u00129\n\u0012device_mount_state\u0018\u0006 " +
                    "\u0001(\u000b2\u001d.quobyte.dir.DeviceMountState\"@\n\u0013ListDevicesRespo" +
                    "nse\u0012)\n\u0007devices\u0018\u0001 \u0003(\u000b2\u0018.quobyte.dir.DeviceSta" +
                    "te\"\u0017\n\u0015GetDeviceStatsRequest\"\u00f9\u0002\n\u0016GetDeviceStatsResp" +
                    "onse\u0012\u001f\n\u0017registered_device_count\u0018\u0001 \u0001(\u0005\u0012!\n\u0019" +
                    "unassociated_device_count\u0018\u0002 \u0001(\u0005\u0012 \n\u0018unavailab" +
                    "le_device_count\u0018\u0003 \u0001(\u0005\u0012\u001d\n\u0015decommissioned_dev" +
                    "ice\u0018\u0004 \u0001(\u0005\u0012\u001e\n\u0016defective_device_count\u0018\u0005 \u0001(\u0005" +
                    "\u0012(\n unmounted_available_device_count\u0018\u0006 \u0001(\u0005\u00121" +
                    "\n)not_online_empty_undefective_device_count\u0018" +
                    "\u0007 \u0001(\u0005\u0012(\n offline_undefective_device_count\u0018\b \u0001(" +
                    "\u0005\u00123\n+online_unavailable_undefective_device_count\u0018\t " +
                    "\u0001(\u0005\"\u00f9\u0002\n\u0012GetAuditLogRequest\u0012A\n\u0011only_subject_" +
                    "type\u0018\u0001 \u0001(\u000e2&.quobyte.dir.db.AuditEvent.Sub" +
                    "jectType\u0012\u0017\n\u000fonly_subject_id\u0018\u0002 \u0001(\t\u0012\u0015\n\ronly_user" +
                    "name\u0018\u0007 \u0001(\t\u0012F\n\fstart_at_key\u0018\u0006 \u0001(\u000b20.quobyte." +
                    "dir.GetAuditLogRequest.AuditDatabaseKey\u0012\u0012\n\nlogs_limi" +
                    "t\u0018\u0004 \u0001(\u0005\u0012\u0018\n\u0010oldest_log_first\u0018\u0005 \u0001(\b\u001az\n\u0010Aud" +
                    "itDatabaseKey\u0012<\n\fsubject_type\u0018\u0001 \u0001(\u000e2&.quobyte.d" +
                    "ir.db.AuditEvent.SubjectType\u0012\u0012\n\nsubject_id\u0018\u0002 \u0001(\t\u0012" +
                    "\u0014\n\ftimestamp_ms\u0018\u0003 \u0001(\u0003\"F\n\u0013GetAuditLogResponse\u0012/\n\u000b" +
                    "audit_event\u0018\u0001 \u0003(\u000b2\u001a.quobyte.dir.db.AuditEvent\"+\n\u0019R" +
                    "esetAuditDatabaseRequest\u0012\u000e\n\u0006remove\u0018\u0001 \u0001(\b\"\u001c\n" +
                    "\u001aResetAuditDatabaseResponse\"i\n\u0015GetLatestEventRequest\u0012" +
                    "<\n\fsubject_type\u0018\u0001 \u0001(\u000e2&.quobyte.dir.db.AuditEvent" +
                    ".SubjectType\u0012\u0012\n\nsubject_id\u0018\u0002 \u0001(\t\"J\n\u0016GetLatestEve" +
                    "ntResponse\u00120\n\flatest_event\u0018\u0001 \u0001(\u000b2\u001a.quobyte.dir.d" +
                    "b.AuditEvent\"=\n\u0018StreamDeviceStateRequest\u0012\u0011\n\tstream_i" +
                    "d\u0018\u0001 \u0001(\t\u0012\u000e\n\u0006device\u0018\u0002 \u0003(\u0003\"E\n\u0019StreamDeviceStateR" +
                    "esponse\u0012(\n\u0006device\u0018\u0001 \u0003(\u000b2\u0018.quobyte.dir.Dev" +
                    "iceState\"\u00f1\u0003\n\u0016DeviceInfoForPlacement\u0012\u0011\n\tdevice_id\u0018" +
                    "\u0001 \u0001(\u0003\u0012\u0014\n\fservice_uuid\u0018\u0002 \u0001(\t\u0012\u0014\n\fis_availa" +
                    "ble\u0018\u0003 \u0001(\b\u00129\n\u0010network_endpoint\u0018\u0004 \u0003(\u000b2\u001f" +
                    ".quobyte.dir.db.NetworkEndpoint\u00122\n\u0004mode\u0018\u0005 \u0001(\u000e2" +
                    "$.quobyte.dir.db.StorageDevice.Status\u0012\u0016\n\u000ecapacity_byte" +
                    "s\u0018\u0006 \u0001(\u0003\u0012\u0012\n\nused_bytes\u0018\u0007 \u0001(\u0003\u0012$\n\u001cobject_lo" +
                    "ader_fetching_bytes\u0018\f \u0001(\u0003\u0012%\n\u0004tags\u0018\b \u0001(\u000b2\u0017." +
                    "quobyte.dir.DeviceTags\u0012;\n\u0013failure_domain_info\u0018\t " +
                    "\u0003(\u000b2\u001e.quobyte.dir.FailureDomainInfo\u0012\u001d\n\u0015volume_da" +
                    "tabase_count\u0018\n \u0001(\u0005\u0012\u001c\n\u0014file_reference_count\u0018\r " +
                    "\u0001(\u0003\u00126\n\rhardware_type\u0018\u000b \u0001(\u000e2\u001f.quobyte.dir.D" +
                    "eviceHardwareType\"j\n StreamDevicesForPlacementRequest\u0012\u0011\n" +
                    "\tstream_id\u0018\u0001 \u0001(\t\u00123\n\tonly_type\u0018\u0002 \u0001(\u000e2 .quobyte" +
                    ".dir.ServiceOrDeviceType\"\u00ca\u0001\n!StreamDevicesForPlac" +
                    "ementResponse\u00123\n\u0006device\u0018\u0001 \u0003(\u000b2#.quobyte.dir.Dev" +
                    "iceInfoForPlacement\u0012H\n\u001bversion_log_sequence_number" +
                    "\u0018\u0002 \u0001(\u000b2#.quobyte.dir.DatabaseSequenceNumber\u0012&" +
                    "\n\u001edevice_id_without_data_content\u0018\u0003 \u0001(\u0003\"\u00b0\u0002\n" +
                    "\u0010DeviceMountState\u0012\u0018\n\u0010device_serial_id\u0018\u0001 \u0001(\t\u0012\u000f" +
                    "\n\u0007fs_uuid\u0018\u0002 \u0001(\t\u0012D\n\u0012target_mount_state\u0018\u0003 \u0001(\u000e" +
                    "2(.peldavik.dir.db.StorageDevice.MountState\u0012_\n" +
                    "\u001dfilesystem_check_before_mount\u0018\u0004 \u0001(\u000e28.quo" +
                    "byte.dir.db.StorageDevice.FileSystemCheckBeforeMount\u0012" +
                    "J\n\u0012trim_device_method\u0018\u0005 \u0001(\u000e2..quobyte.dir.db.Sto" +
                    "rageDevice.TrimDeviceMethod\"X\n\u001bGetDeviceMountStatesReque" +
                    "st\u00129\n\u0012device_mount_state\u0018\u0001 \u0003(\u000b2\u001d.quobyte.dir.D" +
                    "eviceMountState\"Y\n\u001cGetDeviceMountStatesResponse\u00129\n\u0012de" +
                    "vice_mount_state\u0018\u0001 \u0003(\u000b2\u001d.quobyte.dir.DeviceMountState" +
                    "\"\u0016\n\u0014GetDeviceTagsRequest\"$\n\u0015GetDeviceTagsRespons" +
                    "e\u0012\u000b\n\u0003tag\u0018\u0001 \u0003(\t*x\n\u0012DeviceHardwareType\u0012\u000b\n\u0007UNKNOWN\u0010" +
                    "\u0001\u0012\u0011\n\rROTATING_DISK\u0010\u0002\u0012\u0014\n\u0010SOLID_STATE_DISK\u0010\u0003\u0012\u0011\n\rS" +
                    "HINGLED_DISK\u0010\u0004\u0012\u0019\n\u0015SOLID_STATE_DISK_NVME\u0010\u00052\u00ed\u000f\n" +
                    "\u0018DirectoryServiceRegistry\u0012\\\n\fsetupService\u0012 .qu" +
                    "obyte.dir.SetupServiceRequest\u001a!.peldavik.dir.SetupServ" +
                    "iceResponse\"\u0007\u008d\u00b5\u0018\u0001\u0000\u0000\u0000\u0012e\n\u000fregisterService\u0012#" +
                    ".peldavik.dir.RegisterServiceRequest\u001a$.peldavik.dir.R" +
                    "egisterServiceResponse\"\u0007\u008d\u00b5\u0018\u0002\u0000\u0000\u0000\u0012k\n\u0011deregisterSer" +
                    "vice\u0012%.peldavik.dir.DeregisterServiceRequest\u001a&.quo" +
                    "byte.dir.DeregisterServiceResponse\"\u0007\u008d\u00b5\u0018\u0013\u0000\u0000\u0000\u0012Y\n\u000bg" +
                    "etServices\u0012\u001f.quobyte.dir.GetServicesRequest\u001a .q" +
                    "uobyte.dir.GetServicesResponse\"\u0007\u008d\u00b5\u0018\u0003\u0000\u0000\u0000\u0012h\n\u0010registerL" +
                    "ocation\u0012$.peldavik.dir.RegisterLocationRequest\u001a%.q" +
                    "uobyte.dir.RegisterLocationResponse\"\u0007\u008d\u00b5\u0018\u000b\u0000\u0000\u0000\u0012n\n\u0012de" +
                    "registerLocation\u0012&.peldavik.dir.DeregisterLocationReque" +
                    "st\u001a'.quobyte.dir.DeregisterLocationResponse\"\u0007\u008d\u00b5\u0018\u0011\u0000\u0000\u0000\u0012" +
                    "z\n\u0016deregisterAllLocations\u0012*.peldavik.dir.Deregist" +
                    "erAllLocationsRequest\u001a+.peldavik.dir.DeregisterAllLoc" +
                    "ationsResponse\"\u0007\u008d\u00b5\u0018\u0012\u0000\u0000\u0000\u0012k\n\u0011getStorageDevices\u0012%.q" +
                    "uobyte.dir.GetStorageDevicesRequest\u001a&.peldavik.dir.Get" +
                    "StorageDevicesResponse\"\u0007\u008d\u00b5\u0018\r\u0000\u0000\u0000\u0012\\\n\fupdateDevice\u0012 .quo" +
                    "byte.dir.UpdateDeviceRequest\u001a!.peldavik.dir.UpdateDevi" +
                    "ceResponse\"\u0007\u008d\u00b5\u0018\u000e\u0000\u0000\u0000\u0012Y\n\u000blistDevices\u0012\u001f.quobyte." +
                    "dir.ListDevicesRequest\u001a .peldavik.dir.ListDevicesRespon" +
                    "se\"\u0007\u008d\u00b5\u0018\u000f\u0000\u0000\u0000\u0012b\n\u000eassignDeviceId\u0012\".quobyte.dir.Assig" +
                    "nDeviceIdRequest\u001a#.peldavik.dir.AssignDeviceIdResponse\"\u0007" +
                    "\u008d\u00b5\u0018\u0010\u0000\u0000\u0000\u0012b\n\u000egetDeviceStats\u0012\".quobyte.dir.GetDeviceS" +
                    "tatsRequest\u001a#.quobyte.dir.GetDeviceStatsResponse\"\u0007\u008d\u00b5" +
                    "\u0018\u0014\u0000\u0000\u0000\u0012Y\n\u000bgetAuditLog\u0012\u001f.quobyte.dir.GetAuditLogReques" +
                    "t\u001a .quobyte.dir.GetAuditLogResponse\"\u0007\u008d\u00b5\u0018\u0015\u0000\u0000\u0000\u0012n\n\u0012" +
                    "resetAuditDatabase\u0012&.peldavik.dir.ResetAuditDatabaseRe" +
                    "quest\u001a'.quobyte.dir.ResetAuditDatabaseResponse\"\u0007\u008d\u00b5\u0018" +
                    "\u0016\u0000\u0000\u0000\u0012b\n\u000egetLatestEvent\u0012\".quobyte.dir.GetLatestEventR" +
                    "equest\u001a#.quobyte.dir.GetLatestEventResponse\"\u0007\u008d\u00b5\u0018" +
                    "\u0017\u0000\u0000\u0000\u0012k\n\u0011streamDeviceState\u0012%.quobyte.dir.StreamDevice" +
                    "StateRequest\u001a&.peldavik.dir.StreamDeviceStateResponse\"" +
                    "\u0007\u008d\u00b5\u0018\u0018\u0000\u0000\u0000\u0012t\n\u0014getDeviceMountStates\u0012(.quobyte.dir." +
                    "GetDeviceMountStatesRequest\u001a).peldavik.dir.GetDeviceMount" +
                    "StatesResponse\"\u0007\u008d\u00b5\u0018\u0019\u0000\u0000\u0000\u0012_\n\rgetDeviceTags\u0012!" +
                    ".peldavik.dir.GetDeviceTagsRequest\u001a\".peldavik.dir.GetDe" +
                    "viceTagsResponse\"\u0007\u008d\u00b5\u0018\u001b\u0000\u0000\u0000\u0012\u0083\u0001\n\u0019streamDevices" +
                    "ForPlacement\u0012-.peldavik.dir.StreamDevicesForPlacementRe" +
                    "quest\u001a..peldavik.dir.StreamDevicesForPlacementRespons" +
                    "e\"\u0007\u008d\u00b5\u0018\u001c\u0000\u0000\u0000\u001a\u0007\u0095\u00b5\u0018\u00c92\u0000\u0000B\u0013\n\u0011com.quobyte.proto"},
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
