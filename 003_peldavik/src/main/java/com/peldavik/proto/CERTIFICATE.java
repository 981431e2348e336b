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
						"\n" + "\u001aregistry/CERTIFICATE.proto\u0012\u000bquobyte.dir\u001a\u0011pbrpc/PBRPC.proto\"S\n"
								+ "\u0014CertificateAuthority\u0012\f\n" + "\u0004name\u0018\u0001 \u0001(\t\u0012-\n"
								+ "\u000bcertificate\u0018\u0002 \u0001(\u000b2\u0018.quobyte.dir.Certificate\"\u0082\u0001\n"
								+ "\u0011DelegationSubject\u0012\u000e\n" + "\u0006tenant\u0018\u0001 \u0001(\t\u0012\u000e\n"
								+ "\u0006volume\u0018\u0002 \u0001(\t\u0012\f\n" + "\u0004user\u0018\u0003 \u0001(\t\u0012\u000e\n"
								+ "\u0006groups\u0018\u0004 \u0003(\t\u0012\u0011\n"
								+ "\tread_only\u0018\u0005 \u0001(\b\u0012\u001c\n"
								+ "\u0014no_privileged_access\u0018\u0006 \u0001(\b\"Ê\u0002\n"
								+ "\u0012CertificateSubject\u0012A\n" + "\fservice_type\u0018\u0001 \u0003(\u000e2+.quobyte.dir.CertificateSubject.ServiceType\u0012\u0019\n"
								+ "\u0011restrict_to_hosts\u0018\u0002 \u0003(\t\u0012<\n"
								+ "\u0014restrict_to_subjects\u0018\u0003 \u0003(\u000b2\u001e.quobyte.dir.DelegationSubject\"\u0097\u0001\n"
								+ "\u000bServiceType\u0012\u0014\n"
								+ "\u0010METADATA_SERVICE\u0010\u0001\u0012\u0013\n"
								+ "\u000fSTORAGE_SERVICE\u0010\u0002\u0012\u0015\n"
								+ "\u0011DIRECTORY_SERVICE\u0010\u0003\u0012\n" + "\n"
								+ "\u0006CLIENT\u0010\u0004\u0012\r\n" + "\tAPI_PROXY\u0010\u0005\u0012\r\n"
								+ "\tNFS_PROXY\u0010\u0006\u0012\u000e\n" + "\n"
								+ "WEBCONSOLE\u0010\u0007\u0012\f\n" + "\bS3_PROXY\u0010\b\"Ð\u0001\n"
								+ "\u0011CertificateRecord\u00120\n" + "\u0007subject\u0018\u0001 \u0001(\u000b2\u001f.quobyte.dir.CertificateSubject\u0012\u0013\n"
								+ "\u000bfingerprint\u0018\u0002 \u0001(\t\u0012\u0015\n"
								+ "\rowning_tenant\u0018\u0003 \u0001(\t\u0012\u001b\n"
								+ "\u0013last_seen_from_host\u0018\u0004 \u0001(\t\u0012#\n"
								+ "\u001blast_seen_timestamp_seconds\u0018\u0005 \u0001(\u0003\u0012\u001b\n"
								+ "\u0013certificate_subject\u0018\u0006 \u0001(\t\"\u0099\u0001\n"
								+ "\u000bCertificate\u0012\u0013\n" + "\u000bcertificate\u0018\u0001 \u0001(\t\u0012\u0019\n"
								+ "\u000bprivate_key\u0018\u0002 \u0001(\tB\u0004¸µ\u0018\u0001\u0012.\n"
								+ "\u0006record\u0018\u0003 \u0001(\u000b2\u001e.quobyte.dir.CertificateRecord\u0012*\n"
								+ "\n" + "crl_reason\u0018\u0004 \u0001(\u000e2\u0016.quobyte.dir.CrlReason\"^\n"
								+ "\fAddCaRequest\u0012\f\n" + "\u0004name\u0018\u0001 \u0001(\t\u0012@\n"
								+ "\u0015certificate_authority\u0018\u0002 \u0001(\u000b2!.quobyte.dir.CertificateAuthority\"\u000f\n"
								+ "\rAddCaResponse\"\u000f\n" + "\rListCaRequest\"?\n"
								+ "\u000eListCaResponse\u0012-\n" + "\u0002ca\u0018\u0001 \u0003(\u000b2!.quobyte.dir.CertificateAuthority\"\u001f\n"
								+ "\u000fDeleteCaRequest\u0012\f\n" + "\u0004name\u0018\u0001 \u0001(\t\"\u0012\n"
								+ "\u0010DeleteCaResponse\"\u009c\u0001\n"
								+ "\u0019CertificateSigningRequest\u0012\u000e\n" + "\u0006csr_id\u0018\u0001 \u0001(\u0003\u0012\u0017\n"
								+ "\u000fcsr_description\u0018\u0002 \u0001(\t\u0012\u000f\n"
								+ "\u0007subject\u0018\u0003 \u0001(\t\u0012$\n" + "\u0005state\u0018\u0004 \u0001(\u000e2\u0015.quobyte.dir.CsrState\u0012\u001f\n"
								+ "\u0017certificate_fingerprint\u0018\u0005 \u0001(\t\"D\n"
								+ "\rAddCsrRequest\u00123\n" + "\u0003csr\u0018\u0001 \u0001(\u000b2&.quobyte.dir.CertificateSigningRequest\" \n"
								+ "\u000eAddCsrResponse\u0012\u000e\n" + "\u0006csr_id\u0018\u0001 \u0001(\u0003\"\"\n"
								+ "\u0010DeleteCsrRequest\u0012\u000e\n" + "\u0006csr_id\u0018\u0001 \u0001(\u0003\"\u0013\n"
								+ "\u0011DeleteCsrResponse\"N\n" + "\u0010DecideCsrRequest\u0012\u000e\n"
								+ "\u0006csr_id\u0018\u0001 \u0001(\u0003\u0012\u0019\n"
								+ "\u0011effective_subject\u0018\u0002 \u0001(\t\u0012\u000f\n"
								+ "\u0007approve\u0018\u0003 \u0001(\b\"\u0013\n" + "\u0011DecideCsrResponse\"6\n"
								+ "\u000eListCsrRequest\u0012$\n" + "\u0005state\u0018\u0001 \u0001(\u000e2\u0015.quobyte.dir.CsrState\"F\n"
								+ "\u000fListCsrResponse\u00123\n" + "\u0003csr\u0018\u0001 \u0003(\u000b2&.quobyte.dir.CertificateSigningRequest\"\u0083\u0001\n"
								+ "\u0015AddCertificateRequest\u0012\u0018\n"
								+ "\u0010OBSOLETE_subject\u0018\u0001 \u0001(\t\u0012-\n"
								+ "\u000bcertificate\u0018\u0002 \u0001(\u000b2\u0018.quobyte.dir.Certificate\u0012\u000e\n"
								+ "\u0006csr_id\u0018\u0003 \u0001(\u0003\u0012\u0011\n"
								+ "\ttenant_id\u0018\u0004 \u0001(\t\"e\n"
								+ "\u0016AddCertificateResponse\u00126\n" + "\u0014OBSOLETE_certificate\u0018\u0001 \u0001(\u000b2\u0018.quobyte.dir.Certificate\u0012\u0013\n"
								+ "\u000bfingerprint\u0018\u0002 \u0001(\t\"/\n"
								+ "\u0018DeleteCertificateRequest\u0012\u0013\n"
								+ "\u000bfingerprint\u0018\u0001 \u0001(\t\"\u001b\n"
								+ "\u0019DeleteCertificateResponse\"\u0019\n"
								+ "\u0017ListCertificatesRequest\"O\n"
								+ "\u0018ListCertificatesResponse\u00123\n" + "\u000bcertificate\u0018\u0001 \u0003(\u000b2\u001e.quobyte.dir.CertificateRecord\"/\n"
								+ "\u0018ExportCertificateRequest\u0012\u0013\n"
								+ "\u000bfingerprint\u0018\u0001 \u0001(\t\"J\n"
								+ "\u0019ExportCertificateResponse\u0012-\n" + "\u000bcertificate\u0018\u0001 \u0001(\u000b2\u0018.quobyte.dir.Certificate\"e\n"
								+ "\u001cSetCertificateSubjectRequest\u0012\u0013\n"
								+ "\u000bfingerprint\u0018\u0001 \u0001(\t\u00120\n" + "\u0007subject\u0018\u0002 \u0001(\u000b2\u001f.quobyte.dir.CertificateSubject\"\u001f\n"
								+ "\u001dSetCertificateSubjectResponse\"3\n"
								+ "\u001cGetCertificateSubjectRequest\u0012\u0013\n"
								+ "\u000bfingerprint\u0018\u0001 \u0001(\t\"Q\n"
								+ "\u001dGetCertificateSubjectResponse\u00120\n"
								+ "\u0007subject\u0018\u0001 \u0001(\u000b2\u001f.quobyte.dir.CertificateSubject\"4\n"
								+ "\u001fStreamCertificateSubjectRequest\u0012\u0011\n"
								+ "\tstream_id\u0018\u0001 \u0001(\t\"^\n"
								+ " StreamCertificateSubjectResponse\u0012:\n"
								+ "\u0012certificate_record\u0018\u0001 \u0003(\u000b2\u001e.quobyte.dir.CertificateRecord\"D\n"
								+ "\u001aSetCertificateOwnerRequest\u0012\u0013\n"
								+ "\u000bfingerprint\u0018\u0001 \u0001(\t\u0012\u0011\n"
								+ "\ttenant_id\u0018\u0002 \u0001(\t\"\u001d\n"
								+ "\u001bSetCertificateOwnerResponse\"[\n"
								+ "\u0018RevokeCertificateRequest\u0012\u0013\n"
								+ "\u000bfingerprint\u0018\u0001 \u0001(\t\u0012*\n"
								+ "\n" + "crl_reason\u0018\u0002 \u0001(\u000e2\u0016.quobyte.dir.CrlReason\"\u001b\n"
								+ "\u0019RevokeCertificateResponse\"b\n"
								+ "\bCrlEntry\u0012\u0013\n" + "\u000bfingerprint\u0018\u0001 \u0001(\t\u0012\u0015\n"
								+ "\rserial_number\u0018\u0002 \u0001(\t\u0012*\n" + "\n"
								+ "crl_reason\u0018\u0003 \u0001(\u000e2\u0016.quobyte.dir.CrlReason\" \n"
								+ "\rGetCrlRequest\u0012\u000f\n" + "\u0007ca_name\u0018\u0001 \u0001(\t\":\n"
								+ "\u000eGetCrlResponse\u0012(\n" + "\tcrl_entry\u0018\u0001 \u0003(\u000b2\u0015.quobyte.dir.CrlEntry*ß\u0001\n"
								+ "\tCrlReason\u0012\u000f\n" + "\u000bUNSPECIFIED\u0010\u0000\u0012\u0012\n"
								+ "\u000eKEY_COMPROMISE\u0010\u0001\u0012\u0011\n"
								+ "\rCA_COMPROMISE\u0010\u0002\u0012\u0017\n"
								+ "\u0013AFFILIATION_CHANGED\u0010\u0003\u0012\u000e\n"
								+ "\n" + "SUPERSEDED\u0010\u0004\u0012\u001a\n"
								+ "\u0016CESSATION_OF_OPERATION\u0010\u0005\u0012\u0014\n"
								+ "\u0010CERTIFICATE_HOLD\u0010\u0006\u0012\u0013\n"
								+ "\u000fREMOVE_FROM_CRL\u0010\b\u0012\u0017\n"
								+ "\u0013PRIVILEGE_WITHDRAWN\u0010\t\u0012\u0011\n"
								+ "\rAA_COMPROMISE\u0010\n" + "*3\n"
								+ "\bCsrState\u0012\u000b\n" + "\u0007PENDING\u0010\u0001\u0012\f\n"
								+ "\bAPPROVED\u0010\u0002\u0012\f\n" + "\bREJECTED\u0010\u00032\u0092\r\n"
								+ "\u0012CertificateService\u0012G\n" + "\u0005addCa\u0012\u0019.quobyte.dir.AddCaRequest\u001a\u001a.quobyte.dir.AddCaResponse\"\u0007\u008dµ\u0018\u0001\u0000\u0000\u0000\u0012P\n"
								+ "\bdeleteCa\u0012\u001c.quobyte.dir.DeleteCaRequest\u001a\u001d.quobyte.dir.DeleteCaResponse\"\u0007\u008dµ\u0018\u0002\u0000\u0000\u0000\u0012J\n"
								+ "\u0006listCa\u0012\u001a.quobyte.dir.ListCaRequest\u001a\u001b.quobyte.dir.ListCaResponse\"\u0007\u008dµ\u0018\u0003\u0000\u0000\u0000\u0012J\n"
								+ "\u0006addCsr\u0012\u001a.quobyte.dir.AddCsrRequest\u001a\u001b.quobyte.dir.AddCsrResponse\"\u0007\u008dµ\u0018\u0004\u0000\u0000\u0000\u0012S\n"
								+ "\tdeleteCsr\u0012\u001d.quobyte.dir.DeleteCsrRequest\u001a\u001e.quobyte.dir.DeleteCsrResponse\"\u0007\u008dµ\u0018\u0005\u0000\u0000\u0000\u0012S\n"
								+ "\tdecideCsr\u0012\u001d.quobyte.dir.DecideCsrRequest\u001a\u001e.quobyte.dir.DecideCsrResponse\"\u0007\u008dµ\u0018\u0006\u0000\u0000\u0000\u0012M\n"
								+ "\u0007listCsr\u0012\u001b.quobyte.dir.ListCsrRequest\u001a\u001c.quobyte.dir.ListCsrResponse\"\u0007\u008dµ\u0018\u0007\u0000\u0000\u0000\u0012b\n"
								+ "\u000eaddCertificate\u0012\".quobyte.dir.AddCertificateRequest\u001a#.quobyte.dir.AddCertificateResponse\"\u0007\u008dµ\u0018\b\u0000\u0000\u0000\u0012k\n"
								+ "\u0011deleteCertificate\u0012%.quobyte.dir.DeleteCertificateRequest\u001a&.quobyte.dir.DeleteCertificateResponse\"\u0007\u008dµ\u0018\t\u0000\u0000\u0000\u0012k\n"
								+ "\u0011exportCertificate\u0012%.quobyte.dir.ExportCertificateRequest\u001a&.quobyte.dir.ExportCertificateResponse\"\u0007\u008dµ\u0018\n"
								+ "\u0000\u0000\u0000\u0012h\n" + "\u0010listCertificates\u0012$.quobyte.dir.ListCertificatesRequest\u001a%.quobyte.dir.ListCertificatesResponse\"\u0007\u008dµ\u0018\u000b\u0000\u0000\u0000\u0012w\n"
								+ "\u0015setCertificateSubject\u0012).quobyte.dir.SetCertificateSubjectRequest\u001a*.quobyte.dir.SetCertificateSubjectResponse\"\u0007\u008dµ\u0018\f\u0000\u0000\u0000\u0012w\n"
								+ "\u0015getCertificateSubject\u0012).quobyte.dir.GetCertificateSubjectRequest\u001a*.quobyte.dir.GetCertificateSubjectResponse\"\u0007\u008dµ\u0018\r\u0000\u0000\u0000\u0012\u0080\u0001\n"
								+ "\u0018streamCertificateSubject\u0012,.quobyte.dir.StreamCertificateSubjectRequest\u001a-.quobyte.dir.StreamCertificateSubjectResponse\"\u0007\u008dµ\u0018\u0011\u0000\u0000\u0000\u0012q\n"
								+ "\u0013setCertificateOwner\u0012'.quobyte.dir.SetCertificateOwnerRequest\u001a(.quobyte.dir.SetCertificateOwnerResponse\"\u0007\u008dµ\u0018\u000e\u0000\u0000\u0000\u0012k\n"
								+ "\u0011revokeCertificate\u0012%.quobyte.dir.RevokeCertificateRequest\u001a&.quobyte.dir.RevokeCertificateResponse\"\u0007\u008dµ\u0018\u000f\u0000\u0000\u0000\u0012J\n"
								+ "\u0006getCrl\u0012\u001a.quobyte.dir.GetCrlRequest\u001a\u001b.quobyte.dir.GetCrlResponse\"\u0007\u008dµ\u0018\u0010\u0000\u0000\u0000\u001a\u0007\u0095µ\u0018\u00c1]\u0000\u0000B\u0013\n" + "\u0011com.peldavik.proto" },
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
