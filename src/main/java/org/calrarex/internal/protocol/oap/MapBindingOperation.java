/*
 * Groups OAP operations in two levels: the outer key is the base binding made by
 * createBaseBinding, and the inner key is the full binding, each holding an ordered list of
 * distinct operations. The first element of each list counts as the primary operation. add with
 * sorting, sort and remove report changes to it through the abstract hooks primaryChanged and
 * forward; Interest ignores them and Provide passes them on to ProvideOperation. getOps also
 * merges operations from inner bindings whose object ID the requested one matches at least, so
 * attribute-specific and generic registrations answer together. All access locks the outer map.
 */
package org.calrarex.internal.protocol.oap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFObjectID;

abstract class MapBindingOperation {

	/**
	 * Protected so that subclasses such as Provide can walk it under the same lock.
	 */
	protected final Map<OAPBinding,Map<OAPBinding,List<OAPOperation>>> map = new HashMap<OAPBinding,Map<OAPBinding,List<OAPOperation>>>();

	/**
	 * Pairs a full inner binding with one operation, for removal later.
	 */
	static class Element
	{
		public final OAPBinding binding;
		public final OAPOperation op;

		Element(OAPBinding binding, OAPOperation op)
		{
			this.binding = binding;
			this.op = op;
		}
	}

	public MapBindingOperation()
	{
	}

	/**
	 * Returns true when a new list is created for the binding, or when sorting puts a different
	 * operation first, in which case the hook's result is returned. Example: the list is [A] and B
	 * is added with sort; if B sorts before A, the front moves from A to B and primaryChanged(A)
	 * is called with the old primary, which in Provide returns true.
	 */
	public boolean add(OAPBinding binding, OAPOperation op, boolean sort)
	{
		boolean firstChanged = false;

		if(op == null)
			return firstChanged;

		synchronized(map)
		{
			OAPBinding baseBinding = binding.createBaseBinding(binding);

			Map<OAPBinding,List<OAPOperation>> objectIDMap = map.get(baseBinding);

			if(objectIDMap == null)
			{
				objectIDMap = new HashMap<OAPBinding,List<OAPOperation>>();
				map.put(baseBinding, objectIDMap);
			}

			List<OAPOperation> opList = objectIDMap.get(binding);
			if(opList == null)
			{
				opList = new LinkedList<OAPOperation>();
				objectIDMap.put(binding, opList);

				firstChanged = true;
			}

			if(opList.contains(op) == false)
			{
				opList.add(op);

				if(sort)
				{
					// This is read after the append, so for a newly created list it is the new
					// operation itself and the hook does not fire.
					OAPOperation origFirstOp = opList.get(0);

					Collections.sort(opList);

					OAPOperation firstOp = opList.get(0);
					if(!origFirstOp.equals(firstOp))
						firstChanged = primaryChanged(origFirstOp);
				}
			}
		}

		return firstChanged;
	}

	/**
	 * Sorts one binding's list in place by the natural ordering of OAPOperation and returns the
	 * new front. It calls primaryChanged with the old front when the front moved, and discards the
	 * hook's result. Returns null when the binding is unknown.
	 */
	public OAPOperation sort(OAPBinding binding)
	{
		OAPBinding baseBinding = binding.createBaseBinding(binding);

		Map<OAPBinding,List<OAPOperation>> objectIDMap = null;

		synchronized(map)
		{
			objectIDMap = map.get(baseBinding);

			if(objectIDMap == null)
				return null;

			List<OAPOperation> opList = objectIDMap.get(binding);
			if(opList == null)
				return null;

			OAPOperation origFirstOp = opList.get(0);

			Collections.sort(opList);

			OAPOperation firstOp = opList.get(0);
			if(!origFirstOp.equals(firstOp))
				primaryChanged(origFirstOp);

			return firstOp;
		}
	}

