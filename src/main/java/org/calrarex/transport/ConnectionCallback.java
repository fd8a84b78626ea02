/*
 * Context a connection reports to: a readiness check and a name.
 */
package org.calrarex.transport;

public interface ConnectionCallback {
	boolean isReady();

	String getName();
}
