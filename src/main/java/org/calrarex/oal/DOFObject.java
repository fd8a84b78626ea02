package org.calrarex.oal;

import java.util.List;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALObject;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALSystem;
import org.calrarex.internal.core.OALValueList;
import org.calrarex.internal.protocol.oap.DefineOperation;
import org.calrarex.internal.protocol.oap.GetOperation;
import org.calrarex.internal.protocol.oap.InvokeOperation;
import org.calrarex.internal.protocol.oap.OAPOperation;
import org.calrarex.internal.protocol.oap.OpenOperation;
import org.calrarex.internal.protocol.oap.ProvideOperation;
import org.calrarex.internal.protocol.oap.RegisterOperation;
import org.calrarex.internal.protocol.oap.SetOperation;
import org.calrarex.internal.protocol.oap.SignalOperation;
import org.calrarex.internal.protocol.oap.SubscribeOperation;

/**
 * The handle of an object in a system, made by {@link DOFSystem#createObject(DOFObjectID)}. Through
 * it an application provides interfaces on the object, and makes requests to the object when
 * another party provides them. Every operation begun on a handle ends when the handle is
 * destroyed.
 */
public final class DOFObject
{
    /**
     * Time given to the signals and property changes a provider announces, in milliseconds.
     */
    private static final int TIMEOUT = 30000;

    private final OALSystem oalSystem;
    private final OALObject oalObject;
    private final OALCore core;

    /**
     * Creates the handle of an object.
     *
     * @param oalSystem the internal system.
     * @param oalObject the internal object.
     */
    DOFObject(final OALSystem oalSystem, final OALObject oalObject)
    {
        this.oalSystem = oalSystem;
        this.oalObject = oalObject;
        this.core = oalObject.getCore();
    }

    /**
     * Gets the ID of the object.
     *
     * @return the object ID.
     */
    public DOFObjectID getObjectID()
    {
        return oalObject.getObjectID();
    }

    /**
     * Destroys the handle. When every handle created for the object is destroyed, the operations
     * begun on it end.
     */
    public void destroy()
    {
        oalSystem.objectManager.release(oalObject);
    }

    /**
     * Provides an interface on the object. Requests to the object for the interface go to the
     * provider until the operation ends.
     *
     * @param iface the interface.
     * @param timeout how long to provide, in milliseconds.
     * @param provider the provider that answers the requests.
     * @param context the context of the operation.
     * @return the operation.
     */
    public DOFOperation.Provide beginProvide(final DOFInterface iface, final int timeout, final Provider provider, final Object context)
    {
        if (iface == null || provider == null)
            throw new IllegalArgumentException("beginProvide: iface == null || provider == null");
        final ProvideOperation operation = new ProvideOperation(createState(timeout), oalObject, iface, provider, context);
        process(operation);
        return operation;
    }

    /**
     * Invokes a method of the object.
     *
     * @param method the method.
     * @param parameters the input values of the method.
     * @param control the control of the operation, or null.
     * @param timeout how long to wait for results, in milliseconds.
     * @param listener the listener of the results, or null.
     * @param context the context of the operation.
     * @return the operation.
     */
    public DOFOperation.Invoke beginInvoke(final DOFInterface.Method method, final List<DOFValue> parameters, final DOFOperation.Control control,
            final int timeout, final InvokeOperationListener listener, final Object context)
    {
        if (method == null || parameters == null)
            throw new IllegalArgumentException("beginInvoke: method == null || parameters == null");
        final OALValueList values;
        try
        {
            values = new OALValueList(isParameterValidation(), method.getInputParameters(), parameters);
        }
        catch (final DOFErrorException e)
        {
            throw new IllegalArgumentException(e);
        }
        final InvokeOperation operation = new InvokeOperation(createState(timeout), oalSystem.getOutboundScope(), method, control, listener, context, this,
                values);
        transformForSending(operation, values, method.getInterfaceID());
        process(operation);
        return operation;
    }

    /**
     * Gets the value of a property of the object.
     *
     * @param property the property.
     * @param control the control of the operation, or null.
     * @param timeout how long to wait for the value, in milliseconds.
     * @param listener the listener of the results, or null.
     * @param context the context of the operation.
     * @return the operation.
     */
    public DOFOperation.Get beginGet(final DOFInterface.Property property, final DOFOperation.Control control, final int timeout,
            final GetOperationListener listener, final Object context)
    {
        if (property == null)
            throw new IllegalArgumentException("beginGet: property == null");
        final GetOperation operation = new GetOperation(createState(timeout), oalObject, property, control, listener, false, context);
        process(operation);
        return operation;
    }

