/*
 * Checks how an invoke ends when its provider never answers. The silent provider only records that
 * it was invoked, and the listener records completion with the error code or null. A 300 ms invoke
 * must end with TIMEOUT and not as cancelled, while cancel on a 60 second invoke must end it as
 * cancelled with no exception.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Control an operation on a provider in another system of the DOF: a timeout ends it
 * with the timeout error, a cancel ends it as cancelled.
 */
public class DOFOperationControlTest extends OneDOFFixture {

    private static final DOFInterface IFACE = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x2101L))
            .addMethod(1, new DOFType[] {}, new DOFType[] {})
            .build();
    private static final DOFObjectID OID = DOFObjectID.create(1, new byte[] { 21 });

    /** Notes each invoke it is asked for and never answers. */
    private final DOFObject.Provider silent = new DOFSystemTest.ProviderAdapter() {
        @Override
        public void invoke(DOFOperation.Provide operation, DOFRequest.Invoke request, DOFInterface.Method method, List<DOFValue> parameters) {
            // It never responds, so only the timeout or the cancel can end the operation.
            heard.add("invoked");
        }
    };

    private final DOFObject.InvokeOperationListener listener = new DOFObject.InvokeOperationListener() {
        public void invokeResult(DOFOperation.Invoke operation, DOFProviderInfo providerInfo, List<DOFValue> result, DOFException exception) {
            heard.add("result");
        }
        public void complete(DOFOperation operation, DOFException exception) {
            // Records the error code, or null when complete gets no exception.
            heard.add("complete " + (exception == null ? null : exception.getErrorCode()));
        }
    };

    @Test
    public void timeoutEndsTheOperationWithTheTimeoutError() throws Exception {
        DOFObject target = provide(OID, IFACE, silent);
        // The 300 ms timeout expires while the provider stays silent.
        DOFOperation.Invoke invoke = target.beginInvoke(IFACE.getMethod(1), Arrays.<DOFValue>asList(), null, 300, listener, null);
        waitFor("complete " + DOFErrorException.TIMEOUT);
        assertTrue(invoke.isComplete());
        assertFalse(invoke.isCancelled());
        // The exact list proves invokeResult never ran: the timed-out invoke reported no result.
        assertEquals(Arrays.asList("invoked", "complete " + DOFErrorException.TIMEOUT), heard);
        try {
            // checkException rethrows the error the operation completed with.
            invoke.checkException();
            fail("a timed out operation has no exception");
        } catch (DOFErrorException e) {
            assertEquals(DOFErrorException.TIMEOUT, e.getErrorCode());
        }
    }

    @Test
    public void cancelEndsTheOperationAsCancelled() throws Exception {
        DOFObject target = provide(OID, IFACE, silent);
        DOFOperation.Invoke invoke = target.beginInvoke(IFACE.getMethod(1), Arrays.<DOFValue>asList(), null, 60000, listener, null);
        // Waiting until the provider sees the invoke makes the cancel hit an operation that is
        // still running.
        waitFor("invoked");
        assertFalse(invoke.isComplete());
        invoke.cancel();
        invoke.waitComplete(5000);
        assertTrue(invoke.isComplete());
        assertTrue(invoke.isCancelled());
        // A cancelled operation completes with no exception, so the listener records null.
        waitFor("complete null");
    }
}
