package org.calrarex.internal.protocol.trp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calrarex.internal.core.DirectedSharedConnection;
import org.calrarex.internal.core.OALAuthenticator;
import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALDomain;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.OperationSource;
import org.calrarex.internal.core.Router;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.core.SharedServer;
import org.calrarex.internal.protocol.security.Authenticator;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.KeyRequest;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFCredentials;
import org.calrarex.oal.DOFDomain;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * This class manages routing information as well as basic TRP operations such
 * as domain validation and domain discovery.
 *
 * <p>
 * <b>TRP Routing: </b> Processors are kept per domain in three stores:
 * authenticators, validated routes and trusted routes. Authenticators and
 * validated routes are preferred over trusted routes when forwarding.
 */
public class TRPRouter implements Router {

  /** Timeout for credential resolution and discovery operations, in milliseconds. */
  private static final int TIMEOUT = 30000;

  private volatile OALCore core;
  private final DomainDiscoverer domainDiscoverer;
  private final DomainProcessorStore authenticators = new DomainProcessorStore();
  private final DomainProcessorStore validated = new DomainProcessorStore();
  private final DomainProcessorStore trusted = new DomainProcessorStore();

  public TRPRouter() {
    this.domainDiscoverer = new DomainDiscoverer(this);
  }

  @Override
  public OALCore getCore() {
    return this.core;
  }

  @Override
  public void setCore(OALCore core) {
    this.core = core;
  }

  @Override
  public boolean knowsAnAS() {
    // Trusted routes do not count, so only a registered authenticator or a validated route makes
    // this true.
    return this.authenticators.getDomainCount() > 0 ||
        this.validated.getDomainCount() > 0;
  }

  @Override
  public void registerProcessor(OperationProcessor processor, Object credentials) {
    if (processor instanceof OALAuthenticator) {
      OALAuthenticator oal_processor = (OALAuthenticator) processor;
      this.authenticators.add(oal_processor.getDomainID(), oal_processor);
    }
    else if (processor instanceof SharedConnection) {
      SharedConnection oal_processor = (SharedConnection) processor;

      // use the connection's own domains if it has any, otherwise fall back
      // to the domains of its associated server
      if (oal_processor.getDomainCredentialsDomainIDs().size() > 0 ||
          oal_processor.getTrustedDomains().size() > 0) {
        for (DOFObjectID.Domain domain : oal_processor.getDomainCredentialsDomainIDs()) {
          // addValidatedProcessor casts to OALChannel, so a SharedConnection passed here must also
          // be an OALChannel. In this branch broadcast domains are added as validated.
          this.addValidatedProcessor(oal_processor, domain);
        }
        for (DOFObjectID.Domain domain : oal_processor.getTrustedDomains()) {
          this.addTrustedProcessor(oal_processor, domain);
        }
      } else if (oal_processor.getAssociatedServer() != null) {
        for (DOFObjectID.Domain domain : oal_processor.getAssociatedServer().getDomainCredentialsDomainIDs()) {
          // broadcast domains are not added as validated routes
          if (!domain.isBroadcast()) {
            this.addValidatedProcessor(oal_processor, domain);
          }
        }
        for (DOFObjectID.Domain domain : oal_processor.getAssociatedServer().getTrustedDomains()) {
          this.addTrustedProcessor(oal_processor, domain);
        }
      }
    }
  }

  @Override
  public void unregisterProcessor(OperationProcessor processor) {
    // This drops the processor from every domain in all three stores. It does not change domain
    // validity as invalidateProcessor does.
    this.authenticators.remove(processor);
    this.validated.remove(processor);
    this.trusted.remove(processor);
  }

