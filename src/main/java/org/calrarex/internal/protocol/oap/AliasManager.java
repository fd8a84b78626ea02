/*
 * Tracks numeric aliases that stand for object and interface bindings on unicast channels, in two
 * directions. Local aliases are handed out by getLocalAlias from a counter, kept in a forward and
 * a reverse map, and renewed on each lookup. Foreign aliases are recorded through addForeignAlias
 * per binding and receiving channel, each with its own expiry and a validity flag. All three maps
 * are guarded by one lock object, and cleanup drops entries whose expiry has passed. Static
 * helpers size, read and write an alias as 0 to 3 bytes.
 */
package org.calrarex.internal.protocol.oap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;

/**
 * This class manages OAP alias assignment of bindings. Alias operation
 * overview: 1.) When getLocalAlias is called, allocate alias and associate
 * with binding with an expiration timestamp 2.) If a lookup is performed with
 * getLocalAlias, the expiration timestamp is extended to a fixed timeout 3.) If a
 * lookup is performed with getLocalBinding, the binding is looked up and the
 * expiration timeout is *NOT* extended 4.) cleanup() removes the expired
 * entries.
 *
 */
public class AliasManager {

    /**
     * Zero means no alias. It is returned for non-unicast channels and unknown entries, and it
     * encodes with length 0.
     */
    public static final int UNKNOWN_ALIAS = 0;

    /**
     * Expiration time used to continually renew aliased binding. 1:30 hours
     */
    public static final int LOCAL_EXPIRATION = 90 * 60 * 1000;

    /**
     * Extended grace time to handle sending binding with expired aliases
     */
    public static final int MAX_GRACE = 31000;

    /**
     * Counter for local aliases. It is pre-incremented, so the first alias is 1, and it is never
     * reset or reused, even by destroy or cleanup.
     */
    private int lastAlias = UNKNOWN_ALIAS;

    /**
     * Single lock for all three maps, so the forward and reverse local maps always change
     * together.
     */
    private final Object locker = new Object();

    /**
     * Maps each local alias back to its binding and is kept in step with assignedLocalAliasKeys.
     */
    private final Map<Integer, OAPBinding> assignedLocalReverseLookup;
    private final Map<OAPBinding, AliasValue> assignedLocalAliasKeys;
    /**
     * Foreign aliases keyed by binding plus channel, so the same binding can carry different
     * aliases on different channels.
     */
    private final Map<AliasKey, AliasValue> assignedForeignAliasKeys;

    /**
     * Constructor required to initialize structures
     *
     */
    public AliasManager() {
        this.assignedLocalReverseLookup = new HashMap<Integer, OAPBinding>();
        this.assignedLocalAliasKeys = new HashMap<OAPBinding, AliasValue>();
        this.assignedForeignAliasKeys = new HashMap<AliasKey, AliasValue>();
    }

    /**
     * Clears all local and foreign alias mappings.
     *
     */
    public void destroy() {
        synchronized (locker) {
            assignedLocalReverseLookup.clear();
            assignedLocalAliasKeys.clear();
            assignedForeignAliasKeys.clear();
        }
    }

    /**
     * Returns the binding's existing alias, moving its expiry to now plus LOCAL_EXPIRATION if that
     * is later, or else assigns the next counter value. The sender only matters for the unicast
     * check, so a local alias is shared across all unicast channels.
     */
    public int getLocalAlias(OAPBinding binding, OALChannel sender) {

        if (sender.getConfig().getAddress().getAddressType() != DOFAddress.Type.UNICAST) {
            return UNKNOWN_ALIAS;
        }

        long expiration = System.currentTimeMillis() + LOCAL_EXPIRATION;

        synchronized (locker) {
            if (!assignedLocalAliasKeys.containsKey(binding)) {
                int alias = ++lastAlias;
                assignedLocalReverseLookup.put(alias, binding);
                assignedLocalAliasKeys.put(binding, new AliasValue(alias, expiration));
                return alias;
            } else {
                AliasValue value = assignedLocalAliasKeys.get(binding);

                if (value.expiration < expiration) {
                    value.expiration = expiration;
                }

                return value.getAlias();
            }
        }
    }