    /**
     * Sets the value of a property of the object.
     *
     * @param property the property.
     * @param value the value.
     * @param control the control of the operation, or null.
     * @param timeout how long to wait for the result, in milliseconds.
     * @param listener the listener of the results, or null.
     * @param context the context of the operation.
     * @return the operation.
     */
    public DOFOperation.Set beginSet(final DOFInterface.Property property, final DOFValue value, final DOFOperation.Control control,
            final int timeout, final SetOperationListener listener, final Object context)
    {
        if (property == null || value == null)
            throw new IllegalArgumentException("beginSet: property == null || value == null");
        final OALValueList values;
        try
        {
            values = new OALValueList(isParameterValidation(), property.getDOFType(), value);
        }
        catch (final DOFErrorException e)
        {
            throw new IllegalArgumentException(e);
        }
        final SetOperation operation = new SetOperation(createState(timeout), oalObject, property, control, listener, context, values);
        transformForSending(operation, values, property.getInterfaceID());
        process(operation);
        return operation;
    }

    /**
     * Subscribes to a property of the object: the listener hears of its value and of each change.
     *
     * @param property the property.
     * @param minPeriod the shortest time between two reported changes, in milliseconds.
     * @param control the control of the operation, or null.
     * @param timeout how long the subscription lasts, in milliseconds.
     * @param listener the listener of the values, or null.
     * @param context the context of the operation.
     * @return the operation.
     */
    public DOFOperation.Subscribe beginSubscribe(final DOFInterface.Property property, final int minPeriod, final DOFOperation.Control control,
            final int timeout, final SubscribeOperationListener listener, final Object context)
    {
        if (property == null)
            throw new IllegalArgumentException("beginSubscribe: property == null");
        if (minPeriod < 0)
            throw new IllegalArgumentException("beginSubscribe: minPeriod < 0");
        final SubscribeOperation operation = new SubscribeOperation(createState(timeout), oalObject, property, control, minPeriod, listener, context);
        process(operation);
        return operation;
    }

    /**
     * Registers for an event of the object: the listener hears of each signal.
     *
     * @param event the event.
     * @param control the control of the operation, or null.
     * @param timeout how long the registration lasts, in milliseconds.
     * @param listener the listener of the signals, or null.
     * @param context the context of the operation.
     * @return the operation.
     */
    public DOFOperation.Register beginRegister(final DOFInterface.Event event, final DOFOperation.Control control, final int timeout,
            final EventOperationListener listener, final Object context)
    {
        if (event == null)
            throw new IllegalArgumentException("beginRegister: event == null");
        final RegisterOperation operation = new RegisterOperation(createState(timeout), oalObject, event, control, listener, context);
        process(operation);
        return operation;
    }

    /**
     * Opens a session on the object. The session is an object of its own, reached with the
     * session interface.
     *
     * @param iface the interface of the object that opens sessions.
     * @param sessionID the ID of the session.
     * @param sessionType the interface of the session.
     * @param control the control of the operation, or null.
     * @param timeout how long the session lasts, in milliseconds.
     * @param listener the listener of the session, or null.
     * @param context the context of the operation.
     * @return the operation.
     */
    public DOFOperation.Session beginSession(final DOFInterface iface, final DOFObjectID sessionID, final DOFInterfaceID sessionType,
            final DOFOperation.Control control, final int timeout, final SessionOperationListener listener, final Object context)
    {
        if (iface == null || sessionID == null || sessionType == null)
            throw new IllegalArgumentException("beginSession: iface == null || sessionID == null || sessionType == null");
        final OpenOperation operation = new OpenOperation(createState(timeout), oalObject, iface, sessionID, sessionType, control, listener, context);
        process(operation);
        return operation;
    }

    /**
     * Asks a provider of the object for the definition of an interface.
     *
     * @param interfaceID the interface.
     * @param control the control of the operation, or null.
     * @param timeout how long to wait for the definition, in milliseconds.
     * @param listener the listener of the definition, or null.
     * @param context the context of the operation.
     * @return the operation.
     */
    public DOFOperation.Define beginDefine(final DOFInterfaceID interfaceID, final DOFOperation.Control control, final int timeout,
            final DefineOperationListener listener, final Object context)
    {
        if (interfaceID == null)
            throw new IllegalArgumentException("beginDefine: interfaceID == null");
        checkDestroyed();
        // The answer to a define is handled in the system, so the system is its source.
        final OALOperation.State state = new OALOperation.State(core, oalSystem, core.createOperationID(), timeout);
        final DefineOperation operation = new DefineOperation(state, oalObject, oalSystem.getOutboundScope(), interfaceID, control, listener, context);
        process(operation);
        return operation;
    }

