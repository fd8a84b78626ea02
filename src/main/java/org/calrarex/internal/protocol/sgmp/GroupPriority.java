/*
 * Ranks a node's claim to manage a multicast group so that competing managers can be ordered. A
 * local instance takes its desire from the node's rank (128 when there is no core) and reports it
 * only after allowDesire. Instances built from a received HeartbeatOperation or
 * RequestGroupOperation are ready at once and remember which kind they came from. compareTo orders
 * by version, then desire, then either the group keys XORed with the KEK or an unsigned tiebreak.
 * Heartbeat processing uses the result to decide who stands down.
 */
package org.calrarex.internal.protocol.sgmp;

import java.util.Arrays;

import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFUtil;

public class GroupPriority implements Comparable<GroupPriority> {

	static final short DESIRE_NONE = 0;
	static final short DESIRE_FULL = (short)255;
	static final short DESIRE_NOT_READY = -1;
	
	private final DefaultSGMP sgmp;
	private final short latestVersion;
	private final short desire;
	private volatile int tieBreak = 0;
	private volatile byte[] groupKey = null;
	private volatile boolean isDesireReady = false;
	private Context context;
	
	private enum Context {
		HEARTBEAT, REQUEST_GROUP
	}

	GroupPriority(DefaultSGMP sgmp, short latestVersion, short desire) {
		this.sgmp = sgmp;
		this.latestVersion = latestVersion;
		this.desire = desire;
	}
	
	public GroupPriority(DefaultSGMP sgmp, short latestVersion) {
		this(sgmp, latestVersion, sgmp.getCore()!=null?
				sgmp.getCore().getDOF().getState().getRank():(short)128);
	}
	
	GroupPriority(DefaultSGMP sgmp) {
		this(sgmp, (short)130);
	}
	
	GroupPriority(DefaultSGMP sgmp, RequestGroupOperation requestGroup) {
		this(sgmp, requestGroup.getLatestVersion(), requestGroup.getDesire());
		this.groupKey = requestGroup.getGroupKey();
		this.isDesireReady = true;
		this.context = Context.REQUEST_GROUP;
	}
	
	GroupPriority(DefaultSGMP sgmp, HeartbeatOperation heartbeat) {
		this(sgmp, heartbeat.getLatestVersion(), heartbeat.getDesire());
		this.tieBreak = heartbeat.getTieBreak();
		this.isDesireReady = true;
		this.context = Context.HEARTBEAT;
	}
	
	public short getLatestVersion() {
		return latestVersion;
	}

	public short getDesire() {
		// Unicast stacks override the stored desire: a manager always reports full and a member
		// reports none. A multicast node reports DESIRE_NOT_READY until allowDesire runs or the
		// instance is built from a received message.
		if (sgmp.stackData.isUnicastManager()) {
			return DESIRE_FULL;
		}
		if (sgmp.stackData.isUnicastMember()) {
			return DESIRE_NONE;
		}
		if (isDesireReady) {
			return desire;
		}
		return DESIRE_NOT_READY;
	}
	
	void allowDesire() {
		isDesireReady = true;
	}

	int getTieBreak() {
		return tieBreak;
	}
	
	void setTieBreak(int tieBreak) {
		this.tieBreak = tieBreak;
	}
	
	void setGroupKey(byte [] groupKey) {
		this.groupKey = groupKey;
	}
	
