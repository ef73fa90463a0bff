/*
 * Unchecked exception, so callers of validate() need not declare it.
 */
package com.evteno.android.validation;

public class ValidationException extends RuntimeException {
    public ValidationException(String message) {
        super(message);
    }
}