    /**
     * Signals an event of an interface this object provides. Every registration for the event
     * hears of it.
     *
     * @param event the event.
     * @param values the values of the event.
     */
    public void signal(final DOFInterface.Event event, final List<DOFValue> values)
    {
        if (event == null || values == null)
            throw new IllegalArgumentException("signal: event == null || values == null");
        checkDestroyed();
        final OALValueList valueList;
        try
        {
            valueList = new OALValueList(isParameterValidation(), event.getParameters(), values);
        }
        catch (final DOFErrorException e)
        {
            throw new IllegalArgumentException(e);
        }
        // Every signal advances the event sequence, so registrations take it as newer. Without a
        // provide of the interface the sequence stays 0.
        final ProvideOperation provide = oalObject.getProvider(event.getInterfaceID());
        int sequence = 0;
        if (provide != null)
            sequence = provide.incEventSequence(event.getItemID());
        final OALOperation.State state = new OALOperation.State(core, oalObject, core.createOperationID(), TIMEOUT);
        final SignalOperation operation = new SignalOperation(state, oalSystem.getOutboundScope(), event.getItemID(), oalObject.getObjectID(),
                event.getInterfaceID(), sequence, valueList);
        transformForSending(operation, valueList, event.getInterfaceID());
        if (!oalSystem.isAllowedBySendFilter(operation))
            return;
        core.process(operation);
    }

    /**
     * Announces that a property of an interface this object provides has changed. The provider
     * is asked for the new value, which goes to every subscription to the property.
     *
     * @param property the property.
     */
    public void changed(final DOFInterface.Property property)
    {
        if (property == null)
            throw new IllegalArgumentException("changed: property == null");
        checkDestroyed();
        SubscribeOperation.queueChange(oalObject, property);
    }

    @Override
    public String toString()
    {
        return "DOFObject: " + oalObject.getName();
    }

