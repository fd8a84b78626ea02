/*
 * Keeps a registry of security domains, each grouping the credentials known to belong to it under
 * a locally generated alias, and learns which domains are related by sending discovery operations
 * through the core. Registering credentials adds them to an entry that already holds them, or to
 * the first entry with the same domain ID, or to a new entry. It then starts discovery in each
 * direction where an entry wants relationships, and waits on every request it started. The nested
 * Processor issues RemoteDomainOperation and SessionOperation requests and tracks each by a
 * ProcessID. On each response or rejection it writes related domains (keyed by RDID) or
 * not-related domains back into the store. Lookups scan the shared domain list under its lock, and
 * each entry guards its own maps and sets with its own monitor.
 */
package org.calrarex.internal.core.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALDomain;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALOperation.State;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.OperationSource;
import org.calrarex.internal.protocol.security.Authenticator.SessionRequest;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.KeyRequest;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.security.credentials.remote.RemoteCredentials;
import org.calrarex.internal.protocol.trp.LocalDomainOperation;
import org.calrarex.internal.protocol.trp.RejectOperation;
import org.calrarex.internal.protocol.trp.RemoteDomainOperation;
import org.calrarex.internal.protocol.trp.SessionOperation;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.internal.util.ConditionWaiter;
import org.calrarex.internal.util.WaitCondition;
import org.calrarex.oal.DOF.Log;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFObjectID.Authentication;
import org.calrarex.oal.DOFObjectID.Domain;
import org.calrarex.oal.DOFUtil;
import org.calrarex.oal.security.DOFCipher.Algorithm;
import org.calrarex.oal.security.DOFCipher.Strength;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFSecurityException;
import org.calrarex.oal.security.DOFSecurityMode;

public class DomainStore
{
	/**
	 * Each DomainAlias draws its own GUID, so this shared instance is distinct from every alias
	 * this store creates for its entries.
	 */
	public static final DomainAlias unsecureDomainAlias = new DomainAlias();

	private final OALCore core;
	/**
	 * Guarded by synchronizing on the list itself; code that starts blocking discovery iterates
	 * over a copy from copyDomainList instead of holding this lock.
	 */
	private final List<DomainData> domains = new ArrayList<DomainData>();
	/**
	 * Holds a back reference to this store so that operation responses can update the entries.
	 */
	private final Processor opSource;

	public DomainStore(OALCore core)
	{
		this.core = core;
		this.opSource = new Processor(core, this);
	}

	/**
	 * The copy is taken under the list lock, so callers can iterate it and wait on discovery
	 * without blocking other threads that add entries.
	 */
	private List<DomainData> copyDomainList()
	{
		synchronized(this.domains)
		{
			return new ArrayList<DomainData>(this.domains);
		}
	}

	/**
	 * The alias lookup only succeeds because registerCredentials has just stored these credentials
	 * in an entry. Setting the flag before updateDomain makes that call start discovery from this
	 * entry toward every other one.
	 */
	public void registerDomain(OALDomain domain) throws DOFSecurityException
	{
		this.registerCredentials(domain.getCredentials());

		if(domain.isDiscoverRemote())
		{
			DomainAlias alias = this.getDomainAlias(domain.getCredentials());
			this.getDomainData(alias).setDiscoverRelationships(true);
			this.updateDomain(alias, null);
		}
	}

	public void registerCredentials(Credentials credentials) throws DOFSecurityException
	{
		this.registerCredentials(credentials, null);
	}

