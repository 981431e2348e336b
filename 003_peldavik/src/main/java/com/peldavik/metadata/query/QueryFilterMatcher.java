/*
 * Decides whether a file entry satisfies a query filter made of conjunctions, each holding a list
 * of predicates; the entry matches if every predicate of at least one conjunction is true. matches
 * walks the conjunctions and their predicates in order, stops a conjunction at its first false
 * predicate, and stops the whole filter at its first true conjunction. evaluatePredicate
 * dispatches on the operator to a typed evaluator that reads the property through
 * FileQueryProperties. Glob matchers, compiled regexes and device ID bit sets are built on first
 * use and cached per predicate in instance maps, so one instance reuses them for every entry it
 * checks.
 */
package com.peldavik.metadata.query;

import static com.peldavik.proto.RPC$ErrorType.NOT_IMPLEMENTED;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.MRCQUERYRUNNER$QueryFilter;
import com.peldavik.proto.MRCQUERYRUNNER$QueryPredicate;
import com.peldavik.proto.MRCQUERYRUNNER$QueryPredicate$Operator;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * Applies query filter expressions to FileEntry objects. Uses disjunctive normal form to allow
 * short cut evaluation.
 */
class QueryFilterMatcher {
    private final MRCQUERYRUNNER$QueryFilter filter;
    private final FileQueryProperties properties;
    /**
     * Caches keyed by predicate object, filled lazily by the glob, regex and multi-ID device
     * evaluators; they are plain HashMaps with no synchronization.
     */
    private Map<MRCQUERYRUNNER$QueryPredicate,PathMatcher> globMatchers;
    private Map<MRCQUERYRUNNER$QueryPredicate,Pattern> regexPatterns;
    private Map<MRCQUERYRUNNER$QueryPredicate,BitSet> deviceIdSets;

    QueryFilterMatcher(MRCQUERYRUNNER$QueryFilter filter, FileQueryProperties properties) {
        this.filter = filter;
        this.properties = properties;
        this.globMatchers = new HashMap<>();
        this.regexPatterns = new HashMap<>();
        this.deviceIdSets = new HashMap<>();
    }

    /**
     * Returns true as soon as one conjunction has every predicate true. With no conjunctions the
     * loop never runs and the final expression is true, so an empty filter matches every entry. A
     * conjunction without predicates leaves matches at true and also accepts the entry; the assert
     * rejects that case only when assertions are enabled.
     */
    boolean matches(FileEntry entry, MetadataSession session) {
        for (var conjunction : filter.getConjunctionList()) {
            assert(conjunction.getPredicateCount() >= 1);
            var matches = true;
            for (var predicate : conjunction.getPredicateList()) {
                // Each predicate overwrites matches, and the break below stops at the first false
                // one, so later predicates of the same conjunction are not evaluated for this
                // entry.
                matches = evaluatePredicate(predicate, entry, session);
                if (matches == false) {
                    break;
                }
            }
            if (matches == true) {
                return true;
            }
        }
        return filter.getConjunctionCount() == 0;
    }

    /**
     * SneakyThrows lets the checked ErrorResponseException from the evaluators and the default
     * branch escape, although this method declares no throws clause.
     */
    @SneakyThrows
    private boolean evaluatePredicate(MRCQUERYRUNNER$QueryPredicate predicate, FileEntry entry,
                                      MetadataSession session) {
        return switch (predicate.getOperator()) {
        case LONG_EQUALS, LONG_NOT_NULL -> evaluateLongPredicate(predicate, entry);
        case LONG_LIST_CONTAINS, LONG_LIST_NOT_NULL -> evaluateLongListPredicate(predicate, entry);
        case LONG_SMALLER_THAN -> evaluateLongSmallerThan(predicate, entry);
        case LONG_LARGER_THAN -> evaluateLongLargerThan(predicate, entry);
        case STRING_EQUALS, STRING_NOT_NULL -> evaluateStringPredicate(predicate, entry, session);
        case STRING_MATCHES_GLOB -> evaluateGlobPredicate(predicate, entry, session);
        case STRING_MATCHES_REGEX -> evaluateRegexPredicate(predicate, entry, session);
        case STRING_LIST_CONTAINS -> evaluateStringListPredicate(predicate, entry, session);
        case BOOLEAN_IS_TRUE, BOOLEAN_NOT_NULL -> evaluateBooleanPredicate(predicate, entry, session);
        case OBSOLETE_HAS_REFERENCE_TO_DEVICE_IDS -> evaluateDeviceReferenceList(predicate, entry);
        // An operator without a case here fails the whole match call with NOT_IMPLEMENTED rather
        // than evaluating to false.
        default -> throw new ErrorResponseException(NOT_IMPLEMENTED,
                                                    "Not implemented: " + predicate.getOperator());
        };
    }

