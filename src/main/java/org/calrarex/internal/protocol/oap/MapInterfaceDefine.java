/*
 * Records which interface definition applies to each object-and-interface binding under each
 * security scope. add builds the binding from the object ID and the interface's own ID, then
 * stores the interface under its scope, replacing a different one already there. getInterface
 * resolves a binding, or for the broadcast object ID any binding with the wanted interface ID, and
 * returns the interface of the first compatible scope it finds. All access locks the map.
 */
package org.calrarex.internal.protocol.oap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.oal.DOFInterface;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFObjectID;

final class MapInterfaceDefine {

	private final Map<OAPBinding,Map<OALSecurityScope,DOFInterface>> map = new HashMap<OAPBinding,Map<OALSecurityScope,DOFInterface>>();
	
	public void add(OALSecurityScope securityScope, DOFObjectID objectID, DOFInterface dofInterface)
	{
		OAPBinding binding = OAPBinding.create(objectID, dofInterface.getInterfaceID());
		
		synchronized(map)
		{
			Map<OALSecurityScope,DOFInterface> scopeMap = map.get(binding);
			
			if(scopeMap == null)
			{
				scopeMap = new HashMap<OALSecurityScope, DOFInterface>();
				map.put(binding, scopeMap);
			}
			
			// If an equal interface is already stored under this scope there is nothing to do; a
			// different one is replaced.
			DOFInterface map_interface = scopeMap.get(securityScope);
			if(map_interface != null && map_interface.equals(dofInterface))
				return;
			
			scopeMap.put(securityScope, dofInterface);
		}
	}

	public int size()
	{
		synchronized(map)
		{
			return map.size();
		}
	}

	public Collection<OAPBinding> getBindingList()
	{
		synchronized(map)
		{
			return new ArrayList<OAPBinding>(map.keySet());
		}
	}

	/**
	 * For broadcast, the object part is ignored and keys are tried in HashMap order, so when
	 * several bindings or scopes qualify, which one answers is not fixed.
	 */
	public DOFInterface getInterface(OALSecurityScope compatibleSecurityScope, DOFObjectID objectID, DOFInterfaceID interfaceID)
	{
		if(objectID.equals(DOFObjectID.BROADCAST))
		{
			synchronized(map)
			{
				for(OAPBinding key : map.keySet())
				{
					if(!interfaceID.equals(key.getInterfaceID()))
						continue;
					
					Map<OALSecurityScope,DOFInterface> scopeMap = map.get(key);
					if(scopeMap == null)
						continue;
					
					for(OALSecurityScope securityScope : scopeMap.keySet())
					{
						if(securityScope.isCompatible(compatibleSecurityScope))
							return scopeMap.get(securityScope);
					}
				}
				
				return null;
			}
		}

		OAPBinding binding = OAPBinding.create(objectID, interfaceID);
		
		synchronized(map)
		{
			Map<OALSecurityScope,DOFInterface> scopeMap = map.get(binding);
			if(scopeMap == null)
				return null;
			
			for(OALSecurityScope securityScope : scopeMap.keySet())
			{
				if(securityScope.isCompatible(compatibleSecurityScope))
					return scopeMap.get(securityScope);
			}
		}
		
		return null;
	}

	/**
	 * Returns the stored scope map itself when present, or else a new empty map that is not
	 * stored.
	 */
	public Map<OALSecurityScope,DOFInterface> getScopeInterfaceMap(OAPBinding binding)
	{
		synchronized(map)
		{
			Map<OALSecurityScope,DOFInterface> scopeMap = map.get(binding);
			if(scopeMap != null)
				return scopeMap;
			
			return new HashMap<OALSecurityScope, DOFInterface>();
		}
	}
}
