package com.peldavik.rpc;

import com.google.common.hash.Hashing;
import com.google.protobuf.ByteString;
import com.peldavik.proto.RPC$RPCHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Signs request headers: SipHash-2-4 over the serialized header, keyed with the first 16 bytes of
 * the secret (SIPHASH_16).
 */
public final class RequestSigner {

  private RequestSigner() {
  }

  public static ByteString sign(RPC$RPCHeader header, byte[] secret) {
    ByteBuffer key = ByteBuffer.wrap(Arrays.copyOf(secret, 16)).order(ByteOrder.LITTLE_ENDIAN);
    return ByteString.copyFrom(Hashing.sipHash24(key.getLong(), key.getLong())
        .hashBytes(header.toByteArray()).asBytes());
  }
}
