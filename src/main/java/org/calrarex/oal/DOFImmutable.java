package org.calrarex.oal;

/**
 * Interface to mark immutable data objects.
 */
public interface DOFImmutable {

}
