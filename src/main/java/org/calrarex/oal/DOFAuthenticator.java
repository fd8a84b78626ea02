/*
 * Wraps an internal OALAuthenticator in a public authenticator handle and defines the immutable,
 * serializable value types it is configured with and that Storage lookups return. A Config is made
 * through its Builder, which edits a mutable OALAuthenticator.Data and wraps it in ImmutableData
 * on build. The package-private constructor and update both hand that data to the internal
 * authenticator, and the remaining public methods delegate to it. AuthenticationNode,
 * SecureGroupNode and RemoteDomainNode each come in a raw-credential-bytes form or a
 * credential-type-list form, and their getters hand out copies. GroupConfig carries key timing
 * values and an encoded cipher mode, which defaults when none is given.
 */
package org.calrarex.oal;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calrarex.internal.core.ImmutableCollection;
import org.calrarex.internal.core.ImmutableList;
import org.calrarex.internal.core.ImmutableMap;
import org.calrarex.internal.core.OALAuthenticator;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.mode.ccm.DefaultCCM;
import org.calrarex.oal.security.DOFCipher;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * Public handle whose every operation here is passed through to the OALAuthenticator it owns; it
 * keeps no other state of its own.
 */
public final class DOFAuthenticator {
    /**
     * Final and set once in the constructor, so update reconfigures this same internal instance
     * rather than replacing it.
     */
    private final OALAuthenticator oalAuthenticator;

    /**
     * Package-private, so instances are created inside this package; the internal authenticator
     * receives this handle as a back reference, together with the core, the Config and the
     * Config's auth data.
     */
    DOFAuthenticator(OALCore oal, Config config) {
        oalAuthenticator = new OALAuthenticator(this, oal, config,
                config.authData);
    }

    /**
     * Gives package code access to the internal authenticator that the public API hides.
     */
    OALAuthenticator getOalAuthenticator() {
        return oalAuthenticator;
    }

    public void destroy() {
        oalAuthenticator.destroy();
    }

    public DOFObjectID.Domain getDomainID() {
        return oalAuthenticator.getDomainID();
    }

    /**
     * Passes the same pair the constructor passes, the new Config and its auth data, so the
     * existing internal authenticator is reconfigured in place.
     */
    void update(Config config) {
        oalAuthenticator.update(config, config.authData);
    }

    /**
     * A returned State can seed a new Config through Builder(State, Storage), which casts it to
     * OALAuthenticator.State.
     */
    public State getState() {
        return oalAuthenticator.getState();
    }

    /**
     * Immutable authenticator settings: identity and policy values live in the ImmutableData,
     * while the storage callback and the debug key are held as separate fields next to it.
     */
    public static final class Config implements DOFImmutable, Serializable {
        public static final short DEFAULT_MAX_GRANT_LIFETIME = 1440;
        private static final long serialVersionUID = -3094351850400953507L;

        /**
         * Mutable staging area; each setter edits authData in place and returns this for chaining,
         * and nothing reaches a Config until build is called.
         */
        public static final class Builder {
            private final OALAuthenticator.Data authData;
            private Storage storage;
            /**
             * Starts null, so a debug-mode build fails unless setDebugKey is called or the key is
             * taken over from an existing Config.
             */
            private byte[] debugKey = null;

            public Builder(DOFObjectID.Domain domain, byte authenticatorID,
                           Storage storage) {
                // Requires a non-null unicast domain at construction; setDomainID stores its
                // argument without this test.
                if (domain == null || !domain.isUnicast())
                    throw new IllegalArgumentException("Builder: domain_id == null || !domainID.isUnicast()");
                authData = new OALAuthenticator.Data(domain, authenticatorID);
                this.storage = storage;
            }

            public Builder(Config config) {
                if (config == null)
                    throw new IllegalArgumentException("Builder: config == null");
                // A new Data object is made from the source, so setters on this builder edit a
                // separate object from the one held by the source Config.
                authData = new OALAuthenticator.Data(config.authData);
                // With the name cleared, a copy built without setName has a null name; readResolve
                // calls setName for that reason.
                authData.name = null;
                storage = config.storage;
                // The debug key array is shared with the source Config, not copied; carrying it
                // over lets a debug-mode copy pass the check in build.
                debugKey = config.debugKey;
            }

