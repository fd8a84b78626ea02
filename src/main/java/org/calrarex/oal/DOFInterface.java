package org.calrarex.oal;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.calrarex.internal.util.BufferedPacket;

/**
 * Class containing information about DOF interfaces.
 */
public class DOFInterface implements DOFImmutable, Serializable
{

    private static final long serialVersionUID = 8681423031514194125L;

    protected final DOFInterfaceID interfaceID;

    /**
     * Keyed by item ID. TreeMap keeps values in ascending ID order, which the list getters return
     * and build_wire_format relies on.
     */
    protected final TreeMap<Integer, Property> propertyMap = new TreeMap<Integer, Property>();

    protected final TreeMap<Integer, Method> methodMap = new TreeMap<Integer, Method>();

    protected final TreeMap<Integer, Event> eventMap = new TreeMap<Integer, Event>();

    /**
     * Inside this class the simple name Exception means DOFInterface.Exception, so catches of the
     * platform type spell out java.lang.Exception.
     */
    protected final TreeMap<Integer, DOFInterface.Exception> exceptionMap = new TreeMap<Integer, DOFInterface.Exception>();

    /**
     * The encoded items as read or as produced by build_wire_format. equals and hashCode use only
     * this.
     */
    private final byte[] data;

    private final int hashCode;

