package com.peldavik.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class CERTIFICATE {
	static final Descriptors.Descriptor internal_static_peldavik_dir_CertificateAuthority_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_CertificateAuthority_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_DelegationSubject_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DelegationSubject_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_CertificateSubject_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_CertificateSubject_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_CertificateRecord_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_CertificateRecord_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_Certificate_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_Certificate_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_AddCaRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_AddCaRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_AddCaResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_AddCaResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_ListCaRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_ListCaRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_ListCaResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_ListCaResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_DeleteCaRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DeleteCaRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_DeleteCaResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DeleteCaResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_CertificateSigningRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_CertificateSigningRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_AddCsrRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_AddCsrRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_AddCsrResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_AddCsrResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_DeleteCsrRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DeleteCsrRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_DeleteCsrResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DeleteCsrResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_DecideCsrRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DecideCsrRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_DecideCsrResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DecideCsrResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_ListCsrRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_ListCsrRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_ListCsrResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_ListCsrResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_AddCertificateRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_AddCertificateRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_AddCertificateResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_AddCertificateResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_DeleteCertificateRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DeleteCertificateRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_DeleteCertificateResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_DeleteCertificateResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_ListCertificatesRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_ListCertificatesRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_ListCertificatesResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_ListCertificatesResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_ExportCertificateRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_ExportCertificateRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_ExportCertificateResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_ExportCertificateResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_SetCertificateSubjectRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_SetCertificateSubjectRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_SetCertificateSubjectResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_SetCertificateSubjectResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_GetCertificateSubjectRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetCertificateSubjectRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_GetCertificateSubjectResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetCertificateSubjectResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_StreamCertificateSubjectRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_StreamCertificateSubjectRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_StreamCertificateSubjectResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_StreamCertificateSubjectResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_SetCertificateOwnerRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_SetCertificateOwnerRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_SetCertificateOwnerResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_SetCertificateOwnerResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_RevokeCertificateRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_RevokeCertificateRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_RevokeCertificateResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_RevokeCertificateResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_CrlEntry_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_CrlEntry_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_GetCrlRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetCrlRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_peldavik_dir_GetCrlResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_peldavik_dir_GetCrlResponse_fieldAccessorTable;

	private CERTIFICATE() {
	}

	public static void registerAllExtensions(ExtensionRegistryLite registry) {
	}

	public static void registerAllExtensions(ExtensionRegistry registry) {
		registerAllExtensions((ExtensionRegistryLite) registry);
	}

	public static Descriptors.FileDescriptor getDescriptor() {
		return descriptor;
	}

	private static Descriptors.FileDescriptor descriptor;

	static {
		descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(
				new String[] {
						"\n\032registry/CERTIFICATE.proto\022\014peldavik.d" +
						"ir\032\021pbrpc/PBRPC.proto\"T\n\024CertificateAuth" +
						"ority\022\014\n\004name\030\001 \001(\t\022.\n\013certificate\030\002 \001(\013" +
						"2\031.peldavik.dir.Certificate\"\202\001\n\021Delegati" +
						"onSubject\022\016\n\006tenant\030\001 \001(\t\022\016\n\006volume\030\002 \001(" +
						"\t\022\014\n\004user\030\003 \001(\t\022\016\n\006groups\030\004 \003(\t\022\021\n\tread_" +
						"only\030\005 \001(\010\022\034\n\024no_privileged_access\030\006 \001(\010" +
						"\"\314\002\n\022CertificateSubject\022B\n\014service_type\030" +
						"\001 \003(\0162,.peldavik.dir.CertificateSubject." +
						"ServiceType\022\031\n\021restrict_to_hosts\030\002 \003(\t\022=" +
						"\n\024restrict_to_subjects\030\003 \003(\0132\037.peldavik." +
						"dir.DelegationSubject\"\227\001\n\013ServiceType\022\024\n" +
						"\020METADATA_SERVICE\020\001\022\023\n\017STORAGE_SERVICE\020\002" +
						"\022\025\n\021DIRECTORY_SERVICE\020\003\022\n\n\006CLIENT\020\004\022\r\n\tA" +
						"PI_PROXY\020\005\022\r\n\tNFS_PROXY\020\006\022\016\n\nWEBCONSOLE\020" +
						"\007\022\014\n\010S3_PROXY\020\010\"\321\001\n\021CertificateRecord\0221\n" +
						"\007subject\030\001 \001(\0132 .peldavik.dir.Certificat" +
						"eSubject\022\023\n\013fingerprint\030\002 \001(\t\022\025\n\rowning_" +
						"tenant\030\003 \001(\t\022\033\n\023last_seen_from_host\030\004 \001(" +
						"\t\022#\n\033last_seen_timestamp_seconds\030\005 \001(\003\022\033" +
						"\n\023certificate_subject\030\006 \001(\t\"\233\001\n\013Certific" +
						"ate\022\023\n\013certificate\030\001 \001(\t\022\031\n\013private_key\030" +
						"\002 \001(\tB\004\270\265\030\001\022/\n\006record\030\003 \001(\0132\037.peldavik.d" +
						"ir.CertificateRecord\022+\n\ncrl_reason\030\004 \001(\016" +
						"2\027.peldavik.dir.CrlReason\"_\n\014AddCaReques" +
						"t\022\014\n\004name\030\001 \001(\t\022A\n\025certificate_authority" +
						"\030\002 \001(\0132\".peldavik.dir.CertificateAuthori" +
						"ty\"\017\n\rAddCaResponse\"\017\n\rListCaRequest\"@\n\016" +
						"ListCaResponse\022.\n\002ca\030\001 \003(\0132\".peldavik.di" +
						"r.CertificateAuthority\"\037\n\017DeleteCaReques" +
						"t\022\014\n\004name\030\001 \001(\t\"\022\n\020DeleteCaResponse\"\235\001\n\031" +
						"CertificateSigningRequest\022\016\n\006csr_id\030\001 \001(" +
						"\003\022\027\n\017csr_description\030\002 \001(\t\022\017\n\007subject\030\003 " +
						"\001(\t\022%\n\005state\030\004 \001(\0162\026.peldavik.dir.CsrSta" +
						"te\022\037\n\027certificate_fingerprint\030\005 \001(\t\"E\n\rA" +
						"ddCsrRequest\0224\n\003csr\030\001 \001(\0132\'.peldavik.dir" +
						".CertificateSigningRequest\" \n\016AddCsrResp" +
						"onse\022\016\n\006csr_id\030\001 \001(\003\"\"\n\020DeleteCsrRequest" +
						"\022\016\n\006csr_id\030\001 \001(\003\"\023\n\021DeleteCsrResponse\"N\n" +
						"\020DecideCsrRequest\022\016\n\006csr_id\030\001 \001(\003\022\031\n\021eff" +
						"ective_subject\030\002 \001(\t\022\017\n\007approve\030\003 \001(\010\"\023\n" +
						"\021DecideCsrResponse\"7\n\016ListCsrRequest\022%\n\005" +
						"state\030\001 \001(\0162\026.peldavik.dir.CsrState\"G\n\017L" +
						"istCsrResponse\0224\n\003csr\030\001 \003(\0132\'.peldavik.d" +
						"ir.CertificateSigningRequest\"\204\001\n\025AddCert" +
						"ificateRequest\022\030\n\020OBSOLETE_subject\030\001 \001(\t" +
						"\022.\n\013certificate\030\002 \001(\0132\031.peldavik.dir.Cer" +
						"tificate\022\016\n\006csr_id\030\003 \001(\003\022\021\n\ttenant_id\030\004 " +
						"\001(\t\"f\n\026AddCertificateResponse\0227\n\024OBSOLET" +
						"E_certificate\030\001 \001(\0132\031.peldavik.dir.Certi" +
						"ficate\022\023\n\013fingerprint\030\002 \001(\t\"/\n\030DeleteCer" +
						"tificateRequest\022\023\n\013fingerprint\030\001 \001(\t\"\033\n\031" +
						"DeleteCertificateResponse\"\031\n\027ListCertifi" +
						"catesRequest\"P\n\030ListCertificatesResponse" +
						"\0224\n\013certificate\030\001 \003(\0132\037.peldavik.dir.Cer" +
						"tificateRecord\"/\n\030ExportCertificateReque" +
						"st\022\023\n\013fingerprint\030\001 \001(\t\"K\n\031ExportCertifi" +
						"cateResponse\022.\n\013certificate\030\001 \001(\0132\031.peld" +
						"avik.dir.Certificate\"f\n\034SetCertificateSu" +
						"bjectRequest\022\023\n\013fingerprint\030\001 \001(\t\0221\n\007sub" +
						"ject\030\002 \001(\0132 .peldavik.dir.CertificateSub" +
						"ject\"\037\n\035SetCertificateSubjectResponse\"3\n" +
						"\034GetCertificateSubjectRequest\022\023\n\013fingerp" +
						"rint\030\001 \001(\t\"R\n\035GetCertificateSubjectRespo" +
						"nse\0221\n\007subject\030\001 \001(\0132 .peldavik.dir.Cert" +
						"ificateSubject\"4\n\037StreamCertificateSubje" +
						"ctRequest\022\021\n\tstream_id\030\001 \001(\t\"_\n StreamCe" +
						"rtificateSubjectResponse\022;\n\022certificate_" +
						"record\030\001 \003(\0132\037.peldavik.dir.CertificateR" +
						"ecord\"D\n\032SetCertificateOwnerRequest\022\023\n\013f" +
						"ingerprint\030\001 \001(\t\022\021\n\ttenant_id\030\002 \001(\t\"\035\n\033S" +
						"etCertificateOwnerResponse\"\\\n\030RevokeCert" +
						"ificateRequest\022\023\n\013fingerprint\030\001 \001(\t\022+\n\nc" +
						"rl_reason\030\002 \001(\0162\027.peldavik.dir.CrlReason" +
						"\"\033\n\031RevokeCertificateResponse\"c\n\010CrlEntr" +
						"y\022\023\n\013fingerprint\030\001 \001(\t\022\025\n\rserial_number\030" +
						"\002 \001(\t\022+\n\ncrl_reason\030\003 \001(\0162\027.peldavik.dir" +
						".CrlReason\" \n\rGetCrlRequest\022\017\n\007ca_name\030\001" +
						" \001(\t\";\n\016GetCrlResponse\022)\n\tcrl_entry\030\001 \003(" +
						"\0132\026.peldavik.dir.CrlEntry*\337\001\n\tCrlReason\022" +
						"\017\n\013UNSPECIFIED\020\000\022\022\n\016KEY_COMPROMISE\020\001\022\021\n\r" +
						"CA_COMPROMISE\020\002\022\027\n\023AFFILIATION_CHANGED\020\003" +
						"\022\016\n\nSUPERSEDED\020\004\022\032\n\026CESSATION_OF_OPERATI" +
						"ON\020\005\022\024\n\020CERTIFICATE_HOLD\020\006\022\023\n\017REMOVE_FRO" +
						"M_CRL\020\010\022\027\n\023PRIVILEGE_WITHDRAWN\020\t\022\021\n\rAA_C" +
						"OMPROMISE\020\n*3\n\010CsrState\022\013\n\007PENDING\020\001\022\014\n\010" +
						"APPROVED\020\002\022\014\n\010REJECTED\020\0032\264\r\n\022Certificate" +
						"Service\022I\n\005addCa\022\032.peldavik.dir.AddCaReq" +
						"uest\032\033.peldavik.dir.AddCaResponse\"\007\215\265\030\001\000" +
						"\000\000\022R\n\010deleteCa\022\035.peldavik.dir.DeleteCaRe" +
						"quest\032\036.peldavik.dir.DeleteCaResponse\"\007\215" +
						"\265\030\002\000\000\000\022L\n\006listCa\022\033.peldavik.dir.ListCaRe" +
						"quest\032\034.peldavik.dir.ListCaResponse\"\007\215\265\030" +
						"\003\000\000\000\022L\n\006addCsr\022\033.peldavik.dir.AddCsrRequ" +
						"est\032\034.peldavik.dir.AddCsrResponse\"\007\215\265\030\004\000" +
						"\000\000\022U\n\tdeleteCsr\022\036.peldavik.dir.DeleteCsr" +
						"Request\032\037.peldavik.dir.DeleteCsrResponse" +
						"\"\007\215\265\030\005\000\000\000\022U\n\tdecideCsr\022\036.peldavik.dir.De" +
						"cideCsrRequest\032\037.peldavik.dir.DecideCsrR" +
						"esponse\"\007\215\265\030\006\000\000\000\022O\n\007listCsr\022\034.peldavik.d" +
						"ir.ListCsrRequest\032\035.peldavik.dir.ListCsr" +
						"Response\"\007\215\265\030\007\000\000\000\022d\n\016addCertificate\022#.pe" +
						"ldavik.dir.AddCertificateRequest\032$.pelda" +
						"vik.dir.AddCertificateResponse\"\007\215\265\030\010\000\000\000\022" +
						"m\n\021deleteCertificate\022&.peldavik.dir.Dele" +
						"teCertificateRequest\032\'.peldavik.dir.Dele" +
						"teCertificateResponse\"\007\215\265\030\t\000\000\000\022m\n\021export" +
						"Certificate\022&.peldavik.dir.ExportCertifi" +
						"cateRequest\032\'.peldavik.dir.ExportCertifi" +
						"cateResponse\"\007\215\265\030\n\000\000\000\022j\n\020listCertificate" +
						"s\022%.peldavik.dir.ListCertificatesRequest" +
						"\032&.peldavik.dir.ListCertificatesResponse" +
						"\"\007\215\265\030\013\000\000\000\022y\n\025setCertificateSubject\022*.pel" +
						"davik.dir.SetCertificateSubjectRequest\032+" +
						".peldavik.dir.SetCertificateSubjectRespo" +
						"nse\"\007\215\265\030\014\000\000\000\022y\n\025getCertificateSubject\022*." +
						"peldavik.dir.GetCertificateSubjectReques" +
						"t\032+.peldavik.dir.GetCertificateSubjectRe" +
						"sponse\"\007\215\265\030\r\000\000\000\022\202\001\n\030streamCertificateSub" +
						"ject\022-.peldavik.dir.StreamCertificateSub" +
						"jectRequest\032..peldavik.dir.StreamCertifi" +
						"cateSubjectResponse\"\007\215\265\030\021\000\000\000\022s\n\023setCerti" +
						"ficateOwner\022(.peldavik.dir.SetCertificat" +
						"eOwnerRequest\032).peldavik.dir.SetCertific" +
						"ateOwnerResponse\"\007\215\265\030\016\000\000\000\022m\n\021revokeCerti" +
						"ficate\022&.peldavik.dir.RevokeCertificateR" +
						"equest\032\'.peldavik.dir.RevokeCertificateR" +
						"esponse\"\007\215\265\030\017\000\000\000\022L\n\006getCrl\022\033.peldavik.di" +
						"r.GetCrlRequest\032\034.peldavik.dir.GetCrlRes" +
						"ponse\"\007\215\265\030\020\000\000\000\032\007\225\265\030\301]\000\000B\024\n\022com.peldavik." +
						"proto"},
				new Descriptors.FileDescriptor[] { com.peldavik.proto.PBRPC.getDescriptor(), });
		internal_static_peldavik_dir_CertificateAuthority_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(0);
		internal_static_peldavik_dir_CertificateAuthority_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_CertificateAuthority_descriptor, new String[] { "Name", "Certificate", });
		internal_static_peldavik_dir_DelegationSubject_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(1);
		internal_static_peldavik_dir_DelegationSubject_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_DelegationSubject_descriptor,
				new String[] { "Tenant", "Volume", "User", "Groups", "ReadOnly", "NoPrivilegedAccess", });
		internal_static_peldavik_dir_CertificateSubject_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(2);
		internal_static_peldavik_dir_CertificateSubject_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_CertificateSubject_descriptor,
				new String[] { "ServiceType", "RestrictToHosts", "RestrictToSubjects", });
		internal_static_peldavik_dir_CertificateRecord_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(3);
		internal_static_peldavik_dir_CertificateRecord_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_CertificateRecord_descriptor, new String[] { "Subject", "Fingerprint",
						"OwningTenant", "LastSeenFromHost", "LastSeenTimestampSeconds", "CertificateSubject", });
		internal_static_peldavik_dir_Certificate_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(4);
		internal_static_peldavik_dir_Certificate_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_Certificate_descriptor,
				new String[] { "Certificate", "PrivateKey", "Record", "CrlReason", });
		internal_static_peldavik_dir_AddCaRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(5);
		internal_static_peldavik_dir_AddCaRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_AddCaRequest_descriptor, new String[] { "Name", "CertificateAuthority", });
		internal_static_peldavik_dir_AddCaResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(6);
		internal_static_peldavik_dir_AddCaResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_AddCaResponse_descriptor, new String[] {});
		internal_static_peldavik_dir_ListCaRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(7);
		internal_static_peldavik_dir_ListCaRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_ListCaRequest_descriptor, new String[] {});
		internal_static_peldavik_dir_ListCaResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(8);
		internal_static_peldavik_dir_ListCaResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_ListCaResponse_descriptor, new String[] { "Ca", });
		internal_static_peldavik_dir_DeleteCaRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(9);
		internal_static_peldavik_dir_DeleteCaRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_DeleteCaRequest_descriptor, new String[] { "Name", });
		internal_static_peldavik_dir_DeleteCaResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(10);
		internal_static_peldavik_dir_DeleteCaResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_DeleteCaResponse_descriptor, new String[] {});
		internal_static_peldavik_dir_CertificateSigningRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(11);
		internal_static_peldavik_dir_CertificateSigningRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_CertificateSigningRequest_descriptor,
				new String[] { "CsrId", "CsrDescription", "Subject", "State", "CertificateFingerprint", });
		internal_static_peldavik_dir_AddCsrRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(12);
		internal_static_peldavik_dir_AddCsrRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_AddCsrRequest_descriptor, new String[] { "Csr", });
		internal_static_peldavik_dir_AddCsrResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(13);
		internal_static_peldavik_dir_AddCsrResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_AddCsrResponse_descriptor, new String[] { "CsrId", });
		internal_static_peldavik_dir_DeleteCsrRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(14);
		internal_static_peldavik_dir_DeleteCsrRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_DeleteCsrRequest_descriptor, new String[] { "CsrId", });
		internal_static_peldavik_dir_DeleteCsrResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(15);
		internal_static_peldavik_dir_DeleteCsrResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_DeleteCsrResponse_descriptor, new String[] {});
		internal_static_peldavik_dir_DecideCsrRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(16);
		internal_static_peldavik_dir_DecideCsrRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_DecideCsrRequest_descriptor,
				new String[] { "CsrId", "EffectiveSubject", "Approve", });
		internal_static_peldavik_dir_DecideCsrResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(17);
		internal_static_peldavik_dir_DecideCsrResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_DecideCsrResponse_descriptor, new String[] {});
		internal_static_peldavik_dir_ListCsrRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(18);
		internal_static_peldavik_dir_ListCsrRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_ListCsrRequest_descriptor, new String[] { "State", });
		internal_static_peldavik_dir_ListCsrResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(19);
		internal_static_peldavik_dir_ListCsrResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_ListCsrResponse_descriptor, new String[] { "Csr", });
		internal_static_peldavik_dir_AddCertificateRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(20);
		internal_static_peldavik_dir_AddCertificateRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_AddCertificateRequest_descriptor,
				new String[] { "OBSOLETESubject", "Certificate", "CsrId", "TenantId", });
		internal_static_peldavik_dir_AddCertificateResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(21);
		internal_static_peldavik_dir_AddCertificateResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_AddCertificateResponse_descriptor,
				new String[] { "OBSOLETECertificate", "Fingerprint", });
		internal_static_peldavik_dir_DeleteCertificateRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(22);
		internal_static_peldavik_dir_DeleteCertificateRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_DeleteCertificateRequest_descriptor, new String[] { "Fingerprint", });
		internal_static_peldavik_dir_DeleteCertificateResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(23);
		internal_static_peldavik_dir_DeleteCertificateResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_DeleteCertificateResponse_descriptor, new String[] {});
		internal_static_peldavik_dir_ListCertificatesRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(24);
		internal_static_peldavik_dir_ListCertificatesRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_ListCertificatesRequest_descriptor, new String[] {});
		internal_static_peldavik_dir_ListCertificatesResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(25);
		internal_static_peldavik_dir_ListCertificatesResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_ListCertificatesResponse_descriptor, new String[] { "Certificate", });
		internal_static_peldavik_dir_ExportCertificateRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(26);
		internal_static_peldavik_dir_ExportCertificateRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_ExportCertificateRequest_descriptor, new String[] { "Fingerprint", });
		internal_static_peldavik_dir_ExportCertificateResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(27);
		internal_static_peldavik_dir_ExportCertificateResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_ExportCertificateResponse_descriptor, new String[] { "Certificate", });
		internal_static_peldavik_dir_SetCertificateSubjectRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(28);
		internal_static_peldavik_dir_SetCertificateSubjectRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_SetCertificateSubjectRequest_descriptor,
				new String[] { "Fingerprint", "Subject", });
		internal_static_peldavik_dir_SetCertificateSubjectResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(29);
		internal_static_peldavik_dir_SetCertificateSubjectResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_SetCertificateSubjectResponse_descriptor, new String[] {});
		internal_static_peldavik_dir_GetCertificateSubjectRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(30);
		internal_static_peldavik_dir_GetCertificateSubjectRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_GetCertificateSubjectRequest_descriptor, new String[] { "Fingerprint", });
		internal_static_peldavik_dir_GetCertificateSubjectResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(31);
		internal_static_peldavik_dir_GetCertificateSubjectResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_GetCertificateSubjectResponse_descriptor, new String[] { "Subject", });
		internal_static_peldavik_dir_StreamCertificateSubjectRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(32);
		internal_static_peldavik_dir_StreamCertificateSubjectRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_StreamCertificateSubjectRequest_descriptor, new String[] { "StreamId", });
		internal_static_peldavik_dir_StreamCertificateSubjectResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(33);
		internal_static_peldavik_dir_StreamCertificateSubjectResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_StreamCertificateSubjectResponse_descriptor,
				new String[] { "CertificateRecord", });
		internal_static_peldavik_dir_SetCertificateOwnerRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(34);
		internal_static_peldavik_dir_SetCertificateOwnerRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_SetCertificateOwnerRequest_descriptor,
				new String[] { "Fingerprint", "TenantId", });
		internal_static_peldavik_dir_SetCertificateOwnerResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(35);
		internal_static_peldavik_dir_SetCertificateOwnerResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_SetCertificateOwnerResponse_descriptor, new String[] {});
		internal_static_peldavik_dir_RevokeCertificateRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(36);
		internal_static_peldavik_dir_RevokeCertificateRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_RevokeCertificateRequest_descriptor,
				new String[] { "Fingerprint", "CrlReason", });
		internal_static_peldavik_dir_RevokeCertificateResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(37);
		internal_static_peldavik_dir_RevokeCertificateResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_RevokeCertificateResponse_descriptor, new String[] {});
		internal_static_peldavik_dir_CrlEntry_descriptor = (Descriptors.Descriptor) getDescriptor().getMessageTypes()
				.get(38);
		internal_static_peldavik_dir_CrlEntry_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_CrlEntry_descriptor,
				new String[] { "Fingerprint", "SerialNumber", "CrlReason", });
		internal_static_peldavik_dir_GetCrlRequest_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(39);
		internal_static_peldavik_dir_GetCrlRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_GetCrlRequest_descriptor, new String[] { "CaName", });
		internal_static_peldavik_dir_GetCrlResponse_descriptor = (Descriptors.Descriptor) getDescriptor()
				.getMessageTypes().get(40);
		internal_static_peldavik_dir_GetCrlResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				internal_static_peldavik_dir_GetCrlResponse_descriptor, new String[] { "CrlEntry", });
		ExtensionRegistry registry = ExtensionRegistry.newInstance();
		registry.add(com.peldavik.proto.PBRPC.interfaceId);
		registry.add(com.peldavik.proto.PBRPC.isSecret);
		registry.add(com.peldavik.proto.PBRPC.procId);
		Descriptors.FileDescriptor.internalUpdateFileDescriptor(descriptor, registry);
		com.peldavik.proto.PBRPC.getDescriptor();
	}
}