    /**
     * Values leave the DOF in their sent form: transformed by the session's data transform when the
     * object is a session, unchanged otherwise. Local providers read the values as given.
     */
    private void transformForSending(final OAPOperation operation, final OALValueList values, final DOFInterfaceID iid)
    {
        operation.resolveSession(getObjectID());
        try
        {
            values.applyTransformToSendData(operation.getDataTransform(), iid);
        }
        catch (final DOFErrorException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private boolean isParameterValidation()
    {
        return core.getDOF().getState().isParameterValidation();
    }

    private void checkDestroyed()
    {
        if (oalObject.isDestroyed())
            throw new IllegalStateException("DOFObject: object is destroyed");
    }

    private OALOperation.State createState(final int timeout)
    {
        checkDestroyed();
        return new OALOperation.State(core, oalObject, core.createOperationID(), timeout);
    }

    /**
     * Records the operation on the object and hands it to the core. An operation the system's
     * send filter refuses fails as not permitted.
     */
    private void process(final OALOperation operation)
    {
        oalObject.addOperation(operation);
        if (!oalSystem.isAllowedBySendFilter(operation))
        {
            operation.permissionFailure(false);
            return;
        }
        core.process(operation);
    }

    //----- Inner Classes -----

    /**
     * Answers the requests to a provided interface. Each call carries the provide operation and
     * a request that must be answered once.
     *
     * @see DOFObject#beginProvide(DOFInterface, int, Provider, Object)
     */
    public interface Provider extends DOFOperation.OperationListener
    {
        /**
         * A method is invoked.
         *
         * @param operation the provide.
         * @param request the request.
         * @param method the method.
         * @param parameters the input values.
         */
        void invoke(DOFOperation.Provide operation, DOFRequest.Invoke request, DOFInterface.Method method, List<DOFValue> parameters);

        /**
         * The value of a property is asked for.
         *
         * @param operation the provide.
         * @param request the request.
         * @param property the property.
         */
        void get(DOFOperation.Provide operation, DOFRequest.Get request, DOFInterface.Property property);

        /**
         * A property is set.
         *
         * @param operation the provide.
         * @param request the request.
         * @param property the property.
         * @param value the new value.
         */
        void set(DOFOperation.Provide operation, DOFRequest.Set request, DOFInterface.Property property, DOFValue value);

        /**
         * A property is subscribed to.
         *
         * @param operation the provide.
         * @param request the request.
         * @param property the property.
         * @param minPeriod the shortest time between two changes the subscriber wants, in
         *        milliseconds.
         */
        void subscribe(DOFOperation.Provide operation, DOFRequest.Subscribe request, DOFInterface.Property property, int minPeriod);

        /**
         * A subscription ended.
         *
         * @param operation the provide.
         * @param request the request of the subscription.
         * @param property the property.
         */
        void subscribeComplete(DOFOperation.Provide operation, DOFRequest.Subscribe request, DOFInterface.Property property);

        /**
         * An event is registered for.
         *
         * @param operation the provide.
         * @param request the request.
         * @param event the event.
         */
        void register(DOFOperation.Provide operation, DOFRequest.Register request, DOFInterface.Event event);

        /**
         * A registration ended.
         *
         * @param operation the provide.
         * @param request the request of the registration.
         * @param event the event.
         */
        void registerComplete(DOFOperation.Provide operation, DOFRequest.Register request, DOFInterface.Event event);

        /**
         * A session is opened.
         *
         * @param operation the provide.
         * @param request the request.
         * @param object the provided object.
         * @param interfaceID the provided interface.
         * @param sessionID the ID of the session object.
         * @param sessionType the interface of the session.
         */
        void session(DOFOperation.Provide operation, DOFRequest.Session request, DOFObject object, DOFInterfaceID interfaceID,
                DOFObjectID sessionID, DOFInterfaceID sessionType);

        /**
         * A session ended.
         *
         * @param operation the provide.
         * @param request the request of the session.
         * @param object the provided object.
         * @param interfaceID the provided interface.
         * @param sessionID the ID of the session object.
         * @param sessionType the interface of the session.
         */
        void sessionComplete(DOFOperation.Provide operation, DOFRequest.Session request, DOFObject object, DOFInterfaceID interfaceID,
                DOFObjectID sessionID, DOFInterfaceID sessionType);
    }

    /**
     * Listens to the results of an invoke.
     */
    public interface InvokeOperationListener extends DOFOperation.OperationListener
    {
        /**
         * A provider answered.
         *
         * @param operation the invoke.
         * @param providerInfo the provider.
         * @param result the output values, or null on failure.
         * @param exception the failure, or null.
         */
        void invokeResult(DOFOperation.Invoke operation, DOFProviderInfo providerInfo, List<DOFValue> result, DOFException exception);
    }

    /**
     * Listens to the results of a get.
     */
    public interface GetOperationListener extends DOFOperation.OperationListener
    {
        /**
         * A provider answered.
         *
         * @param operation the get.
         * @param providerInfo the provider.
         * @param result the value, or null on failure.
         * @param exception the failure, or null.
         */
        void getResult(DOFOperation.Get operation, DOFProviderInfo providerInfo, DOFValue result, DOFException exception);
    }

    /**
     * Listens to the results of a set.
     */
    public interface SetOperationListener extends DOFOperation.OperationListener
    {
        /**
         * A provider answered.
         *
         * @param operation the set.
         * @param providerInfo the provider.
         * @param exception the failure, or null.
         */
        void setResult(DOFOperation.Set operation, DOFProviderInfo providerInfo, DOFException exception);
    }

    /**
     * Listens to the values of a subscribed property.
     */
    public interface SubscribeOperationListener extends DOFOperation.OperationListener
    {
        /**
         * A provider reported the value of the property.
         *
         * @param operation the subscription.
         * @param providerInfo the provider.
         * @param value the value, or null on failure.
         * @param exception the failure, or null.
         */
        void propertyChanged(DOFOperation.Subscribe operation, DOFProviderInfo providerInfo, DOFValue value, DOFException exception);
    }

    /**
     * Listens to the signals of a registered event.
     */
    public interface EventOperationListener extends DOFOperation.OperationListener
    {
        /**
         * A provider signaled the event, or answered the registration.
         *
         * @param operation the registration.
         * @param providerInfo the provider.
         * @param values the values of the event, or null when the registration was answered.
         * @param exception the failure, or null.
         */
        void eventSignaled(DOFOperation.Register operation, DOFProviderInfo providerInfo, List<DOFValue> values, DOFException exception);
    }

    /**
     * Listens to the opening of a session.
     */
    public interface SessionOperationListener extends DOFOperation.OperationListener
    {
        /**
         * A provider answered.
         *
         * @param operation the session.
         * @param providerInfo the provider.
         * @param session the session object, or null on failure.
         * @param exception the failure, or null.
         */
        void sessionOpen(DOFOperation.Session operation, DOFProviderInfo providerInfo, DOFObject session, DOFException exception);
    }

    /**
     * Listens to a define.
     */
    public interface DefineOperationListener extends DOFOperation.OperationListener
    {
        /**
         * A provider sent the definition.
         *
         * @param operation the define.
         * @param definition the interface.
         */
        void define(DOFOperation.Define operation, DOFInterface definition);
    }
}