  public void validTRPResponseRecieved(OperationProcessor processor, DOFObjectID.Domain domain) {
    if ((processor == null) || (domain == null) || (domain.isBroadcast())) {
      return;
    }
    // only channels are recorded as validated routes
    if (!(processor instanceof OALChannel)) {
      return;
    }

    // add this route as a valid route
    if (!this.validated.exists(domain, processor)) {
      this.validated.add(domain, processor);
    }
    // A pair created just above starts with timestamp 0, so this update must follow the add.
    // Repeated responses refresh the time of an existing route.
    this.validated.updateTimestamp(domain, processor);

    // a validated route is no longer kept as a trusted route
    if (this.trusted.exists(domain, processor)) {
      // This keeps a processor out of the trusted store for a domain once it is validated there.
      // invalidateProcessor moves it back.
      this.trusted.remove(domain, processor);
    }

    // set overall domain as valid now, in 
    // case it wasn't already
    for (OALDomain oal_domain : this.core.getOALDomains(domain)) {
      oal_domain.setValid(true);
    }
  }

  public boolean invalidateProcessor(OperationProcessor processor, DOFObjectID.Domain domain) {
    if ((processor == null) || (domain == null) || (domain.isBroadcast())) {
      return false;
    }

    if (this.validated.exists(domain, processor)) {
      // move from validated to trusted
      this.validated.remove(domain, processor);
      // The route is demoted, not dropped, so it stays available as a trusted forwarder.
      this.trusted.add(domain, processor);

      // Only the validated store is checked. A domain that still has an authenticator is marked
      // invalid when its last validated route goes.
      if (!this.isValidRoute(domain)) {
        // no validated route is left, so the domain is no longer valid
        for (OALDomain oal_domain : this.core.getOALDomains(domain)) {
          oal_domain.setValid(false);
        }
      }

      // True only when the pair was validated. Calling again for the same pair returns false.
      return true;
    } else {
      return false;
    }
  }

  public boolean isValidRoute(DOFObjectID.Domain domain) {
    // Authenticators are not counted, so a domain reachable only through an authenticator reports
    // false here.
    return this.validated.getAllDomains().contains(domain);
  }

  public long getLatestTimestamp(DOFObjectID.Domain domain) {
    // if we have an authenticator for that domain, assume we are currently
    // validated since we don't keep track of timestamps for that case
    if (this.authenticators.getAllDomains().contains(domain)) {
      // Authenticator routes carry no timestamps, so "now" stands in for them and wins over any
      // validated timestamp.
      return System.currentTimeMillis();
    } else {
      // This is 0 when the domain has no validated pair, or none has had its timestamp set yet.
      return this.validated.getLatestTimestamp(domain);
    }
  }

  /**
   * Retrieve all processors that are registered as authenticators.
   *
   * @param domain The domain, or the broadcast domain for all authenticators.
   * @return A list of authenticator processors.
   */
  public List<OperationProcessor> getAuthenticators(DOFObjectID.Domain domain) {
    // The domain must be non-null. Broadcast returns each authenticator once, whatever its
    // domains.
    if (domain.isBroadcast()) {
      return this.authenticators.getAllProcessors();
    } else {
      return this.authenticators.getProcessors(domain);
    }
  }

  /**
   * Retrieves all forwarders for a domain, without duplicates.
   * <p>
   *     Validated forwarders come first, followed by trusted forwarders.
   * </p>
   *
   * @param domain The domain.
   * @param operation The operation to forward.
   * @return A list of all validated and trusted routes.
   */
  public List<OperationProcessor> getAllForwarders(DOFObjectID.Domain domain, OALOperation operation) {
    // order is important here.
    List<OperationProcessor> validated_forwarders = this.getValidatedForwarders(domain, operation);
    List<OperationProcessor> trusted_forwarders = this.getTrustedForwarders(domain);
    List<OperationProcessor> list = new ArrayList<OperationProcessor>();
    // The first occurrence wins, so a processor that is both validated and trusted keeps its
    // validated position. Lookup is linear in the list size.
    for (OperationProcessor processor : validated_forwarders) {
      if (!list.contains(processor)) {
        list.add(processor);
      }
    }
    for (OperationProcessor processor : trusted_forwarders) {
      if (!list.contains(processor)) {
        list.add(processor);
      }
    }
    return list;
  }

