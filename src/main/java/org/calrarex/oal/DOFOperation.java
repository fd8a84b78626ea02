package org.calrarex.oal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.calrarex.internal.core.OALBridge;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.security.DOFPermissionSet;

/** 
 * Tracks a client operation.  The type of the DOFOperation will
 * reflect the type of operation being performed.  In order to get
 * the result of the operation cast the DOFOperation to the correct 
 * type and retrieve the result.   
 * 
 * @see DOFOperation.OperationListener
 */
public interface DOFOperation
{ 
   /** 
    * Checks if the operation has failed.  If there was no exception then it
    * returns immediately.  If there was a DOFException then that
    * exception is thrown.
    * @throws DOFException if the operation failed
    */
   public void checkException() throws DOFException;
   /** 
    * Retrieves the Exception whose cause is the ultimate failure
    * of the client request.
    * @return DOFException or null if the operation has not failed yet
    */
   public DOFException getException();
   /** 
    * Stops processing this operation.
    */
   public void cancel();
   /**
    * Waits for the operation to complete or for the given amount of time.
    * If the operation has failed the call will throw a DOFException,
    * if not then it will exit normally.
    * @param waitTime - time to wait for the operation
    * @throws DOFException if the operation failed
    */
   public void waitComplete(int waitTime) throws DOFException;
   /**
    * Waits for the operation to complete for the amount
    * of time specified when the operation was started.
    */
   public void waitComplete();
   /** 
    * Waits for the operation to be acknowledged.
    * If the operation fails then an exception is raised.
    * @param waitTime - time to wait for the acknowledgement
    * @throws DOFException if the operation failed
    */
   public void waitAcknowledged(int waitTime) throws DOFException;
   /**
    * Sets a new timeout for the operation.
    * @param timeout - time before the pending operation 
    * should time out
    */
   public void setTimeout(int timeout);
   /**
    * Retrieves the amount of time remaining before the current operation
    * will timeout.
    * @return the remaining time before a timeout
    */
   public int getTimeRemaining();
   /** 
    * Retrieve the context object set for the command.  A context is 
    * an object that is attached to an operation by the user.  It allows 
    * the user to match incoming data to a specific operation. 
    * @return the context object
    */
   public Object getContext();
   /**
    * Indicates if the operation has been acknowledged.
    * @return true if it has been acknowledged, otherwise false.  
    */
   public boolean isAcknowledged();
   /** 
    * Return a flag telling if the command has completed.
    * This does not mean that an error/exception has 
    * not occured. Check getException.
    * @return true if the operation is complete
    */
   public boolean isComplete();
   /** 
    * Return a flag telling if the command has been cancelled.
    * @return true if the operation was cancelled
    */
   public boolean isCancelled();
   
   /**
    * Options controlling how an operation is sent and how responses
    * are reported.
    */
   public final static class Control implements Marshallable, Serializable
   {
      /**
       * Default serialization writes every non-transient field, the exclusion lock included.
       * targetConnection and retryTime are transient and so arrive as null.
       */
      private void writeObject(java.io.ObjectOutputStream out)
      throws java.io.IOException
      {
         out.defaultWriteObject();
      }
      
      private void readObject(java.io.ObjectInputStream in)
      throws java.io.IOException, java.lang.ClassNotFoundException
      {
         in.defaultReadObject();
      }
     
      /* Replaces the deserialized instance with a fresh copy. */
      private Object readResolve()
      throws java.io.ObjectStreamException
      {
         // The deserialized instance is replaced by a copy made through the copy constructor. The
         // copy gets its own lock and list, and its retry period is clamped again. Since retryTime
         // arrives null, the copy always takes the retry period. Any failure is reported as
         // InvalidObjectException.
         try
         {
            return new Control(this);
         }         
         catch( Exception e )
         {
            throw new java.io.InvalidObjectException(e.getMessage());
         }
      }
     
      private static final long serialVersionUID = -2914143659182714560L;

      /** Heuristic value meaning no heuristic limit is set.
       * */
      public final static int HEURISTIC_ALL = 0x7fff;
      /** Special number that indicates all responders should be contacted.
       * */
      public final static int RESPONDERS_ALL = 0xffff;
      /** Default retry period in milliseconds
       * {@link Control#getRetryPeriod()}.  
       * */
      public final static int DEFAULT_RETRY_PERIOD = (60 * 60 * 1000);

      /** Constructor. */
      public Control()
      {
      }
  
      /** Copy constructor.
       * @param source copy from this
       * */
      public Control( Control source )
      {
         // Fields are copied through the setters, so the same clamping applies as for callers.
         setAutoExclude(source.isAutoExclude());
         setFloodAllowed(source.isFloodAllowed());
         setDelay(source.isDelay());
         setHeuristic(source.getHeuristic());
         setMaxCacheAge(source.getMaxCacheAge());
         setMaxResponderCount(source.getMaxResponderCount());
         setResponseLevel(source.getResponseLevel());
         setRetryTime(source.getRetryTime());
         // setRetryPeriod clears retryTime, so the period is copied only when the source has no
         // retry time. Otherwise the copy keeps the retry time and the initial period.
         if (source.getRetryTime() == null)
         {
            setRetryPeriod(source.getRetryPeriod());
         }
         setTargetConnection(source.getTargetConnection());
         // The source's live list is copied element by element into a new list owned by this copy.
         // An empty source leaves the copy's list null.
         addProviderExclusions(source.getProviderExclusions());
         setAckTimeout(source.getAckTimeout());
      }
      
