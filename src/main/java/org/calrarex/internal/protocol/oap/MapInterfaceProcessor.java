/*
 * Tracks, for each interface ID, the distinct operation processors whose provide operations were
 * added for that interface. add takes the interface from the binding and the processor from the
 * operation's source. Removal by operation drops that processor, and drops the interface entry
 * once its list is empty. All access locks the map.
 */
package org.calrarex.internal.protocol.oap;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.oal.DOFInterfaceID;

final class MapInterfaceProcessor {

	private final Map<DOFInterfaceID,List<OperationProcessor>> map = new HashMap<DOFInterfaceID,List<OperationProcessor>>();
	
	public void add(ProvideOperation op, OAPBinding binding)
	{
		DOFInterfaceID interfaceID = binding.getInterfaceID();
		
		List<OperationProcessor> processorList = null;
		
		synchronized(map)
		{
			processorList = map.get(interfaceID);
			// The list is created before the processor null check, so an operation without a
			// processor can still leave an empty list under the interface ID.
			if(processorList == null)
			{
				processorList = new LinkedList<OperationProcessor>();
				map.put(interfaceID, processorList);
			}
		
			OperationProcessor processor = op.getSource().getOperationProcessor();
			if(processor == null)
				return;
		
			if(!processorList.contains(processor))
				processorList.add(processor);
		}
	}

	/**
	 * The processor is removed only once however many of its provide operations were added,
	 * because the list holds each processor once.
	 */
	public void remove(ProvideOperation op, DOFInterfaceID interfaceID)
	{
		synchronized(map)
		{
			List<OperationProcessor> processorList = map.get(interfaceID);
			if(processorList == null)
				return;
			
			OperationProcessor processor = op.getSource().getOperationProcessor();
			if(processor == null)
				return;
			
			processorList.remove(processor);
			
			if(processorList.isEmpty())
				map.remove(interfaceID);
		}
	}

	public void remove(OperationProcessor processor)
	{
		synchronized(map)
		{
			for(DOFInterfaceID interfaceid : map.keySet())
			{
				List<OperationProcessor> processorList = map.get(interfaceid);
				if(processorList == null)
					continue;
				
				for(OperationProcessor op : processorList)
				{
					if(op.equals(processor))
					{
						
					}
				}
			}
		}
	}

	public int size()
	{
		synchronized(map)
		{
			return map.size();
		}
	}

	public Collection<DOFInterfaceID> getInterfaceIDList()
	{
		synchronized(map)
		{
			return new LinkedList<DOFInterfaceID>(map.keySet());
		}
	}

	/**
	 * Returns the stored list itself when present; an unknown interface yields a new empty list
	 * that is not stored.
	 */
	public List<OperationProcessor> getOpList(DOFInterfaceID interfaceID)
	{
		synchronized(map)
		{
			List<OperationProcessor> processorList = map.get(interfaceID);
			if(processorList != null)
				return processorList;
			
			return new LinkedList<OperationProcessor>();
		}
	}
	
}
