package org.calrarex.oal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.calrarex.stubs.transport.MemoryAddress;
import org.junit.After;
import org.junit.Before;

/**
 * Two DOFs joined by a connection over the in-memory stand-in transport: one DOF runs a server and
 * a providing system, the other connects to it and runs a requesting system.
 */
public abstract class TwoDOFFixture {

    protected DOF serverDOF;
    protected DOF clientDOF;
    protected DOFServer server;
    protected DOFConnection connection;
    protected DOFSystem providing;
    protected DOFSystem requesting;
    /** What the listeners of a test heard, in order. */
    protected final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final List<DOFObject> objects = new ArrayList<DOFObject>();

    /**
     * @return the type of the connection between the DOFs.
     */
    protected DOFConnection.Type connectionType() {
        return DOFConnection.Type.STREAM;
    }

    @Before
    public void connectDOFs() throws Exception {
        String name = getClass().getSimpleName();
        MemoryAddress address = MemoryAddress.unicast(name);
        DOFServer.Type serverType = connectionType() == DOFConnection.Type.STREAM ? DOFServer.Type.STREAM : DOFServer.Type.DATAGRAM;
        serverDOF = new DOF(new DOF.Config.Builder().setName(name + "-server").build());
        clientDOF = new DOF(new DOF.Config.Builder().setName(name + "-client").build());
        server = serverDOF.createServer(new DOFServer.Config.Builder(serverType, address).build());
        server.start(5000);
        connection = clientDOF.createConnection(new DOFConnection.Config.Builder(connectionType(), address).build());
        connection.connect(5000);
        providing = serverDOF.createSystem(new DOFSystem.Config.Builder().setName("provider").build());
        requesting = clientDOF.createSystem(new DOFSystem.Config.Builder().setName("requestor").build());
    }

    @After
    public void destroyAll() {
        for (DOFObject object : objects)
            object.destroy();
        clientDOF.destroy();
        serverDOF.destroy();
    }

    protected DOFObject object(DOFSystem system, DOFObjectID oid) {
        DOFObject object = system.createObject(oid);
        objects.add(object);
        return object;
    }

    /**
     * Provides the interface on the object in the providing system, declares interest in it from
     * the requesting system and waits until the provider is reached through the connection.
     *
     * @return the requesting system's handle of the object.
     */
    protected DOFObject provide(DOFObjectID oid, DOFInterface iface, DOFObject.Provider provider) throws DOFException {
        object(providing, oid).beginProvide(iface, Integer.MAX_VALUE, provider, null);
        requesting.beginInterest(oid, iface.getInterfaceID(), DOFInterestLevel.WATCH, Integer.MAX_VALUE, null, null);
        DOFObject target = requesting.waitProvider(oid, iface.getInterfaceID(), 5000);
        objects.add(target);
        return target;
    }

    /** Waits until the listeners heard the entry. */
    protected void waitFor(String entry) throws InterruptedException {
        DOFServerTest.waitFor(heard, entry);
    }
}