      /** Sets the delay flag of the call.
       * @param isDelay the delay flag
       */
      public void setDelay(boolean isDelay)
      {
         this.isDelay = isDelay;
      }
      
      /** @see #setDelay(boolean) */
      public boolean isDelay() { return isDelay; }
      
      /** Sets the maximum number of responders that may respond to a call.
       * @param count the max number of providers that may respond. 
       * */
      public void setMaxResponderCount( int count ) 
      { 
         maxResponderCount = count; 
      }
      /** Get the maximum number of responders that may respond to a call.
       * @return max responders.
       * */
      public int getMaxResponderCount() { return maxResponderCount; }
      
      /** Sets the acknowledgement timeout in milliseconds.
       * The default is Integer.MAX_VALUE
       * @param timeout acknowledgement timeout
       */
      public void setAckTimeout( int timeout ) { ackTimeout = timeout; }
      
      /** Get acknowledgement timeout in milliseconds. 
       * @see #setAckTimeout(int) 
       */
      public int getAckTimeout() { return ackTimeout; }
      
      /** Sets the heuristic of the call. The default is HEURISTIC_ALL.
       * @param heuristic the heuristic level
       */
      public void setHeuristic( short heuristic )
      {
         this.heuristic = heuristic;
      }
      /** @see #setHeuristic(short) */
      public short getHeuristic() { return heuristic; }
      /** Sets the verbosity of the response.
       * @param level of response needed
       */
      public void setResponseLevel( ResponseLevel level )
      {
         verbosity = level;
      }
      /**
       * Sets the amount of time to retry in milliseconds, at least 1 millisecond.
       * By default this is DEFAULT_RETRY_PERIOD. Clears any retry time.
       * @param period - new retry period in milliseconds
       * @see #setRetryTime(RetryTime)
       */
      public void setRetryPeriod( int period )
      {
         // A period below 1, such as 0 or -5, is stored as 1. Setting a period always drops any
         // RetryTime.
         retryTime = null;
         if (period < 1)
            retryPeriod = 1;
         else retryPeriod = period;
      }
      /**
       * Set the retry time that the client will use to retry the operation.
       * If it is not set the fixed retry period set by 
       * {@link Control#setRetryPeriod(int)} will be used.  The RetryTime
       * is not serialized. 
       * @param time - retry code
       * @see #setRetryPeriod(int)
       */
      public void setRetryTime(RetryTime time)
      {
         // retryPeriod is left unchanged here.
         retryTime = time;
      }
      /**
       * Get the retry code for the operation. By default this is null.
       * @return the retry code
       * @see #setRetryTime(RetryTime)
       */
      public RetryTime getRetryTime()
      {
         return retryTime;
      }
      /** Add to the list of providers that should be excluded from
       * responding to the command.
       * @param exclusions rejected provider IDs
       * */
      public void addProviderExclusions( Collection<DOFObjectID> exclusions )
      {
         // Null or empty input returns without allocating, so the list stays null until the first
         // real exclusion. Duplicates are kept.
         if (exclusions == null || exclusions.isEmpty()) return;
         synchronized(exclusionsMonitor)
         {
            if (this.exclusions == null)
            {
               this.exclusions = new ArrayList<DOFObjectID>();
            }
            this.exclusions.addAll(exclusions);
         }
      }
      /** Add to the list of providers that should be excluded from
       * responding to the command.
       * @param rejectIDs array of rejected provider IDs
       * */
      public void addProviderExclusion( DOFObjectID ... rejectIDs )
      {
         ArrayList<DOFObjectID> excludes = new ArrayList<DOFObjectID>();
         // A null array adds nothing. Null elements inside the array are added as they are.
         if (rejectIDs != null)
         {
            for(DOFObjectID id: rejectIDs)
            {
               excludes.add(id);
            }
         }
         addProviderExclusions(excludes);
      }
      /**
       * Clear the list of all providers that have been specified as providers
       * to exclude.
       */
      public void clearProviderExclusions()
      {
         synchronized(exclusionsMonitor)
         {
            // The list is emptied but kept allocated, so afterwards exclusions is an empty list
            // rather than null.
            if (exclusions != null)
               exclusions.clear();
         }   
      }
      /** Sets if providers should be automatically excluded.
       * @param autoExclude the auto exclude flag
       * */
      public void setAutoExclude( boolean autoExclude )
      {
         isAutoExclude = autoExclude;
      }
      /** Sets if the call can be flooded.
       * 
       * @param flank flooding allowed
       * */
      public void setFloodAllowed( boolean flank )
      {
         isFloodAllowed = flank;
      }
      /** Sets the target connection for the call.
       * @param conn connection to use for sending.
       * */
      public void setTargetConnection( DOFConnection conn )
      {
         targetConnection = conn;
      }
      /**
       * Sets the max cache age.
       * @param secs max cache age
       * */
      public void setMaxCacheAge( short secs )
      {
         maxCacheAge = secs;
      }
      /** Returns the max cache age.
       * @return the max cache age
       * @see  #setMaxCacheAge(short)
       */
      public short getMaxCacheAge()
      {
         return maxCacheAge;
      }
    