            /**
             * Seeds a builder from an authenticator State; because of the cast, any State that is
             * not an OALAuthenticator.State fails with ClassCastException.
             */
            public Builder(State state, Storage storage) {
                if (state == null)
                    throw new IllegalArgumentException("Builder: state == null");

                authData = new OALAuthenticator.Data(((OALAuthenticator.State) state).getAuthData());
                // As with the Config copy the name is cleared, and no debug key is taken over, so
                // if the data is in debug mode setDebugKey must be called before build.
                authData.name = null;
                this.storage = storage;
            }

            public Builder setName(String name) {
                authData.name = name;
                return this;
            }

            /**
             * Accepts only 0 through 63: for example 63 is stored, while 64 or -1 throws
             * IllegalArgumentException.
             */
            public Builder setAuthenticatorIdentifier(byte authenticatorID) {
                if (authenticatorID < 0
                        || authenticatorID > 63)
                    throw new IllegalArgumentException("Builder: authenticatorID < " +
                            "0 || authenticatorID > 63");
                this.authData.authenticatorID = authenticatorID;
                return this;
            }

            public Builder setStorage(Storage storage) {
                this.storage = storage;
                return this;
            }

            public Builder setDomainID(DOFObjectID.Domain domain_id) {
                authData.domainID = domain_id;
                return this;
            }

            /**
             * Any short value is stored as given, with no range check here.
             */
            public Builder setMaxGrantLifetime(short lifetime) {
                authData.maxGrantLifetime = lifetime;
                return this;
            }

            public Builder setDebug(boolean isDebug) {
                authData.isDebug = isDebug;
                return this;
            }

            /**
             * The array is kept by reference, and neither Config nor its getter copies it, so
             * changing it later also changes what a built Config reports.
             */
            public Builder setDebugKey(byte[] key) {
                debugKey = key;
                return this;
            }

            /**
             * The only check made at build time: debug mode needs a key. For example
             * setDebug(true) with no key throws IllegalArgumentException, while setDebug(false)
             * with no key builds.
             */
            public Config build() {
                if (authData.isDebug && debugKey == null)
                    throw new IllegalArgumentException("isDebug() == true && DebugKey == null (debug key must be specified.");
                return new Config(new OALAuthenticator.ImmutableData(authData), storage, debugKey);
            }

        }

        /**
         * Package-private so DOFAuthenticator can pass it straight to the internal authenticator
         * on construction and on update.
         */
        final OALAuthenticator.ImmutableData authData;
        private final Storage storage;
        private final byte[] debugKey;

        private Config(OALAuthenticator.ImmutableData authData, Storage storage, byte[] debugKey) {
            this.authData = authData;
            this.storage = storage;
            this.debugKey = debugKey;
        }

        public String getName() {
            return authData.name;
        }

        public byte getAuthenticatorIdentifier() {
            return authData.authenticatorID;
        }

        public DOFObjectID.Domain getDomainID() {
            return authData.domainID;
        }

        public Storage getStorage() {
            return storage;
        }

        public short getMaxGrantLifetime() {
            return authData.maxGrantLifetime;
        }

        public boolean isDebug() {
            return authData.isDebug;
        }

        public byte[] getDebugKey() {
            return debugKey;
        }

        /**
         * Default serialization writes authData, storage and debugKey; since storage is not
         * transient, a non-null Storage that is not Serializable makes writing fail with
         * NotSerializableException.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
        }

        private void readObject(ObjectInputStream in) throws IOException,
                ClassNotFoundException {
            in.defaultReadObject();
        }

        /**
         * Swaps the deserialized object for one rebuilt through the Builder, so the debug-key rule
         * in build is checked again on incoming data; setName is needed because Builder(Config)
         * clears the name. Any failure surfaces as InvalidObjectException.
         */
        private Object readResolve() throws ObjectStreamException {
            try {
                return new Builder(this).setName(authData.name).build();
            } catch (Exception e) {
                throw new InvalidObjectException(e.getMessage());
            }
        }
    }

