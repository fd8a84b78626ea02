/*
 * Records a peer address with its security scope and mode, a deadline of creation or reset time
 * plus a fixed timeout, the last ping time and flags for sent discovery and interest messages.
 * Mutable fields are guarded by a private monitor so that scans on other threads see consistent
 * values. Equality, hashing and ordering include the deadline, so resetExpiration changes how a
 * point compares.
 */
package org.calrarex.internal.core;

import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.oal.DOFAddress;

public class OALPoint extends OALPointList.Element implements Comparable<OALPoint> {

	/**
	 * Lock for mode, expiration, ping time and both flags; the final fields need no locking.
	 */
	private final Object monitor = new Object();
	private final DOFAddress address;
	private final OALSecurityScope securityScope;
	private final long timeout;
	private SecurityModeLayer mode;
	private long expiration;
	private long t_lastPing;
	private boolean isDiscoverySent = false;
	private boolean isInterestSent = false;

	public DOFAddress getAddress() {
		return address;
	}

	public OALSecurityScope getSecurityScope() {
		return securityScope;
	}

	public long getExpiration() {
		synchronized(monitor) {
			return expiration;
		}
	}

	public SecurityModeLayer getMode() {
		synchronized(monitor) {
			return mode;
		}
	}

	public void setMode(SecurityModeLayer mode) {
		synchronized(monitor) {
			this.mode = mode;
		}
	}

	public long getLastPingTime() {
		synchronized(monitor) {
			return t_lastPing;
		}
	}

	public void setLastPingTime(long time) {
		synchronized(monitor) {
			t_lastPing = time;
		}
	}
	
	public OALPoint(DOFAddress address, OALSecurityScope securityScope, SecurityModeLayer mode, long timeout) {
		this.address = address;
 		this.securityScope = securityScope;
		this.mode = mode;
		this.timeout = timeout;
		resetExpiration();
	}

	public void resetExpiration() {
		// The clock is read before locking so the lock covers only the write.
		long newTime = System.currentTimeMillis();
		synchronized(monitor) {
			expiration = newTime + timeout;
		}
	}

	public void setDiscoverySent() {
		synchronized(monitor) {
			isDiscoverySent = true;
		}
	}

	public boolean isDiscoverySent() {
		synchronized(monitor) {
			return isDiscoverySent;
		}
	}

	public void setInterestSent() {
		synchronized(monitor) {
			isInterestSent = true;
		}
	}

	public boolean isInterestSent() {
		synchronized(monitor) {
			return isInterestSent;
		}
	}

	public boolean isExpired() {
		return isExpired(0);
	}

	public boolean isExpired(int leewayMillis) {
		long now = System.currentTimeMillis();
		synchronized(monitor) {
			// Leeway reports expiry early: with expiration 10000 and leeway 2000, the point counts
			// as expired from time 8000.
			boolean expired = (expiration - leewayMillis) <= now;
			return expired;
		}
	}

	private int getRemaining() {
		long now = System.currentTimeMillis();
		synchronized(monitor) {
			// Negative once the deadline has passed; used only by toString.
			return (int) (expiration - now);
		}
	}

	@Override
	public boolean equals(Object otherObj) {
		if (this == otherObj) {
			return true;
		}
		if (otherObj == null || getClass() != otherObj.getClass()) {
			return false;
		}
		OALPoint other = (OALPoint) otherObj;
		synchronized(monitor) {
			if (this.expiration != other.expiration) {
				return false;
			}
			return address.equals(other.address);
		}
	}

	@Override
	public int hashCode() {
		synchronized(monitor) {
			return 31 * address.hashCode() + (int) (expiration ^ (expiration >>> 32));
		}
	}

	@Override
	public int compareTo(OALPoint other) {
		// The other point's deadline is read through its own lock before this one is taken, so two
		// monitors are never held together.
		long otherExpiration = other.getExpiration();
		synchronized(monitor) {
			if (this.expiration != otherExpiration) {
				// Earlier deadlines sort first: 1000 against 1500 gives -500; equal deadlines fall
				// back to the address text.
				return (int) (this.expiration - otherExpiration);
			}
			return address.toString().compareTo(other.address.toString());
		}
	}

	@Override
	public String toString() {
		return "{" + address.toString() + ", " + securityScope.toString() + ", remaining=" + getRemaining() + "}";
	}
}
