/*
 * Wraps one internal credentials object in an immutable public facade. Static factories pick a
 * private constructor that builds one internal kind: shared key, password (SRP6), remote for a
 * target domain, neutered copy, or one parsed from marshalled bytes. The Key, Password and remote
 * factories check their arguments first. Nearly all accessors, marshalling, equality, hashing and
 * toString delegate to the wrapped object, so two wrappers are equal when their internal
 * credentials are. Java serialization writes that one field, and readResolve puts a fresh wrapper
 * around it.
 */
package org.calrarex.oal;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.security.credentials.CredPDUFactory;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.security.credentials.key.SharedKeyCredentials;
import org.calrarex.internal.protocol.security.credentials.neutered.NeuteredCredentials;
import org.calrarex.internal.protocol.security.credentials.remote.RemoteCredentials;
import org.calrarex.internal.protocol.security.credentials.srp6.SRP6Credentials;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * This class holds the CALRAREX credentials necessary for Authentication. This object is immutable.
 */
public final class DOFCredentials implements DOFAuthenticator.CredentialStorage, Serializable, Marshallable {

    private static final long serialVersionUID = -3645479793037100181L;

    public static final short NONE     = 0;
    public static final short KEY      = 1;
    public static final short PASSWORD = 2;

    /**
     * The only state: set once by a constructor and never reassigned; every method except
     * setPrivateStorage reads through it.
     */
    private final Credentials credentials;

    /**
     * Creates remote credentials for a target domain based on initial credentials.
     * @param initialCredentials non-null
     * @param targetDomain non-null and not {@link DOFObjectID#DOMAIN_BROADCAST}
     */
    public static DOFCredentials create(DOFCredentials initialCredentials, DOFObjectID.Domain targetDomain){
        // The broadcast domain is refused as a target here, although the Key and Password
        // factories without a domain use it as their default.
        if(initialCredentials == null)
            throw new IllegalArgumentException("initialCredentials == null");
        if(targetDomain == null || targetDomain.equals(DOFObjectID.DOMAIN_BROADCAST))
            throw new IllegalArgumentException("targetDomain == null || targetDomain.equals(DOFObjectID.DOMAIN_BROADCAST)");
        return new DOFCredentials(initialCredentials, targetDomain);
    }

    /**
     * Create credentials from a marshalled credentials byte stream.
     * @param data the data
     * @return the credentials. non-null
     */
    public static DOFCredentials create(byte[] data) throws DOFMarshalException{
        // The whole array is wrapped, from offset 0 to its length; a null array throws
        // NullPointerException here, before any parsing.
        BufferedPacket packet = new BufferedPacket(data, 0, data.length);
        Credentials creds;
        // Parsing uses the STORE marshal context with a null reference object; this factory is
        // where DOFMarshalException can arise.
        creds = CredPDUFactory.createCredentials(DOFMarshalContext.STORE, null, packet);
        return new DOFCredentials(creds);
    }

    /**
     * Create neutered credentials copy from an internal credentials.
     * @param c internal credentials or null.
     * @return DOFCredentials or null
     */
    static DOFCredentials createNeuteredCopy(Credentials c){
        // The copy is built from only the domain, identity and type, not from any key or password;
        // a null input yields null rather than a wrapper.
        return c == null ? null :
            new DOFCredentials(c.getDomainID(), c.getIdentity(), c.getType());
    }

    /**
     * Unlike createNeuteredCopy, a null argument is not mapped to null but is wrapped as given.
     */
    static DOFCredentials createFromInternal(Credentials c) {
        return new DOFCredentials(c);
    }

    /**
     * Shared by create(byte[]), createFromInternal and readResolve; the object is stored as given,
     * not copied.
     */
    private DOFCredentials(Credentials c) {
        credentials = c;
    }

    private DOFCredentials(DOFObjectID.Domain domain, DOFObjectID.Authentication identity, byte[] key){
        credentials = new SharedKeyCredentials(domain, identity, key);
    }

    private DOFCredentials(DOFObjectID.Domain domain, DOFObjectID.Authentication identity, String password){
        credentials = new SRP6Credentials(domain, identity, password);
    }

    private DOFCredentials(DOFCredentials initialCredentials, DOFObjectID.Domain targetDomainID){
        // The remote credentials are built on the internal object of the initial credentials, not
        // on the wrapper.
        credentials = new RemoteCredentials(initialCredentials.getInternalCredentials(), targetDomainID);
    }

