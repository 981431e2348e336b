/*
 * Sends calls to a remote interface over one shared RpcChannel, addressing each procedure by an
 * interface id and a procedure id taken from MRCHIGHLEVELServiceConstants. Every operation comes
 * in three forms. The first sends a typed request and reports through an RpcControl that the
 * caller supplies. The Untyped form sends any protobuf Message under the same procedure id. The
 * blocking form builds its own RpcControl from the response type's default instance, calls the
 * first form, and returns control.get() cast to that type. Each client method name is also a name
 * string in the constants class, so name lookup there yields the id sent here.
 */
package com.peldavik.proto;

import com.google.protobuf.Message;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChannel;

/**
 * Apart from the channel, the client keeps no state between calls. All per-call state lives in the
 * RpcControl handed to or created by each method.
 */
public class MRCHIGHLEVELServiceClient {

    /**
     * Every request goes through this transport. It is set once by a constructor and never
     * replaced, and it is null only for instances made by the protected constructor.
     */
    private final RpcChannel channel;

    /**
     * Stores the channel without checking it. A null channel still prints as 'no channel' in
     * toString, but every RPC method dereferences it and would throw NullPointerException.
     */
    public MRCHIGHLEVELServiceClient(RpcChannel channel) {
        this.channel = channel;
    }

    /**
     * Leaves the channel null. toString copes with that, but the RPC methods use channel without a
     * null check, so on such an instance they throw NullPointerException unless a subclass
     * overrides them.
     */
    protected MRCHIGHLEVELServiceClient() {
        this.channel = null;
    }

    @Override
    public String toString() {
        // Falls back to the text 'no channel' so that instances without a channel can still be
        // printed.
        return "MRCHIGHLEVELServiceClient[" +
                (channel != null ? channel.toString() : "no channel") + "]";
    }

