/*
 * Checks method invocation between the fixture's two systems. The divider provider answers method
 * 1 with quotient and remainder, or with exception 3 on a zero divisor, and the requesting side
 * receives the two results with the provider ID or the exception with its values. A third test
 * invokes with no provider and expects TIMEOUT when flooding is allowed and NOT_FOUND when it is
 * not.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.calrarex.oal.value.DOFInt32;
import org.junit.Test;

/**
 * A system provides an interface, another system of the same DOF invokes its
 * methods.
 */
public class DOFInvokeTest extends OneDOFFixture {

    /**
     * Method 1 takes two ints and returns two, method 2 takes and returns nothing, and exception 3
     * carries one int.
     */
    private static final DOFInterface IFACE = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x7901L))
            .addMethod(1, new DOFType[] { DOFInt32.TYPE, DOFInt32.TYPE }, new DOFType[] { DOFInt32.TYPE, DOFInt32.TYPE })
            .addMethod(2, new DOFType[] {}, new DOFType[] {})
            .addException(3, DOFInt32.TYPE)
            .build();
    private static final DOFObjectID OID = DOFObjectID.create(1, new byte[] { 7, 9 });

    /** Divides the first parameter by the second; a zero divisor fails with exception 3 carrying the dividend. */
    private final DOFObject.Provider divider = new DOFSystemTest.ProviderAdapter() {
        @Override
        public void invoke(DOFOperation.Provide operation, DOFRequest.Invoke request, DOFInterface.Method method, List<DOFValue> parameters) {
            // The casts rely on method 1's two declared int parameters.
            int dividend = ((DOFInt32) parameters.get(0)).get();
            int divisor = ((DOFInt32) parameters.get(1)).get();
            // A zero divisor would make the division throw ArithmeticException, so it is answered
            // with the interface's exception 3 instead; for 17 and 0 the exception carries 17.
            if (divisor == 0)
                request.respond(new DOFProviderException(IFACE.getException(3), new DOFInt32(dividend)));
            else
                request.respond(new DOFInt32(dividend / divisor), new DOFInt32(dividend % divisor));
        }
    };

    @Test
    public void invokeWithTwoParametersReturnsBothResults() throws Exception {
        DOFObject target = provide(OID, IFACE, divider);
        // 17 divided by 5 gives quotient 3 and remainder 2, the list checked below.
        DOFOperation.Invoke invoke = target.beginInvoke(IFACE.getMethod(1), Arrays.<DOFValue>asList(new DOFInt32(17), new DOFInt32(5)), null, 5000,
                null, null);
        DOFResult<List<DOFValue>> result = invoke.waitResult(5000);
        assertEquals(Arrays.<DOFValue>asList(new DOFInt32(3), new DOFInt32(2)), result.get());
        // The provider info names the object ID the provide was begun on.
        assertEquals(OID, result.getProviderInfo().getProviderID());
    }

    @Test
    public void providerExceptionReachesTheRequestor() throws Exception {
        DOFObject target = provide(OID, IFACE, divider);
        DOFOperation.Invoke invoke = target.beginInvoke(IFACE.getMethod(1), Arrays.<DOFValue>asList(new DOFInt32(17), new DOFInt32(0)), null, 5000,
                null, null);
        try {
            invoke.waitResult(5000);
            fail("a failed invoke returned a result");
        } catch (DOFProviderException e) {
            // The exception received is item 3 of the interface and carries the dividend 17.
            assertEquals(IFACE.getException(3), e.getException());
            assertEquals(Arrays.<DOFValue>asList(new DOFInt32(17)), e.getValues());
        }
    }

    @Test
    public void invokeWithoutProviderFails() throws Exception {
        DOFObject target = object(requesting, OID);
        // By default the invoke floods the other systems, none answers and it times out.
        DOFOperation.Invoke flooded = target.beginInvoke(IFACE.getMethod(2), Arrays.<DOFValue>asList(), null, 500, null, null);
        // The 500 ms timeout keeps the wait short, well inside the 5 second wait in
        // assertInvokeFails.
        assertInvokeFails(flooded, DOFErrorException.TIMEOUT);
        // Without flooding it fails at once: no route.
        DOFOperation.Control control = new DOFOperation.Control();
        // With flooding off and no route to a provider, the invoke fails with NOT_FOUND long
        // before its 60 second timeout.
        control.setFloodAllowed(false);
        DOFOperation.Invoke routed = target.beginInvoke(IFACE.getMethod(2), Arrays.<DOFValue>asList(), control, 60000, null, null);
        assertInvokeFails(routed, DOFErrorException.NOT_FOUND);
    }

    /**
     * Passes only when waitResult throws DOFErrorException with the given code; a result reaches
     * fail, and other DOFException types propagate to the caller.
     */
    private static void assertInvokeFails(DOFOperation.Invoke invoke, int errorCode) throws DOFException {
        try {
            invoke.waitResult(5000);
            fail("an invoke with no provider returned a result");
        } catch (DOFErrorException e) {
            assertEquals(errorCode, e.getErrorCode());
        }
    }
}