  /**
   * Fetches a list of validated route processors.
   *
   * <p>
   * For the broadcast domain, all authenticators followed by all validated
   * processors are returned. Otherwise the authenticators of the domain are
   * returned if there are any, else its validated processors.
   *
   * @param domain The domain.
   * @param operation The operation to forward.
   * @return A list of validated routes.
   */
  public List<OperationProcessor> getValidatedForwarders(DOFObjectID.Domain domain, OALOperation operation) {
    List<OperationProcessor> list = new ArrayList<OperationProcessor>();

    if (domain.isBroadcast()) {
      // Authenticators come before validated processors. A processor in both stores appears twice;
      // getAllForwarders removes the repeat.
      list.addAll(this.authenticators.getAllProcessors());
      list.addAll(this.validated.getAllProcessors());
    } else {
      // Authenticators for the domain replace its validated routes entirely. The two are not
      // merged for a specific domain.
      if ((this.authenticators.getProcessors(domain) != null) &&
          (this.authenticators.getProcessors(domain).size() > 0)) {
        list.addAll(this.authenticators.getProcessors(domain));
      } else {
        List<OperationProcessor> val_list = this.validated.getProcessors(domain);
        if (val_list != null) {
          list.addAll(val_list);
        }
      }
    }

    return list;
  }

  /**
   * Fetches a list of trusted route processors.
   *
   * <p>
   *     For a specific domain, the trusted processors of that domain are
   *     followed by the trusted processors of the broadcast domain.
   * </p>
   *
   * @param domain The domain.
   * @return A list of trusted routes.
   */
  public List<OperationProcessor> getTrustedForwarders(DOFObjectID.Domain domain) {
    List<OperationProcessor> list = new ArrayList<OperationProcessor>();

    // check trusted list
    if (domain.isBroadcast()) {
      list.addAll(this.trusted.getAllProcessors());
    } else {
      List<OperationProcessor> trusted = this.trusted.getProcessors(domain);
      if (trusted != null) {
        for (OperationProcessor t_proc : trusted) {
          list.add(t_proc);
        }
      }
      // add broadcast list too
      trusted = this.trusted.getProcessors(DOFObjectID.DOMAIN_BROADCAST);
      if (trusted != null) {
        for (OperationProcessor t_proc : trusted) {
          list.add(t_proc);
        }
      }
    }

    return list;
  }

  public void addValidatedProcessor(OperationProcessor processor, DOFObjectID.Domain domain) {
    // processors using an AS protocol negotiator are preferred
    if (this.core.globalFactory.getOALProtocolNegotiator(((OALChannel)processor).getConfig().getProtocolNegotiator())
        .isASProtocolNegotiator()) {
      // An AS-negotiator route goes to the front so it is returned before older routes for every
      // domain. A pair that already exists keeps its position, so re-registering does not promote
      // it.
      this.validated.addToFront(domain, processor);
    } else {
      this.validated.add(domain, processor);
    }
  }

  public void removeValidatedProcessor(OperationProcessor processor, DOFObjectID.Domain domain) {
    this.validated.remove(domain, processor);
  }

  public void addTrustedProcessor(OperationProcessor processor, DOFObjectID.Domain domain) {
    this.trusted.add(domain, processor);
  }

  public void removeTrustedProcessor(OperationProcessor processor, DOFObjectID.Domain domain) {
    this.trusted.remove(domain, processor);
  }

  public void beginDiscoverDomains(OperationProcessor processor, DOFDomain.Config config) {
    // Discovery runs on the core thread pool, and this call returns at once. Failures inside
    // discover are logged, not thrown to the caller.
    this.core.getThreadPool().submit(new AsyncBeginDiscoverDomains(this.domainDiscoverer, processor, config));
  }

  /**
   * Background/async use only.
   */
  public static class AsyncBeginDiscoverDomains extends AsyncRunnable {

