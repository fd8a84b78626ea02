package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFType;
import org.calrarex.oal.DOFValue;

/**
 * OALValueList.
 * 
 *  This is the OAL representation of a marshalled list of values.
 *  It holds the untransformed data and/or the transformed (wire) data.
 */
public class OALValueList implements Marshallable {
	/** plain - the untransformed data */
	private byte[] plaintext;
	/** wire - the transformed data */
	private byte[] wire;

	// ============== client provides ===================
	/**
	 * Use this to _immediately_ marshall the given object on this thread.
	 *
	 * This is used to copy the object values if the caller can't guarantee their continued existence.
	 * @param doCompatabilityCheck 
	 * @param type
	 * @param data
	 * @throws DOFErrorException
	 */
	public OALValueList(boolean doCompatabilityCheck, DOFType type, DOFValue data) throws DOFErrorException {
		if (type == null) {
			throw new IllegalArgumentException("OALValueList: type == null");
		}

		try {
			if (doCompatabilityCheck) {
				DOFType.isCompatibleWith(type, data);
			}
			// marshall it so I don't need to retain it
			BufferedPacket bp = new BufferedPacket();
			// The value is marshalled into a new packet at once, so later changes to data don't
			// affect this list. After construction only plaintext is set, and wire stays null
			// until the send transform runs.
			DOFType.marshal(type, data, bp);
			plaintext = bp.readByteArray(); // copy only
			wire = null;
		} catch (DOFMarshalException e) {
			// A marshalling failure is reported as error 3, the same code used for a type and
			// value count mismatch.
			throw new DOFErrorException(3, "Could not cache value.", e);
		}
	}

	/**
	 * Use this to _immediately_ marshall the given object on this thread.
	 *
	 * This is used to copy the object values if the caller can't guarantee their continued existence.
	 * @param doCompatabilityCheck 
	 * @param typeArray
	 * @param values
	 * @throws DOFErrorException
	 */
	public OALValueList(boolean doCompatabilityCheck, DOFType[] typeArray, List<DOFValue> values) throws DOFErrorException {
		if (typeArray == null || values == null) {
			throw new IllegalArgumentException("OALValueList: typeArray or parameters == null");
		}
		// The counts must match exactly. For example, two types with three values fail before
		// anything is marshalled.
		if (typeArray.length != values.size()) {
			throw new DOFErrorException(3, "Not enough types or values.");
		}

		try {
			// the values are marshalled in reverse order
            Object[] v = values.toArray();

            BufferedPacket bp = new BufferedPacket();
			// Values are written last to first. For example, values [a, b, c] are stored in
			// plaintext as c, b, a, with each value using the type at the same index.
			for (int i = v.length - 1; i >= 0; --i) {
                DOFType type = typeArray[i];
                DOFValue obj = (DOFValue) v[i]; // order is important

				if (doCompatabilityCheck) {
					DOFType.isCompatibleWith(type, obj);
				}

				DOFType.marshal(type, obj, bp);
			}
			plaintext = bp.readByteArray();
			wire = null;
		} catch (DOFMarshalException e) {
			throw new DOFErrorException(3, "Could not cache value.", e);
		}
	}

	// ============== oal provides ===================
	/**
	 * Used when marshalling from the network.
	 * 
	 * @param mctx - second wildcard parameter
	 * @param obj - third wildcard parameter
	 * @param packet
	 */
	public OALValueList(DOFMarshalContext mctx, Object obj, BufferedPacket packet) throws DOFMarshalException {
		// mctx and obj are not used; only a byte array is read from the packet.
		this(packet);
	}

	public OALValueList(BufferedPacket packet) {
		this(packet.readByteArray());
	}

	/**
	 * Network form: only wire is set. plaintext stays null until applyTransformToReceiveData runs.
	 */
	public OALValueList(byte[] wire) {
		this.plaintext = null;
		this.wire = wire;
	}

	// ----------------------------------------------------------------
	// OALValueList API
	public DOFValue getValue(DOFType type) {
        DOFValue result = null;
        // A received list must have its receive transform applied before values can be read.
        if (plaintext == null) throw new IllegalArgumentException("DataTransform has not been applied" );
        BufferedPacket bp = new BufferedPacket(plaintext, 0, plaintext.length);

	    try {
	        // Every call reads from the start of plaintext. On failure the error is logged and
	        // null is returned.
	        result = type.getInstance(bp);
	    }
	    catch (Exception e) {
	        if (DOF.Log.isLogError())
	            DOF.Log.message("OALValueList", DOF.Log.Level.ERROR, "Error unmarshalling type(" + type + ")", e);
	    }
        return result;
	}

    /**
     * This is used to unmarshall the input data.
     *
     * Values that fail to unmarshall are logged and left out of the result.
     *
     * @param type[]
     * @return unmarshalled
     */
    public List<DOFValue> getList(DOFType[] type) {
        if (plaintext == null) throw new IllegalArgumentException("DataTransform has not been applied");
        List<DOFValue> lv = new ArrayList<DOFValue>(type.length);
        BufferedPacket bp = new BufferedPacket(plaintext, 0, plaintext.length);
        // Each type reads the next value from one shared packet. A failed value is skipped, so the
        // result can be shorter than the type array, and later values move to lower indices.
        for(int x=0; x<type.length; x++) {
            DOFType t = type[x];
            try {
                lv.add( t.getInstance(bp));
            }
            catch (Exception e) {
                if (DOF.Log.isLogError())
                    DOF.Log.message("OALValueList", DOF.Log.Level.ERROR, "Error unmarshalling type(" + t + ")", e);
            }
        }
        
        return lv;
    }

	// ----------------------------------------------------------------
	// Marshallable API

	/**
	 * This marshalls the wired representation
	 * @param context
	 * @param obj
	 * @param packet the packet to write to
	 */
	public void marshal(DOFMarshalContext context, Object obj, DOFPacket packet) throws DOFMarshalException {
		// Only the transformed bytes are written, so a client-built list needs
		// applyTransformToSendData first.
		if (wire == null) throw new DOFMarshalException("DataTransform has not been applied", null);
		((BufferedPacket)packet).putByteArray(wire);
	}

	// ----------------------------------------------------------------
	// MY API

	public void applyTransformToSendData(DOFOperation.Session.DataTransform transform, DOFInterfaceID iid) throws DOFErrorException {
		// Allowed once, and only on a client-built list (plaintext present, no wire). A second
		// call, or a call on a received list, raises error 256.
		if (wire != null || plaintext == null) {
			throw new DOFErrorException(256,"DataTransform applied twice to send!");
		}
		wire = transform.transformSendData(iid, plaintext);
	}

	public void applyTransformToReceiveData(DOFOperation.Session.DataTransform transform, DOFInterfaceID iid) throws DOFErrorException {
		// A no-op for client-built lists and for repeat calls, so it can be called more than once.
		if (wire == null || plaintext != null) {
			// nothing to transform, or already transformed
			return;
		}
		plaintext = transform.transformReceiveData(iid, wire);
	}
}
