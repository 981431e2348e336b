/*
 * Static helpers telling whether a distribution schema uses Reed-Solomon coding and how many
 * stripes it has.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.FILEDATAMODEL$DistributionSchema;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema$CodingMethod;

public abstract class DistributionSchemas {

    private static final int MIN_CODE_STRIPES = 1;

    private DistributionSchemas() { }

    public static boolean isReedSolomon(FILEDATAMODEL$DistributionSchema schema) {
        return schema.getCodingMethod() == FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON;
    }

    public static int getStripeCount(FILEDATAMODEL$DistributionSchema schema) {
        // One less than the code stripe count, floored at one: 5 gives 4, while 1 or 0 gives 1;
        // other coding methods always give 1.
        return isReedSolomon(schema) ? Math.max(MIN_CODE_STRIPES, schema.getCodeStripeCount() - 1) : 1;
    }
}
