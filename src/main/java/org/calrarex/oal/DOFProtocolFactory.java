package org.calrarex.oal;

import java.io.Serializable;
import java.util.List;

import org.calrarex.internal.protocol.ApplicationLayer;
import org.calrarex.internal.protocol.enp.ENP;
import org.calrarex.internal.protocol.epp.EPP;
import org.calrarex.internal.protocol.esp.ESP;
import org.calrarex.oal.security.DOFSecurityMode;

/**
 * Factory used to select the protocol versions and to create
 * protocol instances.
 *
 */
public interface DOFProtocolFactory extends DOFImmutable, Serializable
{
   /** Return the protocol for a specific version of the
    * APP layer protocol.  
    * @param version A specific version of the protocol
    * @return the application protocol
    */
   ApplicationLayer getApplication(short version);
                              
   /** Return the security mode that should be used for a particular
    * APP layer protocol version.
    * @param appVersion - version of APP layer protocol used
    * @return the security mode to use
    */
   DOFSecurityMode getSecurityMode(short appVersion);
   
   /** Returns the security mode read from a packet.
    * 
    * @param appVersion - the indicated app version
    * @param ctx - marshal context
    * @param obj - marshal object
    * @param packet - packet to read from
    * @return the security mode
    * @throws DOFMarshalException - on marshalling problems
    */
   DOFSecurityMode getSecurityMode(short appVersion, DOFMarshalContext ctx, Object obj, DOFPacket packet)
   throws DOFMarshalException;

   /** Set of ENP versions that this factory can return.
    * @return the set of ENP versions to offer for negotiation
    */
   List<Byte> getENPVersions();
   
   /** The preferred ENP version.
    * @return the default ENP version to use
    */
   byte getDefaultENP();
   
   /** Creates an instance of the given ENP protocol.
    * @param version - ENP version
    * @return enp instance of version
    */
   ENP getENPInstance( byte version );

   /** Set of EPP versions that this factory can return.
    * @return the set of EPP versions to offer for negotiation
    */
   List<Byte> getEPPVersions();
   
   /** The preferred EPP version.
    * @return the default EPP version to use
    */
   byte getDefaultEPP();
   
   /** Creates an instance of the given EPP protocol.
    * @param version - EPP version
    * @return epp instance of version.
    */
   EPP getEPPInstance( byte version );
   
   /** Returns the ESP protocol instance. 
    * @return esp instance
    */
   ESP getESPInstance();

   /** Set of APP versions that this factory can return.
    * @return the APP versions to use.
    */
   List<Short> getAppVersions();
}// DOFProtocolFactory
