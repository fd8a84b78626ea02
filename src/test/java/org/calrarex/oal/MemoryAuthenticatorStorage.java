/*
 * Keeps the authentication nodes, secure groups and remote domains of one domain in memory, each
 * in a map keyed by node ID, for tests to pass to an authenticator. Tests fill the maps with add,
 * and the authenticator's lookups read them back. resolve fills a credential's private storage
 * when its identity matches a known node. Every lookup returns null for a null ID rather than
 * consulting a map, and storage always reports itself available.
 */
package org.calrarex.oal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.calrarex.oal.security.DOFPermissionSet;

/**
 * The caller's side of an authenticator, as the tests supply it: the nodes of one domain kept in
 * memory, found by their identity.
 */
public class MemoryAuthenticatorStorage implements DOFAuthenticator.Storage {

    private final DOFObjectID.Domain domainID;
    /**
     * Concurrent maps, because the authenticator may read them on other threads; adding a node
     * with an existing ID replaces the older one.
     */
    private final Map<DOFObjectID.Authentication, DOFAuthenticator.AuthenticationNode> nodes =
            new ConcurrentHashMap<DOFObjectID.Authentication, DOFAuthenticator.AuthenticationNode>();
    private final Map<DOFObjectID.Authentication, DOFAuthenticator.SecureGroupNode> groups =
            new ConcurrentHashMap<DOFObjectID.Authentication, DOFAuthenticator.SecureGroupNode>();
    private final Map<DOFObjectID.Authentication, DOFAuthenticator.RemoteDomainNode> remoteDomains =
            new ConcurrentHashMap<DOFObjectID.Authentication, DOFAuthenticator.RemoteDomainNode>();

    public MemoryAuthenticatorStorage(DOFObjectID.Domain domainID) {
        this.domainID = domainID;
    }

    public void add(DOFAuthenticator.AuthenticationNode node) {
        nodes.put(node.getNodeID(), node);
    }

    public void add(DOFAuthenticator.SecureGroupNode node) {
        groups.put(node.getNodeID(), node);
    }

    public void add(DOFAuthenticator.RemoteDomainNode node) {
        remoteDomains.put(node.getNodeID(), node);
    }

    @Override
    public void resolve(DOFAuthenticator.CredentialStorage credIn) throws Exception {
        // Looks the credential up by its identity; an unknown identity leaves credIn untouched.
        DOFAuthenticator.AuthenticationNode node = nodes.get(credIn.getIdentity());
        if (node != null)
            credIn.setPrivateStorage(domainID, node.getNodeID(), node.getCredentialsStorage());
    }

    @Override
    public DOFAuthenticator.AuthenticationNode getNode(DOFObjectID.Authentication nodeID, short credType,
            DOFAuthenticator.SecurityType type, byte[] credentials, DOFPermissionSet permissionSet) {
        // ConcurrentHashMap.get throws on a null key, hence the null check; the credential type,
        // security type, bytes and permissions are ignored.
        return nodeID == null ? null : nodes.get(nodeID);
    }

    @Override
    public DOFAuthenticator.SecureGroupNode getGroupNode(DOFObjectID.Authentication groupNodeID) {
        return groupNodeID == null ? null : groups.get(groupNodeID);
    }

    @Override
    public DOFAuthenticator.RemoteDomainNode getDomainNode(DOFObjectID.Authentication localNodeID,
            DOFObjectID.Authentication remoteNodeID) {
        // Looks up only by the local node ID; remoteNodeID plays no part.
        return localNodeID == null ? null : remoteDomains.get(localNodeID);
    }

    @Override
    public DOFObjectID.Domain getStorageDomainID() {
        return domainID;
    }

    @Override
    public boolean isStorageAvailable() {
        return true;
    }
}
