/*
 * Represents one named authenticator within a core, acting as an operation processor with no
 * connection of its own. Incoming operations run asynchronously on the core's auth thread pool,
 * while sendToChannel pushes an operation out through the first connection holding credentials for
 * this authenticator's domain. The definition is held in a replaceable ImmutableData, and update
 * rebuilds the working Authenticator. Construction registers the name with the core's
 * unique-naming registry and destroy removes it. Data is the mutable form, ImmutableData the
 * serializable snapshot, and State a fixed view that adds availability.
 */
package org.calrarex.internal.core;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.calrarex.internal.protocol.security.Authenticator;
import org.calrarex.internal.protocol.trp.TRPRouter;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAuthenticator;
import org.calrarex.oal.DOFImmutable;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.security.DOFPermission;

public class OALAuthenticator implements OperationProcessor, UniqueNaming.Nameable
{
	public static final String DEFAULT_NAME = "auth";

	/**
	The user-provided authenticator
	 */
	private final DOFAuthenticator dofAuthenticator;
	/**
	The replaceable definition of this authenticator
	 */
	private volatile ImmutableData authData;

	private volatile Authenticator authenticator;

	private final Object authenticatorMonitor = new Object();

	//***************************************************************************************************

	private final OALCore core;
	/**
	 * A plain field; isDestroyed() also reports true once the core itself is destroyed.
	 */
	private boolean isDestroyed = false;

	//***************************************************************************************************

	public OALAuthenticator(DOFAuthenticator dofAuthenticator, OALCore core, DOFAuthenticator.Config primaryConfig, final ImmutableData authData)
	{
		this.dofAuthenticator = dofAuthenticator;
		this.core = core;
		this.authData = authData;

		if (primaryConfig.getStorage() != null)
		{
			// Without storage in the config, no Authenticator is created here, so isAvailable
			// stays false until update supplies one.
			authenticator = new Authenticator(core, primaryConfig);
		}
		
		// Registers the name with the core; destroy later removes it.
		core.authUniqueNaming.addName(authData.name);
	}
	
	public void destroy()
	{
		// Once the flag below is set, process drops every operation.
		core.removeAuthenticator(this);
		isDestroyed = true;
		core.authUniqueNaming.removeName(getName());
	}

	@Override
	public boolean isDirected() { return true; }

	@Override
	public boolean isInterestProcessor() { return false; }

	public DOFAuthenticator getDOFAuthenticator()
	{
		return dofAuthenticator;
	}

	public DOFAuthenticator.State getState()
	{
		// Copies the data and samples availability now, so the returned State does not follow
		// later update or destroy calls.
		return new State(new ImmutableData(authData), isAvailable());
	}

	@Override
	public OALSecurityScope getOutboundScope() { return null; }

	@Override
	public OALSecurityScope getOutboundScope(DOFPermission permission) { return null; }

	@Override
	public void process(OALOperation.Queue queue)
	{
		//this has no connection, so no queueing is required.
	}

	@Override
	public void process(OALOperation operation) 
	{
		// Operations are dropped without notice when this authenticator or its core is destroyed.
		if (isDestroyed())
		{
			return;
		}

		poolProcess(operation);
	}

	private void poolProcess(final OALOperation operation)
	{
		// Operations run on the auth pool rather than the caller's thread, so process returns
		// before the operation has run.
		core.getAuthThreadPool().submit(new AsyncRunnable()
		{
			@Override
			public void run()
			{
				// A ProcessException thrown here is discarded and never reaches the submitter.
				try
				{
					//we have no connection, so we are not processing for the underlying connection.
					operation.process(OALAuthenticator.this);
				}
				catch (OALOperation.ProcessException ignore) { }
			}

			@Override
			public String getName()
			{
				// The task name is the operation's core name plus a fixed suffix.
				return operation.getState().getCore().getName() + "-OALAuthenticator.getAsyncProcess";
			}
		});
	}

	@Override
	public void obtainInboundPermissionAndProcess(OALOperation operation, ArrayList<DOFPermission> permissions)
	{
		//should it ever be appropriate to notify a permission check? (NO)
	}

	@Override
	public boolean isCompatible(OALSecurityScope scope)
	{
		// No security scope is ever reported as compatible with this processor.
		return false;
	}

	@Override
	public Map<Class<? extends Router>, Object> getRouters()
	{
		// A one-entry map whose only key is TRPRouter.class, mapped to null.
		Map<Class<? extends Router>, Object> out = new HashMap<Class<? extends Router>, Object>(1);
		out.put(TRPRouter.class, null);
		return out;
	}

	public Authenticator getAuthenticator()
	{
		// Reads under the same monitor that update writes under.
		synchronized (authenticatorMonitor)
		{
			return authenticator;
		}
	}

	public void sendToChannel(OALOperation operation)
	{
		//go through existing connections to locate channel that talks to our domain ID
		for (OALConnection connection : core.getConnections())
		{
			// Connections the core cannot resolve to a SharedConnection are skipped.
			SharedConnection c = core.resolve(connection);
			// A connection qualifies if it has either domain credentials or a single credential
			// for this authenticator's domain.
			if ( (c != null) && ( (c.getDomainCredentials(authData.domainID) != null) || (c.getCredential(authData.domainID) != null) ) )
			{
				try
				{
					operation.process(c);
				}
				catch (OALOperation.ProcessException ignore) { }
				// Stops at the first matching connection, even if processing threw; with no match,
				// the operation is dropped without notice.
				return;
			}
		}
	}

	@Override
	public boolean isInternal()
	{
		return true;
	}

	@Override
	public boolean isDestroyed()
	{
		return core.isDestroyed() || isDestroyed;
	}

