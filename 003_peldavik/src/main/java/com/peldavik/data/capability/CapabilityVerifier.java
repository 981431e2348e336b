/*
 * Checks a client's file access capability before a file is accessed on this device. Both entry
 * points share verifySignature, which runs its checks in a fixed order: the global file id must
 * contain a colon, the signature must be valid, the capability must not be expired at the current
 * TimeSync time, and the local device must be permitted. After that, each entry point checks that
 * the storage file id begins with the capability's global file id. verifyFileId takes a String and
 * declares its exception. verifyCapability takes a ByteString and returns the SignedCapability.
 */
package com.peldavik.data.capability;

import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.common.capability.SharedSecretSource;
import com.peldavik.common.capability.SignedCapability;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.ByteStringUtil;
import lombok.SneakyThrows;

class CapabilityVerifier {
  /**
   * Incremented only for capabilities whose signature is valid but that have expired; expired
   * capabilities with a bad signature are not counted here.
   */
  final static Counter2 expiredCapabilityCounter = new Counter2("/osd/expired_capability", Metrics$MetricDescription$Unit.NO_UNIT, "Number of expired capabilities received");
  /**
   * Incremented once per verifySignature call that gets past the colon check and the
   * SignedCapability construction, before the signature result is known.
   */
  private final static Counter2 xcapVerifyCounter = new Counter2("/osd/xcap_verify", Metrics$MetricDescription$Unit.NO_UNIT, "Number of xcap verifications");

  private final static byte COLON = ':';
  private final long localDeviceId;
  private final SharedSecretSource signingKey;

  CapabilityVerifier(long localDeviceId, SharedSecretSource signingKey) {
    this.localDeviceId = localDeviceId;
    this.signingKey = signingKey;
  }

  void verifyFileId(ClientIdentity clientId, String storageFileId, FILEDATAMODEL$FileAccessCapability capability) throws ErrorResponseException {
    verifySignature(clientId, capability);
    // This is a prefix match, so any storage id that begins with the global id passes; an exact
    // match is not required.
    if (!storageFileId.startsWith(capability.getGlobalFileId())) {
      Logging.logMessage(Logging.LEVEL_WARN, this, "Capability from client '%s' not valid for file id: global:%s storage:%s", clientId, capability.getGlobalFileId(), storageFileId);
      throw new ErrorResponseException(RPC$ErrorType.CAPABILITY_INVALID, "Capability is not valid for file %s", storageFileId);
    }
  }

  /**
   * SneakyThrows lets the checked ErrorResponseException escape without a throws clause, so
   * callers will not be forced by the compiler to handle it.
   */
  @SneakyThrows
  SignedCapability verifyCapability(ClientIdentity clientId, ByteString storageFileId, FILEDATAMODEL$FileAccessCapability capability) {
    SignedCapability sc = verifySignature(clientId, capability);
    // The comparison is done on raw bytes; the storage id is decoded to UTF-8 only for the log
    // line and the error message.
    if (!storageFileId.startsWith(capability.getGlobalFileIdBytes())) {
      Logging.logMessage(Logging.LEVEL_WARN, this, "Capability from client '%s' not valid for file id: global:%s storage:%s", clientId, capability.getGlobalFileId(), storageFileId.toStringUtf8());
      throw new ErrorResponseException(RPC$ErrorType.CAPABILITY_INVALID, "Capability is not valid for file %s", storageFileId.toStringUtf8());
    }
    return sc;
  }

  @SneakyThrows
  private SignedCapability verifySignature(ClientIdentity clientId, FILEDATAMODEL$FileAccessCapability capability) {
    // A missing ':' fails through RpcChecks before any signature work, so this error does not
    // carry CAPABILITY_INVALID like the checks below.
    RpcChecks.checkArgument(ByteStringUtil.containsByte(capability.getGlobalFileIdBytes(), COLON),
        "Malformed global file identifier: %s", capability.getGlobalFileId());
    SignedCapability sc = new SignedCapability(signingKey, capability);
    xcapVerifyCounter.incrementBy(1);
    if (!sc.hasValidSignature()) {
      // The expiry check here only selects the message and log level; both paths reject with
      // CAPABILITY_INVALID.
      if (sc.isExpired(TimeSync.getMicros())) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Capability for file '%s' from client '%s' has invalid signature and is expired (client was likely offline for a longer period)", capability.getGlobalFileId(), clientId);
        throw new ErrorResponseException(RPC$ErrorType.CAPABILITY_INVALID, "Capability has invalid signature and is expired (client was likely offline for a longer period)");
      }
      Logging.logMessage(Logging.LEVEL_WARN, this, "Capability from client '%s' has invalid signature: %s", clientId, TextFormat.shortDebugString(capability));
      throw new ErrorResponseException(RPC$ErrorType.CAPABILITY_INVALID, "Capability has invalid signature");
    }
    // Reached only when the signature is valid. The clock is read again here, separately from the
    // read in the invalid-signature branch.
    if (sc.isExpired(TimeSync.getMicros())) {
      expiredCapabilityCounter.increment();
      throw new ErrorResponseException(RPC$ErrorType.CAPABILITY_INVALID, "Capability has expired");
    }
    // The device check runs last, so a capability that is both expired and lacking this device is
    // reported as expired.
    if (!sc.allowsDevice(localDeviceId)) {
      Logging.logMessage(Logging.LEVEL_WARN, this, "Capability from client '%s' does not include local device %d: %s",
          clientId, localDeviceId, TextFormat.shortDebugString(capability));
      throw new ErrorResponseException(RPC$ErrorType.CAPABILITY_INVALID, "Target device (%d) is not a permitted device", localDeviceId);
    }
    return sc;
  }
}
