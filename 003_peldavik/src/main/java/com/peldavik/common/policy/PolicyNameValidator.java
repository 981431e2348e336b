package com.peldavik.common.policy;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;

import java.util.regex.Pattern;

import lombok.SneakyThrows;

/** Checks the names of policy rules. */
public class PolicyNameValidator {

    private static final int MAX_LENGTH = 256;
    private static final Pattern VALID = Pattern.compile("[\\p{L}\\p{N} _.,:()/+-]+");

    private PolicyNameValidator() {
    }

    /**
     * A name is 1 to 256 letters, digits, blanks and _ . , : ( ) / + -, and does not start or end
     * with a blank.
     */
    @SneakyThrows
    public static void validateName(String name) {
        if (name == null || name.isEmpty() || name.length() > MAX_LENGTH || !VALID.matcher(name).matches()
                || !name.trim().equals(name)) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "Invalid policy rule name '%s': use 1 to %d letters, digits, blanks and _.,:()/+-", name,
                    MAX_LENGTH);
        }
    }
}