	//***************************************************************************************************
	public void update(DOFAuthenticator.Config primaryConfig, ImmutableData newAuthData)
	{
		// The data is replaced first, outside the monitor, and the Authenticator afterward under
		// it.
		authData = newAuthData;

		synchronized (authenticatorMonitor)
		{
			// Unlike the constructor, this always builds an Authenticator, even when the config
			// has no storage.
			authenticator = new Authenticator(core, primaryConfig);
		}
	}

	public DOFObjectID.Domain getDomainID()
	{
		return authData.domainID;
	}

	public DOF getDOF()
	{
		return core.getDOF();
	}

	public boolean isAvailable()
	{
		// True only if neither this authenticator nor its core is destroyed, an Authenticator
		// exists, and that Authenticator reports itself available.
		return !isDestroyed() && (authenticator != null) && authenticator.isAvailable();
	}

	@Override
	public String getName()
	{
		return authData.name;
	}

	@Override
	public String toString()
	{
		return "Authenticator: " + getName();
	}

	/**
	 * The mutable form, used to build an ImmutableData; its fields are public and not checked.
	 */
	public static final class Data
	{
		public DOFObjectID.Domain domainID;
		public short maxGrantLifetime;
		public boolean isDebug;
		public byte authenticatorID;
		public String name;

		public Data(DOFObjectID.Domain domainID, byte authenticatorID)
		{
			// Defaults: no name, debug off, and a maxGrantLifetime of 24*60 = 1440.
			name = null;
			this.domainID = domainID;
			this.authenticatorID = authenticatorID;
			this.isDebug = false;
			this.maxGrantLifetime = (24 * 60);
		}

		public Data(ImmutableData immutable)
		{
			this.name = immutable.name;
			this.domainID = immutable.domainID;
			this.maxGrantLifetime = immutable.maxGrantLifetime;
			this.isDebug = immutable.isDebug;
			this.authenticatorID = immutable.authenticatorID;
		}
	}

	/**
	 * Serializable snapshot of an authenticator's definition. equals and hashCode cover domainID,
	 * maxGrantLifetime, isDebug and authenticatorID but not name, so two snapshots that differ
	 * only by name are equal.
	 */
	public static final class ImmutableData implements DOFImmutable, Serializable
	{
		private static final long serialVersionUID = -8802655512812148948L;

		public final DOFObjectID.Domain domainID;
		public final short maxGrantLifetime;
		public final boolean isDebug;
		public final byte authenticatorID;
		/**
		Friendly name for this authenticator.
		 */
		public final String name;

		public ImmutableData(Data mutable)
		{
			this.domainID = mutable.domainID;
			this.maxGrantLifetime = mutable.maxGrantLifetime;
			this.isDebug = mutable.isDebug;
			this.authenticatorID = mutable.authenticatorID;
			this.name = mutable.name;
		}

		public ImmutableData(ImmutableData original)
		{
			this.domainID = original.domainID;
			this.maxGrantLifetime = original.maxGrantLifetime;
			this.isDebug = original.isDebug;
			this.authenticatorID = original.authenticatorID;
			this.name = original.name;
		}

		@Override
		public boolean equals(Object o)
		{
			if ( this == o )
			{
				return true;
			}
			if ( (o == null) || (getClass() != o.getClass()) )
			{
				return false;
			}

			ImmutableData that = (ImmutableData) o;

			if ( isDebug != that.isDebug )
			{
				return false;
			}
			if ( maxGrantLifetime != that.maxGrantLifetime )
			{
				return false;
			}
			if ( authenticatorID != that.authenticatorID )
			{
				return false;
			}
			// Two null domain IDs count as equal.
			return ! (domainID != null ? !domainID.equals(that.domainID) : (that.domainID != null) );

		}

		@Override
		public int hashCode()
		{
			int result = 0;
			result = 31 * result + (domainID != null ? domainID.hashCode() : 0);
			// Each field is folded in with a factor of 31, starting from 0; for example, a null
			// domain, lifetime 1440, no debug and ID 0 give 31*(31*(31*1440)).
			result = 31 * result + (int) maxGrantLifetime;
			result = 31 * result + (isDebug ? 1 : 0);
			result = 31 * result + (int) authenticatorID;
			return result;
		}

		private void writeObject(ObjectOutputStream out) throws IOException
		{
			out.defaultWriteObject();
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			in.defaultReadObject();
		}

		/**
		 * Replaces the deserialized instance with a copy made by the copy constructor, and
		 * rethrows any exception from it as an InvalidObjectException.
		 */
		private Object readResolve() throws ObjectStreamException
		{
			try
			{
				return new ImmutableData(this);
			}
			catch (Exception e)
			{
				throw new InvalidObjectException(e.getMessage());
			}
		}
	}

	/**
	 * A fixed view of one authenticator, whose values never change after construction.
	 */
	public static class State implements DOFAuthenticator.State, DOFImmutable
	{
		private final ImmutableData authData;
		private final boolean isAvailable;

		public State(ImmutableData authData, boolean isAvailable)
		{
			this.authData = authData;
			this.isAvailable = isAvailable;
		}

		@Override
		public DOFObjectID.Domain getDomainID()
		{
			return authData.domainID;
		}

		@Override
		public short getMaxGrantLifetime()
		{
			return authData.maxGrantLifetime;
		}

		@Override
		public short getAuthenticatorIdentifier()
		{
			// The byte widens to short with its sign, so an authenticatorID of (byte) 0xFF reads
			// as -1.
			return authData.authenticatorID;
		}

		@Override
		public boolean isDebug()
		{
			return authData.isDebug;
		}

		@Override
		public String getName()
		{
			return authData.name;
		}

		@Override
		public boolean isAvailable()
		{
			return isAvailable;
		}

		public ImmutableData getAuthData()
		{
			return authData;
		}
	}
}
