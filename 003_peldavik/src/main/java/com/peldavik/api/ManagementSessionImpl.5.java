package com.peldavik.api;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.LongConstant;
import com.peldavik.proto.ACCOUNTING$GetAccountingRequest;
import com.peldavik.proto.ACCOUNTING$GetAccountingRequest$Builder;
import com.peldavik.proto.ACCOUNTING$GetAccountingResponse;
import com.peldavik.proto.ACCOUNTING$GetAccountingResponse$EntityUsage;
import com.peldavik.proto.ACCOUNTING$GetTopConsumerRequest;
import com.peldavik.proto.ACCOUNTINGServiceClient;
import com.peldavik.proto.CERTIFICATE$AddCaRequest;
import com.peldavik.proto.CERTIFICATE$AddCertificateRequest;
import com.peldavik.proto.CERTIFICATE$AddCertificateRequest$Builder;
import com.peldavik.proto.CERTIFICATE$AddCsrRequest;
import com.peldavik.proto.CERTIFICATE$Certificate;
import com.peldavik.proto.CERTIFICATE$Certificate$Builder;
import com.peldavik.proto.CERTIFICATE$CertificateAuthority;
import com.peldavik.proto.CERTIFICATE$CertificateRecord;
import com.peldavik.proto.CERTIFICATE$CertificateSigningRequest;
import com.peldavik.proto.CERTIFICATE$CrlReason;
import com.peldavik.proto.CERTIFICATE$CsrState;
import com.peldavik.proto.CERTIFICATE$DecideCsrRequest;
import com.peldavik.proto.CERTIFICATE$DeleteCaRequest;
import com.peldavik.proto.CERTIFICATE$DeleteCertificateRequest;
import com.peldavik.proto.CERTIFICATE$DeleteCsrRequest;
import com.peldavik.proto.CERTIFICATE$ExportCertificateRequest;
import com.peldavik.proto.CERTIFICATE$GetCertificateSubjectRequest;
import com.peldavik.proto.CERTIFICATE$ListCaRequest;
import com.peldavik.proto.CERTIFICATE$ListCertificatesRequest;
import com.peldavik.proto.CERTIFICATE$ListCsrRequest;
import com.peldavik.proto.CERTIFICATE$ListCsrRequest$Builder;
import com.peldavik.proto.CERTIFICATE$ListCsrResponse;
import com.peldavik.proto.CERTIFICATE$RevokeCertificateRequest;
import com.peldavik.proto.CERTIFICATE$SetCertificateOwnerRequest;
import com.peldavik.proto.CERTIFICATE$SetCertificateOwnerRequest$Builder;
import com.peldavik.proto.CERTIFICATE$SetCertificateSubjectRequest;
import com.peldavik.proto.CERTIFICATEServiceClient;
import com.peldavik.proto.CONFIGURATION$SetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION$SetGlobalConfigurationRequest$Builder;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.MGMTAPI$AddCertificateResponse;
import com.peldavik.proto.MGMTAPI$Certificate;
import com.peldavik.proto.MGMTAPI$CertificateSigningRequest;
import com.peldavik.proto.MGMTAPI$CertificateSubject;
import com.peldavik.proto.MGMTAPI$ConfigurationType;
import com.peldavik.proto.MGMTAPI$ConsumingEntity;
import com.peldavik.proto.MGMTAPI$CrlReason;
import com.peldavik.proto.MGMTAPI$CsrState;
import com.peldavik.proto.MGMTAPI$FailureDomainConfiguration;
import com.peldavik.proto.MGMTAPI$FailureDomainConfiguration$Builder;
import com.peldavik.proto.MGMTAPI$GetQuotaRequest;
import com.peldavik.proto.MGMTAPI$GetTopCapacityConsumerRequest;
import com.peldavik.proto.MGMTAPI$GetTopCapacityConsumerResponse;
import com.peldavik.proto.MGMTAPI$Label;
import com.peldavik.proto.MGMTAPI$Quota;
import com.peldavik.proto.MGMTAPI$Quota$Builder;
import com.peldavik.proto.MGMTAPI$QuotaPoolConfiguration;
import com.peldavik.proto.MGMTAPI$QuotaPoolConfiguration$Builder;
import com.peldavik.proto.MGMTAPI$ResolveTenantNameRequest;
import com.peldavik.proto.MGMTAPI$ResolveTenantNameResponse;
import com.peldavik.proto.MGMTAPI$Resource$LimitType;
import com.peldavik.proto.MGMTAPI$Resource$Type;
import com.peldavik.proto.MGMTAPI$RuleConfiguration;
import com.peldavik.proto.MGMTAPI$RuleConfiguration$Builder;
import com.peldavik.proto.MGMTAPI$SystemConfiguration;
import com.peldavik.proto.MGMTAPI$SystemConfiguration$Builder;
import com.peldavik.proto.MGMTAPI$TenantDomainConfiguration;
import com.peldavik.proto.MGMTAPI$UserConfiguration;
import com.peldavik.proto.MGMTAPI$UserConfiguration$Builder;
import com.peldavik.proto.MGMTAPI$VirtualIpGroup;
import com.peldavik.proto.MGMTAPI$VirtualIpGroup$Builder;
import com.peldavik.proto.QUOTA$GetQuotaPoolsRequest;
import com.peldavik.proto.QUOTA$GetQuotaResourceUsageRequest;
import com.peldavik.proto.QUOTA$GetQuotaResourceUsageRequest$Builder;
import com.peldavik.proto.QUOTA$GetQuotaResourceUsageResponse;
import com.peldavik.proto.QUOTADATAMODEL$QuotaPool;
import com.peldavik.proto.QUOTADATAMODEL$QuotaResourceUsage;
import com.peldavik.proto.QUOTADATAMODEL$Resource;
import com.peldavik.proto.QUOTAServiceClient;
import com.peldavik.proto.TENANT$DeleteTenantRequest;
import com.peldavik.proto.TENANT$GetTenantsRequest;
import com.peldavik.proto.TENANT$GetTenantsResponse;
import com.peldavik.proto.TENANT$ResolveTenantNameRequest;
import com.peldavik.proto.TENANT$ResolveTenantNameRequest$Builder;
import com.peldavik.proto.TENANT$ResolveTenantNameResponse;
import com.peldavik.proto.TENANT$SetTenantRequest;
import com.peldavik.proto.TENANT$SetTenantRequest$Builder;
import com.peldavik.proto.TENANT$Tenant;
import com.peldavik.proto.TENANTServiceClient;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.proto.USERMGMT$GetUsersRequest;
import com.peldavik.proto.USERMGMT$GetUsersRequest$Builder;
import com.peldavik.proto.USERMGMT$GetUsersResponse;
import com.peldavik.proto.USERMGMTServiceClient;
import com.peldavik.util.ByteStringUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * Implements ManagementSession by turning MGMTAPI messages into requests for the per-service
 * clients and converting each reply back through ProtoConverter; no state is held besides the
 * clients.
 */