    private final DomainDiscoverer discoverer;
    private final org.calrarex.internal.core.OperationProcessor processor;
    private final org.calrarex.oal.DOFDomain.Config config;

    public AsyncBeginDiscoverDomains(DomainDiscoverer discoverer,
    org.calrarex.internal.core.OperationProcessor processor, DOFDomain.Config config) {
      this.discoverer = discoverer;
      this.processor = processor;
      this.config = config;
    }

    @Override
    public String getName() {
      return "AsyncBeginDiscoverDomains";
    }

    @Override
    public void run() {
      this.discoverer.discover(this.processor, this.config);
    }
  }

  /**
   * The domain/processor pair. Used internally by DomainProcessorStore.
   */
  private static final class DomainProcessor {

    private final DOFObjectID.Domain domain;
    private final OperationProcessor processor;
    // the last time this route was validated
    private long timestamp;

    public DomainProcessor(DOFObjectID.Domain domain, OperationProcessor processor) {
      this.processor = processor;
      this.domain = domain;
    }

    public DOFObjectID.Domain getDomain() {
      return this.domain;
    }

    public OperationProcessor getProcessor() {
      return this.processor;
    }

    public long getTimestamp() {
      return this.timestamp;
    }

    public void updateTimestamp() {
      this.timestamp = System.currentTimeMillis();
    }
  }

  /**
   * Contains all needed methods and objects to store and maintain
   * domain/processor pairs.
   */
  public static final class DomainProcessorStore {

    /**
     * All pairs of one store live in a single list guarded by monitor. Every lookup is a linear
     * scan, and list order is forwarding order.
     */
    private final List<DomainProcessor> domainProcessors = new ArrayList<DomainProcessor>();
    private final Object monitor = new Object();

    /**
     * @param domain    The domain.
     * @param processor The processor.
     * @return True if a pair exists. False otherwise.
     */
    public boolean exists(DOFObjectID.Domain domain, OperationProcessor processor) {
      synchronized (this.monitor) {
        for (DomainProcessor dp : this.domainProcessors) {
          if (dp.getDomain().equals(domain) && dp.getProcessor().equals(processor)) {
            return true;
          }
        }
      }
      return false;
    }

    private DomainProcessor get(DOFObjectID.Domain domain, OperationProcessor processor) {
      synchronized (this.monitor) {
        for (DomainProcessor dp : this.domainProcessors) {
          if (dp.getDomain().equals(domain) && dp.getProcessor().equals(processor)) {
            return dp;
          }
        }
      }
      return null;
    }

    /**
     * Creates a domain/processor pair.
     *
     * @param domain    The domain.
     * @param processor The processor.
     */
    public void add(DOFObjectID.Domain domain, OperationProcessor processor) {
      synchronized (this.monitor) {
        // exists() takes the same monitor again; Java monitors are reentrant, so this does not
        // deadlock. At most one pair per domain/processor is kept.
        if (this.exists(domain, processor) == false) {
          this.domainProcessors.add(new DomainProcessor(domain, processor));
        }
      }
    }

    /**
     * Creates a domain/processor pair and puts it to the front of the list.
     *
     * @param domain    The domain.
     * @param processor The processor.
     */
    public void addToFront(DOFObjectID.Domain domain, OperationProcessor processor) {
      // an existing pair keeps its current position
      synchronized (this.monitor) {
        if (this.exists(domain, processor)) {
          return;
        }
        this.domainProcessors.add(0, new DomainProcessor(domain, processor));
      }
    }

    /**
     * Sets the timestamp of a domain/processor pair to the current time.
     *
     * @param domain    The domain.
     * @param processor The processor.
     */
    public void updateTimestamp(DOFObjectID.Domain domain, OperationProcessor processor) {
      DomainProcessor owner;
      synchronized (this.monitor) {
        owner = this.get(domain, processor);
        if (owner != null) {
          owner.updateTimestamp();
        }
      }
    }

