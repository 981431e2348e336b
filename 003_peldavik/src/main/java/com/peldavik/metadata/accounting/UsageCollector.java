/*
 * Reads accounting data from the volume store and builds one VolumeUsage message per volume. For
 * each requested volume, it opens a non-isolated session and fills in total usage and the catch-up
 * file count. It then lets UsageCallback add per-entity usage from the session's accounting
 * entries. buildEntityUsage is shared with UsageCallback, while buildUsage serves only the total.
 */
package com.peldavik.metadata.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeCounters;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.attributes.storage.AccountingType;
import com.peldavik.proto.MRCDATAMODEL$DeviceClass;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage$Builder;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage$EntityUsage;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage$Usage;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage$Usage$Builder;

import lombok.SneakyThrows;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

public class UsageCollector {

  private final VolumeManager store;

  public UsageCollector(VolumeManager store) {
    this.store = store;
  }

  /**
   * SneakyThrows lets the catch block rethrow an Exception without declaring it.
   */
  @SneakyThrows
  public Collection<MRCMANAGEMENT$VolumeUsage> collectUsage(
      Collection<ByteString> volumeIds) {
    Collection<MRCMANAGEMENT$VolumeUsage> result = new ArrayList<>();
    // An empty collection means every volume in the store. For example, PublicationTask and the
    // full message both pass an empty list.
    for (ByteString volumeId : volumeIds.isEmpty() ? store.getVolumeIds() : volumeIds) {
      // Volumes for which isVolumeActive returns true are skipped and do not appear in the result.
      if (store.isVolumeActive(volumeId)) {
        continue;
      }
      // Try-with-resources closes the session even when building or visiting fails.
      try (MetadataSession session =
          store.openVolume(volumeId, IsolationMode.NON_ISOLATED)) {
        MRCMANAGEMENT$VolumeUsage$Builder volumeUsage =
            MRCMANAGEMENT$VolumeUsage.newBuilder()
                .setVolumeUuidBytes(volumeId)
                .setTotalUsage(buildUsage(session));
        volumeUsage.setCatchUpRequiredFileCount(
            session.getCatchUpRequiredFileCount());
        assert volumeUsage.getCatchUpRequiredFileCount() >= 0;
        // Per-entity lists are filled before build, and the volume is added only if the whole
        // visit succeeds.
        session.visitAccounting(new UsageCallback(this, session, volumeUsage));
        result.add(volumeUsage.build());
      } catch (Exception ex) {
        // Errors that ReadTransaction.isExpected accepts skip this volume silently. (Session
        // errors arrive unchecked, hence the catch of Exception; nothing checked is rethrown.)
        if (!(ex instanceof ErrorResponseException) || !ReadTransaction.isExpected((ErrorResponseException) ex)) {
          // Any other failure ends the whole collection, so no partial result is returned.
          throw ex;
        }
      }
    }
    return result;
  }

