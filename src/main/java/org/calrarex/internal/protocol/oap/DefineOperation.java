/*
 * Carries a define request, which asks for the interface definition bound to an object ID and
 * interface ID, and its response, which carries that definition. Commands are built locally or
 * parsed from a packet; responses are parsed from a packet or built locally around a definition
 * found in the repository. On the command side update drives routing: on creation or retry it
 * answers from the local repository when the object ID is broadcast or the binding is locally
 * provided, otherwise forward sends it to an explicit connection, floods it, or sends it to known
 * providers; timeout and cancel complete it. On the response side process rebinds the definition
 * to the commanded interface ID and calls the command's listener. waitInterface blocks until
 * completion and then reads the first response.
 */
package org.calrarex.internal.protocol.oap;

import java.util.List;

import org.calrarex.internal.core.CallbackHandling;
import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALConnection;
import org.calrarex.internal.core.OALObject;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OALSystem;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFInterface;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObject;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFSecurityException;

/** Define operation: 
 requests the interface definition associated to the binding
 */
public final class DefineOperation extends OAPOperation implements DOFOperation.Define {
    /**
     * Matches the low five bits of the flags byte that DefaultOAP dispatches on.
     */
    public static final short OPCODE = 6;
    
    /** parent object */
    private final OALObject object;
    
    /** the listener to invoke */
    private final DOFObject.DefineOperationListener operationListener;
    
    /** the local interfaceid */
    private final DOFInterfaceID iid;
    
	/** objectId, based on iid within an object, includes attributes */
	private final DOFObjectID oid;
	
    /** Interface definition. Caution: the definition might be available, but the operation might have a failure */
    private volatile DOFInterface definition; 
    
   
    
    /**
     * Construct a Define operation locally
     * 
     * @param operationState the operation state
     * @param object the parent object
     * @param securityScope the security scope
     * @param interfaceID the interfaceID to define
     * @param control the operation control (optional)
     * @param operationListener the operation listener to be invoked upon completion
     * @param clientContext the client context
     */
    public DefineOperation(OALOperation.State operationState, OALObject object, OALSecurityScope securityScope, DOFInterfaceID interfaceID, Control control, DOFObject.DefineOperationListener operationListener, Object clientContext) {
        // Builds a local command; with no object the object ID is null, and a supplied control is
        // copied rather than shared.
        super(operationState, securityScope, clientContext);
        isExtendible = true;
        
        this.object = object;

        this.iid = interfaceID;
        if (object != null) this.oid = object.getObjectID();
        else this.oid = null;
        
		if (control != null) this.control = new Control(control);
       
        // set the operation listener
        this.operationListener = operationListener;
    }
    
    /**
     * Construct a Define operation from Unmarshaller
     *
     * @param data the packet data
     * @param marshalContext the marshal context
     * @param clientContext the client context
     * @param packet the packet
     * @throws DOFMarshalException
     */
    public DefineOperation(PacketData data, DOFMarshalContext marshalContext, Object clientContext, BufferedPacket packet) throws DOFMarshalException {
        // Parsing a command reads the flags byte and then the binding; parsing a response skips
        // the flags and reads a whole interface definition, leaving iid and oid null. In any other
        // context all three stay null.
        super(data.opState, data.scope, null);
        isExtendible = true;

        if ((DOF.Log.isLogTrace())) DOF.Log.message("OAP.Define", DOF.Log.Level.TRACE, "core="+getState().getCore()+", "+this+": Unmarshalling context: " + marshalContext);

        operationListener = null;
        object = null;
        
        DOFInterfaceID tmpIID = null;
        DOFObjectID tmpOID = null;
        if (marshalContext == DOFMarshalContext.COMMAND) {
        	byte flags = (byte) packet.getByte();
            // The top two bits give the alias format; for flags 0x86, (0x86 & 0xC0) >> 6 = 2.
            int aliasFormat = (flags & 0xC0) >> 6; // bits 7-8
            OAPBinding binding = getAliasedBinding(this, packet, aliasFormat);
            
            tmpIID = binding.getInterfaceID();
            tmpOID = binding.getObjectID();
        
        } else if (marshalContext == DOFMarshalContext.RESPONSE) {
        	packet.getByte(); // advance past flags
        	
			// Any failure while building the definition becomes a DOFMarshalException, which
			// DefaultOAP's recv turns into an EPSException.
			try {
                // build the interface.  If it's not correct, it is invalid anyways.
	                DOFInterface.Builder ifcBuilder = new DOFInterface.Builder(marshalContext, null, packet);
	            definition = ifcBuilder.build();
			} catch (Exception e) {
				throw new DOFMarshalException("unmarshal failed", e);
			}
        
        }
        
        this.iid = tmpIID;
        this.oid = tmpOID;
    }    
    