class ManagementSessionImpl implements ManagementSession {

  private static final LongConstant segmentDumpSizeLimit =
      new LongConstant("api.fileMetadataDump.segmentDumpSizeLimit", 10 * 1024 * 1024 /* 10mb */);

  private final CONFIGURATIONServiceClient configurationClient;
  private final QUOTAServiceClient quotaClient;
  private final ACCOUNTINGServiceClient accountingClient;
  private final TENANTServiceClient tenantClient;
  private final CERTIFICATEServiceClient certificateClient;
  private final USERMGMTServiceClient userManagementClient;

  @Override
  public List getUsers(List userIds) {
    // With null userIds no id is added, so the request goes out with an empty id list.
    USERMGMT$GetUsersRequest$Builder reqBuilder = USERMGMT$GetUsersRequest.newBuilder();
    if (userIds != null) {
      reqBuilder.addAllUserId(userIds);
    }
    USERMGMT$GetUsersResponse userConfigurations =
        userManagementClient.getUsers(reqBuilder.build());
    List apiUserConfigurations = Lists.newArrayList();
    for (USERDATAMODEL$UserConfiguration proto :
        userConfigurations.getUserConfigurationList()) {
      apiUserConfigurations.add(ProtoConverter.convertToApi(proto));
    }
    return apiUserConfigurations;
  }

