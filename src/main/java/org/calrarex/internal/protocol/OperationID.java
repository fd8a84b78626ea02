/*
 * Keys a request by source ID and count, with a direction type that equality, hashing and ordering
 * ignore. A SENDERS ID and its reversed RECEIVERS form therefore compare equal and find the same
 * map entry; only createReverse and toString read the type.
 */
package org.calrarex.internal.protocol;

import org.calrarex.oal.DOFImmutable;
import org.calrarex.oal.DOFObjectID;

/**
 * The operation ID is the key that can be used to look up a request.
 */
public class OperationID implements Comparable<OperationID>, DOFImmutable
{
  public enum Type { NONE, SENDERS, RECEIVERS, EXPLICIT };
  private final Type         t;
  private final DOFObjectID.Source sourceID;
  private final int          count;

  /**
   * IDs built without a type default to EXPLICIT.
   */
  public OperationID(DOFObjectID.Source sourceID, int count)
  {
    this(Type.EXPLICIT, sourceID, count);
  }

  public OperationID(Type t, DOFObjectID.Source sourceID, int count)
  {
    this.t = t;
    this.sourceID = sourceID;
    this.count = count;
  }

  public Type getIDType()
  {
    return t;
  }

  /**
   * Only SENDERS and RECEIVERS swap; NONE and EXPLICIT come back unchanged, and the source and
   * count are kept.
   */
  public OperationID createReverse()
  {
    Type dir = t;
    if (dir == Type.SENDERS)
    {
      dir = Type.RECEIVERS;
    }
    else if (dir == Type.RECEIVERS)
    {
      dir = Type.SENDERS;
    }
    return new OperationID(dir, this.sourceID, this.count);
  }

  public int getCount()
  {
    return count;
  }

  public DOFObjectID.Source getSourceID()
  {
    return sourceID;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + count;
    result = prime * result + ((sourceID == null) ? 0 : sourceID.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    OperationID other = (OperationID) obj;
    if (count != other.count) return false;
    if (sourceID == null)
    {
      if (other.sourceID != null) return false;
    }
    else if (!sourceID.equals(other.sourceID)) return false;
    return true;
  }

  /**
   * Orders by source ID first, then by count; the source ID on this side must be non-null.
   */
  @Override
  public int compareTo(OperationID o)
  {
    int sourceCompare = this.sourceID.compareTo(o.getSourceID());
    if (sourceCompare == 0)
    {
      // Uses comparisons rather than subtraction, so counts such as Integer.MIN_VALUE and 1 still
      // order correctly without overflow.
      if (this.count == o.getCount()) return 0;
      if (this.count < o.getCount()) return -1;
      return 1;
    }
    return sourceCompare;
  }

  @Override
  public String toString()
  {
    String str = sourceID + "(";
    if (t == Type.SENDERS)
    {
      str += "r)";
    }
    else if(t == Type.RECEIVERS)
    {
      str += "s)";
    }
    else
    {
      str += "e)";
    }
    return str + ":" + count;
  }
}
