package com.peldavik.s3.auth;

/**
 * Kinds of ACL grantees. toString gives the element name of the grantee value in ACL XML,
 * getXsiType the xsi:type attribute. USER and GROUP are POSIX principals, written with their
 * prefix as "prefix posix-name/value".
 */
public enum GranteeType {
    ID("ID", "CanonicalUser", ""),
    EMAIL_ADDRESS("EmailAddress", "AmazonCustomerByEmail", ""),
    URI("URI", "Group", ""),
    USER("ID", "CanonicalUser", "user:"),
    GROUP("ID", "CanonicalUser", "group:"),
    REQUESTING_USER("ID", "CanonicalUser", "");

    private final String elementName;
    private final String xsiType;
    final String prefix;

    GranteeType(String elementName, String xsiType, String prefix) {
        this.elementName = elementName;
        this.xsiType = xsiType;
        this.prefix = prefix;
    }

    public String getXsiType() {
        return xsiType;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public String toString() {
        return elementName;
    }
}