    /**
     * Immutable record of one authentication node as returned by Storage.getNode: its ID, source
     * identifier, permission sets keyed by security scope ID, the group nodes it belongs to, an
     * enabled flag, and either raw credential bytes or a list of credential types.
     */
    public static final class AuthenticationNode implements DOFImmutable,
            Serializable {

        private static final long serialVersionUID = -4417050872016197126L;

        private final DOFObjectID.Authentication nodeID;
        private final byte[] credentialStorage;
        private final ImmutableList<Integer> credentialTypes;
        private final boolean isEnabled;
        private final int sourceIdentifier;

        /**
         * The keys of this map are what getSecurityScopeIDs lists.
         */
        private final ImmutableMap<Integer, DOFPermissionSet> permissionSetMap;
        private final ImmutableCollection<DOFObjectID.Authentication> groups;

        private AuthenticationNode(DOFObjectID.Authentication nodeID,
                                  int sourceIdentifier,
                                  byte[] credentials,
                                  Map<Integer, DOFPermissionSet> permissionSetMap,
                                  Collection<DOFObjectID.Authentication> groups, 
                                  boolean isEnabled) {
            this.nodeID = nodeID;
            // The credential array is cloned so later edits by the caller do not reach the node;
            // in this form the credential type list stays null.
            this.credentialStorage = (credentials != null) ? credentials.clone() : null;
            this.isEnabled = isEnabled;
            this.sourceIdentifier = sourceIdentifier;
            this.permissionSetMap = new ImmutableMap<Integer, DOFPermissionSet>(permissionSetMap);
            this.groups = new ImmutableCollection<DOFObjectID.Authentication>(groups);
            this.credentialTypes = null;
        }

        private AuthenticationNode(DOFObjectID.Authentication nodeID, 
                                  int sourceIdentifier, List<Integer> credType,
                                  Map<Integer, DOFPermissionSet> permissionSetMap,
                                  Collection<DOFObjectID.Authentication> groups, 
                                  boolean isEnabled) {
            this.nodeID = nodeID;
            // In this form the node holds credential types instead of bytes, so
            // getCredentialsStorage returns null for it.
            this.credentialTypes = new ImmutableList<Integer>(credType);
            this.isEnabled = isEnabled;
            this.sourceIdentifier = sourceIdentifier;
            this.permissionSetMap = new ImmutableMap<Integer, DOFPermissionSet>(permissionSetMap);
            this.groups = new ImmutableCollection<DOFObjectID.Authentication>(groups);
            this.credentialStorage = null;
        }
        
        public int getSourceIdentifier(){
            return sourceIdentifier;
        }
        
        public Map<Integer, DOFPermissionSet> getPermissions() {
            // Builds a new HashMap on each call, so changes to the result do not affect the node.
            return (permissionSetMap != null) ? new HashMap<Integer, DOFPermissionSet>(permissionSetMap) : new HashMap<Integer, DOFPermissionSet>();
        }

        public List<Integer> getSecurityScopeIDs() {
            return (permissionSetMap != null) ? new ArrayList<Integer>(permissionSetMap.keySet()) : new ArrayList<Integer>();
        }
        
        public Collection<DOFObjectID.Authentication> getGroups() {
            return (groups != null) ? new ArrayList<DOFObjectID.Authentication>(groups) : new ArrayList<DOFObjectID.Authentication>();
        }
        
        /**
         * True when groupNodeID is among the groups supplied at creation.
         */
        public boolean isMember(DOFObjectID.Authentication groupNodeID) {
            return (groups != null) ? groups.contains(groupNodeID) : false;
        }

        public DOFObjectID.Authentication getNodeID() {
            return nodeID;
        }

        /**
         * Returns a fresh copy so the stored credentials cannot be changed through the result;
         * null for nodes made from credential types.
         */
        public byte[] getCredentialsStorage() {
            if (credentialStorage != null) {
                byte[] rtn = new byte[credentialStorage.length];
                System.arraycopy(credentialStorage, 0, rtn, 0, credentialStorage.length);
                return rtn;
            }
            return null;
        }

        public List<Integer> getCredentialTypes() {
            if (credentialTypes != null) {
                // Copied while holding the list's monitor; returns null, not an empty list, for
                // nodes made from raw credential bytes.
                synchronized (credentialTypes) {
                    return new ArrayList<Integer>(credentialTypes);
                }
            }
            return null;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        /**
         * The two create overloads differ only in the third parameter, so a bare null there is
         * ambiguous at compile time and must be cast to byte[] or List<Integer>.
         */
        public static AuthenticationNode create(DOFObjectID.Authentication nodeID,
                int sourceIdentifier,
                byte[] credentials, 
                Map<Integer, DOFPermissionSet> permissionSet,
                Collection<DOFObjectID.Authentication> groups, 
                boolean isEnabled) {
            return new AuthenticationNode(nodeID, sourceIdentifier, credentials, permissionSet, groups, isEnabled);
        }

        public static AuthenticationNode create(DOFObjectID.Authentication nodeID,
                int sourceIdentifier,
                List<Integer> credentialStorage, 
                Map<Integer, DOFPermissionSet> permissionSet,
                Collection<DOFObjectID.Authentication> groups, 
                boolean isEnabled) {
            return new AuthenticationNode(nodeID, sourceIdentifier, credentialStorage, permissionSet, groups, isEnabled);
        }

        /**
         * Plain default serialization; unlike Config, a deserialized node is not rebuilt through
         * readResolve.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
        }
    }

    /**
     * Immutable record of a secure group node as returned by Storage.getGroupNode; like
     * AuthenticationNode it has a bytes form and a credential-types form, but in place of group
     * membership it carries a state ID, an epoch and a GroupConfig.
     */
    public static final class SecureGroupNode implements DOFImmutable, Serializable {
        /**
         * Default timings of tMin 5, tMax 64 and heartbeat 60 with the encoded default CCM mode,
         * built once when the class is initialized.
         */
        public static final GroupConfig DEFAULT_GROUP_CONFIG = GroupConfig.create(
                GroupConfig.DEFAULT_TMIN,
                GroupConfig.DEFAULT_TMAX,
                GroupConfig.DEFAULT_HEARTBEAT,
                GroupConfig.createDefaultMode()
        );
        private static final long serialVersionUID = 5294001270288464083L;

        private final DOFObjectID.Authentication nodeID;
        private final byte[] credentialStorage;
        private final ImmutableList<Integer> credentialTypes;
        private final boolean isEnabled;
        private final int sourceIdentifier;
        private final short epoch;
        private final int stateID;

        private final ImmutableMap<Integer, DOFPermissionSet> permissionSetMap;
        private final GroupConfig groupConfig;

        private SecureGroupNode(DOFObjectID.Authentication nodeID,
                               int sourceIdentifier, int stateID, short epcoh,
                               byte[] credentials,
                               Map<Integer, DOFPermissionSet> permissionSetMap,
                               boolean isEnabled,
                               GroupConfig groupConfig) {
            this.nodeID = nodeID;
            // Same clone-on-entry rule as AuthenticationNode, with the type list left null in this
            // form.
            this.credentialStorage = (credentials != null) ? credentials.clone() : null;
            this.isEnabled = isEnabled;
            this.sourceIdentifier = sourceIdentifier;
            this.stateID = stateID;
            this.epoch = epcoh;
            this.permissionSetMap = new ImmutableMap<Integer, DOFPermissionSet>(permissionSetMap);
            this.groupConfig = groupConfig;
            credentialTypes = null;
        }

        private SecureGroupNode(DOFObjectID.Authentication nodeID,
                               int sourceIdentifier, int stateID, short epoch,
                               List<Integer> credType,
                               Map<Integer, DOFPermissionSet> permissionSetMap,
                               boolean isEnabled,
                               GroupConfig groupConfig) {
            this.nodeID = nodeID;
            this.credentialTypes = new ImmutableList<Integer>(credType);
            this.isEnabled = isEnabled;
            this.sourceIdentifier = sourceIdentifier;
            this.stateID = stateID;
            this.epoch = epoch;
            this.permissionSetMap = new ImmutableMap<>(permissionSetMap);
            this.groupConfig = groupConfig;
            credentialStorage = null;
        }

        public int getSourceIdentifier() {
            return sourceIdentifier;
        }

        /**
         * Copies the map while holding its monitor, so each call returns an independent HashMap;
         * an empty one if the map reference is null.
         */
        public Map<Integer, DOFPermissionSet> getPermissions() {
            if (permissionSetMap != null) {
                synchronized (permissionSetMap) {
                    return new HashMap<Integer, DOFPermissionSet>(permissionSetMap);
                }
            } else {
                return new HashMap<Integer, DOFPermissionSet>();
            }
        }

        public List<Integer> getSecurityScopeIDs() {
            if (permissionSetMap != null) {
                synchronized (permissionSetMap) {
                    return new ArrayList<Integer>(permissionSetMap.keySet());
                }
            } else {
                return new ArrayList<Integer>();
            }
        }

        public GroupConfig getGroupConfig() {
            return groupConfig;
        }

        public DOFObjectID.Authentication getNodeID() {
            return nodeID;
        }

        public byte[] getCredentialsStorage() {
            if (credentialStorage != null) {
                var rtn = new byte[credentialStorage.length];
                System.arraycopy(credentialStorage, 0, rtn, 0, credentialStorage.length);
                return rtn;
            }
            return null;
        }

        /**
         * Returns null for nodes made from raw credential bytes.
         */
        public List<Integer> getCredentialTypes() {
            if (credentialTypes != null) {
                synchronized (credentialTypes) {
                    return new ArrayList<Integer>(credentialTypes);
                }
            }
            return null;
        }

        public short getEpoch() {
            return epoch;
        }

        public int getStateID() {
            return stateID;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        /**
         * Same overload rule as AuthenticationNode.create: a bare null credentials argument does
         * not compile without a cast.
         */
        public static SecureGroupNode create(DOFObjectID.Authentication nodeID,
                int sourceIdentifier, int stateID, short epoch,
                byte[] credentials, 
                Map<Integer, DOFPermissionSet> permissionSet,
                boolean isEnabled, GroupConfig groupConfig) {
            return new SecureGroupNode(nodeID, sourceIdentifier, stateID, epoch, credentials, permissionSet, isEnabled, groupConfig);
        }

        public static SecureGroupNode create(DOFObjectID.Authentication nodeID,
                int sourceIdentifier, int stateID, short epoch,
                List<Integer> credentialStorage, 
                Map<Integer, DOFPermissionSet> permissionSet,
                boolean isEnabled, GroupConfig groupConfig) {
            return new SecureGroupNode(nodeID, sourceIdentifier, stateID, epoch, credentialStorage, permissionSet, isEnabled, groupConfig);
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
        }

        /**
         * Timing and cipher-mode settings for a secure group; equality and hashing compare the
         * mode bytes by content, so configs built from equal but distinct arrays are equal.
         */
        public static final class GroupConfig implements DOFImmutable, Serializable {
            private static final long serialVersionUID = 7028887776669780107L;
            public static final short DEFAULT_TMIN = 5;
            public static final short DEFAULT_TMAX = 64;
            public static final short DEFAULT_HEARTBEAT = 60;

            /**
             * Encodes an AES 256-bit DefaultCCM mode to bytes; each call builds a new DefaultCCM,
             * so default configs do not share one mode object.
             */
            static byte[] createDefaultMode() {
                return new DefaultCCM(DOFCipher.Algorithm.AES,
                        DOFCipher.Strength._256, 4, true)
                        .getBytes();
            }

            private final short tMin, tMax, heartBeat;
            private final byte[] mode;

            private GroupConfig(short tMin, short tMax, short heartBeat, byte[] mode) {
                this.tMin = tMin;
                this.tMax = tMax;
                this.heartBeat = heartBeat;
                // A null mode falls back to the default encoding, so after construction mode is
                // non-null and getSecurityMode, hashCode and toString read it directly.
                if (mode == null) {
                    this.mode = createDefaultMode();
                } else {
                    // A non-null array is stored as given, so changing it afterwards changes this
                    // config's equality and hash.
                    this.mode = mode;
                }
            }

            /**
             * Returns a copy so callers cannot alter the stored mode.
             */
            public byte[] getSecurityMode() {
                byte[] rtn = new byte[mode.length];
                System.arraycopy(mode, 0, rtn, 0, mode.length);
                return rtn;
            }

            public short getHeartbeatPeriod() {
                return heartBeat;
            }

            public short getMinKEKPeriod() {
                return tMin;
            }

            public short getMaxKEKPeriod() {
                return tMax;
            }

            /**
             * Values are stored as given; for example create(5, 64, 60, null) yields the default
             * timings with the default mode.
             */
            public static GroupConfig create(short tMin, short tMax,
                    short heartBeat, byte[] mode) {
                return new GroupConfig(tMin, tMax, heartBeat, mode);
            }

            private void writeObject(ObjectOutputStream out) throws IOException {
                out.defaultWriteObject();
            }

            private void readObject(ObjectInputStream in) throws IOException,
                    ClassNotFoundException {
                in.defaultReadObject();
            }

            /**
             * Runs the constructor again on the deserialized fields, so a stream carrying a null
             * mode yields a config holding the default mode.
             */
            private Object readResolve() throws ObjectStreamException {
                try {
                    return new GroupConfig(tMin, tMax, heartBeat, mode);
                } catch (Exception e) {
                    throw new InvalidObjectException(e.getMessage());
                }
            }

            @Override
            public int hashCode() {
                // Combines all four fields with the factor 31, using Arrays.hashCode so mode
                // content counts; for heartbeat 60 the first step gives 31 * 1 + 60 = 91.
                final int prime = 31;
                int result = 1;
                result = prime * result + heartBeat;
                result = prime * result + Arrays.hashCode(mode);
                result = prime * result + tMax;
                result = prime * result + tMin;
                return result;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj)
                    return true;
                if (obj == null)
                    return false;
                // Exact class match; since GroupConfig is final this acts like an instanceof test.
                if (getClass() != obj.getClass())
                    return false;
                GroupConfig other = (GroupConfig) obj;
                if (heartBeat != other.heartBeat)
                    return false;
                if (!Arrays.equals(mode, other.mode))
                    return false;
                if (tMax != other.tMax)
                    return false;
                if (tMin != other.tMin)
                    return false;
                return true;
            }

            @Override
            public String toString() {
                // The mode appears as its list of byte values through Arrays.toString.
                return "GroupConfig [tMin=" + tMin + ", tMax=" + tMax
                        + ", heartBeat=" + heartBeat + ", mode="
                        + Arrays.toString(mode) + "]";
            }

        }
    }

    /**
     * Immutable record of a remote-domain node as returned by Storage.getDomainNode. The bytes
     * form holds one current local node ID; the credential-types form instead holds a default
     * local node and an initiatorLocalNodeMap of authentication IDs. Fields of the other form are
     * null.
     */
    public static final class RemoteDomainNode implements DOFImmutable, Serializable {

        private static final long serialVersionUID = 8835852718877603734L;

        private final DOFObjectID.Authentication nodeID;
        private final byte[] credentialStorage;
        private final ImmutableList<Integer> credentialTypes;
        private final boolean isEnabled;
        private final int remoteDomainIdentifier;

        private final DOFObjectID.Authentication currentLocalNodeID, defaultLocalNode;
        private final ImmutableMap<DOFObjectID.Authentication, DOFObjectID.Authentication> initiatorLocalNodeMap;

        private RemoteDomainNode(DOFObjectID.Authentication nodeID,
                                byte[] credentials,
                                int remoteDomainIdentifier,
                                DOFObjectID.Authentication currentLocalNodeID, boolean isEnabled) {
            this.nodeID = nodeID;
            this.credentialStorage = (credentials != null) ? credentials.clone() : null;
            this.isEnabled = isEnabled;
            this.remoteDomainIdentifier = remoteDomainIdentifier;
            this.currentLocalNodeID = currentLocalNodeID;
            // In the bytes form the default node and the map stay null, so getDefaultLocalNode and
            // getInitiatorLocalNodeMap return null.
            defaultLocalNode = null;
            initiatorLocalNodeMap = null;
            credentialTypes = null;
        }

        private RemoteDomainNode(DOFObjectID.Authentication nodeID, 
                               List<Integer> credType,
                               int remoteDomainIdentifier,
                               DOFObjectID.Authentication defaultLocalNode,
                               Map<DOFObjectID.Authentication, DOFObjectID.Authentication> initiatorLocalNodeMap, boolean isEnabled) {
            this.nodeID = nodeID;
            this.credentialTypes = new ImmutableList<Integer>(credType);
            this.isEnabled = isEnabled;
            this.remoteDomainIdentifier = remoteDomainIdentifier;
            // A null map is replaced by an empty one, so in this form getInitiatorLocalNodeMap
            // returns an empty map rather than null.
            this.initiatorLocalNodeMap = new ImmutableMap<DOFObjectID.Authentication, DOFObjectID.Authentication>((initiatorLocalNodeMap != null) ? initiatorLocalNodeMap : new HashMap<DOFObjectID.Authentication, DOFObjectID.Authentication>());
            this.defaultLocalNode = defaultLocalNode;
            // getLocalID returns null for nodes built this way; the default node and the map take
            // its place.
            this.currentLocalNodeID = null;
            this.credentialStorage = null;
        }
        
        public int getRemoteDomainIdentifier(){
            return remoteDomainIdentifier;
        }

        public DOFObjectID.Authentication getLocalID() {
            return currentLocalNodeID;
        }

        public DOFObjectID.Authentication getNodeID() {
            return nodeID;
        }

        public byte[] getCredentialsStorage() {
            if (credentialStorage != null) {
                var rtn = new byte[credentialStorage.length];
                System.arraycopy(credentialStorage, 0, rtn, 0, credentialStorage.length);
                return rtn;
            }
            return null;
        }

        public List<Integer> getCredentialTypes() {
            if (credentialTypes != null) {
                synchronized (credentialTypes) {
                    return new ArrayList<Integer>(credentialTypes);
                }
            }
            return null;
        }

        public boolean isEnabled() {
            return isEnabled;
        }
        
        /**
         * Returns a fresh HashMap copied under the map's monitor, or null for the bytes form.
         */
        public Map<DOFObjectID.Authentication, DOFObjectID.Authentication> getInitiatorLocalNodeMap(){
            if (initiatorLocalNodeMap != null) {
                synchronized (initiatorLocalNodeMap) {
                    return new HashMap<DOFObjectID.Authentication, DOFObjectID.Authentication>(initiatorLocalNodeMap);
                }
            }
            return null;
        }
        
        public DOFObjectID.Authentication getDefaultLocalNode(){
            return defaultLocalNode;
        }
        
        /**
         * This form takes five parameters and the credential-types form six, so unlike the other
         * create pairs a null credentials argument here is not ambiguous.
         */
        public static RemoteDomainNode create(DOFObjectID.Authentication nodeID,
                byte[] credentials,
                int remoteDomainIdentifier, DOFObjectID.Authentication currentLocalNodeID, boolean isEnabled) {
            return new RemoteDomainNode(nodeID, credentials,
                      remoteDomainIdentifier, currentLocalNodeID, isEnabled);
        }
        
        public static RemoteDomainNode create(DOFObjectID.Authentication nodeID,
                List<Integer> credentialStorage,
                int remoteDomainIdentifier, DOFObjectID.Authentication defaultLocalNode,
                Map<DOFObjectID.Authentication, DOFObjectID.Authentication> initiatorLocalNodeMap, boolean isEnabled) {
            return new RemoteDomainNode(nodeID, credentialStorage,
                         remoteDomainIdentifier,
                         defaultLocalNode,
                         initiatorLocalNodeMap, isEnabled);
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
        }
    }

    /**
     * Lookup interface held by Config; it returns the node records above for node, group and
     * remote-domain queries, reports its own domain and availability, and each method may throw
     * any Exception.
     */
    public interface Storage {
        void resolve(CredentialStorage credIn) throws Exception;

        AuthenticationNode getNode(DOFObjectID.Authentication nodeID, short credType, SecurityType type,
                byte[] credentials, DOFPermissionSet permissionSet) throws Exception;

        SecureGroupNode getGroupNode(DOFObjectID.Authentication groupNodeID) throws Exception;

        RemoteDomainNode getDomainNode(DOFObjectID.Authentication localNodeID, DOFObjectID.Authentication remoteNodeID) throws Exception;
        
        DOFObjectID.Domain getStorageDomainID() throws Exception;

        boolean isStorageAvailable() throws Exception;
    }

    /**
     * Read-only view of an authenticator's settings plus availability; only an
     * OALAuthenticator.State can seed a Builder, because of the cast there.
     */
    public interface State extends DOFImmutable {
        DOFObjectID.Domain getDomainID();

        short getMaxGrantLifetime();

        short getAuthenticatorIdentifier();

        boolean isDebug();

        boolean isAvailable();
        
        public String getName();
    }

    /**
     * Credential holder passed to Storage.resolve; setPrivateStorage may reject its input with
     * DOFSecurityException.
     */
    public interface CredentialStorage {
        short getType();

        DOFObjectID.Authentication getIdentity();

        byte[] getStorageKey();

        void setPrivateStorage(DOFObjectID.Domain authenticatorImagePart, DOFObjectID.Authentication nodeID,
                               byte[] privateData) throws DOFSecurityException;
    }
    
    /**
     * Delegates to EncryptionUtil so callers can create a session key without using the internal
     * security package.
     */
    public static byte[] createSessionKey(){
        return EncryptionUtil.createSessionKey();
    }

    /**
     * Passed to Storage.getNode alongside the node ID and credentials.
     */
    public enum SecurityType {
        UNDEFINED,
        TWO_POINT,
        MULTI_POINT,
        ANY,
    }
}
