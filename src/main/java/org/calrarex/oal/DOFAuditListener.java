package org.calrarex.oal;

/**
 * Allow DOFCore to notify when clients open, close or update their state.
 **/
public interface DOFAuditListener {
    /**
     * @return period between calls to update in seconds (must be
     * geater then or equal 1).
     */
    public int getAuditPeriod();

    /**
     * Called when a client connects the to DOFCore.
     *
     * @param state the client's state.
     * @return the internal object reference the class needs to remove, update
     * and close the connection(Socket, File, etc).
     */
    public Object connectionOpened(DOFConnection.State state) throws Exception;

    /**
     * Call when the clients state (DOFConnection.ConnectionState) is updated.
     *
     * @param connection the internal object reference that represents the clients
     *                   connection(Socket, File, etc).
     * @param state      the client's state.
     */
    public void connectionUpdate(Object connection, DOFConnection.State state)
            throws Exception;

    /**
     * Called when the client closes the connection or if the connection is closed
     * do to failure.
     *
     * @param connection the internal object reference that represents the clients
     *                   connection(Socket, File, etc).
     * @param state      the client's state.
     */
    public void connectionClosed(Object connection, DOFConnection.State state)
            throws Exception;

    /**
     * Unlike connectionUpdate and connectionClosed, this receives no connection reference. An
     * object returned from connectionOpened cannot be looked up here, and only the state is
     * available.
     */
    public void connectionFailed(DOFConnection.State state) throws Exception;

}
