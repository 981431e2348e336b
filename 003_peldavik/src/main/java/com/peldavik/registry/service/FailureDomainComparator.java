/*
 * Orders failure domain infos by the protobuf number of their domain type, highest first. Example:
 * A with number 1 and B with number 3 gives 3 minus 1, which is 2, so A sorts after B.
 */
package com.peldavik.registry.service;

import com.peldavik.proto.DIRREGISTRY$FailureDomainInfo;

import java.util.Comparator;

class FailureDomainComparator implements Comparator<DIRREGISTRY$FailureDomainInfo> {
    public int compareDomainTypes(DIRREGISTRY$FailureDomainInfo A, DIRREGISTRY$FailureDomainInfo B) {
        return B.getDomainType().getNumber() - A.getDomainType().getNumber();
    }

    @Override
    public int compare(DIRREGISTRY$FailureDomainInfo A, DIRREGISTRY$FailureDomainInfo B) {
        return compareDomainTypes(A, B);
    }
}