	/**
	 * Credentials are matched in order: an exact credential already held by an entry, then the
	 * first entry with an equal domain ID, then a new entry. For RemoteCredentials both halves are
	 * registered recursively, and if they end up in different entries, discovery runs from each
	 * side toward the other where the relation is not yet known.
	 */
	public void registerCredentials(Credentials credentials, OperationProcessor fallback) throws DOFSecurityException
	{
		if(!credentials.isResolved())
		{
			// Thrown before any entry is touched, so an unresolved credential leaves the store
			// unchanged.
			throw new IllegalArgumentException("!credentials.isResolved()");
		}

		/* Check if credentials are known */
		boolean credentialsKnown = this.isKnownCredentials(credentials);

		if(!credentialsKnown)
		{
			/* Check if credentials id is known but new */
			for(DomainData match : this.getMatchingDomainID(credentials.getDomainID()))
			{
				match.addCredential(credentials);
				credentialsKnown = true;
				break;
			}
		}

		if(!credentialsKnown)
		{
			this.addNewDomain(credentials, fallback);
			// A new entry starts with its discover flag false, so this call only starts discovery
			// from other entries that want relationships toward the new one.
			this.updateDomain(this.getDomainAlias(credentials), null);
		}

		if (credentials instanceof RemoteCredentials)
		{
			RemoteCredentials rCreds = (RemoteCredentials) credentials;

			Credentials initialCredentials = rCreds.getInitialCredentials();
			Credentials resultCredentials = rCreds.getResultCredentials();

			// Each half takes the same path, so if a half is itself a RemoteCredentials the
			// recursion continues through it.
			this.registerCredentials(initialCredentials, fallback);
			this.registerCredentials(resultCredentials, fallback);

			DomainData initialData = this.getDomainData(this.getDomainAlias(initialCredentials));
			DomainData resultData = this.getDomainData(this.getDomainAlias(resultCredentials));

			// Equal aliases mean both halves sit in one entry, so there is no relationship to
			// discover.
			if (!initialData.getAlias().equals(resultData.getAlias()))
			{
				List<ProcessID> pendingIDs = new ArrayList<ProcessID>();

				if(!initialData.isKnownDomain(resultData.getAlias()))
				{
					// Discovery runs from the initial side's first credential toward the result
					// side's domain ID; the 10000 becomes the time to live of the operation state.
					pendingIDs.add(this.opSource.beginRemoteDomainDiscovery(
							initialData.getFirstKnownCredential(),
							resultData.getDomainID(), fallback,
							10000));
				}

				for(ProcessID processID : pendingIDs)
				{
					// The boolean from waitComplete is not checked, so registration goes on
					// whether or not the discovery finished.
					this.opSource.waitComplete(processID, 10000);
				}

				if(!resultData.isKnownDomain(initialData.getAlias()))
				{
					pendingIDs.add(this.opSource.beginRemoteDomainDiscovery(
							resultData.getFirstKnownCredential(),
							initialData.getDomainID(), fallback,
							10000));
				}

				// pendingIDs still holds the first ID; if that process already completed, its
				// condition is already met, so only the reverse discovery is really awaited.
				for(ProcessID processID : pendingIDs)
				{
					this.opSource.waitComplete(processID, 10000);
				}
			}
		}
	}

	/**
	 * Example with entries A (flag set), B and C and a call for B: if A does not yet know B,
	 * discovery goes from A toward B's domain ID. B's flag is false, so nothing starts from B, and
	 * C is skipped unless its flag is set. Every request is started before any wait, so they run
	 * at the same time.
	 */
	private void updateDomain(DomainAlias domainAlias, OperationProcessor fallback)
	{
		DomainData domain = this.getDomainData(domainAlias);

		List<DomainData> copyDomainList = this.copyDomainList();
		List<ProcessID> pendingIDs = new ArrayList<ProcessID>();

		for(DomainData other : copyDomainList)
		{
			// The entry itself is skipped, so an entry never runs discovery toward its own alias.
			if (!other.getAlias().equals(domainAlias))
			{
				if(domain.isDiscoverRelationships() && !domain.isKnownDomain(other.getAlias()))
				{
					pendingIDs.add(this.opSource.beginRemoteDomainDiscovery(
							domain.getFirstKnownCredential(),
							other.getDomainID(), fallback,
							10000));
				}

				if(other.isDiscoverRelationships() && !other.isKnownDomain(domain.getAlias()))
				{
					pendingIDs.add(this.opSource.beginRemoteDomainDiscovery(
							other.getFirstKnownCredential(),
							domain.getDomainID(), fallback,
							10000));
				}
			}
		}

		for(ProcessID processID : pendingIDs)
		{
			this.opSource.waitComplete(processID, 10000);
		}
	}

