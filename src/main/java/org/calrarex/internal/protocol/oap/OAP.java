/*
 * Marks the OAP application layer as a kind of ApplicationLayer, adding no members of its own.
 */
package org.calrarex.internal.protocol.oap;

import org.calrarex.internal.protocol.ApplicationLayer;

public interface OAP extends ApplicationLayer
{
}
