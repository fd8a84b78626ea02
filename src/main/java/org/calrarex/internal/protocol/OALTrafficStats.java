/*
 * Keeps running byte and packet totals for each direction behind DOF.TrafficStats, with each read
 * and update synchronized on the instance. Callers outside the package read the totals; package
 * code adds to them.
 */
package org.calrarex.internal.protocol;

import org.calrarex.oal.DOF;

public class OALTrafficStats implements DOF.TrafficStats {

  private long bytesReceived;
  private long bytesSent;
  private long packetsReceived;
  private long packetsSent;

  public OALTrafficStats() {
    bytesReceived = 0;
    bytesSent = 0;
    packetsReceived = 0;
    packetsSent = 0;
  }

  /**
   * Locks the source for all four reads, so the copy is a snapshot whose totals belong to one
   * moment even while the source keeps counting.
   */
  public OALTrafficStats( OALTrafficStats toCopy ){
    synchronized (toCopy) {
      this.bytesReceived = toCopy.bytesReceived;
      this.bytesSent = toCopy.bytesSent;
      this.packetsReceived = toCopy.packetsReceived;
      this.packetsSent = toCopy.packetsSent;
    }
  }

  @Override
  public synchronized long getReceiveByteCount() {
    return bytesReceived;
  }

  @Override
  public synchronized long getSendByteCount() {
    return bytesSent;
  }

  @Override
  public synchronized long getReceivePacketCount() {
    return packetsReceived;
  }

  @Override
  public synchronized long getSendPacketCount() {
    return packetsSent;
  }

  /**
   * Every call counts one packet, so sending 0 bytes still raises the packet total by 1.
   */
  synchronized void incBytesSentCounter(long bytesSentAdd) {
    bytesSent += bytesSentAdd;
    packetsSent++;
  }

  synchronized void incBytesReceivedCounter(long bytesReceivedAdd) {
    bytesReceived += bytesReceivedAdd;
    packetsReceived++;
  }

  @Override
  public String toString(){
    return "OALTrafficStats{" +
            "bytes(in/out)=" + bytesReceived +
            " / " + bytesSent +
            ", packets(in/out)=" + packetsReceived +
            " / " + packetsSent + '}';
  }
}
