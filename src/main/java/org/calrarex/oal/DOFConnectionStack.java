/*
 * Declares an empty interface, so implementing it adds no methods to a class.
 */
package org.calrarex.oal;

public interface DOFConnectionStack
	{
	}
