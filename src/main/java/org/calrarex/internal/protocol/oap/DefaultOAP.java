/*
 * Runs version 1 of the application protocol over a connection stack, turning each inbound packet
 * into an operation object and handing it to the core, and passing outbound packets down to the
 * stack. init must run first, since it copies the stack and its core that getName, send and recv
 * use. recv takes the operation type from the low five bits of the packet's first byte, checks
 * per-type preconditions and builds the matching operation class, which parses the rest of the
 * packet. On an inbound datagram connection the first received packet also registers the
 * connection with the router and sends one interest, tracked through State. writeRequest and
 * checkRequest handle a short request header, and getRouters exposes this instance as the
 * OAPRouter.
 */
package org.calrarex.internal.protocol.oap;

import java.util.HashMap;
import java.util.Map;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.Resource;
import org.calrarex.internal.core.Router;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.EPSException;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFConnectionStack;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFRequest;
import org.calrarex.oal.DOFUtil;

public final class DefaultOAP implements OAP {
    public final static short APPID_V1 = 1;
    
    /** protocol stack */
    private volatile ConnectionStack stack;

	/**
	 * Copied from the stack in init; stays null if the stack had no core, and recv then drops
	 * every packet.
	 */
	private volatile OALCore core;
    
    /**
     * Records whether the one-time interest for this connection has been issued; recv also locks
     * the State object itself so that checking and setting the flag happen as one step.
     */
    class State {
    	private boolean interestSent = false;
    	private final Object monitor = new Object();
    	
    	boolean isInterestSent() { synchronized(monitor) { return interestSent; } }
    	void setInterestSent() { synchronized(monitor) { interestSent = true; } }
    }
    
    private final State state = new State();
    
    public String getName() {
        return core.getName();
    }

    public void destroy() { }

    /**
     * When the stack has no core, the connection is not usable, so a warning is logged and the
     * shared connection is terminated with error code 5 instead of leaving a half-initialised
     * handler.
     */
    public void init(ConnectionStack stack) {
        this.stack = stack;
        if (stack != null && stack.core != null) core = stack.core;
        else {
    		final Exception e = new Exception(Resource.NoProtocolHandler+".");
			if ((DOF.Log.isLogWarn())) DOF.Log.message(Resource.OAP, DOF.Log.Level.WARN, Resource.ClosingConnection+". "+Resource.Error+".", e);
			stack.sharedConnection.terminate(new DOFErrorException(5, "Failure to initialize", e));
        }
    }

    /** This should never be called */
    public void recv(PacketData data) throws EPSException {
        // Inbound packets are expected through the two-argument recv, which carries the
        // application ID; this overload always throws.
        throw new EPSException("Application protocol called without APPID.");
    }

    /**
     * The trace output is the hex of the raw bytes, starting at the front-buffer offset and
     * running for the packet length; the version check here only chooses the log text, because the
     * version is forced to 1 just below.
     */
    public void send(PacketData data) throws EPSException {
        if (DOF.Log.isLogTrace()) {
            String display = DOFUtil.bytesToHexString(data.raw.readBuffer(), data.raw.getFrontBufferSize(), data.raw.length());
            if (data.appVersion == APPID_V1) {
                if (DOF.Log.isLogTrace()) DOF.Log.message(Resource.OAP, DOF.Log.Level.TRACE, "core="+data.opState.getCore()+", "+"OUT: " + display);
            } else {
                if (DOF.Log.isLogTrace()) DOF.Log.message(Resource.OAP, DOF.Log.Level.TRACE, Resource.UnsupportedProtocol+": " + data.appVersion);
            }
        }

        try {
            data.appVersion = APPID_V1;
            stack.sendApp(data);
        } catch (EPSException e) {
            if ((DOF.Log.isLogWarn())) DOF.Log.message(Resource.OAP, DOF.Log.Level.WARN, "core="+data.opState.getCore()+", "+"send Exception",e);
            throw new EPSException(Resource.OAP+" - "+Resource.Error+": "+e.toString(), e);
        }
    }

