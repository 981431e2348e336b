/*
 * Read access to the single-sign-on user fields, implemented by the message class above. Singular
 * fields pair a has-method that reports presence with getters for the String and its UTF-8 bytes.
 * Repeated fields offer the whole list, a count, and per-index String and bytes access.
 */
package com.peldavik.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface USERMGMT$AuthenticateRequest$SsoUserMetadataOrBuilder extends
    // @@protoc_insertion_point(interface_extends:peldavik.dir.AuthenticateRequest.SsoUserMetadata)
    MessageOrBuilder {
    
    
    boolean hasUsername();public String getUsername();public ByteString getUsernameBytes();
    
    
    /**
     * Role has no bytes form; the message's getRole maps unknown numbers to a fallback constant.
     */
    boolean hasRole();public USERDATAMODEL$UserRole getRole();
    
    
    boolean hasPrimaryGroup();public String getPrimaryGroup();public ByteString getPrimaryGroupBytes();
    
    
    java.util.List<String>getMemberOfGroupList();public int getMemberOfGroupCount();public String getMemberOfGroup(int index);public ByteString getMemberOfGroupBytes(int index);
    
    
    java.util.List<String>getAdminOfTenantIdList();public int getAdminOfTenantIdCount();public String getAdminOfTenantId(int index);public ByteString getAdminOfTenantIdBytes(int index);
    
    
    java.util.List<String>getMemberOfTenantIdList();public int getMemberOfTenantIdCount();public String getMemberOfTenantId(int index);public ByteString getMemberOfTenantIdBytes(int index);
    
    
    boolean hasEmail();public String getEmail();public ByteString getEmailBytes();
}
