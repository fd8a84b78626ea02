package org.calrarex.internal.protocol;

import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;

/** Something that can marshal a data object into a packet. */
public interface Marshallable {
  /**
   * Writes dataObject into the given packet; any failure is reported as DOFMarshalException.
   */
  void marshal(
      DOFMarshalContext marshalContext, Object dataObject, DOFPacket packet)
      throws DOFMarshalException;
}