    private boolean evaluateBooleanPredicate(MRCQUERYRUNNER$QueryPredicate predicate, FileEntry entry,
                                             MetadataSession session) throws ErrorResponseException {
        // The pattern used by most evaluators: an absent (null) property always yields false
        // whatever invert says, the NOT_NULL operator then yields true and ignores invert, and
        // otherwise the test result is XORed with invert, so a true value with invert set gives
        // false.
        Boolean value = properties.getBooleanProperty(predicate.getProperty(), entry, session);
        if (value == null) {
            return false;
        }
        if (predicate.getOperator() == MRCQUERYRUNNER$QueryPredicate$Operator.BOOLEAN_NOT_NULL) {
            return true;
        }
        return value ^ predicate.getInvert();
    }

    private boolean evaluateStringPredicate(MRCQUERYRUNNER$QueryPredicate predicate, FileEntry entry,
                                           MetadataSession session) {
        String propertyValue = properties.getStringProperty(predicate.getProperty(),
                                                            predicate.getPropertyName(),
                                                            entry, session);
        if (propertyValue == null) {
            return false;
        }
        if (predicate.getOperator() == MRCQUERYRUNNER$QueryPredicate$Operator.STRING_NOT_NULL) {
            return true;
        }
        // Exact, case-sensitive comparison against the first string argument only.
        return propertyValue.equals(predicate.getStringArg(0)) ^ predicate.getInvert();
    }

    private boolean evaluateGlobPredicate(MRCQUERYRUNNER$QueryPredicate predicate, FileEntry entry,
                                          MetadataSession session) {
        String propertyValue = properties.getStringProperty(predicate.getProperty(),
                                                            predicate.getPropertyName(),
                                                            entry, session);
        if (propertyValue == null) {
            return false;
        }

        // The matcher is compiled once per predicate with the default filesystem's glob syntax and
        // reused for every later entry.
        PathMatcher matcher = globMatchers.get(predicate);
        if (matcher == null) {
            matcher = FileSystems.getDefault().getPathMatcher("glob:" + predicate.getStringArg(0));
            globMatchers.put(predicate, matcher);
        }
        // The value is matched as a Path, so path rules apply: "*.txt" matches "a.txt" but not
        // "dir/a.txt", because * does not cross directory boundaries while ** does.
        return matcher.matches(Path.of(propertyValue)) ^ predicate.getInvert();
    }

    private boolean evaluateRegexPredicate(MRCQUERYRUNNER$QueryPredicate predicate, FileEntry entry,
                                          MetadataSession session) {
        var propertyValue = properties.getStringProperty(predicate.getProperty(),
                                                         predicate.getPropertyName(), entry, session);
        if (propertyValue == null) {
            return false;
        }
        var pattern = regexPatterns.get(predicate);
        if (pattern == null) {
            pattern = Pattern.compile(predicate.getStringArg(0));
            regexPatterns.put(predicate, pattern);
        }
        var matcher = pattern.matcher(propertyValue);
        // matches() requires the whole value to match, not a substring: pattern "a." accepts "ab"
        // but rejects "abc".
        return matcher.matches() ^ predicate.getInvert();
    }

    private boolean evaluateStringListPredicate(MRCQUERYRUNNER$QueryPredicate predicate, FileEntry entry,
                                                MetadataSession session) {
        String propertyValue = properties.getStringProperty(predicate.getProperty(),
                                                            predicate.getPropertyName(),
                                                            entry, session);
        if (propertyValue == null) {
            return false;
        }
        // True when the value equals any string argument; with an empty argument list this is
        // false before inversion.
        return predicate.getStringArgList().contains(propertyValue) ^ predicate.getInvert();
    }

    private boolean evaluateLongPredicate(MRCQUERYRUNNER$QueryPredicate predicate, FileEntry entry) {
        Long propertyValue = properties.getLongProperty(predicate.getProperty(),
                                                        predicate.getPropertyName(), entry);
        if (propertyValue == null) {
            return false;
        }
        if (predicate.getOperator() == MRCQUERYRUNNER$QueryPredicate$Operator.LONG_NOT_NULL) {
            return true;
        }
        return (propertyValue == predicate.getLongArg(0)) ^ predicate.getInvert();
    }

