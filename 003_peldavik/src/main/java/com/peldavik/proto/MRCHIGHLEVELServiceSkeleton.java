/*
 * Base class for a server-side handler of the MRCHIGHLEVEL interface: a subclass implements one
 * abstract method per procedure, and call routes each incoming request to the matching method by
 * procedure id. call does not parse anything itself; it only casts the already decoded message to
 * the concrete type for that id. It therefore relies on the message having been built from the
 * prototype that the Declaration returns for the same id. Each handler receives the RpcCall
 * alongside the request and returns nothing.
 */
package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcServiceDeclaration;
import com.peldavik.rpc.RpcServiceHandler;

public abstract class MRCHIGHLEVELServiceSkeleton implements RpcServiceHandler {

  /**
   * One declaration instance per handler, created at construction; its id table must stay in step
   * with the switch in call.
   */
  private final RpcServiceDeclaration declaration = new MRCHIGHLEVELServiceSkeleton$Declaration();

  @Override
  public RpcServiceDeclaration getDeclaration() {
    return declaration;
  }

  /**
   * Only the abstract methods that declare ErrorResponseException can let that checked exception
   * escape through call. Others, such as getattr or mkdir, must handle it inside the
   * implementation.
   */
  public abstract void fsetattr(MRCHIGHLEVEL$fsetattrRequest request,
      RpcCall call) throws ErrorResponseException;

  public abstract void ftruncate(MRCHIGHLEVEL$FTruncateRequest request,
      RpcCall call) throws ErrorResponseException;

  public abstract void getattr(MRCHIGHLEVEL$getattrRequest request,
      RpcCall call);

  public abstract void getxattr(MRCHIGHLEVEL$getxattrRequest request,
      RpcCall call);

  public abstract void link(MRCHIGHLEVEL$linkRequest request, RpcCall call)
      throws ErrorResponseException;

  public abstract void listxattr(MRCHIGHLEVEL$listxattrRequest request,
      RpcCall call);

  public abstract void mkdir(MRCHIGHLEVEL$mkdirRequest request, RpcCall call);

  public abstract void open(MRCHIGHLEVEL$openRequest request, RpcCall call)
      throws ErrorResponseException;

  public abstract void readdir(MRCHIGHLEVEL$readdirRequest request,
      RpcCall call);

  public abstract void readlink(MRCHIGHLEVEL$readlinkRequest request,
      RpcCall call) throws ErrorResponseException;

  public abstract void removexattr(MRCHIGHLEVEL$removexattrRequest request,
      RpcCall call);

  public abstract void rename(MRCHIGHLEVEL$renameRequest request, RpcCall call)
      throws ErrorResponseException;

  public abstract void rmdir(MRCHIGHLEVEL$rmdirRequest request, RpcCall call)
      throws ErrorResponseException;

  public abstract void setattr(MRCHIGHLEVEL$setattrRequest request,
      RpcCall call);

  public abstract void setxattrs(MRCHIGHLEVEL$setxattrsRequest request,
      RpcCall call);

  public abstract void symlink(MRCHIGHLEVEL$symlinkRequest request,
      RpcCall call) throws ErrorResponseException;

  public abstract void unlink(MRCHIGHLEVEL$unlinkRequest request, RpcCall call)
      throws ErrorResponseException;

  public abstract void access(MRCHIGHLEVEL$accessRequest request, RpcCall call)
      throws ErrorResponseException;

  /**
   * The method names match the strings from getProcName, including the snake_case ones such as
   * update_file_size, which keeps each procedure name traceable to its handler.
   */
  public abstract void update_file_size(MRCHIGHLEVEL$UpdateFileSizeRequest request,
      RpcCall call);

  public abstract void get_or_create_segment(
      MRCHIGHLEVEL$GetOrCreateSegmentRequest request,
      RpcCall call) throws ErrorResponseException;

  public abstract void setAcl(MRCHIGHLEVEL$setaclRequest request, RpcCall call);

  public abstract void renew_multiple_credentials(
      MRCHIGHLEVEL$RenewMultipleCredentialsRequest request,
      RpcCall call);