	public void run() { }

    /**
     * Packets with any version other than 1 are rejected before anything else is read.
     */
    public void recv(short appId, PacketData data) throws EPSException {
        if (data.appVersion != APPID_V1) {
            throw new EPSException(Resource.OAP + " - " + Resource.UnsupportedProtocol);
        }
        
        // A missing core means init failed; the packet is dropped without error.
        if (core == null) return;

        // Issue the first interest for this connection
        synchronized (state) {
        	if (stack.isInbound && stack.isDatagram 
        			&& stack.sharedConnection != null 
        			&& stack.sharedConnection.getConfig().getConnectionType() == DOFConnection.Type.DATAGRAM
        			&& !state.isInterestSent()) {
        		
        		// An unconnected shared connection is finalized first so that the router
        		// registration and interest below apply to a live connection.
        		if (!stack.sharedConnection.isConnected()) stack.finalized((Map) null);
        		stack.setReceivedNoOp();
        		core.getRouter(OAPRouter.class).registerProcessor(stack.sharedConnection, null);
        		core.sendInterest(stack.sharedConnection, null);
        		state.setInterestSent();
        	}
        }
        
        // Cancellation is handled before the payload is looked at, so a cancelled operation is
        // processed even with an empty packet.
        if (data.opState.isCancelled()) {
            OALOperation operation = new CancelOperation(data.opState, data.scope);

            if ((DOF.Log.isLogTrace())) DOF.Log.message(Resource.OAP, DOF.Log.Level.TRACE, "core="+operation.getState().getCore()+", "+"recv(): CANCEL");

            core.process(operation);
            return;
        }
        // An empty payload has no flags byte, so it is ignored rather than read.
        if (data.raw.length() == 0) {
            return; // empty packet, exit
        }
        
        OALOperation operation = null;
        // The byte is read in place; the operation constructors read it again as their flags.
        // Example: 0x46 gives 0x46 & 0x1F = 6, a define, while the upper bits are left for the
        // operation to decode.
        byte flags = (byte) data.raw.readByte(0);
        int opcode = flags & 0x1F; // low 5 bits
        
        DOFMarshalContext context;
        // Operation constructors parse a different layout for commands and responses, so the
        // context follows the operation state.
        if (data.opState.isCommand()) {
            context = DOFMarshalContext.COMMAND;
        } else {
            context = DOFMarshalContext.RESPONSE;
        }

        try {
        switch (opcode) {
	        // Opcode 0 builds no operation, so nothing is processed.
	        case 0:
	            break;

	        case 5: // advertise
	            operation = new AdvertiseOperation(data, context, this, data.raw); break;
	            
	        case 6: // define
	            // Non-unicast defines are dropped silently, without an error back to the stack.
	            if (data.requestType != DOFRequest.Type.UNICAST) {
	                if ((DOF.Log.isLogTrace())) DOF.Log.message(Resource.OAP, DOF.Log.Level.TRACE, "recv(): define not unicast");
	                return;	// Currently only support unicast define operations
	            }
	            if (data.opState.getOperationID() == null) {
	            	throw new EPSException("define: no opID");
	            }
	            operation = new DefineOperation(data, context, this, data.raw); break;
	            
	        case 2: // change
	        	if (!data.opState.isCommand()) {
	        		throw new EPSException("Change: not command");
	        	}
	        	operation = new ChangeOperation(data, context, this, data.raw); break;
	        	
	        case 10: /* get */       operation = new GetOperation(data, context, this, data.raw); break;
	        // Four opcodes share one parser; each must be a command with an operation ID.
	        case 3: // interest variants
	        case 4:
	        case 28:
	        case 30:	{
	            if (data.opState.isResponse()) {
	            	throw new EPSException("Interest: not command");
	            }
	            if (data.opState.getOperationID() == null) {
	            	throw new EPSException("Interest: no opID");
	            }
	            operation = new InterestOperation(data, context, this, data.raw); break;
	        }
	            
	        case 12: /* invoke */    operation = new InvokeOperation(data, context, this, data.raw); break;
	        
	        case 14: /* open */      operation = new OpenOperation(data, context, this, data.raw); break;
	        case 16: /* provide */   operation = new ProvideOperation(data, context, this, data.raw); break;
	        // Exceptions are processed immediately with the response context and no client
	        // context; operation stays null, so nothing more is processed after the switch.
	        case 9: { // exception
	            if (!data.opState.isResponse()) throw new EPSException("Exception: not response");
	            if (data.opState.getOperationID() == null) {
	            	throw new EPSException("Exception: no opID");
	            }
	            if (data.requestType != DOFRequest.Type.UNICAST) {
	            	return;	// Currently only support unicast exceptions
	            }
	            OALOperation exception = new ExceptionOperation(data, DOFMarshalContext.RESPONSE, null, data.raw);
	            core.process(exception);
	            break;
	        }
	        case 25: /* register */  operation = new RegisterOperation(data, context, this, data.raw); break;
	        case 20: /* set */       operation = new SetOperation(data, context, this, data.raw); break;
	        case 22: /* signal */    operation = new SignalOperation(data, context, this, data.raw); break;
	        case 24: /* subscribe */ operation = new SubscribeOperation(data, context, this, data.raw); break;
	        	
	        // Any opcode not listed, for example 1 or 31, is an error.
	        default: {
	            if ((DOF.Log.isLogTrace())) DOF.Log.message(Resource.OAP, DOF.Log.Level.TRACE, "recv(): Invalid opcode "+opcode);
	            throw new EPSException(Resource.OAP+": Invalid opcode "+opcode); 
	        }
        }
        } catch (final DOFMarshalException mx) {
            throw new EPSException(Resource.OAP + ": unable to read operation", mx);
        }
        
        if (DOF.Log.isLogTrace() && operation != null) DOF.Log.message(Resource.OAP, DOF.Log.Level.TRACE, "core="+operation.getState().getCore()+", "+"IN: " + operation);

        // Clears the packet's reference to the raw buffer once parsing is done, before the
        // operation is processed.
        data.raw = null;
        
        if (operation != null) core.process(operation);
    }