  /**
   * Only positive counters are set, so zero fields keep the protobuf default. For example,
   * fileCount 3 with logicalBytes 0 sets only fileCount.
   */
  static MRCMANAGEMENT$VolumeUsage$EntityUsage buildEntityUsage(
      AccountingType valueType, byte[] entityBytes, VolumeCounters values,
      MetadataSession transaction) {
    // Checked only when assertions are enabled; the message names the volume, type and UTF-8
    // entity key.
    assert !values.hasGoneNegative() : String.format(
        "Accounting of volume %s, type %s has gone negative for key %s: %s",
        transaction.getVolumeName().toStringUtf8(), valueType,
        new String(entityBytes, StandardCharsets.UTF_8), values);
    MRCMANAGEMENT$VolumeUsage$Usage$Builder builder =
        MRCMANAGEMENT$VolumeUsage$Usage.newBuilder();
    if (values.getFileCount() > 0) {
      builder.setFileCount(values.getFileCount());
    }
    if (values.getErrorCount() > 0) {
      builder.setErrorCount(values.getErrorCount());
    }
    if (values.getLogicalBytes() > 0) {
      builder.setLogicalBytes(values.getLogicalBytes());
    }
    if (values.getHddPhysicalBytes() > 0) {
      builder.setHddPhysicalBytes(values.getHddPhysicalBytes());
    }
    if (values.getSsdPhysicalBytes() > 0) {
      builder.setSsdPhysicalBytes(values.getSsdPhysicalBytes());
    }
    if (values.getNvmePhysicalBytes() > 0) {
      builder.setNvmePhysicalBytes(values.getNvmePhysicalBytes());
    }
    if (values.getHddAllocatedBytes() > 0) {
      builder.setHddAllocatedBytes(values.getHddAllocatedBytes());
    }
    if (values.getSsdAllocatedBytes() > 0) {
      builder.setSsdAllocatedBytes(values.getSsdAllocatedBytes());
    }
    if (values.getNvmeAllocatedBytes() > 0) {
      builder.setNvmeAllocatedBytes(values.getNvmeAllocatedBytes());
    }
    return MRCMANAGEMENT$VolumeUsage$EntityUsage.newBuilder()
        .setEntityBytes(valueType.toEntityBytes(entityBytes)).setUsage(builder)
        .build();
  }

  /**
   * Unlike entity usage, every total field is set, including zeros, and directory, special-file
   * and retention counts appear only here. The checks below run only with assertions enabled and
   * report the cluster name.
   */
  private static MRCMANAGEMENT$VolumeUsage$Usage$Builder buildUsage(
      MetadataSession transaction) {

    MRCMANAGEMENT$VolumeUsage$Usage$Builder usage =
        MRCMANAGEMENT$VolumeUsage$Usage.newBuilder()
            .setFileCount(transaction.getFileCount())
            .setErrorCount(transaction.getErrorFileCount())
            .setDirectoryCount(transaction.getDirectoryCount())
            .setSpecialFilesCount(transaction.getSpecialFileCount())
            .setDeleteAfterRetentionFileCount(
                transaction.getDeleteAfterRetentionFileCount())
            .setLogicalBytes(transaction.getLogicalBytes())
            .setHddPhysicalBytes(transaction
                .getPhysicalBytesForDeviceClass(MRCDATAMODEL$DeviceClass.HDD))
            .setSsdPhysicalBytes(transaction
                .getPhysicalBytesForDeviceClass(MRCDATAMODEL$DeviceClass.SSD))
            .setNvmePhysicalBytes(transaction
                .getPhysicalBytesForDeviceClass(MRCDATAMODEL$DeviceClass.NVME))
            .setHddAllocatedBytes(transaction
                .getAllocatedBytesForDeviceClass(MRCDATAMODEL$DeviceClass.HDD))
            .setSsdAllocatedBytes(transaction
                .getAllocatedBytesForDeviceClass(MRCDATAMODEL$DeviceClass.SSD))
            .setNvmeAllocatedBytes(transaction
                .getAllocatedBytesForDeviceClass(MRCDATAMODEL$DeviceClass.NVME));
    assert usage.getFileCount() >= 0 : transaction.getClusterName();
    assert usage.getErrorCount() >= 0 : transaction.getClusterName();
    assert usage.getDirectoryCount() >= 0 : transaction.getClusterName();
    assert usage.getSpecialFilesCount() >= 0 : transaction.getClusterName();
    assert usage.getDeleteAfterRetentionFileCount() >= 0 : transaction
        .getClusterName();
    assert usage.getLogicalBytes() >= 0 : transaction.getClusterName();
    assert usage.getHddPhysicalBytes() >= 0 : transaction.getClusterName();
    assert usage.getSsdPhysicalBytes() >= 0 : transaction.getClusterName();
    assert usage.getNvmePhysicalBytes() >= 0 : transaction.getClusterName();
    assert usage.getHddAllocatedBytes() >= 0 : transaction.getClusterName();
    assert usage.getSsdAllocatedBytes() >= 0 : transaction.getClusterName();
    assert usage.getNvmeAllocatedBytes() >= 0 : transaction.getClusterName();
    return usage;
  }
}