	/**
	 * This method is an ordering such that when comparing any two group priorities with
	 * ready desire, we can sort managers from strongest to weakest.
	 * 
	 * Higher desire is stronger.
	 * Higher version is stronger.
	 * Higher tieBreak is stronger.
	 * 
	 */
	@Override
	public int compareTo(GroupPriority other) {
		if (other == null) return 1;
		// Only this side's readiness is checked, so a local priority that is not ready loses to
		// anything.
		if (getDesire() == DESIRE_NOT_READY) return -1;
		
		// longer-running groups are stronger
		if (getLatestVersion() > other.getLatestVersion()) return 1;
		if (getLatestVersion() < other.getLatestVersion()) return -1;
		
		// more desirable groups are stronger
		if (getDesire() > other.getDesire()) return 1;
		if (getDesire() < other.getDesire()) return -1;
		
		// A node that is not managing loses every tie on version and desire.
		if (!sgmp.stateMachine.isManager()) return -1;
		
		if (other.context == Context.REQUEST_GROUP) {
			// Keys are compared only when the other side came from a request-group message; a
			// local instance with no key loses.
			if (groupKey == null) return -1;
			// Any failure, including either key not being 32 bytes long, logs a warning and counts
			// as a loss.
			try {
				if (groupKey.length != 32) throw new Exception("My key is too short");
				if (other.groupKey.length != 32) throw new Exception("Other key is too short");
				
				byte [] kek;
				synchronized (sgmp.monitor) {
					kek = sgmp.kekState.getKEK();
				}
				// Both keys are XORed with the same current KEK, so the resulting order depends on
				// the KEK as well as on the keys.
				byte [] otherKeyCompareVector = getKeyCompareVector(kek, other.groupKey);
				byte [] myKeyCompareVector = getKeyCompareVector(kek, groupKey);
				
				for (int i=0; i < 32; ++i) {
					// Casting a byte to short keeps its sign, so 0x80 ranks as -128, below 0x01.
					if ((short)myKeyCompareVector[i] > (short)otherKeyCompareVector[i]) return 1;
					if ((short)myKeyCompareVector[i] < (short)otherKeyCompareVector[i]) return -1;
				}
			} catch (Exception e) {
				if (DOF.Log.isLogWarn()) sgmp.logMessage(DOF.Log.Level.WARN, "Failed groupKey comparison: e="+e.getMessage());
				return -1;
			}
			
		} else {
			// The mask widens the value to unsigned, so a tieBreak of -1 becomes 4294967295 and
			// beats 1.
			long myLongTiebreak = getTieBreak() & 0x00000000ffffffffL;
			long otherLongTiebreak = other.getTieBreak() & 0x00000000ffffffffL;
			
			// Otherwise, use the tiebreaker value, compared as unsigned.
			if (myLongTiebreak > otherLongTiebreak) return 1;
			if (myLongTiebreak < otherLongTiebreak) return -1;
		}

		// Neither is declaring itself the winner.
		return 0;
	}
	
	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (other == null || getClass() != other.getClass()) return false;
	
		// Two priorities are equal when neither side wins under compareTo and the hashed fields match.
		GroupPriority that = (GroupPriority)other;
		// compareTo reads this node's role and KEK, so equality depends on that shared state as
		// well as on the two objects.
		int cmp = compareTo(that);
		
		return cmp == 0 && tieBreak == that.tieBreak && context == that.context
				&& Arrays.equals(groupKey, that.groupKey);
	}

	@Override
	public int hashCode() {
		int result = latestVersion;
		// getDesire is hashed rather than the stored desire, so the hash changes when allowDesire
		// runs or the unicast role applies.
		result = 31 * result + getDesire();
		result = 31 * result + (groupKey != null ? Arrays.hashCode(groupKey) : 0);
		result = 31 * result + (context != null ? context.hashCode() : 0);
		result = 31 * result + tieBreak;
		return result;
	}
	
	String toStringVerbose() {
		return
				sgmp.stateMachine.getGroupRole()+"|"+
				context+"|"+
				"desire="+desire+"|"+
				"v"+latestVersion+"|"+
				(groupKey!=null?DOFUtil.bytesToHexString(groupKey):"null")+"|"+
				"?="+tieBreak;
	}
	
	@Override
	public String toString() {
		return "desire=" + desire +
				", " +
				"latestVersion=" + latestVersion +
				", " +
				"tieBreak=" + tieBreak +
				", " +
				"groupKey=" + (groupKey!=null?DOFUtil.bytesToHexString(groupKey):"null");
	}

	/**
	 * XORs the first 32 bytes of key with kek; both arrays must hold at least 32 bytes.
	 */
	static byte[] getKeyCompareVector(byte[] kek, byte[] key) {
		byte [] result = new byte[32];
		for (int i=0; i<32; ++i) {
			result [i] = (byte) (key[i] ^ kek[i]);
		}
		return result;
	}
	
}