	/**
	 * Construct a locally owned definition and make it operation result
	 * 
	 * @param operationState
	 * @param securityScope
	 * @param definition
	 */
	public DefineOperation(OALOperation.State operationState, OALSecurityScope securityScope, DOFInterface definition) {
		// Used by update to answer a request straight from the local repository; the interface ID
		// comes from the definition, and there is no object or object ID.
		super(operationState, securityScope, null);
        this.isExtendible = true;
		this.definition = definition;
		this.object = null;
        this.iid = definition.getInterfaceID();
        this.oid = null;
        this.operationListener = null;
	}

    /* (non-Javadoc)
     * @see org.calrarex.internal.core.OALOperation#marshal(org.calrarex.oal.DOFMarshalContext, java.lang.Object, org.calrarex.oal.DOFPacket)
     */
    public void marshal(DOFMarshalContext context, Object clientContext, DOFPacket packet) throws DOFMarshalException {
        BufferedPacket bufferedPacket = (BufferedPacket)packet;

        if ((DOF.Log.isLogTrace())) DOF.Log.message("OAP.Define", DOF.Log.Level.TRACE, "core="+getState().getCore()+", "+this+": Marshalling context: " + context);
        // The flags byte is put after the alias or binding, yet on receipt it is read first at
        // offset 0; it packs the opcode with the alias length in bits 6-7, so an alias length of 1
        // gives 6 | (1 << 6) = 0x46.
        if (context == DOFMarshalContext.COMMAND) {
            // Marshal header
        	OAPBinding binding = OAPBinding.create(oid, iid);
			int alias = getState().getCore().getAliasManager().getForeignAlias(binding, (OALChannel)clientContext);
			putAliasOrBinding(bufferedPacket, alias, oid, iid);

			byte flags = (byte)(OPCODE|(AliasManager.getAliasLength(alias) << 6));
			bufferedPacket.putByte(flags);
        
        } else { // Send a definition
        	// A response with no definition still carries the opcode, only without a body.
        	if (definition != null){
                definition.marshal(context, null, bufferedPacket);
            } else {
            	if ((DOF.Log.isLogDebug())) DOF.Log.message("OAP.define", DOF.Log.Level.DEBUG, "core="+getState().getCore()+", "+"In marshal response, but definition is null.");
            }
        	bufferedPacket.putByte(OPCODE);
        }
    }

    /* (non-Javadoc)
     * @see org.calrarex.oal.DOFOperation#getObject()
     */
    public DOFObject getObject() {
        return object.getDOFObject();
    }

    /* (non-Javadoc)
     * @see org.calrarex.oal.DOFOperation#getControl()
     */
    public Control getControl() {
        return control;
    }

    /* (non-Javadoc)
     * @see org.calrarex.oal.DOFOperation#getInterfaceID()
     */
    public DOFInterfaceID getInterfaceID() {
        return iid;
    }

    /* (non-Javadoc)
     * @see org.calrarex.internal.core.OALOperation#process(org.calrarex.internal.core.OALSystem)
     */
    public void process(OALSystem system) {
    	// Only responses do work here; the definition is delivered through the listener of the
    	// command they answer.
    	if ((DOF.Log.isLogTrace())) DOF.Log.message("OAP.define", DOF.Log.Level.TRACE, "core="+getState().getCore()+", "+this+": Processing in "+system+", isComplete: " + isComplete());
        
        if (!getState().isCommand()) {
        	final DefineOperation op = (DefineOperation) this.getCommandOperation(); 
        	
			try {
                // Rebuilding from the same bytes under the command's interface ID returns the ID
                // that was asked for; if the rebuild fails the definition is cleared, so the
                // listener gets only complete.
                if (definition != null) {
                    // Build a new interface using the commanded IID so that we return the
                	// correct IID as opposed to the providers IID
                	DOFInterface.Builder ifcBuilder = new DOFInterface.Builder(op.iid, definition.getBytes());
                    this.definition = ifcBuilder.build();
                }
			} catch (Exception e) {
				definition = null;
			}
        	// The define callback runs only when a definition survived; complete always follows,
        	// carrying this operation's exception field.
        	if (op.operationListener != null) {
        		if (definition != null) {
            		new CallbackHandling.CallbackInvoker(getState().getCore(), "DOFObject.DefineOperationListener.define") {
            			public void invoke() throws Exception {
            				op.operationListener.define(DefineOperation.this, definition);
            			}
	            	}.tryCallback();
        		}
            	new CallbackHandling.CallbackInvoker(getState().getCore(), "DOFObject.DefineOperationListener.complete") {
        			public void invoke() throws Exception {
        				op.operationListener.complete(DefineOperation.this, exception);
        			}
            	}.tryCallback();
        	}
        
        	// The command is completed whether or not it had a listener.
        	op.complete(null);
        }
    }
    
