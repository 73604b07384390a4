package com.motorola.datablock;

/**
 * Exception class thrown when an CID format or content validation fails
 * The toString() function of parent Exception class gives further details about
 * what failed.
 **/

public class CIDValidationException extends Exception {

    /**
     * Carries no message, so toString() shows only the class name.
     */
    public CIDValidationException() {
        
    }

    public CIDValidationException(String message) {
        super(message);
    }
}