	/**
	 * Returns true when the removed operation was first and the hook says so, or when the list
	 * becomes empty. When operations remain, forward is called with the removed operation and the
	 * new front, whether or not the removed one was first. Example: with [A, B], removing A calls
	 * primaryChanged(A) and then forward(A, B). An empty list is pruned, then an empty outer
	 * entry.
	 */
	public boolean remove(OAPBinding binding, OAPOperation op)
	{
		boolean firstChanged = false;

		if(op == null)
			return false;

		synchronized(map)
		{
			OAPBinding baseBinding = binding.createBaseBinding(binding);

			Map<OAPBinding,List<OAPOperation>> objectIDMap = map.get(baseBinding);
			if(objectIDMap == null)
				return false;

			List<OAPOperation> opList = objectIDMap.get(binding);
			if(opList == null)
				return false;

			int opIndex = opList.indexOf(op);
			if(opIndex >= 0)
			{
				if(opIndex == 0)
					firstChanged = primaryChanged(op);

				opList.remove(op);

				if(opList.isEmpty())
				{
					objectIDMap.remove(binding);
					firstChanged = true;
				}else
					forward(op, opList.get(0));

				if(objectIDMap.isEmpty())
					map.remove(baseBinding);
			}

			return firstChanged;

		}
	}

	/**
	 * Receives the operation that was first before it was displaced or removed; the result feeds
	 * the change flags of add and remove.
	 */
	protected abstract boolean primaryChanged(OAPOperation op);

	/**
	 * Called after a removal that leaves operations behind, with the removed operation and the
	 * current front.
	 */
	protected abstract void forward(OAPOperation origOp, OAPOperation forwardOp);

	/**
	 * Collects first and removes afterwards, so the maps are not changed while they are iterated;
	 * each removal runs the hooks, and the reentrant lock allows the nested synchronized calls.
	 */
	public void remove(OperationProcessor processor)
	{
		synchronized(map)
		{
			List<Element> elementList = getElementsToRemove(processor);
			for(Element element : elementList)
				remove(element);
		}
	}

	/**
	 * Each Element keeps the full inner binding, which remove turns back into its outer key
	 * through createBaseBinding. Operations whose source has no processor are skipped.
	 */
	public List<Element> getElementsToRemove(OperationProcessor processor)
	{
		List<Element> list = new LinkedList<Element>();

		synchronized(map)
		{
			for(OAPBinding bindingkey : map.keySet())
			{
				Map<OAPBinding,List<OAPOperation>> objectIDMap = map.get(bindingkey);
				if(objectIDMap == null)
					continue;

				for(Entry<OAPBinding,List<OAPOperation>> entry : objectIDMap.entrySet())
				{
					List<OAPOperation> opList = entry.getValue();
					if(opList == null)
						continue;

					for(OAPOperation op : opList)
					{
						if(op.getSource().getOperationProcessor() != null && op.getSource().getOperationProcessor().equals(processor))
						{
							Element element = new Element(entry.getKey(), op);
							list.add(element);
						}
					}
				}
			}
		}

		return list;
	}

	public boolean remove(Element element)
	{
		return remove(element.binding, element.op);
	}

	/**
	 * Counts outer base-binding entries only.
	 */
	public int size()
	{
		synchronized(map)
		{
			return map.size();
		}
	}

	/**
	 * Walks the merged list from getOps in order, exact-binding entries first and then generic
	 * matches, and skips any operation with an incompatible security scope or a destroyed
	 * processor.
	 */
	public OAPOperation first(OALSecurityScope compatibleSecurityScope, OAPBinding bindingkey)
	{
		synchronized(map)
		{
			Collection<OAPOperation> opList = getOps(bindingkey);

			if(opList == null)
				return null;

			for(OAPOperation op : opList)
			{
				if(op.getSecurityScope().isCompatible(compatibleSecurityScope) == false)
					continue;

				if(op.getSource().getOperationProcessor().isDestroyed())
					continue;

				return op;
			}

			return null;
		}
	}