    private boolean evaluateLongListPredicate(MRCQUERYRUNNER$QueryPredicate predicate, FileEntry entry)
            throws ErrorResponseException {
        // For device references, NOT_NULL only checks that the entry has a file layout, whatever
        // devices it names, and ignores invert.
        if (predicate.getOperator() == MRCQUERYRUNNER$QueryPredicate$Operator.LONG_LIST_NOT_NULL) {
            return switch (predicate.getProperty()) {
            case DEVICE_REFERENCES -> hasFileLayout(entry);
            default -> throw new ErrorResponseException(NOT_IMPLEMENTED,
                                                        "Unknown long list property not null " + predicate.getProperty());
            };
        }

        // A single ID is looked up directly in each stripe's device list, which avoids building
        // and caching a bit set.
        if (predicate.getLongArgCount() == 1) { // single entry?
            switch (predicate.getProperty()) {
            case DEVICE_REFERENCES:
                return hasDeviceId(predicate.getLongArg(0), entry) ^ predicate.getInvert();
            default:
                throw new ErrorResponseException(NOT_IMPLEMENTED,
                                                 "Unknown long list property eval " + predicate.getProperty());
            }
        }

        // For several IDs a bit set is built once per predicate, so each device of an entry costs
        // one bit lookup instead of a list scan. IDs that are negative or above Integer.MAX_VALUE
        // cannot be bit indices and are dropped, so they never match: arguments [3, -1, 7] set
        // only bits 3 and 7. The 1000 is just the initial capacity; BitSet grows for larger IDs.
        var ids = deviceIdSets.get(predicate);
        if (ids == null) {
            // First predicate evaluation? Build ID set
            ids = new BitSet(1000);
            for (var iterator = predicate.getLongArgList().iterator(); iterator.hasNext(); ) {
                long id = iterator.next();
                if (isBitSetIndex(id)) {
                    ids.set((int) id);
                }
            }
            deviceIdSets.put(predicate, ids);
        }
        switch (predicate.getProperty()) {
        case DEVICE_REFERENCES:
            return hasDeviceInSet(entry, ids) ^ predicate.getInvert();
        default:
            throw new ErrorResponseException(NOT_IMPLEMENTED,
                                             "Unknown long list property eval " + predicate.getProperty());
        }
    }

    private boolean evaluateLongSmallerThan(MRCQUERYRUNNER$QueryPredicate predicate, FileEntry entry) {
        Long propertyValue = properties.getLongProperty(predicate.getProperty(),
                                                        predicate.getPropertyName(), entry);
        if (propertyValue == null) {
            return false;
        }
        // Strict comparison: with argument 10, a value of 10 gives false, or true when inverted.
        return (propertyValue < predicate.getLongArg(0)) ^ predicate.getInvert();
    }


    private boolean evaluateLongLargerThan(MRCQUERYRUNNER$QueryPredicate predicate, FileEntry entry) {
        Long propertyValue = properties.getLongProperty(predicate.getProperty(),
                                                        predicate.getPropertyName(), entry);
        if (propertyValue == null) {
            return false;
        }
        // Also strict: with argument 10, only values of 11 and above give true before inversion.
        return (propertyValue > predicate.getLongArg(0)) ^ predicate.getInvert();
    }

    private boolean hasFileLayout(FileEntry entry) throws ErrorResponseException {
        return entry.getLayoutInfo().getFileLayout() != null;
    }

    /**
     * Walks every segment, every stripe in it and every device ID in the stripe, returning on the
     * first ID whose bit is set. isBitSetIndex runs before the cast, so out-of-range IDs are
     * skipped instead of being truncated onto another index.
     */
    private boolean hasDeviceInSet(FileEntry entry, BitSet idSet) throws ErrorResponseException {
        var layout = entry.getLayoutInfo().getFileLayout();
        if (layout == null) {
            return false;
        }

        for (var segment : layout.getSegmentList()) {
            for (var replicaSet : segment.getStripeList()) {
                for (var deviceId : replicaSet.getDeviceIdList()) {
                    if (isBitSetIndex(deviceId) && idSet.get((int)(long)deviceId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Accepts exactly the IDs that fit a non-negative int, which is the index range a BitSet
     * accepts.
     */
    private static boolean isBitSetIndex(long id) {
        return id >= 0 && id <= Integer.MAX_VALUE;
    }

    /**
     * Same segment and stripe walk as hasDeviceInSet, but compares against one ID with list
     * contains, so no range limit applies.
     */
    private boolean hasDeviceId(long deviceId, FileEntry entry) throws ErrorResponseException {
        MRCDATAMODEL$FileLayout layout = entry.getLayoutInfo().getFileLayout();
        if (layout == null) {
            return false;
        }

        for (var segment : layout.getSegmentList()) {
            for (var replicaSet : segment.getStripeList()) {
                if (replicaSet.getDeviceIdList().contains(deviceId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks each device of the layout against the argument list by linear search and returns on
     * the first hit, so the cost grows with device count times argument count. An entry without a
     * layout yields false whether or not the predicate is inverted, while an entry with a layout
     * but no matching device yields the invert flag.
     */
    private boolean evaluateDeviceReferenceList(MRCQUERYRUNNER$QueryPredicate predicate, FileEntry entry)
            throws ErrorResponseException {
        var layout = entry.getLayoutInfo().getFileLayout();
        if (layout == null) {
            return false;
        }
        for (var segment : layout.getSegmentList()) {
            for (var replicaSet : segment.getStripeList()) {
                for (var deviceId : replicaSet.getDeviceIdList()) {
                    if (predicate.getLongArgList().contains((long) deviceId)) {
                        return true ^ predicate.getInvert();
                    }
                }
            }
        }
        return false ^ predicate.getInvert();
    }
}