      /**
       * Retrieves the verbosity level of the call.
       * @return level of response requested
       */
      public ResponseLevel getResponseLevel()
      {
         return verbosity;
      }
      
      /**
       * Retrieves the retry period in milliseconds.
       * @return the retry period
       */
      public int getRetryPeriod()
      {
         return retryPeriod;
      }
      /** 
       * Returns the live list of excluded providers, not a copy.
       * @return the list of exclusions
       */
      public List<DOFObjectID> getProviderExclusions()
      {
         synchronized(exclusionsMonitor)
         {
            // Callers get the internal list itself and use it outside the lock. When nothing was
            // ever added, an empty list owned by this control is created and returned.
            if (exclusions == null)
               exclusions = new ArrayList<DOFObjectID>();
            return exclusions;
         }   
      }
      /** @see #setAutoExclude(boolean) */
      public boolean isAutoExclude()
      {
         return isAutoExclude;
      }
      /** @see #setFloodAllowed(boolean) */
      public boolean isFloodAllowed()
      {
         return isFloodAllowed;
      }
      /** @see #setTargetConnection(DOFConnection)
       */
      public DOFConnection getTargetConnection()
      {
         return targetConnection;
      }
   
      @Override
      public void marshal( DOFMarshalContext context, Object obj, DOFPacket packet)
      throws DOFMarshalException
      {
         // The packet must be a BufferedPacket. Any other DOFPacket subclass fails this cast with
         // ClassCastException.
         BufferedPacket buf = (BufferedPacket)packet;
         // Fields are written in the reverse of the order the packet constructor reads them. Cache
         // age goes first, then exclusions, then heuristic, and the flags byte goes last, which
         // the reader takes first.
         int mask = 0;
         // Only a positive cache age is written. Zero or a negative value sends no field and no
         // CACHE_MASK bit.
         if( maxCacheAge > 0 )
         {
            buf.putCompressedShort(maxCacheAge);
            mask = CACHE_MASK;
         }    
      
         synchronized (exclusionsMonitor)
         {
            if( exclusions != null && exclusions.size() >  0)
            {
               // exclusions are not sent for command-only operations
               boolean isExcluding = true;
               // A null obj, or one that is not an OALOperation, sends the exclusions.
               if( obj != null && obj instanceof OALOperation )
               {
                  OALOperation opera = (OALOperation) obj;
                  isExcluding = ! opera.isCommandOnly();
               }
               if (isExcluding)
               {
                  mask = mask | ACK_MASK; 
                  // The IDs go first and their count after, so the reader gets the count before
                  // the IDs. The count is written as a single byte.
                  for (DOFObjectID id: exclusions)
                  {
                     buf.putOID(id);
                  }
                  buf.putByte(exclusions.size());
               }
            }
         }
         // HEURISTIC_ALL writes nothing. Zero sets only NO_EXECUTE_MASK, without a value. Any
         // other value sets HEURISTIC_MASK and writes the value. When neither bit is set, the
         // reader keeps HEURISTIC_ALL from the field's initial value.
         if (heuristic != HEURISTIC_ALL)
         {
            if (heuristic == 0)
            {
               mask = mask | NO_EXECUTE_MASK;
            }
            else
            {
               mask = mask | HEURISTIC_MASK;
               buf.putCompressedShort(heuristic);
            }    
         }
         if (isDelay)
            mask = mask | DELAY_MASK;
         // NONE and a null level both leave the code at 0.
         int verb = 0;
         if (verbosity == ResponseLevel.EXCEPTION)
            verb = 2;
         else if (verbosity == ResponseLevel.ALL)
            verb = 3;
         else if (verbosity == ResponseLevel.SUCCESS)
            verb = 1;
         // Example: level EXCEPTION with the delay flag gives 0x02 | (2 << 4) = 0x22. The reader
         // gets (0x22 & 0x30) >> 4 = 2.
         buf.putByte(mask | (verb << VERBOSITY_MASK_POS));
      }
     
      /**
       * Test if the control has default settings.
       * @return true if this control has all defaults
       */
      public boolean isDefault()
      {
         // Each field is compared with its initial value. ackTimeout is not checked, and an empty
         // exclusion list counts as default.
         if (verbosity != ResponseLevel.EXCEPTION) return false;
         if (retryPeriod != DEFAULT_RETRY_PERIOD) return false;
         synchronized (exclusionsMonitor)
         {
            if (exclusions != null && exclusions.size() > 0)
            {
                  return false; 
            }
         }
         if (isAutoExclude == false) return false;
         if (isFloodAllowed == false) return false;
         if (isDelay == true) return false;
         if (targetConnection != null) return false;
         if (maxResponderCount != RESPONDERS_ALL) return false;
         if (retryTime != null) return false;
         if (heuristic != HEURISTIC_ALL) return false;
         if (maxCacheAge != 0) return false;
         return true;      
      }
      