    /**
     * Remove a processor from all domain routes.
     *
     * @param processor The processor.
     */
    public void remove(OperationProcessor processor) {
      synchronized (this.monitor) {
        // The scan runs backwards so removing an index does not shift entries not yet visited.
        for (int i = this.domainProcessors.size() - 1; i >= 0; --i) {
          if (this.domainProcessors.get(i).getProcessor().equals(processor)) {
            this.domainProcessors.remove(i);
          }
        }
      }
    }

    /**
     * Remove a processor from a domain route.
     *
     * @param domain    The domain.
     * @param processor The processor.
     */
    public void remove(DOFObjectID.Domain domain, OperationProcessor processor) {
      synchronized (this.monitor) {
        for (int i = this.domainProcessors.size() - 1; i >= 0; --i) {
          if (this.domainProcessors.get(i).getProcessor().equals(processor) &&
              this.domainProcessors.get(i).getDomain().equals(domain)) {
            this.domainProcessors.remove(i);
          }
        }
      }
    }

    /**
     * Get all processors that work through a specific domain/route.
     *
     * @param domain The domain that forwards the processors.
     * @return A list of processors that can use a domain as a route.
     */
    public List<OperationProcessor> getProcessors(DOFObjectID.Domain domain) {
      synchronized (this.monitor) {
        List<OperationProcessor> processors = new ArrayList<OperationProcessor>();
        // A new list is returned every time, empty when nothing matches and never null. Callers
        // may change it without touching the store.
        for (DomainProcessor dp : this.domainProcessors) {
          if (dp.getDomain().equals(domain)) {
            processors.add(dp.getProcessor());
          }
        }
        return processors;
      }
    }

    /**
     * Get latest timestamp.
     *
     * @param domain The domain.
     * @return The latest timestamp.
     */
    public long getLatestTimestamp(DOFObjectID.Domain domain) {
      // The result is 0 when no pair matches or none has been timestamped.
      long latest = 0L;
      synchronized (this.monitor) {
        for (DomainProcessor dp : this.domainProcessors) {
          if (dp.getDomain().equals(domain)) {
            if (dp.getTimestamp() > latest) {
              latest = dp.getTimestamp();
            }
          }
        }
      }
      return latest;
    }

    /**
     * Get all domains that this processor can work with.
     *
     * @param processor The processor.
     * @return A list of all domains that this processor can work with.
     */
    public List<DOFObjectID.Domain> getDomains(OperationProcessor processor) {
      synchronized (this.monitor) {
        List<DOFObjectID.Domain> domains = new ArrayList<DOFObjectID.Domain>();
        for (DomainProcessor dp : this.domainProcessors) {
          if (dp.getProcessor().equals(processor)) {
            domains.add(dp.getDomain());
          }
        }
        return domains;
      }
    }

    /**
     * Get all processor that has at least one domain route.
     *
     * @return A list of all processor that has at least one domain route.
     */
    public List<OperationProcessor> getAllProcessors() {
      synchronized (this.monitor) {
        List<OperationProcessor> list = new ArrayList<OperationProcessor>();
        for (DomainProcessor dp : this.domainProcessors) {
          // Each processor appears once, in order of its first pair.
          if (!list.contains(dp.getProcessor())) {
            list.add(dp.getProcessor());
          }
        }
        return list;
      }
    }

    /**
     * Get all domains that have at least one domain route.
     *
     * @return A list of all domains that have at least one domain route.
     */
    public List<DOFObjectID.Domain> getAllDomains() {
      synchronized (this.monitor) {
        List<DOFObjectID.Domain> list = new ArrayList<DOFObjectID.Domain>();
        for (DomainProcessor dp : this.domainProcessors) {
          if (!list.contains(dp.getDomain())) {
            list.add(dp.getDomain());
          }
        }
        return list;
      }
    }

    /**
     * Get count of total domains.
     *
     * @return Count of total domains
     */
    public int getDomainCount() {
      // The domain list is rebuilt on each call, which is linear to quadratic in the number of
      // pairs.
      return this.getAllDomains().size();
    }

