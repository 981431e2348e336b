/*
 * Describes one RPC interface, with id 20001 and name "MRCHIGHLEVEL", by mapping each numeric
 * procedure id to a readable name, to the default protobuf request message for that procedure, and
 * to a FIFO flag. The same 23 ids appear in getProcName, getRequestMessageForProc and in
 * MRCHIGHLEVELServiceSkeleton.call, so adding or renumbering a procedure means editing all three
 * switches together. The ids are not contiguous: 1, 16, 17, 21 and 26 have no case and fall to the
 * default branches.
 */
package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.rpc.RpcServiceDeclaration;

/**
 * Holds no fields, so its answers depend only on the procedure id passed in, and any instance
 * behaves the same as another.
 */
public final class MRCHIGHLEVELServiceSkeleton$Declaration implements RpcServiceDeclaration {

  @Override
  public long getInterfaceId() {
    return 20001L;
  }

  @Override
  public String getInterfaceName() {
    return "MRCHIGHLEVEL";
  }

  @Override
  public String getProcName(int procId) {
    // An unknown id yields the placeholder "n/a" instead of an exception, so a name can be
    // produced for any id; for example, procId 21 gives "n/a", while getRequestMessageForProc(21)
    // throws.
    switch (procId) {
      case 2:
         return "fsetattr";
      case 3:
         return "ftruncate";
      case 4:
         return "getattr";
      case 5:
         return "getxattr";
      case 6:
         return "link";
      case 7:
         return "listxattr";
      case 8:
         return "mkdir";
      case 9:
         return "open";
      case 10:
         return "readdir";
      case 11:
         return "readlink";
      case 12:
         return "removexattr";
      case 13:
         return "rename";
      case 14:
         return "rmdir";
      case 15:
         return "setattr";
      // Id 24 is listed out of numeric order, and case order has no effect in a switch; 16 and 17
      // have no case and end in the default.
      case 24:
         return "setxattrs";
      case 18:
         return "symlink";
      case 19:
         return "unlink";
      case 20:
         return "access";
      case 22:
         return "update_file_size";
      case 23:
         return "get_or_create_segment";
      case 25:
         return "setAcl";
      case 27:
         return "renew_multiple_credentials";
      case 28:
         return "getFileSizeAndTruncateEpoch";
      default:
        return "n/a";
    }
  }

  @Override
  public Message getRequestMessageForProc(int procId) throws ErrorResponseException {
    // Returns the protobuf default instance of the concrete request type, a prototype from which a
    // parser or builder for that type can be obtained, rather than a message holding request data.
    switch (procId) {
      case 2:
        return MRCHIGHLEVEL$fsetattrRequest.getDefaultInstance();
      case 3:
        return MRCHIGHLEVEL$FTruncateRequest.getDefaultInstance();
      case 4:
        return MRCHIGHLEVEL$getattrRequest.getDefaultInstance();
      case 5:
        return MRCHIGHLEVEL$getxattrRequest.getDefaultInstance();
      case 6:
        return MRCHIGHLEVEL$linkRequest.getDefaultInstance();
      case 7:
        return MRCHIGHLEVEL$listxattrRequest.getDefaultInstance();
      case 8:
        return MRCHIGHLEVEL$mkdirRequest.getDefaultInstance();
      case 9:
        return MRCHIGHLEVEL$openRequest.getDefaultInstance();
      case 10:
        return MRCHIGHLEVEL$readdirRequest.getDefaultInstance();
      case 11:
        return MRCHIGHLEVEL$readlinkRequest.getDefaultInstance();
      case 12:
        return MRCHIGHLEVEL$removexattrRequest.getDefaultInstance();
      case 13:
        return MRCHIGHLEVEL$renameRequest.getDefaultInstance();
      case 14:
        return MRCHIGHLEVEL$rmdirRequest.getDefaultInstance();
      case 15:
        return MRCHIGHLEVEL$setattrRequest.getDefaultInstance();
      case 24:
        return MRCHIGHLEVEL$setxattrsRequest.getDefaultInstance();
      case 18:
        return MRCHIGHLEVEL$symlinkRequest.getDefaultInstance();
      case 19:
        return MRCHIGHLEVEL$unlinkRequest.getDefaultInstance();
      case 20:
        return MRCHIGHLEVEL$accessRequest.getDefaultInstance();
      case 22:
        return MRCHIGHLEVEL$UpdateFileSizeRequest.getDefaultInstance();
      case 23:
        return MRCHIGHLEVEL$GetOrCreateSegmentRequest.getDefaultInstance();
      case 25:
        return MRCHIGHLEVEL$setaclRequest.getDefaultInstance();
      case 27:
        return MRCHIGHLEVEL$RenewMultipleCredentialsRequest.getDefaultInstance();
      case 28:
        return MRCHIGHLEVEL$GetFileSizeAndTruncateEpochRequest.getDefaultInstance();
      default:
        // An id with no case, for example 26, is rejected with INVALID_PROC_ID, the same error
        // that call raises, so the two switches must list the same ids.
        throw new ErrorResponseException(RPC$ErrorType.INVALID_PROC_ID,
                "Unknown procedure id: " + procId);
    }
  }

  @Override
  public boolean hasFifoSemantics(int procId) {
    // With only a default branch, every procedure id, known or unknown, reports false.
    switch (procId) {
      default:
        return false;
    }
  }
}
