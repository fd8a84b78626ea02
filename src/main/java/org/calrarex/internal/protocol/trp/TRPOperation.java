/*
 * Base class for operations routed by TRPRouter, covering routing, response handling and sending
 * on channels. A new command is forwarded when update reports CREATED or RETRY. forward tries, in
 * order, a fixed target, the domain's authenticator, routes the router has validated, and finally
 * a flood to every forwarder plus the fallback. Responses come back through update(RESPONSE):
 * rejects with error 5 or 6 invalidate the route they came from, and processResponse relays the
 * response and completes the operation unless the domain is broadcast. forwardedProcessors records
 * every processor used, and it drives route invalidation on timeout and retry and decides whether
 * a reject is relayed.
 */
package org.calrarex.internal.protocol.trp;

import java.util.ArrayList;
import java.util.List;

import org.calrarex.internal.core.OALAuthenticator;
import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALObject;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALSystem;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.OperationSource;
import org.calrarex.internal.core.security.DomainStore;
import org.calrarex.internal.protocol.EPSException;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.security.Authenticator;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFRequest;

////////////////////////////////////////////////////////////////////////////////
public class TRPOperation extends OALOperation
   {
   public static final OALOperation.State.RequiredSecurity REQUIRED_SECURITY = OALOperation.State.RequiredSecurity.NONE;
	private static final boolean IS_SET_RETRY_PERIOD = true;
	
   /**
    * Mark indices used with BufferedPacket.setMark and getMark to bracket the initiator (I) and
    * responder (R) regions while marshalling.
    */
   static final int MARK_BEGIN_I = 0;
   static final int MARK_END_I = 1;
   static final int MARK_BEGIN_R = 2;
   static final int MARK_END_R = 3;
   /**
    * May be broadcast, in which case the operation is flooded and no route is invalidated.
    */
   protected DOFObjectID.Domain domain;
   protected final OperationProcessor target;
   protected final OperationProcessor fallback;

   private DomainStore.ProcessID processID;
   /**
    * Each processor appears once. Its size decides whether a timeout invalidates a route and
    * whether a reject or a failed forward is relayed.
    */
   private List<OperationProcessor> forwardedProcessors = new ArrayList<OperationProcessor>();
   private final Credentials credentials;

   ////////////////////////////////////////////////////////////////////////////////
   public TRPOperation(Credentials credentials, State state, OperationProcessor target, OperationProcessor fallback)
      {
      super(TRPRouter.class, state, null, null);
      isFlooded = true;
      this.credentials = credentials;
      this.target = target;
      this.fallback = fallback;
      if (control == null)
         control = new DOFOperation.Control();
      if (IS_SET_RETRY_PERIOD)
	      {
	      // A control still at the 3600000 retry period with no retry time set gets a 5000 period;
	      // other values are left as they are.
	      if (control.getRetryPeriod() == 3600000 && control.getRetryTime() == null)
	         control.setRetryPeriod(5000);
	      }
      }

   public void setProcessID(DomainStore.ProcessID processID)
      {
      this.processID = processID;
      }

   public DomainStore.ProcessID getProcessID()
      {
      return processID;
      }

   @Override
   public OALOperation.State.RequiredSecurity getRequiredSecurity()
      {
      return REQUIRED_SECURITY;
      }
   
   ////////////////////////////////////////////////////////////////////////////////
   @Override
   public void update(UpdateType reason, DOFOperation operation)
      {
      if (DOF.Log.isLogTrace())
         DOF.Log.message("TRPOperation", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " + this + ": update reason: " + reason + ", response: " + operation);

      switch (reason)
         {
         case CANCELLED:
            // Forwarding again sends the cancelled state along the same routes before the
            // operation completes.
            forward();
            asyncSetComplete();
            break;

         case TIMEOUT:
            // A route is blamed only when exactly one processor was tried, because with several
            // processors it is unclear which one failed.
            if (forwardedProcessors.size() == 1)
               {
               if (!domain.isBroadcast())
                  for (OperationProcessor channel : forwardedProcessors)
                     invalidateRoute(channel, domain);
               }

            // A local command with no response completes with error 257; any other case completes
            // without an error.
            if (getState().isLocal() && getFirstResponse() == null)
               queueCompleteOperation(new DOFErrorException(257));
            else
               asyncSetComplete();
            break;

         case RETRY:
         case CREATED:

	         // retryUpdate is a hook that does nothing here, and subclasses can override it. Both
	         // cases then forward the command again.
	         if (reason == UpdateType.RETRY)
		         retryUpdate(operation != null && (operation instanceof TRPOperation) ?(TRPOperation)operation : null);

            forwardCommand();
            break;

         case RESPONSE:
            TRPOperation response = operation != null && (operation instanceof TRPOperation) ? (TRPOperation)operation : null;

            if (response instanceof RejectOperation)
               {
               RejectOperation r = (RejectOperation)response;
               // Rejects with error 5 or 6 invalidate the route to the responder. When this
               // operation's domain is broadcast or null, the reject's own domain is used.
               if (r.getError() == 5 || r.getError() == 6)
                  {
                  OperationSource src = response.getSource();
                  invalidateRoute(src == null ? null : src.getOperationProcessor(), domain != null && !domain.isBroadcast() ? domain : response.getDomain());
                  }
               }
            processResponse(response);
            break;
         }
      }

   ////////////////////////////////////////////////////////////////////////////////
   private boolean invalidateRoute(OperationProcessor op, DOFObjectID.Domain domain)
      {
      // Returns false without touching the router when there is no processor or the domain is null
      // or broadcast.
      if (op != null && domain != null && !domain.isBroadcast())
         {
         TRPRouter router = (TRPRouter) getState().getCore().getRouter(TRPRouter.class);
         return router.invalidateProcessor(op, domain);
         }
      return false;
      }

   ////////////////////////////////////////////////////////////////////////////////
   public OperationProcessor getFallback()
      {
      return fallback;
      }

   ////////////////////////////////////////////////////////////////////////////////
   public DOFObjectID.Domain getDomain()
      {
      return domain;
      }

   ////////////////////////////////////////////////////////////////////////////////
   private void forwardCommand()
      {
      if (forward() == false)
         {
         // The operation is rejected with 805306373 only when it reached at most one processor. It
         // is then completed either way.
         if (forwardedProcessors.size() <= 1)
            respond(new RejectOperation(getState().asResponse(), 805306373));

         asyncSetComplete();
         }
      }

   ////////////////////////////////////////////////////////////////////////////////
   protected boolean forward()
      {
      // A fixed target takes every message; success is reported even if it throws
      // ProcessException.
      if (target != null)
         {
         try
            {
            target.process(this);
            if (!forwardedProcessors.contains(target))
               forwardedProcessors.add(target);
            } 
         catch (ProcessException e)
            {
            }
         return true;
         }
      else
         {
         TRPRouter router = (TRPRouter)this.getRouter();
         // Broadcast: each forwarder and the fallback, except the source, is processed on the
         // thread pool, and the call always reports success.
         if (this.domain.isBroadcast())
            {
            List<OperationProcessor> targetChannels = router.getAllForwarders(domain, this);
            if (fallback != null && !targetChannels.contains(fallback))
               targetChannels.add(fallback);

            // The source is dropped from the list unless it is also the fallback.
            if (targetChannels.contains(getSource().getOperationProcessor()) 
                  && (fallback == null || !fallback.equals(getSource().getOperationProcessor())))
            	{
            	// remove the source from the list
               targetChannels.remove(getSource().getOperationProcessor());
            	}
            
            isFlooded = true;

            for (OperationProcessor channel : targetChannels)
               {
               if (!channel.equals(getSource().getOperationProcessor()))
                  {
                  this.getState().getCore().getThreadPool().submit(getAsyncProcessOperation(channel));
                  if (!forwardedProcessors.contains(channel))
                     forwardedProcessors.add(channel);
                  }
               }
            return true;
            }
         else
            {
            List<OperationProcessor> authenticators = router.getAuthenticators(domain);
            if (!authenticators.isEmpty())
               {               
               // Only the first authenticator is tried. If it throws, routing falls through to
               // validated forwarders.
               OperationProcessor channel = authenticators.get(0);
               try
                  {
                  channel.process(this);
                  if (!forwardedProcessors.contains(channel))
                     forwardedProcessors.add(channel);
                  return true;
                  } 
               catch (ProcessException e)
                  {
                  }
               }
            
            List<OperationProcessor> validatedChannels = router.getValidatedForwarders(domain, this);

            // don't route back to the source; try another route or flood
            if (validatedChannels.contains(getSource().getOperationProcessor()) 
                  && (fallback == null || !fallback.equals(getSource().getOperationProcessor())))
            	{
            	// remove the source from the list
               validatedChannels.remove(getSource().getOperationProcessor());
            	}

            if (validatedChannels != null && validatedChannels.size() > 0)
               {
               for (OperationProcessor channel : validatedChannels)
                  {
                  try
                     {
                     channel.process(this);
                     if (!forwardedProcessors.contains(channel))
                        forwardedProcessors.add(channel);
                     else if (this.getState().getRetries() > 0)
                        {
                        // We used this route before so assume it is not valid
                        invalidateRoute(channel, domain);
                        continue;
                        }
                     
                     return true;
                     } 
                  catch (ProcessException e)
                     {
                     }
                  }
               }
               
            // Last resort is a flood to every forwarder plus the fallback. It fails only when that
            // list is empty, for example no forwarders and no fallback.
            List<OperationProcessor> targetChannels = router.getAllForwarders(domain, this);
            if (fallback != null && !targetChannels.contains(fallback))
               targetChannels.add(fallback);

            if (targetChannels.contains(getSource().getOperationProcessor())  
            		&& (fallback == null || !fallback.equals(getSource().getOperationProcessor())))
            	{
            	// remove the source from the list
               targetChannels.remove(getSource().getOperationProcessor());
            	}

            if (targetChannels.isEmpty() == false)
               {
               for (OperationProcessor channel : targetChannels)
                  {
                  try
                     {
                     channel.process(this);
                     if (!forwardedProcessors.contains(channel))
                        forwardedProcessors.add(channel);
                     } 
                  catch (ProcessException e)
                     {
                     }
                  }
            
               return true;
               }
            }
         }
      return false;
      }
   protected void retryUpdate(TRPOperation operation)
	   {
	   
	   }
   
   ////////////////////////////////////////////////////////////////////////////////
   @Override
   public boolean isForwardable(OALChannel channelNodeSource)
      {      
      if (getSource() == null || !getSource().isSameAs(channelNodeSource))
            return true;
      else
         return false;
      }
   ////////////////////////////////////////////////////////////////////////////////
   void processResponse(TRPOperation response)
      {
      // When the command went to several processors, a single reject is not relayed, because
      // another processor may still answer.
      if (response instanceof RejectOperation)
         {        
         if (forwardedProcessors.size() <= 1)  
            { 
            respond(response);
            // Broadcast operations stay open to collect more responses, so only a non-broadcast
            // operation completes here.
            if (!domain.isBroadcast())
               asyncSetComplete(); 
            }
         }
      else
         {
         respond(response);
         if (!domain.isBroadcast())
            asyncSetComplete(); 
         }
      }


	////////////////////////////////////////////////////////////////////////////////
   @Override
   public void process(OALChannel channel)
      {
      PacketData raw;
      try
         {
         if (getState().isCommand())
            {
            // A command is never sent back on the channel it came from.
            if (!isForwardable(channel))
               return;
         
            BufferedPacket p = new BufferedPacket();
            raw = new PacketData(getCommandOperationState(channel.getStack()), p, channel.getNode(), DOFRequest.Type.UNICAST);
            marshal(DOFMarshalContext.COMMAND, null, raw.raw);
            }
         else
            {
            OperationSource requestSource = getCommandOperation().getSource();
            
            // only packet sources are handled here
            if (requestSource.getClass() != PacketData.class)
               return;
            
            PacketData requestRaw = (PacketData) requestSource;
            if (this.getClass() == RejectOperation.class)
               {
            	// rejects are not sent back to multicast sources
               DOFAddress.Type type = (requestRaw.getNode().getServer() != null ? requestRaw.getNode().getServer().getConfig().getAddress() : requestRaw.getNode().getChannel().getConfig().getAddress()).getAddressType();
               // Rejects are not sent back when the request arrived on a multicast address.
               if (type == DOFAddress.Type.MULTICAST)
                  return;
               }
            
            // Clears the buffer before building the response packet from the request.
            requestRaw.raw = new BufferedPacket();
            // At this point packet data is the source of the operation
            
            // Here we turn request to a response
            raw = requestRaw.createResponse(channel.getCore(), requestRaw.raw);
            marshal(DOFMarshalContext.RESPONSE, null, raw.raw);
            }
            
         } 
      catch (DOFMarshalException e)
         {
         // A marshalling failure is only logged; nothing is sent and the operation is left as it
         // is.
         if (DOF.Log.isLogFatal())
            DOF.Log.message("TRPOperation", DOF.Log.Level.FATAL, "Error serializing operation(" + OALCore.getSimpleName(this, false) + ")", e);
         return;
         }

      try
         {
         raw.appVersion = 0x81;
         // Marked pending before the send, so a response to it is expected.
         setPending();
         channel.getStack().sendApp(raw);
         }
      catch (EPSException e)
         {
         // A send failure is stored as the operation's exception and completes it.
         exception = e;
         //socket has been closed, or something else has gone wrong
         asyncSetComplete();
         if (DOF.Log.isLogLevel(DOF.Log.Level.FATAL))
            DOF.Log.message("TRPOperation", DOF.Log.Level.FATAL, "Error sending packet", e);
         }
      }

   ////////////////////////////////////////////////////////////////////////////////
   @Override public void process(OALSystem system)
      {}
   
   ////////////////////////////////////////////////////////////////////////////////
   @Override public void process(OALObject object)
      {}
   
   ////////////////////////////////////////////////////////////////////////////////
   @Override public void process(OALAuthenticator authenticator)
      {
      // A local Authenticator handles the operation directly; otherwise it is passed on toward the
      // authenticator's channel.
      if (authenticator.getAuthenticator() != null)
         process(authenticator.getAuthenticator());
      else
         authenticator.sendToChannel(this);
      }

   ////////////////////////////////////////////////////////////////////////////////
   protected Credentials getCredentials()
      {
      // A response has no credentials of its own and uses those of its command.
      if (credentials != null)
         return credentials;
      else if (getState().isResponse() && getCommandOperation() != null)
         return ((TRPOperation)getCommandOperation()).getCredentials();
      
      return null;
      }

   ////////////////////////////////////////////////////////////////////////////////
   public void process(Authenticator authenticator)
      {}

   ////////////////////////////////////////////////////////////////////////////////
   protected void validResponse()
      {
      TRPOperation o;
      // Uses this operation if it is a response, otherwise its first response if that is a TRP
      // operation.
      if (getState().isResponse())
         o = this;
      else if (getFirstResponse() != null && (getFirstResponse() instanceof TRPOperation))
         o = (TRPOperation)getFirstResponse();
      else
         o = null;
      
      if (o != null)
         {
         OperationSource os = o.getSource();
         OperationProcessor op = os == null ? null : os.getOperationProcessor();
         // Only a channel source with a non-broadcast domain is reported to the router as a valid
         // route.
         if (op != null && o.getDomain() != null && !o.getDomain().isBroadcast() && op instanceof OALChannel)
            {            
            TRPRouter router =(TRPRouter) getState().getCore().getRouter(TRPRouter.class);
            router.validTRPResponseRecieved(op, o.getDomain());
            }
         }
      }

	////////////////////////////////////////////////////////////////////////////////
	@Override
   public void waitComplete()
	   {
		super.waitComplete();
	   }

	////////////////////////////////////////////////////////////////////////////////
   @Override
   public void waitComplete(int timeout) throws DOFException
      {
      super.waitComplete(timeout);
      }
   }