	/**
	 * Compares only outer keys by object ID and answers from the first match in HashMap order;
	 * other keys with the same object ID are not tried.
	 */
	public OAPOperation first(OALSecurityScope compatibleSecurityScope, DOFObjectID oid)
	{
		synchronized(map)
		{
			for(OAPBinding binding : map.keySet())
			{
				if(binding.getObjectID().equals(oid))
					return first(compatibleSecurityScope, binding);
			}
		}

		return null;
	}

	/**
	 * Returns the full inner bindings of every outer entry, gathered into a new list.
	 */
	public Collection<OAPBinding> getBindingList()
	{
		List<OAPBinding> bindingList = new LinkedList<OAPBinding>();

		synchronized(map)
		{
			for(OAPBinding key : map.keySet())
			{
				Map<OAPBinding, List<OAPOperation>> objectIDMap = map.get(key);

				bindingList.addAll(objectIDMap.keySet());
			}
		}

		return bindingList;
	}

	/**
	 * The base binding is used as the outer key only when the object ID has attributes; otherwise
	 * the binding itself is the key. The exact binding's list comes first, then every inner
	 * binding whose object ID the requested one matchesAtLeast, with duplicates skipped. Returns
	 * null, not an empty list, when nothing matches.
	 */
	public Collection<OAPOperation> getOps(OAPBinding bindingkey)
	{
		synchronized(map)
		{
			List<OAPOperation> opList = new ArrayList<OAPOperation>();

			OAPBinding objectKey = bindingkey;
			if(bindingkey.getObjectID().hasAttributes())
				objectKey = bindingkey.createBaseBinding(bindingkey);

			Map<OAPBinding,List<OAPOperation>> objectIDMap = map.get(objectKey);
			if(objectIDMap != null)
			{
				// Does objectIDMap have a direct entrance?
				if(objectIDMap.get(bindingkey) != null)
				{
					for(OAPOperation op : objectIDMap.get(bindingkey))
					{
						if(opList.contains(op) == false)
							opList.add(op);
					}
				}

				// Does objectIDMap have a generic entrance that matches attributes
				// with this operation?
				for(Entry<OAPBinding, List<OAPOperation>> entry : objectIDMap.entrySet())
				{
					if(bindingkey.getObjectID().matchesAtLeast(entry.getKey().getObjectID()))
					{
						List<OAPOperation> tempOpList = entry.getValue();
						for(OAPOperation op : tempOpList)
						{
							if(opList.contains(op) == false)
								opList.add(op);
						}
					}
				}
			}

			if(opList.isEmpty())
				return null;
			return opList;
		}
	}

	/**
	 * Wraps getOps so that callers always get a collection: a new empty list when nothing matches.
	 */
	public Collection<OAPOperation> getOpList(OAPBinding bindingkey)
	{
		Collection<OAPOperation> opList = getOps(bindingkey);

		if(opList != null)
			return opList;

		List<OAPOperation> emptyOpList = new LinkedList<OAPOperation>();

		return emptyOpList;
	}

	/**
	 * Scans every inner binding for an equal interface ID. Duplicates are not removed, so an
	 * operation listed under two bindings appears twice.
	 */
	public Collection<OAPOperation> getOpList(DOFInterfaceID interfaceID)
	{
		List<OAPOperation> opList = new LinkedList<OAPOperation>();

		synchronized(map)
		{
			for(OAPBinding bindingkey : map.keySet())
			{
				Map<OAPBinding,List<OAPOperation>> objectIDMap = map.get(bindingkey);
				if(objectIDMap == null)
					continue;

				for(Entry<OAPBinding,List<OAPOperation>> entry : objectIDMap.entrySet())
				{
					if(interfaceID.equals(((OAPBinding)entry.getKey()).getInterfaceID()))
					{
						List<OAPOperation> tempOpList = entry.getValue();
						if(tempOpList == null)
							continue;

						opList.addAll(tempOpList);
					}
				}
			}
		}

		return opList;
	}

