/*
 * Tests event registration within one fixture. The provider adapter accepts each registration and
 * records it in the shared heard list. The test then signals the event twice from the providing
 * side and checks that the listener recorded each parameter list, in order, after the
 * registration.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.calrarex.oal.value.DOFInt32;
import org.junit.Test;

/**
 * Register for an event provided in another system of the DOF; the provider
 * signals it and the listener receives each signal with its parameters.
 */
public class DOFRegisterTest extends OneDOFFixture {

    /**
     * Event 1 carries two Int32 parameters, which matches the two-value lists signalled below.
     */
    private static final DOFInterface IFACE = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x1308L))
            .addEvent(1, DOFInt32.TYPE, DOFInt32.TYPE)
            .build();
    private static final DOFObjectID OID = DOFObjectID.create(1, new byte[] { 13, 8 });

    private final DOFObject.Provider provider = new DOFSystemTest.ProviderAdapter() {
        @Override
        public void register(DOFOperation.Provide operation, DOFRequest.Register request, DOFInterface.Event event) {
            // Accepts the registration first and only then records it, so a waitFor("registered")
            // that returns means the requestor's registration was answered.
            request.respond();
            heard.add("registered");
        }
    };

    @Test
    public void listenerReceivesBothSignals() throws Exception {
        DOFObject target = provide(OID, IFACE, provider);
        target.beginRegister(IFACE.getEvent(1), null, 60000, new DOFObject.EventOperationListener() {
            public void eventSignaled(DOFOperation.Register operation, DOFProviderInfo providerInfo, List<DOFValue> values, DOFException exception) {
                // Only non-null parameter lists are recorded, so heard holds just the registration
                // and the signals.
                if (values != null)
                    heard.add(values.toString());
            }
            public void complete(DOFOperation operation, DOFException exception) { }
        }, null);
        // Signalling starts only after the provider has accepted the registration, so the first
        // signal is sent to a registered listener.
        waitFor("registered");

        DOFObject providerObject = object(providing, OID);
        List<DOFValue> first = Arrays.<DOFValue>asList(new DOFInt32(1), new DOFInt32(10));
        List<DOFValue> second = Arrays.<DOFValue>asList(new DOFInt32(2), new DOFInt32(20));
        providerObject.signal(IFACE.getEvent(1), first);
        // Waiting for the first signal before sending the second keeps the order of heard fixed
        // for the final assertion.
        waitFor(first.toString());
        providerObject.signal(IFACE.getEvent(1), second);
        waitFor(second.toString());
        // heard must hold exactly these three entries in this order, so a duplicate signal or a
        // repeated registration fails the test.
        assertEquals(Arrays.asList("registered", first.toString(), second.toString()), heard);
    }
}