	public void doComplete(DOFException e) {
        asyncCompleteExtendible(e, operationListener);
	}

    /**
     * RESPONSE records the reply; CREATED and RETRY route the request; TIMEOUT and CANCELLED
     * finish it.
     */
    public void update(UpdateType reason, DOFOperation response) {
    	if ((DOF.Log.isLogTrace())) DOF.Log.message("OAP.Define", DOF.Log.Level.TRACE, "core="+getState().getCore()+", "+this+": update reason: "+ reason + ", response: "+response);
        switch (reason) {
        case RESPONSE: if (response instanceof DefineOperation) respond((DefineOperation) response); break;
        case CREATED:
        case RETRY: {               
            OAPRouter router = (OAPRouter) getRouter();
            
            // Broadcast with a registry-0 interface ID is refused at once with error 2, before any
            // lookup or forwarding.
            boolean isDynamicBroadcastRequest = oid.isBroadcast() && iid.getRegistry() == 0;
            boolean isStandardBroadcastRequest = oid.isBroadcast();
            boolean isProvider = router.routeData.isProvider(getSecurityScope(), OAPBinding.create(oid, iid));
            
            //Need to check if define is a broadcast request or if it is a locally routeable request (provider)
            boolean useLocalRoutingTable = isStandardBroadcastRequest || isProvider;
              
            // Dynamic broadcast means we want to request a definition of iid and oid.broadcast.  
            if (isDynamicBroadcastRequest) {
                complete(new DOFErrorException(2, "Cannot request definition of dynamic (registry 0) iid with BROADCAST oid"));
                break;
            } else {
            	// The repository is consulted only for broadcast requests or bindings this node
            	// provides; a hit answers locally and returns, so forward is not called.
            	if (useLocalRoutingTable) {
	                // see if we have the definition in our repository
	                DOFInterface iface = router.getInterfaceDefinition(getSecurityScope(), oid, iid);
	                if (iface != null) {
	                	respond(new DefineOperation(getState().asResponse(), getSecurityScope(), iface));
	                	return;
	                }
	            }
            }
            
            // When there is nowhere to forward, the command completes with no error and no
            // response.
            if (!forward()) complete(null);
            
            break; 
        }
        case TIMEOUT: 
            // With no response yet the error code depends on whether the request was acknowledged
            // or its acknowledgement deadline reaches the operation expiry (257), otherwise 264;
            // with at least one response it completes normally.
            if (getFirstResponse() == null) {
            	if (isAcknowledged() || getAckExpiration() >= getState().getExpiration()) queueCompleteOperation(new DOFErrorException(257));
            	else queueCompleteOperation(new DOFErrorException(264));
            } else complete(null);
            break;
        // The cancelled operation is forwarded along the same route as the request before this
        // side completes.
        case CANCELLED: {
            forward();
            complete(null);
            break;
        }
        }
    }

    /**
     * Remote defines are marked complete asynchronously after each response; local ones are not
     * marked here.
     */
    public synchronized void respond(OALOperation response) {
        super.respond(response);
    	// remote define operations complete asynchronously
    	if (!getState().isLocal()) asyncSetComplete();
    }
    
    /**
     * Routes in a fixed order: an explicit forward connection from the control, if it resolves to
     * a shared connection; otherwise flooding for broadcast object IDs; otherwise the known
     * providers of the binding. Returns true once at least one asynchronous send has been
     * submitted, false if no route was found.
     */
    private boolean forward() {
        if (getControl() != null) {
            OALConnection connection = getForwardConnection(getControl());
            if (connection != null) {
                SharedConnection sharedConnection = getState().getCore().resolve(connection);
                if (sharedConnection != null) {
                    getThreadPool().submit(getAsyncProcessOperation(sharedConnection));
                    return true;
                }
            }
        }

        OAPRouter router = (OAPRouter)getRouter();
        if (oid.isBroadcast()) {
   
	        // Registry-0 interface IDs are never flooded, matching the refusal in update.
	        if (iid.getRegistry() == 0) {
	        	return false;
	        }

            List<OperationProcessor> broadcastProcessors = router.routeData.flood(getSecurityScope(), getSource());	
	        
            if (broadcastProcessors.isEmpty()) return false;
            
            for (OperationProcessor next : broadcastProcessors) {
            	getThreadPool().submit(getAsyncProcessOperation(next));
            }
        } else {
        	//interface is not here, so look if a provider is known
            List<ProvideOperation> providers = router.routeData.knownProviders(getSecurityScope(), OAPBinding.create(oid, iid), false, false);
            
            if (providers.size() == 0) return false;
            
            for (ProvideOperation next : providers) {
            	getThreadPool().submit(getAsyncProcessOperation(next.getSource().getOperationProcessor()));
            }
        }
        
        return true;  
    }
    
