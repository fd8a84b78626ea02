/*
 * Pairs an object ID with an interface ID so the pair can be read from a packet, written back out,
 * and turned into cached permissions. Bindings read from a packet pass through one shared
 * weak-keyed cache, so equal pairs resolve to the instance already cached. Each instance also
 * caches, per permission ID, the permission it builds. The cache relies on equals and hashCode
 * covering both IDs.
 */
package org.calrarex.internal.protocol.oap;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFPermission;

public class OAPBinding implements Marshallable{
	/**
	 * Shared by all instances and guarded by locking on the map itself; weak keys let the garbage
	 * collector drop entries.
	 */
	private static final Map<OAPBinding, OAPBinding> cachedBindings =
			new WeakHashMap<OAPBinding, OAPBinding>();
	/**
	 * Guarded by its own lock in getPermission, separate from the shared binding cache.
	 */
	private final Map<Byte, DOFPermission> cachedPermissions = new HashMap<Byte, DOFPermission>();
	private final DOFObjectID oid;
	private final DOFInterfaceID iid;

	public static OAPBinding create(DOFObjectID oid, DOFInterfaceID iid){
		return new OAPBinding(oid, iid);
	}

	/**
	 * If an equal binding is already cached, that instance is returned and the argument is
	 * discarded; otherwise the argument is stored and returned.
	 */
	private static OAPBinding updateCachedBindings(OAPBinding binding){
		synchronized(cachedBindings){
			OAPBinding cachedBinding = cachedBindings.get(binding);
			if(cachedBinding != null){
				return cachedBinding;
			}
			cachedBindings.put(new OAPBinding(binding.getObjectID(),
					binding.getInterfaceID()), binding);
			return binding;
		}
	}

	public static OAPBinding create(DOFMarshalContext context, Object type, BufferedPacket packet)
					throws DOFMarshalException{
		// Only bindings read from a packet go through the cache; create(oid, iid) always builds a
		// new instance.
		return updateCachedBindings(new OAPBinding(context, type, packet));
	}

	public DOFPermission getPermission(Byte permissionID){
		synchronized(cachedPermissions){
			DOFPermission perm = cachedPermissions.get(permissionID);
			if(perm != null){
				return perm;
			}
			DOFPermission.Binding nperm;
			// A null object ID yields a permission on DOFObjectID.BROADCAST with no required
			// attributes.
			if(oid != null){
				nperm = new DOFPermission.Binding.Builder(permissionID)
					.setAllAttributesAllowed(false)
					.addObjectID(oid.getBase())
					.addRequiredAttributes(oid.getAttributes())
					.addInterfaceID(iid)
					.build();
			}else{
				nperm = new DOFPermission.Binding.Builder(permissionID)
					.setAllAttributesAllowed(false)
					.addObjectID(DOFObjectID.BROADCAST)
					.addInterfaceID(iid)
					.build();
			}

			cachedPermissions.put(permissionID, nperm);
			return nperm;
		}
	}

	private OAPBinding(DOFObjectID oid, DOFInterfaceID iid){
		this.oid = oid;
		this.iid = iid;
	}

	private	OAPBinding(DOFMarshalContext context, Object type,
			BufferedPacket packet) throws DOFMarshalException{
		this.iid = DOFInterfaceID.create(context, type, packet);
		this.oid = DOFObjectID.create(context, type, packet);
	}

	@Override
	public void marshal(DOFMarshalContext context, Object type, DOFPacket packet)
			throws DOFMarshalException{
		try{
			// Both IDs are written with a null context, and a DOFErrorException from either
			// becomes a DOFMarshalException.
			oid.marshal(null, packet);
			iid.marshal(null, packet);
		}catch(DOFErrorException e){
			throw new DOFMarshalException("Type compatibility error.",e);
		}
	}

	public OAPBinding createBaseBinding(OAPBinding binding){
		return OAPBinding.create(binding.getObjectID().getBase(),
				binding.getInterfaceID());
	}

	public DOFObjectID getObjectID(){
		return oid;
	}

	public DOFInterfaceID getInterfaceID(){
		return iid;
	}

	public boolean isUnicast(){
		return (getObjectID().isUnicast() && !getInterfaceID().isWildcard());
	}

	@Override
	public boolean equals(Object obj){
		if(obj instanceof OAPBinding){
			OAPBinding oid = (OAPBinding) obj;
			// Each ID compares as equal only when both are null or the two are equal.
			if(this.oid == null && oid.oid != null){
				return false;
			}
			if(this.oid != null && !this.oid.equals(oid.oid)){
				return false;
			}
			if(this.iid == null && oid.iid != null){
				return false;
			}
			if(this.iid != null && !this.iid.equals(oid.iid)){
				return false;
			}
			return true;
		}
		else
			return false;
	}

	@Override
	public int hashCode(){
		final int PRIME = 31;
		int result = 1;
		// With both IDs null the result is 31 * (31 * 1 + 0) + 0 = 961.
		result = PRIME * result + ((iid == null) ? 0 : iid.hashCode());
		result = PRIME * result + ((oid == null) ? 0 : oid.hashCode());
		return result;
	}

	@Override
	public String toString(){
		return oid + ":" + iid;
	}
}