  public abstract void getFileSizeAndTruncateEpoch(
      MRCHIGHLEVEL$GetFileSizeAndTruncateEpochRequest request,
      RpcCall call) throws ErrorResponseException;

  /**
   * requestPayload is not passed on to any handler, so only the decoded message and the RpcCall
   * reach the subclass.
   */
  @Override
  public void call(int procId, RpcCall call, Message requestMessage,
      ReusableBuffer requestPayload) throws ErrorResponseException {
    // Each case casts to the type that getRequestMessageForProc returns for the same id. For
    // example, id 9 casts to MRCHIGHLEVEL$openRequest and calls open. A message of any other type
    // would fail the cast with ClassCastException rather than ErrorResponseException.
    switch (procId) {
      case 2:
        fsetattr((MRCHIGHLEVEL$fsetattrRequest) requestMessage, call);
        // Every branch returns immediately after its handler, so control never falls through into
        // the next case or the default throw.
        return;
      case 3:
        ftruncate((MRCHIGHLEVEL$FTruncateRequest) requestMessage, call);
        return;
      case 4:
        getattr((MRCHIGHLEVEL$getattrRequest) requestMessage, call);
        return;
      case 5:
        getxattr((MRCHIGHLEVEL$getxattrRequest) requestMessage, call);
        return;
      case 6:
        link((MRCHIGHLEVEL$linkRequest) requestMessage, call);
        return;
      case 7:
        listxattr((MRCHIGHLEVEL$listxattrRequest) requestMessage, call);
        return;
      case 8:
        mkdir((MRCHIGHLEVEL$mkdirRequest) requestMessage, call);
        return;
      case 9:
        open((MRCHIGHLEVEL$openRequest) requestMessage, call);
        return;
      case 10:
        readdir((MRCHIGHLEVEL$readdirRequest) requestMessage, call);
        return;
      case 11:
        readlink((MRCHIGHLEVEL$readlinkRequest) requestMessage, call);
        return;
      case 12:
        removexattr((MRCHIGHLEVEL$removexattrRequest) requestMessage, call);
        return;
      case 13:
        rename((MRCHIGHLEVEL$renameRequest) requestMessage, call);
        return;
      case 14:
        rmdir((MRCHIGHLEVEL$rmdirRequest) requestMessage, call);
        return;
      case 15:
        setattr((MRCHIGHLEVEL$setattrRequest) requestMessage, call);
        return;
      // Id 24 sits between 15 and 18 here, matching the declaration; the order does not matter,
      // but ids 16, 17, 21 and 26 have no case and reach the default.
      case 24:
        setxattrs((MRCHIGHLEVEL$setxattrsRequest) requestMessage, call);
        return;
      case 18:
        symlink((MRCHIGHLEVEL$symlinkRequest) requestMessage, call);
        return;
      case 19:
        unlink((MRCHIGHLEVEL$unlinkRequest) requestMessage, call);
        return;
      case 20:
        access((MRCHIGHLEVEL$accessRequest) requestMessage, call);
        return;
      case 22:
        update_file_size((MRCHIGHLEVEL$UpdateFileSizeRequest) requestMessage, call);
        return;
      case 23:
        // The cast is wrapped onto its own line only for length; the call still passes the same
        // two arguments as the other cases.
        get_or_create_segment(
            (MRCHIGHLEVEL$GetOrCreateSegmentRequest) requestMessage, call);
        return;
      case 25:
        setAcl((MRCHIGHLEVEL$setaclRequest) requestMessage, call);
        return;
      case 27:
        renew_multiple_credentials(
            (MRCHIGHLEVEL$RenewMultipleCredentialsRequest) requestMessage, call);
        return;
      case 28:
        getFileSizeAndTruncateEpoch(
            (MRCHIGHLEVEL$GetFileSizeAndTruncateEpochRequest) requestMessage, call);
        return;
      default:
        // An unknown id fails with INVALID_PROC_ID, matching the declaration's error, while
        // getProcName for the same id would only return "n/a".
        throw new ErrorResponseException(RPC$ErrorType.INVALID_PROC_ID,
            "Unknown procedure id: " + procId);
    }
  }
}
