package org.calrarex.oal;

import java.io.Serializable;

import org.calrarex.internal.core.DefaultASProtocolNegotiator;
import org.calrarex.internal.core.DefaultProtocolNegotiator;
import org.calrarex.internal.core.OALProtocolNegotiator;
import org.calrarex.internal.protocol.sgmp.PointBaseProtocolNegotiator;

/**
 * Selects the protocol negotiator to use.
 * 
 * see {@link org.calrarex.oal.DOFProtocolFactory}
 *
 */
public final class DOFProtocolNegotiator implements Serializable
{
   /** Serial ID Version */
   private static final long serialVersionUID = -3328861058632725970L;
   
   /**
    * Selects which negotiator the private constructor builds.
    */
   private enum Type
   {
      DEFAULT,
      AS,
      AS_ONLY,
      POINT_BASE
   }
   
   /**
    * Creates the default protocol negotiator.
    * @return protocol negotiator for default version.
    */
   public static DOFProtocolNegotiator createDefault()
   {
      return new DOFProtocolNegotiator(Type.DEFAULT);
   }
   
   /**
    * Creates the default AS protocol negotiator.
    * @return protocol negotiator with AS support.
    */
   public static DOFProtocolNegotiator createDefaultAS()
   {
      return new DOFProtocolNegotiator(Type.AS);
   }
   
   /**
    * Creates the AS-only protocol negotiator.
    * @return protocol negotiator with AS only.
    */
   public static DOFProtocolNegotiator createDefaultASOnly()
   {
      return new DOFProtocolNegotiator(Type.AS_ONLY);
   }
   
   /**
    * Creates the point base protocol negotiator.
    * @return point base protocol negotiator.
    */
   static DOFProtocolNegotiator createPointBase()
   {
      // Package-private, unlike the other factory methods.
      return new DOFProtocolNegotiator(Type.POINT_BASE);
   }
   
   /**
    * AS and AS_ONLY share DefaultASProtocolNegotiator and differ only in the AS-only flag.
    * POINT_BASE, or any type not matched above, falls to the last branch.
    */
   private DOFProtocolNegotiator(Type type)
   {
      if (type == Type.DEFAULT)
         this.negotiator = new DefaultProtocolNegotiator(this);
      else if (type == Type.AS_ONLY)
         this.negotiator = new DefaultASProtocolNegotiator(this, true);
      else if (type == Type.AS)
         this.negotiator = new DefaultASProtocolNegotiator(this, false);
      else this.negotiator = new PointBaseProtocolNegotiator(this);
   }

   
   private DOFProtocolNegotiator(boolean isASOnly)
   {
      this.negotiator = new DefaultASProtocolNegotiator(this,isASOnly);
   }
   
   private final OALProtocolNegotiator negotiator;
   
   OALProtocolNegotiator getOALProtocolNegotiator() { return negotiator; }
}