    /**
     * Passes the request to the channel under INTERFACE_ID and PROC_ID_FSETATTR (2) and does not
     * read a result itself. The outcome is obtained afterwards through control, the way the
     * blocking overload does with control.get(). The trailing arguments are fixed as null,
     * control, null, 0 in every method of this class.
     */
    public void fsetattr(MRCHIGHLEVEL$fsetattrRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_FSETATTR, request, null, control, null, 0);
    }

    /**
     * Same procedure id as the typed form, but it accepts any Message. Nothing checks at compile
     * time that the request fits fsetattr: whatever is passed goes unchanged to sendRequest.
     */
    public void fsetattrUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_FSETATTR, request, null, control, null, 0);
    }

    /**
     * Seeds a fresh RpcControl with the fsetattrResponse default instance, sends through the
     * two-argument overload, then casts control.get() to that same class. When editing, keep the
     * prototype class and the cast class identical, or the cast can fail with ClassCastException.
     */
    public MRCHIGHLEVEL$fsetattrResponse fsetattr(MRCHIGHLEVEL$fsetattrRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$fsetattrResponse.getDefaultInstance());
        fsetattr(request, control);
        return (MRCHIGHLEVEL$fsetattrResponse) control.get();
    }

    /**
     * Sends under PROC_ID_FTRUNCATE, which is 3. The method name 'ftruncate' is the same string
     * that getProcIdForMessageName maps to 3. The request and response classes use the different
     * spelling FTruncate.
     */
    public void ftruncate(MRCHIGHLEVEL$FTruncateRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_FTRUNCATE, request, null, control, null, 0);
    }

    public void ftruncateUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_FTRUNCATE, request, null, control, null, 0);
    }

    public MRCHIGHLEVEL$FTruncateResponse ftruncate(MRCHIGHLEVEL$FTruncateRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$FTruncateResponse.getDefaultInstance());
        ftruncate(request, control);
        return (MRCHIGHLEVEL$FTruncateResponse) control.get();
    }

    /**
     * Follows the same pattern under PROC_ID_GETATTR (4). The procedure id is the only thing that
     * distinguishes one operation's send from another's.
     */
    public void getattr(MRCHIGHLEVEL$getattrRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_GETATTR, request, null, control, null, 0);
    }

    public void getattrUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_GETATTR, request, null, control, null, 0);
    }

    public MRCHIGHLEVEL$getattrResponse getattr(MRCHIGHLEVEL$getattrRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$getattrResponse.getDefaultInstance());
        getattr(request, control);
        return (MRCHIGHLEVEL$getattrResponse) control.get();
    }

    public void getxattr(MRCHIGHLEVEL$getxattrRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_GETXATTR, request, null, control, null, 0);
    }

    public void getxattrUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_GETXATTR, request, null, control, null, 0);
    }

    /**
     * The blocking getxattr returns whatever control.get() yields after the send. This method adds
     * no error handling, timeout or retry of its own.
     */
    public MRCHIGHLEVEL$getxattrResponse getxattr(MRCHIGHLEVEL$getxattrRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$getxattrResponse.getDefaultInstance());
        getxattr(request, control);
        return (MRCHIGHLEVEL$getxattrResponse) control.get();
    }

    public void link(MRCHIGHLEVEL$linkRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_LINK, request, null, control, null, 0);
    }

    public void linkUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_LINK, request, null, control, null, 0);
    }

    public MRCHIGHLEVEL$linkResponse link(MRCHIGHLEVEL$linkRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$linkResponse.getDefaultInstance());
        link(request, control);
        return (MRCHIGHLEVEL$linkResponse) control.get();
    }

    public void listxattr(MRCHIGHLEVEL$listxattrRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_LISTXATTR, request, null, control, null, 0);
    }

    public void listxattrUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_LISTXATTR, request, null, control, null, 0);
    }

    public MRCHIGHLEVEL$listxattrResponse listxattr(MRCHIGHLEVEL$listxattrRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$listxattrResponse.getDefaultInstance());
        listxattr(request, control);
        return (MRCHIGHLEVEL$listxattrResponse) control.get();
    }

    /**
     * Sends under PROC_ID_MKDIR (8), which is also what getProcIdForMessageName('mkdir') returns.
     */
    public void mkdir(MRCHIGHLEVEL$mkdirRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_MKDIR, request, null, control, null, 0);
    }

    public void mkdirUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_MKDIR, request, null, control, null, 0);
    }

    public MRCHIGHLEVEL$mkdirResponse mkdir(MRCHIGHLEVEL$mkdirRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$mkdirResponse.getDefaultInstance());
        mkdir(request, control);
        return (MRCHIGHLEVEL$mkdirResponse) control.get();
    }

    public void open(MRCHIGHLEVEL$openRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_OPEN, request, null, control, null, 0);
    }

    public void openUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_OPEN, request, null, control, null, 0);
    }

    /**
     * The request is MRCHIGHLEVEL$openRequest, but the prototype and the cast use
     * MRCLOWLEVEL$openResponse. Callers therefore get the low-level open message back, not an
     * MRCHIGHLEVEL response type.
     */
    public MRCLOWLEVEL$openResponse open(MRCHIGHLEVEL$openRequest request) {
        RpcControl control = new RpcControl(MRCLOWLEVEL$openResponse.getDefaultInstance());
        open(request, control);
        return (MRCLOWLEVEL$openResponse) control.get();
    }

    public void readdir(MRCHIGHLEVEL$readdirRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_READDIR, request, null, control, null, 0);
    }

    public void readdirUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_READDIR, request, null, control, null, 0);
    }

    /**
     * Returns MRCLOWLEVEL$DirectoryEntries rather than a readdir-specific response. Both the
     * RpcControl prototype and the cast use that class, so changing one means changing the other.
     */
    public MRCLOWLEVEL$DirectoryEntries readdir(MRCHIGHLEVEL$readdirRequest request) {
        RpcControl control = new RpcControl(MRCLOWLEVEL$DirectoryEntries.getDefaultInstance());
        readdir(request, control);
        return (MRCLOWLEVEL$DirectoryEntries) control.get();
    }

    public void readlink(MRCHIGHLEVEL$readlinkRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_READLINK, request, null, control, null, 0);
    }

    public void readlinkUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_READLINK, request, null, control, null, 0);
    }

    public MRCHIGHLEVEL$readlinkResponse readlink(MRCHIGHLEVEL$readlinkRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$readlinkResponse.getDefaultInstance());
        readlink(request, control);
        return (MRCHIGHLEVEL$readlinkResponse) control.get();
    }

    public void removexattr(MRCHIGHLEVEL$removexattrRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_REMOVEXATTR, request, null, control, null, 0);
    }

    public void removexattrUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_REMOVEXATTR, request, null, control, null, 0);
    }

    public MRCHIGHLEVEL$removexattrResponse removexattr(MRCHIGHLEVEL$removexattrRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$removexattrResponse.getDefaultInstance());
        removexattr(request, control);
        return (MRCHIGHLEVEL$removexattrResponse) control.get();
    }

    /**
     * Sends under PROC_ID_RENAME (13). Like every typed form, it relies on the caller's control
     * already carrying a suitable response prototype.
     */
    public void rename(MRCHIGHLEVEL$renameRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_RENAME, request, null, control, null, 0);
    }

    public void renameUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_RENAME, request, null, control, null, 0);
    }

    public MRCHIGHLEVEL$renameResponse rename(MRCHIGHLEVEL$renameRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$renameResponse.getDefaultInstance());
        rename(request, control);
        return (MRCHIGHLEVEL$renameResponse) control.get();
    }

    public void rmdir(MRCHIGHLEVEL$rmdirRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_RMDIR, request, null, control, null, 0);
    }

    public void rmdirUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_RMDIR, request, null, control, null, 0);
    }

    public MRCHIGHLEVEL$rmdirResponse rmdir(MRCHIGHLEVEL$rmdirRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$rmdirResponse.getDefaultInstance());
        rmdir(request, control);
        return (MRCHIGHLEVEL$rmdirResponse) control.get();
    }

    public void setattr(MRCHIGHLEVEL$setattrRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_SETATTR, request, null, control, null, 0);
    }

    public void setattrUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_SETATTR, request, null, control, null, 0);
    }

    public MRCHIGHLEVEL$setattrResponse setattr(MRCHIGHLEVEL$setattrRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$setattrResponse.getDefaultInstance());
        setattr(request, control);
        return (MRCHIGHLEVEL$setattrResponse) control.get();
    }

    /**
     * The procedure id here is 24, even though the neighbouring ids run 15, 18, 19. The number
     * comes only from the constant, so a method's position in this class says nothing about its
     * id.
     */
    public void setxattrs(MRCHIGHLEVEL$setxattrsRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_SETXATTRS, request, null, control, null, 0);
    }

    public void setxattrsUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_SETXATTRS, request, null, control, null, 0);
    }

    public MRCHIGHLEVEL$setxattrsResponse setxattrs(MRCHIGHLEVEL$setxattrsRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$setxattrsResponse.getDefaultInstance());
        setxattrs(request, control);
        return (MRCHIGHLEVEL$setxattrsResponse) control.get();
    }

    public void symlink(MRCHIGHLEVEL$symlinkRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_SYMLINK, request, null, control, null, 0);
    }

    public void symlinkUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_SYMLINK, request, null, control, null, 0);
    }

    public MRCHIGHLEVEL$symlinkResponse symlink(MRCHIGHLEVEL$symlinkRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$symlinkResponse.getDefaultInstance());
        symlink(request, control);
        return (MRCHIGHLEVEL$symlinkResponse) control.get();
    }

    /**
     * Sends under PROC_ID_UNLINK (19), the id that getProcIdForMessageName('unlink') also returns.
     */
    public void unlink(MRCHIGHLEVEL$unlinkRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_UNLINK, request, null, control, null, 0);
    }

    public void unlinkUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_UNLINK, request, null, control, null, 0);
    }

    public MRCHIGHLEVEL$unlinkResponse unlink(MRCHIGHLEVEL$unlinkRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$unlinkResponse.getDefaultInstance());
        unlink(request, control);
        return (MRCHIGHLEVEL$unlinkResponse) control.get();
    }

    public void access(MRCHIGHLEVEL$accessRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_ACCESS, request, null, control, null, 0);
    }

    /**
     * With any Untyped variant, the caller must also build control with the right response
     * prototype. No overload here does that for untyped requests.
     */
    public void accessUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_ACCESS, request, null, control, null, 0);
    }

    public MRCHIGHLEVEL$accessResponse access(MRCHIGHLEVEL$accessRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$accessResponse.getDefaultInstance());
        access(request, control);
        return (MRCHIGHLEVEL$accessResponse) control.get();
    }

    /**
     * The underscore spelling matches the NAME_UPDATE_FILE_SIZE string exactly, so
     * getProcIdForMessageName('update_file_size') yields 22, the same id this method sends.
     */
    public void update_file_size(MRCHIGHLEVEL$UpdateFileSizeRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_UPDATE_FILE_SIZE, request, null, control, null, 0);
    }

    public void update_file_sizeUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_UPDATE_FILE_SIZE, request, null, control, null, 0);
    }

    public MRCHIGHLEVEL$UpdateFileSizeResponse update_file_size(MRCHIGHLEVEL$UpdateFileSizeRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$UpdateFileSizeResponse.getDefaultInstance());
        update_file_size(request, control);
        return (MRCHIGHLEVEL$UpdateFileSizeResponse) control.get();
    }

    /**
     * Sends under PROC_ID_GET_OR_CREATE_SEGMENT (23). The Java method name keeps the underscores
     * of the name string, while the message classes are in camel case.
     */
    public void get_or_create_segment(MRCHIGHLEVEL$GetOrCreateSegmentRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_GET_OR_CREATE_SEGMENT, request, null, control, null, 0);
    }

    public void get_or_create_segmentUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_GET_OR_CREATE_SEGMENT, request, null, control, null, 0);
    }

    public MRCHIGHLEVEL$GetOrCreateSegmentResponse get_or_create_segment(MRCHIGHLEVEL$GetOrCreateSegmentRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$GetOrCreateSegmentResponse.getDefaultInstance());
        get_or_create_segment(request, control);
        return (MRCHIGHLEVEL$GetOrCreateSegmentResponse) control.get();
    }

    /**
     * The Java method and the name string are both 'setAcl', but the message classes are spelled
     * setacl. Because the name lookup is case-sensitive, only 'setAcl' resolves to 25.
     */
    public void setAcl(MRCHIGHLEVEL$setaclRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_SETACL, request, null, control, null, 0);
    }

    public void setAclUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_SETACL, request, null, control, null, 0);
    }

    public MRCHIGHLEVEL$setaclResponse setAcl(MRCHIGHLEVEL$setaclRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$setaclResponse.getDefaultInstance());
        setAcl(request, control);
        return (MRCHIGHLEVEL$setaclResponse) control.get();
    }

    /**
     * Sends under PROC_ID_RENEW_MULTIPLE_CREDENTIALS (27). The request type carries whatever set
     * of credentials the caller built, and the client passes it through unchanged.
     */
    public void renew_multiple_credentials(MRCHIGHLEVEL$RenewMultipleCredentialsRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_RENEW_MULTIPLE_CREDENTIALS, request, null, control, null, 0);
    }

    public void renew_multiple_credentialsUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_RENEW_MULTIPLE_CREDENTIALS, request, null, control, null, 0);
    }

    /**
     * Blocks in the same way as the other blocking forms. The prototype and the cast both name
     * RenewMultipleCredentialsResponse.
     */
    public MRCHIGHLEVEL$RenewMultipleCredentialsResponse renew_multiple_credentials(MRCHIGHLEVEL$RenewMultipleCredentialsRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$RenewMultipleCredentialsResponse.getDefaultInstance());
        renew_multiple_credentials(request, control);
        return (MRCHIGHLEVEL$RenewMultipleCredentialsResponse) control.get();
    }

    /**
     * Sends under PROC_ID_GETFILESIZEANDTRUNCATEEPOCH (28), the highest id in use.
     */
    public void getFileSizeAndTruncateEpoch(MRCHIGHLEVEL$GetFileSizeAndTruncateEpochRequest request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_GETFILESIZEANDTRUNCATEEPOCH, request, null, control, null, 0);
    }

    public void getFileSizeAndTruncateEpochUntyped(Message request, RpcControl control) {
        channel.sendRequest(MRCHIGHLEVELServiceConstants.INTERFACE_ID,
                MRCHIGHLEVELServiceConstants.PROC_ID_GETFILESIZEANDTRUNCATEEPOCH, request, null, control, null, 0);
    }

    /**
     * Builds the control from the GetFileSizeAndTruncateEpochResponse default instance, sends
     * through the typed overload and casts the result back to that class. There is no check
     * between the send and the cast.
     */
    public MRCHIGHLEVEL$GetFileSizeAndTruncateEpochResponse getFileSizeAndTruncateEpoch(MRCHIGHLEVEL$GetFileSizeAndTruncateEpochRequest request) {
        RpcControl control = new RpcControl(MRCHIGHLEVEL$GetFileSizeAndTruncateEpochResponse.getDefaultInstance());
        getFileSizeAndTruncateEpoch(request, control);
        return (MRCHIGHLEVEL$GetFileSizeAndTruncateEpochResponse) control.get();
    }
}