  @Override
  public void addCa(String name, String certificate, String privateKey) {

    // Null certificate or key is left unset rather than passed on, since protobuf setters reject
    // null.
    CERTIFICATE$Certificate$Builder certificateProto =
        CERTIFICATE$Certificate.newBuilder();
    if (certificate != null) {
      certificateProto.setCertificate(certificate);
    }
    if (privateKey != null) {
      certificateProto.setPrivateKey(privateKey);
    }
    // The name is set both on the authority and on the request itself.
    certificateClient.addCa(
        CERTIFICATE$AddCaRequest.newBuilder()
            .setCertificateAuthority(
                CERTIFICATE$CertificateAuthority.newBuilder()
                    .setName(name)
                    .setCertificate(certificateProto.build())
                    .build())
            .setName(name)
            .build());
  }

  @Override
  public void deleteCa(String name) {
    certificateClient.deleteCa(
        CERTIFICATE$DeleteCaRequest.newBuilder()
            .setName(name)
            .build());
  }

  @Override
  public List listCa() {
    List ca =
        certificateClient.listCa(CERTIFICATE$ListCaRequest.getDefaultInstance()).getCaList();
    List list = Lists.newArrayList();
    if (ca != null) {
      for (CERTIFICATE$CertificateAuthority toAdd : (List<CERTIFICATE$CertificateAuthority>) ca) {
        list.add(ProtoConverter.convertToApi(toAdd));
      }
    }

    return list;
  }

  @Override
  public long addCsr(MGMTAPI$CertificateSigningRequest csr) {
    // Only the description is forwarded; any id, subject, state or fingerprint already on csr is
    // ignored. The returned id is the one the certificate service assigns.
    Preconditions.checkArgument(csr.hasCsrDescription(), "No CSR description");
    return certificateClient.addCsr(
        CERTIFICATE$AddCsrRequest.newBuilder()
            .setCsr(
                CERTIFICATE$CertificateSigningRequest.newBuilder()
                    .setCsrDescription(csr.getCsrDescription()))
            .build())
        .getCsrId();
  }

  @Override
  public void deleteCsr(long csrId) {
    certificateClient.deleteCsr(
        CERTIFICATE$DeleteCsrRequest.newBuilder()
            .setCsrId(csrId)
            .build());
  }

  @Override
  public void decideCsr(long csrId, String effectiveSubjectDn, boolean approve) {
    certificateClient.decideCsr(
        CERTIFICATE$DecideCsrRequest.newBuilder()
            .setCsrId(csrId)
            .setEffectiveSubject(effectiveSubjectDn)
            .setApprove(approve)
            .build());
  }

  @Override
  public List listCsr(Optional optionalState) {
    CERTIFICATE$ListCsrRequest$Builder listRequest =
        CERTIFICATE$ListCsrRequest.newBuilder();
    // A null or empty Optional means no state filter, so CSRs in every state are listed.
    if (optionalState != null && optionalState.isPresent()) {
      // The API enum is mapped by its number, so both enums must keep matching numbers; a number
      // with no match gives null from forNumber, which the setter rejects.
      listRequest.setState(
          CERTIFICATE$CsrState.forNumber(
              ((MGMTAPI$CsrState) optionalState.get()).getNumber()));
    }
    CERTIFICATE$ListCsrResponse listResponse =
        certificateClient.listCsr(listRequest.build());
    List<MGMTAPI$CertificateSigningRequest> result =
        new ArrayList<>(listResponse.getCsrCount());
    for (CERTIFICATE$CertificateSigningRequest csrProto : listResponse.getCsrList()) {
      MGMTAPI$CertificateSigningRequest csr =
          MGMTAPI$CertificateSigningRequest.newBuilder()
              .setCsrDescription(csrProto.getCsrDescription())
              .setCsrId(csrProto.getCsrId())
              .setSubject(csrProto.getSubject())
              .setCertificateFingerprint(csrProto.getCertificateFingerprint())
              .setState(ProtoConverter.convertToApi(csrProto.getState()))
              .build();
      result.add(csr);
    }
    return result;
  }

