/*
 * Context a server reports to: a byte-array getter, a stop request and a name.
 */
package org.calrarex.transport;

public interface ServerCallback {

	byte[] getENP127();

	void stop();

	String getName();
}
