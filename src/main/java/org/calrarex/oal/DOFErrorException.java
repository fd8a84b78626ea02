package org.calrarex.oal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An exception carrying one of the CALRAREX error codes.
 */
public class DOFErrorException extends DOFException implements DOFImmutable {

    private static final long serialVersionUID = -625568751530518696L;

    // Defaults, replaced by the "DOFException" resource bundle when available
    private static String notSupported = "Not supported";
    private static String typeMismatch = "Type mismatch";
    private static String insufficientResources = "Insufficient resources";
    private static String terminated = "Terminated";
    private static String rejected = "Rejected";
    private static String notFound = "Not found";
    private static String duplicate = "Duplicate";
    private static String tooMany = "Too many";
    private static String applicationError = "Application error";
    private static String timeout = "Timeout";
    private static String ackTimeout = "Acknowledgement timeout";
    private static String notReadable = "Not readable";
    private static String notWritable = "Not writable";
    private static String ioFailed = "I/O failed";
    private static String protocolNegotiationFailed = "Protocol negotiation failed";
    private static String transportFailed = "Transport failed";
    private static String resultLost = "Result lost";
    
    static {        
        // The static field initializers above run first, so every field holds its default before
        // this lookup. getString throws on the first missing key. Fields assigned before that key
        // keep the bundle text and the rest keep their defaults. A missing bundle leaves every
        // default in place.
        try{
            ResourceBundle rb = ResourceBundle.getBundle("DOFException");
            notSupported = rb.getString("notSupported");
            typeMismatch = rb.getString("typeMismatch");
            insufficientResources = rb.getString("insufficientResources");
            terminated = rb.getString("terminated");
            rejected = rb.getString("rejected");
            notFound = rb.getString("notFound");
            duplicate = rb.getString("duplicate");
            tooMany = rb.getString("tooMany");
            applicationError = rb.getString("applicationError");
            timeout = rb.getString("timeout");
            ackTimeout = rb.getString("ackTimeout");
            notReadable = rb.getString("notReadable");
            notWritable = rb.getString("notWritable");
            ioFailed = rb.getString("ioFailed");
            protocolNegotiationFailed = rb.getString("protocolNegotiationFailed");
            transportFailed = rb.getString("transportFailed");
            resultLost = rb.getString("resultLost");
        }
        catch(MissingResourceException mre){
        }
    }

    /** 
     * Represents the CALRAREX error condition "Not supported".
     */
    public static final int NOT_SUPPORTED           = 2;
    
    /** 
     * Represents the CALRAREX error condition "Type mismatch".
     */
    public static final int TYPE_MISMATCH           = 3;
    
    /** 
     * Represents the CALRAREX error condition "Insufficient resources".
     */
    public static final int INSUFFICIENT_RESOURCES  = 4;
    
    /** 
     * Represents the CALRAREX error condition "Terminated".
     */
    public static final int TERMINATED              = 5;
    
    /** 
     * Represents the CALRAREX error condition "Rejected".
     */
    public static final int REJECTED                = 6;
    
    /** 
     * Represents the CALRAREX error condition "Not found".
     */
    public static final int NOT_FOUND               = 7;
    
    /** 
     * Represents the CALRAREX error condition "Duplicate".
     */
    public static final int DUPLICATE               = 8;
    
    /** 
     * Represents the CALRAREX error condition "Too many".
     */
    public static final int TOO_MANY                = 9;
    
    /** 
     * Represents the CALRAREX error condition "Application error".
     */
    public static final int APPLICATION_ERROR       = 10;
    
    /** 
     * Represents the CALRAREX error condition "Timeout".
     */
    public static final int TIMEOUT                 = 257;
    
    /** 
     * Represents the CALRAREX error condition "Not readable".
     */
    public static final int NOT_READABLE            = 258;
    
    /** 
     * Represents the CALRAREX error condition "Not writable".
     */
    public static final int NOT_WRITABLE            = 259;
    
    /** 
     * Represents the CALRAREX error condition "Result lost".
     */
    public static final int RESULT_LOST             = 260;

    /** 
     * Represents the CALRAREX error condition "Protocol negotiation failed".
     */
    public static final int PROTOCOL_NEGOTIATION_FAILED = 261;
    
    /**
     * Represents the CALRAREX error condition "I/O failed".
     */
    public static final int IO_FAILED               = 262;
    
    /**
     * Represents the CALRAREX error condition "Transport failed".
     */
    public static final int TRANSPORT_FAILED        = 263;
    
    /**
     * Represents the CALRAREX error condition "Acknowledgement timeout".
     */
    public static final int ACK_TIMEOUT            = 264;

    /**
     * Use this constructor when no other DOFException fits.
     */
    public DOFErrorException(int errorCode) {
        // With no message, getMessage() falls back to getErrorCodeString. For example, TIMEOUT
        // (257) yields "Timeout" or its bundle text. All codes in this class lie between 2 and
        // Short.MAX_VALUE, so marshal accepts them.
        super(errorCode, null);
    }

    /**
     * Use this constructor when no other DOFException fits.
     *
     * @param message
     *   a textual explanation of the error
     */
    public DOFErrorException(int errorCode, String message) {
        super(errorCode, message, null);
    }
    
    public DOFErrorException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause, null);
    }
    
    protected DOFErrorException(int errorCode, DOFProviderInfo info) {
        super(errorCode, info);
    }

    protected DOFErrorException(int errorCode, String message, DOFProviderInfo info) {
        super(errorCode, message, info);
    }

    protected DOFErrorException(int errorCode, String message, Throwable cause, DOFProviderInfo info) {
        super(errorCode, message, cause, info);
    }


    /** 
     * Returns the message prefixed with the exception name.
     * 
     * {@inheritDoc}
     */
    @Override
    public String toString(){
        // Uses getMessage(), so an exception built without a message prints its error-code text.
        return "DOFErrorException: " + getMessage();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getErrorCodeString(int ec) {
        // Codes here fall in two ranges, 2–10 and 257–264. FAILED (256) and any other value go to
        // the superclass, which maps 256 to its own text and the rest to the unknown-code text.
        switch(ec){
            case NOT_SUPPORTED:
                return notSupported;
            case TYPE_MISMATCH:
                return typeMismatch;
            case INSUFFICIENT_RESOURCES:
                return insufficientResources;
            case TERMINATED:
                return terminated;
            case REJECTED:
                return rejected;
            case NOT_FOUND:
                return notFound;
            case DUPLICATE:
                return duplicate;
            case TOO_MANY:
                return tooMany;
            case APPLICATION_ERROR:
                return applicationError;
            case TIMEOUT:
                return timeout;
            case ACK_TIMEOUT:
                return ackTimeout;
            case NOT_READABLE:
                return notReadable;
            case NOT_WRITABLE:
                return notWritable;
            case RESULT_LOST:
                return resultLost;
            case PROTOCOL_NEGOTIATION_FAILED:
                return protocolNegotiationFailed;
            case IO_FAILED:
                return ioFailed;
            case TRANSPORT_FAILED:
                return transportFailed;
            default:
                return super.getErrorCodeString(ec);
        }
    }
}