    /**
     * Get count of total processors.
     *
     * @return Count of total processors
     */
    public int getProcessorCount() {
      return this.getAllProcessors().size();
    }
  }

  /**
   * Discovers domains reachable over a processor. A remote domain request is
   * sent first, followed by a local domain request for the discovered domain.
   * Each discovered domain is announced once per discovery and its route is
   * marked as validated.
   */
  private static class DomainDiscoverer implements OperationSource, OALOperation.Tracker {

    private final TRPRouter router;
    private final Map<OALOperation, DiscoveryState> discoveryStates
        = new HashMap<OALOperation, DiscoveryState>();

    public DomainDiscoverer(TRPRouter router) {
      this.router = router;
    }

    public void discover(OperationProcessor processor, DOFDomain.Config config) {
      try {
        if (DOF.Log.isLogTrace()) {
          DOF.Log.message(
              DOF.Log.Level.TRACE,
              "Discovering domains with " + config.getCredentials() + " on " + processor);
        }

        // create a state tracker for this discovery so it can be continued
        // later when we get other responses
        DiscoveryState state = new DiscoveryState(config, processor);

        // make sure credentials are resolved
        Credentials creds = this.router.getCore().globalFactory.getInternalCredentials(config.getCredentials());
        // Resolution blocks the pool thread for up to TIMEOUT (30000 ms).
        if (!creds.isResolved()) {
          if (DOF.Log.isLogTrace()) {
            DOF.Log.message(DOF.Log.Level.TRACE, "Discovery credentials not resolved yet. Resolving.");
          }

          creds.resolve(this.router.getCore(), processor, TRPRouter.TIMEOUT);

          if (DOF.Log.isLogTrace()) {
            DOF.Log.message(DOF.Log.Level.TRACE, "Discovery credentials resolved.");
          }
        }

        // create the key request and the remote domain operation
        KeyRequest key_request = new KeyRequest(EncryptionUtil.createRandomNonce(8), creds.getIdentification(), null);

        OALOperation.State invoked_state =
            new OALOperation.State(
                this.router.getCore(), this, this.router.getCore().createOperationID(), TRPRouter.TIMEOUT);
        RemoteDomainOperation remote_operation =
            new RemoteDomainOperation(invoked_state, DOFObjectID.DOMAIN_BROADCAST, key_request, creds, processor, null);
        remote_operation.setTracker(this);

        // keep the initial request around for the responses
        state.remoteCommand = remote_operation;

        // add to list of pending discoveries before process(), so a response can find it
        this.setDiscoveryState(remote_operation, state);
        this.router.getCore().process(remote_operation);

        if (DOF.Log.isLogTrace()) {
          DOF.Log.message(
              DOF.Log.Level.TRACE,
              "Request remote domain sent with creds " + config.getCredentials() + " on " + processor);
        }
      } catch (Exception ex) {
        if (DOF.Log.isLogError()) {
          DOF.Log.message(DOF.Log.Level.ERROR, "Domain discovery failed with exception", ex);
        }
      }
    }

    @Override
    public void sendResponse(OALOperation operation) {
      if (operation instanceof RemoteDomainOperation) {
        this.processRemoteDomainResponse((RemoteDomainOperation) operation);
      } else if (operation instanceof LocalDomainOperation) {
        this.processLocalDomainResponse((LocalDomainOperation) operation);
      } else if ((operation instanceof RejectOperation) && DOF.Log.isLogTrace()) {
        DOF.Log.message(DOF.Log.Level.TRACE, "Discovery rejected for command: " + operation.getCommandOperation());
      }
    }

