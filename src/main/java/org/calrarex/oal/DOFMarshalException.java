package org.calrarex.oal;

/**
 * Thrown when a data object cannot be marshalled into, or unmarshalled from, a packet. It takes
 * no error code, so it carries {@link DOFException#FAILED}.
 */
public class DOFMarshalException extends DOFErrorException {

    private static final long serialVersionUID = -3148650735624918547L;

    /**
     * @param message
     *   a textual explanation of the failure
     * @param cause
     *   the underlying cause, or null
     */
    public DOFMarshalException(String message, Throwable cause) {
        super(FAILED, message, cause);
    }

    /** 
     * Returns the message prefixed with the exception name.
     * 
     * {@inheritDoc}
     */
    @Override
    public String toString(){
        return "DOFMarshalException: " + getMessage();
    }
}