  @Override
  public MGMTAPI$AddCertificateResponse addCertificate(
      String certificate, String privateKey, long csrId) {
    CERTIFICATE$Certificate$Builder certificateProto =
        CERTIFICATE$Certificate.newBuilder();
    CERTIFICATE$AddCertificateRequest$Builder addRequest =
        CERTIFICATE$AddCertificateRequest.newBuilder();
    if (certificate != null) {
      certificateProto.setCertificate(certificate);
    }
    if (privateKey != null) {
      certificateProto.setPrivateKey(privateKey);
    }
    // A csrId of zero or below means the certificate is not tied to a CSR and the field stays
    // unset.
    if (csrId > 0) {
      addRequest.setCsrId(csrId);
    }
    addRequest.setCertificate(certificateProto);
    return ProtoConverter.convertToApi(certificateClient.addCertificate(addRequest.build()));
  }

  @Override
  public MGMTAPI$Certificate exportCertificate(String fingerprint) {
    return ProtoConverter.convertToApi(
        certificateClient.exportCertificate(
            CERTIFICATE$ExportCertificateRequest.newBuilder()
                .setFingerprint(fingerprint)
                .build())
            .getCertificate());
  }

  @Override
  public void deleteCertificate(String fingerprint) {
    certificateClient.deleteCertificate(
        CERTIFICATE$DeleteCertificateRequest.newBuilder()
            .setFingerprint(fingerprint)
            .build());
  }

  @Override
  public void revokeCertificate(String fingerprint, MGMTAPI$CrlReason crlReason) {
    certificateClient.revokeCertificate(
        CERTIFICATE$RevokeCertificateRequest.newBuilder()
            .setFingerprint(fingerprint)
            .setCrlReason(CERTIFICATE$CrlReason.forNumber(crlReason.getNumber()))
            .build());
  }

  @Override
  public List listCertificates() {
    List list = Lists.newArrayList();
    List certificates =
        certificateClient.listCertificates(CERTIFICATE$ListCertificatesRequest.getDefaultInstance())
            .getCertificateList();
    if (certificates != null) {
      for (CERTIFICATE$CertificateRecord toAdd : (List<CERTIFICATE$CertificateRecord>) certificates) {
        list.add(ProtoConverter.convertToApi(toAdd));
      }
    }

    return list;
  }

  @Override
  public void setCertificateSubject(String fingerprint, MGMTAPI$CertificateSubject subject) {
    certificateClient.setCertificateSubject(
        CERTIFICATE$SetCertificateSubjectRequest.newBuilder()
            .setFingerprint(fingerprint)
            .setSubject(ProtoConverter.convertFromApi(subject))
            .build());
  }

  @Override
  public MGMTAPI$CertificateSubject getCertificateSubject(String fingerprint) {
    return ProtoConverter.convertToApi(
        certificateClient.getCertificateSubject(
            CERTIFICATE$GetCertificateSubjectRequest.newBuilder()
                .setFingerprint(fingerprint)
                .build())
            .getSubject());
  }

  @Override
  public void setCertificateOwner(String fingerprint, String ownerTenantId) {
    CERTIFICATE$SetCertificateOwnerRequest$Builder builder =
        CERTIFICATE$SetCertificateOwnerRequest.newBuilder()
            .setFingerprint(fingerprint)
            .setTenantId(ownerTenantId);
    certificateClient.setCertificateOwner(builder.build());
  }

