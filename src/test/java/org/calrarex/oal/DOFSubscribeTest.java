/*
 * Tests a property subscription between two systems of one DOF. The provider answers get with the
 * current field value and accepts every subscribe. The subscriber logs each new value and its
 * exception to heard. The test changes the field and then calls changed() on the provider-side
 * object, and it waits for each new value in turn.
 */
package org.calrarex.oal;

import org.calrarex.oal.value.DOFInt32;
import org.junit.Test;

/**
 * Subscribe to a property provided in another system of the DOF; the provider
 * announces changes and the subscriber receives each new value.
 */
public class DOFSubscribeTest extends OneDOFFixture {

    private static final DOFInterface IFACE = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x1208L))
            .addProperty(1, false, true, DOFInt32.TYPE)
            .build();
    private static final DOFObjectID OID = DOFObjectID.create(1, new byte[] { 12, 8 });

    /**
     * Volatile because the test thread writes it while get reads it on a DOF thread.
     */
    private volatile int value = 1;

    private final DOFObject.Provider provider = new DOFSystemTest.ProviderAdapter() {
        @Override
        public void get(DOFOperation.Provide operation, DOFRequest.Get request, DOFInterface.Property property) {
            // Every value the subscriber receives comes from this field, so the test sets the
            // field before each changed() call.
            request.respond(new DOFInt32(value));
        }

        @Override
        public void subscribe(DOFOperation.Provide operation, DOFRequest.Subscribe request, DOFInterface.Property property, int minPeriod) {
            // Accepts every subscription whatever minPeriod is.
            request.respond();
        }
    };

    @Test
    public void subscriberReceivesEachAnnouncedValue() throws Exception {
        DOFObject target = provide(OID, IFACE, provider);
        target.beginSubscribe(IFACE.getProperty(1), 0, null, 60000, new DOFObject.SubscribeOperationListener() {
            public void propertyChanged(DOFOperation.Subscribe operation, DOFProviderInfo providerInfo, DOFValue newValue, DOFException exception) {
                // Entries read as the value followed by " null" when there is no exception.
                heard.add(newValue + " " + exception);
            }
            public void complete(DOFOperation operation, DOFException exception) { }
        }, null);
        // The subscription starts with the current value.
        waitFor(new DOFInt32(1) + " null");

        // The provider-side object in the providing system; changed() must be called on it rather
        // than on the requester's target.
        DOFObject providerObject = object(providing, OID);
        // Set before announcing, or the subscriber would read the old value again.
        value = 2;
        providerObject.changed(IFACE.getProperty(1));
        waitFor(new DOFInt32(2) + " null");
        value = 3;
        providerObject.changed(IFACE.getProperty(1));
        waitFor(new DOFInt32(3) + " null");
    }
}
