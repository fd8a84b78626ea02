/*
 * Contract for marshallable TRP requests that expose their opcode and target domain for routing.
 */
package org.calrarex.internal.protocol.trp;

import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.oal.DOFObjectID;

////////////////////////////////////////////////////////////////////////////////
///
/// Class:	TRPRequest
///
////////////////////////////////////////////////////////////////////////////////
public interface TRPRequest extends Marshallable
   {
   public byte getOpCode();
   public DOFObjectID.Domain getDomain();
   }
