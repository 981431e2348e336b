package com.peldavik.common.queryengine;

import com.peldavik.common.queryengine.parser.ParseException;
import com.peldavik.common.queryengine.parser.QueryParser;
import com.peldavik.common.queryengine.predicate.FilterTree;
import com.peldavik.common.queryengine.predicate.PredicateTreeBuilder;
import com.peldavik.common.queryengine.predicate.parser.TokenizerException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MRCQUERYRUNNER$QueryConjunction;
import com.peldavik.proto.MRCQUERYRUNNER$QueryConjunction$Builder;
import com.peldavik.proto.MRCQUERYRUNNER$QueryFilter;
import com.peldavik.proto.MRCQUERYRUNNER$QueryFilter$Builder;
import com.peldavik.proto.RPC$ErrorType;

import java.util.List;

/**
 * Holds the parsed query; a null tree means no filtering and every volume is a target.
 */
class QueryFilterBuilder {
    private FilterTree queryTree;
    
    /** Syntactically parses the query string into a {@link FilterTree}.
     * @throws ErrorResponseException */
    void parse(String queryText) throws ErrorResponseException {
        // Blank text keeps queryTree null, so no filter is sent and isQueryTarget returns true.
        if (queryText.trim().isEmpty()) {
            return;
        }
        
        List tokens;
        try {
            tokens = QueryParser.parse(queryText, true).getElements();
        } catch (ParseException | TokenizerException exc) {
            // Only tokenizer failures are wrapped here; errors from building and validating the
            // tree propagate unchanged.
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, 
                    "Could not tokenize query '%s', because %s", queryText, exc);
        }
        
        PredicateTreeBuilder treeBuilder = PredicateTreeBuilder.fromTokens(tokens);
        // simplify builds (and so checks) the predicates of the normalized tree, its final shape.
        treeBuilder.parse();
        treeBuilder.normalize();
        treeBuilder.simplify();
        queryTree = new FilterTree(treeBuilder.getPredicates());
    }
    
    /** Builds proto for filter parameters for a volume. */
    MRCQUERYRUNNER$QueryFilter buildFilter(String volumeUuid, String tenantUuid) {
        if (queryTree == null) {
            return null;
        }
        
        // Clauses are resolved per volume and tenant, so each volume can get a different filter.
        List<List> dnfClauses = (List) queryTree.getConjunctions(volumeUuid, tenantUuid);
        return toFilterProto(dnfClauses);
    }

    /**
     * Check if the query needs to be run for the volume.
     */
    boolean isQueryTarget(String volumeUuid, String tenantUuid) {
        if (queryTree != null) {
            return queryTree.isQueryTarget(volumeUuid, tenantUuid);
        }
        return true;
    }

    /**
     * Convert the internal structure to the Proto for a single query filter
     */
    private MRCQUERYRUNNER$QueryFilter toFilterProto(List<List> dnfClauses) {
        MRCQUERYRUNNER$QueryFilter$Builder filter = MRCQUERYRUNNER$QueryFilter.newBuilder();
        // Each inner list becomes one AND conjunction; the conjunctions are alternatives. An empty
        // clause list gives a filter with no conjunctions, not null.
        for (List andPredicates: dnfClauses) {
            MRCQUERYRUNNER$QueryConjunction$Builder conjunction = MRCQUERYRUNNER$QueryConjunction.newBuilder();
            conjunction.addAllPredicate(andPredicates);
            filter.addConjunction(conjunction);
        }
        return filter.build();
    }

}
