// Example for the caller: a method provided in one DOF instance, invoked from another over the in-memory stand-in transport (MemoryTransport).
package org.calrarex.stubs.example;

import java.util.Arrays;
import java.util.List;

import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFInterestLevel;
import org.calrarex.oal.DOFInterface;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFObject;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFRequest;
import org.calrarex.oal.DOFServer;
import org.calrarex.oal.DOFSystem;
import org.calrarex.oal.DOFType;
import org.calrarex.oal.DOFValue;
import org.calrarex.oal.value.DOFInt32;
import org.calrarex.stubs.transport.MemoryAddress;

/**
 * The host's part, and no more: two DOF instances, a server in one and a connection from the
 * other over the in-memory stand-in transport, and a method of an interface provided in the first
 * invoked from the second.
 */
public final class RemoteInvokeExample {

    private static final DOFInterface ADDER = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x0ADDL))
            .addMethod(1, new DOFType[] { DOFInt32.TYPE, DOFInt32.TYPE }, new DOFType[] { DOFInt32.TYPE })
            .build();
    private static final DOFObjectID OBJECT = DOFObjectID.create(1, new byte[] { 1 });

    public static void main(String[] args) throws DOFException {
        MemoryAddress address = MemoryAddress.unicast("example-server");
        DOF serverDOF = new DOF(new DOF.Config.Builder().setName("example-server").build());
        DOF clientDOF = new DOF(new DOF.Config.Builder().setName("example-client").build());
        try {
            // The server's DOF listens and provides the adder.
            serverDOF.createServer(new DOFServer.Config.Builder(DOFServer.Type.STREAM, address).build()).start(5000);
            DOFSystem providing = serverDOF.createSystem(new DOFSystem.Config.Builder().build());
            providing.createObject(OBJECT).beginProvide(ADDER, Integer.MAX_VALUE, new Adder(), null);

            // The client's DOF connects, finds the provider through the connection and invokes it.
            clientDOF.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM, address).build()).connect(5000);
            DOFSystem requesting = clientDOF.createSystem(new DOFSystem.Config.Builder().build());
            requesting.beginInterest(OBJECT, ADDER.getInterfaceID(), DOFInterestLevel.WATCH, Integer.MAX_VALUE, null, null);
            DOFObject adder = requesting.waitProvider(OBJECT, ADDER.getInterfaceID(), 5000);
            List<DOFValue> sum = adder.beginInvoke(ADDER.getMethod(1), Arrays.<DOFValue>asList(new DOFInt32(2), new DOFInt32(3)), null, 5000,
                    null, null).waitResult(5000).get();
            System.out.println("2 + 3 = " + ((DOFInt32) sum.get(0)).get() + ", computed in " + serverDOF.getState().getName());
        } finally {
            clientDOF.destroy();
            serverDOF.destroy();
        }
    }

    /**
     * Answers method 1 with the sum of its two parameters; the interface offers nothing else.
     */
    private static final class Adder implements DOFObject.Provider {
        public void invoke(DOFOperation.Provide operation, DOFRequest.Invoke request, DOFInterface.Method method, List<DOFValue> parameters) {
            request.respond(new DOFInt32(((DOFInt32) parameters.get(0)).get() + ((DOFInt32) parameters.get(1)).get()));
        }

        public void get(DOFOperation.Provide operation, DOFRequest.Get request, DOFInterface.Property property) {
            request.respond(new DOFErrorException(DOFErrorException.NOT_SUPPORTED));
        }

        public void set(DOFOperation.Provide operation, DOFRequest.Set request, DOFInterface.Property property, DOFValue value) {
            request.respond(new DOFErrorException(DOFErrorException.NOT_SUPPORTED));
        }

        public void subscribe(DOFOperation.Provide operation, DOFRequest.Subscribe request, DOFInterface.Property property, int minPeriod) {
            request.respond(new DOFErrorException(DOFErrorException.NOT_SUPPORTED));
        }

        public void register(DOFOperation.Provide operation, DOFRequest.Register request, DOFInterface.Event event) {
            request.respond(new DOFErrorException(DOFErrorException.NOT_SUPPORTED));
        }

        public void session(DOFOperation.Provide operation, DOFRequest.Session request, DOFObject object, DOFInterfaceID interfaceID,
                DOFObjectID sessionID, DOFInterfaceID sessionType) {
            request.respond(new DOFErrorException(DOFErrorException.NOT_SUPPORTED));
        }

        // Nothing is kept per subscription, registration or session, so their ends need no work.
        public void subscribeComplete(DOFOperation.Provide operation, DOFRequest.Subscribe request, DOFInterface.Property property) {
        }

        public void registerComplete(DOFOperation.Provide operation, DOFRequest.Register request, DOFInterface.Event event) {
        }

        public void sessionComplete(DOFOperation.Provide operation, DOFRequest.Session request, DOFObject object, DOFInterfaceID interfaceID,
                DOFObjectID sessionID, DOFInterfaceID sessionType) {
        }

        public void complete(DOFOperation operation, DOFException exception) {
        }
    }
}
