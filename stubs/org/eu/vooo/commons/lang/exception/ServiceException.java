/*
 * Stand-in for ServiceException of the maker's separate commons-lang library, which no registry
 * serves: only what this library calls.
 */
package org.eu.vooo.commons.lang.exception;

/**
 * 业务异常
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
