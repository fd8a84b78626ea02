package org.calrarex.oal;

/**
 * The context in which a data object is marshalled or unmarshalled. The same object may be
 * encoded differently as part of a command, as part of a response, or when stored.
 */
public enum DOFMarshalContext {
    /**
     * No particular context.
     */
    NONE,

    /**
     * The object is part of a command.
     */
    COMMAND,

    /**
     * The object is part of a response.
     */
    RESPONSE,

    /**
     * The object is stored.
     */
    STORE
}
