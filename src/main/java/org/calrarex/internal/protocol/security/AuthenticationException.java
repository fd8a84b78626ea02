package org.calrarex.internal.protocol.security;

import org.calrarex.oal.DOFCredentials;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * Exception thrown from an AS exchange.
 */
public class AuthenticationException extends DOFSecurityException
{
    private static final long serialVersionUID = 3720282094018835240L;

    /** The base error code for AS error codes. */
    public static final int BASE = 0x30000000;
    /** Parse error. */
    public static final int PARSE_ERROR = BASE+0x01;
    /** Access Denied - DOMAIN HS RESP */
    public static final int ACCESS_DENIED = BASE+0x02;
    /** Initiator not a mapped identity - DOMAIN HS RESP */
    public static final int UNKNOWN_INITIATOR = BASE+0x03;
    /** Responder not a mapped identity - DOMAIN HS RESP */
    public static final int UNKNOWN_RESPONDER = BASE+0x04;
    /** Unknown domain. */
    public static final int UNKNOWN_DOMAIN = BASE+0x05;
    /** Domain service Unavailable. */
    public static final int SERVICE_UNAVAILABLE = BASE+0x06;
    /** Bad Mode - DOMAIN HS RESP */
    public static final int BAD_MODE = BASE+0x07;
    /** Initiator not a member of any group - DOMAIN HS RESP */
    public static final int NOT_IN_GROUP = BASE+0x09;
    /** Unsupported authentication protocol for initiator credentials - DOMAIN HS RESP */
    public static final int UNSUPPORTED_INITIATOR = BASE+0x0A;
    /** Unsupported authentication protocol for responder credentials. */
    public static final int UNSUPPORTED_RESPONDER = BASE+0x0B;
    /** Invalid credentials for initiator. Security exception in AS. */
    public static final int INVALID_INITIATOR = BASE+0x0C;
    /** Invalid credentials for responder. Security exception in AS. */
    public static final int INVALID_RESPONDER = BASE+0x0D;
    /** Internal Error. Check log */
    public static final int INTERNAL_ERROR = BASE+0x7F;
    /** Resolution Request Failed. Return by initiator. */
    public static final int RESOLUTION_FAILED = BASE+0x0E;
    /** Validate Request Failed. Return by initiator. */
    public static final int VALIDATION_FAILED = BASE+0x0F;

    private final DOFCredentials credentials;

    /**
     * Creates an Authentication Exception.
     * @param errorCode Error code for the Authentication Exception.  All error codes are
     * listed in the constants upper class.
     */
    public AuthenticationException(final int errorCode)
    {
        super(errorCode);
        credentials = null;
    }

    /**
     * Create a new Authentication Exception.
     * @param errorCode Error code for the Authentication Exception. All error codes are
     * listed in the constants upper class.
     * @param source Source exception.
     */
    public AuthenticationException(final int errorCode, final Throwable source)
    {
        super(errorCode, source.getMessage());
        credentials = null;
    }

    /**
     * Creates an Authentication Exception.
     * @param errorCode Error code for the Authentication Exception. All error codes are
     * listed in the constants upper class.
     * @param message Exception message.
     */
    public AuthenticationException(final int errorCode, final String message)
    {
        super(errorCode, message);
        credentials = null;
    }

    /**
     * Creates an Authentication Exception with the internal error code.
     * @param message Exception message.
     */
    public AuthenticationException(final String message)
    {
        super(INTERNAL_ERROR, message);
        credentials = null;
    }

    /**
     * Create a new Authentication Exception.
     * @param errorCode Error code for the Authentication Exception. All error codes are
     * listed in the constants upper class.
     * @param message Exception message.
     * @param credentials Credentials involved in the failure.
     * @param source Source exception.
     */
    public AuthenticationException(final int errorCode, final String message,
        final DOFCredentials credentials, final Throwable source)
    {
        super(errorCode, message);
        this.credentials = credentials;
    }

    public DOFCredentials getCredentials()
    {
        return credentials;
    }

    /**
     * Gets the error code string from the error code.
     * @param errorCode Error code.
     * @return Error code string.
     */
    @Override
    public String getErrorCodeString(final int errorCode)
    {
        if(errorCode == PARSE_ERROR)
        {
            return "Parse Error";
        }
        else if(errorCode == ACCESS_DENIED)
        {
            return "Access denied";
        }
        else if(errorCode == UNKNOWN_INITIATOR)
        {
            return "Unknown Initiator";
        }
        else if(errorCode == UNKNOWN_RESPONDER)
        {
            return "Unknown Responder";
        }
        else if(errorCode == UNKNOWN_DOMAIN)
        {
            return "Unknown Domain";
        }
        else if(errorCode == SERVICE_UNAVAILABLE)
        {
            return "Service Unavailable";
        }
        else if(errorCode == BAD_MODE)
        {
            return "Bad Mode";
        }
        else if(errorCode == NOT_IN_GROUP)
        {
            return "Initiator not in Group";
        }
        else if(errorCode == UNSUPPORTED_INITIATOR)
        {
            return "Unsupported Initiator Identification";
        }
        else if(errorCode == UNSUPPORTED_RESPONDER)
        {
            return "Unsupported Responder Identification";
        }
        else if(errorCode == INVALID_INITIATOR)
        {
            return "Invalid Initiator Identification";
        }
        else if(errorCode == INVALID_RESPONDER)
        {
            return "Invalid Responder Identification";
        }
        else if(errorCode == INTERNAL_ERROR)
        {
            return "Internal Error";
        }
        else if(errorCode == RESOLUTION_FAILED)
        {
            return "Resolution Failed";
        }
        else if(errorCode == VALIDATION_FAILED)
        {
            return "Validation Failed";
        }
        else
        {
            return super.getErrorCodeString(errorCode);
        }
    }

    /**
     * Gets a description of the exception.
     * @return Message.
     */
    @Override
    public String toString()
    {
        return "DOFAuthenticationException: " + getMessage();
    }

    /**
     * Gets the exception message.
     * @return Message.
     */
    @Override
    public String getMessage()
    {
        return super.getMessage();
    }

    /**
     * Gets the message from an exception. If the exception doesn't
     * have a message use the toString().
     * @param e Exception.
     * @return Message.
     */
    public static String getMessage(final Exception e)
    {
        String message = e.getMessage();
        if(message == null || message.length() == 0)
        {
            message = e.toString();
        }
        return message;
    }
}
