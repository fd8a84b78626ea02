/*
 * Tests a session opened through a factory interface. The test provides FACTORY on OID through the
 * fixture's provide, then calls beginSession on the resulting object. The factory provider's
 * session callback records the session ID it was given, starts providing SESSION on an object with
 * that ID, and only then responds. The session object returned to the requester is invoked next,
 * and the nested provider answers by adding 100 to its int parameter.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.calrarex.oal.value.DOFInt32;
import org.junit.Test;

/**
 * Open a session on an object provided in another system of the DOF and use the session
 * object.
 */
public class DOFSessionTest extends OneDOFFixture {

    /**
     * FACTORY declares one event and no methods; it serves only as the interface a session is
     * opened on.
     */
    private static final DOFInterface FACTORY = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x1401L)).addEvent(1).build();
    private static final DOFInterface SESSION = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x1402L))
            .addMethod(1, new DOFType[] { DOFInt32.TYPE }, new DOFType[] { DOFInt32.TYPE })
            .build();
    private static final DOFObjectID OID = DOFObjectID.create(1, new byte[] { 14 });
    /**
     * The session ID passed to beginSession; the provider receives it combined with OID.
     */
    private static final DOFObjectID SESSION_ID = DOFObjectID.create(128, new byte[] { 14, 1 });

    /** Provides the session interface on the session object it is asked to open; it adds 100. */
    private final DOFObject.Provider factory = new DOFSystemTest.ProviderAdapter() {
        @Override
        public void session(DOFOperation.Provide operation, DOFRequest.Session request, DOFObject object, DOFInterfaceID interfaceID,
                DOFObjectID sessionID, DOFInterfaceID sessionType) {
            heard.add("session " + sessionID);
            // Provides under the ID exactly as received, so invocations on the requester's session
            // object reach the nested provider.
            object(providing, sessionID).beginProvide(SESSION, Integer.MAX_VALUE, new DOFSystemTest.ProviderAdapter() {
                @Override
                public void invoke(DOFOperation.Provide provide, DOFRequest.Invoke invoke, DOFInterface.Method method, List<DOFValue> parameters) {
                    // For example, parameter 1 gives 101.
                    invoke.respond(new DOFInt32(((DOFInt32) parameters.get(0)).get() + 100));
                }
            }, null);
            // Responds only after the session interface is provided, so the invoke the requester
            // makes next finds a provider.
            request.respond();
        }
    };

    @Test
    public void openSessionAndInvokeOnIt() throws Exception {
        DOFObject target = provide(OID, FACTORY, factory);
        DOFOperation.Session session = target.beginSession(FACTORY, SESSION_ID, SESSION.getInterfaceID(), null, 60000, null, null);
        // Blocks for up to 5 s for the session object.
        DOFObject sessionObject = session.waitSession(5000);

        // Expected ID: OID with an attribute of type 1 that carries SESSION_ID's data bytes {14,
        // 1}.
        DOFObjectID augmented = DOFObjectID.create(OID, DOFObjectID.Attribute.create((byte) 1, SESSION_ID.getData()));
        assertEquals(augmented, sessionObject.getObjectID());
        // Exactly one entry, so the factory saw a single session request, carrying the combined
        // ID.
        assertEquals(Arrays.asList("session " + augmented), heard);

        DOFOperation.Invoke invoke = sessionObject.beginInvoke(SESSION.getMethod(1), Arrays.<DOFValue>asList(new DOFInt32(1)), null, 5000, null, null);
        assertEquals(Arrays.<DOFValue>asList(new DOFInt32(101)), invoke.waitResult(5000).get());
    }
}
