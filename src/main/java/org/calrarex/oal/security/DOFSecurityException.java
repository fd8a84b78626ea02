package org.calrarex.oal.security;

import org.calrarex.oal.DOFException;

/**
 * An exception raised by a failed security check, with an error code.
 */
public class DOFSecurityException extends DOFException {

    private static final long serialVersionUID = -5520430383728911226L;

    /**
     * Uses the FAILED error code.
     */
    public DOFSecurityException(String message) {
        super(message);
    }

    public DOFSecurityException(int errorCode) {
        super(errorCode, null);
    }

    public DOFSecurityException(int errorCode, String message) {
        super(errorCode, message, null);
    }

    /**
     * The message is taken from the cause.
     */
    public DOFSecurityException(int errorCode, Throwable cause) {
        super(errorCode, cause == null ? null : cause.getMessage(), cause, null);
    }

    public DOFSecurityException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause, null);
    }

    /** 
     * Returns the message prefixed with the exception name.
     * 
     * {@inheritDoc}
     */
    @Override
    public String toString(){
        return "DOFSecurityException: " + getMessage();
    }
}
