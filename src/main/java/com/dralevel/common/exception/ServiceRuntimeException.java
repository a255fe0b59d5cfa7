/*
 * An unchecked exception that carries a message and the cause it wraps.
 */
package com.dralevel.common.exception;

public class ServiceRuntimeException extends RuntimeException {

    public ServiceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
