/*
 * Tests each kind of operation across the fixture's connection. provide(...) places a provider on
 * the providing side and returns the object the requesting side targets. Callbacks record entries
 * in the shared heard list, which the test waits on with waitFor or compares directly. Most tests
 * share one adapter: property 1 comes from the volatile field value, property 2 is a constant,
 * method 3 divides, registrations are recorded, and a session request provides the SESSION
 * interface on the session object. The query test disconnects the fixture's connection to observe
 * the provider's removal.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.calrarex.oal.value.DOFInt32;
import org.junit.Test;

/**
 * Across a connection, a provider in one DOF answers the requests a requestor in
 * another DOF makes through the connection.
 */
public class DOFRemoteObjectTest extends TwoDOFFixture {

    /**
     * Property 2 differs from property 1 only in its first flag, and getAndSetAcrossTheConnection
     * expects a set of property 2 to be refused with NOT_SUPPORTED.
     */
    private static final DOFInterface IFACE = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x2201L))
            .addProperty(1, true, true, DOFInt32.TYPE)
            .addProperty(2, false, true, DOFInt32.TYPE)
            .addMethod(3, new DOFType[] { DOFInt32.TYPE, DOFInt32.TYPE }, new DOFType[] { DOFInt32.TYPE, DOFInt32.TYPE })
            .addEvent(4, DOFInt32.TYPE)
            .addException(5, DOFInt32.TYPE)
            .build();
    private static final DOFInterface SESSION = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x2202L))
            .addMethod(1, new DOFType[] { DOFInt32.TYPE }, new DOFType[] { DOFInt32.TYPE })
            .build();
    private static final DOFObjectID OID = DOFObjectID.create(1, new byte[] { 22, 1 });
    /**
     * The session object's ID is OID with an attribute of type 1 carrying this ID's data, as
     * sessionOpenedAndUsedAcrossTheConnection asserts.
     */
    private static final DOFObjectID SESSION_ID = DOFObjectID.create(128, new byte[] { 22, 2 });

    /**
     * Written by the provider's set callback and by the test thread, and read by get, so it is
     * volatile to make each write visible to the other thread.
     */
    private volatile DOFValue value = new DOFInt32(1);

    /**
     * Keeps property 1 in a field (property 2 is always 99), divides in method 3, accepts
     * subscriptions and registrations, and opens sessions that add 100.
     */
    private final DOFObject.Provider provider = new DOFSystemTest.ProviderAdapter() {
        @Override
        public void get(DOFOperation.Provide operation, DOFRequest.Get request, DOFInterface.Property property) {
            // Item 1 returns the field; any other property returns 99.
            request.respond(property.getItemID() == 1 ? value : new DOFInt32(99));
        }

        @Override
        public void set(DOFOperation.Provide operation, DOFRequest.Set request, DOFInterface.Property property, DOFValue newValue) {
            // The entry is recorded before responding, so it is already in heard when the
            // requestor's waitResult returns.
            heard.add("set " + newValue);
            value = newValue;
            request.respond();
        }

        @Override
        public void invoke(DOFOperation.Provide operation, DOFRequest.Invoke request, DOFInterface.Method method, List<DOFValue> parameters) {
            int dividend = ((DOFInt32) parameters.get(0)).get();
            int divisor = ((DOFInt32) parameters.get(1)).get();
            // Records the direction of the connection the request arrived on;
            // invokeAcrossTheConnection expects INBOUND.
            heard.add("invoke " + request.getConnectionState().getDirection());
            // A zero divisor returns interface exception 5 carrying the dividend instead of
            // dividing. For example, 17 and 0 give the exception with 17, while 17 and 5 give
            // quotient 3 and remainder 2.
            if (divisor == 0)
                request.respond(new DOFProviderException(IFACE.getException(5), new DOFInt32(dividend)));
            else
                request.respond(new DOFInt32(dividend / divisor), new DOFInt32(dividend % divisor));
        }

        @Override
        public void subscribe(DOFOperation.Provide operation, DOFRequest.Subscribe request, DOFInterface.Property property, int minPeriod) {
            request.respond();
        }

        @Override
        public void register(DOFOperation.Provide operation, DOFRequest.Register request, DOFInterface.Event event) {
            heard.add("registered");
            request.respond();
        }

        @Override
        public void session(DOFOperation.Provide operation, DOFRequest.Session request, DOFObject object, DOFInterfaceID interfaceID,
                DOFObjectID sessionID, DOFInterfaceID sessionType) {
            // Provides SESSION on the session object in the providing system before answering the
            // session request. The handler adds 100, so 1 becomes 101.
            object(providing, sessionID).beginProvide(SESSION, Integer.MAX_VALUE, new DOFSystemTest.ProviderAdapter() {
                @Override
                public void invoke(DOFOperation.Provide provide, DOFRequest.Invoke invoke, DOFInterface.Method method, List<DOFValue> parameters) {
                    invoke.respond(new DOFInt32(((DOFInt32) parameters.get(0)).get() + 100));
                }
            }, null);
            request.respond();
        }
    };

    @Test
    public void invokeAcrossTheConnection() throws Exception {
        DOFObject target = provide(OID, IFACE, provider);
        List<DOFValue> result = target.beginInvoke(IFACE.getMethod(3), Arrays.<DOFValue>asList(new DOFInt32(17), new DOFInt32(5)), null, 5000,
                null, null).waitResult(5000).get();
        // 17 divided by 5 gives quotient 3 and remainder 2.
        assertEquals(Arrays.<DOFValue>asList(new DOFInt32(3), new DOFInt32(2)), result);
        // The request reached the provider through the server's side of the connection.
        assertEquals(Arrays.asList("invoke INBOUND"), heard);

        try {
            target.beginInvoke(IFACE.getMethod(3), Arrays.<DOFValue>asList(new DOFInt32(17), new DOFInt32(0)), null, 5000, null, null)
                    .waitResult(5000);
            fail("a failed invoke returned a result");
        } catch (DOFProviderException e) {
            assertEquals(IFACE.getException(5), e.getException());
            // The exception's values hold the dividend 17 that the provider packed into it.
            assertEquals(Arrays.<DOFValue>asList(new DOFInt32(17)), e.getValues());
        }
    }

    @Test
    public void invokeTimeoutAboveTwoMinutesReachesTheProviderUnchanged() throws Exception {
        // Filled in by the provider with the time remaining on the request it received.
        final AtomicInteger remaining = new AtomicInteger();
        DOFObject target = provide(OID, IFACE, new DOFSystemTest.ProviderAdapter() {
            @Override
            public void invoke(DOFOperation.Provide operation, DOFRequest.Invoke request, DOFInterface.Method method, List<DOFValue> parameters) {
                remaining.set(request.getTimeRemaining());
                request.respond(new DOFInt32(0), new DOFInt32(0));
            }
        });
        target.beginInvoke(IFACE.getMethod(3), Arrays.<DOFValue>asList(new DOFInt32(1), new DOFInt32(1)), null, 192000, null, null)
                .waitResult(5000);
        // Above 128 s the timeout travels in 32-second steps, so 192 s arrives as at most 192 s.
        assertTrue("time remaining " + remaining.get(), remaining.get() > 160000 && remaining.get() <= 192000);
    }

    @Test
    public void getAndSetAcrossTheConnection() throws Exception {
        DOFObject target = provide(OID, IFACE, provider);
        assertEquals(new DOFInt32(1), target.beginGet(IFACE.getProperty(1), null, 5000, null, null).waitResult(5000).get());
        // Property 2 always reads as 99. The result also carries the provider information, whose
        // ID is checked below.
        DOFResult<DOFValue> readOnly = target.beginGet(IFACE.getProperty(2), null, 5000, null, null).waitResult(5000);
        assertEquals(new DOFInt32(99), readOnly.get());
        assertEquals(OID, readOnly.getProviderInfo().getProviderID());

        // Blocks until the provider has stored 42 and responded.
        target.beginSet(IFACE.getProperty(1), new DOFInt32(42), null, 5000, null, null).waitResult(5000);
        assertEquals(Arrays.asList("set " + new DOFInt32(42)), heard);
        assertEquals(new DOFInt32(42), target.beginGet(IFACE.getProperty(1), null, 5000, null, null).waitResult(5000).get());

        try {
            target.beginSet(IFACE.getProperty(2), new DOFInt32(7), null, 5000, null, null).waitResult(5000);
            fail("a read-only property was set");
        } catch (DOFErrorException e) {
            assertEquals(DOFErrorException.NOT_SUPPORTED, e.getErrorCode());
        }
    }

    @Test
    public void subscriberHearsAnnouncedChangesAcrossTheConnection() throws Exception {
        DOFObject target = provide(OID, IFACE, provider);
        // A minimum period of 0 is used. The listener records each value together with its
        // exception; a null exception prints as "null".
        target.beginSubscribe(IFACE.getProperty(1), 0, null, 60000, new DOFObject.SubscribeOperationListener() {
            public void propertyChanged(DOFOperation.Subscribe operation, DOFProviderInfo providerInfo, DOFValue newValue, DOFException exception) {
                heard.add(newValue + " " + exception);
            }

            public void complete(DOFOperation operation, DOFException exception) {
            }
        }, null);
        // The first notification carries the current value, 1, with no exception.
        waitFor(new DOFInt32(1) + " null");

        // The field is updated before changed is announced, so the value the provider reports
        // afterwards is already 2.
        value = new DOFInt32(2);
        object(providing, OID).changed(IFACE.getProperty(1));
        waitFor(new DOFInt32(2) + " null");
    }

    @Test
    public void registeredListenerHearsSignalsAcrossTheConnection() throws Exception {
        DOFObject target = provide(OID, IFACE, provider);
        target.beginRegister(IFACE.getEvent(4), null, 60000, new DOFObject.EventOperationListener() {
            public void eventSignaled(DOFOperation.Register operation, DOFProviderInfo providerInfo, List<DOFValue> values, DOFException exception) {
                if (values != null)
                    heard.add(values.toString());
            }

            public void complete(DOFOperation operation, DOFException exception) {
            }
        }, null);
        // The listener records only non-null value lists, so this waits on the provider's own
        // "registered" entry before signalling.
        waitFor("registered");

        List<DOFValue> signalled = Arrays.<DOFValue>asList(new DOFInt32(4));
        object(providing, OID).signal(IFACE.getEvent(4), signalled);
        waitFor(signalled.toString());
    }

    @Test
    public void sessionOpenedAndUsedAcrossTheConnection() throws Exception {
        DOFObject target = provide(OID, IFACE, provider);
        DOFObject session = target.beginSession(IFACE, SESSION_ID, SESSION.getInterfaceID(), null, 60000, null, null).waitSession(5000);
        // The session object's ID combines OID with an attribute of type 1 that holds SESSION_ID's
        // data.
        assertEquals(DOFObjectID.create(OID, DOFObjectID.Attribute.create((byte) 1, SESSION_ID.getData())), session.getObjectID());

        // The invoke goes to the session object, whose handler returns its argument plus 100.
        List<DOFValue> result = session.beginInvoke(SESSION.getMethod(1), Arrays.<DOFValue>asList(new DOFInt32(1)), null, 5000, null, null)
                .waitResult(5000).get();
        assertEquals(Arrays.<DOFValue>asList(new DOFInt32(101)), result);
    }

    @Test
    public void defineFetchesTheInterfaceAcrossTheConnection() throws Exception {
        DOFObject target = provide(OID, IFACE, provider);
        // Fetches the interface definition for IFACE's ID. It must equal IFACE, including method
        // 3.
        DOFInterface definition = target.beginDefine(IFACE.getInterfaceID(), null, 5000, null, null).waitInterface(5000);
        assertEquals(IFACE, definition);
        assertEquals(IFACE.getMethod(3), definition.getMethod(3));
    }

    @Test
    public void queryFindsTheRemoteProviderAndItsRemoval() throws Exception {
        provide(OID, IFACE, provider);
        DOFQuery query = new DOFQuery.Builder().addFilter(IFACE.getInterfaceID()).build();
        // The one-shot query returns the providers currently matching the filter; here that is
        // only OID.
        assertEquals(Arrays.asList(OID), requesting.query(query));

        // The listener records only added interfaces and removed providers.
        requesting.beginQuery(query, 60000, new DOFSystem.QueryOperationListener() {
            public void interfaceAdded(DOFOperation.Query operation, DOFObjectID objectID, DOFInterfaceID interfaceID) {
                heard.add("added " + objectID);
            }

            public void interfaceRemoved(DOFOperation.Query operation, DOFObjectID objectID, DOFInterfaceID interfaceID) {
            }

            public void providerRemoved(DOFOperation.Query operation, DOFObjectID objectID) {
                heard.add("removed " + objectID);
            }

            public void complete(DOFOperation operation, DOFException exception) {
            }
        }, null);
        waitFor("added " + OID);

        // The provider's DOF goes away with the connection; the requestor hears the provider is gone.
        connection.disconnect();
        // After the disconnect, the query listener reports the provider as removed.
        waitFor("removed " + OID);
        // The one-shot query now finds nothing.
        assertTrue(requesting.query(query).isEmpty());
    }
}