	/**
	 * Matching uses Set.contains, so it depends on the equals and hashCode of Credentials, not on
	 * identity.
	 */
	public boolean isKnownCredentials(Credentials credentials)
	{
		synchronized(this.domains)
		{
			for(DomainData domain : this.domains)
			{
				if(domain.isInDomain(credentials))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the alias of the first matching entry in insertion order, or null for a null or
	 * unmatched domain ID.
	 */
	public DomainAlias getMatchingAlias(Domain domainID)
	{
		if(domainID == null)
		{
			return null;
		}

		List<DomainData> matches = new ArrayList<DomainData>();

		/* Length == 1 -> domain known and unique
		 * Length > 1 -> domain known but not unique
		 * Length  < 1 -> domain unknown */
		synchronized(this.domains)
		{
			for(DomainData domain : this.domains)
			{
				if(domain.getDomainID().equals(domainID))
				{
					matches.add(domain);
				}
			}
		}

		if (matches.size() > 0)
		{
			return matches.get(0).getAlias();
		}

		return null;
	}

	public int getRDID(DomainAlias fromDomain, DomainAlias toDomain)
	{
		DomainData from = this.getDomainData(fromDomain);

		if (from == null)
		{
			return -1;
		}

		return from.getRDID(toDomain);
	}

	/**
	 * Returns the entries themselves, not their aliases, so registerCredentials can add the
	 * credential straight into the first match.
	 */
	private List<DomainData> getMatchingDomainID(Domain domainID)
	{
		List<DomainData> matches = new ArrayList<DomainData>();

		synchronized(this.domains)
		{
			for(DomainData domain : this.domains)
			{
				if(domain.getDomainID().equals(domainID))
				{
					matches.add(domain);
				}
			}
		}

		return matches;
	}

	/**
	 * No check for an existing entry is made here, so callers must first check that the credential
	 * and its domain ID are unknown.
	 */
	private void addNewDomain(Credentials credentials, OperationProcessor fallback)
	{
		DomainData domain = new DomainData(credentials.getDomainID(), new DomainAlias());
		domain.addCredential(credentials);

		synchronized(this.domains)
		{
			this.domains.add(domain);
		}
	}

	/**
	 * The entry starts with no credentials, so isInDomain never matches it until credentials are
	 * added; the returned alias is the handle to it.
	 */
	public DomainAlias createDomainAlias(Domain domainID)
	{
		DomainData domain = new DomainData(domainID, new DomainAlias());

		synchronized(this.domains)
		{
			this.domains.add(domain);
		}

		return domain.getAlias();
	}

	/**
	 * Called after a successful session. Both credentials join the initiator's entry, or the
	 * responder's entry if the initiator is unknown, and nothing is recorded if neither is known.
	 */
	private void setValidSession(Credentials init, Credentials res)
	{
		DomainAlias domainAlias = this.getDomainAlias(init);

		if(domainAlias == null)
		{
			domainAlias = this.getDomainAlias(res);
		}

		if(domainAlias == null)
		{
			return;
		}

		DomainData domain = this.getDomainData(domainAlias);
		domain.addCredential(init);
		domain.addCredential(res);
	}

	/**
	 * Example: a lookup of rdid 5 on entry A before discovery hands out placeholder P. Later
	 * discovery reports rdid 5 for entry B, so the core is told to replace P with B, 5 is removed
	 * from the placeholders, and 5 maps to B in A's confirmed relations.
	 */
	private void setRelatedData(Credentials initCreds, Credentials resCreds,
			int rdid)
	{
		DomainAlias initDomain = this.getDomainAlias(initCreds);
		DomainAlias resDomain = this.getDomainAlias(resCreds);

		// Both credentials must already be registered, which is why poolRegisterCredentials
		// registers the result credentials before calling here.
		if(initDomain == null || resDomain == null)
		{
			throw new IllegalArgumentException("parentAlias == null || childAlias == null");
		}

		DomainData initData = this.getDomainData(initDomain);
		DomainData resData = this.getDomainData(resDomain);

		if(initData.isUnknownRelatedDomain(rdid))
		{
			this.core.updateDomain(initData.getUnknownRelatedDomain(rdid), resDomain);
			initData.clearUnknownRelatedDomain(rdid);
		}

		initData.addRelatedDomain(rdid, resData.getAlias());
	}

	/**
	 * Every entry with the given domain ID is marked as not related, so isKnownDomain turns true
	 * for it and updateDomain will not start that discovery again.
	 */
	private void setNotRelated(Credentials credentials, Domain domainID)
	{
		DomainAlias alias = this.getDomainAlias(credentials);
		DomainData domainData = this.getDomainData(alias);

		for(DomainAlias related : this.getDomainAliases(domainID))
		{
			domainData.addKnownNotRelatedDomain(related);
		}
	}

	/**
	 * Returns the first entry that holds an equal credential, or null if none does.
	 */
	public DomainAlias getDomainAlias(Credentials credentials)
	{
		if(!credentials.isResolved())
		{
			throw new IllegalArgumentException("!credentials.isResolved()");
		}

		synchronized(this.domains)
		{
			for(DomainData domain : this.domains)
			{
				if(domain.isInDomain(credentials))
				{
					return domain.getAlias();
				}
			}
		}

		return null;
	}

	private List<DomainAlias> getDomainAliases(Domain domainID)
	{
		List<DomainAlias> aliases = new ArrayList<DomainAlias>();

		synchronized(this.domains)
		{
			for(DomainData domain : this.domains)
			{
				if(domain.getDomainID().equals(domainID))
				{
					aliases.add(domain.getAlias());
				}
			}
		}

		return aliases;
	}

	/**
	 * If the parent has no confirmed mapping for rdid, the entry creates and stores a placeholder
	 * alias. The lookup therefore has a side effect, and repeated calls return the same
	 * placeholder. Null is returned only when the parent has no entry.
	 */
	public DomainAlias getDomainAlias(DomainAlias parent, int rdid)
	{
		synchronized(this.domains)
		{
			for(DomainData domain : this.domains)
			{
				if(domain.getAlias().equals(parent))
				{
					DomainAlias child = domain.getRelatedDomain(rdid);
		
					return child;
				}
			}
		}

		return null;
	}

	public boolean isKnownDomain(DomainAlias alias)
	{
		synchronized(this.domains)
		{
			for(DomainData domain : this.domains)
			{
				if(domain.getAlias().equals(alias))
				{
					return true;
				}
			}
		}

		return false;
	}

	public Domain getDomainID(DomainAlias alias)
	{
		synchronized(this.domains)
		{
			for(DomainData domain : this.domains)
			{
				if(domain.getAlias().equals(alias))
				{
					return domain.getDomainID();
				}
			}
		}

		return null;
	}

	/**
	 * Both confirmed and placeholder relations count, and only the first entry in list order is
	 * returned.
	 */
	public DomainAlias getParentDomain(DomainAlias child)
	{
		synchronized(this.domains)
		{
			for(DomainData domain : this.domains)
			{
				if(domain.getRDID(child) != -1)
				{
					return domain.getAlias();
				}
			}
		}

		return null;
	}

	/**
	 * Linear scan that returns null for an alias with no entry; several callers dereference the
	 * result directly, so the alias must belong to this store.
	 */
	private DomainData getDomainData(DomainAlias alias)
	{
		synchronized(this.domains)
		{
			for(DomainData domain : this.domains)
			{
				if(domain.getAlias().equals(alias))
				{
					return domain;
				}
			}
		}

		return null;
	}

	/**
	 * The package-private constructor limits creation to this package. Equality and hashing depend
	 * only on the generated id, so two aliases are equal only when they carry the same id.
	 */
	public final static class DomainAlias
	{
		/**
		 * Each instance builds a 128-bit Domain id from a freshly created GUID.
		 */
		private final Domain id = Domain.create(128, DOFUtil.createGuid());

		DomainAlias(){}

		@Override
		public String toString()
		{
			return this.id.toString();
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(this == obj)
				return true;
			if(obj == null)
				return false;
			if(getClass() != obj.getClass())
				return false;
			DomainAlias other = (DomainAlias) obj;
			if(id == null)
			{
				if(other.id != null)
					return false;
			}
			else if(!id.equals(other.id))
				return false;
			return true;
		}
	}

	/**
	 * Per-entry state: the domain ID and alias never change, while the credentials, relation maps
	 * and not-related set are read and written only under the monitor.
	 */
	private final static class DomainData
	{
		private final DomainAlias alias;
		private final Domain domainID;
		/**
		 * A HashSet, so the "first" credential picked by getFirstKnownCredential follows hash
		 * order, not insertion order.
		 */
		private final Set<Credentials> knownCredentials;
		private boolean isDiscoverRelationships;

		private final Map<Integer, DomainAlias> knownRelatedDomains;
		/**
		 * Placeholder aliases handed out for an rdid before discovery has confirmed it;
		 * setRelatedData removes them once the real alias is known.
		 */
		private final Map<Integer, DomainAlias> unknownRelatedDomains;
		/**
		 * Filled from rejected discoveries; these count as known in isKnownDomain so discovery is
		 * not repeated.
		 */
		private final Set<DomainAlias> knownNotRelatedDomains;

		private final Object monitor;

		public DomainData (Domain domainID, DomainAlias alias)
		{
			this.monitor = new Object();
			this.knownCredentials = new HashSet<Credentials>();
			this.knownRelatedDomains = new HashMap<Integer, DomainAlias>();
			this.unknownRelatedDomains = new HashMap<Integer, DomainAlias>();
			this.knownNotRelatedDomains = new HashSet<DomainAlias>();
			this.domainID = domainID;
			this.alias = alias;
		}

		public Domain getDomainID()
		{
			return this.domainID;
		}

		/**
		 * Returns null when the entry has no credentials, as with one made by createDomainAlias.
		 */
		public Credentials getFirstKnownCredential()
		{
			synchronized(this.monitor)
			{
				if(this.knownCredentials.isEmpty())
				{
					return null;
				}

				Iterator<Credentials> credsIter = this.knownCredentials.iterator();
				return credsIter.next();
			}
		}

		public DomainAlias getAlias()
		{
			return this.alias;
		}

		public void addCredential(Credentials credentials)
		{
			synchronized(this.monitor)
			{
				this.knownCredentials.add(credentials);
			}
		}

		public boolean isInDomain(Credentials credentials)
		{
			synchronized(this.monitor)
			{
				return this.knownCredentials.contains(credentials);
			}
		}

		public void addRelatedDomain(int rdid, DomainAlias alias)
		{
			synchronized(this.monitor)
			{
				this.knownRelatedDomains.put(rdid, alias);
			}
		}

		/**
		 * Confirmed relations win; otherwise the call falls through to getUnknownRelatedDomain,
		 * which takes the monitor again and may create a placeholder.
		 */
		public DomainAlias getRelatedDomain(int rdid)
		{
			synchronized(this.monitor)
			{
				if(this.knownRelatedDomains.containsKey(rdid))
				{
					return this.knownRelatedDomains.get(rdid);
				}
			}

			return getUnknownRelatedDomain(rdid);
		}

		public boolean isUnknownRelatedDomain(int rdid)
		{
			synchronized(this.monitor)
			{
				return this.unknownRelatedDomains.containsKey(rdid);
			}
		}

		/**
		 * Lazily creates a placeholder. For example, the first call for rdid 7 stores a new alias
		 * P under 7, and later calls return that same P until it is cleared.
		 */
		public DomainAlias getUnknownRelatedDomain(int rdid)
		{
			synchronized(this.monitor)
			{
				if(!this.unknownRelatedDomains.containsKey(rdid))
				{
					this.unknownRelatedDomains.put(rdid, new DomainAlias());
				}
	
				return this.unknownRelatedDomains.get(rdid);
			}
		}

		public void clearUnknownRelatedDomain(int rdid)
		{
			synchronized(this.monitor)
			{
				this.unknownRelatedDomains.remove(rdid);
			}
		}

		/**
		 * Confirmed relations are searched first, then placeholders; -1 means the child is in
		 * neither.
		 */
		public int getRDID(DomainAlias child)
		{
			synchronized(this.monitor)
			{
				for(Map.Entry<Integer, DomainAlias> entry : this.knownRelatedDomains.entrySet())
				{
					if(entry.getValue().equals(child))
					{
						return entry.getKey();
					}
				}

				for(Map.Entry<Integer, DomainAlias> entry : this.unknownRelatedDomains.entrySet())
				{
					if(entry.getValue().equals(child))
					{
						return entry.getKey();
					}
				}
			}

			return -1;
		}

		/**
		 * Placeholders do not count here, so an rdid that has only a placeholder still leads
		 * updateDomain to start discovery.
		 */
		public boolean isKnownDomain(DomainAlias alias)
		{
			synchronized(this.monitor)
			{
				if(this.knownNotRelatedDomains.contains(alias))
				{
					return true;
				}

				for(Map.Entry<Integer, DomainAlias> entry : this.knownRelatedDomains.entrySet())
				{
					if(entry.getValue().equals(alias))
					{
						return true;
					}
				}

				return false;
			}
		}

		public void addKnownNotRelatedDomain(DomainAlias alias)
		{
			synchronized(this.monitor)
			{
				this.knownNotRelatedDomains.add(alias);
			}
		}

		public void setDiscoverRelationships(boolean isDiscoverRelationships)
		{
			this.isDiscoverRelationships = isDiscoverRelationships;
		}

		public boolean isDiscoverRelationships()
		{
			return this.isDiscoverRelationships;
		}

		@Override
		public String toString()
		{
			return this.domainID + "(" + this.alias + ")";
		}
	}

	/**
	 * Identifies one pending discovery or session; equality depends only on its own generated
	 * GUID.
	 */
	public static final class ProcessID
	{
		private final Authentication guid = Authentication.create(128, DOFUtil.createGuid());

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.guid == null) ? 0 : this.guid.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(this == obj)
				return true;
			if(obj == null)
				return false;
			if(getClass() != obj.getClass())
				return false;
			ProcessID other = (ProcessID) obj;
			if(this.guid == null)
			{
				if(other.guid != null)
					return false;
			}
			else if(!this.guid.equals(other.guid))
				return false;
			return true;
		}

		@Override
		public String toString()
		{
			return "ProcessID [guid=" + this.guid + "]";
		}
	}

	/**
	 * Acts as the operation source of this store's own operations, so their responses and
	 * rejections come back through sendResponse.
	 */
	private final static class Processor implements OperationSource
	{
		private final OALCore core;
		private final DomainStore domainStore;

		/**
		 * IDs that have started but not completed; waitComplete watches this set through the
		 * monitor.
		 */
		private final Set<ProcessID> pendingProcesses = new HashSet<ProcessID>();
		/**
		 * The initiator and responder of each session, in that order, read back when its response
		 * arrives.
		 */
		private final Map<ProcessID, List<Credentials>> sessionCredentials = new HashMap<ProcessID, List<Credentials>>();
		private final Object monitor;

		public Processor(OALCore core, DomainStore domainStore)
		{
			this.monitor = new Object();
			this.core = core;
			this.domainStore = domainStore;
		}

		private void begin(ProcessID processID)
		{
			synchronized(this.monitor)
			{
				this.pendingProcesses.add(processID);
			}
		}

		/**
		 * notifyAll wakes threads in waitComplete, which passes this same monitor to
		 * ConditionWaiter. Removing an ID that is not present changes nothing.
		 */
		private void complete(ProcessID processID)
		{
			synchronized(this.monitor)
			{
				this.pendingProcesses.remove(processID);
				this.monitor.notifyAll();
			}
		}

		/**
		 * An ID that was never begun counts as complete, because only its presence in the pending
		 * set is checked.
		 */
		public boolean isComplete(ProcessID processID)
		{
			synchronized(this.monitor)
			{
				if(this.pendingProcesses.contains(processID))
				{
					return false;
				}

				return true;
			}
		}

		public boolean waitComplete(final ProcessID processID, int timeToWait)
		{
			return ConditionWaiter.waitForCondition(new WaitCondition()
			{
				@Override
				public boolean isDoneWaiting()
				{
					synchronized(Processor.this.monitor)
					{
						return !Processor.this.pendingProcesses.contains(processID);
					}
				}
			}, this.monitor, timeToWait);
		}

		/**
		 * The ID is marked pending before the core processes the operation; otherwise a fast
		 * response could complete it first, and the later begin would leave it pending.
		 */
		public ProcessID beginRemoteDomainDiscovery(Credentials credentials, Domain remoteDomainID, OperationProcessor fallback, int timeToLive)
		{
			ProcessID processID = new ProcessID();
			this.begin(processID);

			RemoteDomainOperation discover = new RemoteDomainOperation(
					new State(core, this, core.createOperationID(), timeToLive),
					remoteDomainID,
					new KeyRequest(EncryptionUtil.createRandomNonce(8), credentials.getIdentification(), null),
					credentials, null, fallback);
			discover.setProcessID(processID);
			this.core.process(discover);

			return processID;
		}

		public ProcessID beginSession(Credentials initiator, Credentials responder, OperationProcessor fallback, int timeToLive)
		{
			ProcessID processID = new ProcessID();

			this.begin(processID);

			KeyRequest request1 = new KeyRequest(EncryptionUtil.createRandomNonce(8), initiator.getIdentification(), null);
			KeyRequest request2 = new KeyRequest(EncryptionUtil.createRandomNonce(8), responder.getIdentification(), null);

			DOFSecurityMode mode = DOFSecurityMode.CCM.create(Algorithm.AES, Strength._256, 4, true);
			int duration = 255;

			BufferedPacket buffer = new BufferedPacket();

			try
			{
				request1.marshal(DOFMarshalContext.COMMAND, null, buffer);
			}
			catch(DOFMarshalException e)
			{
				if(Log.isLogError())
				{
					Log.message("DomainStore", Log.Level.ERROR, "Marshal failure", e);
				}
				complete(processID);
				return processID;
			}

			buffer.putByteArray(mode.getBytes());
			buffer.putByte(duration);

			byte[] i = buffer.readPacket();

			SessionRequest sessionRequest = new SessionRequest();
			// 255 & 0x00FF is still 255, which fits in the short field.
			sessionRequest.duration = (short)(duration & 0x00FF);
			sessionRequest.mode = mode.getBytes();
			sessionRequest.initiator = request1;
			sessionRequest.I = i;
			sessionRequest.i_length = i.length;
			sessionRequest.i_offset = 0;
			sessionRequest.responder = request2;

			State operationState = new State(core, this, core.createOperationID(), timeToLive);

			SessionOperation options = new SessionOperation(operationState, sessionRequest, responder, fallback);
			options.setProcessID(processID);

			// Stored before core.process so that sendResponse can find the pair however quickly
			// the response arrives.
			synchronized(this.sessionCredentials)
			{
				this.sessionCredentials.put(processID, Arrays.asList(initiator, responder));
			}
			this.core.process(options);
			return processID;
		}

		@Override
		public void sendResponse(OALOperation operation)
		{
			if(operation instanceof SessionOperation)
			{
				// getCommandOperation yields the original command, which carries the ProcessID set
				// in beginSession.
				SessionOperation sessionOp = (SessionOperation)((SessionOperation)operation).getCommandOperation();
				ProcessID processID = sessionOp.getProcessID();
				boolean result = false;

				try
				{
					result = sessionOp.getSessionResponse() != null;
				}
				catch (Exception e)
				{
					if(Log.isLogError())
					{
						Log.message("DomainStore", Log.Level.ERROR, "SessionResponse failure", e);
					}
				}

				if (result)
				{
					List<Credentials> session = null;

					synchronized(this.sessionCredentials)
					{
						session = this.sessionCredentials.get(processID);
					}

					if(session != null && session.size() == 2)
					{
						this.domainStore.setValidSession(session.get(0), session.get(1));
					}
				}

				// Completed whether or not the session succeeded, so waiters are always released.
				this.complete(processID);
			}
			else if(operation instanceof RemoteDomainOperation)
			{
				ProcessID processID = null;
				try
				{
					RemoteDomainOperation domainOperation = (RemoteDomainOperation) ((RemoteDomainOperation) operation).getCommandOperation();
					processID = domainOperation.getProcessID();
					// The follow-up state reuses the remaining time, so both steps of one
					// discovery share a single time budget.
					int secondsToLive = domainOperation.getTimeRemaining();

					LocalDomainOperation remoteOperation = new LocalDomainOperation(
							new State(this.core, this, this.core.createOperationID(), secondsToLive), 
							domainOperation.getDomain(), 
							domainOperation.getRemoteDomainRequest(), 
							domainOperation.getRemoteDomainResponse(), 
							domainOperation.getCredentials(),
							domainOperation.getFallback());
					remoteOperation.setProcessID(processID);
					this.core.process(remoteOperation);
				}
				catch(Exception e)
				{
					if(Log.isLogError())
					{
						Log.message("DomainStore", Log.Level.ERROR, "RemoteDomainOperation failure", e);
					}
					this.complete(processID);
				}
			}
			else if(operation instanceof LocalDomainOperation)
			{
				ProcessID processID = null;
				try
				{
					LocalDomainOperation domainOperation = (LocalDomainOperation) ((LocalDomainOperation) operation).getCommandOperation();
					processID = domainOperation.getProcessID();
					Credentials initialCredentials = domainOperation.getInitiatorCredentials();
					int rdid = domainOperation.getLocalDomainResponse().remoteDomainIdentifier;
					Credentials resultCredentials = domainOperation.getRemoteCredentials();

					// If the result credentials are already registered, the relation is recorded
					// and the process completed right here in the callback.
					if (this.domainStore.isKnownCredentials(resultCredentials))
					{
						this.domainStore.setRelatedData(initialCredentials, resultCredentials, rdid);
						this.complete(processID);
					}
					else
					{
						// Registering unknown credentials can start further discoveries and wait
						// on them, so it runs on the thread pool rather than in this callback.
						poolRegisterCredentials(domainOperation, initialCredentials, rdid, resultCredentials, processID);
					}
				}
				catch (Exception e)
				{
					if(Log.isLogError())
					{
						Log.message("DomainStore", Log.Level.ERROR, "LocalDomainOperation failure", e);
					}
					this.complete(processID);
				}
			}
			else if(operation instanceof RejectOperation)
			{
				RejectOperation rejectOperation = (RejectOperation) operation;
				OALOperation reason = rejectOperation.getCommandOperation();

				// A rejected session records nothing and only releases its waiters.
				if(reason instanceof SessionOperation)
				{
					SessionOperation sessionOp = (SessionOperation) reason;
					ProcessID processID = sessionOp.getProcessID();
					this.complete(processID);
				}
				else if(reason instanceof RemoteDomainOperation)
				{
					RemoteDomainOperation domainOperation = (RemoteDomainOperation) reason;
					ProcessID processID = domainOperation.getProcessID();
					Credentials credentials = domainOperation.getCredentials();
					Domain domainID = domainOperation.getDomain();
					this.domainStore.setNotRelated(credentials, domainID);
					this.complete(processID);
				}
				else if(reason instanceof LocalDomainOperation)
				{
					LocalDomainOperation domainOperation = (LocalDomainOperation) reason;
					ProcessID processID = domainOperation.getProcessID();
					Credentials initialCredentials = domainOperation.getInitiatorCredentials();
					// The not-related domain is the one named in the local request, recorded
					// against the initiator's entry.
					Domain domainID = domainOperation.getLocalDomainRequest().remoteDomain;
					this.domainStore.setNotRelated(initialCredentials, domainID);
					this.complete(processID);
				}

				rejectOperation.getCommandOperation();
			}
		}

		/**
		 * The result credentials are registered before setRelatedData, because setRelatedData
		 * throws unless both credentials resolve to an entry. complete runs on both the success
		 * and the failure path, so the process never stays pending.
		 */
		private void poolRegisterCredentials(final LocalDomainOperation ldo, final Credentials initialCreds, final int rdid, final Credentials resCreds, final ProcessID processID)
		{
			this.core.getThreadPool().submit(new AsyncRunnable()
			{
				public void run()
				{
					try
					{
						domainStore.registerCredentials(resCreds, ldo.getFallback());
						domainStore.setRelatedData(initialCreds, resCreds, rdid);
						complete(processID);
					}
					catch (Exception e)
					{
						if(Log.isLogError())
						{
							Log.message("DomainStore", Log.Level.ERROR, "Register and relate failure", e);
						}
						complete(processID);
					}
				}

				public String getName()
				{
					return "AsyncRegisterAndSetRelatedData";
				}
			});
		}

		/**
		 * This and the methods below give fixed answers, null or false, except
		 * isSameAs(OperationSource), which compares by identity.
		 */
		public OALSecurityScope getInboundScope(DOFPermission permission)
		{
			return null;
		}

		@Override
		public OperationProcessor getOperationProcessor()
		{
			return null;
		}

		@Override
		public DOFObjectID.Source getInboundSourceID()
		{
			return null;
		}

		@Override
		public boolean isCompatible(OALSecurityScope scope)
		{
			return false;
		}

		@Override
		public String getName()
		{
			return null;
		}

		@Override
		public boolean isSameAs(OperationProcessor oPr)
		{
			return false;
		}

		@Override
		public boolean isSameAs(OperationSource oSrc)
		{
			return oSrc == this;
		}

		@Override
		public boolean isBetter(OperationSource oSrc)
		{
			return false;
		}
	}
}
