/*
 * Indexes relationship operations in two levels, first by OAPBinding and then by an integer item,
 * with each item holding a list of distinct operations. Every method locks the outer map, so adds,
 * removals and lookups from different threads run one at a time. add creates the inner map and
 * list on demand. The item-level remove prunes an empty list and then an empty binding entry, so a
 * binding key stays only while it holds at least one operation. The lookup methods filter by the
 * processor of each operation's source and keep only processors compatible with a given security
 * scope.
 */
package org.calrarex.internal.protocol.oap;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.calrarex.internal.core.OALOperation.RelationshipOperation;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OperationProcessor;

final class MapBindingItemOperation {

	/**
	 * The outer key is the binding and the inner key is the item; this map is also the lock that
	 * every method synchronizes on.
	 */
	private final Map<OAPBinding,Map<Integer,List<RelationshipOperation>>> map = new HashMap<OAPBinding,Map<Integer,List<RelationshipOperation>>>();
	
	/**
	 * Carries one (binding, item, operation) triple, so that matches can be collected first and
	 * removed afterwards.
	 */
	static class Element
	{
		public final OAPBinding binding;
		public final int item;
		public final RelationshipOperation op;
		
		Element(OAPBinding binding, int item, RelationshipOperation op)
		{
			this.binding = binding;
			this.item = item;
			this.op = op;
		}
	}

	public MapBindingItemOperation()
	{
	}

	/**
	 * A null operation is ignored. Adding the same operation twice under one binding and item
	 * keeps a single copy, because contains (equals) is checked before the list is appended.
	 */
	public void add(OAPBinding binding, int item, RelationshipOperation op)
	{
		if(op == null)
			return;
		
		synchronized(map)
		{
			Map<Integer,List<RelationshipOperation>> itemMap = map.get(binding);
			
			if(itemMap == null)
			{
				itemMap = new HashMap<Integer,List<RelationshipOperation>>();
				map.put(binding, itemMap);
			}
			
			List<RelationshipOperation> opList = itemMap.get(item);
			if(opList == null)
			{
				opList = new LinkedList<RelationshipOperation>();
				itemMap.put(item, opList);
			}
			
			if(opList.contains(op) == false)
				opList.add(op);
		}
	}

	/**
	 * Removing an absent binding, item or operation does nothing. For example, removing the only
	 * operation under item 3 of binding B drops item 3, and B as well if B had no other items.
	 */
	public void remove(OAPBinding binding, int item, RelationshipOperation op)
	{
		if(op == null)
			return;
		
		synchronized(map)
		{
			Map<Integer,List<RelationshipOperation>> itemMap = map.get(binding);
			if(itemMap == null)
				return;
			
			List<RelationshipOperation> opList = itemMap.get(item);
			if(opList != null)
			{
				opList.remove(op);
				if(opList.isEmpty())
				{
					itemMap.remove(item);
					if(itemMap.isEmpty())
						map.remove(binding);
				}
				
			}
		}
	}

	/**
	 * Matches are gathered in a separate list first, because removing them while walking the maps
	 * would change the collections under their iterators. The monitor is reentrant, so the
	 * item-level remove may lock the map again inside this block.
	 */
	public void remove(OperationProcessor processor)
	{
		synchronized(map)
		{
			List<Element> list = new LinkedList<Element>();
			for(OAPBinding binding : map.keySet())
			{
				Map<Integer,List<RelationshipOperation>> itemMap = map.get(binding);
				if(itemMap == null)
					continue;
				
				for(Entry<Integer,List<RelationshipOperation>> entry : itemMap.entrySet())
				{
					List<RelationshipOperation> opList = entry.getValue();
					if(opList == null)
						continue;
					
					for(RelationshipOperation op : opList)
					{
						// Operations whose source has no processor are never matched.
						if(op.getSource().getOperationProcessor() != null && op.getSource().getOperationProcessor().equals(processor))
						{
							Element element = new Element(binding, entry.getKey(), op);
							list.add(element);
						}
					}
				}
			}
			
			for(Element element : list)
				remove(element);
		}
	}
	
	private void remove(Element element)
	{
		remove(element.binding, element.item, element.op);
	}

	/**
	 * Counts bindings only, not items or operations.
	 */
	public int size()
	{
		synchronized(map)
		{
			return map.size();
		}
	}

	/**
	 * Returns a new list, which is empty when the binding or item is unknown. A processor is added
	 * once per matching operation, so it appears more than once when several operations share it.
	 */
	public List<OperationProcessor> getProcessorList(OALSecurityScope securityScope, OAPBinding binding, int item)
	{
		List<OperationProcessor> result = new LinkedList<OperationProcessor>();
		
		synchronized(map)
		{
			Map<Integer,List<RelationshipOperation>> itemMap = map.get(binding);
			if(itemMap == null)
				return result;
			
			List<RelationshipOperation> opList = itemMap.get(item);
			if(opList == null)
				return result;
			
			for(RelationshipOperation op : opList)
			{
				OperationProcessor operationProcessor = op.getSource().getOperationProcessor();
				if(operationProcessor != null && operationProcessor.isCompatible(securityScope))
					result.add(operationProcessor);
			}
			
			return result;
		}
	}

	/**
	 * Uses the same scope filter as getProcessorList but returns the operations themselves.
	 */
	public List<RelationshipOperation> getOperationList(OALSecurityScope securityScope, OAPBinding binding, int item)
	{
		List<RelationshipOperation> result = new LinkedList<RelationshipOperation>();
		
		synchronized(map)
		{
			Map<Integer,List<RelationshipOperation>> itemMap = map.get(binding);
			if(itemMap == null)
				return result;
			
			List<RelationshipOperation> opList = itemMap.get(item);
			if(opList == null)
				return result;
			
			for(RelationshipOperation op : opList)
			{
				OperationProcessor operationProcessor = op.getSource().getOperationProcessor();
				if(operationProcessor != null && operationProcessor.isCompatible(securityScope))
					result.add(op);
			}
			
			return result;
		}
	}

	/**
	 * Collects across every item of the binding, in whatever order the HashMap yields the items.
	 */
	public List<RelationshipOperation> getOperationList(OALSecurityScope securityScope, OAPBinding binding)
	{
		List<RelationshipOperation> result = new LinkedList<RelationshipOperation>();
		
		synchronized(map)
		{
			Map<Integer,List<RelationshipOperation>> itemMap = map.get(binding);
			if(itemMap == null)
				return result;
			
			for(List<RelationshipOperation> opList : itemMap.values())
			{
				for(RelationshipOperation op : opList)
				{
					OperationProcessor operationProcessor = op.getSource().getOperationProcessor();
					if(operationProcessor != null && operationProcessor.isCompatible(securityScope))
						result.add(op);
				}
			}
			
			return result;
		}
	}

	/**
	 * The keys are copied under the lock, so callers can iterate the result without holding it.
	 */
	public Collection<OAPBinding> getBindingList()
	{
		synchronized(map)
		{
			return new LinkedList<OAPBinding>(map.keySet());
		}
	}

	/**
	 * When present, the stored inner map itself is returned, so later add and remove calls show in
	 * it; an unknown binding yields a new empty map that is not stored.
	 */
	public Map<Integer,List<RelationshipOperation>> getItemMap(OAPBinding binding)
	{
		synchronized(map)
		{
			Map<Integer,List<RelationshipOperation>> itemMap = map.get(binding);
			if(itemMap != null)
				return itemMap;
			
			return new HashMap<Integer,List<RelationshipOperation>>();
		}
	}
}
