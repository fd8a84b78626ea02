/*
 * Holds at most one open operation per augmented object ID, keyed by the ID that each operation
 * reports through getAugmentedOID. add refuses a second operation for an ID already present and
 * says so through its return value. Removal works by an operation's ID or by the processor of its
 * source. All access locks the map.
 */
package org.calrarex.internal.protocol.oap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.oal.DOFObjectID;

final class MapSessionOp {

	private final Map<DOFObjectID, OpenOperation> map = new HashMap<DOFObjectID,OpenOperation>();

	public MapSessionOp()
	{
	}

	public boolean add(OpenOperation op)
	{
		synchronized(map)
		{
			DOFObjectID oid = op.getAugmentedOID();
			
			Set<DOFObjectID> keySet = map.keySet();
			
			if(keySet.contains(oid) == false)
			{
				map.put(oid, op);
				return true;
			}
			
			return false;
		}
	}

	/**
	 * Removes whatever is stored under this operation's ID, even if a different operation was
	 * stored there.
	 */
	public void remove(OpenOperation op)
	{
		synchronized(map)
		{
			DOFObjectID oid = op.getAugmentedOID();
			map.remove(oid);
		}
	}

	/**
	 * Matches are collected before removal so that the key set does not change during iteration;
	 * the reentrant lock lets remove lock the map again.
	 */
	public void remove(OperationProcessor processor)
	{
		synchronized(map)
		{
			List<OpenOperation> opList = new LinkedList<OpenOperation>();
			for(DOFObjectID oid : map.keySet())
			{
				OpenOperation op = map.get(oid);
				
				if(op != null)
				{
					OperationProcessor opProcessor = op.getSource().getOperationProcessor();
					if(opProcessor != null && opProcessor.equals(processor))
						opList.add(op);
				}
			}

			for(OpenOperation op : opList)
				remove(op);
		}
	}

	public boolean contains(DOFObjectID oid)
	{
		synchronized(map)
		{
			return map.containsKey(oid);
		}
	}

	public OpenOperation getOp(DOFObjectID oid)
	{
		synchronized(map)
		{
			return map.get(oid);
		}
	}

}
