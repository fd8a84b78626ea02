package org.calrarex.internal.protocol;

import java.util.ArrayList;

import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.security.DomainStore;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.security.DOFSecurityException;

/** Internal interface for a layer that provides permission services. */
public interface AuthenticationLayer extends ApplicationLayer {
  /**
   * Initialize the Authentication layer
   *
   * @param stack stack config
   * @param next The above layer.
   * @throws EPSException if initialization fails
   */
  void init(ConnectionStack stack, SecurityModeLayer next) throws EPSException;

  /**
   * Returns the inbound scope for the given termination state and app id. The given app id does not
   * have to be a permission layer.
   *
   * @return null if there is no scope for the given appid
   */
  OALSecurityScope getInboundScope(byte terminationState, DOFPermission permission);

  /**
   * Returns the inbound scope for the given app id. The given appid does not have to be a
   * permission layer.
   */
  OALSecurityScope getInboundScope(DOFPermission permission);

  /**
   * The base stack is responsible for setting the outbound scope (as a return from unlock). This
   * scope needs to get passed up to the application waiting for notification of permission.
   */
  void setOutboundScope(OALSecurityScope scope);

  /** Gets the current base outbound permission that has been extended. */
  OALSecurityScope getOutboundScope();

  /**
   * Gets the current outbound permission for the given appid. The given appid must be a permission
   * layer.
   */
  OALSecurityScope getOutboundScope(DOFPermission permission);

  /**
   * Gets the current outbound permission for the given appid set. The given appid must be a
   * permission layer.
   */
  OALSecurityScope getOutboundScope(DOFPermissionSet permission);

  /**
   * Return a list of the permissions NOT obtained (thus, the list can be retrieved to determine the
   * full extent of what needs to be obtained, if anything). This is used to return the
   * unobtainedPermission (from GDOF) array in due course of addressing the permission request.
   * Permissions are per appid.
   *
   * @param permissionList The list of permissions.
   * @return An arraylist of permissions not retrieved (or the original, if nothing was retrieved)
   *     per AppID with the appropriate appid.
   * @throws DOFSecurityException in case the ObjectType is unknown.
   */
  ArrayList<DOFPermission> getUnobtainedOutboundPermissions(ArrayList<DOFPermission> permissionList)
      throws DOFSecurityException;

  /**
   * Return a list of the inbound permissions NOT obtained (thus, the list can be retrieved to
   * determine the full extent of what needs to be obtained, if anything). This is used to return
   * the unobtainedPermission (from GDOF) array in due course of addressing the permission request.
   * Permissions are per appid.
   *
   * @param permissions The arraylist of individual permissions per appid.
   * @return An arraylist of permissions not retrieved (or the original, if nothing was retrieved)
   *     per AppID with the appropriate appid.
   * @throws DOFSecurityException in case the ObjectType is unknown.
   */
  ArrayList<DOFPermission> getUnobtainedInboundPermissions(ArrayList<DOFPermission> permissions)
      throws DOFSecurityException;

  /**
   * Checks the given permissions against this layer.
   *
   * @param permissions The list of permissions to check.
   * @return A list of permissions resulting from the check.
   * @throws DOFSecurityException in case the ObjectType is unknown.
   */
  ArrayList<DOFPermission> checkPermissions(ArrayList<DOFPermission> permissions)
      throws DOFSecurityException;

  /**
   * Starts the process to extend a outbound permission to this layer.
   *
   * @param minimum The minimum permission to extend (or null)
   * @param initiatingOp The OALOperation to wait for, or null if this call should block
   * @param processor a call back to be notified of the response to this call, or null if this call
   *     should block
   */
  void extendOutboundPermission(
      DOFPermissionSet minimum,
      OperationProcessor initiatingOp,
      OALOperation.CompleteListener processor);

  /**
   * Starts the process to extend a permission inbound (from the client).
   *
   * @param maximum The maximum permission to extend (or null)
   * @param initiatingOp The OALOperation to wait for, or null if this call should block
   * @param processor a call back to be notified of the response to this call, or null if this call
   *     should block
   */
  void extendInboundPermission(
      DOFPermissionSet maximum,
      OperationProcessor initiatingOp,
      OALOperation.CompleteListener processor);

  /**
   * True if the inbound.extend.request was responsible for initiating this permission request on
   * the receiving client.
   *
   * @return True if the extend.request was responsible for initiating this permission. False
   *     otherwise.
   */
  boolean isInboundExtendResponsible();

  /**
   * Return the SecurityModeLayer (this depends on the internals of the security layer and is not
   * part of the formal interface).
   */
  SecurityModeLayer getSecurityMode();
  /**
   * Returns true if this connection is allowed to have an extended permission cache entry for the given domain
   * @param key the domain involved
   * @return true if the domain can be shared
   */
  boolean canTunnel(DomainStore.DomainAlias key);
}