  @Override
  public void importConfiguration(MGMTAPI$ConfigurationType configuration, String id, String text) {
    // The key is the id for every configuration type; the typed payload is filled in below from
    // the text.
    CONFIGURATION$SetGlobalConfigurationRequest$Builder builder =
        CONFIGURATION$SetGlobalConfigurationRequest.newBuilder()
            .setConfiguration(ProtoConverter.convertFromApi(configuration))
            .setKey(id);

    // Every failure in this block, including the unknown-type case and any failure of getRule,
    // reaches the caller as an IllegalArgumentException that carries only the cause's string, not
    // the cause itself.
    try {
      switch (configuration) {
        case FAILURE_DOMAINS:
          {
            MGMTAPI$FailureDomainConfiguration$Builder domainsBuilder =
                MGMTAPI$FailureDomainConfiguration.newBuilder();
            // The text is parsed in protobuf text format and merged into an empty builder, so
            // fields the text leaves out keep their defaults.
            TextFormat.merge(text, domainsBuilder);
            builder.setFailureDomains(ProtoConverter.convertFromApi(domainsBuilder.build()));
            break;
          }
        case RULE_CONFIGURATION:
          {
            MGMTAPI$RuleConfiguration$Builder ruleConfiguration =
                MGMTAPI$RuleConfiguration.newBuilder();

            // Unlike the other types, this one first fetches the existing rule by id and applies
            // the parsed text to it, so an id with no existing rule fails here.
            TextFormat.merge(text, ruleConfiguration);

            builder.setRuleDescriptor(
                applyRuleConfiguration(getRule(id), ruleConfiguration.build()));
            break;
          }
        case USER:
          {
            MGMTAPI$UserConfiguration$Builder userConfig =
                MGMTAPI$UserConfiguration.newBuilder();
            TextFormat.merge(text, userConfig);
            builder.setUserConfiguration(ProtoConverter.convertFromApi(userConfig.build()));
            break;
          }
        case SYSTEM_CONFIGURATION:
          {
            MGMTAPI$SystemConfiguration$Builder systemConfig =
                MGMTAPI$SystemConfiguration.newBuilder();
            TextFormat.merge(text, systemConfig);
            builder.setSystemConfiguration(ProtoConverter.convertFromApi(systemConfig.build()));
            break;
          }
        case VIRTUAL_IP:
          {
            MGMTAPI$VirtualIpGroup$Builder vipConfig = MGMTAPI$VirtualIpGroup.newBuilder();
            TextFormat.merge(text, vipConfig);
            builder.setVirtualIps(ConfigProtoConverter.convertFromApi(vipConfig.build()));
            break;
          }
        case QUOTA_POOL:
          {
            MGMTAPI$QuotaPoolConfiguration$Builder quotaPoolConfig =
                MGMTAPI$QuotaPoolConfiguration.newBuilder();
            TextFormat.merge(text, quotaPoolConfig);
            builder.setQuotaPool(ProtoConverter.convertFromApi(quotaPoolConfig.build()));
            break;
          }
        default:
          throw new IllegalArgumentException("Unknown type: " + configuration.toString());
      }

    } catch (Throwable e) {
      throw new IllegalArgumentException("Configuration dump could not be parsed: " + e);
    }
    // Only reached after the text parsed, so a malformed dump never sends a partial configuration.
    configurationClient.setGlobalConfiguration(builder.build());
  }