	/**
	 * Compares each inner binding's whole object ID with equals, so unlike getOps no attribute
	 * matching takes place.
	 */
	public Collection<OAPOperation> getOpList(DOFObjectID objectID)
	{
		List<OAPOperation> opList = new LinkedList<OAPOperation>();

		synchronized(map)
		{
			for(OAPBinding bindingkey : map.keySet())
			{
				Map<OAPBinding,List<OAPOperation>> objectIDMap = map.get(bindingkey);
				if(objectIDMap == null)
					continue;

				for(Entry<OAPBinding,List<OAPOperation>> entry : objectIDMap.entrySet())
				{
					if(objectID.equals(((OAPBinding)entry.getKey()).getObjectID()))
					{
						List<OAPOperation> tempOpList = entry.getValue();
						if(tempOpList == null)
							continue;

						opList.addAll(tempOpList);
					}
				}
			}
		}

		return opList;
	}

	/**
	 * Flattens every list into one; operations listed under several bindings appear once for each.
	 */
	public Collection<OAPOperation> getOpList()
	{
		List<OAPOperation> opList = new LinkedList<OAPOperation>();

		synchronized(map)
		{
			for(OAPBinding bindingkey : map.keySet())
			{
				Map<OAPBinding,List<OAPOperation>> objectIDMap = map.get(bindingkey);

				for(List<OAPOperation> tempOpList : objectIDMap.values())
					opList.addAll(tempOpList);
			}
		}

		return opList;
	}

	//****************************************************************************
	// Interest
	//****************************************************************************

	final static class Interest extends MapBindingOperation {

		public Interest()
		{}

		/**
		 * Interest's hooks report no change, so add and remove return true here only when a list
		 * is created or emptied.
		 */
		@Override
		protected final boolean primaryChanged(OAPOperation op)
		{
			return false;
		}

		@Override
		protected void forward(OAPOperation origOp, OAPOperation forwardOp)
		{
		}
	}

	//****************************************************************************
	// Provide
	//****************************************************************************

	final static class Provide extends MapBindingOperation {

		public Provide()
		{}

		/**
		 * Notifies the displaced primary provider and always reports a change; the cast relies on
		 * every operation in a Provide map being a ProvideOperation.
		 */
		@Override
		protected final boolean primaryChanged(OAPOperation op)
		{
			ProvideOperation pop = (ProvideOperation)op;
			pop.primaryProviderChanged();
			return true;
		}

		/**
		 * Lets the new front provider take over from the one that was removed.
		 */
		@Override
		protected void forward(OAPOperation origOp, OAPOperation forwardOp)
		{
			ProvideOperation origPop = (ProvideOperation)origOp;
			ProvideOperation forwardPop = (ProvideOperation)forwardOp;
			forwardPop.forward(origPop);
		}

		/**
		 * Uses the same merged lookup as first but filters only by scope compatibility, so
		 * providers with destroyed processors are kept.
		 */
		public List<ProvideOperation> all(OALSecurityScope compatibleSecurityScope, OAPBinding bindingkey)
		{
			List<ProvideOperation> list = new LinkedList<ProvideOperation>();

			synchronized(map)
			{
				Collection<OAPOperation> opList = getOps(bindingkey);
				if(opList == null)
					return list;

				for(OAPOperation op : opList)
				{
					if(op.getSecurityScope().isCompatible(compatibleSecurityScope) == true)
						list.add((ProvideOperation)op);
				}
			}

			return list;
		}

		/**
		 * Every provider across all bindings, without filtering.
		 */
		public List<ProvideOperation> all()
		{
			List<ProvideOperation> list = new LinkedList<ProvideOperation>();

			synchronized(map)
			{
				for(OAPBinding bindingkey : map.keySet())
				{
					Map<OAPBinding,List<OAPOperation>> objectIDMap = map.get(bindingkey);

					for(Entry<OAPBinding,List<OAPOperation>> entry : objectIDMap.entrySet())
					{
						List<OAPOperation> opList = entry.getValue();
						if(opList == null)
							continue;

						for(OAPOperation op : opList)
							list.add((ProvideOperation)op);

					}
				}
			}

			return list;
		}
	}
}
