/*
 * Reports the audit lifecycle of one shared connection to a DOFAuditListener. opened() asks the
 * listener for a ticket, update() periodically sends connectionUpdate while a ticket is held, and
 * closed() sends either connectionClosed or connectionFailed, never both. updateMonitor serialises
 * these methods around the ticket, lastUpdate and the two flags. Every listener call goes through
 * CallbackHandling.CallbackInvoker.tryCallback, so a throwing listener is logged and the audit
 * method returns normally.
 */
package org.calrarex.internal.core;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAuditListener;
import org.calrarex.oal.DOFConnection;

public class AuditState
{
	private final DOFAuditListener auditListener;
	/**
	 * Opaque value from connectionOpened; while null, update() does nothing and closed() cannot
	 * send connectionClosed.
	 */
	private Object ticket;
	/**
	 * Flipped to true by the first closed() that fires a callback; getAndSet makes later closed()
	 * calls silent and stops opened() and update().
	 */
	private final AtomicBoolean calledClosedOrFailed = new AtomicBoolean(false);
	private final AtomicBoolean calledOpened = new AtomicBoolean(false);
	private final SharedConnection sharedConnection;
	/**
	 * Lower bound, in milliseconds, on the interval between connectionUpdate calls: a listener
	 * period of 10 is used as 33.
	 */
	private static final int MIN_AUDIT_PERIOD = 33;
    private static final int DEFAULT_PERIOD_WAIT = 60000;
    /**
     * Stays null until getAuditPeriod first returns; it is re-read each time the current period
     * has elapsed.
     */
    private AtomicInteger period;
	private final Object updateMonitor = new Object();
	private long lastUpdate;

	public AuditState(SharedConnection sharedConnection, DOFAuditListener auditListener)
	{
		this.sharedConnection = sharedConnection;
		this.auditListener = auditListener;
	}

	/**
	 * Returns the listener's ticket, or null without calling the listener for an insecure inbound
	 * connection on a server that wants security; once closed() has reported, it returns the
	 * existing ticket without a new callback.
	 */
	public Object opened() throws Exception
	{
		synchronized (updateMonitor)
		{
			if (this.sharedConnection.getDirection() == DOFConnection.Direction.INBOUND)
			{
				DOF.SecurityDesire asd = this.sharedConnection.getAssociatedServer().getConfig().getSecurityDesire();
                if (!this.sharedConnection.isSecure() && (asd == DOF.SecurityDesire.SECURE || asd ==
                        DOF.SecurityDesire.SECURE_ANY || asd == DOF.SecurityDesire.SECURE_AUTHENTICATE_ONLY))
                {
                    return null;            // An insecure inbound connection on a secure server is not audited
                }
			}
			if (!calledClosedOrFailed.get())
			{
				// If connectionOpened throws, the invoker swallows it, ticket keeps its earlier
				// value, and calledOpened is still set below.
				new CallbackHandling.CallbackInvoker(this.sharedConnection.getCore(), "DOFAuditListener.connectionOpened")
				{
					public void invoke() throws Exception
					{
						ticket = auditListener.connectionOpened(sharedConnection.getState());
					}
				}.tryCallback();
				calledOpened.set(true);
			}
			return ticket;
		}
	}

	/**
	 * Stamps lastUpdate, then reports once: connectionClosed if opened produced a ticket,
	 * connectionFailed if opened never reached the listener.
	 */
	public void closed()
	{
		synchronized (updateMonitor)
		{
			lastUpdate = OALCore.currentTimeMillis();
			if (calledOpened.get() && ticket != null)
			{
				if (ticket != null && !calledClosedOrFailed.getAndSet(true))
				{
					new CallbackHandling.CallbackInvoker(this.sharedConnection.getCore(), "DOFAuditListener.connectionClosed")
					{
						public void invoke() throws Exception
						{
							auditListener.connectionClosed(ticket, sharedConnection.getState());
						}
					}.tryCallback();
				}
			}
			else if (!calledOpened.get() && !calledClosedOrFailed.getAndSet(true))
			{
				// Reached, for example, for the insecure inbound case in opened(), which returns
				// before calledOpened is set; if opened ran but got a null ticket, neither branch
				// fires.
				new CallbackHandling.CallbackInvoker(this.sharedConnection.getCore(), "DOFAuditListener.connectionFailed")
				{
					public void invoke() throws Exception
					{
						auditListener.connectionFailed(sharedConnection.getState());
					}
				}.tryCallback();
			}
		}
	}

	public void update()
	{
		synchronized (updateMonitor)
		{
			if (ticket == null || calledClosedOrFailed.get())
			{
				return;
			}
		}

		// The time check and period query run outside the lock so a slow getAuditPeriod does not
		// hold updateMonitor.
		final long currentTime = OALCore.currentTimeMillis();
		// Example: period 5000, lastUpdate 10000, now 15000 gives 5000 >= 5000, so the period is
		// re-read and an update may follow.
		if (null == period
				|| currentTime - lastUpdate >= period.get())
		{
			new CallbackHandling.CallbackInvoker(this.sharedConnection.getCore(), "DOFAuditListener.getAuditPeriod")
			{
				public void invoke() throws Exception
				{
					if (AuditState.this.period == null)
					{
						AuditState.this.period = new AtomicInteger(AuditState.this.auditListener.getAuditPeriod());
					}
					else
					{
						AuditState.this.period.set(AuditState.this.auditListener.getAuditPeriod());
					}
				}
			}.tryCallback();
			// A getAuditPeriod that threw on the first query leaves period null; the next update()
			// tries again.
			if (this.period == null)
			{
				return;
			}

			// A zero period skips this update and waits 60000 ms before asking the listener again.
			if (this.period.get() == 0)
			{
                // Set this to a much larger number so if they forget to reset the period they won't
                // get the poll that often, yet future changes will be honored.
				this.period.set(DEFAULT_PERIOD_WAIT);
				this.lastUpdate = currentTime;
				return;
			}
			else
			{
				int thePeriod = Math.max(this.period.get(), MIN_AUDIT_PERIOD);

				synchronized (updateMonitor)
				{
					// Rechecked under the lock with the clamped period so two threads passing the
					// first check do not both send an update.
					if (currentTime - lastUpdate >= thePeriod)
					{
						lastUpdate = currentTime;
						new CallbackHandling.CallbackInvoker(this.sharedConnection.getCore(), "DOFAuditListener.connectionUpdate")
						{
							public void invoke() throws Exception
							{
								auditListener.connectionUpdate(ticket, sharedConnection.getState());
							}
						}.tryCallback();
					}
				}
			}
		}
	}
}