    /**
     * Constructs an interface by unmarshaling its items from a packet.
     * @param iid interface identifier.
     * @param bytes packet containing interface information.
     * @throws IllegalArgumentException if the packet is null.
     */
    private DOFInterface(final DOFInterfaceID iid, final DOFPacket bytes) throws java.lang.Exception
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("packet == null");
        }
        BufferedPacket bp = BufferedPacket.getBufferedPacket(bytes);
        // Recorded before the context is read, so the captured bytes start at the context,
        // matching what build_wire_format produces.
        final int startPos = bp.getFrontBufferSize();
        this.interfaceID = iid;

        DOFType.Context context = new DOFType.Context(bp);
        int lastID;
        int size;
        Property property;
        Event event;
        Method method;
        DOFInterface.Exception exception;

        //get properties
        lastID = -1;
        size = bp.getCompressedShort();
        for (int i = 0; i < size; ++i)
        {
            property = new Property(this, context, bp);
            // Within one section IDs must not decrease, and the order check restarts at -1 for
            // each section. An equal ID passes this test and is caught as a duplicate below.
            if (lastID >= 0 && property.itemID < lastID)
            {
                throw new DOFMarshalException("Item identifier out of order.", null);
            }
            lastID = property.itemID;
            if (propertyMap.containsKey(property.itemID))
            {
                throw new DOFMarshalException("Duplicate item identifier.", null);
            }
            propertyMap.put(property.itemID, property);
        }
        //get events
        lastID = -1;
        size = bp.getCompressedShort();
        for (int i = 0; i < size; ++i)
        {
            event = new Event(this, context, bp);
            if (lastID >= 0 && event.itemID < lastID)
            {
                throw new DOFMarshalException("Item identifier out of order.", null);
            }
            lastID = event.itemID;
            // Each later section is also checked against every earlier map, so an item ID is
            // unique across properties, events, methods and exceptions together.
            if (propertyMap.containsKey(event.itemID))
            {
                throw new DOFMarshalException("Duplicate item identifier.", null);
            }
            if (eventMap.containsKey(event.itemID))
            {
                throw new DOFMarshalException("Duplicate item identifier.", null);
            }

            eventMap.put(event.itemID, event);
        }
        //get methods
        lastID = -1;
        size = bp.getCompressedShort();
        for (int i = 0; i < size; ++i)
        {
            method = new Method(this, context, bp);
            if (lastID >= 0 && method.itemID < lastID)
            {
                throw new DOFMarshalException("Item identifier out of order.", null);
            }
            lastID = method.itemID;
            if (propertyMap.containsKey(method.itemID))
            {
                throw new DOFMarshalException("Duplicate item identifier.", null);
            }
            if (eventMap.containsKey(method.itemID))
            {
                throw new DOFMarshalException("Duplicate item identifier.", null);
            }
            if (methodMap.containsKey(method.itemID))
            {
                throw new DOFMarshalException("Duplicate item identifier.", null);
            }

            methodMap.put(method.itemID, method);
        }
        //get exceptions
        lastID = -1;
        size = bp.getCompressedShort();
        for (int i = 0; i < size; ++i)
        {
            exception = new DOFInterface.Exception(this, context, bp);
            if (lastID >= 0 && exception.itemID < lastID)
            {
                throw new DOFMarshalException("Item identifier out of order.", null);
            }
            lastID = exception.itemID;
            if (propertyMap.containsKey(exception.itemID))
            {
                throw new DOFMarshalException("Duplicate item identifier.", null);
            }
            if (eventMap.containsKey(exception.itemID))
            {
                throw new DOFMarshalException("Duplicate item identifier.", null);
            }
            if (methodMap.containsKey(exception.itemID))
            {
                throw new DOFMarshalException("Duplicate item identifier.", null);
            }
            if (exceptionMap.containsKey(exception.itemID))
            {
                throw new DOFMarshalException("Duplicate item identifier.", null);
            }

            exceptionMap.put(exception.itemID, exception);
        }

        fixup();

        // The growth of the front buffer size since startPos is taken as the number of bytes this
        // interface consumed, context included. Reading them back with a negative offset leaves
        // data holding exactly this interface's encoding, which equals and hashCode use.
        int byteCount = bp.getFrontBufferSize() - startPos;
        data = new byte [byteCount];
        bp.readByteArray(-byteCount, byteCount, data);
        hashCode = compute_hashCode();
    }

    /**
     * Used by Builder.build and readResolve. Unlike the unmarshal constructor, this checks neither
     * ordering nor duplicates; uniqueness comes from Builder.isDuplicateID. A repeated ID within
     * one kind would replace the earlier entry in its map. A null list means no items of that
     * kind.
     */
    private DOFInterface(final DOFInterfaceID iid, List<Property> properties, List<Method> methods, List<Event> events, List<DOFInterface.Exception> exceptions)
    {
        if (iid == null)
        {
            throw new IllegalArgumentException("DOFInterface(): iid == null");
        }
        this.interfaceID = iid;

        if (properties != null)
        {
            for (Property property : properties)
            {
                propertyMap.put(property.itemID, property);
            }
        }
        if (methods != null)
        {
            for (Method method : methods)
            {
                methodMap.put(method.itemID, method);
            }
        }
        if (events != null)
        {
            for (Event event : events)
            {
                eventMap.put(event.itemID, event);
            }
        }
        if (exceptions != null)
        {
            for (DOFInterface.Exception exception : exceptions)
            {
                exceptionMap.put(exception.itemID, exception);
            }
        }

        fixup();

        byte [] wire_format = null;
        try
        {
            wire_format = build_wire_format();
        }
        catch (DOFMarshalException rme)
        {
            // A marshal failure is logged here and rethrown unchecked, with the cause kept.
            if (DOF.Log.isLogFatal())
            {
                DOF.Log.message("DOFInterface", DOF.Log.Level.FATAL, "DOFMarshalException", rme);
            }
            throw new IllegalStateException("DOFInterface: cannot marshal items", rme);
        }
        data = wire_format;
        hashCode = compute_hashCode();
    }

    /**
     * Depends only on data, so instances that equals treats as equal always hash alike. Computed
     * once, since data never changes after construction.
     */
    private int compute_hashCode()
    {
        int code = 0;
        int size = data.length;
        for (int i = 0; i < size; ++i)
        {
            // Shift left by one; if that sets the sign bit (bit 30 was set before), bit 0 is set
            // as well. The byte is sign-extended before the XOR. Example for data {1, -1}: 0
            // becomes 0 ^ 1 = 1, then 2 ^ 0xFFFFFFFF = -3.
            int t = code << 1;
            if (t < 0)
            {
                t |= 1;
            }
            code = t ^ data[i];
        }
        return code;
    }

    /**
     * Points every item's iface back at this instance. Items made by a Builder have none, and
     * items copied from a decoded or deserialized interface point at that other instance.
     * Item.getInterfaceID and Item.toString dereference iface. Items are shared objects, so this
     * also repoints them away from any instance that held them before.
     */
    protected void fixup()
    {
        Iterator<DOFInterface.Property> iterator = propertyMap.values().iterator();
        while(iterator.hasNext())
        {
            ((DOFInterface.Property)iterator.next()).iface = this;
        }

        Iterator<DOFInterface.Event> iterator2 = eventMap.values().iterator();
        while(iterator2.hasNext())
        {
            ((DOFInterface.Event)iterator2.next()).iface = this;
        }

        Iterator<DOFInterface.Method> iterator3 = methodMap.values().iterator();
        while(iterator3.hasNext())
        {
            ((DOFInterface.Method)iterator3.next()).iface = this;
        }

        Iterator<DOFInterface.Exception> iterator4 = exceptionMap.values().iterator();
        while(iterator4.hasNext())
        {
            ((DOFInterface.Exception)iterator4.next()).iface = this;
        }
    }

    /**
     * Get the property for the item identifier given.
     * @param iid item identifier for property
     * @return property for the iid given or <code>null</code> if not found.
     */
    public DOFInterface.Property getProperty(int iid)
    {
        return (DOFInterface.Property)propertyMap.get(iid);
    }

    /**
     * Get the method for the item identifier given.
     * @param iid item identifier for method
     * @return method for the iid given or <code>null</code> if not found.
     */
    public DOFInterface.Method getMethod(int iid)
    {
        return (DOFInterface.Method)methodMap.get(iid);
    }

    /**
     * Get the event for the item identifier given.
     * @param iid item identifier for event
     * @return event for the iid given or <code>null</code> if not found.
     */
    public DOFInterface.Event getEvent(int iid)
    {
        return (DOFInterface.Event)eventMap.get(iid);
    }

    /**
     * Get the exception for the item identifier given.
     * @param iid item identifier for exception
     * @return exception for the iid given or <code>null</code> if not found.
     */
    public DOFInterface.Exception getException(int iid)
    {
        return (DOFInterface.Exception)exceptionMap.get(iid);
    }

    /**
     * Get the properties for this DOF interface.
     * @return properties for this DOF interface.
     */
    public List<DOFInterface.Property> getProperties()
    {
        // A new list each call, in ascending item ID order. Callers and build_wire_format may
        // reorder it without touching the map.
        return new ArrayList<DOFInterface.Property>(propertyMap.values());
    }

    /**
     * Get the methods for this DOF interface.
     * @return methods for this DOF interface.
     */
    public List<DOFInterface.Method> getMethods()
    {
        return new ArrayList<DOFInterface.Method>(methodMap.values());
    }

    /**
     * Get the events for this DOF interface.
     * @return events for this DOF interface.
     */
    public List<DOFInterface.Event> getEvents()
    {
        return new ArrayList<DOFInterface.Event>(eventMap.values());
    }

    /**
     * Get the exceptions for this DOF interface.
     * @return exceptions for this DOF interface.
     */
    public List<DOFInterface.Exception> getExceptions()
    {
        return new ArrayList<DOFInterface.Exception>(exceptionMap.values());
    }

    public byte [] getBytes()
    {
        // Returns a copy, so callers cannot alter the bytes that equals and hashCode depend on.
        byte[] retval = new byte [data.length];
        System.arraycopy(data, 0, retval, 0, data.length);
        return retval;
    }

    public DOFInterfaceID getInterfaceID()
    {
        return interfaceID;
    }

    /**
     * Build the wire format for items.
     *
     * @return byte[] representing this DOF Interface.
     * @throws org.calrarex.oal.DOFMarshalException if there is a marshaling problem.
     */
    private byte[] build_wire_format() throws DOFMarshalException
    {
        List<DOFInterface.Property> lpproperty = getProperties();
        List<DOFInterface.Method> lpmethod = getMethods();
        List<DOFInterface.Event> lpevent = getEvents();
        List<DOFInterface.Exception> lpexception = getExceptions();

        // Everything below is written in the exact reverse of the order the unmarshal constructor
        // reads. Each list is reversed, each count follows its items, and the sections run
        // exceptions, methods, events, properties. Read forward, the result is the context, then
        // the property count and properties, then events, methods and exceptions, each section in
        // ascending item ID. Changing either side alone breaks round trips.
        Collections.reverse(lpproperty);
        Collections.reverse(lpmethod);
        Collections.reverse(lpevent);
        Collections.reverse(lpexception);

        BufferedPacket back = new BufferedPacket(512, 512);
        DOFType.Context context = new DOFType.Context();

        for (DOFInterface.Exception exception : lpexception)
        {
            exception.marshal(context, back);
        }

        back.putCompressedShort((short) lpexception.size());

        for (DOFInterface.Method method : lpmethod)
        {
            method.marshal(context, back);
        }

        back.putCompressedShort((short) lpmethod.size());

        for (DOFInterface.Event event : lpevent)
        {
            event.marshal(context, back);
        }

        back.putCompressedShort((short) lpevent.size());

        for (DOFInterface.Property aproperty : lpproperty)
        {
            aproperty.marshal(context, back);
        }

        back.putCompressedShort((short) lpproperty.size());

        // The context is marshaled after every item has been marshaled with it, so it ends up
        // ahead of them. There the unmarshal constructor builds its Context before reading any
        // item.
        context.marshal(back);
        return back.readPacket();
    }


    /**
     * Writes the wire format of this interface to the packet.
     *
     * @param context the marshal context
     * @param data unused
     * @param packet the packet to write to
     * @throws org.calrarex.oal.DOFMarshalException if the bytes cannot be written.
     */
    public void marshal(DOFMarshalContext context, Object data, DOFPacket packet) throws DOFMarshalException
    {
        // The packet must be a BufferedPacket, and data is not used. The stored encoding is
        // written whole, and any failure is rethrown as DOFMarshalException.
        BufferedPacket back = (BufferedPacket)packet;
        try
        {
            back.putByteArray(this.data);
        }
        catch (java.lang.Exception ex)
        {
            throw new DOFMarshalException("DOFInterface marshal: " + ex.getMessage(), ex);
        }
    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
    }

    @SuppressWarnings({"ThrowableInstanceNeverThrown"})
    private Object readResolve() throws ObjectStreamException
    {
        try
        {
            // Rebuilds through the list constructor, so data and hashCode are re-derived from the
            // deserialized items and every item's iface points at the returned instance. Any
            // failure becomes InvalidObjectException.
            return new DOFInterface(interfaceID, getProperties(), getMethods(), getEvents(), getExceptions());
        }
        catch (java.lang.Exception re)
        {
            InvalidObjectException ioe = new InvalidObjectException(re.getMessage());
            throw ioe;
        }
    }

    public String toString()
    {
        StringBuffer s = new StringBuffer(256);
        s.append(interfaceID.toString());
        return s.toString();
    }

    /**
     * Checked in order: null, exact class, then identity. Only instances of exactly the same class
     * compare equal.
     */
    public boolean equals(Object ob)
    {
        if (ob == null)
        {
            return false;
        }
        if (getClass() != ob.getClass())
        {
            return false;
        }
        if (this == ob)
        {
            return true;
        }
        try
        {
            // Equality is by encoded items only. interfaceID is not part of data, so it takes no
            // part in the comparison.
            return Arrays.equals(data, ((DOFInterface)ob).getBytes());
        }
        catch (java.lang.Exception re)
        {
            return false;
        }
    }

    public int hashCode()
    {
        return hashCode;
    }

    /**
     * The type for a DOF interface item
     */
    public enum ItemType
    {
        PROPERTY, METHOD, EVENT, EXCEPTION
    }

    /**
     * Class defining the base for items within a defined interface.
     */
    public static abstract class Item implements DOFImmutable, Comparable<DOFInterface.Item>, Serializable
    {
        private static final long serialVersionUID = -3028917643283068183L;

        protected final int itemID;

        /**
         * Back-reference set by the unmarshal constructors and again by DOFInterface.fixup. It is
         * volatile, so a reassignment is visible to other threads.
         */
        protected volatile DOFInterface iface;

        private final DOFInterface.ItemType type;

        protected Item(DOFInterface.ItemType type)
        {
            this(type, -1);
        }

        protected Item(DOFInterface.ItemType type, int itemID)
        {
            this.type = type;
            this.itemID = itemID;
        }

        protected Item(ItemType type, DOFPacket bytes) throws DOFMarshalException
        {
            if (bytes == null)
            {
                throw new IllegalArgumentException("Item unmarshal: bytes == null");
            }
            this.type = type;
            BufferedPacket bp = BufferedPacket.getBufferedPacket(bytes);
            // The item ID is the first field of every item; subclass constructors read their own
            // fields after it.
            itemID = bp.getCompressedShort();
        }

        /**
         * Get the type for this item.
         * @return the type for this item.
         */
        public DOFInterface.ItemType getItemType()
        {
            return type;
        }

        /**
         * Get the item ID for this item.
         * @return the item ID for this item.
         */
        public int getItemID()
        {
            return itemID;
        }

        /**
         * Get the DOF interface ID for this item.
         * @return the DOF interface ID for this item.
         */
        public DOFInterfaceID getInterfaceID()
        {
            // Requires iface to be set, which fixup ensures for items held by a DOFInterface.
            return iface.getInterfaceID();
        }

        /**
         * Get the DOFInterface for this item.
         *
         * @return the DOFInterface for this item.
         */
        public DOFInterface getInterface()
        {
            return iface;
        }

        private void writeObject(java.io.ObjectOutputStream out) throws IOException
        {
            out.defaultWriteObject();
        }

        private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
        }

        /**
         * Orders by item ID only, whereas equals also compares type and class. Two items of
         * different kinds with the same ID compare as 0 but are not equal.
         */
        public int compareTo(DOFInterface.Item item)
        {
            if (itemID < item.itemID)
            {
                return -1;
            }
            if (itemID == item.itemID)
            {
                return 0;
            }
            return 1;
        }

        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            DOFInterface.Item item = (DOFInterface.Item)o;

            if (itemID != item.itemID)
            {
                return false;
            }
            //noinspection RedundantIfStatement
            if (type != item.type)
            {
                return false;
            }

            return true;
        }

        public int hashCode()
        {
            int result;
            result = itemID;
            result = 31 * result + (type != null ? type.hashCode() : 0);
            return result;
        }

        public String toString()
        {
            switch(type)
            {
                case PROPERTY:
                    return "PROPERTY - ItemID: " + "\'" + itemID + "\'" + " DOFInterfaceID: " + getInterfaceID();
                case METHOD:
                    return "METHOD - ItemID: " + "\'" + itemID + "\'" + " DOFInterfaceID: " + getInterfaceID();
                case EVENT:
                    return "EVENT - ItemID: " + "\'" + itemID + "\'" + " DOFInterfaceID: " + getInterfaceID();
                case EXCEPTION:
                    return "EXCEPTION - ItemID: " + "\'" + itemID + "\'" + " DOFInterfaceID: " + getInterfaceID();
            }
            return getClass().toString();
        }

        public void marshal(DOFType.Context context, DOFPacket bytes) throws DOFMarshalException
        {
            BufferedPacket back = (BufferedPacket)bytes;
            // Only the low 16 bits of the item ID are written; for example, 70000 goes out as
            // 4464. The same cast applies to the section counts in build_wire_format.
            back.putCompressedShort((short)itemID);
        }
    }

    /**
     * Class describes the method signature and identifier. Provides physical structural information for a methods.
     */
    public static class Method extends DOFInterface.Item
    {
        private static final long serialVersionUID = 3690448872364460670L;

        protected final DOFType [] inputParameters;

        protected final DOFType [] outputParameters;

        protected Method()
        {
            super(DOFInterface.ItemType.METHOD);
            this.inputParameters = new DOFType[0];
            this.outputParameters = new DOFType[0];
        }

        /**
         * Protected method to allow access during construction.
         *
         * @param itemID           Item identifier for a method
         * @param inputParameters  Description of the input parameters for a method.
         * @param outputParameters Description of the output parameters for a method.
         */
        protected Method(int itemID, DOFType[] inputParameters, DOFType[] outputParameters)
        {
            super(DOFInterface.ItemType.METHOD, itemID);

            // A null array becomes empty. A non-null one is cloned, so later changes to the
            // caller's array do not affect this method; the DOFType elements themselves are
            // shared.
            if (inputParameters == null)
            {
                this.inputParameters = new DOFType[0];
            }
            else
            {
                this.inputParameters = (DOFType[])inputParameters.clone();
            }

            if (outputParameters == null)
            {
                this.outputParameters = new DOFType[0];
            }
            else
            {
                this.outputParameters = (DOFType[])outputParameters.clone();
            }
        }

        protected Method(DOFInterface iface, DOFType.Context context, DOFPacket bytes) throws DOFMarshalException
        {
            super(DOFInterface.ItemType.METHOD, bytes);

            // Set now so the item is linked before fixup runs at the end of the DOFInterface
            // constructor.
            this.iface = iface;

            try
            {
                BufferedPacket bp = BufferedPacket.getBufferedPacket(bytes);
                // Each parameter count is a single byte on the wire, matching putByte in marshal.
                // Any failure while reading is wrapped in DOFMarshalException, not only
                // DOFMarshalException itself.
                int size = bp.getByte();

                inputParameters = new DOFType[size];
                for (int i = 0; i < size; ++i)
                {
                    inputParameters[i] = context.create(true, bp);
                }
                size = bp.getByte();
                outputParameters = new DOFType[size];
                for (int i = 0; i < size; ++i)
                {
                    outputParameters[i] = context.create(true, bp);
                }
            }
            catch (java.lang.Exception re)
            {
                throw new DOFMarshalException("unmarshal", re);
            }
        }

        /**
         * Get the number of input parameters required for call this method
         * @return The number of input parameters required for call this method
         */
        public int getInputParameterCount()
        {
            return inputParameters.length;
        }

        /**
         * Get the input parameters required for call this method.
         * @return The input parameters required for call this method.
         */
        public DOFType [] getInputParameters()
        {
            // Returns a copy of the array; the DOFType elements are shared.
            return (DOFType [])inputParameters.clone();
        }

        /**
         * Get the number of output parameters generated when call this method
         * @return The number of output parameters generated when call this method
         */
        public int getOutputParameterCount()
        {
            return outputParameters.length;
        }

        /**
         * Get the output parameters generated when call this method.
         * @return The output parameters generated when call this method.
         */
        public DOFType [] getOutputParameters()
        {
            return (DOFType [])outputParameters.clone();
        }

        public void marshal(DOFType.Context context, DOFPacket bytes) throws DOFMarshalException
        {

            try
            {

                // Written in reverse of the read order: outputs backwards, output count, inputs
                // backwards, input count, then the item ID, which therefore comes first when read.
                for (int i = outputParameters.length - 1; i >= 0; --i)
                {
                    context.marshal(outputParameters[i], bytes);
                }
                BufferedPacket back = (BufferedPacket)bytes;
                back.putByte(outputParameters.length);

                for (int i = inputParameters.length - 1; i >= 0; --i)
                {
                    context.marshal(inputParameters[i], bytes);
                }
                back.putByte(inputParameters.length);

                super.marshal(context, bytes);
            }
            catch (java.lang.Exception re)
            {
                throw new DOFMarshalException("marshal", re);
            }
        }

        private void writeObject(java.io.ObjectOutputStream out) throws IOException
        {
            out.defaultWriteObject();
        }

        private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
        }

        public String toString()
        {
            StringBuffer s = new StringBuffer(256);
            s.append("METHOD:");
            s.append(itemID);
            if (inputParameters != null)
            {
                for (DOFType aInputParameter : inputParameters)
                {
                    s.append(":IN_PARAM:");
                    s.append(aInputParameter.toString());
                }
            }
            if (outputParameters != null)
            {
                for (DOFType aOutputParameter : outputParameters)
                {
                    s.append(":OUT_PARAM:");
                    s.append(aOutputParameter.toString());
                }
            }
            return s.toString();
        }
    }

    /**
     * Class describes the property signature and access. Provides physical structural information for a property.
     */
    public static class Property extends DOFInterface.Item
    {
        private static final long serialVersionUID = -112822023258710858L;

        protected final boolean isWritable;

        protected final boolean isReadable;

        protected final DOFType propertyType;

        protected Property()
        {
            super(DOFInterface.ItemType.PROPERTY);
            this.isWritable = false;
            this.isReadable = false;
            this.propertyType = null;
        }

        /**
         * Protected method to allow access during construction.
         *
         * @param itemID         Item identifier for a property.
         * @param isWriteable    Flag indicated if the property is can be set.
         * @param isReadable     Flag indicated if the property is can be retrieved.
         * @param propertyType A description of the property type.
         */
        protected Property(int itemID, boolean isWriteable, boolean isReadable, DOFType propertyType)
        {
            super(DOFInterface.ItemType.PROPERTY, itemID);
            this.isWritable = isWriteable;
            this.isReadable = isReadable;
            this.propertyType = propertyType;
        }

        /**
         * Construct a property by unmarshaling
         *
         * @param context the marshal context
         * @param bytes   The packet to be unmarshaled.
         */
        protected Property(DOFInterface iface, DOFType.Context context, DOFPacket bytes) throws DOFMarshalException
        {
            super(DOFInterface.ItemType.PROPERTY, bytes);

            this.iface = iface;
            BufferedPacket bp = BufferedPacket.getBufferedPacket(bytes);
            //Get the property access qualifiers
            byte access = (byte) bp.getByte();
            // Only the two low bits carry access: 2 means writable and 1 means readable, so 3 is
            // both. Higher bits are dropped, so 0x07 decodes as 3. A value of 0, neither readable
            // nor writable, is rejected.
            access &= 3; //bits - 00000011 This is used to filter irrelevant bits from property access flag.
            if (access == 0 || access > 3)
            {
                //Invalid access
                throw new DOFMarshalException("Property has invalid access", null);
            }

            if ((access & 2) == 2)
            {
                isWritable = true;
            }
            else
            {
                isWritable = false;
            }
            if ((access & 1) == 1)
            {
                isReadable = true;
            }
            else
            {
                isReadable = false;
            }

            try
            {
                propertyType = context.create(true, bp);
            }
            catch (DOFMarshalException re)
            {
                throw new DOFMarshalException("unmarshal", re);
            }
        }

        /**
         * Flag indicated if the property is can be set.
         * @return Flag indicated if the property is can be set.
         */
        public boolean isWritable()
        {
            return isWritable;
        }

        /**
         * Flag indicated if the property is can be retrieved.
         * @return Flag indicated if the property is can be retrieved.
         */
        public boolean isReadable()
        {
            return isReadable;
        }

        /**
         * A description of the property type
         * @return A description of the property type
         */
        public DOFType getDOFType()
        {
            return propertyType;
        }

        public void marshal(DOFType.Context context, DOFPacket bytes) throws DOFMarshalException
        {

            // Writes type, then access, then the ID, which is the reverse of how the unmarshal
            // constructor reads them.
            context.marshal(propertyType, bytes);
            // Re-encodes only the two access bits, mirroring the decoding in the unmarshal
            // constructor.
            byte access = 0;
            if (isWritable())
            {
                access = (byte)(access | 2);
            }
            if (isReadable())
            {
                access = (byte)(access | 1);
            }

            BufferedPacket back = (BufferedPacket)bytes;
            back.putByte(access);
            super.marshal(context, bytes);
        }

        private void writeObject(java.io.ObjectOutputStream out) throws IOException
        {
            out.defaultWriteObject();
        }

        private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
        }

        public String toString()
        {
            StringBuffer s = new StringBuffer(256);
            s.append("PROPERTY:");
            s.append(itemID + ":");
            if (isReadable)
            {
                s.append("r");
            }
            if (isWritable)
            {
                s.append("w");
            }
            s.append(":");
            s.append(propertyType.toString());
            return s.toString();
        }
    }

    /**
     * Class describes the exception signature and identifier. Provides physical structural information for a exception.
     */
    public static class Exception extends DOFInterface.Item
    {
        private static final long serialVersionUID = -4078381735757218712L;

        protected final DOFType [] parameters;

        protected Exception()
        {
            super(DOFInterface.ItemType.EXCEPTION);
            this.parameters = new DOFType[0];
        }

        /**
         * Protected constructor allowing access during construction.
         *
         * @param itemID     Item identifier for an exception
         * @param parameters description of exception parameters.
         */
        protected Exception(int itemID, DOFType[] parameters)
        {
            super(DOFInterface.ItemType.EXCEPTION, itemID);
            if (parameters == null)
            {
                this.parameters = new DOFType[0];
            }
            else
            {
                this.parameters = (DOFType[])parameters.clone();
            }
        }

        /**
         * Construct a exception by unmarshaling
         *
         * @param context the marshal context
         * @param bytes   The packet to be unmarshaled.
         */
        protected Exception(DOFInterface iface, DOFType.Context context, DOFPacket bytes) throws DOFMarshalException
        {
            super(DOFInterface.ItemType.EXCEPTION, bytes);

            this.iface = iface;

            BufferedPacket bp = BufferedPacket.getBufferedPacket(bytes);
            // The parameter count is one byte, matching putByte in marshal.
            int size = bp.getByte();
            parameters = new DOFType[size];
            try
            {
                for (int i = 0; i < size; ++i)
                {
                    parameters[i] = context.create(true, bp);
                }
            }
            catch (DOFMarshalException re)
            {
                throw new DOFMarshalException("unmarshal", re);
            }
        }

        /**
         * Get the number of parameters for a exception
         * @return The number of parameters for a exception
         */
        public int getParameterCount()
        {
            return parameters.length;
        }

        /**
         * Get the parameters for a exception
         * @return The parameters for a exception
         */
        public DOFType [] getParameters()
        {
           return (DOFType [])parameters.clone();
        }

        public void marshal(DOFType.Context context, DOFPacket bytes) throws DOFMarshalException
        {
            // Parameters backwards, then the count, then the ID, reversing the read order of the
            // unmarshal constructor.
            for (int i = parameters.length - 1; i >= 0; --i)
            {
                context.marshal(parameters[i], bytes);
            }

            BufferedPacket back = (BufferedPacket)bytes;
            back.putByte(parameters.length);

            super.marshal(context, bytes);
        }

        private void writeObject(java.io.ObjectOutputStream out) throws IOException
        {
            out.defaultWriteObject();
        }

        private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
        }

        public String toString()
        {
            StringBuffer s = new StringBuffer(256);
            s.append("EXCEPTION:");
            s.append(itemID + ":");
            if (parameters != null)
            {
                for (DOFType parameter : parameters)
                {
                    s.append("PARAM:");
                    s.append(parameter.toString());
                }
            }
            return s.toString();
        }
    }

    /**
     * Class describes the event signature and identifier. Provides physical structural information for an event.
     */
    public static class Event extends DOFInterface.Item
    {
        private static final long serialVersionUID = -8278550072781287130L;

        protected final DOFType [] parameters;

        protected Event()
        {
            super(DOFInterface.ItemType.EVENT);
            this.parameters = new DOFType[0];
        }

        /**
         * Protected constructor allowing access during construction.
         *
         * @param itemID     Item identifier for an event
         * @param parameters description of event parameters.
         */
        protected Event(int itemID, DOFType[] parameters)
        {
            super(DOFInterface.ItemType.EVENT, itemID);
            if (parameters == null)
            {
                this.parameters = new DOFType[0];
            }
            else
            {
                // Copied for the same reason as the clones in Method and Exception; the elements
                // are shared.
                this.parameters = new DOFType[parameters.length];
                System.arraycopy(parameters, 0, this.parameters, 0, parameters.length);
            }
        }

        /**
         * Construct a event by unmarshaling
         *
         * @param context the marshal context
         * @param bytes   The packet to be unmarshaled.
         */
        protected Event(DOFInterface iface, DOFType.Context context, DOFPacket bytes) throws DOFMarshalException
        {
            super(DOFInterface.ItemType.EVENT, bytes);
            BufferedPacket bp = BufferedPacket.getBufferedPacket(bytes);
            this.iface = iface;

            int size = bp.getByte();
            parameters = new DOFType[size];

            try
            {
                for (int i = 0; i < size; ++i)
                {
                    parameters[i] = context.create(true, bp);
                }
            }
            catch (DOFMarshalException re)
            {
                throw new DOFMarshalException("unmarshal", re);
            }
        }

        /**
         * Get the number of parameters for a event
         * @return The number of parameters for a event
         */
        public int getParameterCount()
        {
            return parameters.length;
        }

        /**
         * Get the parameters for a event
         * @return The parameters for a event
         */
        public DOFType [] getParameters()
        {
           return (DOFType [])parameters.clone();
        }

        public void marshal(DOFType.Context context, DOFPacket bytes) throws DOFMarshalException
        {
            // Parameters backwards, then the count, then the ID, reversing the read order of the
            // unmarshal constructor.
            for (int i = parameters.length - 1; i >= 0; --i)
            {
                context.marshal(parameters[i], bytes);
            }

            BufferedPacket back = (BufferedPacket)bytes;
            back.putByte(parameters.length);

            super.marshal(context, bytes);
        }

        public String toString()
        {
            StringBuffer s = new StringBuffer(256);
            s.append("EVENT:");
            s.append(itemID + ":");
            if (parameters != null)
            {
                for (DOFType parameter : parameters)
                {
                    s.append("PARAM:");
                    s.append(parameter.toString());
                }
            }
            return s.toString();
        }


        private void writeObject(java.io.ObjectOutputStream out) throws IOException
        {
            out.defaultWriteObject();
        }

        private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
        }

    }

    public static final class Builder
    {
        protected final DOFInterfaceID iid;
        protected final List<Property> properties = new ArrayList<Property>();
        protected final List<Event> events = new ArrayList<Event>();
        protected final List<Method> methods = new ArrayList<Method>();
        protected final List<DOFInterface.Exception> exceptions = new ArrayList<DOFInterface.Exception>();

        public Builder(DOFInterfaceID iid, byte[] bits) throws java.lang.Exception
        {
            // The whole array is decoded.
            this(iid, new BufferedPacket(bits, 0, bits.length));
        }

        public Builder(DOFMarshalContext dofMarshalContext, Object data, DOFPacket dofPacket) throws java.lang.Exception
        {
            // context and data are not used, and the interface ID is not read from the packet.
            this(DOFInterfaceID.create((byte)0, 0L), dofPacket);
        }

        /**
         * Decodes the packet fully, so the ordering and duplicate rules apply, then copies the
         * items. Those items still point at the temporary dofi until build() runs fixup on the new
         * instance.
         */
        private Builder(DOFInterfaceID iid, DOFPacket packet) throws java.lang.Exception
        {
            this(iid);

            DOFInterface dofi = new DOFInterface(iid, packet);
            properties.addAll(dofi.getProperties());
            events.addAll(dofi.getEvents());
            methods.addAll(dofi.getMethods());
            exceptions.addAll(dofi.getExceptions());
        }

        public Builder(DOFInterfaceID iid)
        {
            if (iid == null)
            {
                throw new IllegalArgumentException("iid == null");
            }

            this.iid = iid;
        }

        public Builder addProperty(int itemID, boolean isWriteable, boolean isReadable, DOFType dofType)
        {
            if (dofType == null)
            {
                throw new IllegalArgumentException("type == null");
            }
            if (isDuplicateID(itemID))
            {
                throw new IllegalArgumentException("itemID not unique");
            }

            properties.add(new DOFInterface.Property(itemID, isWriteable, isReadable, dofType));
            return this;
        }

        /**
         * A call with no types gives an empty parameter array, and so does an explicit null, via
         * the Event constructor.
         */
        public Builder addEvent(int itemID, DOFType ... dofTypes)
        {
            if (isDuplicateID(itemID))
            {
                throw new IllegalArgumentException("itemID not unique");
            }

            events.add(new DOFInterface.Event(itemID, dofTypes));

            return this;
        }

        public Builder addMethod(int itemID, DOFType[] inputParameters, DOFType[] outputParameters)
        {
            if (isDuplicateID(itemID))
            {
                throw new IllegalArgumentException("itemID not unique");
            }

            methods.add(new DOFInterface.Method(itemID, inputParameters, outputParameters));
            return this;
        }

        public Builder addException(int itemID, DOFType ... dofTypes)
        {
            if (isDuplicateID(itemID))
            {
                throw new IllegalArgumentException("itemID not unique");
            }

            exceptions.add(new DOFInterface.Exception(itemID, dofTypes));
            return this;
        }

        public DOFInterface build()
        {
            return new DOFInterface(iid, properties, methods, events, exceptions);
        }

        /**
         * Checks all four kinds, so an ID is unique across the whole interface; the unmarshal
         * constructor enforces the same rule. Cost is linear in the number of items added so far.
         */
        protected boolean isDuplicateID(int itemID)
        {
            for (Property property : properties)
            {
                if (property.itemID == itemID)
                {
                    return true;
                }
            }

            for (Method method : methods)
            {
                if (method.itemID == itemID)
                {
                    return true;
                }
            }

            for (Event event : events)
            {
                if (event.itemID == itemID)
                {
                    return true;
                }
            }

            for (DOFInterface.Exception exception : exceptions)
            {
                if (exception.itemID == itemID)
                {
                    return true;
                }
            }

            return false;
        }
    }

}
