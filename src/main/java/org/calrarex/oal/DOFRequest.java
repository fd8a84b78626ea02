package org.calrarex.oal;

import java.util.List;

/**
 * A request received by a provider. It tells the provider who asked and how, and each kind of
 * request carries the calls that answer it. A request is answered once.
 *
 * @see DOFObject.Provider
 */
public interface DOFRequest
{
    /**
     * How a request was sent.
     */
    enum Type
    {
        /** The request was sent to one object. */
        UNICAST,
        /** The request was sent to a group of objects. */
        MULTICAST,
        /** The request was sent to every object. */
        BROADCAST
    }

    /**
     * Gets the state of the connection the request arrived on.
     *
     * @return the connection state, or null for a request made in this DOF.
     */
    DOFConnection.State getConnectionState();

    /**
     * Gets the source ID of the requestor.
     *
     * @return the requestor's source ID.
     */
    DOFObjectID.Source getRequestorID();

    /**
     * Gets how the request was sent.
     *
     * @return the request type.
     */
    Type getRequestType();

    /**
     * Gets the address of the requestor.
     *
     * @return the address, or null when none is known.
     */
    DOFAddress getRequestorAddress();

    /**
     * Gets the security scope of the request.
     *
     * @return the scope, or null when the request is not secured.
     */
    DOFSecurityScope getSecurityScope();

    /**
     * Gets the time left to answer the request.
     *
     * @return the time in milliseconds, 0 when none is left.
     */
    int getTimeRemaining();

    /**
     * A request for the value of a property.
     */
    interface Get extends DOFRequest
    {
        /**
         * Tells whether the value is asked for a subscription.
         *
         * @return true for a subscription, false for a plain get.
         */
        boolean isSubscribe();

        /**
         * Answers with the value of the property.
         *
         * @param value the value.
         */
        void respond(DOFValue value);

        /**
         * Answers with an exception defined by the interface.
         *
         * @param exception the exception.
         */
        void respond(DOFProviderException exception);

        /**
         * Answers with an error.
         *
         * @param exception the error.
         */
        void respond(DOFErrorException exception);
    }

    /**
     * A request for the value of a property on behalf of a subscription.
     */
    interface SubscribeGet extends Get
    {
    }

    /**
     * A request to invoke a method.
     */
    interface Invoke extends DOFRequest
    {
        /**
         * Answers with the output values of the method.
         *
         * @param values the output values.
         */
        void respond(DOFValue... values);

        /**
         * Answers with the output values of the method.
         *
         * @param values the output values.
         */
        void respond(List<DOFValue> values);

        /**
         * Answers with an exception defined by the interface.
         *
         * @param exception the exception.
         */
        void respond(DOFProviderException exception);

        /**
         * Answers with an error.
         *
         * @param exception the error.
         */
        void respond(DOFErrorException exception);
    }

    /**
     * A request to set the value of a property.
     */
    interface Set extends DOFRequest
    {
        /**
         * Answers that the value was set.
         */
        void respond();

        /**
         * Answers with an exception defined by the interface.
         *
         * @param exception the exception.
         */
        void respond(DOFProviderException exception);

        /**
         * Answers with an error.
         *
         * @param exception the error.
         */
        void respond(DOFErrorException exception);
    }

    /**
     * A request to subscribe to a property.
     */
    interface Subscribe extends DOFRequest
    {
        /**
         * Answers that the subscription is accepted.
         */
        void respond();

        /**
         * Answers with an exception defined by the interface.
         *
         * @param exception the exception.
         */
        void respond(DOFProviderException exception);

        /**
         * Answers with an error.
         *
         * @param exception the error.
         */
        void respond(DOFErrorException exception);
    }

    /**
     * A request to register for an event.
     */
    interface Register extends DOFRequest
    {
        /**
         * Answers that the registration is accepted.
         */
        void respond();

        /**
         * Answers with an exception defined by the interface.
         *
         * @param exception the exception.
         */
        void respond(DOFProviderException exception);

        /**
         * Answers with an error.
         *
         * @param exception the error.
         */
        void respond(DOFErrorException exception);
    }

    /**
     * A request to open a session.
     */
    interface Session extends DOFRequest
    {
        /**
         * Answers that the session is open.
         */
        void respond();

        /**
         * Answers with an exception defined by the interface.
         *
         * @param exception the exception.
         */
        void respond(DOFProviderException exception);

        /**
         * Answers with an error.
         *
         * @param exception the error.
         */
        void respond(DOFErrorException exception);

        /**
         * Sets the transform applied to the data of the session.
         *
         * @param dataTransform the transform.
         */
        void setDataTransform(DOFOperation.Session.DataTransform dataTransform);
    }
}
