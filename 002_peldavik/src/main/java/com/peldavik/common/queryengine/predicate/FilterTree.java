package com.peldavik.common.queryengine.predicate;

import com.peldavik.proto.MRCQUERYRUNNER$QueryPredicate;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProperty;

import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * A query filter in disjunctive normal form (conjunctions of predicates). Predicates on the
 * volume uuid or the tenant uuid are decided per queried volume: a conjunction that can't match
 * the volume is left out, and predicates that hold for it are dropped.
 */
public class FilterTree {
    private final List<List<MRCQUERYRUNNER$QueryPredicate>> conjunctions;

    public FilterTree(List conjunctions) {
        this.conjunctions = (List<List<MRCQUERYRUNNER$QueryPredicate>>) conjunctions;
    }

    /** The conjunctions to send when querying the volume; empty if nothing can match there. */
    public List<List<MRCQUERYRUNNER$QueryPredicate>> getConjunctions(String volumeUuid, String tenantUuid) {
        List<List<MRCQUERYRUNNER$QueryPredicate>> result = new ArrayList<>();
        for (List<MRCQUERYRUNNER$QueryPredicate> conjunction : conjunctions) {
            List<MRCQUERYRUNNER$QueryPredicate> remaining = new ArrayList<>();
            boolean possible = true;
            for (MRCQUERYRUNNER$QueryPredicate predicate : conjunction) {
                Boolean value = evaluate(predicate, volumeUuid, tenantUuid);
                if (value == null) {
                    remaining.add(predicate);
                } else if (!value) {
                    possible = false;
                    break;
                }
            }
            if (possible) {
                result.add(remaining);
            }
        }
        return result;
    }

    public boolean isQueryTarget(String volumeUuid, String tenantUuid) {
        return !getConjunctions(volumeUuid, tenantUuid).isEmpty();
    }

    /** The value of a volume or tenant predicate for this volume; null for any other predicate. */
    private static Boolean evaluate(MRCQUERYRUNNER$QueryPredicate predicate, String volumeUuid, String tenantUuid) {
        String value;
        if (predicate.getProperty() == MRCQUERYRUNNER$QueryProperty.VOLUME_UUID) {
            value = volumeUuid;
        } else if (predicate.getProperty() == MRCQUERYRUNNER$QueryProperty.TENANT_UUID) {
            value = tenantUuid;
        } else {
            return null;
        }
        boolean matches;
        switch (predicate.getOperator()) {
            case STRING_EQUALS:
                matches = value != null && predicate.getStringArgList().contains(value);
                break;
            case STRING_NOT_NULL:
                matches = value != null;
                break;
            case STRING_MATCHES_GLOB:
                matches = value != null && FileSystems.getDefault().getPathMatcher("glob:" + predicate.getStringArg(0))
                        .matches(Paths.get(value));
                break;
            case STRING_MATCHES_REGEX:
                matches = value != null && value.matches(predicate.getStringArg(0));
                break;
            default:
                return null;
        }
        return matches != predicate.getInvert();
    }
}