    private void processRemoteDomainResponse(RemoteDomainOperation operation) {
      try {
        DiscoveryState state = this.getDiscoveryState(operation);
        if (state == null) {
          // A response with no stored state cannot be continued. The exception is caught below and
          // only logged.
          throw new DOFSecurityException(402, "No discovery state found. " +
              operation.getState().getOperationID());
        }

        if (DOF.Log.isLogTrace()) {
          DOF.Log.message(
              DOF.Log.Level.TRACE,
              "Request remote domain response recieved for " +
                  state.config.getCredentials() + " on " + state.processor);
        }

        OALCore core = this.router.getCore();

        // create a local domain operation with the credentials of the
        // original command and the remote domain request/response
        Authenticator.RemoteDomainRequest remote_request = operation.getRemoteDomainRequest();
        Authenticator.RemoteDomainResponse remote_response = operation.getRemoteDomainResponse();
        // Credentials come from the original remote command, not the response. This cast relies on
        // every RemoteDomainOperation response answering a RemoteDomainOperation command.
        Credentials remote_creds = ((RemoteDomainOperation) operation.getCommandOperation()).getCredentials();

        OALOperation.State remote_domain_state =
            new OALOperation.State(core, this, core.createOperationID(), TRPRouter.TIMEOUT);
        LocalDomainOperation local_operation =
            new LocalDomainOperation(
                remote_domain_state, remote_response.discoveredDomain, remote_request, remote_response, remote_creds,
                null);
        local_operation.setTracker(this);

        // The state is registered before process() so the local response can find it. The same
        // DiscoveryState is shared with the remote step, so the discovered set covers the whole
        // discovery.
        this.setDiscoveryState(local_operation, state);

        if (DOF.Log.isLogTrace()) {
          DOF.Log.message(
              DOF.Log.Level.TRACE,
              "Request local domain sent for discovered domain " +
                  remote_response.discoveredDomain);
        }

        core.process(local_operation);
      } catch (Exception ex) {
        if (DOF.Log.isLogError()) {
          DOF.Log.message(DOF.Log.Level.ERROR, "Domain discovery failed with exception", ex);
        }
      }
    }

    private void processLocalDomainResponse(LocalDomainOperation operation) {
      try {
        DiscoveryState state = this.getDiscoveryState(operation);
        if (state == null) {
          throw new DOFSecurityException(402, "No discovery state found.");
        }

        if (DOF.Log.isLogTrace()) {
          DOF.Log.message(
              DOF.Log.Level.TRACE, "Request local domain response recieved for " + operation.getLocalDomainRequest().remoteDomain);
        }

        OALCore core = this.router.getCore();

        Credentials new_creds = operation.getRemoteCredentials();
        DOFObjectID.Domain new_domain_id = new_creds.getDomainID();

        // announce each discovered domain only once per discovery
        if (!state.isDiscovered(new_creds)) {
          this.notifyDomainListeners(core, state.processor, state.config.getCredentials(), new_creds);
          state.setDiscovered(new_creds);
        }

        if (DOF.Log.isLogTrace()) {
          DOF.Log.message(
              DOF.Log.Level.TRACE, "Domain discovered with credentials " + new_creds + " from discovery credentials " +
                  state.config.getCredentials());
        }

        // the route over the discovery processor is valid for the new domain
        this.router.validTRPResponseRecieved(state.processor, new_domain_id);
      } catch (Exception ex) {
        if (DOF.Log.isLogError()) {
          DOF.Log.message(DOF.Log.Level.ERROR, "Domain discovery failed with exception", ex);
        }
      }
    }

