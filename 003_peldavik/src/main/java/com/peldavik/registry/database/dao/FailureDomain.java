package com.peldavik.registry.database.dao;

import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.POLICIESDATAMODEL$FailureDomainPlacementPolicy$Type;

/**
 * The types of failure domains.
 *
 * <p>registry configurations can refer to failure domains
 * either using the low-level failure domain type as defined in the global configuration or
 * using the corresponding failure domain.</p>
 *
 */
public enum FailureDomain {
    /**
     * A missing failure domain.
     */
    NONE(null),

    /**
     * Each constant wraps the global configuration type of the same name. NONE wraps null.
     */
    MACHINE(GLOBALCONFIGURATION$FailureDomainType.MACHINE),
    RACK(GLOBALCONFIGURATION$FailureDomainType.RACK),
    ROOM(GLOBALCONFIGURATION$FailureDomainType.ROOM),
    CLUSTER(GLOBALCONFIGURATION$FailureDomainType.CLUSTER),
    METRO(GLOBALCONFIGURATION$FailureDomainType.METRO),
    POWER_1(GLOBALCONFIGURATION$FailureDomainType.POWER_1),
    POWER_2(GLOBALCONFIGURATION$FailureDomainType.POWER_2),
        ;

    private final GLOBALCONFIGURATION$FailureDomainType failureDomainType;

    FailureDomain(GLOBALCONFIGURATION$FailureDomainType failureDomainType) {
        this.failureDomainType = failureDomainType;
    }

    /**
     * @return the corresponding failure domain type
     */
    public GLOBALCONFIGURATION$FailureDomainType toFailureDomainType() {
        // Returns null for NONE.
        return failureDomainType;
    }

    /**
     * @param failureDomainType The global configuration failure domain type
     * @return the corresponding value of the failure domain
     */
    public static FailureDomain valueOf(GLOBALCONFIGURATION$FailureDomainType failureDomainType) {
        // A null type maps to NONE, the reverse of toFailureDomainType.
        if (failureDomainType == null) {
            return NONE;
        }
        switch(failureDomainType) {
            case MACHINE: return FailureDomain.MACHINE;
            case RACK: return FailureDomain.RACK;
            case ROOM: return FailureDomain.ROOM;
            case CLUSTER: return FailureDomain.CLUSTER;
            case METRO: return FailureDomain.METRO;
            case POWER_1: return FailureDomain.POWER_1;
            case POWER_2: return FailureDomain.POWER_2;
            // Values with no mapping here throw, so a new type needs a case added.
            default:
                throw new UnsupportedOperationException("unsupported type: " + failureDomainType);
        }
    }

    /**
     * Switching on a null type throws NullPointerException. There is no null-to-NONE shortcut
     * here.
     */
    public static FailureDomain valueOf(POLICIESDATAMODEL$FailureDomainPlacementPolicy$Type type) {
        switch(type) {
            // Disk-level placement has no matching failure domain and maps to NONE.
            case DISK: return FailureDomain.NONE;
            case MACHINE: return FailureDomain.MACHINE;
            case RACK: return FailureDomain.RACK;
            case ROOM: return FailureDomain.ROOM;
            // The OBSOLETE_ policy types still map to their current failure domains.
            case OBSOLETE_CLUSTER: return FailureDomain.CLUSTER;
            case OBSOLETE_METRO: return FailureDomain.METRO;
            case OBSOLETE_POWER_1: return FailureDomain.POWER_1;
            case OBSOLETE_POWER_2: return FailureDomain.POWER_2;
            default:
                throw new UnsupportedOperationException("unsupported type: " + type);
        }
    }
}