    /**
     * A stored DOFErrorException is rethrown as is; otherwise the first response's definition is
     * returned, and a missing response or definition raises error 256.
     */
    DOFInterface getInterface() throws DOFErrorException {
    	if (exception != null && exception instanceof DOFErrorException) throw (DOFErrorException) exception;
    	
        DefineOperation r = (DefineOperation) getFirstResponse();
        
        if (r != null && r.definition != null) return r.definition;
        else throw new DOFErrorException(256);
    }
    
    /**
     * Blocks for up to the timeout, then applies the same rules as getInterface.
     */
    public DOFInterface waitInterface(int timeout) throws DOFException {
    	waitComplete(timeout);
    	return getInterface();
    }
    
    /**
     * Guards the response permission, which is built once and then reused.
     */
    private final Object cacheMonitor = new Object();
    private DOFPermission cachedResponsePermission = null;
    
    /* (non-Javadoc)
	 * @see org.calrarex.oal.DOFOperation#getRequiredOperationPermission()
	 */
	public DOFPermission getRequiredOperationPermission() {		
		// Sending the command needs only the requestor permission.
		return DOFPermission.Requestor.INSTANCE;
	}
	/**
	 * Non-define responses need no permission. The permission is built from the command's
	 * interface and object IDs, taken from the command operation when this one is a response:
	 * broadcast needs a define permission for the interface, any other object ID needs a binding
	 * permission on its base ID with its attributes required and no others allowed.
	 */
	public DOFPermission getRequiredOperationPermission(OALOperation response) {
		if (!(response instanceof DefineOperation)) return null;
		
		synchronized (cacheMonitor) {
			if (cachedResponsePermission == null) {
		        DOFInterfaceID ifaceID;
				if (getState().isCommand()) ifaceID = iid;
				else ifaceID = getCommandOperation() == null ? null : ((DefineOperation)getCommandOperation()).iid;
				
				DOFObjectID boundOID;
				if (getState().isCommand()) boundOID = oid;
				else boundOID = ((DefineOperation)getCommandOperation()).oid;
				
				if (boundOID.isBroadcast()) {
					cachedResponsePermission = new DOFPermission.Define(ifaceID);
				} else {
					cachedResponsePermission = new DOFPermission.Binding.Builder(8)
							.setAllAttributesAllowed(false)
							.addObjectID(boundOID.getBase())
							.addRequiredAttributes(boundOID.getAttributes())
							.addInterfaceID(ifaceID)
							.build();
				}
			}
			
			return cachedResponsePermission;
		}
	}
	
	/**
	 * Both sent and received permission failures complete the operation with security error 1.
	 */
	public void permissionFailure(boolean received) {
		complete(new DOFSecurityException(1));
	}
	
	/* (non-Javadoc)
	 * @see org.calrarex.internal.core.OALOperation#hashCode()
	 */
	@Override
	public int hashCode() {
		// Adds the interface ID, object and object ID to the base hash, with null fields
		// contributing 0, so it agrees with equals.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((iid == null) ? 0 : iid.hashCode());
		result = prime * result + ((object == null) ? 0 : object.hashCode());
		result = prime * result + ((oid == null) ? 0 : oid.hashCode());
		return result;
	}
	/* (non-Javadoc)
	 * @see org.calrarex.internal.core.OALOperation#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Equal only when the base fields match, the classes are the same, and iid, object and oid
		// are each equal or both null.
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		DefineOperation other = (DefineOperation) obj;
		if (iid == null) {
			if (other.iid != null)
				return false;
		} else if (!iid.equals(other.iid))
			return false;
		if (object == null) {
			if (other.object != null)
				return false;
		} else if (!object.equals(other.object))
			return false;
		if (oid == null) {
			if (other.oid != null)
				return false;
		} else if (!oid.equals(other.oid))
			return false;
		return true;
	}
}
