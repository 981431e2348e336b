/*
 * Checks that PredicateBuilder turns an IN over a list on an xattr-prefixed property into an
 * EXTENDED_ATTRIBUTE predicate with STRING_EQUALS, carrying the list items as string arguments.
 */
package com.peldavik.common.queryengine.predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.common.queryengine.parser.Operator;
import com.peldavik.common.queryengine.parser.ValueKind;
import com.peldavik.proto.MRCQUERYRUNNER$QueryPredicate;
import com.peldavik.proto.MRCQUERYRUNNER$QueryPredicate$Operator;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProperty;
import java.util.List;
import org.junit.jupiter.api.Test;

/** IN with a list on an extended attribute compares the attribute with each listed string. */
class PredicateBuilderTest {

    @Test
    void inListOnExtendedAttribute() throws Exception {
        MRCQUERYRUNNER$QueryPredicate predicate =
                new PredicateBuilder("xattr.color", Operator.IN, false, ValueKind.LIST, "[red,blue]").build();

        assertEquals(MRCQUERYRUNNER$QueryProperty.EXTENDED_ATTRIBUTE, predicate.getProperty());
        assertEquals("color", predicate.getPropertyName());
        // IN is mapped to STRING_EQUALS, with all the list items as its arguments.
        assertEquals(MRCQUERYRUNNER$QueryPredicate$Operator.STRING_EQUALS, predicate.getOperator());
        assertEquals(List.of("red", "blue"), predicate.getStringArgList());
    }
}
