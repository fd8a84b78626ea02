/*
 * An exception holding an integer error code, an optional message and optional provider info. When
 * no message is given, getMessage derives the text from the code through getErrorCodeString, which
 * subclasses override to name their own codes. The default texts are replaced from a
 * "DOFException" resource bundle when one is found. The exception can also marshal itself as a
 * compressed short code, an optional object ID and a flag byte.
 */
package org.calrarex.oal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.util.BufferedPacket;

/**
 * Base exception with an error code and optional provider info.
 */
public class DOFException extends Exception implements Marshallable, DOFImmutable {

    private static final long serialVersionUID = 4685553183390211411L;
    
    // Defaults, replaced by the "DOFException" resource bundle when available
    private static String failed = "Failed";
    private static String unknownErrorCode = "Unknown error code";
    
    static {
        // A missing bundle or key raises MissingResourceException, which is swallowed; if "failed"
        // is found but "unknownErrorCode" is not, only the first is replaced.
        try{
            ResourceBundle rb = ResourceBundle.getBundle("DOFException");
            failed = rb.getString("failed");
            unknownErrorCode = rb.getString("unknownErrorCode");
        }
        catch(MissingResourceException mre){
        }
    }

    public static final int FAILED          = 256;

    /**
     * Constructors that take no code set it to FAILED (256).
     */
    protected final int errorCode;

    /**
     * Kept apart from Throwable's message so that getMessage can tell whether a message was
     * supplied.
     */
    private final String message;
    private final DOFProviderInfo providerInfo;
    
    public DOFException() {
        errorCode = FAILED;
        message = null;
        providerInfo = null;
    }
    
    public DOFException(String message) {
        super(message);
        errorCode = FAILED;
        this.message = message;
        providerInfo = null;
    }

    protected DOFException(String message, DOFProviderInfo providerInfo) {
        super(message);
        errorCode = FAILED;
        this.message = message;
        this.providerInfo = providerInfo;
    }

    protected DOFException(int errorCode, DOFProviderInfo providerInfo) {
        this.errorCode = errorCode;
        this.message = null;
        this.providerInfo = providerInfo;
    }

    protected DOFException(int errorCode, String message, DOFProviderInfo providerInfo) {
        super(message);
        this.errorCode = errorCode;
        this.message = message;
        this.providerInfo = providerInfo;
    }

    protected DOFException(int errorCode, String message, Throwable cause, DOFProviderInfo providerInfo) {
        super(message, cause);
        this.errorCode = errorCode;
        this.message = message;
        this.providerInfo = providerInfo;
    }

    
    /**
     * Subclass exceptions should override this method to describe their own error codes.
     * 
     * @param ec error code
     * @return error code string
     */
    public String getErrorCodeString(int ec) {
        // The base class knows only FAILED; any other code gets the unknown-code text unless a
        // subclass maps it.
        return ec == FAILED ? failed : unknownErrorCode;
    }
    
    /**
     * @return the error code.
     */
    public int getErrorCode(){
        return errorCode;
    }
    
    /**
     * @return the provider info, or null.
     */
    public DOFProviderInfo getProviderInfo(){
        return providerInfo;
    }
    
    /** 
     * Returns the message prefixed with the exception name.
     * 
     * {@inheritDoc}
     */
    @Override
    public String toString(){
        return "DOFException: " + getMessage();
    }

    @Override
    public String getMessage(){
        // Example: new DOFException() has no message and code 256, so this returns "Failed" or the
        // bundle's text.
        return (message != null) ? message : getErrorCodeString(errorCode);
    }

    /**
     * Marshals:
     * <ul>
     * <li>errorCode</li>
     * <li>obj</li>
     * </ul>
     *
     * {@inheritDoc}
     */
    @Override
    public void marshal(final DOFMarshalContext ctx, final Object obj, final DOFPacket pkt)
        throws DOFMarshalException {
        final int mcol = errorCode;
        // Codes below 2 or above 32767 are refused before anything is written; 256 passes, 40000
        // throws.
        if(!validateErrorCode(mcol)){
            throw new DOFMarshalException("DOFException: internal error code " + mcol, null);
        }
        
        // The packet must be a BufferedPacket, otherwise a ClassCastException is thrown.
        final BufferedPacket packet = (BufferedPacket) pkt;
        
        // The cast is lossless because validation limits the code to the short range.
        packet.putCompressedShort((short) mcol);

        byte type = 0x09;
        if(obj != null) {
            // A non-null obj must be a DOFObjectID; it is written before the type byte.
            packet.putOID((DOFObjectID)obj);
            type = (byte) (type | 0x20);
        }
        // The 0x80 and 0x40 bits are always set, so the byte is 0xC9 without an object and 0xE9
        // with one.
        type = (byte) (type | 0x80 | 0x40);
        packet.putByte(type);
    }
    
    private static boolean validateErrorCode(int errorCode) {
        return errorCode > 1 && errorCode <= Short.MAX_VALUE;
    }
}