    /**
     * Appends a byte 0, the short application ID 1 and a byte 1 to the packet.
     */
    public void writeRequest(short appId, DOFConnectionStack connectionStack, DOFPacket pkt) {
    	BufferedPacket packet = (BufferedPacket) pkt;
    	packet.putByte(0);
    	packet.putShort(APPID_V1);
    	packet.putByte(1);
    }


	/**
	 * Only for version 1, and only when the request's first byte is above zero, is the same header
	 * written into the response; it is written through this handler's own stack, not the stack
	 * passed in.
	 */
	public void checkRequest(short appId, DOFConnectionStack conStack, DOFPacket requestPkt2, DOFPacket responsePkt2) {
		BufferedPacket requestPkt = (BufferedPacket)requestPkt2;
    	if (appId == APPID_V1) {
    		if (requestPkt.readByte(0) > 0) {	//we have more headers
    			writeRequest(appId, stack, responsePkt2);
    		}
    	}
	}

	public int getAttributeCode() {
		return 1;
	}

    public void modifyRequest(short appId, DOFConnectionStack stack, DOFPacket packet) {
        //don't modify anything
    }

    /**
     * Of these four family checks, only isOAPFamily returns true, for every value.
     */
    public boolean isTEPFamily(short value) {
        return false;
    }

    public boolean isOAPFamily(short value) {
        return true;
    }

    public boolean isCCMFamily(short value) {
        return false;
    }

    public boolean isTRPFamily(short value) {
        return false;
    }
    
    /**
     * A new map is built on each call, with this handler as the only router entry.
     */
    public Map<Class<? extends Router>,Object> getRouters() {
        Map<Class<? extends Router>, Object> result = new HashMap<Class<? extends Router>, Object>();
        result.put(OAPRouter.class, this);
        return result;
    }
}
