package com.nimbusds.openid.connect.provider.authz;

/**
 * Bad request exception.
 */
public class BadRequestException extends Exception {
    
    /**
     * Creates a bad request exception.
     *
     * @param message The detail message.
     */
    public BadRequestException(final String message) {
    
        // The message is the only detail this exception carries.
        super(message);
    }
}