  @Override
  public List getTenants(List tenantIds) {
    // Null entries are removed from the caller's own list, which must therefore be modifiable;
    // protobuf addAll rejects null elements.
    if (tenantIds != null) {
      for (Iterator<String> it = ((List<String>) tenantIds).iterator(); it.hasNext(); ) {
        if (it.next() == null) {
          it.remove();
        }
      }
    }
    // A null list becomes an empty id list in the request.
    TENANT$GetTenantsResponse resp =
        tenantClient.getTenants(
            TENANT$GetTenantsRequest.newBuilder()
                .addAllTenantId(
                    tenantIds !=
                        null ?
                        tenantIds
                        : Lists.newArrayList())
                .build());
    List tenants = Lists.newArrayList();
    for (TENANT$Tenant proto : resp.getTenantList()) {
      tenants.add(ProtoConverter.convertToApi(proto));
    }
    return tenants;
  }

  @Override
  public String setTenant(MGMTAPI$TenantDomainConfiguration domainConfig, Collection onCreateLabel) {
    TENANT$SetTenantRequest$Builder builder =
        TENANT$SetTenantRequest.newBuilder().setTenant(ProtoConverter.convertFromApi(domainConfig));
    // onCreateLabel is iterated directly and must not be null; an empty collection adds no labels.
    for (MGMTAPI$Label label : (Collection<MGMTAPI$Label>) onCreateLabel) {
      builder.addOnCreateLabel(ProtoConverter.convertFromApi(label));
    }
    return tenantClient.setTenant(builder.build()).getTenantId();
  }

  @Override
  public void deleteTenant(String tenantId) {
    tenantClient.deleteTenant(
        TENANT$DeleteTenantRequest.newBuilder().setTenantId(tenantId).build());
  }

  @Override
  public MGMTAPI$ResolveTenantNameResponse resolveTenantName(
          MGMTAPI$ResolveTenantNameRequest request) {
    // Only fields present on the request are copied, so an absent id or name stays absent rather
    // than becoming an empty string. The byte forms pass the values through without re-encoding.
    TENANT$ResolveTenantNameRequest$Builder resolveRequest =
        TENANT$ResolveTenantNameRequest.newBuilder();
    if (request.hasTenantId()) {
      resolveRequest.setTenantIdBytes(request.getTenantIdBytes());
    }
    if (request.hasTenantName()) {
      resolveRequest.setTenantNameBytes(request.getTenantNameBytes());
    }

    TENANT$ResolveTenantNameResponse apiResponse =
        tenantClient.resolveTenantName(resolveRequest.build());
    // Both fields are copied back whether or not the service set them.
    return MGMTAPI$ResolveTenantNameResponse.newBuilder()
        .setTenantIdBytes(apiResponse.getTenantIdBytes())
        .setTenantNameBytes(apiResponse.getTenantNameBytes())
        .build();
  }

  @Override
  public Collection getAccounting(Collection entityScope) {
    // An empty scope is refused here rather than sent to the accounting service.
    Preconditions.checkArgument(
        (entityScope != null) && (!entityScope.isEmpty()),
        "Accounting consuming entity scope is missing.");
    Collection ret = Lists.newArrayList();

    ACCOUNTING$GetAccountingRequest$Builder builder = ACCOUNTING$GetAccountingRequest.newBuilder();
    for (MGMTAPI$ConsumingEntity entity : (Collection<MGMTAPI$ConsumingEntity>) entityScope) {
      builder.addEntityScope(ProtoConverter.toAccountingEntity(entity));
    }

    ACCOUNTING$GetAccountingResponse resp = accountingClient.getAccounting(builder.build());
    for (ACCOUNTING$GetAccountingResponse$EntityUsage proto : resp.getEntityUsageList()) {
      ret.add(ProtoConverter.convertToApi(proto));
    }

    return ret;
  }

  @Override
  public MGMTAPI$GetTopCapacityConsumerResponse getTopConsumer(
          MGMTAPI$GetTopCapacityConsumerRequest request) {
    ACCOUNTING$GetTopConsumerRequest getReq = ProtoConverter.convertFromApi(request);
    return ProtoConverter.convertToApi(accountingClient.getTopConsumer(getReq));
  }

