package com.peldavik.s3.auth;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;

public class Grantee {
    private final GranteeType type;

    private final String value;

    /**
     * Non-null and non-empty only for grantee of Type user or group.
     */
    private final String posixValue;

    /**
     * Only for REQUESTING_USER, which carries neither value nor POSIX value.
     */
    Grantee(GranteeType granteeType) {
        this.type = granteeType;
        this.value = null;
        this.posixValue = null;
    }

    public Grantee(GranteeType granteeType, String value) {
        Preconditions.checkArgument(granteeType != null, "No valid grantee type specified.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(value), "No valid value specified for " + granteeType.toString()
                + " grantee.");

        this.type = granteeType;
        switch (type) {
        case USER:
        case GROUP:
            // USER and GROUP values take the form prefix, POSIX name, "/", value; for example
            // "<prefix>staff/42" gives posixValue "staff" and value "42". A value with a second
            // '/' is rejected.
            final String[] split = value.split("/");
            Preconditions.checkArgument(split.length == 2, "Invalid grantee assignment " + granteeType + ": " + value + ".");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(split[1]), "Invalid grantee assignment " + granteeType + ": " + value
                    + ".");
            this.posixValue = split[0].substring(granteeType.getPrefix().length());
            this.value = split[1];
            break;
        default:
            // Other types must not look like qualified USER or GROUP values.
            Preconditions.checkArgument(!value.startsWith(GranteeType.USER.prefix), value + " not of type " + granteeType);
            Preconditions.checkArgument(!value.startsWith(GranteeType.GROUP.prefix), value + " not of type " + granteeType);
            this.posixValue = null;
            this.value = value;
        }
    }

    public Grantee(GranteeType granteeType, String value, String posixValue) {
        Preconditions.checkArgument(granteeType != null, "No valid grantee type specified.");
        // A POSIX value is allowed only for USER and GROUP and is required for them.
        Preconditions.checkArgument(granteeType == GranteeType.USER || granteeType == GranteeType.GROUP
                || Strings.isNullOrEmpty(posixValue), "No valid grantee type specified.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(value), "No valid value specified for " + granteeType.toString()
                + " grantee.");
        Preconditions.checkArgument((granteeType != GranteeType.USER && granteeType != GranteeType.GROUP)
                || !Strings.isNullOrEmpty(posixValue), "No valid POSIX value specified for " + granteeType.toString() + " grantee.");
        Preconditions.checkArgument(granteeType == GranteeType.USER || !value.startsWith(GranteeType.USER.prefix), value
                + " not of type " + granteeType);
        Preconditions.checkArgument(granteeType == GranteeType.GROUP || !value.startsWith(GranteeType.GROUP.prefix), value
                + " not of type " + granteeType);

        this.type = granteeType;
        this.value = value;
        this.posixValue = posixValue;
    }

    /**
     * Returns type-specific value. Do not use when type =
     * GranteeType.REQUESTING_USER.
     */
    public String getValue() {
        assert type != GranteeType.REQUESTING_USER;
        return value;
    }

    public GranteeType getType() {
        return type;
    }

    /**
     * Do not use when type = GranteeType.REQUESTING_USER.
     */
    public boolean hasPosixValue() {
        assert type != GranteeType.REQUESTING_USER;
        return !Strings.isNullOrEmpty(posixValue);
    }

    /**
     * Do not use when type = GranteeType.REQUESTING_USER.
     */
    public String getPosixValue() {
        assert type != GranteeType.REQUESTING_USER;
        return posixValue;
    }

    /**
     * Get the field "xsi:type". E-mail and URI grantees have their own, all
     * others use that of ID.
     */
    public String getXsiType() {
        assert type != GranteeType.REQUESTING_USER;
        // USER, GROUP and all other types report ID's xsi type.
        switch (type) {
        case EMAIL_ADDRESS:
            return type.getXsiType();
        case URI:
            return type.getXsiType();
        }

        return GranteeType.ID.getXsiType();
    }

    /**
     * Gets the type name; all types other than e-mail and URI are named as ID.
     */
    public String getTypeName() {
        switch (type) {
        case EMAIL_ADDRESS:
            return type.toString();
        case URI:
            return type.toString();
        }

        return GranteeType.ID.toString();
    }

    /**
     * Returns the value and adds the POSIX value and the path separator if and
     * only if the grantee has a POSIX value. Result is equal to that returned
     * by {@link #getValue()} otherwise.
     */
    public String getQualifiedValue() {
        // Output has the same form the two-argument constructor parses, so USER and GROUP values
        // round-trip.
        return hasPosixValue() ? type.getPrefix() + posixValue + PredefinedGrantees.PATH_SEPARATOR + value : value;
    }

    /**
     * Returns the qualified value. Do not use when
     * type = GranteeType.REQUESTING_USER.
     */
    public String getAclValue() {
        assert type != GranteeType.REQUESTING_USER;
        return getQualifiedValue();
    }

    @Override
    public String toString() {
        return getTypeName() + "=" + getQualifiedValue();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Grantee) {
            final Grantee other = (Grantee) o;
            return type == other.getType() && Objects.equals(value, other.value)
                    && Objects.equals(posixValue, other.posixValue);
        } else {
            return false;
        }
    }

    /**
     * Consistent with {@link #equals(Object)}.
     */
    @Override
    public int hashCode() {
        // Equal grantees have the same type name and qualified value, so their strings and hashes
        // agree.
        return toString().hashCode();
    }
}
