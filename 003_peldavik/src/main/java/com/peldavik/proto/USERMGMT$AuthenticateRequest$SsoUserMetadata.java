/*
 * Holds a message of single-sign-on user details: a username, a role enum, a primary group, three
 * repeated string lists of groups and tenant ids, and an email. The stream constructor decodes
 * bytes into these fields, and the static parseFrom overloads delegate to PARSER. writeTo
 * re-encodes the fields, and getSerializedSize precomputes and caches the encoded size. Presence
 * of the four singular fields is kept as bits in bitField0_, which writeTo, getSerializedSize,
 * equals and hashCode all consult so that unset fields are skipped. New values go through the
 * Builder reached by newBuilder or toBuilder, and DEFAULT_INSTANCE serves as the shared empty
 * prototype.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/** 
 * Protobuf type {@code peldavik.dir.AuthenticateRequest.SsoUserMetadata}
 */
public  final class USERMGMT$AuthenticateRequest$SsoUserMetadata extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:peldavik.dir.AuthenticateRequest.SsoUserMetadata)
    USERMGMT$AuthenticateRequest$SsoUserMetadataOrBuilder {
    
     /**
      * Used when a builder produces a message; this body only passes the builder to the superclass
      * and assigns none of the fields declared here.
      */
     USERMGMT$AuthenticateRequest$SsoUserMetadata(GeneratedMessageV3.Builder builder) {
        super(builder);
    }
    /**
     * Puts every field in its empty state: strings to "", lists to the shared empty list, and
     * role_ to raw number 1. bitField0_ stays 0, so every has-method reports false.
     * DEFAULT_INSTANCE and the stream constructor both start from this state.
     */
    private USERMGMT$AuthenticateRequest$SsoUserMetadata() {
        username_ = "";
        role_ = 1;
        primaryGroup_ = "";
        // The shared empty list is never appended to; parsing replaces it with a fresh list when
        // the first element arrives (see the mutable_bitField0_ checks below).
        memberOfGroup_ = LazyStringArrayList.EMPTY;
        adminOfTenantId_ = LazyStringArrayList.EMPTY;
        memberOfTenantId_ = LazyStringArrayList.EMPTY;
        email_ = "";
    }
    
    /**
     * Overrides the base-class factory for a blank instance; it returns a new object each time,
     * not DEFAULT_INSTANCE.
     */
    protected Object newInstance(
        GeneratedMessageV3.UnusedPrivateParameter unused) {
        return new USERMGMT$AuthenticateRequest$SsoUserMetadata();
    }
    
    public final UnknownFieldSet
    getUnknownFields() {
        return this.unknownFields;
    }

    // Reads fields from the wire; repeated lists are made unmodifiable once reading ends.
    USERMGMT$AuthenticateRequest$SsoUserMetadata(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        // Starting from the defaults means any field absent from the input keeps its empty value,
        // and its presence bit stays clear.
        this();
        // A null registry is rejected up front, even though the registry is only passed on for
        // unknown-field handling.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Local bits mark which repeated lists were freshly allocated during this parse. They are
        // separate from bitField0_, so 0x08 here (member-of-group list) does not clash with the
        // 0x08 presence bit for email.
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // Each tag is the field number shifted left by three, ORed with the wire type. For
                // example, 26 is 3<<3|2: field 3 as a length-delimited string, and 16 is 2<<3|0:
                // field 2 as a varint. A tag of 0 marks the end of input.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    case 10: {
                        // Raw bytes are stored without UTF-8 checking; decoding to String happens
                        // lazily in the getter.
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000001;
                        username_ = bs;
                        break;
                    }
                    case 16: {
                        int rawValue = input.readEnum();
                        // A number with no matching UserRole constant is kept as a varint under
                        // field 2 in the unknown-field set, so it survives re-serialization. In
                        // that case hasRole stays false and role_ keeps its default.
                        if (USERDATAMODEL$UserRole.valueOf(rawValue) == null) {
                            unknownFieldsBuilder.mergeVarintField(2, rawValue);
                        } else {
                            bitField0_ |= 0x00000002;
                            role_ = rawValue;
                        }
                        break;
                    }
                    case 26: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000004;
                        primaryGroup_ = bs;
                        break;
                    }
                    case 34: {
                        ByteString bs = input.readBytes();
                        // The first element of a repeated field swaps the shared empty list for a
                        // fresh mutable one, and later elements append. Tags 34, 42 and 50 may
                        // arrive interleaved and any number of times.
                        if ((mutable_bitField0_ & 0x00000008) == 0) {
                            memberOfGroup_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000008;
                        }
                        memberOfGroup_.add(bs);
                        break;
                    }
                    case 42: {
                        ByteString bs = input.readBytes();
                        if ((mutable_bitField0_ & 0x00000010) == 0) {
                            adminOfTenantId_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000010;
                        }
                        adminOfTenantId_.add(bs);
                        break;
                    }
                    case 50: {
                        ByteString bs = input.readBytes();
                        if ((mutable_bitField0_ & 0x00000020) == 0) {
                            memberOfTenantId_ = new LazyStringArrayList();
                            mutable_bitField0_ |= 0x00000020;
                        }
                        memberOfTenantId_.add(bs);
                        break;
                    }
                    case 58: {
                        ByteString bs = input.readBytes();
                        // Email takes presence bit 0x08 because it is the fourth singular field;
                        // the repeated fields use no presence bits.
                        bitField0_ |= 0x00000008;
                        email_ = bs;
                        break;
                    }
                    default: {
                        // Unrecognized tags are stored in unknownFieldsBuilder. A false return, as
                        // for an end-group tag, stops the loop.
                        if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message to the exception, so callers can see what was
            // read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Other I/O errors are wrapped in the protobuf exception type, which also carries the
            // partial message.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike, so even a partial message ends with read-only
            // lists and a built unknown-field set. Lists that were never allocated are still the
            // shared empty list and need no wrapping.
            if ((mutable_bitField0_ & 0x00000008) != 0) {
                memberOfGroup_ = memberOfGroup_.getUnmodifiableView();
            }
            if ((mutable_bitField0_ & 0x00000010) != 0) {
                adminOfTenantId_ = adminOfTenantId_.getUnmodifiableView();
            }
            if ((mutable_bitField0_ & 0x00000020) != 0) {
                memberOfTenantId_ = memberOfTenantId_.getUnmodifiableView();
            }
            this.unknownFields = unknownFieldsBuilder.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor
        getDescriptor() {
        return USERMGMT.internal_static_peldavik_dir_AuthenticateRequest_SsoUserMetadata_descriptor;
    }

    protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
        // Binds the reflection accessors on first use, pairing this class with its Builder class.
        return USERMGMT.internal_static_peldavik_dir_AuthenticateRequest_SsoUserMetadata_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                USERMGMT$AuthenticateRequest$SsoUserMetadata.class, USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder.class);
    }
    /**
     * Presence bits for the singular fields: 0x01 username, 0x02 role, 0x04 primary group, 0x08
     * email. Repeated fields count as present when non-empty.
     */
    int bitField0_;
    public static final int USERNAME_FIELD_NUMBER = 1;
    /**
     * username_ holds either a String or a ByteString. getUsername decodes a ByteString as UTF-8
     * but caches the String only when the bytes are valid, so invalid input is decoded again on
     * each call. getUsernameBytes caches the encoded form in the other direction. The field is
     * volatile so a cached swap made by one thread is visible to others. primaryGroup_ and email_
     * follow the same scheme.
     */
    public boolean hasUsername(){return (bitField0_ & 0x00000001) != 0;}public String getUsername(){java.lang.Object ref=username_;if(ref instanceof String){return(String)ref;}else{com.google.protobuf.ByteString bs=(com.google.protobuf.ByteString)ref;String s=bs.toStringUtf8();if(bs.isValidUtf8()){username_=s;}return s;}}public com.google.protobuf.ByteString getUsernameBytes(){java.lang.Object ref=username_;if(ref instanceof String){com.google.protobuf.ByteString b=com.google.protobuf.ByteString.copyFromUtf8((String)ref);username_=b;return b;}else{return(com.google.protobuf.ByteString)ref;}}volatile java.lang.Object username_;
    
    public static final int ROLE_FIELD_NUMBER = 2;
    /**
     * getRole maps the stored number to a UserRole and falls back to SUPER_USER when no constant
     * matches. equals and hashCode compare role_ itself rather than the mapped constant.
     */
    public boolean hasRole(){return (bitField0_ & 0x00000002) != 0;}public USERDATAMODEL$UserRole getRole(){USERDATAMODEL$UserRole result=USERDATAMODEL$UserRole.valueOf(role_);return result==null?USERDATAMODEL$UserRole.SUPER_USER:result;}int role_;
    
    public static final int PRIMARY_GROUP_FIELD_NUMBER = 3;
    public boolean hasPrimaryGroup(){return (bitField0_ & 0x00000004) != 0;}public String getPrimaryGroup(){java.lang.Object ref=primaryGroup_;if(ref instanceof String){return(String)ref;}else{com.google.protobuf.ByteString bs=(com.google.protobuf.ByteString)ref;String s=bs.toStringUtf8();if(bs.isValidUtf8()){primaryGroup_=s;}return s;}}public com.google.protobuf.ByteString getPrimaryGroupBytes(){java.lang.Object ref=primaryGroup_;if(ref instanceof String){com.google.protobuf.ByteString b=com.google.protobuf.ByteString.copyFromUtf8((String)ref);primaryGroup_=b;return b;}else{return(com.google.protobuf.ByteString)ref;}}volatile java.lang.Object primaryGroup_;
    
    public static final int MEMBER_OF_GROUP_FIELD_NUMBER = 4;
    /**
     * List getters return the stored list, which after parsing is a read-only view. The index
     * getters throw for any index outside 0 to count minus one, as List.get does.
     */
    public com.google.protobuf.ProtocolStringList getMemberOfGroupList(){return memberOfGroup_;}public int getMemberOfGroupCount(){return memberOfGroup_.size();}public String getMemberOfGroup(int index){return memberOfGroup_.get(index);}public com.google.protobuf.ByteString getMemberOfGroupBytes(int index){return memberOfGroup_.getByteString(index);}com.google.protobuf.LazyStringList memberOfGroup_;
    
    public static final int ADMIN_OF_TENANT_ID_FIELD_NUMBER = 5;
    public com.google.protobuf.ProtocolStringList getAdminOfTenantIdList(){return adminOfTenantId_;}public int getAdminOfTenantIdCount(){return adminOfTenantId_.size();}public String getAdminOfTenantId(int index){return adminOfTenantId_.get(index);}public com.google.protobuf.ByteString getAdminOfTenantIdBytes(int index){return adminOfTenantId_.getByteString(index);}com.google.protobuf.LazyStringList adminOfTenantId_;
    
    public static final int MEMBER_OF_TENANT_ID_FIELD_NUMBER = 6;
    public com.google.protobuf.ProtocolStringList getMemberOfTenantIdList(){return memberOfTenantId_;}public int getMemberOfTenantIdCount(){return memberOfTenantId_.size();}public String getMemberOfTenantId(int index){return memberOfTenantId_.get(index);}public com.google.protobuf.ByteString getMemberOfTenantIdBytes(int index){return memberOfTenantId_.getByteString(index);}com.google.protobuf.LazyStringList memberOfTenantId_;
    
    public static final int EMAIL_FIELD_NUMBER = 7;
    public boolean hasEmail(){return (bitField0_ & 0x00000008) != 0;}public String getEmail(){java.lang.Object ref=email_;if(ref instanceof String){return(String)ref;}else{com.google.protobuf.ByteString bs=(com.google.protobuf.ByteString)ref;String s=bs.toStringUtf8();if(bs.isValidUtf8()){email_=s;}return s;}}public com.google.protobuf.ByteString getEmailBytes(){java.lang.Object ref=email_;if(ref instanceof String){com.google.protobuf.ByteString b=com.google.protobuf.ByteString.copyFromUtf8((String)ref);email_=b;return b;}else{return(com.google.protobuf.ByteString)ref;}}volatile java.lang.Object email_;
    /**
     * Cache for isInitialized, where -1 means not yet checked. The check shown only ever stores 1
     * and returns true.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * writeTo emits fields in number order: singular ones only when their presence bit is set,
     * each repeated element as its own tagged string, then the unknown fields. getSerializedSize
     * caches its total in memoizedSize. Each repeated element adds one tag byte because fields 4
     * to 6 have one-byte tags, so groups "a" and "bc" cost (1+1)+(1+2)+2 = 7 bytes. equals
     * compares presence before values and defers to super.equals for other types. hashCode caches
     * in memoizedHashCode, recomputes while that value is 0, and mixes in only present or
     * non-empty fields.
     */
    public final boolean isInitialized(){byte isInitialized=memoizedIsInitialized;if(isInitialized==1)return true;if(isInitialized==0)return false;memoizedIsInitialized=1;return true;}public void writeTo(CodedOutputStream output)
    throws java.io.IOException{if(((bitField0_&0x00000001)!=0)){GeneratedMessageV3.writeString(output,1,username_);}if(((bitField0_&0x00000002)!=0)){output.writeEnum(2,role_);}if(((bitField0_&0x00000004)!=0)){GeneratedMessageV3.writeString(output,3,primaryGroup_);}for(int i=0;i<memberOfGroup_.size();i++){GeneratedMessageV3.writeString(output,4,memberOfGroup_.getRaw(i));}for(int i=0;i<adminOfTenantId_.size();i++){GeneratedMessageV3.writeString(output,5,adminOfTenantId_.getRaw(i));}for(int i=0;i<memberOfTenantId_.size();i++){GeneratedMessageV3.writeString(output,6,memberOfTenantId_.getRaw(i));}if(((bitField0_&0x00000008)!=0)){GeneratedMessageV3.writeString(output,7,email_);}unknownFields.writeTo(output);}public int getSerializedSize(){int size=memoizedSize;if(size!=-1)return size;size=0;if(((bitField0_&0x00000001)!=0)){size+=GeneratedMessageV3.computeStringSize(1,username_);}if(((bitField0_&0x00000002)!=0)){size+=CodedOutputStream.computeEnumSize(2,role_);}if(((bitField0_&0x00000004)!=0)){size+=GeneratedMessageV3.computeStringSize(3,primaryGroup_);}{int dataSize=0;for(int i=0;i<memberOfGroup_.size();i++){dataSize+=computeStringSizeNoTag(memberOfGroup_.getRaw(i));}size+=dataSize;size+=1*getMemberOfGroupList().size();}{int dataSize=0;for(int i=0;i<adminOfTenantId_.size();i++){dataSize+=computeStringSizeNoTag(adminOfTenantId_.getRaw(i));}size+=dataSize;size+=1*getAdminOfTenantIdList().size();}{int dataSize=0;for(int i=0;i<memberOfTenantId_.size();i++){dataSize+=computeStringSizeNoTag(memberOfTenantId_.getRaw(i));}size+=dataSize;size+=1*getMemberOfTenantIdList().size();}if(((bitField0_&0x00000008)!=0)){size+=GeneratedMessageV3.computeStringSize(7,email_);}size+=unknownFields.getSerializedSize();memoizedSize=size;return size;}public boolean equals(final Object obj){if(obj==this){return true;}if(!(obj instanceof USERMGMT$AuthenticateRequest$SsoUserMetadata)){return super.equals(obj);}USERMGMT$AuthenticateRequest$SsoUserMetadata other=(USERMGMT$AuthenticateRequest$SsoUserMetadata)obj;if(hasUsername()!=other.hasUsername())return false;if(hasUsername()){if(!getUsername().equals(other.getUsername()))return false;}if(hasRole()!=other.hasRole())return false;if(hasRole()){if(role_!=other.role_)return false;}if(hasPrimaryGroup()!=other.hasPrimaryGroup())return false;if(hasPrimaryGroup()){if(!getPrimaryGroup().equals(other.getPrimaryGroup()))return false;}if(!getMemberOfGroupList().equals(other.getMemberOfGroupList()))return false;if(!getAdminOfTenantIdList().equals(other.getAdminOfTenantIdList()))return false;if(!getMemberOfTenantIdList().equals(other.getMemberOfTenantIdList()))return false;if(hasEmail()!=other.hasEmail())return false;if(hasEmail()){if(!getEmail().equals(other.getEmail()))return false;}if(!unknownFields.equals(other.unknownFields))return false;return true;}public int hashCode(){if(memoizedHashCode!=0){return memoizedHashCode;}int hash=41;hash=(19*hash)+getDescriptor().hashCode();if(hasUsername()){hash=(37*hash)+USERNAME_FIELD_NUMBER;hash=(53*hash)+getUsername().hashCode();}if(hasRole()){hash=(37*hash)+ROLE_FIELD_NUMBER;hash=(53*hash)+role_;}if(hasPrimaryGroup()){hash=(37*hash)+PRIMARY_GROUP_FIELD_NUMBER;hash=(53*hash)+getPrimaryGroup().hashCode();}if(getMemberOfGroupCount()>0){hash=(37*hash)+MEMBER_OF_GROUP_FIELD_NUMBER;hash=(53*hash)+getMemberOfGroupList().hashCode();}if(getAdminOfTenantIdCount()>0){hash=(37*hash)+ADMIN_OF_TENANT_ID_FIELD_NUMBER;hash=(53*hash)+getAdminOfTenantIdList().hashCode();}if(getMemberOfTenantIdCount()>0){hash=(37*hash)+MEMBER_OF_TENANT_ID_FIELD_NUMBER;hash=(53*hash)+getMemberOfTenantIdList().hashCode();}if(hasEmail()){hash=(37*hash)+EMAIL_FIELD_NUMBER;hash=(53*hash)+getEmail().hashCode();}hash=(29*hash)+unknownFields.hashCode();memoizedHashCode=hash;return hash;}public static USERMGMT$AuthenticateRequest$SsoUserMetadata parseFrom(
        java.nio.ByteBuffer data)
        throws InvalidProtocolBufferException {
        // Each byte-source overload hands its input to PARSER and throws
        // InvalidProtocolBufferException on malformed data.
        return (USERMGMT$AuthenticateRequest$SsoUserMetadata) PARSER.parseFrom(data);
    }
    public static USERMGMT$AuthenticateRequest$SsoUserMetadata parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return (USERMGMT$AuthenticateRequest$SsoUserMetadata) PARSER.parseFrom(data,extensionRegistry);
    }
    public static USERMGMT$AuthenticateRequest$SsoUserMetadata parseFrom(
        com.google.protobuf.ByteString data)
        throws InvalidProtocolBufferException {
        return (USERMGMT$AuthenticateRequest$SsoUserMetadata) PARSER.parseFrom(data);
    }
    public static USERMGMT$AuthenticateRequest$SsoUserMetadata parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return (USERMGMT$AuthenticateRequest$SsoUserMetadata) PARSER.parseFrom(data,extensionRegistry);
    }
    public static USERMGMT$AuthenticateRequest$SsoUserMetadata parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
        return (USERMGMT$AuthenticateRequest$SsoUserMetadata) PARSER.parseFrom(data);
    }
    public static USERMGMT$AuthenticateRequest$SsoUserMetadata parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        return (USERMGMT$AuthenticateRequest$SsoUserMetadata) PARSER.parseFrom(data,extensionRegistry);
    }
    /**
     * Stream overloads go through parseWithIOException, so read failures surface as plain
     * IOException rather than only the protobuf subtype.
     */
    public static USERMGMT$AuthenticateRequest$SsoUserMetadata parseFrom(java.io.InputStream input)
        throws java.io.IOException {
        return (USERMGMT$AuthenticateRequest$SsoUserMetadata) GeneratedMessageV3
            .parseWithIOException(PARSER,input);
    }
    public static USERMGMT$AuthenticateRequest$SsoUserMetadata parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
        return (USERMGMT$AuthenticateRequest$SsoUserMetadata) GeneratedMessageV3
            .parseWithIOException(PARSER,input,extensionRegistry);
    }
    /**
     * The delimited forms first read a varint length, which lets several messages share one
     * stream; each call consumes one message.
     */
    public static USERMGMT$AuthenticateRequest$SsoUserMetadata parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
        return (USERMGMT$AuthenticateRequest$SsoUserMetadata) GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER,input);
    }
    public static USERMGMT$AuthenticateRequest$SsoUserMetadata parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
        return (USERMGMT$AuthenticateRequest$SsoUserMetadata) GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER,input,extensionRegistry);
    }
    public static USERMGMT$AuthenticateRequest$SsoUserMetadata parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
        return (USERMGMT$AuthenticateRequest$SsoUserMetadata) GeneratedMessageV3
            .parseWithIOException(PARSER,input);
    }
    public static USERMGMT$AuthenticateRequest$SsoUserMetadata parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
        return (USERMGMT$AuthenticateRequest$SsoUserMetadata) GeneratedMessageV3
            .parseWithIOException(PARSER,input,extensionRegistry);
    }
    
    public USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder newBuilderForType() { return newBuilder(); }
    public static USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder newBuilder() {
        // Builders start from DEFAULT_INSTANCE, whose toBuilder yields a fresh empty builder. The
        // prototype overload then merges the given message into it.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder newBuilder(USERMGMT$AuthenticateRequest$SsoUserMetadata prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    public USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder toBuilder() {
        // The default instance holds only empty values, so it skips the merge and returns a bare
        // builder.
        return this == DEFAULT_INSTANCE
            ? new USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder() : new USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder().mergeFrom(this);
    }
    
    @Override
    protected USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder newBuilderForType(
        GeneratedMessageV3.BuilderParent parent) {
        // Builder attached to the given parent, used when this message is edited as a nested part
        // of another builder.
        USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder builder = new USERMGMT$AuthenticateRequest$SsoUserMetadata$Builder(parent);
        return builder;
    }
    /**
     * Shared empty message, built once in the static initializer. getDefaultInstance,
     * getDefaultInstanceForType and both newBuilder overloads use it.
     */
    private static final USERMGMT$AuthenticateRequest$SsoUserMetadata DEFAULT_INSTANCE;
    static {
        DEFAULT_INSTANCE = new USERMGMT$AuthenticateRequest$SsoUserMetadata();
    }
    
    public static USERMGMT$AuthenticateRequest$SsoUserMetadata getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
    
    /**
     * Single parser instance: parser() and getParserForType return it, and every parseFrom
     * overload goes through it.
     */
    public static final Parser<USERMGMT$AuthenticateRequest$SsoUserMetadata> PARSER =new SsoUserMetadataParser();
    public static Parser parser(){
        return PARSER;
    }

    @Override
    public Parser getParserForType() {
        return PARSER;
    }

    public USERMGMT$AuthenticateRequest$SsoUserMetadata getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }
    
}
