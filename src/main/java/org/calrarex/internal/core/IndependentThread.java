/*
 * A Thread subclass that adds no fields or behavior.
 */
package org.calrarex.internal.core;

public class IndependentThread extends Thread
{
}