    /**
     * Announce the discovered domain to the core for shared connections.
     *
     * @param core The core to notify.
     * @param processor The processor the domain was discovered over.
     * @param domain_creds The credentials used for the discovery.
     * @param discovered_creds The credentials of the discovered domain.
     */
    private void notifyDomainListeners(OALCore core, OperationProcessor processor, DOFCredentials domain_creds,
        Credentials discovered_creds) {
      if (processor instanceof DirectedSharedConnection) {
        // A directed connection is unwrapped to its shared connection so listeners get the shared
        // connection's state. Processors of neither shared type are not announced.
        processor = ((DirectedSharedConnection) processor).getSharedConnection();
      }

      if (processor instanceof SharedConnection) {
        DOFCredentials actual_creds = core.globalFactory.createCredentialsFromInternal(discovered_creds);
        DOFDomain.Config config = new DOFDomain.Config.Builder(actual_creds).build();
        core.domainDiscovered(config, domain_creds, ((SharedConnection) processor).getState());
      }
      // This is a separate if, not else-if, so a processor of both types is announced twice.
      if (processor instanceof SharedServer.Connection) {
        DOFCredentials actual_creds = core.globalFactory.createCredentialsFromInternal(discovered_creds);
        DOFDomain.Config config = new DOFDomain.Config.Builder(actual_creds).build();
        core.domainDiscovered(config, domain_creds, ((SharedServer.Connection) processor).getState());
      }
    }

    /**
     * Stores the discovery state for an operation.
     *
     * @param op    The key.
     * @param state The value.
     */
    private void setDiscoveryState(OALOperation op, DiscoveryState state) {
      synchronized (this.discoveryStates) {
        this.discoveryStates.put(op, state);
      }
    }

    /**
     * Removes the discovery state of an operation.
     *
     * @param op The key.
     */
    private void clearDiscoveryState(OALOperation op) {
      synchronized (this.discoveryStates) {
        if (this.discoveryStates.containsKey(op)) {
          this.discoveryStates.remove(op);
        }
      }
    }

    /**
     * Gets the discovery state of an operation. For a response, the state of
     * its command operation is returned.
     *
     * @param op The key.
     * @return The discovery state, or null if there is none.
     */
    private DiscoveryState getDiscoveryState(OALOperation op) {
      DiscoveryState discover_state;
      synchronized (this.discoveryStates) {
        // A response is looked up by its command operation, so states must be stored under the
        // command (the remote or local request), never under a response.
        discover_state = this.discoveryStates.get(op.getState().isResponse() ? op.getCommandOperation() : op);
      }
      return discover_state;
    }

    @Override
    public boolean isSameAs(OperationProcessor processor) {
      // only self
      return processor == this;
    }

    @Override
    public boolean isSameAs(OperationSource source) {
      // only self
      return source == this;
    }

    @Override
    public boolean isBetter(OperationSource source) {
      // Never better than another source.
      return false;
    }

    @Override
    public OALSecurityScope getInboundScope(DOFPermission permission) {
      return null;
    }

    @Override
    public DOFObjectID.Source getInboundSourceID() {
      return null;
    }

    @Override
    public String getName() {
      return "DomainDiscoverer";
    }

    @Override
    public OperationProcessor getOperationProcessor() {
      // no processor associated
      return null;
    }

    @Override
    public void create(OALOperation operation) {
    }

    @Override
    public void completed(OALOperation operation) {
      if (operation.getState().isCommand()) {
        // Only a completing command drops its state. Responses leave it in place so further
        // responses to the same command still find it. A rejected command is cleared here too,
        // since sendResponse only logs rejects.
        this.clearDiscoveryState(operation);
      }
    }

    @Override
    public boolean isCompatible(OALSecurityScope scope) {
      // No security scope is compatible with the discoverer.
      return false;
    }

    /**
     * Tracks a single discovery: its configuration, the processor it runs
     * over, the initial remote command and the credentials discovered so far.
     */
    private static class DiscoveryState {

      public final DOFDomain.Config config;
      public final OperationProcessor processor;
      // the initial remote domain command of this discovery
      public RemoteDomainOperation remoteCommand;
      /**
       * This holds credentials already announced in this discovery, to stop repeat notifications.
       */
      private final Set<Credentials> discovered = new HashSet<Credentials>();

      DiscoveryState(DOFDomain.Config config, OperationProcessor processor) {
        this.config = config;
        this.processor = processor;
      }

      boolean isDiscovered(Credentials credentials) {
        return this.discovered.contains(credentials);
      }

      void setDiscovered(Credentials credentials) {
        this.discovered.add(credentials);
      }
    }
  }
}
