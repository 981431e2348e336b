/*
 * Visits a volume's accounting entries and adds a per-entity usage record for each non-zero entry
 * to the volume usage builder. Each entry goes into the list that matches its AccountingType.
 */
package com.peldavik.metadata.accounting;

import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeCounters;
import com.peldavik.metadata.attributes.storage.AccountingType;
import com.peldavik.metadata.attributes.storage.AccountingValue;
import com.peldavik.metadata.attributes.storage.AccountingVisitor;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage$Builder;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage$EntityUsage;

class UsageCallback implements AccountingVisitor {
  final MetadataSession transaction;
  final MRCMANAGEMENT$VolumeUsage$Builder builder;
  final UsageCollector collector;

  UsageCallback(UsageCollector collector,
      MetadataSession transaction,
      MRCMANAGEMENT$VolumeUsage$Builder builder) {
    this.collector = collector;
    this.transaction = transaction;
    this.builder = builder;
  }

  @Override
  public void visit(AccountingType valueType, byte[] entityType,
      VolumeCounters values) {
    if (AccountingValue.ZERO.equals(values)) {
      // Entities without any usage are not reported.
      return;
    }

    // Fields that are not positive are left unset in the entity usage.
    MRCMANAGEMENT$VolumeUsage$EntityUsage entityUsage =
        UsageCollector.buildEntityUsage(valueType, entityType, values, transaction);
    switch (valueType) {
      case VOLUME_SNAPSHOT:
        builder.addVolumeSnapshotUsage(entityUsage);
        break;
      case FAILURE_DOMAIN:
        builder.addFailureDomainUsage(entityUsage);
        break;
      case DEVICE:
        builder.addDeviceUsage(entityUsage);
        break;
      case GROUP:
        builder.addGroupUsage(entityUsage);
        break;
      case USER:
        builder.addUserUsage(entityUsage);
        break;
      default:
        // Any AccountingType not listed aborts the visit. This is not an ErrorResponseException,
        // so collectUsage rethrows it and the publication fails.
        throw new UnsupportedOperationException(
            "Unsupported accounting type: " + valueType);
    }
  }
}