    private DOFCredentials(DOFObjectID.Domain domain, DOFObjectID.Authentication identity, short type){
        credentials = new NeuteredCredentials(domain, identity, type);
    }

    Credentials getInternalCredentials(){
        return credentials;
    }

    /**
     * Marshal to the packet.
     */
    @Override
    public void marshal(DOFMarshalContext context, Object ref, DOFPacket packet) throws DOFMarshalException{
        // Writing is left entirely to the internal credentials; the context and reference are
        // passed through unchanged.
        credentials.marshal(context, ref, packet);
    }

    public byte[] getBytes() {
        return credentials.getBytes();
    }

    /**
     * @return the private storage data
     */
    public byte[] getPrivateStorage() {
        return credentials.getPrivateStorage();
    }

    public DOFObjectID.Domain getDomainID() {
        return credentials.getDomainID();
    }

    @Override
    public DOFObjectID.Authentication getIdentity() {
        return credentials.getIdentity();
    }

    @Override
    public short getType() {
        return credentials.getType();
    }

    @Override
    public byte[] getStorageKey() {
        return credentials.getStorageKey();
    }

    @Override
    public void setPrivateStorage(DOFObjectID.Domain remoteID, DOFObjectID.Authentication id, byte[] data) throws DOFSecurityException {}

    public boolean isResolved() {
        return credentials.isResolved();
    }

    public int getRemoteDomainID() {
        return credentials.getRdid();
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        // Default serialization writes the credentials field, so a non-null internal object must
        // itself be Serializable or this throws NotSerializableException.
        s.defaultWriteObject();
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
    }

    /**
     * Replaces the deserialized instance with one made through the private constructor; any
     * exception is rethrown as InvalidObjectException with the same message.
     */
    private Object readResolve() throws ObjectStreamException {
        try {
            return new DOFCredentials(credentials);
        } catch (Exception e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class, then compares the wrapped objects, matching hashCode,
        // which also delegates.
        if(obj == null || obj.getClass() != getClass())
            return false;
        else
            return credentials.equals(((DOFCredentials)obj).credentials);
    }

    @Override
    public int hashCode() {
        return credentials.hashCode();
    }

    @Override
    public String toString() {
        return credentials.toString();
    }

    /**
     * Static factories for shared-key credentials; the private constructor prevents instances.
     */
    public static final class Key {

        private Key(){
            // no instances
        }

        public static DOFCredentials create(DOFObjectID.Domain domainID, DOFObjectID.Authentication identity, byte[] key) {
            if(domainID == null)
                throw new IllegalArgumentException("domainID == null");
            if(identity == null)
                throw new IllegalArgumentException("identity == null");
            if(key == null)
                throw new IllegalArgumentException("key == null");
            // The key must be exactly 32 bytes; a 16- or 64-byte array is refused.
            if(key.length != 32)
                throw new IllegalArgumentException("key.length != 32");
            return new DOFCredentials(domainID, identity, key);
        }

        public static DOFCredentials create(DOFObjectID.Authentication identity, byte[] key){
            if(identity == null)
                throw new IllegalArgumentException("identity == null");
            if(key == null)
                throw new IllegalArgumentException("key == null");
            if(key.length != 32)
                throw new IllegalArgumentException("key.length != 32");
            // Without a domain argument, the credentials are bound to DOMAIN_BROADCAST.
            return new DOFCredentials(DOFObjectID.DOMAIN_BROADCAST, identity, key);
        }
    }

    public static final class Password {
        private Password(){
            // no instances
        }

        /**
         * Only nulls are refused; an empty password passes these checks.
         */
        public static DOFCredentials create(DOFObjectID.Domain domainID, DOFObjectID.Authentication identity,
                String password) {
            if(domainID == null)
                throw new IllegalArgumentException("domainID == null");
            if(identity == null)
                throw new IllegalArgumentException("identity == null");
            if(password == null)
                throw new IllegalArgumentException("password == null");
            return new DOFCredentials(domainID, identity, password);
        }

        public static DOFCredentials create(DOFObjectID.Authentication identity, String password) {
            if(identity == null)
                throw new IllegalArgumentException("identity == null");
            if(password == null)
                throw new IllegalArgumentException("password == null");
            // As with Key, omitting the domain binds the credentials to DOMAIN_BROADCAST.
            return new DOFCredentials(DOFObjectID.DOMAIN_BROADCAST, identity, password);
        }
    }
}
