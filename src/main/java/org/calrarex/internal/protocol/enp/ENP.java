/*
 * ENP layer type, combining the ProtocolLayer and VersionedProtocol contracts with no members of
 * its own.
 */
package org.calrarex.internal.protocol.enp;

import org.calrarex.internal.protocol.ProtocolLayer;
import org.calrarex.internal.protocol.VersionedProtocol;

public interface ENP extends ProtocolLayer, VersionedProtocol
{}