    public OAPBinding getLocalBinding(int alias) {
        synchronized (locker) {
            OAPBinding binding = assignedLocalReverseLookup.get(alias);
            return (binding != null) ? binding : null;
        }
    }

    /**
     * Records the alias a channel uses for a binding. If the alias is the same, its expiry only
     * moves forward. If it differs, the stored entry is replaced when its expiry is less than
     * MAX_GRACE away; otherwise the stored entry is marked invalid.
     */
    public void addForeignAlias(OAPBinding binding, OALChannel receiver, int alias, long expiration) {
        synchronized (locker) {
            AliasKey key = new AliasKey(binding, receiver);

            if (!assignedForeignAliasKeys.containsKey(key)) {
                assignedForeignAliasKeys.put(key, new AliasValue(alias, expiration));
            } else {
                AliasValue value = assignedForeignAliasKeys.get(key);

                if (value.getAlias() == alias && value.expiration < expiration) {
                    value.expiration = expiration;
                }

                // Example: a stored expiry of now + 20000 ms gives 20000 - 31000 < 0, so the new
                // alias replaces it. A stored expiry of now + 60000 ms keeps the old entry but
                // invalidates it, after which getForeignAlias returns UNKNOWN_ALIAS.
                if (value.getAlias() != alias) {
                    // Assume this is a new alias if this value has expired and is
                    // past what we allow for grace
                    if (value.expiration - MAX_GRACE < System.currentTimeMillis()) {
                        assignedForeignAliasKeys.put(key, new AliasValue(alias, expiration));
                    } else {

                        // The isValid check limits the warning to the first mismatch. An
                        // invalidated entry stays invalid, even if later calls repeat its alias,
                        // until it is replaced or removed.
                        if (value.isValid()) {
                            if (DOF.Log.isLogWarn()) {
                                DOF.Log.message(DOF.Log.Level.WARN, "Foreign Alias does not match. Binding= " + binding + " channel= " + receiver + " stored alias= " + value + " alias= " + alias + " stored expiration= " + value.expiration + " expiration= " + expiration);

                            }
                            value.setValid(false);
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns the alias recorded for this binding on the channel. It returns UNKNOWN_ALIAS when
     * the channel is not unicast, nothing is recorded, or the entry was invalidated. Expiry is not
     * checked here, only in cleanup.
     */
    public int getForeignAlias(OAPBinding binding, OALChannel sender) {
        if (sender.getConfig().getAddress().getAddressType() != DOFAddress.Type.UNICAST) {
            return UNKNOWN_ALIAS;
        }

        synchronized (locker) {
            AliasKey key = new AliasKey(binding, sender);

            AliasValue value = assignedForeignAliasKeys.get(key);

            if (value != null && value.isValid()) {
                return value.getAlias();
            } else {
                return UNKNOWN_ALIAS;
            }
        }
    }

    /**
     * Drops every foreign alias recorded for the channel and leaves local aliases alone; a null
     * channel does nothing.
     */
    public void removeAliases(OALChannel receiver) {
        if (receiver == null) {
            return;
        }

        synchronized (locker) {
            // Keys are collected first and removed afterwards because removing from a HashMap
            // while iterating its keySet throws ConcurrentModificationException.
            List<AliasKey> aliases = new ArrayList<AliasKey>();

            for (AliasKey key : assignedForeignAliasKeys.keySet()) {

                if (key.getChannel() != null && key.getChannel().equals(receiver)) {
                    aliases.add(key);
                }
            }

            for (AliasKey key : aliases) {
                assignedForeignAliasKeys.remove(key);
            }
        }
    }

    /**
     * This function cleans up old and stale aliases for local and foreign
     * aliases
     */
    public void cleanup() {
        synchronized (locker) {
            List<AliasKey> expiredKeys = new ArrayList<AliasKey>();
            long now = System.currentTimeMillis();

            // First remove any foreign aliases
            for (AliasKey key : assignedForeignAliasKeys.keySet()) {
                // Foreign entries are dropped once expired, whether valid or not.
                if (assignedForeignAliasKeys.get(key).expiration < now) {
                    expiredKeys.add(key);
                }
            }

            for (AliasKey key : expiredKeys) {
                assignedForeignAliasKeys.remove(key);
            }

            // Second remove if expired local aliases
            List<OAPBinding> expiredBindings = new ArrayList<OAPBinding>();

            for (OAPBinding binding : assignedLocalAliasKeys.keySet()) {
                if (assignedLocalAliasKeys.get(binding).expiration < now) {
                    expiredBindings.add(binding);
                }
            }

            // Each expired local binding is removed from both maps, so getLocalBinding stops
            // resolving its alias.
            for (OAPBinding binding : expiredBindings) {
                AliasValue value = assignedLocalAliasKeys.get(binding);
                assignedLocalAliasKeys.remove(binding);
                assignedLocalReverseLookup.remove(value.getAlias());
            }

        }
    }

    /**
     * Alias byte array field length <br>
     * 00 = 0 byte field, 01 = 1 byte field, 10 = 2 byte field, 11 = 3 byte
     * field
     *
     * @param alias alias to return the byte array length for
     * @return byte array length of the alias
     */
    public static int getAliasLength(int alias) {
        // Examples: 0 gives 0, 255 gives 1, 256 and 65535 give 2, and 65536 gives 3.
        if (alias == UNKNOWN_ALIAS) {
            return 0;
        } else if (alias < 256) {
            return 1;
        } else if (alias < 65536) {
            return 2;
        } else { // alias < (2^24 -1)
            return 3;
        }
    }

    /**
     * Reads an alias of the given byte length as written by writeAlias. Any length outside 1 to 3
     * yields UNKNOWN_ALIAS without consuming bytes.
     */
    public static int readAlias(BufferedPacket buffer, int aliasLength) {
        switch (aliasLength) {
            default:
            case 0:
                return UNKNOWN_ALIAS;
            case 1:
                return buffer.getByte();
            case 2:
                return buffer.getShort();
            case 3:
                return (int) buffer.getLong();
        }
    }

    /**
     * Writes nothing for UNKNOWN_ALIAS. Otherwise the thresholds match getAliasLength, so the
     * length sent in a header agrees with the branch taken here.
     */
    public static void writeAlias(int alias, BufferedPacket buffer) {
        if (alias == UNKNOWN_ALIAS) {
            return;
        }

        if (alias < 256) {
            buffer.putByte(alias);
        } else if (alias < 65536) {
            buffer.putShort(alias);
        } else { // alias < (2^24 -1)
            buffer.putLong(alias);
        }
    }

    /**
     * Hash key for foreign aliases, made of a binding and a channel. The binding must not be null
     * because its hashCode is taken in the constructor; a null channel is allowed.
     */
    private static class AliasKey {

        private final Object secondKey;
        private final OALChannel channel;
        /**
         * Computed once, which works because both parts are final.
         */
        private final int hashcode;

        AliasKey(OAPBinding binding, OALChannel channel) {
            this.secondKey = binding;
            this.channel = channel;

            hashcode = generateHash();
        }

        public OALChannel getChannel() {
            return channel;
        }

        private int generateHash() {
            int result = secondKey.hashCode();
            result = 31 * result + (channel != null ? channel.hashCode() : 0);
            return result;
        }

        @Override
        public int hashCode() {
            return hashcode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            AliasKey aliasKey = (AliasKey) o;

            if (channel != null ? !channel.equals(aliasKey.channel)
                    : aliasKey.channel != null) {
                return false;
            }
            if (!secondKey.equals(aliasKey.secondKey)) {
                return false;
            }

            return true;
        }
    }

    /**
     * An alias number with a mutable expiry and a validity flag; toString shows only the alias.
     */
    private static class AliasValue {

        private long expiration;
        private final int alias;
        private boolean isValid = true;

        private AliasValue(int alias, long expiration) {
            this.alias = alias;
            this.expiration = expiration;
        }

        public int getAlias() {
            return alias;
        }

        public boolean isValid() {
            return isValid;
        }

        public void setValid(boolean valid) {
            isValid = valid;
        }

        @Override
        public String toString() {
            return "AliasValue{"
                    + "alias=" + alias + '}';
        }
    }
}