  @Override
  public List getQuota(MGMTAPI$GetQuotaRequest getQuota) {
    QUOTA$GetQuotaResourceUsageRequest$Builder builder =
        QUOTA$GetQuotaResourceUsageRequest.newBuilder();
    // The tenant filter is set only for a non-empty tenant domain; otherwise usage is not limited
    // to one tenant.
    if (!ByteStringUtil.isNullOrEmpty(getQuota.getTenantDomainBytes())) {
      builder.setOnlyTenantIdBytes(getQuota.getTenantDomainBytes());
    }
    // Empty entity and resource-type lists add no filter, so every entity and type is returned.
    for (MGMTAPI$ConsumingEntity consumingEntity : getQuota.getOnlyEntityList()) {
      builder.addOnlyEntity(ProtoConverter.toQuotaEntity(consumingEntity));
    }
    for (MGMTAPI$Resource$Type type : getQuota.getOnlyResourceTypeList()) {
      builder.addOnlyResourceUnit(ProtoConverter.convertFromApi(type));
    }

    QUOTA$GetQuotaResourceUsageResponse quota =
        quotaClient.getQuotaResourceUsage(builder.build());
    List result = Lists.newArrayList();
    for (QUOTADATAMODEL$QuotaResourceUsage usage : quota.getQuotaResourceUsageList()) {
      MGMTAPI$Quota protoQuota = ProtoConverter.convertToApi(usage);
      // Each converted usage keeps only its first limit, and the limit type is recomputed from the
      // usage. A converted quota with no limits makes getLimits(0) throw.
      result.add(
          protoQuota
              .toBuilder()
              .clearLimits()
              .addLimits(protoQuota.getLimits(0).toBuilder().setLimitType(limitTypeOf(usage)))
              .build());
    }
    if (getQuota.getIncludeDefaultQuotas()) {
      // Default quotas are pools assigned to an entity without an identifier.
      for (QUOTADATAMODEL$QuotaPool pool :
          quotaClient.getQuotaPools(QUOTA$GetQuotaPoolsRequest.getDefaultInstance())
              .getQuotaPoolList()) {
        // Pools with no assigned entity, or whose entity has an identifier, are regular quotas and
        // already came back as usage above.
        if (!pool.hasAssignedEntity() || pool.getAssignedEntity().hasIdentifier()) {
          continue;
        }
        // An empty entity filter lets every default pool through; otherwise the pool's entity,
        // converted to API form, must equal one in the filter.
        if (!getQuota.getOnlyEntityList().isEmpty()
            && !getQuota.getOnlyEntityList()
                .contains(ProtoConverter.convertToApi(pool.getAssignedEntity()))) {
          continue;
        }
        // One builder is reused per pool. Each matching resource produces its own Quota with the
        // same id and consumer and exactly one limit. For example, a pool with two matching
        // resource units adds two entries.
        MGMTAPI$Quota$Builder defaultQuotaBuilder =
            MGMTAPI$Quota.newBuilder()
                .setId(pool.getQuotaPoolId())
                .addConsumer(ProtoConverter.convertToApi(pool.getAssignedEntity()));
        for (QUOTADATAMODEL$Resource resourceUnit : pool.getQuotaList()) {
          // Same rule as the entity filter: an empty type list keeps every resource unit.
          if (!getQuota.getOnlyResourceTypeList().isEmpty()
              && !getQuota
                  .getOnlyResourceTypeList()
                  .contains(ProtoConverter.convertToApi(resourceUnit.getUnit()))) {
            continue;
          }
          // clearLimits is needed because the builder is reused. Without it, each entry would also
          // carry the limits of the earlier units of the same pool.
          result.add(
              defaultQuotaBuilder
                  .clearLimits()
                  .addLimits(
                      ProtoConverter.convertToApi(resourceUnit)
                          .toBuilder()
                          .setLimitType(MGMTAPI$Resource$LimitType.DEFAULT_QUOTA))
                  .build());
        }
      }
    }
    return result;
  }
}