      @Override
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         Control other = (Control) obj;
         if (ackTimeout != other.ackTimeout)
            return false;
         if (heuristic != other.heuristic)
            return false;
         if (isFloodAllowed != other.isFloodAllowed)
            return false;
         if (isAutoExclude != other.isAutoExclude)
            return false;
         if (isDelay != other.isDelay)
            return false;
         if (maxCacheAge != other.maxCacheAge)
            return false;
         if (maxResponderCount != other.maxResponderCount)
            return false;
         if (retryPeriod != other.retryPeriod)
            return false;
         synchronized(exclusionsMonitor)
         {
            List<DOFObjectID> mine = (exclusions == null) ? emptyExclusions : exclusions;
            List<DOFObjectID> theirs = (other.exclusions == null) ? emptyExclusions : other.exclusions;
            if (!mine.equals(theirs))
               return false;
         }
         if (retryTime == null) {
            if (other.retryTime != null)
               return false;
         } else if (!retryTime.equals(other.retryTime))
            return false;
         if (targetConnection == null) {
            if (other.targetConnection != null)
               return false;
         } else if (!targetConnection.equals(other.targetConnection))
            return false;
         if (verbosity != other.verbosity)
            return false;
         return true;
      }

      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 0;
         result = prime * result + ((verbosity == null) ? 0 : verbosity.hashCode());
         result = prime * result + retryPeriod;
         result = prime * result + ackTimeout;
         synchronized(exclusionsMonitor)
         {
            result = prime * result + ((exclusions == null) ? emptyExclusions : exclusions).hashCode();
         }
         result = prime * result + (isAutoExclude ? 1 : 0);
         result = prime * result + (isFloodAllowed ? 1 : 0);
         result = prime * result + (isDelay ? 1 : 0);
         result = prime * result
               + ((targetConnection == null) ? 0 : targetConnection.hashCode());
         result = prime * result + maxResponderCount;
         result = prime * result
               + ((retryTime == null) ? 0 : retryTime.hashCode());
         result = prime * result + heuristic;
         result = prime * result + maxCacheAge;
         return result;
      }

      /** Serializable lock object used to synchronize access to the
       *  exclusions
       */
      private class SerializableObject implements java.io.Serializable
      {
         /**
          * The lock has to be Serializable because it is a non-transient field of Control that
          * default serialization writes. As an inner class it is written with a reference back to
          * its Control.
          */
         private static final long serialVersionUID = -7631831013424845579L;
      }
      
      /** Lock guarding the exclusions. */
      private final SerializableObject exclusionsMonitor = new SerializableObject();
      private ResponseLevel verbosity = ResponseLevel.EXCEPTION;
      /**
       * 60 * 60 * 1000 = 3,600,000 ms, one hour.
       */
      private int retryPeriod = DEFAULT_RETRY_PERIOD;
      private int ackTimeout = Integer.MAX_VALUE;
      /**
       * Null until the first exclusion is added. Guarded by exclusionsMonitor.
       */
      private List<DOFObjectID> exclusions;
      private boolean isAutoExclude = true;
      private boolean isFloodAllowed = true;
      private boolean isDelay = false;
      /** @see #setTargetConnection(DOFConnection) */
      private transient DOFConnection targetConnection = null;
      /**
       * RESPONDERS_ALL is 0xffff, 65535. This field is neither written by marshal nor read by the
       * packet constructor.
       */
      private int maxResponderCount = RESPONDERS_ALL;
      /**
       * Transient, so it is lost on serialization, after which the retry period is used.
       */
      private transient RetryTime retryTime = null;
      /**
       * HEURISTIC_ALL is 0x7fff, 32767, the largest short, so it fits this field.
       */
      private short heuristic = HEURISTIC_ALL;
   
      /**
       * Seconds. Only values above zero are sent.
       */
      private short maxCacheAge = 0;
   
      /** Shared list returned when no exclusions have been set. */
      private static final List<DOFObjectID> emptyExclusions = new ArrayList<DOFObjectID>();
   
      /** Bits of the flags byte that mark the optional fields */
      private final static int HEURISTIC_MASK     = 0x00000001;
      /**
       * Each flag is one bit of the single flags byte that marshal writes last.
       */
      private final static int DELAY_MASK         = 0x00000002;
      /**
       * Marks that an exclusion count and IDs are in the packet.
       */
      private final static int ACK_MASK           = 0x00000004;
      // set when the heuristic is zero
      private final static int NO_EXECUTE_MASK    = 0x00000008;
      /** Verbosity level where 0 NONE, 1 SUCCESS, 2 EXCEPTION, 3 ALL */
      private final static int VERBOSITY_MASK_POS = 4;
      /**
       * Bits 4 and 5, holding the verbosity code shifted left by VERBOSITY_MASK_POS.
       */
      private final static int VERBOSITY_MASK     = 0x00000030;
      private final static int CACHE_MASK         = 0x00000040;
   
      /** Construct a control from a packet.
       * @param ctx the marshal context
       * @param value a Boolean telling if exclusions are read
       * @param packet the packet to read from
       * @exception DOFMarshalException for any problems.
       * */
      public Control ( DOFMarshalContext ctx, Object value, DOFPacket packet)
      throws DOFMarshalException
      {
         // Only delay, verbosity, heuristic, exclusions and cache age come from the packet. Other
         // fields keep their initial values: auto exclude and flood allowed stay true, and the
         // retry period stays one hour.
         BufferedPacket buf = BufferedPacket.getBufferedPacket(packet);
         int mask = buf.getByte();
         isDelay = (mask & DELAY_MASK) != 0;
         boolean hasCache = (mask & CACHE_MASK) != 0;
         boolean noExecute = (mask & NO_EXECUTE_MASK)  != 0;
         // Two bits give 0 to 3, so the switch covers every value.
         int verb = (mask & VERBOSITY_MASK) >> VERBOSITY_MASK_POS;
         switch(verb)
         {
            case(0):
               verbosity = ResponseLevel.NONE;
               break;
            case(1):
               verbosity = ResponseLevel.SUCCESS;
               break;
            case(2):
               verbosity = ResponseLevel.EXCEPTION;
               break;
            case(3):
               verbosity = ResponseLevel.ALL;
               break;
         }
         
         boolean hasAck = (mask & ACK_MASK) != 0;
         boolean hasHeuristic = (mask & HEURISTIC_MASK)!= 0;
         if ( hasHeuristic )
         {
            heuristic = buf.getCompressedShort();
         }   
         // NO_EXECUTE_MASK takes precedence over a heuristic value and gives 0.
         if ( noExecute )
         {
            heuristic = 0;
         }
         boolean isFloodOrigin = (value instanceof Boolean && ((Boolean) value).booleanValue() == true);
         // exclusions are only read when the caller passes Boolean.TRUE
         if ( hasAck && value != null && isFloodOrigin)
         {
            // The count was written after the IDs, so it is read before them.
            int num = buf.getByte();
            for( int i = 0; i < num; i++)
            {
               // Each ID is added under the lock, which field initialization has already created.
               addProviderExclusion(buf.getOID());
            }
         }
         if (hasCache)
         {
            // The cache age was written first, so it is read last.
            maxCacheAge = buf.getCompressedShort();
         }    
      }
   }
   
   /**
    * Level of responses requested for an operation.
    */
   enum ResponseLevel
   {
      /** No responses. */
      NONE,
      /** Responses on success. */
      SUCCESS,
      /** Responses on exception. */
      EXCEPTION,
      /** All responses. */
      ALL
   }
   /**
    * Implementations are held in a transient field of Control and are not serialized with it.
    */
   interface RetryTime
   {
      /** Return the retry period for the operation.
       * 
       * @param context the operation being retried
       * @return the retry period
       */
      int getRetryPeriod(DOFOperation context);
   }
   
   /** Listener notified when an operation completes.
    */
   interface OperationListener
   {
      /**
       * Called when the operation completes.
       * 
       * @param operation - the operation
       * @param exception - the exception, or null if there is none
       */
      void complete(DOFOperation operation, DOFException exception);
   }
   
   interface Query extends DOFOperation
   {
      /** Retrieves the system of the query.
       *
       *@return the DOFSystem
       *@see #getQuery()
       */
      DOFSystem getSystem();
      /**
       * Get a reference to query specifier for this command.
       * @return the query
       * @see #getSystem()
       */
      DOFQuery getQuery();
   }
   /**
    * Tracks the state of a connection operation.
    * @see DOFOperation
    * 
    */
   interface Connect extends DOFOperation
   {
      /** Waits for the connection to complete or for the given amount
       * of time.
       * @param waitTime - time to wait for the operation
       * @return the connection
       * @throws DOFException if the operation failed
       * */
      DOFConnection waitConnection( int waitTime ) throws DOFException;
      /**
       * Get the connection that was started.
       * @return the connection
       * @see #waitConnection(int)
       */
      DOFConnection getConnection();
   }
   
   /**
    * Tracks the state of a server start operation.
    * @see DOFOperation
    * 
    */
   interface Start extends DOFOperation
   {
      /** Waits for the start to complete or for the given amount
       * of time.
       * @param waitTime - time to wait for the operation
       * @return the server
       * @throws DOFException if the operation failed
       * */
      DOFServer waitStart( int waitTime ) throws DOFException;
      /**
       * Get the server that was started.
       * @return the server
       * @see #waitStart(int)
       */
      DOFServer getServer();
   }
   
   /** 
    * Tracks the state of an interest operation.
    * 
    * @see org.calrarex.oal.DOFOperation
    *  
    */
   interface Interest extends DOFOperation
   {
      /** 
       * Get the system that holds the interest. 
       * @return DOFSystem holding interest
       */
      DOFSystem getSystem();   
      /** 
       * Get the interest control.
       * @return Interest control information
       */
      DOFOperation.Control getControl();
      /** 
       * Gets the object Id of the interest.
       */
      DOFObjectID getObjectID();
      /** 
       * Gets the interface ID of the interest.
       */
      DOFInterfaceID getInterfaceID();
      
      /** 
       * The level of interest of this call.
       * @return the interest level
       */
      DOFInterestLevel getInterestLevel();
   }
   
   /** 
    * Tracks the state of a define operation.
    * 
    * @see org.calrarex.oal.DOFOperation
    *  
    */
   interface Define extends DOFOperation
   {
      
      /**
       * Get the object of the define.
       * @return the object
       */
      DOFObject getObject();
      /** 
       * Get the control.
       * @return control passed in
       * @see #getObject()
       */
      DOFOperation.Control getControl();
      
      /**
       * Gets the ID of the interface to define.
       * @return Interface ID 
       */
      DOFInterfaceID getInterfaceID();
      /** Waits for the operation to complete or for the given amount
       * of time.
       * @param waitTime - time to wait for the operation
       * @return the interface that has been defined
       * @throws DOFException if the operation failed
       * */
      DOFInterface waitInterface( int waitTime ) throws DOFException;
   }
   /**
    * Interface for the Provide operation.
    * @see DOFOperation
    * @see DOFInterface
    * @see DOFSystem
    *
    */
   interface Provide  extends DOFOperation
   {
      /**
       * Retrieves the DOFInterface provided.
       *@return the interface
       */
      DOFInterface getInterface();
      
      /** Get the object the operation is trying to provide
       * @return DOFObject that is provided
       */
      DOFObject getObject();
   }
    
   /**
    * Tracks the state of a session operation.
    * @see DOFOperation
    * 
    */
   interface Session extends DOFOperation
   { 
      Control getControl ();
      
      /**
       * Get the object of the session.
       * @return the object
       */
      DOFObject getObject ();    
      
      /**
       * Return the session interface.
       * @return the session interface
       */ 
      DOFInterface getInterface();
      
      /**
       * Return the interface id that this session is meant for.
       * @return DOFInterfaceID of session.
       */
      DOFInterfaceID getSessionType();
      
      /**
       * Waits for the session and returns its object.
       *@param waitTime number of milliseconds to wait
       * @return the remote object
       *@throws DOFErrorException if the session failed
       */
      DOFObject waitSession( int waitTime )
      throws DOFErrorException;
      /** @see #waitSession(int) */
      DOFObject waitSession();
      
      /**
       * Applied to session data in each direction, once installed with setDataTransform.
       */
      interface DataTransform
      {
         /** Transforms data received on the session.
          * @param id the interface id
          * @param  in the received data
          * @return the transformed data
          * @exception DOFErrorException for any problems
          */
         byte[] transformReceiveData (DOFInterfaceID id, byte[] in )
         throws DOFErrorException;
   
         /** Transforms data sent on the session.
          * @param id the interface id
          * @param in the data to send
          * @return the transformed data
          * @exception DOFErrorException for any problems
          */      
         byte[] transformSendData (DOFInterfaceID id,byte[] in )
         throws DOFErrorException;
      }
      
      /** Sets a transform for the session data.
       * 
       * @param strategy - transform to use with session
       */
      void setDataTransform(DataTransform strategy);
   }
   
   /** 
    * Tracks the state of Register.
    * @see DOFOperation
    *
    */
   interface Register extends DOFOperation
   { 
      /** 
       * Retrieves the DOF Object of the Register.  
       *
       *@return the object
       */
      DOFObject getObject();
      /** Get the event being registered 
       * @return the event
       */
      DOFInterface.Event getEvent();
      /**
       * Get the control.
       * @return the control passed when the command was created.
       */
      DOFOperation.Control getControl();
   }
   
   /** 
    * Tracks the state of Subscribe.
    * @see DOFOperation
    *
    */
   interface Subscribe extends DOFOperation
   { 
      /** 
       * Retrieves the DOF Object of the Subscribe.  
       *
       *@return the object
       */
      DOFObject getObject();
      /**
       * Returns the property that was subscribed to by this operation.  
       *@return the property
       */   
      DOFInterface.Property getProperty();
   
      /** Get the control used for the call.
       * @return the control passed when the call was made.
       */
      DOFOperation.Control getControl();
      
      /**
       * Returns the minimum period of the subscription.
       * @return the minimum period
       */
      int getMinPeriod();   
   }
   
   /** 
    * Tracks the state of Invoke.
    * @see DOFOperation
    *
    */
   interface Invoke  extends DOFOperation
   {           
      /**
       * Retrieves the DOF object.  
       *@return the object
       */
      DOFObject getObject();
   
      /**
       * Returns the method invoked by this call.
       * @return method
       */
      DOFInterface.Method getMethod();
      /**
       * Get the result of execution.
       * @return the result
       */
      DOFResult<List<DOFValue>> getResult()
      throws DOFErrorException, DOFProviderException;
     /** Waits for the result of this call.
       * @param waitTime the amount of time to wait
       * @throws DOFException if the operation failed
       * @see #getResult()
       */
      DOFResult<List<DOFValue>> waitResult( int waitTime )
      throws DOFException;   
      /**
       * Get the control.
       * @return the control passed when the command was created.
       */
      DOFOperation.Control getControl();
   }
   
   /** 
    * Tracks the state of Set.
    * @see DOFOperation
    *
    */
   interface Set extends DOFOperation
   { 
      /**
       * Retrieves the DOF object.  
       *@return the object
       */
      DOFObject getObject();
      
      /**
       * Returns the property of this call.
       * @return the property
       */
      DOFInterface.Property getProperty();
      
      /**
       * Get the control used to make this call.
       * @return control used to make the call
       */
      DOFOperation.Control getControl();
      
      /**
       * Get the result of execution.
       * @return the result
       */
      DOFResult< Void > getResult()
      throws DOFErrorException, DOFProviderException;
      
      /**
       * Wait for the result of execution.
       * @param waitTime the amount of time to wait
       * @throws DOFException if the operation failed
       */
      DOFResult< Void > waitResult( int waitTime )
      throws DOFException;   
   }
   
   /** 
    * Tracks the state of Get.
    * @see DOFOperation
    *
    */
   interface Get extends DOFOperation
   { 
      /**
       * Retrieves the DOF object.  
       *@return the object
       */
      DOFObject getObject();
      
      /**
       * Returns the property of this call.
       * @return the property
       */
      DOFInterface.Property getProperty();
      
      /**
       * The control used to make this call.
       */
      DOFOperation.Control  getControl();
      
      /**
       * Get the result of the Get.
       *@return the result
       */
      DOFResult<DOFValue> getResult()
      throws DOFErrorException, DOFProviderException;   
      /**
       * Wait until the Get completes.
       *@param waitTime the amount of time to wait
       *@return the result
       *@throws DOFException if the operation failed
       */
      DOFResult<DOFValue> waitResult( int waitTime )
      throws DOFException;   
   }
   
   /**
    * Holder of the bridge configuration.
    */
   final static class Bridge
   {
      /** Credentials and permissions of a bridge.
       */
      public final static class Config implements DOFImmutable, Serializable
      {
         /** Serial ID Version */
         private final static long serialVersionUID = 9132115166138577350L;
         /**
          * Starts with null credentials, an empty permission set and extension allowed. These are
          * the values of a Config built without calling any setter.
          */
         public static final class Builder
         {
            private DOFCredentials credentials = null;
            private DOFPermissionSet permissions = (new DOFPermissionSet.Builder()).build();
            private boolean isExtendAllowed = true;
            public Builder(){}
            public Builder( Config bridgeConfig )
            {
               // A null config is rejected. The fields are copied without re-checking the
               // permissions, since a Config is only created by build.
               if (bridgeConfig == null) throw new IllegalArgumentException("Builder: config == null");
               credentials = bridgeConfig.credentials;
               permissions = bridgeConfig.permissions;
               isExtendAllowed = bridgeConfig.isExtendAllowed;
            }
            /**
             * Set the credentials
             * @param creds - may be null
             * @return Builder
             */
            public Builder setCredentials( DOFCredentials creds )
            {
               credentials = creds;
               return this;
            }
            /**
             * Sets the permissions; null sets an empty permission set.
             * @param perm - bridge permissions
             * @return Builder
             * @throws IllegalArgumentException if the permissions are not allowed on the wire
             */
            public Builder setPermissions(DOFPermissionSet perm)
            {
               // Non-null permissions must pass OALBridge.isWireAllowed, or
               // IllegalArgumentException is thrown and the builder is left unchanged.
               if ((perm != null) && (OALBridge.isWireAllowed(perm) == false))
               {
                  throw new IllegalArgumentException("DOFPermissionSet contains custom permssions.");
               }
               // Null is stored as an empty set, so a built Config never holds null permissions.
               if (perm == null)
                  permissions = (new DOFPermissionSet.Builder()).build();
               else permissions = perm;
               return this;
            }
            /**
             * Sets if the permissions can be extended
             * @param isAllowed - the extend allowed flag
             * @return this
             */
            public Builder setPermissionsExtendAllowed(boolean isAllowed)
            {
               isExtendAllowed = isAllowed;
               return this;
            }
            public Config build()
            {
               return new Config(credentials,permissions,isExtendAllowed);
            }      
         }
         /**
          * @return the credentials, may be null
          */
         public DOFCredentials getCredentials() { return credentials; }
         /**
          * @return the permissions
          */
         public DOFPermissionSet getPermissions() { return permissions; }
         /**
          * @return true if the permissions can be extended
          */
         public boolean isPermissionsExtendAllowed() { return isExtendAllowed; }
      
         @Override
         public int hashCode()
         {
            final int prim = 31;
            int res = 1;
            res = prim * res + ((credentials == null) ? 0 : credentials.hashCode());
            // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
            res = prim * res + (isExtendAllowed ? 1231 : 1237);
            res = prim * res + ((permissions == null) ? 0 : permissions.hashCode());
            return res;
         }
         @Override
         public boolean equals( Object obj )
         {
            if (this == obj)
               return true;
            if (obj == null)
               return false;
            if (getClass() != obj.getClass())
               return false;
            Config other = (Config)obj;
            if (credentials == null)
            {
               if (other.credentials != null)
                 return false;
            }
            else if (!credentials.equals(other.credentials))
               return false;
            if (isExtendAllowed != other.isExtendAllowed)
               return false;
            if (permissions == null)
            {
               if (other.permissions != null)
                  return false;
            }
            else if (!permissions.equals(other.permissions))
               return false;
            return true;
         }
         private void writeObject(java.io.ObjectOutputStream out)
         throws java.io.IOException
         {
            out.defaultWriteObject();
         }
      
         private void readObject(java.io.ObjectInputStream in)
         throws java.io.IOException, java.lang.ClassNotFoundException
         {
            in.defaultReadObject();
         }
      
         private Object readResolve()
         throws java.io.ObjectStreamException
         {
            try
            {
               // Rebuilding through the Builder applies the wire check to deserialized permissions
               // as well. A rejection becomes InvalidObjectException.
               return (new Builder()).setCredentials(credentials)
                                     .setPermissions(permissions)
                                     .setPermissionsExtendAllowed(isExtendAllowed)
                                     .build(); 
            }
            catch(Exception e)
            {
               throw new java.io.InvalidObjectException(e.getMessage());
            }
         }
         /**
          * Called only from Builder.build.
          */
         private Config( DOFCredentials credentials, DOFPermissionSet permissions, boolean isExtendAllowed )
         {
            this.credentials = credentials;
            this.permissions = permissions;
            this.isExtendAllowed = isExtendAllowed;
         }
         private final DOFCredentials credentials;
         private final DOFPermissionSet permissions;
         private final boolean isExtendAllowed;
      }
   
      /**
       * Bridge only groups Config and is never instantiated.
       */
      private Bridge()
      {
      }
   }

   /**
    * Immutable filter of allowed permissions.
    */
   public final static class Filter extends OALOperation.Filter implements DOFImmutable
   { 
      /**
       * Builder for a Filter.
       */
      public final static class Builder
      {
         /**
         * Create an empty builder
         */
         public Builder(){}
         /**
         * Create a builder from a filter
         * @param filter - initial filter, must not be null
         */
         public Builder( Filter filter )
         {
            // Null is rejected. The new builder starts with the given filter's allowed
            // permissions.
            if (filter == null)
               throw new IllegalArgumentException("Builder: filter == null");
            allowedPermissionSetBuilder.addPermissions(filter.allowedPermissionSet);
         }
         /**
         * Adds allowed permissions
         * @param permission - permissions to allow
         * @return this 
         */
         public Builder allowByPermissions( DOFPermissionSet permission )
         {
            // Permissions accumulate across calls.
            allowedPermissionSetBuilder.addPermissions(permission);
            return this;
         }
   
         /**
          * Finalizes the filter
          * @return a filter that can be assigned to a DOFOperation
          */
         public Filter build() 
         throws IllegalStateException
         {
            DOFPermissionSet allowed = allowedPermissionSetBuilder.build();
            // A filter must allow at least one permission, so building with none throws
            // IllegalStateException.
            if (allowed.getPermissions().size()<1)
               throw new IllegalStateException("Cannot build an empty filter");
            return new Filter(allowed);
         }
         private final DOFPermissionSet.Builder allowedPermissionSetBuilder 
            = new DOFPermissionSet.Builder();
      }
      
      private void writeObject(java.io.ObjectOutputStream out)
      throws java.io.IOException
      {
         out.defaultWriteObject();
      }
   
      private void readObject(java.io.ObjectInputStream in)
      throws java.io.IOException, java.lang.ClassNotFoundException
      {
         in.defaultReadObject();
      }
   
      private Object readResolve()
      throws java.io.ObjectStreamException
      {
         try
         {
            // The deserialized instance is replaced by a copy through the private copy
            // constructor. Any failure becomes InvalidObjectException.
            return new Filter(this);
         }         
         catch( Exception e )
         {
            throw new java.io.InvalidObjectException(e.getMessage());
         }
      }
   
      @Override
      public boolean equals( Object obj )
      {
         return super.equals(obj);
      }
   
      @Override
      public int hashCode()
      {
         return super.hashCode();
      }
   
      private Filter(Filter src)
      {
         super(src);
      }
      
      // called from the builder
      private Filter(DOFPermissionSet allowed)
      {
         super(allowed);
      }
      
      private static final long serialVersionUID = -4098946617757329337L;
   }
}
